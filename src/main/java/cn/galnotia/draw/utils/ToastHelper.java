/*
 * Shows short custom toasts: a white centred label on a rounded background whose colour depends on
 * the ToastType. init must run first, because it stores the application context, without which
 * every show call does nothing, and it reads the theme's primary colour for INFO. Calls from any
 * thread end up on the main thread, and each new toast cancels the previous one. showToast,
 * showRes and showWithType are aliases of show.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastHelper {

    public enum ToastType {
        INFO, SUCCESS, WARNING, ERROR
    }

    private static Context appContext;
    /**
     * Fallback INFO colour, used until init finds a colour primary in the theme. The leading 0xEE
     * alpha makes every toast background slightly translucent.
     */
    private static int infoColor = 0xEE333333;
    /**
     * Only touched on the main thread, since show re-posts itself there first.
     */
    private static Toast lastToast;

    private ToastHelper() {
    }

    // 保存应用上下文，并读取当前主题的主色作为普通提示的背景色（切换主题后会再次调用）
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        TypedValue value = new TypedValue();
        // resolveRefs is true. The type check rejects values that are not plain colours, such as a
        // reference to a state list, and keeps the previous infoColor in that case.
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            infoColor = value.data;
        }
    }

    public static void show(CharSequence text, ToastType type) {
        if (appContext == null) {
            return;
        }
        // 可在任意线程调用，非主线程时转到主线程显示
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters show on the main looper with the same arguments.
            new Handler(Looper.getMainLooper()).post(() -> show(text, type));
            return;
        }
        float density = appContext.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        // Sizes are in dp. At density 3 the corners are 24 px and the padding is 48 px
        // horizontally and 30 px vertically (16*3+0.5 truncates to 48, 10*3+0.5 to 30).
        background.setCornerRadius(8 * density);
        background.setColor(getColor(type));

        TextView textView = new TextView(appContext);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        int paddingH = (int) (16 * density + 0.5f);
        int paddingV = (int) (10 * density + 0.5f);
        textView.setPadding(paddingH, paddingV, paddingH, paddingV);
        textView.setBackground(background);

        if (lastToast != null) {
            lastToast.cancel();
        }
        Toast toast = new Toast(appContext);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        lastToast = toast;
    }

    public static void show(int resId, ToastType type) {
        // Without an application context the text is null, but show then returns before using it.
        show(appContext != null ? appContext.getText(resId) : null, type);
    }

    public static void show(String text) {
        show(text, ToastType.INFO);
    }

    public static void showToast(String text, ToastType type) {
        show(text, type);
    }

    public static void showToast(int resId, ToastType type) {
        show(resId, type);
    }

    public static void showRes(int resId, ToastType type) {
        show(resId, type);
    }

    public static void showWithType(String text, ToastType type) {
        show(text, type);
    }

    private static int getColor(ToastType type) {
        if (type == null) {
            // A null type uses the INFO colour.
            return infoColor;
        }
        switch (type) {
            case SUCCESS:
                return 0xEE43A047;
            case WARNING:
                return 0xEEFB8C00;
            case ERROR:
                return 0xEEE53935;
            default:
                return infoColor;
        }
    }
}
