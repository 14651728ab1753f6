/*
 * Runs on the UI thread after BitmapSaveCallback reports a capture failure. It still starts the
 * MP4 encode with the same listener, auto-save flag, path and export callback, but passes a null
 * bitmap in place of the captured one.
 */
package cn.galnotia.draw.activities;

class SaveBitmapRunnable implements Runnable {

    /**
     * 持有BitmapSaveCallback的引用，方便访问外部类
     */
    final BitmapSaveCallback callback;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param callback BitmapSaveCallback实例，用于访问其持有的外部类和参数
     */
    SaveBitmapRunnable(BitmapSaveCallback callback) {
        this.callback = callback;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {
        // 从回调对象中获取PaintActivity的引用，执行保存位图的操作
        PaintActivity activity = callback.activity;

        // 调用PaintActivity的startMp4Encode方法，位图传空值
        // 参数：编码监听器、是否自动保存、空值、保存路径、导出回调
        activity.startMp4Encode(callback.encodeListener, callback.autoSave, null, callback.path, callback.exportCallback);
    }
}
