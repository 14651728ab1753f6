/*
 * Performs the delayed pen-list scroll on the UI thread. It uses the ToolPenSelectListener's
 * CenterLayoutManager, reached through the posting runnable.
 */
package cn.galnotia.draw.activities;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.managers.CenterLayoutManager;

class ScrollToPenPositionRunnable implements Runnable {

    /**
     * 持有PostPenScrollRunnable的引用，方便访问外部类
     */
    final PostPenScrollRunnable postRunnable;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param postRunnable PostPenScrollRunnable实例，用于访问其持有的外部类和参数
     */
    ScrollToPenPositionRunnable(PostPenScrollRunnable postRunnable) {
        this.postRunnable = postRunnable;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {

        // 使用布局管理器滚动到指定位置
        CenterLayoutManager layoutManager = postRunnable.listener.layoutManager;
        PaintActivity activity = postRunnable.listener.activity;
        // The target list is activity.penRecyclerView, because ToolPenSelectListener holds no
        // RecyclerView of its own.
        layoutManager.smoothScrollToPosition(activity.penRecyclerView, new RecyclerView.State(), postRunnable.position);
    }
}
