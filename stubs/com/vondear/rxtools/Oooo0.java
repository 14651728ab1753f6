// Stand-in for RxTools 1.7's RxTool (not served), under the callers' obfuscated names: init and the fast-click guard.
package com.vondear.rxtools;

import android.content.Context;

public class Oooo0 {
    private static Context context;
    private static long lastClickTime;

    // init(Context)
    public static void OooO0O0(Context ctx) {
        context = ctx.getApplicationContext();
    }

    // isFastClick(millis): true when the previous click was less than millis ago
    public static boolean OooO0OO(int millis) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < millis) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
