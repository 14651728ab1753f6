/*
 * Mirrors download progress in a single notification. Each callback updates the shared builder and
 * reposts it under the same id, clearing the sound and vibration fields on every post. Start and
 * error also show toasts.
 */
package cn.galnotia.draw.utils;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import appupdate.lib.plugin.core.callback.DownloadCallback;

import cn.galnotia.draw.R;

import java.io.File;

class DownloadProgressNotifier implements DownloadCallback {
    final NotificationCompat.Builder builder;
    final NotificationManager notificationManager;
    final int notificationId;
    /**
     * Highest percentage posted so far; starts at 0 and only ever increases.
     */
    int lastProgress;

    DownloadProgressNotifier(AppUpdateHelper updateHelper, NotificationCompat.Builder builder, NotificationManager notificationManager, int notificationId) {
        this.builder = builder;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
        this.lastProgress = 0;
    }

    @Override
    public void onDownloadError(Throwable throwable) {
        ToastHelper.show(
                ResourceHelper.getString(R.string.download_new_version_failed),
                ToastHelper.ToastType.ERROR
        );
        // Clearing the progress bar and the ongoing flag turns the progress notification into a
        // dismissible failure notice under the same id.
        this.builder.setContentTitle(
                ResourceHelper.getString(R.string.download_new_version_failed)).setProgress(0, 0, false
        ).setOngoing(false);
        Notification notification = this.builder.build();
        notification.sound = null;
        notification.vibrate = null;
        this.notificationManager.notify(this.notificationId, notification);
    }

    @Override
    public void onDownloadStart() {
        ToastHelper.show(
                ResourceHelper.getString(R.string.start_download_new_version),
                ToastHelper.ToastType.INFO
        );
    }

    @Override
    public void onDownloadComplete(File file) {
        // Same as the error path but with the completion title, so the bar disappears and the
        // notice can be swiped away.
        this.builder.setContentTitle(
                ResourceHelper.getString(R.string.download_new_version_complete)).setProgress(0, 0, false
        ).setOngoing(false);
        Notification notification = this.builder.build();
        notification.sound = null;
        notification.vibrate = null;
        this.notificationManager.notify(this.notificationId, notification);
    }

    @Override
    public void onDownloadProgress(long current, long total) {
        // The percentage is computed in float and then truncated; for example 512 of 2048 bytes
        // gives 25, and 2047 of 2048 gives 99.
        int progress = (int) ((current * 100.0f) / total);
        // Posting only on a strictly higher percentage limits updates to at most one per
        // percentage point.
        if (progress > this.lastProgress) {
            this.builder.setProgress(100, progress, false);
            Notification notification = this.builder.build();
            notification.sound = null;
            notification.vibrate = null;
            this.notificationManager.notify(this.notificationId, notification);
            this.lastProgress = progress;
        }
    }
}
