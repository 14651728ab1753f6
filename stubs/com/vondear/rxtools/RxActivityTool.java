// Stand-in for RxTools 1.7's RxActivityTool (not served): a package's launcher.
package com.vondear.rxtools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class RxActivityTool {

    // class name of the package's MAIN/LAUNCHER activity, or null
    public static String getLauncherActivity(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos == null || infos.isEmpty()) {
            return null;
        }
        return infos.get(0).activityInfo.name;
    }
}
