/*
 * Posted through uiHandler with a 100 ms delay by BrushSelectListener.onPositionSelected. It
 * forwards the scroll to ScrollToBrushPositionRunnable via runOnUiThread, which runs it
 * immediately when already on the UI thread.
 */
package cn.galnotia.draw.activities;

class PostBrushScrollRunnable implements Runnable {

    /**
     * 持有BrushSelectListener的引用，方便访问外部类
     */
    final BrushSelectListener listener;

    // 滚动的位置
    final int position;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param listener 持有外部类的监听器
     * @param position 滚动的位置
     */
    PostBrushScrollRunnable(BrushSelectListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {
        PaintActivity activity = listener.activity;
        activity.runOnUiThread(new ScrollToBrushPositionRunnable(this));
    }
}
