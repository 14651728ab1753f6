package cn.galnotia.draw.theme;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Thin handle over a Builder; all theme work is done by the Builder it holds.
 */
public final class ThemeSwitcher {

    private Builder builder;

    private ThemeSwitcher(Builder builder) {
        this.builder = builder;
    }

    /**
     * Apply a theme to the activity and the bound views.
     *
     * @param themeId theme resource id
     */
    public void setTheme(int themeId) {
        builder.changeTheme(themeId);
    }

    public static class Builder {

        /*package*/ Set<ViewSetter> viewSetters;
        /*package*/ Set<UiModeListener> listeners;
        /*package*/ Activity activity;

        public Builder(Activity activity) {
            // Hash sets give no fixed order, so setters and listeners run in no guaranteed
            // sequence.
            viewSetters = new HashSet<>();
            listeners = new HashSet<>();
            this.activity = activity;
        }

        public ThemeSwitcher build() {
            return new ThemeSwitcher(this);
        }

        /**
         * Set the theme of the {@link Activity} and notify bound views and listeners.
         *
         * @param themeId theme resource id
         */
        protected void changeTheme(int themeId) {
            // Must run before notifying, because notifyThemeChanged reads activity.getTheme() and
            // needs the new theme.
            activity.setTheme(themeId);
            // The theme resource id is passed on as the uiMode argument to every setter and
            // listener.
            notifyThemeChanged(themeId);
        }

        /**
         * Bind {@link View} for this builder.
         *
         * @param attr  attribute of current view in current ui mode
         * @param views {@link View}s that are binding.
         */
        public Builder bindViews(int attr, View... views) {
            // Every view gets a DrawableTintSetter with the same attr; an empty array adds
            // nothing.
            for (View view : views) {
                viewSetters.add(new DrawableTintSetter(view, attr));
            }
            return this;
        }

        private void notifyThemeChanged(int uiMode) {
            Resources.Theme theme = activity.getTheme();
            for (ViewSetter setter : viewSetters) {
                setter.applyTheme(theme, uiMode);
            }

            for (UiModeListener listener : listeners) {
                // Null listeners are skipped; setters are not null-checked, and bindViews never
                // adds null.
                if (listener == null) {
                    continue;
                }
                listener.onUiModeChange(theme, uiMode);
            }
        }

    }

}
