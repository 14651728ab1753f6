/*
 * Static helpers over one private SharedPreferences file of the application, opened again on every
 * call. Getters return stored UI mode, brush type, colours, colour histories and flags with fixed
 * defaults. Setters commit each value at once with a fresh editor. Colour slots and histories are
 * chosen by a small integer index, and a history round-trips as one delimited string of integer
 * texts held in an access-ordered map. The generic getInt/setInt-style pairs let callers use their
 * own keys in the same file.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.theme.UiMode;

import java.util.LinkedHashMap;
import java.util.Set;

public class AppPreferences {
    private static final String preferenceName = StringDecoder.decode("");

    /**
     * Each call goes through DrawApplication.getInstance(), so it needs the application object to
     * exist; MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getPreferences() {
        return DrawApplication.getInstance().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Every call returns a fresh editor, so each setter below commits exactly one value on its
     * own.
     */
    private static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }


    public static int getUiMode() {
        // The mode is stored as an ordinal, and UiMode.DEFAULT's ordinal is returned when nothing
        // is saved.
        return getPreferences().getInt(StringDecoder.decode(""), UiMode.DEFAULT.ordinal());
    }
    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }
    public static float getFloat(String key, float defaultValue) {
        return getPreferences().getFloat(key, defaultValue);
    }


    public static boolean isStoredEmpty() {
        // With the empty default, both a missing entry and a stored empty string give true.
        final String s2 = getPreferences().getString(StringDecoder.decode(""), "");
        return s2.equals("");
    }

    public static int getBrushType() {
        return getPreferences().getInt(StringDecoder.decode(""), BrushType.LINE.ordinal());
    }

    /**
     * 按序号获取保存的颜色,默认黑色
     */
    public static int getColorByIndex(int index) {
        // Indices 1 to 3 each read an int under a decoded key, with black as the default; any
        // other index returns black without reading storage.
        if (index == 1)
            return getPreferences().getInt(StringDecoder.decode(""), Color.BLACK);
        if (index == 2)
            return getPreferences().getInt(StringDecoder.decode(""), Color.BLACK);
        if (index == 3)
            return getPreferences().getInt(StringDecoder.decode(""), Color.BLACK);
        return Color.BLACK;
    }

    public static int getDefaultBrushType() {
        return getPreferences().getInt(StringDecoder.decode(""), BrushType.PENCIL.ordinal());
    }

    public static String getLastBrushId() {
        return getPreferences().getString(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public static LinkedHashMap<String, Integer> getColorHistory(int index) {
        // With accessOrder true, iteration runs from least to most recently accessed, and
        // saveColorHistory joins keys in that order.
        final LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<String, Integer>(7, 0.75f, true);
        String storedString = "";
        if (index == 1) {
            storedString = getPreferences().getString(StringDecoder.decode(""), "");
        } else if (index == 2) {
            storedString = getPreferences().getString(StringDecoder.decode(""), "");
        }
        // An index other than 1 or 2, a missing entry and an empty stored string all give an empty
        // map.
        if ("".equals(storedString)) {
            return linkedHashMap;
        }
        final String[] split = storedString.split(StringDecoder.decode(""));
        for (String s2 : split) {
            try {
                // Each piece is both the key (its text) and the value (its parsed int). A
                // non-numeric piece is logged and skipped, and a repeated piece keeps a single
                // entry.
                linkedHashMap.put(s2, Integer.valueOf(s2));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return linkedHashMap;
    }


    public static boolean isLiuyeFill() {
        return getPreferences().getBoolean(StringDecoder.decode(""), true);
    }


    public static boolean isFactoryEnabled() {
        return getPreferences().getBoolean(StringDecoder.decode(""), false);
    }

    public static boolean isItemChecked(int index, String s2) {
        // The key is a decoded prefix, the index, a decoded infix and the item text, in that
        // order. setItemChecked builds the same layout, so the two must change together.
        return getPreferences().getBoolean(StringDecoder.decode("") + index + StringDecoder.decode("") + s2, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }


    public static void setColorByIndex(int color, int index) {
        if (index == 1) {
            // commit writes synchronously on the calling thread; an index outside 1 to 3 stores
            // nothing.
            getEditor().putInt(StringDecoder.decode(""), color).commit();
        } else if (index == 2) {
            getEditor().putInt(StringDecoder.decode(""), color).commit();
        } else if (index == 3) {
            getEditor().putInt(StringDecoder.decode(""), color).commit();
        }
    }

    public static void setLastBrushId(String brushId) {
        getEditor().putString(StringDecoder.decode(""), brushId).commit();
    }

    public static void setFactoryEnabled(boolean enabled) {
        getEditor().putBoolean(StringDecoder.decode(""), enabled).commit();
    }

    public static void setBrushIndex(int index) {
        getEditor().putInt(StringDecoder.decode(""), index).commit();
    }

    public static void saveColorHistory(LinkedHashMap<String, Integer> numbers, int index) {
        final Set<String> keySet = numbers.keySet();
        int i = 0;
        String s2 = "";
        for (String s3 : keySet) {
            s2 += s3;
            // Only keys are written, with a separator after every key but the last: keys 1, 2, 3
            // give 1 sep 2 sep 3, and an empty map gives an empty string.
            if (i != keySet.size() - 1) {
                s2 += StringDecoder.decode("");
            }
            ++i;
        }
        if (index == 1) {
            // An index other than 1 or 2 discards the joined string.
            getEditor().putString(StringDecoder.decode(""), s2).commit();
        } else if (index == 2) {
            getEditor().putString(StringDecoder.decode(""), s2).commit();
        }
    }

    public static void saveBrushType(BrushType type) {
        getEditor().putInt(StringDecoder.decode(""), type.ordinal()).commit();
    }

    public static void setBrushType(BrushType type) {
        // The stored int is the type's ordinal, so it follows BrushType's declaration order.
        setBrushIndex(type.ordinal());
    }

    public static void setLiuyeFill(boolean fill) {
        getEditor().putBoolean(StringDecoder.decode(""), fill).commit();
    }

    public static void setShapeFill(boolean fill) {
        getEditor().putBoolean(StringDecoder.decode(""), fill).commit();
    }


    public static void setItemChecked(boolean checked, int index, String s2) {
        getEditor().putBoolean(StringDecoder.decode("") + index + StringDecoder.decode("") + s2, checked).commit();
    }

    public static void setBoolean(String key, boolean value){getEditor().putBoolean(key, value).commit();}
    public static void setInt(String key, int value){getEditor().putInt(key, value).commit();}
    public static void setFloat(String key, float value){getEditor().putFloat(key, value).commit();}
    public static void setString(String key, String value){getEditor().putString(key, value).commit();}

}
