/*
 * Drives an OpenGL ES 3.0 shader program that takes two vertex attributes, a 3-float position and
 * a 1-float alpha, each uploaded into its own buffer slot, plus a 4x4 matrix, two vec4 colors and
 * a float uniform. fetchLocations caches the attribute and uniform locations by name. The chained
 * setters write values through those cached locations while the program is in use. unbind disables
 * both attributes and releases the array buffer before handing off to the base class.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class ColorProgram extends BaseProgram {
    public static final String matrixName = StringDecoder.decode("");
    public static final String positionName = StringDecoder.decode("");
    public static final String alphaName = StringDecoder.decode("");
    public static final String colorName = StringDecoder.decode("");
    public static final String secondColorName = StringDecoder.decode("");
    public static final String strengthName = StringDecoder.decode("");
    /**
     * Each location is filled by fetchLocations and is -1 when the linked program has no active
     * variable of that name; glUniform calls on a -1 location are ignored by GL.
     */
    int colorLocation;
    int matrixLocation, positionLocation;
    int alphaLocation;
    int secondColorLocation, strengthLocation;

    public ColorProgram(Resources resources) {
        super(resources);
    }

    public ColorProgram setStrength(float value) {
        GLES30.glUniform1f(strengthLocation, value);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionName);
        alphaLocation = GLES30.glGetAttribLocation(programId, alphaName);
        matrixLocation = GLES30.glGetUniformLocation(programId, matrixName);
        colorLocation = GLES30.glGetUniformLocation(programId, colorName);
        secondColorLocation = GLES30.glGetUniformLocation(programId, secondColorName);
        strengthLocation = GLES30.glGetUniformLocation(programId, strengthName);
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
        GLES30.glDisableVertexAttribArray(alphaLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GlUtils.checkGlError();
        super.unbind();
    }

    public ColorProgram setColor(float[] color) {
        // Reads color[0] through color[3] into one vec4, so an array with fewer than four entries
        // throws ArrayIndexOutOfBoundsException.
        GLES30.glUniform4f(colorLocation, color[0], color[1], color[2], color[3]);
        GlUtils.checkGlError();
        return this;
    }

    public ColorProgram setSecondColor(float[] color) {
        GLES30.glUniform4f(secondColorLocation, color[0], color[1], color[2], color[3]);
        GlUtils.checkGlError();
        return this;
    }

    public ColorProgram setPositions(FloatBuffer positionBuffer, int size) {
        uploadBuffer(0, size, positionBuffer);
        // Three floats per vertex with stride 0 means tightly packed entries; the trailing 0 is a
        // byte offset into the buffer bound to GL_ARRAY_BUFFER, so this call must follow
        // uploadBuffer.
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }

    public ColorProgram setAlphas(FloatBuffer alphaBuffer, int size) {
        uploadBuffer(1, size, alphaBuffer);
        GLES30.glVertexAttribPointer(alphaLocation, 1, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(alphaLocation);
        GlUtils.checkGlError();
        return this;
    }

    public ColorProgram setMatrix(float[] matrix) {
        // Takes 16 floats from offset 0, in column-major order because transpose is false.
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected int getBufferCount() {
        // Matches the two slots that are used: 0 for positions and 1 for alphas.
        return 2;
    }
}
