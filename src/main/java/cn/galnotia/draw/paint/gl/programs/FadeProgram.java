/*
 * Drives a GLES 3.0 shader program that draws a textured mesh with three float controls named
 * translate, scale and strength. fetchLocations fills the handle fields from the linked program.
 * The chained setters then write uniforms or feed vertex data, and unbind undoes the attribute,
 * texture and buffer bindings. Every glUniform call writes to whichever program is current, so the
 * setters only take effect while this program is in use. Positions go to buffer slot 0 and texture
 * coordinates to slot 1, matching the count of 2 from getBufferCount.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

public class FadeProgram extends BaseProgram {
    /**
     * The shader variable names are produced by StringDecoder when the class loads and are passed
     * to the location lookups in fetchLocations.
     */
    private static final String MATRIX_UNIFORM = StringDecoder.decode("");
    private static final String POSITION_ATTRIB = StringDecoder.decode("");
    private static final String TEXCOORD_ATTRIB = StringDecoder.decode("");
    private static final String TEXTURE_UNIFORM = StringDecoder.decode("");
    private static final String TRANSLATE_UNIFORM = StringDecoder.decode("");
    private static final String SCALE_UNIFORM = StringDecoder.decode("");
    private static final String STRENGTH_UNIFORM = StringDecoder.decode("");

    /**
     * Each location stays at Java's default of 0 until fetchLocations assigns it. A name the
     * linker did not keep yields -1, and GL silently ignores uniform writes to -1.
     */
    private int matrixHandle;
    private int textureHandle;
    private int positionHandle;
    private int texcoordHandle;
    private int translateHandle;
    private int scaleHandle;
    private int strengthHandle;

    public FadeProgram(Resources resources) {
        super(resources);
    }

    public FadeProgram setTranslate(float translate) {
        GLES30.glUniform1f(translateHandle, translate);
        return this;
    }

    public FadeProgram setScale(float scale) {
        GLES30.glUniform1f(scaleHandle, scale);
        return this;
    }

    public FadeProgram setStrength(float strength) {
        GLES30.glUniform1f(strengthHandle, strength);
        return this;
    }

    public FadeProgram setMatrix(float[] matrix) {
        GLES30.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public FadeProgram setTexCoords(FloatBuffer texCoords, int bufferId) {
        uploadBuffer(1, bufferId, texCoords);
        // Two floats per vertex with stride 0, so vertex i starts at byte 8*i. The trailing 0 is a
        // byte offset into the buffer bound to GL_ARRAY_BUFFER at this moment, not a client
        // pointer.
        GLES30.glVertexAttribPointer(texcoordHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texcoordHandle);
        GlUtils.checkGlError();

        return this;
    }

    public FadeProgram setPositions(FloatBuffer positions, int bufferId) {
        uploadBuffer(0, bufferId, positions);
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionHandle);
        GlUtils.checkGlError();

        return this;
    }

    public FadeProgram bindTexture(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // The sampler gets the unit index 0, matching the glActiveTexture call above, not the
        // texture id.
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
        translateHandle = GLES30.glGetUniformLocation(programId, TRANSLATE_UNIFORM);
        scaleHandle = GLES30.glGetUniformLocation(programId, SCALE_UNIFORM);
        strengthHandle = GLES30.glGetUniformLocation(programId, STRENGTH_UNIFORM);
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
        GLES30.glDisableVertexAttribArray(positionHandle);
        GLES30.glDisableVertexAttribArray(texcoordHandle);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        super.unbind();
    }
}
