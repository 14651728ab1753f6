/*
 * Turns shader source into a linked GL program id, reading each source from an asset that
 * ConcealHelper reveals first. createProgramFromAssets reads both files, and createProgram
 * compiles the vertex shader, then the fragment shader, then links them. A compile or link failure
 * logs the GL info log and yields 0 instead of throwing.
 */
package cn.galnotia.draw.paint.shader;

import android.content.res.Resources;
import android.opengl.GLES20;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.conceal.ConcealHelper;
import net.huanci.gltextureview.GlLog;

import java.io.InputStream;

public class ShaderLoader {

    private static final String TAG = StringDecoder.decode("");

    public static void logInfo(String message) {
        GlLog.i(TAG, message);
    }

    public static int createProgramFromAssets(Resources resources, String vertPath, String fragPath) {
        return createProgram(readAssetText(vertPath, resources), readAssetText(fragPath, resources));
    }

    public static int createProgram(String vertexSource, String fragmentSource) {

        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);

        // The fragment shader is compiled only if the vertex shader succeeded, and either failure
        // returns 0 at once.
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        if (pixelShader == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();

        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            logInfo(StringDecoder.decode(""));
            GLES20.glAttachShader(program, pixelShader);
            logInfo(StringDecoder.decode(""));
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On a failed link the driver's info log is logged, the program is deleted and 0 is
            // returned.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GlLog.e(TAG, StringDecoder.decode("") + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    public static String readAssetText(String path, Resources resources) {
        String text;
        try {
            InputStream inputStream = resources.getAssets().open(path);
            // available() is taken as the whole length and one read fills the buffer. Any
            // exception, including a missing asset, makes this method return null.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            // shader assets are stored concealed and revealed here
            text = new String(ConcealHelper.decrypt(buffer));
        } catch (Exception e) {
            return null;
        }

        // replaceAll treats the decoded first argument as a regular expression, and each match
        // becomes a newline.
        return text.replaceAll(StringDecoder.decode(""), "\n");
    }

    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A failed compile logs the shader type and info log, deletes the shader and returns
            // 0. A failed glCreateShader also returns 0.
            if (compiled[0] == 0) {
                GlLog.e(TAG, StringDecoder.decode("") + shaderType);
                GlLog.e(TAG, StringDecoder.decode("") + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

}
