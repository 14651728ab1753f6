/*
 * Asks the package manager whether the device reports one fixed system feature, whose name comes
 * from StringDecoder, and returns that answer unchanged.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.galnotia.draw.StringDecoder;

public class FeatureUtils {

    public static boolean hasFeature(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(StringDecoder.decode(""));
    }
}
