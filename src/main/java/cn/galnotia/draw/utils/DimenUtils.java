/*
 * Converts dp to pixels by delegating to ScreenUtils.dpToPx.
 */
package cn.galnotia.draw.utils;

public class DimenUtils {

    public static int dpToPx(float dp) {
        return ScreenUtils.dpToPx(dp);
    }
}
