/*
 * Drives a shader program that samples three textures on units 0, 1 and 2 and takes a boolean flag
 * and a float alpha. Construction through the base class compiles the decoded asset shaders and
 * caches every location. The setters each return this for chaining; they upload the two vertex
 * buffers and set the matrix, samplers, flag and alpha. They must run between bind and unbind,
 * since uniforms target the program in use and attribute pointers are recorded in the bound vertex
 * array. Unlike the other programs, its uniform and attribute names are public constants.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

import java.nio.FloatBuffer;

public class TripleTextureProgram2 extends BaseProgram {

    /**
     * Public, so other code can use the same decoded names this program queries.
     */
    public static final String matrixUniformName = StringDecoder.decode("");
    public static final String positionAttribName = StringDecoder.decode("");
    public static final String texCoordAttribName = StringDecoder.decode("");

    public static final String flagUniformName = StringDecoder.decode("");
    public static final String texture2UniformName = StringDecoder.decode("");
    public static final String texture0UniformName = StringDecoder.decode("");
    public static final String texture1UniformName = StringDecoder.decode("");

    private static final String alphaUniformName = StringDecoder.decode("");

    /**
     * Package-private locations, filled once by fetchLocations during construction; -1 marks a
     * name absent from the program.
     */
    int positionLocation;
    int texCoordLocation;
    int matrixLocation;
    int texture0Location;
    int texture1Location;
    int flagLocation;

    int texture2Location;
    int alphaLocation;

    public TripleTextureProgram2(Resources res) {
        super(res);
    }

    public TripleTextureProgram2 setTexture2(int textureId) {
        // The sampler receives the unit index 2 rather than the texture id, and unit 2 stays
        // active after this call.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture2Location, 2);
        GlUtils.checkGlError();

        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionAttribName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordAttribName);

        matrixLocation = GLES30.glGetUniformLocation(programId, matrixUniformName);

        texture0Location = GLES30.glGetUniformLocation(programId, texture0UniformName);
        texture1Location = GLES30.glGetUniformLocation(programId, texture1UniformName);
        flagLocation = GLES30.glGetUniformLocation(programId, flagUniformName);

        texture2Location = GLES30.glGetUniformLocation(programId, texture2UniformName);
        alphaLocation = GLES30.glGetUniformLocation(programId, alphaUniformName);
        // One error check covers all eight lookups above.
        GlUtils.checkGlError();
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        // Attributes are disabled before super.unbind releases the vertex array, so the change
        // applies to that array.
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glDisableVertexAttribArray(texCoordLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        // The three units are cleared in order, which leaves unit 2 active.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        super.unbind();
    }

    /**
     * Binds the given texture to texture unit 0.
     */
    public TripleTextureProgram2 setTexture0(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture0Location, 0);
        GlUtils.checkGlError();

        return this;
    }

    /**
     * Set Alpha
     */
    public TripleTextureProgram2 setAlpha(float alpha) {
        // Sent as a float, where SingleTextureProgram sends an integer alpha.
        GLES30.glUniform1f(alphaLocation, alpha);
        GlUtils.checkGlError();
        return this;
    }

    /**
     * Upload the position coordinates into buffer <code>BUFFER_POSITION</code>.
     * Also the size is informed
     */
    public TripleTextureProgram2 setPositionBuffer(FloatBuffer buffer, int size) {
        uploadBuffer(BUFFER_POSITION, size, buffer);

        // Three tightly packed floats per vertex from offset 0 of the buffer just uploaded.
        // Reversing the two steps would point the attribute at whatever buffer was bound before.
        GLES30.glVertexAttribPointer(
                positionLocation, 3, GLES30.GL_FLOAT, false,
                0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();

        return this;
    }


    /***
     * Set the second texture
     */
    public TripleTextureProgram2 setTexture1(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture1Location, 1);
        GlUtils.checkGlError();

        return this;
    }

    /**
     * Upload the texture coordinates into BUFFER_TEX_COORDS.
     * Also the size is informed
     */
    public TripleTextureProgram2 setTexCoordBuffer(FloatBuffer buffer, int size) {
        uploadBuffer(BUFFER_TEX_COORDS, size, buffer);

        // Two floats per vertex, again read from the buffer bound by the preceding upload.
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false,
                0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();

        return this;
    }

    public TripleTextureProgram2 setMatrix(float[] mvpMatrix) {
        // Expects 16 floats from index 0, laid out column-major.
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
        GlUtils.checkGlError();

        return this;
    }

    public TripleTextureProgram2 setFlag(boolean flag) {
        // Booleans go to GL as 1 or 0, and this setter skips the error check.
        GLES30.glUniform1i(flagLocation, flag ? 1 : 0);

        return this;
    }

    @Override
    protected int getBufferCount() {
        // Only positions and texture coordinates have buffers; the three textures need none.
        return 2;
    }
}
