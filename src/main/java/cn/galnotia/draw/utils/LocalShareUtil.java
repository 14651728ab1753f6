/*
 * Sends one local file to another app through ACTION_SEND. The file is exposed as a FileProvider
 * content URI with a read grant and typed by its extension via getMimeType. For the QQ or WECHAT
 * type the intent is aimed at a fixed package when that package resolves; otherwise, and for
 * SYSTEM, a chooser is shown. A missing file, a path outside the provider's paths or the lack of a
 * receiving activity is logged, and the call returns quietly.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * 用系统分享把本地文件发给 QQ、微信或其他应用
 */
public class LocalShareUtil {
    private static final String TAG = "LocalShareUtil";

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public enum ShareType {
        QQ,
        WECHAT,
        SYSTEM
    }

    /**
     * 分享文件。QQ、微信已安装时直接发给它们，否则弹出系统选择框
     */
    public static void shareFile(Activity activity, String path, ShareType type) {
        if (activity == null || path == null) {
            return;
        }
        File file = new File(path);
        // A directory or a missing path ends the call here.
        if (!file.isFile()) {
            Log.w(TAG, "file not found: " + path);
            return;
        }
        Uri uri;
        try {
            // authority 与清单中 FileProvider 的一致，即应用包名
            uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "file not covered by the FileProvider paths: " + path, e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String targetPackage = null;
        if (type == ShareType.QQ) {
            targetPackage = QQ_PACKAGE;
        } else if (type == ShareType.WECHAT) {
            targetPackage = WECHAT_PACKAGE;
        }
        if (targetPackage != null) {
            // This is a copy, so the untargeted intent is still available for the chooser when the
            // package does not resolve.
            Intent target = new Intent(intent).setPackage(targetPackage);
            // resolveActivity returns null when no activity in that package handles this intent.
            if (target.resolveActivity(activity.getPackageManager()) != null) {
                intent = target;
            } else {
                // 没有安装对应应用，交给系统选择
                intent = Intent.createChooser(intent, null);
            }
        } else {
            // Both SYSTEM and a null type reach the chooser.
            intent = Intent.createChooser(intent, null);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity to share " + path, e);
        }
    }

    /**
     * 按扩展名取 mime 类型，未知时为通配类型
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The dot must be followed by at least one character: "a.PNG" gives "png", while "a." or a
        // name with no dot falls back.
        if (dot >= 0 && dot < name.length() - 1) {
            // Locale.ROOT keeps the lower-casing independent of the device language.
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        // Wildcard type, used when MimeTypeMap does not know the extension.
        return "*/*";
    }
}
