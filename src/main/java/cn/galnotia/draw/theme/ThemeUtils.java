/*
 * Helpers that resolve theme attributes and tint drawables for the theme package.
 */
package cn.galnotia.draw.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

public class ThemeUtils {

    /**
     * Shared by every resolve call. Each lookup overwrites it and returns this same object, so
     * callers must read the value before they resolve another attribute.
     */
    private static TypedValue tempValue = new TypedValue();

    public static Drawable getTintedDrawable(Context context, int drawableRes,
                                             int colorInt) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable resultDrawable = context.getResources().getDrawable(drawableRes).mutate();
        resultDrawable = DrawableCompat.wrap(resultDrawable);
        DrawableCompat.setTint(resultDrawable, colorInt);
        return resultDrawable;
    }

    public static TypedValue resolveContextAttribute(Context context, int attrRes) {
        Resources.Theme theme = context.getTheme();
        return resolveThemeAttribute(theme, attrRes);
    }

    public static TypedValue resolveThemeAttribute(Resources.Theme theme, int attrRes) {
        // Passing true resolves references, so an attribute that points at another resource yields
        // the final value.
        theme.resolveAttribute(attrRes, tempValue, true);
        return tempValue;
    }

    public static void tintImageView(ImageView imageView, int color) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
            imageView.setImageDrawable(drawable);
        }
    }
}
