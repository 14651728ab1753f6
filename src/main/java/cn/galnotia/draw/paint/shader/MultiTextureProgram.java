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
    private int floatParam1Location;
    private int floatParam2Location;
    private int floatParam3Location;
    private int boolParam1Location;
    private int floatParam4Location;
    private int boolParam2Location;
    private int attr2Location;
    private int texture1Location;
    private int boolParam3Location;
    private int boolParam4Location;
    private int boolParam5Location;
    private int floatParam6Location;
    private int floatParam5Location;
    private int extraAttrLocation;
    private int intParamLocation;
    private int boolParam7Location;
    private int boolParam6Location;
    private int boolParam8Location;
    private int floatParam7Location;
    private int vec4ParamLocation;
    private static final String mvpMatrixName = StringDecoder.decode("");
    private static final String positionAttrName = StringDecoder.decode("");
    private static final String texCoordAttrName = StringDecoder.decode("");
    private static final String extraAttrName = StringDecoder.decode("");
    private static final String texture0SamplerName = StringDecoder.decode("");
    private static final String floatParam1Name = StringDecoder.decode("");
    private static final String floatParam2Name = StringDecoder.decode("");
    private static final String floatParam3Name = StringDecoder.decode("");
    private static final String floatParam4Name = StringDecoder.decode("");
    private static final String boolParam1Name = StringDecoder.decode("");
    private static final String boolParam2Name = StringDecoder.decode("");
    private static final String attr2Name = StringDecoder.decode("");
    private static final String boolParam3Name = StringDecoder.decode("");
    private static final String texture1SamplerName = StringDecoder.decode("");
    private static final String boolParam4Name = StringDecoder.decode("");
    private static final String floatParam5Name = StringDecoder.decode("");
    private static final String floatParam6Name = StringDecoder.decode("");
    private static final String intParamName = StringDecoder.decode("");
    private static final String boolParam5Name = StringDecoder.decode("");
    private static final String boolParam6Name = StringDecoder.decode("");
    private static final String boolParam7Name = StringDecoder.decode("");
    private static final String boolParam8Name = StringDecoder.decode("");
    private static final String vec4ParamName = StringDecoder.decode("");
    private static final String floatParam7Name = StringDecoder.decode("");

    public MultiTextureProgram(Resources resources) {
        super(resources);
    }

    @Override
    protected int getBufferCount() {
        return 4;
    }

    @Override
    public void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionAttrName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordAttrName);
        extraAttrLocation = GLES30.glGetAttribLocation(programId, extraAttrName);
        mvpMatrixLocation = GLES30.glGetUniformLocation(programId, mvpMatrixName);
        texture0Location = GLES30.glGetUniformLocation(programId, texture0SamplerName);
        floatParam1Location = GLES30.glGetUniformLocation(programId, floatParam1Name);
        floatParam2Location = GLES30.glGetUniformLocation(programId, floatParam2Name);
        floatParam3Location = GLES30.glGetUniformLocation(programId, floatParam3Name);
        floatParam4Location = GLES30.glGetUniformLocation(programId, floatParam4Name);
        boolParam1Location = GLES30.glGetUniformLocation(programId, boolParam1Name);
        boolParam2Location = GLES30.glGetUniformLocation(programId, boolParam2Name);
        attr2Location = GLES30.glGetAttribLocation(programId, attr2Name);
        boolParam3Location = GLES30.glGetUniformLocation(programId, boolParam3Name);
        texture1Location = GLES30.glGetUniformLocation(programId, texture1SamplerName);
        boolParam4Location = GLES30.glGetUniformLocation(programId, boolParam4Name);
        floatParam5Location = GLES30.glGetUniformLocation(programId, floatParam5Name);
        floatParam6Location = GLES30.glGetUniformLocation(programId, floatParam6Name);
        intParamLocation = GLES30.glGetUniformLocation(programId, intParamName);
        boolParam5Location = GLES30.glGetUniformLocation(programId, boolParam5Name);
        boolParam6Location = GLES30.glGetUniformLocation(programId, boolParam6Name);
        boolParam7Location = GLES30.glGetUniformLocation(programId, boolParam7Name);
        boolParam8Location = GLES30.glGetUniformLocation(programId, boolParam8Name);
        vec4ParamLocation = GLES30.glGetUniformLocation(programId, vec4ParamName);
        floatParam7Location = GLES30.glGetUniformLocation(programId, floatParam7Name);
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
        GLES30.glDisableVertexAttribArray(extraAttrLocation);
        GLES30.glDisableVertexAttribArray(attr2Location);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        super.unbind();
    }

    public MultiTextureProgram setFloat1(float f) {
        GLES30.glUniform1f(floatParam1Location, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setTexCoordAttribute(FloatBuffer floatBuffer, int n) {
        this.uploadBuffer(1, n, floatBuffer);
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBoolParam3(boolean bl) {
        GLES30.glUniform1i(boolParam3Location, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setExtraAttribute2(FloatBuffer floatBuffer, int n) {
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

    public MultiTextureProgram setBoolParam7(boolean bl) {
        GLES30.glUniform1i(boolParam7Location, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram setBoolParam8(boolean bl) {
        GLES30.glUniform1i(boolParam8Location, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram bindTexture1(int n) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, n);
        GLES30.glUniform1i(texture1Location, 1);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setFloat4(float f) {
        GLES30.glUniform1f(floatParam4Location, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setFloat3(float f) {
        GLES30.glUniform1f(floatParam3Location, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setIntParam(int n) {
        GLES30.glUniform1i(intParamLocation, n);
        return this;
    }

    public MultiTextureProgram bindTexture0(int n) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, n);
        GLES30.glUniform1i(texture0Location, 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBoolParam5(boolean bl) {
        GLES30.glUniform1i(boolParam5Location, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram setFloat6(float f) {
        GLES30.glUniform1f(floatParam6Location, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBoolParam6(boolean bl) {
        GLES30.glUniform1i(boolParam6Location, bl ? 1 : 0);
        return this;
    }

    public MultiTextureProgram setFloat7(float f) {
        GLES30.glUniform1f(floatParam7Location, f);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setPositionAttribute(FloatBuffer floatBuffer, int n) {
        this.uploadBuffer(0, n, floatBuffer);
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setVec4(float[] fArray) {
        GLES30.glUniform4f(vec4ParamLocation, fArray[0], fArray[1], fArray[2], fArray[3]);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBoolParam4(boolean bl) {
        GLES30.glUniform1i(boolParam4Location, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setExtraAttribute(FloatBuffer floatBuffer, int n) {
        this.uploadBuffer(3, n, floatBuffer);
        GLES30.glVertexAttribPointer(extraAttrLocation, 1, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(extraAttrLocation);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBoolParam2(boolean bl) {
        GLES30.glUniform1i(boolParam2Location, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setMvpMatrix(float[] fArray) {
        GLES30.glUniformMatrix4fv(mvpMatrixLocation, 1, false, fArray, 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setBoolParam1(boolean bl) {
        GLES30.glUniform1i(boolParam1Location, bl ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }

    public MultiTextureProgram setFloat5(float f) {
        GLES30.glUniform1f(floatParam5Location, f);
        GlUtils.checkGlError();
        return this;
    }
}
