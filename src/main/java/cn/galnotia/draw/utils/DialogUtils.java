package cn.galnotia.draw.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DialogUtils {

    public static class ProgressOptions {
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = false;
        private String message;

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public static ProgressDialog showProgressDialog(Context context, ProgressOptions options) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(options.message);
        dialog.setCancelable(options.cancelable);
        dialog.setCanceledOnTouchOutside(options.canceledOnTouchOutside);
        dialog.show();
        return dialog;
    }

    // 权限被永久拒绝时引导去设置页，否则交给 onDenied 处理
    public static void checkPermissions(Activity activity, List<String> perms, String rationale, Runnable onDenied) {
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            showPermissionDialog(activity, perms, rationale);
        } else if (onDenied != null) {
            onDenied.run();
        }
    }

    // 说明权限用途，确认后打开应用设置页，结果回到 activity 的 onActivityResult
    public static void showPermissionDialog(Activity activity, List<String> perms, String rationale) {
        new AppSettingsDialog.Builder(activity)
                .setRationale(rationale)
                .build()
                .show();
    }
}
