/*
 * Wraps one linked GL program and its vertex buffer objects for subclasses that supply a buffer
 * count, shader asset names and location lookups. The constructor runs four hooks in a fixed
 * order: generate buffers, set shader names, compile and link from assets, then look up locations.
 * Each step uses state the earlier ones set. Callers bind a vertex array and the program, upload
 * data and set uniforms through subclass setters, then unbind.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import cn.galnotia.draw.paint.utils.GlUtils;

import java.nio.FloatBuffer;

public abstract class BaseProgram {

    public static final int BUFFER_POSITION = 0;
    public static final int BUFFER_TEX_COORDS = 1;
    protected int programId;

    protected int[] vertexBuffers; // different buffers
    int bufferCount;

    protected String vertexShaderName;
    protected String fragmentShaderName;

    /**
     * Subclass overrides run here before the subclass's own field initializers, so fields these
     * hooks assign must not carry initializers, which would overwrite them afterwards.
     */
    public BaseProgram(Resources resources) {
        allocateBuffers(getBufferCount());
        GlUtils.checkGlError();

        loadShaderNames();
        GlUtils.checkGlError();

        loadProgram(resources);
        GlUtils.checkGlError();

        fetchLocations();
        GlUtils.checkGlError();
    }

    protected abstract int getBufferCount();

    protected abstract void loadShaderNames();

    protected abstract void fetchLocations();

    /**
     * Bind vao and program
     */
    public void bind(int vaoUsed) {
        GLES30.glBindVertexArray(vaoUsed);
        GLES30.glUseProgram(programId);
    }

    /**
     * Unbind vao
     */
    public void unbind() {
        GLES30.glBindVertexArray(0);
    }

    /**
     * count is in floats, so 12 floats (four xyz vertices) become 48 bytes, and an index outside
     * 0..bufferCount-1 does nothing. Rewinding to position 0 sends data from the first float even
     * if the buffer was read before.
     */
    protected void uploadBuffer(int bufferNo, int count, FloatBuffer buffer) {
        if (bufferNo < 0 || bufferNo >= bufferCount) {
            return;
        }

        buffer.position(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffers[bufferNo]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, count * 4, buffer, GLES30.GL_STREAM_DRAW);
    }

    protected void loadProgram(Resources resources) {
        programId = ShaderLoader.createProgramFromAssets(resources, vertexShaderName, fragmentShaderName);
    }

    /**
     * With a zero or negative count no ids are generated, yet bufferCount is still stored, so
     * uploadBuffer then rejects every index.
     */
    public void allocateBuffers(int bufferCount) {
        this.bufferCount = bufferCount;

        if (bufferCount > 0) {
            GlUtils.checkGlError();
            vertexBuffers = new int[bufferCount];
            GLES30.glGenBuffers(bufferCount, vertexBuffers, 0);
            GlUtils.checkGlError();
        }
    }
}
