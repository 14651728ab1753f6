/*
 * Drives an OpenGL ES 3.0 shader program that samples up to four 2D textures and reads a 3-float
 * position and a 2-float texture coordinate per vertex from buffer slots 0 and 1. fetchLocations
 * caches two attribute locations and twenty uniform locations by name. The chained setters then
 * write a matrix, a vec4 color, float and int values and a set of boolean switches through those
 * locations. Each setTextureN binds its texture on unit N and points sampler N at that same unit.
 * unbind disables both attributes and clears all four texture units before the base class runs.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class EffectProgram extends BaseProgram {
    private static final String matrixName = StringDecoder.decode("");
    private static final String positionName = StringDecoder.decode("");
    private static final String texCoordName = StringDecoder.decode("");
    private static final String optionHName = StringDecoder.decode("");
    private static final String texture0Name = StringDecoder.decode("");
    private static final String texture1Name = StringDecoder.decode("");
    private static final String texture2Name = StringDecoder.decode("");
    private static final String texture3Name = StringDecoder.decode("");
    private static final String colorName = StringDecoder.decode("");
    private static final String strengthName = StringDecoder.decode("");
    private static final String amountName = StringDecoder.decode("");
    private static final String ratioName = StringDecoder.decode("");
    private static final String countName = StringDecoder.decode("");
    private static final String indexName = StringDecoder.decode("");
    private static final String optionCName = StringDecoder.decode("");
    private static final String optionFName = StringDecoder.decode("");
    private static final String optionBName = StringDecoder.decode("");
    private static final String levelName = StringDecoder.decode("");
    private static final String optionEName = StringDecoder.decode("");
    private static final String optionGName = StringDecoder.decode("");
    private static final String optionDName = StringDecoder.decode("");
    private static final String optionIName = StringDecoder.decode("");
    /**
     * Each location is filled by fetchLocations after linking and is -1 if the shader has no
     * active variable of that name.
     */
    private int texture1Location;
    private int positionLocation;
    private int texCoordLocation;
    private int colorLocation;
    private int strengthLocation;
    private int texture2Location;
    private int indexLocation;
    private int texture3Location;
    private int optionCLocation;
    private int optionFLocation;
    private int amountLocation;
    private int optionBLocation;
    private int ratioLocation;
    private int optionELocation;
    private int texture0Location;
    private int countLocation;
    private int optionHLocation;
    private int levelLocation;
    private int optionDLocation;
    private int optionGLocation;
    private int optionILocation;
    private int matrixLocation;

    public EffectProgram(Resources resources) {
        super(resources);
    }

    public EffectProgram setTexture0(int textureId) {
        // glActiveTexture selects the unit that the following glBindTexture affects. The sampler
        // uniform stores the unit number, not the texture id, so here it gets 0 while textureId
        // goes to the bind.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture0Location, 0);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected void fetchLocations() {
        // Attributes are looked up with glGetAttribLocation and uniforms with
        // glGetUniformLocation; using the wrong lookup returns -1, and the matching setter then
        // has no effect.
        positionLocation = GLES30.glGetAttribLocation(programId, positionName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordName);

        matrixLocation = GLES30.glGetUniformLocation(programId, matrixName);
        texture0Location = GLES30.glGetUniformLocation(programId, texture0Name);
        texture1Location = GLES30.glGetUniformLocation(programId, texture1Name);
        texture2Location = GLES30.glGetUniformLocation(programId, texture2Name);
        texture3Location = GLES30.glGetUniformLocation(programId, texture3Name);
        colorLocation = GLES30.glGetUniformLocation(programId, colorName);
        strengthLocation = GLES30.glGetUniformLocation(programId, strengthName);
        amountLocation = GLES30.glGetUniformLocation(programId, amountName);
        ratioLocation = GLES30.glGetUniformLocation(programId, ratioName);
        countLocation = GLES30.glGetUniformLocation(programId, countName);
        indexLocation = GLES30.glGetUniformLocation(programId, indexName);

        optionCLocation = GLES30.glGetUniformLocation(programId, optionCName);
        optionFLocation = GLES30.glGetUniformLocation(programId, optionFName);
        optionBLocation = GLES30.glGetUniformLocation(programId, optionBName);
        levelLocation = GLES30.glGetUniformLocation(programId, levelName);
        optionELocation = GLES30.glGetUniformLocation(programId, optionEName);
        optionGLocation = GLES30.glGetUniformLocation(programId, optionGName);
        optionDLocation = GLES30.glGetUniformLocation(programId, optionDName);
        optionILocation = GLES30.glGetUniformLocation(programId, optionIName);
        optionHLocation = GLES30.glGetUniformLocation(programId, optionHName);
        // One error check covers all twenty-two lookups. A name the shader lacks is not a GL
        // error; it only yields a -1 location.
        GlUtils.checkGlError();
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

        // Textures are cleared unit by unit because a binding belongs to the active unit. When
        // this finishes GL_TEXTURE3 is left as the active unit.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        super.unbind();
    }

    public EffectProgram setLevel(int value) {
        // The int is passed to the shader unchanged; no range check is made here.
        GLES30.glUniform1i(levelLocation, value);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setStrength(float value) {
        // Like every uniform setter here, this writes to the program made current by glUseProgram,
        // so the program must be bound first.
        GLES30.glUniform1f(strengthLocation, value);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setTexture1(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        // Example: setTexture1(id) binds id on unit 1 and sets sampler 1 to 1. The unit and the
        // sampler value must agree, or the shader samples another unit's texture.
        GLES30.glUniform1i(texture1Location, 1);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setRatio(float value) {
        GLES30.glUniform1f(ratioLocation, value);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setColor(float[] color) {
        // Reads color[0] to color[3], so a shorter array throws ArrayIndexOutOfBoundsException.
        GLES30.glUniform4f(colorLocation, color[0], color[1], color[2], color[3]);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setTexture3(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture3Location, 3);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setOptionB(boolean value) {
        // A boolean switch is sent as 1 or 0 through glUniform1i, the call GL ES uses for bool
        // uniforms; setOptionC through setOptionI follow the same pattern.
        GLES30.glUniform1i(optionBLocation, value ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setPositions(FloatBuffer positionBuffer, int size) {
        uploadBuffer(0, size, positionBuffer);
        // Three floats per vertex with stride 0; the final 0 is a byte offset into the buffer
        // bound to GL_ARRAY_BUFFER, so the pointer call follows uploadBuffer for slot 0.
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setOptionI(boolean value) {
        GLES30.glUniform1i(optionILocation, value ? 1 : 0);
        return this;
    }

    public EffectProgram setTexCoords(FloatBuffer texCoordBuffer, int size) {
        uploadBuffer(1, size, texCoordBuffer);
        // A draw reads one entry from each enabled attribute per vertex, so slot 1 needs as many
        // vec2 entries as slot 0 has positions.
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setOptionC(boolean value) {
        GLES30.glUniform1i(optionCLocation, value ? 1 : 0);
        return this;
    }

    public EffectProgram setIndex(int value) {
        GLES30.glUniform1i(indexLocation, value);
        return this;
    }

    public EffectProgram setOptionD(boolean value) {
        GLES30.glUniform1i(optionDLocation, value ? 1 : 0);
        return this;
    }

    public EffectProgram setMatrix(float[] matrix) {
        // Uploads one 4x4 matrix from offset 0 with transpose false, so the 16 floats are read in
        // column-major order.
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setOptionE(boolean value) {
        GLES30.glUniform1i(optionELocation, value ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setTexture2(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(texture2Location, 2);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setAmount(float value) {
        GLES30.glUniform1f(amountLocation, value);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setOptionF(boolean value) {
        GLES30.glUniform1i(optionFLocation, value ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public EffectProgram setOptionG(boolean value) {
        GLES30.glUniform1i(optionGLocation, value ? 1 : 0);
        return this;
    }

    public EffectProgram setOptionH(boolean value) {
        GLES30.glUniform1i(optionHLocation, value ? 1 : 0);
        return this;
    }

    public EffectProgram setCount(int value) {
        // The int is passed through unchanged; no range check is made here.
        GLES30.glUniform1i(countLocation, value);
        return this;
    }

    @Override
    protected int getBufferCount() {
        // Two buffer slots: 0 for positions and 1 for texture coordinates.
        return 2;
    }
}
