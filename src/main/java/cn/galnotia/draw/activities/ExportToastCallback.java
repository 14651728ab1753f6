/*
 * Receives the outcome of writeToPSD for a format 2 export. A null path shows the error toast, and
 * any other path shows the success toast. It then posts onFinish to the UI thread and calls
 * onExportResult with the path, which can be null. onStart does nothing.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.utils.ToastHelper;

class ExportToastCallback implements PaintView.PaintSaveCallback {

    /**
     * 持有ExportImageCallback的引用，方便访问外部类
     */
    final ExportImageCallback exporter;

    /**
     * 构造函数 - 初始化ExportToastCallback实例
     *
     * @param exporter ExportImageCallback实例，用于访问其持有的外部类和参数
     */
    ExportToastCallback(ExportImageCallback exporter) {
        this.exporter = exporter;
    }

    /**
     * 实现PaintSaveCallback接口的onResult方法，处理导出结果回调
     *
     * @param exportPath 导出路径
     */
    @Override
    public void onResult(String exportPath) {

        // 在UI线程中显示导出结果提示
        if (exportPath == null) {
            // The toast is posted before onFinish, so both run on the UI thread in that order.
            exporter.activity.runOnUiThread(() -> ToastHelper.showToast(StringDecoder.decode(""), ToastHelper.ToastType.ERROR));
        } else {
            exporter.activity.runOnUiThread(() -> ToastHelper.showToast(StringDecoder.decode(""), ToastHelper.ToastType.SUCCESS));
        }

        // 执行完成时的Runnable
        exporter.activity.runOnUiThread(exporter.onFinish);

        // 执行导出完成时的逻辑
        exporter.activity.onExportResult(exporter.shareCallback, exporter.platform, exportPath, exporter.mediaType, exporter.format);
    }

    @Override
    public void onStart() {
    }
}
