// Stand-in for RxTools 1.7's RxPermissionsTool (not served), under the callers' obfuscated names: asks for missing permissions.
package com.vondear.rxtools;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class OooOo {

    // with(Activity)
    public static OooO00o_2 OooO00o(Activity activity) {
        return new OooO00o_2(activity);
    }

    // Builder
    public static class OooO00o_2 {
        private final Activity activity;
        private final List<String> permissions = new ArrayList<>();

        private OooO00o_2(Activity activity) {
            this.activity = activity;
        }

        // addPermission(String)
        public OooO00o_2 OooO00o(String permission) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
            return this;
        }

        // requests the permissions not granted yet with requestCode and returns them
        public List<String> OooO0O0(int requestCode) {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            if (!denied.isEmpty()) {
                ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
            }
            return denied;
        }
    }
}
