/*
 * Applies a canvas size change. It resizes the PaintView, writes the new PPI into both draw data
 * builders, and requests a render. When a layer name is given, it then posts RefreshLayerRunnable
 * to reload that file.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.model.DrawInfo;

class ResizeCanvasRunnable implements Runnable {

    /**
     * PaintActivity的引用
     */
    final PaintActivity activity;

    // 新画布宽度
    final int width;

    // 新画布高度
    final int height;

    // 新画布像素密度
    final int ppi;

    // 图层名称
    final String layerName;

    /**
     * 构造函数 - 初始化ResizeCanvasRunnable实例
     *
     * @param activity  PaintActivity实例
     * @param width     新画布宽度
     * @param height    新画布高度
     * @param ppi       新画布像素密度
     * @param layerName 图层名称
     */
    ResizeCanvasRunnable(PaintActivity activity, int width, int height, int ppi, String layerName) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.ppi = ppi;
        this.layerName = layerName;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {

        // 调整画布大小
        activity.paintView.changeSize(width, height);

        PaintView paintView = activity.paintView;
        DrawInfo drawInfo = paintView.getDrawInfo();

        // 更新DrawInfo的像素密度
        if (drawInfo != null) {
            drawInfo.getDrawDataBuilder().setPpi(ppi);
            // The auto-save builder must also be updated, because ExportImageCallback reads the
            // export PPI from it. Otherwise exports would keep the old value.
            drawInfo.getAutoSaveDrawDataBuilder().setPpi(ppi);
        }
        // The render is requested only after both the size and the PPI have been updated.
        activity.paintView.requestRender();

        // 刷新图层
        if (layerName != null) {
            // A null layer name skips the reload.
            activity.uiHandler.post(new RefreshLayerRunnable(this));
        }
    }
}
