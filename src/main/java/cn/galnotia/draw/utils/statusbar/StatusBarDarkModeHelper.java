/*
 * Switches an activity's status bar between two icon appearances, choosing one of three mechanisms
 * from the type that RomTypeDetector reports. Type 1 calls a window method found by reflection,
 * type 2 toggles a bit in the window's layout params through reflected fields, and type 3 uses the
 * standard system UI visibility flag. Any other type leaves the window untouched, and both
 * reflective paths catch their exceptions, so a missing field or method does not reach the caller.
 */
package cn.galnotia.draw.utils.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.galnotia.draw.StringDecoder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarDarkModeHelper {
    /**
     * setSystemUiVisibility replaces the whole flag set. The true branch therefore drops any other
     * visibility flags, and the false branch clears all of them by writing 0. Below API 23, a true
     * value changes nothing.
     */
    private static void applyLightStatusBarFlag(Activity activity, boolean isDarkMode) {
        View decorView = activity.getWindow().getDecorView();
        if (isDarkMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            decorView.setSystemUiVisibility(0);
        }
    }

    /**
     * Reads a static int constant and the instance flags field, both named by decoded strings. It
     * ORs the constant in when dark is true and masks it out otherwise, then writes the params
     * back so the window applies them. Returns false for a null activity or any reflection error.
     */
    private static boolean setLayoutParamsFlag(Activity activity, boolean dark) {
        boolean result = false;
        if (activity != null) {
            try {
                Window window = activity.getWindow();
                android.view.WindowManager.LayoutParams lp = window.getAttributes();
                Field flagField = WindowManager.LayoutParams.class.getDeclaredField(StringDecoder.decode(""));
                Field flagsField = WindowManager.LayoutParams.class.getDeclaredField(StringDecoder.decode(""));
                flagField.setAccessible(true);
                flagsField.setAccessible(true);
                int flag = flagField.getInt(null);
                int value = flagsField.getInt(lp);
                if (dark) {
                    value |= flag;
                } else {
                    value &= ~flag;
                }
                flagsField.setInt(lp, value);
                activity.getWindow().setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * The ROM type is recomputed on every call, so the check order in RomTypeDetector decides
     * which branch runs.
     */
    public static void setStatusBarDarkMode(Activity act, boolean isDarkMode) {
        // 按 ROM 类型选择设置方式
        switch (RomTypeDetector.getRomType()) {
            case 1:
                invokeWindowFlagMethod(act, isDarkMode);
                break;
            case 2:
                setLayoutParamsFlag(act, isDarkMode);
                break;
            case 3:
                applyLightStatusBarFlag(act, isDarkMode);
                break;
        }
    }

    /**
     * Reads a public static int from a class named by a decoded string, then invokes a two-int
     * method on the window's runtime class as (value, mask). Passing the flag sets it, and passing
     * 0 with the same mask clears it. Errors are printed and reported as false.
     */
    private static boolean invokeWindowFlagMethod(Activity act, boolean dark) {
        Class<?> clazz = act.getWindow().getClass();
        try {
            Class<?> flagClass = Class.forName(StringDecoder.decode(""));
            Field field = flagClass.getField(StringDecoder.decode(""));
            int flag = field.getInt(flagClass);
            Method flagMethod = clazz.getMethod(StringDecoder.decode(""), Integer.TYPE, Integer.TYPE);
            flagMethod.invoke(act.getWindow(), dark ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
