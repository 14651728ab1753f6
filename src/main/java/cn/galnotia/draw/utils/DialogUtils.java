/*
 * Dialog helpers for activities. One shows a spinner progress dialog set up from a ProgressOptions
 * holder. One uses EasyPermissions to handle refused permissions. One shows a bottom sheet that
 * starts a camera or gallery pick through an ImagePicker once the matching permission is held.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.galnotia.draw.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DialogUtils {

    /**
     * Settings for showProgressDialog. Unset fields leave it cancelable, not cancelled by outside
     * touches, and with no message.
     */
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

    /**
     * The dialog is shown at once and returned so the caller can dismiss it. The options' fields
     * are read directly, so options must not be null.
     */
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
        // The settings dialog appears only when at least one permission in perms is permanently
        // denied, and onDenied is skipped in that case.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            showPermissionDialog(activity, perms, rationale);
        } else if (onDenied != null) {
            onDenied.run();
        }
    }

    // 说明权限用途，确认后打开应用设置页，结果回到 activity 的 onActivityResult
    public static void showPermissionDialog(Activity activity, List<String> perms, String rationale) {
        // Only the rationale text is set; the title and buttons keep AppSettingsDialog's defaults.
        new AppSettingsDialog.Builder(activity)
                .setRationale(rationale)
                .build()
                .show();
    }

    // 底部弹出"拍照 / 从相册选择"，先要权限；权限结果经 ImagePicker.onRequestPermissionsResult 回来
    public static void showHeadChooser(final Activity activity, final ImagePicker picker) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.AppTheme_DialogStyle_FullScreen);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_head_chooser, null);
        view.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes whether or not the permission is already held. If the request
                // is still pending, the camera is not opened here.
                dialog.dismiss();
                // The camera path is gated on write permission, the album path on read permission.
                if (PermissionUtils.requestWritePermission(activity)) {
                    picker.openCamera();
                }
            }
        });
        view.findViewById(R.id.tv_choose_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (PermissionUtils.requestReadPermission(activity)) {
                    picker.openGallery();
                }
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
