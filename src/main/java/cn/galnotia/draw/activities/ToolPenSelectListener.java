/*
 * Handles pen list events for a tool with less UI syncing than BrushSelectListener. A click stores
 * the brush type in the shared static PaintActivity.currentBrushType and calls onBrushChanged. A
 * position selection posts a 100 ms delayed PostPenScrollRunnable, which ends in
 * ScrollToPenPositionRunnable. Reselecting a brush has no effect.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.adapters.SelectPenAdapter;
import cn.galnotia.draw.managers.CenterLayoutManager;
import cn.galnotia.draw.model.BrushSelectModel;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.view.PaintBottomView;

class ToolPenSelectListener implements SelectPenAdapter.PenSelectListener {

    /**
     * PaintActivity的引用
     */
    final PaintActivity activity;

    // 工具类型
    final PaintBottomView.TOOL_TYPE toolType;

    // 布局管理器
    final CenterLayoutManager layoutManager;

    /**
     * 构造函数 - 初始化ToolPenSelectListener实例
     *
     * @param activity    PaintActivity实例
     * @param toolType    工具类型
     * @param layoutManager 布局管理器
     */
    ToolPenSelectListener(PaintActivity activity, PaintBottomView.TOOL_TYPE toolType, CenterLayoutManager layoutManager) {
        this.activity = activity;
        this.toolType = toolType;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onBrushReselected(PaintBottomView.TOOL_TYPE toolType, BrushType brushType) {
    }

    /**
     * 实现PenSelectListener接口的onModelClicked方法，处理模型点击事件
     *
     * @param model 选中的刷子模型
     */
    @Override
    public void onModelClicked(BrushSelectModel model) {

        // 设置当前刷子类型
        PaintActivity.currentBrushType = model.getBrushType();
        // BrushSelectListener passes true here and also switches to the pen. This call passes
        // false and leaves the current tool type, color and icon states unchanged.
        activity.onBrushChanged(toolType, model, false);
    }

    /**
     * 实现PenSelectListener接口的onPositionSelected方法，处理位置选择事件
     *
     * @param position 选中的位置
     */
    @Override
    public void onPositionSelected(int position) {
        // The delay is 100 ms, matching BrushSelectListener, and the scroll itself is then
        // forwarded to the UI thread.
        activity.uiHandler.postDelayed(new PostPenScrollRunnable(this, position), 100L);
    }
}
