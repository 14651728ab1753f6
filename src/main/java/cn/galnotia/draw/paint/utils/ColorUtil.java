package cn.galnotia.draw.paint.utils;

import cn.galnotia.draw.utils.ScreenUtils;

public class ColorUtil {

    /**
     * The colour check of ScreenUtils.isColorSimilar; alpha is not compared.
     */
    public static boolean isSameColor(int color1, int color2) {
        return ScreenUtils.isColorSimilar(color1, color2);
    }
}
