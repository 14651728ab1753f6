/*
 * Runs through PaintView.queueEvent, reads a layer's preview pixels at the row's size and hands
 * them to a LayerPreviewApplier posted on the adapter's handler.
 */
package cn.galnotia.draw.adapters;

import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.layer.Layer;

class LayerPreviewLoader implements Runnable {
    final LayerIemAdapter adapter;
    final Layer layer;
    final LayerIemAdapter.ViewHolder holder;
    final int width, height;

    LayerPreviewLoader(LayerIemAdapter layerIemAdapter, Layer layer, LayerIemAdapter.ViewHolder holder, int width, int height) {
        adapter = layerIemAdapter;
        this.layer = layer;
        this.holder = holder;
        this.width = width;
        this.height = height;
    }

    public void run() {
        // Skips layers that are not ready, holders rebound to another layer and disabled previews;
        // a null pixel array also ends the work.
        if (!layer.isReady() || !layer.getId().equals(holder.rootView.getTag(R.id.tagsview)) || !adapter.previewEnabled)
            return;
        //获取预览数组数据
        int[] previewData = layer.getPreviewPixels(width, height, 1);
        if (previewData == null)
            return;
        //待执行任务附加到messageQueue执行
        adapter.handler.post(new LayerPreviewApplier(this, previewData));
    }
}
