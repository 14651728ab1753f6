/*
 * Declares two shared drawable slots that any class may assign. They start null, and the static
 * block only calls the decoder without keeping any result.
 */
package cn.galnotia.draw.common;

import android.graphics.drawable.Drawable;

import cn.galnotia.draw.StringDecoder;

public class DrawableHolder {

    public static Drawable placeholderDrawable;
    public static Drawable errorDrawable;

    static {
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
    }

}
