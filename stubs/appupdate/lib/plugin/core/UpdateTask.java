// Stand-in for the update plugin's update task (UpdatePlugin, repackaged; not served): fetches the update info, asks the
// checker, shows the dialog on the top activity, downloads the apk and hands it to the install strategy.
package appupdate.lib.plugin.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.update.UpdateInfo;
import appupdate.lib.plugin.core.callback.CheckCallback;
import appupdate.lib.plugin.core.callback.DownloadCallback;
import appupdate.lib.plugin.core.callback.InstallStrategy;
import appupdate.lib.plugin.core.callback.UpdateChecker;
import appupdate.lib.plugin.core.callback.UpdateDialogCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.lzh.framework.updatepluginlib.util.ActivityManager;
import org.lzh.framework.updatepluginlib.util.SafeDialogOper;
import org.lzh.framework.updatepluginlib.util.UpdatePreference;

import updater.lib.core.app.UpdateConfig;
import updater.lib.core.app.strategy.UpdateStrategy;

public class UpdateTask {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private UpdateChecker updateChecker;
    private UpdateDialogCreator dialogCreator;
    private InstallStrategy installStrategy;
    private CheckCallback checkCallback;
    private DownloadNotifierFactory notifierFactory;

    // makes the callback that follows one download
    public interface DownloadNotifierFactory {
        DownloadCallback create(UpdateInfo updateInfo, Context context);
    }

    public static UpdateTask create() {
        return new UpdateTask();
    }

    public UpdateTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateTask setUpdateChecker(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
        return this;
    }

    public UpdateTask setDialogCreator(UpdateDialogCreator dialogCreator) {
        this.dialogCreator = dialogCreator;
        return this;
    }

    public UpdateTask setInstallStrategy(InstallStrategy installStrategy) {
        this.installStrategy = installStrategy;
        return this;
    }

    public UpdateTask setCheckCallback(CheckCallback checkCallback) {
        this.checkCallback = checkCallback;
        return this;
    }

    public UpdateTask setDownloadNotifierFactory(DownloadNotifierFactory notifierFactory) {
        this.notifierFactory = notifierFactory;
        return this;
    }

    public void check() {
        final CheckCallback callback = checkCallback;
        final String requestUrl = url;
        if (callback != null) {
            callback.onCheckStart();
        }
        new Thread(() -> {
            try {
                UpdateInfo info = UpdateConfig.getConfig().getUpdateParser().parse(new String(fetch(requestUrl), StandardCharsets.UTF_8));
                if (info == null) {
                    throw new IOException("no update info in the response of " + requestUrl);
                }
                boolean hasUpdate = updateChecker.check(info);
                mainHandler.post(() -> onChecked(callback, info, hasUpdate));
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onCheckError(e);
                        callback.onCheckComplete();
                    }
                });
            }
        }).start();
    }

    private void onChecked(CheckCallback callback, UpdateInfo info, boolean hasUpdate) {
        if (!hasUpdate) {
            if (callback != null) {
                if (UpdatePreference.getIgnoreVersions().contains(String.valueOf(info.getVersionCode()))) {
                    callback.onCheckIgnore(info);
                } else {
                    callback.noUpdate();
                }
                callback.onCheckComplete();
            }
            return;
        }
        if (callback != null) {
            callback.hasUpdate(info);
        }
        UpdateStrategy strategy = UpdateConfig.getConfig().getUpdateStrategy();
        if (dialogCreator != null && (strategy == null || strategy.isShowUpdateDialog(info))) {
            Activity activity = ActivityManager.get().getTopActivity();
            if (activity != null) {
                dialogCreator.attach(this, info);
                dialogCreator.create(activity).show();
            }
        } else {
            download(info);
        }
        if (callback != null) {
            callback.onCheckComplete();
        }
    }

    public void download(final UpdateInfo info) {
        final Context context = ActivityManager.get().getApplicationContext();
        final Activity activity = ActivityManager.get().getTopActivity();
        final UpdateStrategy strategy = UpdateConfig.getConfig().getUpdateStrategy();
        final DownloadCallback callback = notifierFactory == null ? null
                : notifierFactory.create(info, activity != null ? activity : context);
        final ProgressDialog progressDialog = activity != null && (strategy == null || strategy.isShowDownloadDialog())
                ? new ProgressDialog(activity) : null;
        if (progressDialog != null) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        final File apk = new File(dir, "update_" + info.getVersionCode() + ".apk");
        if (callback != null) {
            callback.onDownloadStart();
        }
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(info.getUpdateUrl());
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    final long total = conn.getContentLengthLong();
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    long lastPercent = -1;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        current += len;
                        if (total > 0 && current * 100 / total != lastPercent) {
                            lastPercent = current * 100 / total;
                            final long done = current;
                            mainHandler.post(() -> {
                                if (progressDialog != null) {
                                    progressDialog.setProgress((int) (done * 100 / total));
                                }
                                if (callback != null) {
                                    callback.onDownloadProgress(done, total);
                                }
                            });
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                mainHandler.post(() -> {
                    SafeDialogOper.safeDismissDialog(progressDialog);
                    if (callback != null) {
                        callback.onDownloadComplete(apk);
                    }
                    if (installStrategy != null && (strategy == null || strategy.isAutoInstall())) {
                        installStrategy.install(context, apk.getAbsolutePath(), info);
                    }
                });
            } catch (IOException e) {
                mainHandler.post(() -> {
                    SafeDialogOper.safeDismissDialog(progressDialog);
                    if (callback != null) {
                        callback.onDownloadError(e);
                    }
                });
            }
        }).start();
    }

    private static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + address);
        }
        return conn;
    }

    private static byte[] fetch(String address) throws IOException {
        HttpURLConnection conn = open(address);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
