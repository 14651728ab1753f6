/*
 * Wraps a shader program that draws vertex positions from a single buffer with a color, a float,
 * an integer flag and an MVP matrix. BaseProgram calls loadShaderNames and fetchLocations to
 * choose the shader sources and cache each location, and the setters write into those cached
 * locations and return this so calls can be chained. glUniform calls act on the program currently
 * in use, so the program must be bound before any setter runs.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.utils.GlUtils;

public class
ColorPositionProgram extends BaseProgram {
    int positionLocation;
    int mvpMatrixLocation;
    int colorLocation;
    int boolLocation;
    int floatLocation;
    static final String mvpMatrixName = StringDecoder.decode("");
    static final String positionAttrName = StringDecoder.decode("");
    static final String colorName = StringDecoder.decode("");
    static final String boolName = StringDecoder.decode("");
    static final String floatName = StringDecoder.decode("");

    public ColorPositionProgram setFloat(float f) {
        GLES30.glUniform1f(floatLocation, f);
        return this;
    }

    public ColorPositionProgram setBoolParam(boolean bl) {
        GLES30.glUniform1i(boolLocation, bl ? 1 : 0);
        return this;
    }

    @Override
    public void unbind() {
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        super.unbind();
    }

    /**
     * Reads exactly four components from indices 0 to 3, so a shorter array throws
     * ArrayIndexOutOfBoundsException before the GL call and extra entries are ignored.
     */
    public ColorPositionProgram setColor(float[] fArray) {
        GLES30.glUniform4f(colorLocation, fArray[0], fArray[1], fArray[2], fArray[3]);
        return this;
    }

    @Override
    protected int getBufferCount() {
        return 1;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionAttrName);
        mvpMatrixLocation = GLES30.glGetUniformLocation(programId, mvpMatrixName);
        colorLocation = GLES30.glGetUniformLocation(programId, colorName);
        boolLocation = GLES30.glGetUniformLocation(programId, boolName);
        floatLocation = GLES30.glGetUniformLocation(programId, floatName);
    }

    public ColorPositionProgram setMvpMatrix(float[] fArray) {
        // Needs 16 floats from index 0, read as one column-major 4x4 matrix because count is 1 and
        // transpose is false.
        GLES30.glUniformMatrix4fv(mvpMatrixLocation, 1, false, fArray, 0);
        GlUtils.checkGlError();
        return this;
    }

    public ColorPositionProgram(Resources resources) {
        super(resources);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    public ColorPositionProgram setPositionAttribute(FloatBuffer floatBuffer, int n) {
        // The offset-0 glVertexAttribPointer below reads from whatever buffer is bound to
        // GL_ARRAY_BUFFER at that moment, so it must follow the upload; each vertex takes three
        // tightly packed floats, e.g. 12 floats for 4 vertices.
        this.uploadBuffer(0, n, floatBuffer);
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError();
        return this;
    }
}
