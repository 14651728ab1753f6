package cn.galnotia.draw.theme;

import android.content.res.Resources;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Applies one theme attribute to one view. The view is held weakly, so subclasses check
 * viewRef.get() for null before using it.
 */
public abstract class ViewSetter {

    protected WeakReference<View> viewRef;

    protected int attr;

    protected ViewSetter(View view, int attr) {
        this.viewRef = new WeakReference<>(view);
        this.attr = attr;
    }

    /**
     * The colour the attribute resolves to in the given theme.
     */
    protected int getColor(Resources.Theme theme, int attr) {
        return ThemeUtils.resolveThemeAttribute(theme, attr).data;
    }

    public abstract void applyTheme(Resources.Theme theme, int uiMode);
}
