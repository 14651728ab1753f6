/*
 * Tints the image of a bound ImageView with the color that getColor resolves for attr in the given
 * theme. A missing view, a view of another type or an empty image leaves everything unchanged, and
 * uiMode is not used.
 */
package cn.galnotia.draw.theme;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableTintSetter extends ViewSetter {

    public DrawableTintSetter(View view, int attr) {
        super(view, attr);
    }

    @Override
    public void applyTheme(Resources.Theme theme, int uiMode) {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }
        if (viewRef.get() instanceof ImageView) {
            ImageView view = (ImageView) viewRef.get();
            Drawable drawable = view.getDrawable();
            if (drawable != null) {
                // Wrapping lets DrawableCompat apply the tint. The wrapped drawable is set back so
                // the view draws the tinted one.
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, getColor(theme, attr));
                view.setImageDrawable(drawable);
            }
        }
    }
}
