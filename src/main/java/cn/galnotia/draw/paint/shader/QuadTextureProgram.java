/*
 * Wraps an OpenGL ES 3.0 program that samples up to three 2D textures over vertex positions and
 * texture coordinates. The program takes one matrix, two floats, two vec4s and seven boolean
 * flags. fetchLocations looks up every location by the name strings, and setPositions and
 * setTexCoords feed buffer slots 0 and 1 into their attributes. Each bindTextureN puts a texture
 * on unit N and sets its sampler to N. Setters return this for chaining and write to the program
 * in use, so they go between binding it and drawing; unbind then resets the attribute, buffer and
 * texture state.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class QuadTextureProgram extends BaseProgram {
    private static final String matrixName = StringDecoder.decode("");
    private static final String positionName = StringDecoder.decode("");
    private static final String texCoordName = StringDecoder.decode("");
    private static final String flag0Name = StringDecoder.decode("");
    private static final String texture2Name = StringDecoder.decode("");
    private static final String texture1Name = StringDecoder.decode("");
    private static final String texture0Name = StringDecoder.decode("");
    private static final String floatName1 = StringDecoder.decode("");
    private static final String floatName0 = StringDecoder.decode("");
    private static final String vec4Name0 = StringDecoder.decode("");
    private static final String flag1Name = StringDecoder.decode("");
    private static final String vec4Name1 = StringDecoder.decode("");
    private static final String flag2Name = StringDecoder.decode("");
    private static final String extraName = StringDecoder.decode("");
    private static final String flag3Name = StringDecoder.decode("");
    private static final String flag4Name = StringDecoder.decode("");
    private static final String flag5Name = StringDecoder.decode("");
    private static final String flag6Name = StringDecoder.decode("");
    /**
     * All locations stay 0 until fetchLocations runs, and 0 is a valid location, so values set
     * earlier land on the wrong uniform. A name the linked program lacks yields -1, and GL
     * silently ignores writes to location -1.
     */
    private int texture0Location;
    private int matrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int texture1Location;
    private int floatLocation1;
    private int floatLocation0;
    private int flag1Location;
    private int vec4Location0;
    private int vec4Location1;
    private int flag2Location;
    private int flag0Location;
    private int texture2Location;
    private int flag3Location;
    private int flag5Location;
    private int flag4Location;
    private int flag6Location;

    public QuadTextureProgram(Resources res) {
        super(res);
    }

    /**
     * The sampler uniform takes the unit index, not the texture id: GL_TEXTURE2 pairs with value
     * 2, and the two must change together.
     */
    public QuadTextureProgram bindTexture2(int texId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texId);
        GLES30.glUniform1i(texture2Location, 2);

        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionName);
        texCoordLocation = GLES30.glGetAttribLocation(programId, texCoordName);
        matrixLocation = GLES30.glGetUniformLocation(programId, matrixName);
        texture0Location = GLES30.glGetUniformLocation(programId, texture0Name);
        texture1Location = GLES30.glGetUniformLocation(programId, texture1Name);
        flag0Location = GLES30.glGetUniformLocation(programId, flag0Name);
        texture2Location = GLES30.glGetUniformLocation(programId, texture2Name);
        floatLocation1 = GLES30.glGetUniformLocation(programId, floatName1);
        floatLocation0 = GLES30.glGetUniformLocation(programId, floatName0);
        vec4Location0 = GLES30.glGetUniformLocation(programId, vec4Name0);
        flag1Location = GLES30.glGetUniformLocation(programId, flag1Name);
        vec4Location1 = GLES30.glGetUniformLocation(programId, vec4Name1);
        flag2Location = GLES30.glGetUniformLocation(programId, flag2Name);
        // looked up, but the location is not kept
        GLES30.glGetUniformLocation(programId, extraName);
        flag3Location = GLES30.glGetUniformLocation(programId, flag3Name);
        flag4Location = GLES30.glGetUniformLocation(programId, flag4Name);
        flag5Location = GLES30.glGetUniformLocation(programId, flag5Name);
        flag6Location = GLES30.glGetUniformLocation(programId, flag6Name);
        // This single check covers every lookup above, so it cannot tell which lookup raised an
        // error.
        GlUtils.checkGlError();
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    protected int getBufferCount() {
        // Two buffer slots: 0 holds positions and 1 holds texture coordinates, matching the
        // indices the setters below pass to uploadBuffer.
        return 2;
    }

    @Override
    public void unbind() {
        // Both vertex arrays are disabled before the buffer binding is cleared, so a later draw by
        // another program does not read these attributes.
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glDisableVertexAttribArray(texCoordLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        // Units 0 through 3 are cleared, one more than the three this class binds, and the active
        // unit is left at GL_TEXTURE3 when super.unbind runs.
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

    public QuadTextureProgram bindTexture0(int texId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texId);
        GLES30.glUniform1i(texture0Location, 0);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setFloat0(float value) {
        GLES30.glUniform1f(floatLocation0, value);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setVec4A(float[] vec4) {
        // The array must hold at least four floats, or the indexing throws
        // ArrayIndexOutOfBoundsException; extra elements are ignored.
        GLES30.glUniform4f(vec4Location0, vec4[0], vec4[1], vec4[2], vec4[3]);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setTexCoords(FloatBuffer buffer, int id) {
        uploadBuffer(1, id, buffer);
        // Two floats per vertex, packed, from offset 0 of the buffer bound to GL_ARRAY_BUFFER, so
        // the slot 1 upload must leave that buffer bound.
        GLES30.glVertexAttribPointer(texCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texCoordLocation);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setPositions(FloatBuffer buffer, int id) {
        uploadBuffer(0, id, buffer);
        // Positions use three floats per vertex and texture coordinates use two, so both buffers
        // must describe the same vertex count. For example, four vertices need 12 and 8 floats.
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setFlag1(boolean flag) {
        // The boolean reaches GL as 1 or 0 through glUniform1i, which is how a GLSL bool or int
        // uniform is set.
        GLES30.glUniform1i(flag1Location, flag ? 1 : 0);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setFlag6(boolean flag) {
        // No checkGlError follows, so a GL error from this call stays queued until the next
        // glGetError, such as the next checkGlError.
        GLES30.glUniform1i(flag6Location, flag ? 1 : 0);
        return this;
    }

    public QuadTextureProgram setVec4B(float[] vec4) {
        GLES30.glUniform4f(vec4Location1, vec4[0], vec4[1], vec4[2], vec4[3]);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setFlag2(boolean flag) {
        GLES30.glUniform1i(flag2Location, flag ? 1 : 0);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram bindTexture1(int texId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texId);
        GLES30.glUniform1i(texture1Location, 1);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setFlag3(boolean flag) {
        GLES30.glUniform1i(flag3Location, flag ? 1 : 0);
        return this;
    }

    public QuadTextureProgram setFloat1(float value) {
        GLES30.glUniform1f(floatLocation1, value);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setMatrix(float[] matrix) {
        // Sends one column-major 4x4 matrix (transpose false, the layout android.opengl.Matrix
        // produces) starting at index 0, so the array needs at least 16 floats.
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);

        GlUtils.checkGlError();
        return this;
    }

    public QuadTextureProgram setFlag4(boolean flag) {
        GLES30.glUniform1i(flag4Location, flag ? 1 : 0);
        return this;
    }

    public QuadTextureProgram setFlag0(boolean flag) {
        GLES30.glUniform1i(flag0Location, flag ? 1 : 0);
        return this;
    }

    public QuadTextureProgram setFlag5(boolean flag) {
        GLES30.glUniform1i(flag5Location, flag ? 1 : 0);
        return this;
    }
}
