// Stand-in for RxTools 1.7's RxDeviceTool (not served), under the callers' obfuscated names: device facts.
package com.vondear.rxtools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class OooO {

    // getAndroidId(Context)
    public static String OooO00o(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // getAppVersionNo(Context)
    public static int OooO0OO(Context context) {
        return OooO0O0_2.OooO00o(context);
    }

    // getBuildBrandModel()
    public static String OooO0Oo() {
        return Build.MODEL;
    }

    // getBuildMANUFACTURER()
    public static String OooO0o0() {
        return Build.MANUFACTURER;
    }
}
