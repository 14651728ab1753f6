// Stand-in for RxTools 1.7's RxDeviceTool (not served): device facts.
package com.vondear.rxtools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class RxDeviceTool {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAppVersionNo(Context context) {
        return RxAppTool.getAppVersionCode(context);
    }

    public static String getBuildBrandModel() {
        return Build.MODEL;
    }

    public static String getBuildMANUFACTURER() {
        return Build.MANUFACTURER;
    }
}
