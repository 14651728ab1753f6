/*
 * Wraps a GL shader program that draws a textured quad and exposes integer mode, alpha,
 * weight-array, enabled and inverted uniforms. fetchLocations looks up every attribute and uniform
 * by its decoded name. Callers then chain setters that upload positions and texture coordinates
 * into buffer slots 0 and 1, bind a texture on unit 0 and write uniforms. glUniform writes to the
 * program currently in use, so the setters only take effect while this program is active.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

import static android.opengl.GLES30.*;

public class BlendProgram extends BaseProgram {

    /**
     * Each location stays 0 until fetchLocations runs, and 0 is a valid GL location, so a setter
     * called earlier writes to whichever variable sits at location 0.
     */
    private int alphaLocation;
    private int modeLocation;
    private int weightsLocation;
    private int matrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private int enabledLocation;
    private int invertedLocation;

    private static final String MODE = StringDecoder.decode("");
    private static final String MATRIX = StringDecoder.decode("");
    private static final String POSITION = StringDecoder.decode("");
    private static final String TEC_COORD = StringDecoder.decode("");
    private static final String TEXTURE = StringDecoder.decode("");
    private static final String ENABLED = StringDecoder.decode("");
    private static final String ALPHA = StringDecoder.decode("");
    private static final String WEIGHTS = StringDecoder.decode("");
    private static final String INVERTED = StringDecoder.decode("");

    public BlendProgram(Resources resources) {
        super(resources);
    }

    public BlendProgram setMode(int mode) {
        glUniform1i(modeLocation, mode);
        return this;
    }

    @Override
    protected void fetchLocations() {
        // A name the linked program does not declare or use yields -1, and GL ignores glUniform
        // calls on -1, so a missing uniform fails silently.
        positionLocation = glGetAttribLocation(programId, POSITION);
        texCoordLocation = glGetAttribLocation(programId, TEC_COORD);
        matrixLocation = glGetUniformLocation(programId, MATRIX);
        textureLocation = glGetUniformLocation(programId, TEXTURE);
        enabledLocation = glGetUniformLocation(programId, ENABLED);
        alphaLocation = glGetUniformLocation(programId, ALPHA);
        modeLocation = glGetUniformLocation(programId, MODE);
        weightsLocation = glGetUniformLocation(programId, WEIGHTS);
        invertedLocation = glGetUniformLocation(programId, INVERTED);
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

    public BlendProgram setAlpha(float alpha) {
        glUniform1f(alphaLocation, alpha);
        return this;
    }

    public BlendProgram setWeights(float[] weights) {
        // Sends one float per array element, starting at element 0, so a 5-element array fills the
        // first five entries of the shader's array.
        glUniform1fv(weightsLocation, weights.length, weights, 0);
        return this;
    }

    public BlendProgram setPosition(FloatBuffer positions, int length) {
        // The zero offset in glVertexAttribPointer refers into the array buffer bound at that
        // moment, so the pointer is set right after the upload into slot 0. Three tightly packed
        // floats per vertex means a 4-vertex quad takes 12 floats.
        uploadBuffer(0, length, positions);

        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(positionLocation);

        GlUtils.checkGlError();
        return this;
    }

    public BlendProgram setEnabled(boolean enabled) {
        // A bool uniform is set through glUniform1i, so true becomes 1 and false becomes 0.
        glUniform1i(enabledLocation, enabled ? 1 : 0);
        GlUtils.checkGlError();
        return this;
    }


    public BlendProgram setTexCoord(FloatBuffer texCoord, int length) {
        uploadBuffer(1, length, texCoord);

        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);

        GlUtils.checkGlError();
        return this;
    }

    public BlendProgram setMatrix(float[] matrix) {
        glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public BlendProgram setInverted(boolean inverted) {
        glUniform1i(invertedLocation, inverted ? 1 : 0);
        return this;
    }

    public BlendProgram bindTexture(int texture) {
        // The sampler uniform receives the unit index 0, not the texture id, so the texture has to
        // sit on unit 0.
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
