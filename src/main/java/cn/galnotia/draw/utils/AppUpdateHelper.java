/*
 * Runs an in-app update check. checkForUpdate builds one UpdateTask on its first call and sets it
 * up with a download notification, a version filter, a confirmation dialog and an installer that
 * checks signatures, then starts the check; later calls reuse that task. The filter accepts a
 * server version only when it is newer than the installed one and it is forced, ignore-list
 * checking is off, or the version is not in the ignore list. The dialog, progress notifier and
 * installer are registered on the task as callbacks. Request code 4345 links the
 * install-permission settings screen, its result and a permissions grant back to a new check.
 */
package cn.galnotia.draw.utils;

import appupdate.lib.plugin.core.UpdateTask;
import appupdate.lib.plugin.core.callback.CheckCallback;
import appupdate.lib.plugin.core.callback.InstallStrategy;
import appupdate.lib.plugin.core.callback.UpdateChecker;
import appupdate.lib.plugin.core.callback.UpdateDialogCreator;
import app.update.UpdateInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.ServerConfig;
import cn.galnotia.draw.dialog.CommonDialog;
import cn.galnotia.draw.utils.network.RequestParamInterceptor;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;

import org.lzh.framework.updatepluginlib.util.SafeDialogOper;

public class AppUpdateHelper {
    /**
     * Created on the first checkForUpdate and kept for later checks; the request-code handlers
     * call check() on it directly, so checkForUpdate must have run first.
     */
    private UpdateTask updateChecker;
    /**
     * Read only while the task is first built, so changing it after the first checkForUpdate does
     * not add or remove the check callback.
     */
    private boolean showLatestToast = false;
    /**
     * Read inside the version filter on every check, so a change takes effect on the next check.
     */
    private boolean honorIgnoreList = true;

    /**
     * Builds the update prompt from the task's current updateInfo; updateInfo, startDownload and
     * cancelUpdate come from UpdateDialogCreator. The dialog can never be cancelled by back or an
     * outside touch, and a forced update gets only the update button.
     */
    class UpdateDialogProvider extends UpdateDialogCreator {

        @Override
        public Dialog create(final Activity activity) {
            // Spaces are stripped from the update notes and a decoded marker becomes a line break;
            // the version name is then appended on its own line.
            String content = updateInfo.getUpdateContent().replaceAll(" ", "").replaceAll(StringDecoder.decode(""), "\n");
            content = content + "\n" + ResourceHelper.getString(R.string.ver_name) + updateInfo.getVersionName();

            //新版本版本号写入配置
            int serverAppVersionCode = updateInfo.getVersionCode();
            // Runs each time the dialog is built, before the user picks any button.
            AppPreferences.setInt(StringDecoder.decode(""), serverAppVersionCode);
            CommonDialog.Builder builder = new CommonDialog.Builder(activity);
            builder.setTitle(ResourceHelper.getString(R.string.update_title));
            builder.setMessage(content);
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);

            // Starts the download through the task, then closes the dialog.
            builder.setSureButton(ResourceHelper.getString(R.string.update_immediately), new CommonDialog.DialogCallback() {
                @Override
                public void onAction(Dialog dialog) {
                    startDownload();
                    SafeDialogOper.safeDismissDialog(dialog);
                }
            });

            // Shown only when the server marks the version ignorable and the update is not forced;
            // a failure to save the ignored version is swallowed and the dialog still closes.
            if (updateInfo.isIgnore() && !updateInfo.isForced()) {
                builder.setCancelButton(ResourceHelper.getString(R.string.ignore_update), new CommonDialog.DialogCallback() {
                    @Override
                    public void onAction(Dialog dialog) {
                        try {
                            // The saved code is later matched as a string by the version filter in
                            // checkForUpdate.
                            org.lzh.framework.updatepluginlib.util.UpdatePreference.saveIgnoreVersion(updateInfo.getVersionCode());
                        } catch (Exception e) {}
                        SafeDialogOper.safeDismissDialog(dialog);
                    }
                });
            }

            // Non-forced updates also get a cancel button, which aborts the update flow before
            // closing.
            if (!updateInfo.isForced()) {
                builder.setMiddleButton(ResourceHelper.getString(R.string.cancel), new CommonDialog.DialogCallback() {
                    @Override
                    public void onAction(Dialog dialog) {
                        cancelUpdate();
                        SafeDialogOper.safeDismissDialog(dialog);
                    }
                });
            }
            return builder.create();
        }
    }

    @SuppressLint("WrongConstant")
    public void checkForUpdate(final Activity activity) {
        // This whole setup runs once per helper; later calls go straight to check() with the
        // stored configuration.
        if (updateChecker == null) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(StringDecoder.decode(""));

            // 下载更新提醒
            NotificationCompat.Builder builder;
            // On API 26 and above a notification needs a channel. It is created here only if the
            // decoded id is not yet registered, with high importance and no sound or vibration.
            if (Build.VERSION.SDK_INT >= 26) {
                //这里新建渠道
                String channel_name = StringDecoder.decode("");
                String channel_id = StringDecoder.decode("");
                String channel_des = StringDecoder.decode("");
                NotificationChannel mChannel = notificationManager.getNotificationChannel(channel_id);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription(channel_des);
                    mChannel.enableVibration(false);
                    mChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(mChannel);
                }
                builder = new NotificationCompat.Builder(activity, channel_id);
                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(ResourceHelper.getString(R.string.downloading_new_version))
                        .setContentText(ResourceHelper.getString(R.string.new_version_update))
                        .setDefaults(8)
                        .setAutoCancel(true)
                        .setOngoing(true);
            } else {
                // Older platforms use the channel-less builder with the same title, text and
                // flags.
                builder = new NotificationCompat.Builder(activity);
                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(ResourceHelper.getString(R.string.downloading_new_version))
                        .setContentText(ResourceHelper.getString(R.string.new_version_update))
                        .setDefaults(8).setOngoing(true)
                        .setAutoCancel(true);
            }
            UpdateTask checker = UpdateTask.create();
            updateChecker = checker;

            // The same builder instance is handed to the progress notifier, which keeps changing
            // and reposting it under notification id 1.
            final NotificationCompat.Builder finalBuilder = builder;
            // 用于下载进度更新通知提醒
            checker.setDownloadNotifierFactory((updateInfo, context) ->
                    new DownloadProgressNotifier(this, finalBuilder, notificationManager, 1));

            // 验证检查结果的回调接口
            checker.setUpdateChecker(new UpdateChecker() {
                // Example: installed 12, server 13 and not forced, honorIgnoreList true, ignore
                // list holding "13" gives false; the same with an empty list gives true; server 12
                // always gives false.
                @Override
                public boolean check(UpdateInfo updateInfo) throws PackageManager.NameNotFoundException {
                    // The installed version is read through the library's application context, not
                    // the activity passed in.
                    int oldVersionCode = getCurrentVersionCode(org.lzh.framework.updatepluginlib.util.ActivityManager.get().getApplicationContext());
                    if (updateInfo.getVersionCode() > oldVersionCode) {
                        if (updateInfo.isForced()){
                            return true;
                        }
                        //不强制更新的时候过滤掉ignorelist中的正常
                        if (!honorIgnoreList){
                            return true;
                        }
                        // Ignored versions are stored as strings, so the code is converted before
                        // the lookup.
                        if (!org.lzh.framework.updatepluginlib.util.UpdatePreference.getIgnoreVersions().contains(String.valueOf(updateInfo.getVersionCode()))) {
                            return true;
                        }
                    }
                    return false;
                }

                // Reads the legacy versionCode field of the installed package; a lookup failure is
                // thrown out of check.
                public int getCurrentVersionCode(Context context) throws PackageManager.NameNotFoundException {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    return info.versionCode;
                }
            });

            // 设置更新界面的回调接口
            checker.setDialogCreator(new UpdateDialogProvider());
            // 用于apk下载完成后，打开apk文件进行安装
            checker.setInstallStrategy(new InstallStrategy() {
                @Override
                public void install(Context context, String path, UpdateInfo updateInfo) {
                    // The downloaded APK is installed only if its package name and signatures
                    // match the running app; otherwise an error toast is shown and nothing is
                    // launched.
                    if (!hasMatchingSignatures(context, path)) {
                        ToastHelper.show(ResourceHelper.getString(R.string.download_new_version_failed), ToastHelper.ToastType.ERROR);
                        return;
                    }
                    context.startActivity(com.vondear.rxtools.RxIntentTool.getInstallAppIntent(context, path));
                }
            });
            // The local version code is used twice: appended to the path and passed to the
            // parameter builder.
            int localAppVersionCode = com.vondear.rxtools.RxAppTool.getAppVersionCode(activity);
            HttpUrl url = RequestParamInterceptor.buildUrl(ServerConfig.cdnBase + StringDecoder.decode("") + StringDecoder.decode("") + localAppVersionCode, localAppVersionCode);
            // A null URL from the builder becomes an empty string before it is set on the task.
            String requestUrl = (url == null) ? "" : url.toString();
            updateChecker.setUrl(requestUrl);

            // Attached only if the flag was set before the first build. It toasts "already latest"
            // and check errors and ignores the other events.
            if (showLatestToast){
                // 设置监听器: 需要显示检查进度时使用
                updateChecker.setCheckCallback(new CheckCallback(){
                    @Override
                    public void onCheckStart() {
                    }

                    @Override
                    public void noUpdate() {
                        // 该app为最新版本
                        ToastHelper.show(ResourceHelper.getString(R.string.app_is_newest_version), ToastHelper.ToastType.INFO);
                    }

                    @Override
                    public void hasUpdate(UpdateInfo updateInfo) {
                    }

                    @Override
                    public void onCheckError(Throwable error) {
                        // 服务请求出错
                        ToastHelper.show(ResourceHelper.getString(R.string.get_version_info_error), ToastHelper.ToastType.ERROR);
                    }

                    @Override
                    public void onCheckComplete() {
                    }

                    @Override
                    public void onCheckIgnore(UpdateInfo updateInfo) {

                    }
                });
            }
        }
        // Runs on every call, both on a newly built task and on a reused one.
        updateChecker.check();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data,Activity activity){
        // Only code 4345 is handled; returning from the settings screen opened below just retries
        // the check.
        if (requestCode == 4345) {
            updateChecker.check();
        }
    }

    public void onPermissionsGranted(int requestCode, List<String> perms, Activity activity){
        // A permissions grant with the same request code also retries the check.
        if (requestCode == 4345) {
            updateChecker.check();
        }
    }

    public void openInstallPermissionSettings(int requestCode, List<String> perms, Activity activity){
        if (requestCode == 4345) {
            // Nothing is launched below API 26. Otherwise it opens an intent built from a decoded
            // action and a decoded URI prefix plus this package name, and the result comes back
            // through onActivityResult.
            if (Build.VERSION.SDK_INT >= 26) {
                Intent intent = new Intent(StringDecoder.decode(""), Uri.parse(StringDecoder.decode("") + activity.getPackageName()));
                activity.startActivityForResult(intent, 4345);
            }
        }
    }

    /**
     * Returns false in any of these cases: the archive can't be parsed or has no signatures, the
     * installed signatures are unavailable, the package names differ, or the signature arrays
     * differ in length, content or order.
     */
    private static boolean hasMatchingSignatures(Context context, String apkPath) {
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        Signature[] installed = SignatureHelper.getSignatures(context, context.getPackageName());
        return installed != null
                && context.getPackageName().equals(archiveInfo.packageName)
                && Arrays.equals(installed, archiveInfo.signatures);
    }

    /**
     * Turning this off lets non-forced versions through even if they were ignored before.
     */
    public void setHonorIgnoreList(boolean honorIgnoreList) {
        this.honorIgnoreList = honorIgnoreList;
    }

    /**
     * Affects the task only if called before the first checkForUpdate.
     */
    public void setShowLatestToast(boolean showLatestToast) {
        this.showLatestToast = showLatestToast;
    }
}
