package cn.galnotia.draw.activities;

import android.graphics.Bitmap;

import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.manager.EncodeListener;
import cn.galnotia.draw.paint.export.callback.ExportCallback;

class BitmapSaveCallback implements PaintView.BitmapCallback {

    /**
     * PaintActivity的引用
     */
    final PaintActivity activity;

    // 编码监听器
    final EncodeListener encodeListener;

    // 是否自动保存
    final boolean autoSave;

    // 保存路径
    final String path;

    // 导出回调
    final ExportCallback exportCallback;

    /**
     * 构造函数 - 初始化BitmapSaveCallback实例
     *
     * @param activity       PaintActivity实例
     * @param encodeListener 编码监听器
     * @param autoSave       是否自动保存
     * @param path           保存路径
     * @param exportCallback 导出回调
     */
    BitmapSaveCallback(PaintActivity activity, EncodeListener encodeListener,
                       boolean autoSave, String path,
                       ExportCallback exportCallback) {
        this.activity = activity;
        this.encodeListener = encodeListener;
        this.autoSave = autoSave;
        this.path = path;
        this.exportCallback = exportCallback;
    }

    /**
     * 实现PaintView.BitmapCallback接口的onCaptureFailed方法，处理错误回调
     *
     * @param error 错误信息
     */
    @Override
    public void onCaptureFailed(String error) {

        // 在UI线程中执行任务
        activity.runOnUiThread(new SaveBitmapRunnable(this));
    }

    /**
     * 实现PaintView.BitmapCallback接口的onCaptureFinished方法，处理进度回调
     *
     * @param bitmap  当前位图
     * @param width   宽度
     * @param height  高度
     */
    @Override
    public void onCaptureFinished(Bitmap bitmap, int width, int height) {
    }

    /**
     * 实现PaintView.BitmapCallback接口的onBitmapCaptured方法，处理位图准备完成回调
     *
     * @param result 处理后的位图
     */
    @Override
    public void onBitmapCaptured(Bitmap result) {

        // 保存位图
        activity.startMp4Encode(encodeListener, autoSave, result, path, exportCallback);
    }
}
