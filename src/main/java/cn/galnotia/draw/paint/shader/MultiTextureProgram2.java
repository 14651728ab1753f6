/*
 * Drives an OpenGL ES 3.0 shader program that samples up to five 2D textures and takes four vertex
 * attributes: a 3-float position, a 2-float texture coordinate and two single-float streams, each
 * in its own buffer slot from 0 to 3. fetchLocations caches those four attribute locations plus
 * the matrix, the five samplers and an int mode uniform. The setters chain, and each setTextureN
 * binds its texture on unit N and sets sampler N to N. unbind disables all four attributes and
 * clears units 0 through 4 before the base class runs.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class MultiTextureProgram2 extends BaseProgram {
    private static final String matrixName = StringDecoder.decode("");
    private static final String positionName = StringDecoder.decode("");
    private static final String texCoordName = StringDecoder.decode("");
    private static final String alphaName = StringDecoder.decode("");
    private static final String extraName = StringDecoder.decode("");
    private static final String modeName = StringDecoder.decode("");
    private static final String texture0Name = StringDecoder.decode("");
    private static final String texture1Name = StringDecoder.decode("");
    private static final String texture2Name = StringDecoder.decode("");
    private static final String texture3Name = StringDecoder.decode("");
    private static final String texture4Name = StringDecoder.decode("");
    /**
     * Each location is filled by fetchLocations and is -1 if the linked program has no active
     * variable of that name.
     */
    private int alphaLocation;
    private int matrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int extraLocation;
    private int modeLocation;
    private int texture0Location;
    private int texture2Location;
    private int texture1Location;
    private int texture3Location;
    private int texture4Location;

    public MultiTextureProgram2(Resources resources) {
        super(resources);
    }

    public MultiTextureProgram2 setPositions(FloatBuffer buffer, int size) {
        uploadBuffer(0, size, buffer);
        // Stride 0 means tightly packed vec3 entries; the trailing 0 is a byte offset into the
        // buffer bound to GL_ARRAY_BUFFER, so this call must run after uploadBuffer.
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordName);
        alphaLocation = GLES30.glGetAttribLocation(programId, alphaName);
        // The alpha and extra streams are looked up as attributes, not uniforms, so they vary per
        // vertex.
        extraLocation = GLES30.glGetAttribLocation(programId, extraName);

        matrixLocation = GLES30.glGetUniformLocation(programId, matrixName);
        texture0Location = GLES30.glGetUniformLocation(programId, texture0Name);
        texture1Location = GLES30.glGetUniformLocation(programId, texture1Name);
        texture2Location = GLES30.glGetUniformLocation(programId, texture2Name);
        texture3Location = GLES30.glGetUniformLocation(programId, texture3Name);
        texture4Location = GLES30.glGetUniformLocation(programId, texture4Name);
        // Seven uniforms are looked up in total: the matrix, the five samplers and the mode.
        modeLocation = GLES30.glGetUniformLocation(programId, modeName);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glDisableVertexAttribArray(texCoordLocation);
        GLES30.glDisableVertexAttribArray(alphaLocation);
        GLES30.glDisableVertexAttribArray(extraLocation);

        // Unbinding each unit needs its own glActiveTexture call. Afterwards GL_TEXTURE4 stays
        // active, so later code that binds a texture without first selecting a unit affects unit
        // 4.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        super.unbind();
    }

    public MultiTextureProgram2 setTexCoords(FloatBuffer buffer, int size) {
        uploadBuffer(1, size, buffer);
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setMatrix(float[] matrix) {
        // Takes 16 floats from offset 0, in column-major order because transpose is false.
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setMode(int mode) {
        // The mode is passed through unchanged; no range check is made here.
        GLES30.glUniform1i(modeLocation, mode);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setAlphas(FloatBuffer buffer, int size) {
        // Uses slot 2 with one float per vertex, so it needs one entry for each position in slot
        // 0.
        uploadBuffer(2, size, buffer);
        GLES30.glVertexAttribPointer(alphaLocation, 1, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(alphaLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setExtras(FloatBuffer buffer, int size) {
        // Uses slot 3 with one float per vertex, laid out like the alphas.
        uploadBuffer(3, size, buffer);
        GLES30.glVertexAttribPointer(extraLocation, 1, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(extraLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setTexture4(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE4);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // Sampler value 4 matches GL_TEXTURE4; setTexture0 to setTexture3 follow the same rule
        // that the sampler value equals the unit index.
        GLES30.glUniform1i(texture4Location, 4);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setTexture2(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture2Location, 2);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setTexture0(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // glUniform1i writes to the program made current by glUseProgram, so the texture setters
        // must run while this program is bound.
        GLES30.glUniform1i(texture0Location, 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setTexture3(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture3Location, 3);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram2 setTexture1(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture1Location, 1);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected int getBufferCount() {
        // One slot per attribute stream: positions 0, texture coordinates 1, alphas 2 and extras
        // 3.
        return 4;
    }
}
