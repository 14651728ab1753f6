/*
 * Drives a shader program fed by two vertex buffers, positions in slot 0 and texture coordinates
 * in slot 1, plus a texture on unit 0, an MVP matrix, a color, a float and two integer flags.
 * fetchLocations caches the locations once the program exists, and each chained setter writes into
 * one of them while the program is in use. unbind undoes the attribute, buffer and texture
 * bindings on both units before BaseProgram's own cleanup runs.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class LightingProgram
extends BaseProgram {
    private int textureLocation;
    private int mvpMatrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int colorLocation;
    private int normalLocation;
    private int floatLocation;
    int boolLocation;
    private int lightLocation;
    private static final String mvpMatrixName = StringDecoder.decode("");
    private static final String positionAttrName = StringDecoder.decode("");
    private static final String texCoordAttrName = StringDecoder.decode("");
    private static final String texture0SamplerName = StringDecoder.decode("");
    private static final String texture1SamplerName = StringDecoder.decode("");
    private static final String colorName = StringDecoder.decode("");
    private static final String floatName = StringDecoder.decode("");
    private static final String lightDirName = StringDecoder.decode("");
    private static final String boolName = StringDecoder.decode("");
    private static final String shadowName = StringDecoder.decode("");
    private static final String normalAttrName = StringDecoder.decode("");
    private static final String specularName = StringDecoder.decode("");
    private static final String ambientName = StringDecoder.decode("");
    private static final String extraName = StringDecoder.decode("");

    public LightingProgram setBoolParam(boolean bl) {
        GLES30.glUniform1i(boolLocation, bl ? 1 : 0);
        return this;
    }

    public LightingProgram setTexCoordAttribute(FloatBuffer floatBuffer, int n) {
        // Slot 1 holds two tightly packed floats per vertex; the offset-0 pointer call reads from
        // the buffer bound to GL_ARRAY_BUFFER, so it has to come after the upload.
        this.uploadBuffer(1, n, floatBuffer);
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();
        return this;
    }

    public LightingProgram bindTexture(int n) {
        // Only writes n into the uniform cached in lightLocation; unlike bindTextureUnit it binds
        // no texture and selects no unit.
        GLES30.glUniform1i(lightLocation, n);
        return this;
    }

    public LightingProgram setColor(float[] fArray) {
        // Four components are read from indices 0 to 3; a shorter array throws before any GL call
        // is made.
        GLES30.glUniform4f(colorLocation, fArray[0], fArray[1], fArray[2], fArray[3]);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected int getBufferCount() {
        // Two slots: index 0 for positions and index 1 for texture coordinates, matching the
        // uploadBuffer calls in the attribute setters.
        return 2;
    }

    @Override
    public void fetchLocations() {
        GlUtils.checkGlError();
        positionLocation = GLES30.glGetAttribLocation(programId, positionAttrName);
        GlUtils.checkGlError();
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordAttrName);
        GlUtils.checkGlError();
        // A name the linked program does not expose yields -1, and glUniform calls on -1 are
        // silently ignored, so a missing uniform turns its setter into a no-op rather than an
        // error.
        mvpMatrixLocation = GLES30.glGetUniformLocation(programId, mvpMatrixName);
        GlUtils.checkGlError();
        textureLocation = GLES30.glGetUniformLocation(programId, texture0SamplerName);
        GlUtils.checkGlError();
        colorLocation = GLES30.glGetUniformLocation(programId, floatName);
        GlUtils.checkGlError();
        normalLocation = GLES30.glGetUniformLocation(programId, lightDirName);
        GlUtils.checkGlError();
        floatLocation = GLES30.glGetUniformLocation(programId, texture1SamplerName);
        GlUtils.checkGlError();
        lightLocation = GLES30.glGetUniformLocation(programId, colorName);
        GlUtils.checkGlError();
        // The results of these lookups are not kept
        GLES30.glGetUniformLocation(programId, normalAttrName);
        GlUtils.checkGlError();
        boolLocation = GLES30.glGetUniformLocation(programId, boolName);
        GlUtils.checkGlError();
        GLES30.glGetUniformLocation(programId, specularName);
        GlUtils.checkGlError();
        GLES30.glGetUniformLocation(programId, shadowName);
        GlUtils.checkGlError();
        GLES30.glGetUniformLocation(programId, ambientName);
        GlUtils.checkGlError();
        GLES30.glGetUniformLocation(programId, extraName);
        GlUtils.checkGlError();
    }

    public LightingProgram setPositionAttribute(FloatBuffer floatBuffer, int n) {
        this.uploadBuffer(0, n, floatBuffer);
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        GLES30.glDisableVertexAttribArray(positionLocation);
        // Both attribute arrays enabled by the setters are disabled so they do not stay enabled
        // for whatever draws next.
        GLES30.glDisableVertexAttribArray(texCoordLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        // Unit 1 is cleared after unit 0, so it remains the active texture unit afterwards and
        // later glBindTexture calls made without glActiveTexture land on unit 1.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        super.unbind();
    }

    public LightingProgram setBoolParam2(boolean bl) {
        // Writes 1 or 0 into the uniform cached in normalLocation, which is separate from the one
        // setBoolParam writes.
        GLES30.glUniform1i(normalLocation, bl ? 1 : 0);
        return this;
    }

    public LightingProgram bindTextureUnit(int n) {
        // Binds texture id n on unit 0 and sets the sampler at textureLocation to 0 to match; a
        // sampler holds a unit index, so putting n there would make it read a different unit.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, n);
        GLES30.glUniform1i(textureLocation, 0);
        GlUtils.checkGlError();
        return this;
    }

    public LightingProgram(Resources resources) {
        super(resources);
    }

    public LightingProgram setFloat(float f) {
        GLES30.glUniform1f(floatLocation, f);
        GlUtils.checkGlError();
        return this;
    }

    public LightingProgram setMvpMatrix(float[] fArray) {
        // Reads 16 floats from index 0 as one column-major 4x4 matrix, since count is 1 and
        // transpose is false.
        GLES30.glUniformMatrix4fv(mvpMatrixLocation, 1, false, fArray, 0);
        GlUtils.checkGlError();
        return this;
    }
}
