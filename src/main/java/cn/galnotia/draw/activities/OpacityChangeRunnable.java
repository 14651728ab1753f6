/*
 * Applies one opacity change to the listener's layer from inside PaintView's event queue. The GIF
 * flag comes from the auto-save draw data builder.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.paint.PaintView;

class OpacityChangeRunnable implements Runnable {

    /**
     * 持有LayerOpacityListener的引用，方便访问外部类
     */
    final LayerOpacityListener listener;

    // 进度值
    final float progress;

    // 松手时记录一步撤销，拖动中只显示
    final boolean record;

    /**
     * 构造函数 - 初始化OpacityChangeRunnable实例
     *
     * @param listener 持有外部类的监听器
     * @param progress 进度值
     * @param record   是否记录为一步撤销
     */
    OpacityChangeRunnable(LayerOpacityListener listener, float progress, boolean record) {
        this.listener = listener;
        this.progress = progress;
        this.record = record;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {
        // 调用PaintView的changeLayerOpacity方法改变图层透明度，进度值按百分比换算
        PaintView callback = listener.activity.paintView;
        int MINE_KEY = callback.MINE_KEY;
        // The layer id is read when the runnable runs, not when it was queued.
        int index = listener.activity.currentLayerId;
        // Slider progress is a percentage converted to a fraction; for example, 75 becomes 0.75.
        callback.changeLayerOpacity(MINE_KEY, index, listener.layer, progress * 0.01F, false, listener.activity.paintView.getDrawInfo().getAutoSaveDrawDataBuilder().getGifMakeOpen(), record, false);
    }
}
