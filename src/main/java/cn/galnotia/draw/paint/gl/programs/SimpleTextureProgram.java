/*
 * Wraps the plainest of these GL programs: a texture sampled over geometry transformed by one 4x4
 * matrix. Locations come from fetchLocations. Positions and texture coordinates are uploaded into
 * buffer slots 0 and 1, and the texture is bound on unit 0. unbind clears that state before the
 * base class runs.
 */
package cn.galnotia.draw.paint.gl.programs;

import android.content.res.Resources;

import java.nio.FloatBuffer;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.shader.BaseProgram;
import cn.galnotia.draw.paint.utils.GlUtils;

import static android.opengl.GLES30.*;

public class SimpleTextureProgram extends BaseProgram {

    private int matrixLocation;
    private int samplerLocation;

    private int positionLocation;
    private int texCoordLocation;

    private static final String MATRIX = StringDecoder.decode("");
    private static final String POSITION = StringDecoder.decode("");
    private static final String TEXCOORD = StringDecoder.decode("");
    private static final String SAMPLER = StringDecoder.decode("");

    @Override
    protected void loadShaderNames() {
        vertexShaderName = StringDecoder.decode("");
        fragmentShaderName = StringDecoder.decode("");
    }

    public SimpleTextureProgram(Resources resources) {
        super(resources);
    }

    public SimpleTextureProgram setPosition(FloatBuffer buffer, int length) {
        // The zero offset in glVertexAttribPointer reads from the buffer just filled in slot 0,
        // three floats per vertex with no padding.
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
    }

    @Override
    public void unbind() {
        // The order of these resets does not matter, but all of them happen before super.unbind.
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, 0);
        super.unbind();
    }

    public SimpleTextureProgram setTexCoord(FloatBuffer buffer, int length) {
        uploadBuffer(1, length, buffer);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(texCoordLocation);
        GlUtils.checkGlError();
        return this;
    }

    public SimpleTextureProgram setMatrix(float[] matrix4x4) {
        glUniformMatrix4fv(matrixLocation, 1, false, matrix4x4, 0);
        GlUtils.checkGlError();
        return this;
    }

    public SimpleTextureProgram bindTexture(int texture) {
        // The sampler is set to the unit number 0, not the texture id.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUniform1i(samplerLocation, 0);
        GlUtils.checkGlError();
        return this;
    }

    @Override
    protected int getBufferCount() {
        return 2;
    }
}
