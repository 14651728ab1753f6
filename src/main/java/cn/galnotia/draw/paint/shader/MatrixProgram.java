/*
 * Wraps an OpenGL ES 3.0 program that draws vertex positions with one 4x4 matrix uniform and one
 * vec4 uniform. fetchLocations looks up the attribute and uniform locations by the name strings.
 * setPositions feeds buffer slot 0 into the position attribute, the setters write uniforms of the
 * program in use, and unbind disables the attribute and clears the array buffer binding.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;

public class MatrixProgram extends BaseProgram {
    private static final String matrixName = StringDecoder.decode("");
    private static final String positionName = StringDecoder.decode("");
    private static final String vec4Name = StringDecoder.decode("");
    /**
     * These stay 0 until fetchLocations runs, and 0 is a valid location, so a setter called
     * earlier writes the wrong slot.
     */
    int matrixLocation;
    int positionLocation;
    int vec4Location;

    public MatrixProgram(Resources res) {
        super(res);
    }

    public MatrixProgram setVec4(float[] vec4) {
        GLES30.glUniform4f(vec4Location, vec4[0], vec4[1], vec4[2], vec4[3]);
        return this;
    }

    @Override
    protected void fetchLocations() {
        positionLocation = GLES30.glGetAttribLocation(programId, positionName);
        matrixLocation = GLES30.glGetUniformLocation(programId, matrixName);
        vec4Location = GLES30.glGetUniformLocation(programId, vec4Name);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    protected int getBufferCount() {
        return 1;
    }

    @Override
    public void unbind() {
        GLES30.glDisableVertexAttribArray(positionLocation);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        super.unbind();
    }

    public MatrixProgram setPositions(FloatBuffer buffer, int id) {
        uploadBuffer(0, id, buffer);
        // Three floats per vertex, tightly packed, read from offset 0 of whatever buffer is bound
        // to GL_ARRAY_BUFFER, so this must come after uploadBuffer.
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionLocation);
        return this;
    }

    public MatrixProgram setMatrix(float[] matrix) {
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        return this;
    }
}
