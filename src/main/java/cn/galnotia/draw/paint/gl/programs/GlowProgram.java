/*
 * Wraps a GL shader program that samples one texture over a quad and takes float size, radius,
 * threshold and strength uniforms. Locations are cached once by fetchLocations. Per draw, a caller
 * chains setPosition, setTexCoord, setMatrix and bindTexture with the float setters while the
 * program is in use, then calls unbind to release the attribute, texture and buffer state.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

import static android.opengl.GLES30.*;

public class GlowProgram extends BaseProgram {

    private static final String MATRIX = StringDecoder.decode("");
    private static final String POSITION = StringDecoder.decode("");
    private static final String TEXCOORD = StringDecoder.decode("");
    private static final String TEXTURE = StringDecoder.decode("");
    private static final String SIZE = StringDecoder.decode("");
    private static final String RADIUS = StringDecoder.decode("");
    private static final String THRESHOLD = StringDecoder.decode("");
    private static final String STRENGTH = StringDecoder.decode("");
    private int textureLocation;
    private int matrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int sizeLocation;
    private int radiusLocation;
    private int thresholdLocation;
    private int strengthLocation;

    public GlowProgram(Resources resources) {
        super(resources);
    }

    /**
     * Uniform values are stored in the program object, so each value stays in effect for later
     * draws until it is set again.
     */
    public GlowProgram setSize(float size) {
        glUniform1f(sizeLocation, size);
        return this;
    }

    @Override
    protected void fetchLocations() {
        // Any name not active in the linked program gives -1, and writes to -1 are ignored rather
        // than reported.
        positionLocation = glGetAttribLocation(programId, POSITION);
        texCoordLocation = glGetAttribLocation(programId, TEXCOORD);
        matrixLocation = glGetUniformLocation(programId, MATRIX);
        textureLocation = glGetUniformLocation(programId, TEXTURE);
        sizeLocation = glGetUniformLocation(programId, SIZE);
        radiusLocation = glGetUniformLocation(programId, RADIUS);
        thresholdLocation = glGetUniformLocation(programId, THRESHOLD);
        strengthLocation = glGetUniformLocation(programId, STRENGTH);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    public void unbind() {
        // Disables both attribute arrays, clears unit 0 and unbinds the array buffer before the
        // base class runs. Other programs therefore do not draw with this program's vertex or
        // texture state.
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        super.unbind();
    }

    public GlowProgram setRadius(float radius) {
        glUniform1f(radiusLocation, radius);
        return this;
    }

    public GlowProgram setStrength(float strength) {
        glUniform1f(strengthLocation, strength);
        return this;
    }

    public GlowProgram setPosition(FloatBuffer positions, int length) {
        // Positions go to buffer slot 0 as three floats per vertex with stride 0 (tightly packed).
        // The zero offset points into the buffer bound by this upload, so the two calls must stay
        // in this order.
        uploadBuffer(0, length, positions);

        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);

        GlUtils.checkGlError();
        return this;
    }

    public GlowProgram setMatrix(float[] matrix) {
        // Reads 16 floats from index 0 as one column-major 4x4 matrix, because transpose is false.
        glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public GlowProgram setTexCoord(FloatBuffer texCoord, int length) {
        uploadBuffer(1, length, texCoord);

        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);

        GlUtils.checkGlError();
        return this;
    }

    public GlowProgram setThreshold(float threshold) {
        glUniform1f(thresholdLocation, threshold);
        return this;
    }

    public GlowProgram bindTexture(int texture) {
        // Unit 0 is also the unit that unbind resets. The sampler is given the unit number 0, not
        // the texture id.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUniform1i(textureLocation, 0);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected int getBufferCount() {
        return 2;
    }
}
