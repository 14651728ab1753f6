/*
 * Wraps a GL shader program that draws a textured quad with vec2 offset and size uniforms and a
 * float ratio uniform. fetchLocations caches each location by its decoded name. Setters chain and
 * write into the active program. Vertex data goes into buffer slots 0 and 1, and the texture goes
 * on unit 0, which unbind resets afterwards.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

import static android.opengl.GLES30.*;

public class OffsetProgram extends BaseProgram {

    /**
     * All locations stay 0 until fetchLocations runs, and 0 is a real GL location, so setters
     * called before that write to the wrong variable.
     */
    private int offsetLocation;
    private int matrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int samplerLocation;
    private int sizeLocation;
    private int ratioLocation;

    private static final String MATRIX = StringDecoder.decode("");
    private static final String POSITION = StringDecoder.decode("");
    private static final String TEXCOORD = StringDecoder.decode("");
    private static final String RATIO = StringDecoder.decode("");
    private static final String SAMPLER = StringDecoder.decode("");
    private static final String OFFSET = StringDecoder.decode("");
    private static final String SIZE = StringDecoder.decode("");

    public OffsetProgram(Resources resources) {
        super(resources);
    }

    public OffsetProgram setOffset(float x, float y) {
        // Writes both components of a vec2 in one call, x first.
        glUniform2f(offsetLocation, x, y);
        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = glGetAttribLocation(programId, POSITION);
        texCoordLocation = glGetAttribLocation(programId, TEXCOORD);
        matrixLocation = glGetUniformLocation(programId, MATRIX);
        samplerLocation = glGetUniformLocation(programId, SAMPLER);
        ratioLocation = glGetUniformLocation(programId, RATIO);
        offsetLocation = glGetUniformLocation(programId, OFFSET);
        sizeLocation = glGetUniformLocation(programId, SIZE);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        super.unbind();
    }

    public OffsetProgram setPosition(FloatBuffer positions, int length) {
        // Slot 0 carries three floats per vertex. The attribute pointer's zero offset refers into
        // the buffer bound by this upload, so it follows the upload.
        uploadBuffer(0, length, positions);

        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);

        GlUtils.checkGlError();
        return this;
    }

    public OffsetProgram setTexCoord(FloatBuffer texCoord, int length) {
        // Slot 1 carries two floats per vertex, so a 4-vertex quad needs 8 floats here against 12
        // in setPosition.
        uploadBuffer(1, length, texCoord);

        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);

        return this;
    }

    public OffsetProgram setMatrix(float[] matrix) {
        glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public OffsetProgram bindTexture(int texture) {
        // The sampler uniform takes the unit number 0, which must match the unit the texture is
        // bound to.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUniform1i(samplerLocation, 0);
        GlUtils.checkGlError();
        return this;
    }

    public OffsetProgram setSize(float width, float height) {
        // The vec2 receives width then height, as passed.
        glUniform2f(sizeLocation, width, height);
        return this;
    }

    public OffsetProgram setRatio(float ratio) {
        glUniform1f(ratioLocation, ratio);
        return this;
    }

    @Override
    protected int getBufferCount() {
        return 2;
    }
}
