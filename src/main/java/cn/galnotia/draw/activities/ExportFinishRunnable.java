/*
 * Runs on the UI thread when a capture for export fails. It first clears the activity's exporting
 * flag. It then either calls exportPicture again with the same media type, format, share callback,
 * platform and gallery flag, or shows an error toast built from the failure message and dismisses
 * the progress UI.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.utils.ToastHelper;

class ExportFinishRunnable implements Runnable {

    /**
     * 持有ExportImageCallback的引用，方便访问外部类
     */
    final ExportImageCallback exporter;

    // 导出消息
    final String message;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param exporter ExportImageCallback实例，用于访问其持有的外部类和参数
     * @param message  导出消息
     */
    ExportFinishRunnable(ExportImageCallback exporter, String message) {
        this.exporter = exporter;
        this.message = message;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {

        // 清除导出中状态
        exporter.activity.exporting = false;

        // 如果允许失败重试，且格式不是PSD，则重试导出
        if (exporter.retryOnFail && exporter.format != 2) {
            // The repeat call passes false as its first argument. Format 2 never takes this
            // branch; that format is written through writeToPSD instead.
            exporter.activity.exportPicture(false, exporter.mediaType, exporter.format, exporter.shareCallback, exporter.platform, exporter.saveToGallery);
        } else {

            // 显示导出失败提示
            ToastHelper.showToast(message + StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
            this.exporter.activity.dismissProgress();
        }
    }
}
