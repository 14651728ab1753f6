/*
 * Connects a BrushSettingView slider to one layer's opacity. Every progress change queues an
 * OpacityChangeRunnable on the PaintView with record false, and releasing the slider queues one
 * with record true. The work therefore runs in PaintView's event queue, not in the slider
 * callback. The touch-start and move callbacks do nothing.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.view.BrushSettingView;

class LayerOpacityListener implements BrushSettingView.OnProgressChangeListener {

    /**
     * PaintActivity的引用
     */
    final PaintActivity activity;

    // 目标图层
    final Layer layer;

    /**
     * 构造函数 - 初始化LayerOpacityListener实例
     *
     * @param activity 当前活动实例
     * @param layer    目标图层
     */
    LayerOpacityListener(PaintActivity activity, Layer layer) {
        this.activity = activity;
        this.layer = layer;
    }

    /**
     * 实现BrushSettingView.OnProgressChangeListener接口的onSeekBarProgress方法，处理进度变化事件
     *
     * @param view     视图
     * @param progress 进度值
     */
    @Override
    public void onSeekBarProgress(BrushSettingView view, float progress) {

        // 提交进度改变事件到PaintView的队列中，由PaintView处理
        PaintView callback = activity.paintView;
        callback.queueEvent(new OpacityChangeRunnable(this, progress, false));
    }

    /**
     * 实现BrushSettingView.OnProgressChangeListener接口的onSeekBarTouchStart方法，处理开始触摸事件
     */
    @Override
    public void onSeekBarTouchStart(BrushSettingView view) {
    }

    /**
     * 实现BrushSettingView.OnProgressChangeListener接口的onSeekBarMoved方法，处理拖动事件
     *
     * @param fromUser 是否由用户拖动
     * @param progress 进度值
     */
    @Override
    public void onSeekBarMoved(boolean fromUser, float progress) {
    }

    /**
     * 实现BrushSettingView.OnProgressChangeListener接口的onSeekBarRelease方法，处理停止触摸事件
     *
     * @param brushSettingView 视图
     * @param progress         进度值
     */
    @Override
    public void onSeekBarRelease(BrushSettingView brushSettingView, float progress) {
        // The release queues the final value once more with record true, after any preview changes
        // already queued.
        activity.paintView.queueEvent(new OpacityChangeRunnable(this, progress, true));
    }
}
