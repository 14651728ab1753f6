package cn.galnotia.draw.paint.utils;

import cn.galnotia.draw.utils.ScreenUtils;

public class ColorUtil {

    /**
     * The colour check of ScreenUtils.isColorSimilar; alpha is not compared.
     */
    public static boolean isSameColor(int color1, int color2) {
        return ScreenUtils.isColorSimilar(color1, color2);
    }

    /**
     * {r, g, b, a} in 0..1, not premultiplied, for GL uniforms and glClearColor.
     */
    public static float[] toRgba(int color) {
        return toFloatChannels(color, 1f);
    }

    /**
     * {r, g, b, a} scaled to 0..scale.
     */
    public static float[] toFloatChannels(int color, float scale) {
        float[] channels = new float[4];
        channels[0] = ((color >> 16) & 0xff) * scale / 255f;
        channels[1] = ((color >> 8) & 0xff) * scale / 255f;
        channels[2] = (color & 0xff) * scale / 255f;
        channels[3] = ((color >>> 24) & 0xff) * scale / 255f;
        return channels;
    }

    /**
     * The 4 bytes R, G, B, A of one pixel, the order glReadPixels gives with GL_RGBA.
     */
    public static byte[] toRgbaBytes(int color) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (color >> 16);
        bytes[1] = (byte) (color >> 8);
        bytes[2] = (byte) color;
        bytes[3] = (byte) (color >>> 24);
        return bytes;
    }
}
