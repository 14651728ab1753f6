/*
 * Resolves attr in the new theme and toggles the mask of a bound MaskImageView: data equal to 1
 * shows the mask, and any other value hides it. Other view types and a missing view are ignored.
 */
package cn.galnotia.draw.theme;

import android.content.res.Resources;
import android.view.View;

import cn.galnotia.draw.view.MaskImageView;

public class MaskShowSetter extends ViewSetter {

    public MaskShowSetter(View view, int attr) {
        super(view, attr);
    }

    @Override
    public void applyTheme(Resources.Theme theme, int uiMode) {
        if (viewRef == null || viewRef.get() == null) {
            return;
        }

        if (viewRef.get() instanceof MaskImageView) {
            MaskImageView imageView = (MaskImageView) viewRef.get();
            int value = ThemeUtils.resolveThemeAttribute(theme, attr).data;
            imageView.setIsShowMask(value == 1);
        }
    }
}
