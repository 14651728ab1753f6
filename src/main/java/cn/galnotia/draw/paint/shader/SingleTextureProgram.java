/*
 * Drives a one-texture shader program with an integer alpha uniform. The base constructor compiles
 * its decoded asset shaders and caches locations. Chained setters then upload the vertex buffers
 * and set the matrix, texture unit 0 and alpha. Call bind first so uniforms reach this program and
 * attribute pointers land in the bound vertex array, and call unbind when done.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

import java.nio.FloatBuffer;

public class SingleTextureProgram extends BaseProgram {

    private static final String matrixUniformName = StringDecoder.decode("");
    private static final String positionAttribName = StringDecoder.decode("");
    private static final String texCoordAttribName = StringDecoder.decode("");

    private static final String texture0UniformName = StringDecoder.decode("");
    private static final String alphaUniformName = StringDecoder.decode("");

    private int positionLocation;
    private int texCoordLocation;
    private int matrixLocation;
    private int texture0Location;
    private int alphaLocation;

    public SingleTextureProgram(Resources res) {
        super(res);
    }

    @Override
    protected void fetchLocations() {
        // Locations come from the linked programId. A missing name yields -1, which GL uniform
        // calls ignore.
        positionLocation = GLES30.glGetAttribLocation(programId, positionAttribName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordAttribName);

        matrixLocation = GLES30.glGetUniformLocation(programId, matrixUniformName);

        texture0Location = GLES30.glGetUniformLocation(programId, texture0UniformName);
        alphaLocation = GLES30.glGetUniformLocation(programId, alphaUniformName);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        // Disabling happens while the vertex array is still bound, so super.unbind must stay the
        // last step.
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glDisableVertexAttribArray(texCoordLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        super.unbind();
    }

    /**
     * Upload the position coordinates into buffer <code>BUFFER_POSITION</code>.
     * Also the size is informed
     */
    public SingleTextureProgram setPositionBuffer(FloatBuffer buffer, int length) {
        uploadBuffer(BUFFER_POSITION, length, buffer);

        // Three floats per position, tightly packed from offset 0 of the buffer uploadBuffer just
        // bound, so the upload must come before this call.
        GLES30.glVertexAttribPointer(
                positionLocation, 3, GLES30.GL_FLOAT, false,
                0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();

        return this;
    }

    /**
     * Upload the texture coordinates into BUFFER_TEX_COORDS.
     * Also the size is informed
     */
    public SingleTextureProgram setTexCoordBuffer(FloatBuffer buffer, int length) {
        uploadBuffer(BUFFER_TEX_COORDS, length, buffer);

        // Two floats per texture coordinate, read from the buffer bound by the upload above.
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false,
                0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();

        return this;
    }

    public SingleTextureProgram setMatrix(float[] mvpMatrix) {
        // Takes one column-major 4x4 matrix, so at least 16 floats from index 0.
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
        GlUtils.checkGlError();

        return this;
    }

    /**
     * Binds the given texture to texture unit 0.
     */
    public SingleTextureProgram setTexture0(int textureId) {
        // The sampler uniform holds the unit number 0, not the texture id.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture0Location, 0);
        GlUtils.checkGlError();

        return this;
    }

    /**
     * Sets the integer alpha uniform.
     */
    public SingleTextureProgram setAlpha(int alpha) {
        // Passed as an integer uniform with no conversion, whereas TripleTextureProgram2 sends a
        // float alpha.
        GLES30.glUniform1i(alphaLocation, alpha);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected int getBufferCount() {
        // Position and texture-coordinate buffers, at indexes 0 and 1.
        return 2;
    }
}
