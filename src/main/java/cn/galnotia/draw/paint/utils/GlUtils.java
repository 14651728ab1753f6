package cn.galnotia.draw.paint.utils;

import android.opengl.GLES20;
import android.util.Log;

public class GlUtils {

    private static final String TAG = "GlUtils";

    /**
     * Logs every pending GL error together with the call site that found it.
     */
    public static void checkGlError() {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "glError 0x" + Integer.toHexString(error), new Throwable());
        }
    }

    /**
     * Sends the queued GL commands to the GPU between two render passes.
     */
    public static void flush() {
        GLES20.glFlush();
    }
}
