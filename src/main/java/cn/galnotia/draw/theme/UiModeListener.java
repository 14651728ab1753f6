/*
 * Callback that receives the new theme and the ui mode value after a theme change.
 */
package cn.galnotia.draw.theme;

import android.content.res.Resources;

public interface UiModeListener {
    void onUiModeChange(Resources.Theme theme, int uiMode);
}
