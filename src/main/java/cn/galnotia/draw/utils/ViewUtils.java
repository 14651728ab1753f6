/*
 * Small view helpers that pick an implementation by API level: reading a color's green channel and
 * scheduling a runnable for the next frame.
 */
package cn.galnotia.draw.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class ViewUtils {

    public static int extractGreen(int color) {
        if (Build.VERSION.SDK_INT >= 11) {
            return extractGreenApi11(color);
        } else {
            return extractGreenLegacy(color);
        }
    }

    @TargetApi(5)
    private static int extractGreenLegacy(int color) {
        // Masking before the shift keeps the result in 0..255 even for negative ARGB ints:
        // 0xFF12AB34 yields 0xAB, 171.
        return (color & 0x0000FF00) >> 8;
    }

    @TargetApi(11)
    private static int extractGreenApi11(int color) {
        return (color & 0x0000FF00) >> 8;
    }

    public static void postFrameCallback(View view, Runnable runnable) {
        if (Build.VERSION.SDK_INT >= 16) {
            postOnAnimationCompat(view, runnable);
        } else {
            // Integer division makes this a 16 ms delay, about one frame at 60 fps.
            view.postDelayed(runnable, 1000 / 60);
        }
    }

    @TargetApi(16)
    private static void postOnAnimationCompat(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
