// Stand-in for RxTools 1.7's RxTool (not served): init and the fast-click guard.
package com.vondear.rxtools;

import android.content.Context;

public class RxTool {
    private static Context context;
    private static long lastClickTime;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    // true when the previous click was less than millis ago
    public static boolean isFastClick(int millis) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < millis) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
