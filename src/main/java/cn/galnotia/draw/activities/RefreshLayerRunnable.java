/*
 * Posted through uiHandler by ResizeCanvasRunnable after a canvas resize, only when a layer name
 * was supplied. It reloads that named picture file into the canvas through loadPictureFile,
 * passing true as the second argument.
 */
package cn.galnotia.draw.activities;

class RefreshLayerRunnable implements Runnable {

    /**
     * 持有ResizeCanvasRunnable的引用，方便访问外部类
     */
    final ResizeCanvasRunnable resizeRunnable;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param resizeRunnable ResizeCanvasRunnable实例，用于访问其持有的外部类和参数
     */
    RefreshLayerRunnable(ResizeCanvasRunnable resizeRunnable) {
        this.resizeRunnable = resizeRunnable;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {
        // 从父级Runnable中获取PaintActivity的引用
        PaintActivity activity = resizeRunnable.activity;
        // 调用PaintActivity的loadPictureFile方法把图片载入画布
        activity.loadPictureFile(resizeRunnable.layerName, true);
    }
}
