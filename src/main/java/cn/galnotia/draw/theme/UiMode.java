package cn.galnotia.draw.theme;

/**
 * The ordinal is stored in the preferences and mapped to a theme by BaseActivity.getThemeIdByUiMode,
 * so the order of the constants must not change.
 */
public enum UiMode {
    LIGHT,
    NIGHT,
    PINK,
    BLUE,
    PINK_ALT,
    BLUE_ALT,
    GREEN;

    /**
     * The mode used when none is stored: the light theme.
     */
    public static final UiMode DEFAULT = LIGHT;
}
