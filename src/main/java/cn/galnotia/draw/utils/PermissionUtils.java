/*
 * Checks and requests runtime permissions, guarding each request by a per-permission minimum SDK
 * level. notifyPermissionResult only checks through EasyPermissions and reports granted or denied
 * to the callback; it never prompts. requestWritePermission and requestReadPermission each check
 * one permission. Each gives up with a log entry when isPermissionSupported finds the running SDK
 * below the level stored in permissionMinSdk. Otherwise each starts a system request with code
 * 11000 or 11001, whose answer arrives later in the activity's own permission-result callback.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.collection.SimpleArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.galnotia.draw.StringDecoder;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtils {

    /**
     * Receives the outcome of notifyPermissionResult; the denied call gets the whole requested
     * array, not only the entries that are missing.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionDenied(String[] permissions);
    }

    public static void notifyPermissionResult(Context context,
                                              PermissionCallback callback, String[] permissions) {
        if (EasyPermissions.hasPermissions(context, permissions)) {
            // A null callback is allowed: the check still runs, but nothing is notified.
            if (callback != null) {
                callback.onPermissionGranted();
            }
        } else if (callback != null) {
            callback.onPermissionDenied(permissions);
        }
    }

    // 权限所需的最低系统版本
    private static final SimpleArrayMap<String, Integer> permissionMinSdk
            = new SimpleArrayMap<>(8);

    /**
     * Passed whole to requestStoragePermissions, so both entries must be held for the granted
     * branch to run.
     */
    public static final String[] storagePermissions = {
            StringDecoder.decode("")
            ,
            StringDecoder.decode("")
    };

    static {
        // Fills the minimum-SDK table once, at class load. Any permission without an entry counts
        // as supported on every version.
        permissionMinSdk.put(StringDecoder.decode(""), 14);
        permissionMinSdk.put(StringDecoder.decode(""), 20);
        permissionMinSdk.put(StringDecoder.decode(""), 16);
        permissionMinSdk.put(StringDecoder.decode(""), 16);
        permissionMinSdk.put(StringDecoder.decode(""), 9);
        permissionMinSdk.put(StringDecoder.decode(""), 16);
        permissionMinSdk.put(StringDecoder.decode(""), 23);
        permissionMinSdk.put(StringDecoder.decode(""), 23);
        StringDecoder.decode("");
        StringDecoder.decode("");
    }

    public static void requestStoragePermissions(Context context, PermissionCallback callback) {
        notifyPermissionResult(context, callback, storagePermissions);
    }

    public static boolean requestWritePermission(Activity activity) {
        // The grant state is read before the support check, but it is used only when the
        // permission is supported.
        int writePermission = ContextCompat.checkSelfPermission(activity,
                StringDecoder.decode(""));
        // 当前系统版本是否支持该权限
        if (!isPermissionSupported(StringDecoder.decode("")
        )) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // Returns false right after asking because the request is asynchronous. A later call
            // returns true once the user has granted it.
            ActivityCompat.requestPermissions(activity,
                    new String[]{StringDecoder.decode("")},
                    11000);
            return false;
        }
        return true;
    }

    public static boolean requestReadPermission(Activity activity) {
        int readPermission = ContextCompat.checkSelfPermission(activity,
                StringDecoder.decode(""));
        // 当前系统版本是否支持该权限
        if (!isPermissionSupported(StringDecoder.decode(""))) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else if (readPermission != PackageManager.PERMISSION_GRANTED) {
            // Same pattern as the write request, with request code 11001 so the activity can tell
            // the two answers apart.
            ActivityCompat.requestPermissions(activity,
                    new String[]{StringDecoder.decode("")},
                    11001);
            return false;
        }
        return true;
    }

    private static boolean isPermissionSupported(String permission) {
        Integer minSdk = permissionMinSdk.get(permission);
        // Null means there is no table entry, which counts as supported. For example, an entry of
        // 23 on SDK 21 returns false, and on SDK 23 it returns true.
        return minSdk == null || Build.VERSION.SDK_INT >= minSdk;
    }
}
