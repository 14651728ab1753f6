/*
 * Handles events from a brush selection list for one bottom-bar tool. Reselecting a brush syncs
 * the bottom view's index with the selected item's offset from the first visible row, repositions
 * the indicator, and then switches tools. Clicking a model records its brush type in the static
 * PaintActivity.currentBrushType, switches to the pen with the default color, and clears the
 * eraser and shape icons. Selecting a position posts a 100 ms delayed PostBrushScrollRunnable,
 * which hands off to ScrollToBrushPositionRunnable to smooth-scroll the list.
 */
package cn.galnotia.draw.activities;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.adapters.SelectPenAdapter;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.managers.CenterLayoutManager;
import cn.galnotia.draw.model.BrushSelectModel;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.view.PaintBottomView;

class BrushSelectListener implements SelectPenAdapter.PenSelectListener {

    /**
     * PaintActivity的引用
     */
    final PaintActivity activity;

    // 工具类型
    final PaintBottomView.TOOL_TYPE toolType;

    // 布局管理器
    final CenterLayoutManager layoutManager;

    // 刷子选择列表
    final RecyclerView recyclerView;

    /**
     * 构造函数 - 初始化BrushSelectListener实例
     *
     * @param activity      PaintActivity实例
     * @param toolType      工具类型
     * @param layoutManager 布局管理器
     * @param recyclerView  刷子选择列表
     */
    BrushSelectListener(PaintActivity activity, PaintBottomView.TOOL_TYPE toolType,
                        CenterLayoutManager layoutManager, RecyclerView recyclerView) {
        this.activity = activity;
        this.toolType = toolType;
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
    }

    /**
     * 实现PenSelectListener接口的onBrushReselected方法，处理刷子重新选择事件
     *
     * @param view      重新选择的工具类型
     * @param brushType 刷子类型
     */
    @Override
    public void onBrushReselected(PaintBottomView.TOOL_TYPE view, BrushType brushType) {

        // 重新选择时，同步下bottomView的参数
        RecyclerView.LayoutManager listLayoutManager = recyclerView.getLayoutManager();
        // The layout manager is read from the list itself rather than from the layoutManager
        // field. If the list's manager is not linear, the index sync is skipped, but
        // onToolSelected still runs.
        if (listLayoutManager instanceof LinearLayoutManager) {

            // 获取当前第一个可见项的位置
            int firstVisibleItemPosition = ((LinearLayoutManager) listLayoutManager).findFirstVisibleItemPosition();

            // 计算新的索引值
            int newIndex = activity.secondPenAdapter.getSelectedPosition() - firstVisibleItemPosition;
            // The index is clamped to 0..itemCount-1. For example, selected 7 with first visible 3
            // gives 4, which becomes 2 if the adapter holds 3 items. Selected 2 with first visible
            // 5 gives -3, which becomes 0.
            newIndex = Math.max(0, Math.min(newIndex, activity.secondPenAdapter.getItemCount() - 1));

            // 设置新的索引值
            activity.paintBottomView.setIndex(newIndex);
            activity.positionIndicator(toolType);
        }

        // 处理工具类型切换
        activity.onToolSelected(view);
    }

    /**
     * 实现PenSelectListener接口的onModelClicked方法，处理模型点击事件
     *
     * @param model 选中的刷子模型
     */
    @Override
    public void onModelClicked(BrushSelectModel model) {

        // 记录最后一次使用的刷子类型
        PaintActivity.currentBrushType = model.getBrushType();

        // 切换到笔刷
        activity.currentToolType = PaintBottomView.TOOL_TYPE.PEN;

        // 根据工具类型选择画笔模型
        activity.onBrushChanged(toolType, model, true);

        // 修改笔刷颜色为默认颜色
        activity.paintBottomView.setCurrentColor(CommonHelper.defaultColor);

        // 纠正icon选中状态
        activity.paintBottomView.setCurrentToolType(PaintBottomView.TOOL_TYPE.PEN);
        // The bottom view has just been set to PEN, so both other tool icons are deselected to
        // keep them from still showing as active.
        activity.eraserIcon.setSelected(false);
        activity.shapeIcon.setSelected(false);
    }

    /**
     * 实现PenSelectListener接口的onPositionSelected方法，处理位置选择事件
     *
     * @param position 选中的位置
     */
    @Override
    public void onPositionSelected(int position) {

        // 滚动到指定位置
        activity.uiHandler.postDelayed(new PostBrushScrollRunnable(this, position), 100L);
    }
}
