/*
 * Drives a shader program that takes four separate vertex buffers, two textures and a set of
 * float, integer and flag uniforms. fetchLocations caches every attribute and uniform location
 * once BaseProgram has built the program; each setter then uploads data or writes a uniform and
 * returns this, so a draw is prepared as one chained sequence while the program is in use. Vertex
 * data goes into numbered buffer slots through uploadBuffer and textures into units 0 and 1, and
 * unbind releases the attributes, the array buffer and both units before BaseProgram's own
 * teardown.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class MultiTextureProgram extends BaseProgram {
    private int texture0Location;
    private int mvpMatrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int roundnessLocation;
    private int floatParam2Location;
    private int hardnessLocation;
    private int useMainTextureLocation;
    private int texScaleLocation;
    private int invertMainTextureLocation;
    private int attr2Location;
    private int texture1Location;
    private int useMaskTextureLocation;
    private int invertMaskTextureLocation;
    private int snapToGridLocation;
    private int depthLocation;
    private int contrastLocation;
    private int extraAttrLocation;
    private int brushVersionLocation;
    private int useSquareShapeLocation;
    private int colorFromMaskLocation;
    private int applyRgbToAlphaLocation;
    private int hollowLocation;
    private int blendColorLocation;
    private static final String mvpMatrixName = StringDecoder.decode("");
    private static final String positionAttrName = StringDecoder.decode("");
    private static final String texCoordAttrName = StringDecoder.decode("");
    private static final String extraAttrName = StringDecoder.decode("");
    private static final String texture0SamplerName = StringDecoder.decode("");
    private static final String roundnessName = StringDecoder.decode("");
    private static final String floatParam2Name = StringDecoder.decode("");
    private static final String hardnessName = StringDecoder.decode("");
    private static final String texScaleName = StringDecoder.decode("");
    private static final String useMainTextureName = StringDecoder.decode("");
    private static final String invertMainTextureName = StringDecoder.decode("");
    private static final String attr2Name = StringDecoder.decode("");
    private static final String useMaskTextureName = StringDecoder.decode("");
    private static final String texture1SamplerName = StringDecoder.decode("");
    private static final String invertMaskTextureName = StringDecoder.decode("");
    private static final String contrastName = StringDecoder.decode("");
    private static final String depthName = StringDecoder.decode("");
    private static final String brushVersionName = StringDecoder.decode("");
    private static final String snapToGridName = StringDecoder.decode("");
    private static final String colorFromMaskName = StringDecoder.decode("");
    private static final String useSquareShapeName = StringDecoder.decode("");
    private static final String applyRgbToAlphaName = StringDecoder.decode("");
    private static final String blendColorName = StringDecoder.decode("");
    private static final String hollowName = StringDecoder.decode("");

    public MultiTextureProgram(Resources resources) {
        super(resources);
    }

    @Override
    protected int getBufferCount() {
        // Four slots: 0 for positions, 1 for texture coordinates, 2 for the scalar set by
        // setExtraAttribute2 and 3 for the one set by setExtraAttribute; each attribute lives in
        // its own buffer rather than being interleaved.
        return 4;
    }

    @Override
    public void fetchLocations() {
        // Four lookups here are attributes (position, texture coordinate, extraAttr, attr2) and
        // the rest are uniforms; a uniform the linked program lacks yields -1, and later glUniform
        // calls on -1 do nothing.
        positionLocation = GLES30.glGetAttribLocation(programId, positionAttrName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordAttrName);
        extraAttrLocation = GLES30.glGetAttribLocation(programId, extraAttrName);
        mvpMatrixLocation = GLES30.glGetUniformLocation(programId, mvpMatrixName);
        texture0Location = GLES30.glGetUniformLocation(programId, texture0SamplerName);
        roundnessLocation = GLES30.glGetUniformLocation(programId, roundnessName);
        floatParam2Location = GLES30.glGetUniformLocation(programId, floatParam2Name);
        hardnessLocation = GLES30.glGetUniformLocation(programId, hardnessName);
        texScaleLocation = GLES30.glGetUniformLocation(programId, texScaleName);
        useMainTextureLocation = GLES30.glGetUniformLocation(programId, useMainTextureName);
        invertMainTextureLocation = GLES30.glGetUniformLocation(programId, invertMainTextureName);
        attr2Location = GLES30.glGetAttribLocation(programId, attr2Name);
        useMaskTextureLocation = GLES30.glGetUniformLocation(programId, useMaskTextureName);
        texture1Location = GLES30.glGetUniformLocation(programId, texture1SamplerName);
        invertMaskTextureLocation = GLES30.glGetUniformLocation(programId, invertMaskTextureName);
        contrastLocation = GLES30.glGetUniformLocation(programId, contrastName);
        depthLocation = GLES30.glGetUniformLocation(programId, depthName);
        brushVersionLocation = GLES30.glGetUniformLocation(programId, brushVersionName);
        snapToGridLocation = GLES30.glGetUniformLocation(programId, snapToGridName);
        colorFromMaskLocation = GLES30.glGetUniformLocation(programId, colorFromMaskName);
        useSquareShapeLocation = GLES30.glGetUniformLocation(programId, useSquareShapeName);
        applyRgbToAlphaLocation = GLES30.glGetUniformLocation(programId, applyRgbToAlphaName);
        blendColorLocation = GLES30.glGetUniformLocation(programId, blendColorName);
        hollowLocation = GLES30.glGetUniformLocation(programId, hollowName);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        // All four attribute arrays are disabled whichever of them were enabled for this draw, so
        // none stays enabled for the next one.
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glDisableVertexAttribArray(texCoordLocation);
        GLES30.glDisableVertexAttribArray(extraAttrLocation);
        GLES30.glDisableVertexAttribArray(attr2Location);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        // Unit 1 is cleared last, so it stays the active texture unit after unbind and later
        // glBindTexture calls without glActiveTexture affect unit 1.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        super.unbind();
    }

    public MultiTextureProgram setRoundness(float f) {
        // Like every uniform setter here, this writes into the program in use at call time and the
        // value stays in the program until overwritten; float values are sent unchanged, with no
        // clamping in any float setter.
        GLES30.glUniform1f(roundnessLocation, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setTexCoordAttribute(FloatBuffer floatBuffer, int n) {
        // Two floats per vertex in slot 1, tightly packed, so 4 vertices need 8 floats; the
        // offset-0 pointer reads from the buffer bound to GL_ARRAY_BUFFER, so it must follow the
        // upload.
        this.uploadBuffer(1, n, floatBuffer);
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setUseMaskTexture(boolean bl) {
        // Flags reach the shader as int 1 or 0 through glUniform1i.
        GLES30.glUniform1i(useMaskTextureLocation, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setExtraAttribute2(FloatBuffer floatBuffer, int n) {
        // Goes into slot 2 with one float per vertex, so 4 vertices need 4 floats; it feeds
        // attr2Location, while setExtraAttribute uses slot 3 and extraAttrLocation.
        this.uploadBuffer(2, n, floatBuffer);
        GLES30.glVertexAttribPointer(attr2Location, 1, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(attr2Location);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setFloat2(float f) {
        GLES30.glUniform1f(floatParam2Location, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setUseSquareShape(boolean bl) {
        // No error check follows here or in the other flag and int setters without one, so a GL
        // error raised by this call is only reported when a later check runs.
        GLES30.glUniform1i(useSquareShapeLocation, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram setApplyRgbToAlpha(boolean bl) {
        GLES30.glUniform1i(applyRgbToAlphaLocation, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram bindTexture1(int n) {
        // Selects unit 1, binds texture id n there and sets the second sampler uniform to 1 so it
        // reads that unit; unit 1 stays active after the call.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, n);
        GLES30.glUniform1i(texture1Location, 1);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setTexScale(float f) {
        GLES30.glUniform1f(texScaleLocation, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setHardness(float f) {
        GLES30.glUniform1f(hardnessLocation, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBrushVersion(int n) {
        // n is sent unchanged, with no range check.
        GLES30.glUniform1i(brushVersionLocation, n);
        return this;
    }

    public MultiTextureProgram bindTexture0(int n) {
        // Same pattern as bindTexture1 on unit 0; whichever of the two runs last leaves its unit
        // active, which matters to later code that binds textures without choosing a unit.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, n);
        GLES30.glUniform1i(texture0Location, 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setSnapToGrid(boolean bl) {
        GLES30.glUniform1i(snapToGridLocation, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram setDepth(float f) {
        GLES30.glUniform1f(depthLocation, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setColorFromMask(boolean bl) {
        GLES30.glUniform1i(colorFromMaskLocation, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram setHollow(float f) {
        GLES30.glUniform1f(hollowLocation, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setPositionAttribute(FloatBuffer floatBuffer, int n) {
        // Three floats per vertex in slot 0, so a quad of 4 vertices needs 12 floats; the pointer
        // call must come after the upload so it captures slot 0's buffer.
        this.uploadBuffer(0, n, floatBuffer);
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBlendColor(float[] fArray) {
        // Reads four components from indices 0 to 3 as one vec4; a shorter array throws
        // ArrayIndexOutOfBoundsException before the GL call.
        GLES30.glUniform4f(blendColorLocation, fArray[0], fArray[1], fArray[2], fArray[3]);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setInvertMaskTexture(boolean bl) {
        GLES30.glUniform1i(invertMaskTextureLocation, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setExtraAttribute(FloatBuffer floatBuffer, int n) {
        // Slot 3, one float per vertex, feeding extraAttrLocation.
        this.uploadBuffer(3, n, floatBuffer);
        GLES30.glVertexAttribPointer(extraAttrLocation, 1, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(extraAttrLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setInvertMainTexture(boolean bl) {
        GLES30.glUniform1i(invertMainTextureLocation, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setMvpMatrix(float[] fArray) {
        // Needs 16 floats from index 0, read column-major because transpose is false and count is
        // 1.
        GLES30.glUniformMatrix4fv(mvpMatrixLocation, 1, false, fArray, 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setUseMainTexture(boolean bl) {
        GLES30.glUniform1i(useMainTextureLocation, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setContrast(float f) {
        GLES30.glUniform1f(contrastLocation, f);
        GlUtils.checkGlError();
        return this;
    }
}
