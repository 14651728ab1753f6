/*
 * Wraps a GL shader program that samples a texture using a float weight array and a vec2 offset
 * uniform. fetchLocations caches the locations by decoded name. While the program is in use,
 * callers chain the setters to supply vertex buffers in slots 0 and 1, the matrix, the texture on
 * unit 0, the weights and the offset, and then call unbind.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

import static android.opengl.GLES30.*;

public class WeightedBlurProgram extends BaseProgram {

    private int weightsLocation;
    private int offsetLocation;
    private int matrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int samplerLocation;

    private static final String WEIGHTS = StringDecoder.decode("");
    private static final String OFFSET = StringDecoder.decode("");
    private static final String MATRIX = StringDecoder.decode("");
    private static final String POSITION = StringDecoder.decode("");
    private static final String TEXCOORD = StringDecoder.decode("");
    private static final String SAMPLER = StringDecoder.decode("");

    public WeightedBlurProgram(Resources resources) {
        super(resources);
    }

    public WeightedBlurProgram setPosition(FloatBuffer buffer, int length) {
        // Three tightly packed floats per vertex from slot 0. The pointer's zero offset refers
        // into the buffer bound by this upload.
        uploadBuffer(0, length, buffer);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = glGetAttribLocation(programId, POSITION);
        texCoordLocation = glGetAttribLocation(programId, TEXCOORD);
        matrixLocation = glGetUniformLocation(programId, MATRIX);
        samplerLocation = glGetUniformLocation(programId, SAMPLER);
        weightsLocation = glGetUniformLocation(programId, WEIGHTS);
        offsetLocation = glGetUniformLocation(programId, OFFSET);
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

    public WeightedBlurProgram setTexCoord(FloatBuffer buffer, int length) {
        // Two floats per vertex from slot 1, so a 4-vertex quad takes 8 floats.
        uploadBuffer(1, length, buffer);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);
        return this;
    }

    public WeightedBlurProgram setMatrix(float[] matrix4x4) {
        glUniformMatrix4fv(matrixLocation, 1, false, matrix4x4, 0);
        GlUtils.checkGlError();
        return this;
    }

    public WeightedBlurProgram bindTexture(int texture) {
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUniform1i(samplerLocation, 0);
        GlUtils.checkGlError();
        return this;
    }

    public WeightedBlurProgram setWeights(float[] weights) {
        // The count is the Java array length, with one float written per shader array element
        // starting at element 0. A 3-element array sets entries 0 to 2.
        glUniform1fv(weightsLocation, weights.length, weights, 0);
        return this;
    }

    public WeightedBlurProgram setOffset(float x, float y) {
        // Sets the vec2 offset with x first. The value persists in the program until changed.
        glUniform2f(offsetLocation, x, y);
        return this;
    }

    @Override
    protected int getBufferCount() {
        return 2;
    }
}
