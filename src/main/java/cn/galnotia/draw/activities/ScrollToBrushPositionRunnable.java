/*
 * Performs the delayed brush-list scroll on the UI thread. It uses the BrushSelectListener's
 * CenterLayoutManager and RecyclerView, reached through the posting runnable.
 */
package cn.galnotia.draw.activities;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.managers.CenterLayoutManager;

class ScrollToBrushPositionRunnable implements Runnable {

    /**
     * 持有PostBrushScrollRunnable的引用，方便访问外部类
     */
    final PostBrushScrollRunnable postRunnable;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param postRunnable PostBrushScrollRunnable实例，用于访问其持有的外部类和参数
     */
    ScrollToBrushPositionRunnable(PostBrushScrollRunnable postRunnable) {
        this.postRunnable = postRunnable;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {
        BrushSelectListener listener = postRunnable.listener;
        CenterLayoutManager layoutManager = listener.layoutManager;
        // A new RecyclerView.State is built for each call. The position is the one given to
        // onPositionSelected.
        layoutManager.smoothScrollToPosition(listener.recyclerView, new RecyclerView.State(), postRunnable.position);
    }
}
