/*
 * Keeps app-wide drawing and UI preferences in one lazily created instance. loadSettings copies
 * stored values from AppPreferences into fields, and the getters then serve those cached copies.
 * Each setter updates its field and writes it back at once. Base colors come from a stored
 * delimited string or, when none is stored, from a resource array, and become a list of unselected
 * BaseColorModel entries. Changing night mode also posts a UiModeEvent. Until loadSettings runs,
 * getters return the field initializers, so it should be called early.
 */
package cn.galnotia.draw.common;

import android.text.TextUtils;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.model.BaseColorModel;
import cn.galnotia.draw.theme.UiMode;
import cn.galnotia.draw.theme.event.UiModeEvent;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.AppPreferences;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {

    private final static String KEY_GRID = StringDecoder.decode("");
    private final static String KEY_RULER = StringDecoder.decode("");
    private final static String KEY_SNAP = StringDecoder.decode("");
    private final static String KEY_ANTI_ALIAS = StringDecoder.decode("");
    private final static String KEY_MIRROR = StringDecoder.decode("");
    private final static String KEY_DOUBLE_TAP = StringDecoder.decode("");
    private final static String KEY_BASE_COLORS = StringDecoder.decode("");
    private final static String KEY_UNUSED_FLAG = StringDecoder.decode("");
    private final static String KEY_VIBRATE = StringDecoder.decode("");
    private final static String KEY_HIGH_QUALITY = StringDecoder.decode("");
    private final static String KEY_NIGHT_MODE = StringDecoder.decode("");
    private final static String KEY_PEN_STYLE = StringDecoder.decode("");
    private final static String KEY_UNUSED_OPTION = StringDecoder.decode("");
    private final static String KEY_UNUSED_LEVEL = StringDecoder.decode("");
    private final static String KEY_UNUSED_INDEX = StringDecoder.decode("");
    private final static String KEY_UNUSED_MODE = StringDecoder.decode("");
    private final static String KEY_UNUSED_SIZE = StringDecoder.decode("");
    private final static String KEY_COLOR_PAGE = StringDecoder.decode("");
    private final static String KEY_OPACITY = StringDecoder.decode("");
    private final static String KEY_UNUSED_TOGGLE = StringDecoder.decode("");

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppSettings instance = null;

    /**
     * These initializers apply only before loadSettings, whose own defaults differ in places. The
     * high-quality flag starts true here but falls back to false when nothing is stored. Grid,
     * ruler and anti-alias start false but fall back to true.
     */
    private boolean keyGridFlag;
    private boolean keyRulerFlag;
    private boolean keySnapFlag = true;
    private boolean keyAntiAliasFlag;
    private boolean keyMirrorFlag = true;
    private boolean keyDoubleTapFlag = true;
    private boolean keyVibrateFlag = true;
    private boolean keyHighQualityFlag = true;
    private boolean nightModeFlag = true;
    private int penStyle;

    private int colorPage;
    /**
     * loadBaseColors rebuilds this list in place, so a list obtained from getBaseColors keeps
     * showing the current entries. It is null until the first load.
     */
    private List<BaseColorModel> baseColors;
    private float opacity;

    /**
     * The second null check inside the lock covers a thread that waited while another thread
     * created the instance, so that thread returns the existing one instead of building a second.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public boolean isDoubleTapEnabled() {
        return keyDoubleTapFlag;
    }

    /**
     * Returns the live list, not a copy, and returns null if no load has run yet.
     */
    public List<BaseColorModel> getBaseColors() {
        return baseColors;
    }

    public int getColorPage() {
        return colorPage;
    }

    public int getPenStyle() {
        return penStyle;
    }

    /**
     * Overwrites the cached fields from AppPreferences, using each second argument when its key
     * has nothing stored, then rebuilds the base color list.
     */
    public void loadSettings() {
        keyGridFlag = AppPreferences.getBoolean(KEY_GRID,true);
        keyRulerFlag = AppPreferences.getBoolean(KEY_RULER,true);
        keySnapFlag = AppPreferences.getBoolean(KEY_SNAP,true);
        keyAntiAliasFlag = AppPreferences.getBoolean(KEY_ANTI_ALIAS,true);
        keyMirrorFlag = AppPreferences.getBoolean(KEY_MIRROR,true);
        keyDoubleTapFlag = AppPreferences.getBoolean(KEY_DOUBLE_TAP,true);
        AppPreferences.getBoolean(KEY_UNUSED_FLAG, false);
        keyVibrateFlag = AppPreferences.getBoolean(KEY_VIBRATE,true);
        keyHighQualityFlag = AppPreferences.getBoolean(KEY_HIGH_QUALITY, false);
        nightModeFlag = AppPreferences.getBoolean(KEY_NIGHT_MODE,true);
        penStyle = AppPreferences.getInt(KEY_PEN_STYLE, 0);
        AppPreferences.getBoolean(KEY_UNUSED_OPTION, false);
        AppPreferences.getInt(KEY_UNUSED_LEVEL, 1);
        AppPreferences.getInt(KEY_UNUSED_INDEX, 0);
        AppPreferences.getInt(KEY_UNUSED_MODE, 0);
        AppPreferences.getInt(KEY_UNUSED_SIZE, 40);
        colorPage = AppPreferences.getInt(KEY_COLOR_PAGE, 0);
        opacity = AppPreferences.getFloat(KEY_OPACITY, 0.5f);
        AppPreferences.getBoolean(KEY_UNUSED_TOGGLE, false);
        loadBaseColors();
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Parses the stored color string, or takes the base_color resource when that string is empty.
     * It then replaces the contents of baseColors with one unselected BaseColorModel per value, in
     * order, and returns the raw ints. For example, three stored numbers give a three-element
     * array and three list entries.
     */
    public int[] loadBaseColors() {
        int[] intArray;
        String key = AppPreferences.getString(KEY_BASE_COLORS, "");

        if (TextUtils.isEmpty(key)) {
            intArray = ResourceHelper.getIntArray(R.array.base_color);
        } else {
            // Each piece must be a signed decimal int: opaque black is -16777216, while 4278190080
            // is beyond int range. That value, or an empty piece, makes Integer.valueOf throw
            // NumberFormatException out of this method. Parsing finishes before the list is
            // cleared, so a failed parse leaves the old colors in place.
            String[] colorStrArray = key.split(StringDecoder.decode(""));
            intArray = new int[colorStrArray.length];
            for (int i = 0; i < colorStrArray.length; i++) {
                intArray[i] = Integer.valueOf(colorStrArray[i]);
            }
        }
        // The list is created once and then reused, so earlier callers of getBaseColors hold this
        // same object.
        if (baseColors == null) {
            baseColors = new ArrayList<>();
        }
        baseColors.clear();
        for (int i = 0; i < intArray.length; i++) {
            BaseColorModel baseColorModel = new BaseColorModel();
            baseColorModel.setSelected(false);
            baseColorModel.setColor(intArray[i]);
            baseColors.add(baseColorModel);
        }
        return intArray;
    }

    public boolean isGridVisible() {
        return keyGridFlag;
    }

    public boolean isNightMode() {
        return nightModeFlag;
    }

    public boolean isAntiAliasEnabled() {
        return keyAntiAliasFlag;
    }

    public boolean isSnapEnabled() {
        return keySnapFlag;
    }

    public boolean isRulerVisible() {
        return keyRulerFlag;
    }

    public boolean isHighQuality() {
        return keyHighQualityFlag;
    }

    public boolean isMirrorEnabled() {
        return keyMirrorFlag;
    }

    public boolean isVibrateEnabled() {
        return keyVibrateFlag;
    }

    public void setAntiAliasEnabled(boolean keyAntiAliasFlag) {
        this.keyAntiAliasFlag = keyAntiAliasFlag;
        AppPreferences.setBoolean(KEY_ANTI_ALIAS, keyAntiAliasFlag);
    }

    /**
     * The field and the stored value change before the event is posted, so a subscriber that calls
     * isNightMode while handling it sees the new value.
     */
    public void setNightMode(boolean nightModeFlag) {
        this.nightModeFlag = nightModeFlag;
        AppPreferences.setBoolean(KEY_NIGHT_MODE, nightModeFlag);
        EventBus.getDefault().post(new UiModeEvent(nightModeFlag ? UiMode.NIGHT : UiMode.LIGHT));
    }

    public void setSnapEnabled(boolean keySnapFlag) {
        this.keySnapFlag = keySnapFlag;
        AppPreferences.setBoolean(KEY_SNAP, keySnapFlag);
    }

    public void setMirrorEnabled(boolean keyMirrorFlag) {
        this.keyMirrorFlag = keyMirrorFlag;
        AppPreferences.setBoolean(KEY_MIRROR, keyMirrorFlag);
    }

    public void setHighQuality(boolean keyHighQualityFlag) {
        this.keyHighQualityFlag = keyHighQualityFlag;
        AppPreferences.setBoolean(KEY_HIGH_QUALITY, keyHighQualityFlag);
    }

    public void setVibrateEnabled(boolean keyVibrateFlag) {
        this.keyVibrateFlag = keyVibrateFlag;
        AppPreferences.setBoolean(KEY_VIBRATE, keyVibrateFlag);
    }

}
