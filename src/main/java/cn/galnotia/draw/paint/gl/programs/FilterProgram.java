/*
 * Wraps a GLES 3.0 shader program that samples one 2D texture over a mesh and exposes five extra
 * controls: an offset pair, intensity and strength floats, and enabled and inverted switches.
 * fetchLocations first resolves every attribute and uniform location against programId. Callers
 * then chain the setters to fill uniforms, upload positions and texture coordinates, and bind the
 * texture, and finally call unbind to release that state. Uniform writes land on the current
 * program, so they must be made while this one is in use.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

public class FilterProgram extends BaseProgram {
    private static final String MATRIX_UNIFORM = StringDecoder.decode("");
    private static final String POSITION_ATTRIB = StringDecoder.decode("");
    private static final String TEXCOORD_ATTRIB = StringDecoder.decode("");
    private static final String TEXTURE_UNIFORM = StringDecoder.decode("");
    private static final String OFFSET_UNIFORM = StringDecoder.decode("");
    private static final String ENABLED_UNIFORM = StringDecoder.decode("");
    private static final String INTENSITY_UNIFORM = StringDecoder.decode("");
    private static final String STRENGTH_UNIFORM = StringDecoder.decode("");
    private static final String INVERTED_UNIFORM = StringDecoder.decode("");

    private int matrixHandle;
    private int textureHandle;
    private int positionHandle;
    private int texcoordHandle;

    /**
     * These handles hold the extra controls. Each is looked up by glGetUniformLocation and stays
     * -1 if the shader has no active uniform of that name, which makes the matching setter do
     * nothing.
     */
    private int offsetHandle;
    private int enabledHandle;
    private int intensityHandle;
    private int strengthHandle;
    private int invertedHandle;

    public FilterProgram(Resources resources) {
        super(resources);
    }

    public FilterProgram setIntensity(float intensity) {
        GLES30.glUniform1f(intensityHandle, intensity);
        return this;
    }

    public FilterProgram setStrength(float strength) {
        GLES30.glUniform1f(strengthHandle, strength);
        return this;
    }

    public FilterProgram setOffset(float x, float y) {
        GLES30.glUniform2f(offsetHandle, x, y);
        return this;
    }

    public FilterProgram setEnabled(boolean isEnabled) {
        // Booleans go through glUniform1i as 1 or 0, the integer form GLES accepts for bool
        // uniforms; for example, setEnabled(false) writes 0.
        GLES30.glUniform1i(enabledHandle, isEnabled ? 1 : 0);
        return this;
    }

    public FilterProgram setInverted(boolean isInverted) {
        GLES30.glUniform1i(invertedHandle, isInverted ? 1 : 0);
        return this;
    }

    public FilterProgram setMatrix(float[] matrix) {
        // Reads 16 floats from index 0 as one column-major 4x4 matrix, since transpose must be
        // false in GLES.
        GLES30.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public FilterProgram setTexCoords(FloatBuffer texCoords, int bufferId) {
        uploadBuffer(1, bufferId, texCoords);
        GLES30.glVertexAttribPointer(texcoordHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texcoordHandle);
        GlUtils.checkGlError();

        return this;
    }

    public FilterProgram setPositions(FloatBuffer positions, int bufferId) {
        uploadBuffer(0, bufferId, positions);
        // Three floats per vertex, tightly packed: a four-vertex quad needs 12 floats, and vertex
        // 2 starts at byte 24 of the buffer bound to GL_ARRAY_BUFFER.
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionHandle);
        GlUtils.checkGlError();

        return this;
    }

    public FilterProgram bindTexture(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(textureHandle, 0);
        GlUtils.checkGlError();

        return this;
    }

    @Override
    protected void fetchLocations() {
        positionHandle = GLES30.glGetAttribLocation(programId, POSITION_ATTRIB);
        texcoordHandle = GLES30.glGetAttribLocation(programId, TEXCOORD_ATTRIB);
        matrixHandle = GLES30.glGetUniformLocation(programId, MATRIX_UNIFORM);
        textureHandle = GLES30.glGetUniformLocation(programId, TEXTURE_UNIFORM);
        offsetHandle = GLES30.glGetUniformLocation(programId, OFFSET_UNIFORM);
        enabledHandle = GLES30.glGetUniformLocation(programId, ENABLED_UNIFORM);
        intensityHandle = GLES30.glGetUniformLocation(programId, INTENSITY_UNIFORM);
        strengthHandle = GLES30.glGetUniformLocation(programId, STRENGTH_UNIFORM);
        invertedHandle = GLES30.glGetUniformLocation(programId, INVERTED_UNIFORM);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    protected int getBufferCount() {
        return 2;
    }

    @Override
    public void unbind() {
        // Both attributes are disabled, then the texture on unit 0 and the GL_ARRAY_BUFFER binding
        // are cleared, all before the base class does its own teardown.
        GLES30.glDisableVertexAttribArray(positionHandle);
        GLES30.glDisableVertexAttribArray(texcoordHandle);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        super.unbind();
    }
}
