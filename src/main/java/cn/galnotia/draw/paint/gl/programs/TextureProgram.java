/*
 * Wraps a GLES 3.0 shader program that draws one 2D texture from per-vertex positions and texture
 * coordinates transformed by a 4x4 matrix. decode supplies the shader and variable names, and
 * fetchLocations resolves them. Chained setters fill the two vertex buffers and set the uniforms,
 * and unbind undoes those bindings.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;
import android.opengl.GLES30;

import cn.galnotia.draw.paint.shader.BaseProgram;

import java.nio.FloatBuffer;

import static cn.galnotia.draw.StringDecoder.decode;
import static cn.galnotia.draw.paint.utils.GlUtils.checkGlError;

public class TextureProgram extends BaseProgram {
    private static final String MATRIX_NAME = decode("");
    private static final String POSITION_NAME = decode("");
    private static final String TEXCOORD_NAME = decode("");
    private static final String SAMPLER_NAME = decode("");
    private int matrixLocation;
    private int samplerLocation;
    private int positionLocation;
    private int texCoordLocation;

    public TextureProgram(Resources res) {
        super(res);
    }

    @Override
    protected int getBufferCount() {
        // Uses two buffer slots: 0 for positions and 1 for texture coordinates.
        return 2;
    }


    /**
     * Each vertex takes 3 packed floats; offset 0 refers to the array buffer bound at that moment,
     * so the upload into slot 0 must leave it bound.
     */
    public TextureProgram setPositions(FloatBuffer buffer, int size) {
        uploadBuffer(0, size, buffer);
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        checkGlError();
        return this;
    }

    @Override
    protected void fetchLocations() {
        // Any name missing from the linked program yields -1, and the setters use that value
        // unchanged.
        positionLocation = GLES30.glGetAttribLocation(programId, POSITION_NAME);
        texCoordLocation = GLES30.glGetAttribLocation(programId, TEXCOORD_NAME);
        matrixLocation = GLES30.glGetUniformLocation(programId, MATRIX_NAME);
        samplerLocation = GLES30.glGetUniformLocation(programId, SAMPLER_NAME);
    }

    @Override
    protected void loadShaderNames() {
        this.vertexShaderName = decode("");
        this.fragmentShaderName = decode("");
    }

    @Override
    public void unbind() {
        // Disables both attribute arrays, then clears the unit 0 texture and the array buffer
        // binding before the base class unbinds.
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glDisableVertexAttribArray(texCoordLocation);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        super.unbind();
    }


    /**
     * Each texture coordinate takes 2 packed floats, read from slot 1 at offset 0.
     */
    public TextureProgram setTexCoords(FloatBuffer buffer, int size) {
        uploadBuffer(1, size, buffer);
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        checkGlError();
        return this;
    }


    /**
     * The matrix is read as column-major, since no transpose is requested.
     */
    public TextureProgram setMatrix(float[] matrix) {
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        checkGlError();
        return this;
    }


    /**
     * The sampler uniform is set to unit 0, the unit the texture was just bound to; this needs the
     * program in use.
     */
    public TextureProgram setTexture(int texture) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
        GLES30.glUniform1i(samplerLocation, 0);
        checkGlError();
        return this;
    }
}
