/*
 * Wraps a GLES 3.0 shader program that samples a 2D texture over a mesh and takes one alpha float.
 * fetchLocations stores the attribute and uniform locations. The setters chain by returning this:
 * they write uniforms to the current program, fill buffer slots 0 and 1 with positions and texture
 * coordinates, and bind the texture on unit 0. unbind then disables both attributes and clears the
 * texture and array buffer bindings.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

public class TextureAlphaProgram extends BaseProgram {
    /**
     * StringDecoder decodes these names once per class load, and they are looked up only in
     * fetchLocations.
     */
    private static final String MATRIX_UNIFORM = StringDecoder.decode("");
    private static final String POSITION_ATTRIB = StringDecoder.decode("");
    private static final String TEXCOORD_ATTRIB = StringDecoder.decode("");
    private static final String TEXTURE_UNIFORM = StringDecoder.decode("");
    private static final String ALPHA_UNIFORM = StringDecoder.decode("");

    private int matrixHandle;
    private int textureHandle;
    private int positionHandle;
    private int texcoordHandle;
    private int alphaHandle;

    public TextureAlphaProgram(Resources resources) {
        super(resources);
    }

    public TextureAlphaProgram setAlpha(float alpha) {
        GLES30.glUniform1f(alphaHandle, alpha);
        return this;
    }

    public TextureAlphaProgram setMatrix(float[] matrix) {
        // Count 1 and offset 0 mean exactly one 4x4 matrix, taken from the first 16 array
        // elements, and GlUtils.checkGlError is called right after the upload.
        GLES30.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        GlUtils.checkGlError();
        return this;
    }

    public TextureAlphaProgram setTexCoords(FloatBuffer texCoords, int bufferId) {
        uploadBuffer(1, bufferId, texCoords);
        // Texture coordinates are two floats per vertex, so with four vertices the buffer in slot
        // 1 holds 8 floats and vertex 3 starts at byte 24.
        GLES30.glVertexAttribPointer(texcoordHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(texcoordHandle);

        return this;
    }

    public TextureAlphaProgram setPositions(FloatBuffer positions, int bufferId) {
        uploadBuffer(0, bufferId, positions);
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(positionHandle);
        GlUtils.checkGlError();

        return this;
    }

    public TextureAlphaProgram bindTexture(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(textureHandle, 0);
        GlUtils.checkGlError();

        return this;
    }

    @Override
    protected void fetchLocations() {
        positionHandle = GLES30.glGetAttribLocation(programId, POSITION_ATTRIB);
        texcoordHandle = GLES30.glGetAttribLocation(programId, TEXCOORD_ATTRIB);
        matrixHandle = GLES30.glGetUniformLocation(programId, MATRIX_UNIFORM);
        textureHandle = GLES30.glGetUniformLocation(programId, TEXTURE_UNIFORM);
        alphaHandle = GLES30.glGetUniformLocation(programId, ALPHA_UNIFORM);
    }

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    @Override
    protected int getBufferCount() {
        // Two buffers: slot 0 for positions and slot 1 for texture coordinates, matching the
        // indices passed to uploadBuffer.
        return 2;
    }

    @Override
    public void unbind() {
        GLES30.glDisableVertexAttribArray(positionHandle);
        GLES30.glDisableVertexAttribArray(texcoordHandle);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        super.unbind();
    }
}
