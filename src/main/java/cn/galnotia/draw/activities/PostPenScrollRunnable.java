/*
 * Posted through uiHandler with a 100 ms delay by ToolPenSelectListener.onPositionSelected. It
 * carries the position forward and hands the actual scroll to ScrollToPenPositionRunnable through
 * runOnUiThread.
 */
package cn.galnotia.draw.activities;

class PostPenScrollRunnable implements Runnable {

    /**
     * 持有ToolPenSelectListener的引用，方便访问外部类
     */
    final ToolPenSelectListener listener;

    // 滚动的位置
    final int position;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param listener 持有外部类的监听器
     * @param position 滚动的位置
     */
    PostPenScrollRunnable(ToolPenSelectListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {

        // 从外部类中获取PaintActivity的引用，执行滚动操作
        PaintActivity activity = listener.activity;

        // 在UI线程中执行任务
        activity.runOnUiThread(new ScrollToPenPositionRunnable(this));
    }
}
