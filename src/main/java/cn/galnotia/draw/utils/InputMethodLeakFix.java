/*
 * Clears, by reflection, any of three private InputMethodManager fields that still hold a View
 * belonging to the given activity, so the manager no longer keeps that activity reachable. Each
 * field is looked up inside its own try, so a field absent on a given platform version only skips
 * that one.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class InputMethodLeakFix {

    private static final String[] VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};

    // InputMethodManager 持有已销毁 Activity 的 View 导致内存泄漏，通过反射清除
    public static void clearLeak(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm;
        try {
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Throwable e) {
            return;
        }
        if (imm == null) {
            return;
        }
        for (String name : VIEW_FIELDS) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                // Fields holding a view from another activity are left as they are.
                if (value instanceof View && belongsTo((View) value, activity)) {
                    field.set(imm, null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean belongsTo(View view, Activity activity) {
        Context context = view.getContext();
        // Walks the base-context chain from the view's context. The walk ends at a context that is
        // not a ContextWrapper, or at one whose base is itself, which prevents an endless loop.
        while (context instanceof ContextWrapper) {
            if (context == activity) {
                return true;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return false;
    }
}
