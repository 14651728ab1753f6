/*
 * Bundles a Layer with its index, its View and a selection flag. The three-argument constructor
 * passes select as false.
 */
package cn.galnotia.draw.event;

import android.view.View;

import cn.galnotia.draw.paint.layer.Layer;

public class LayerEntry {
    public boolean select;
    public Layer layer;
    public int index;
    public View view;

    public LayerEntry(int index, Layer layer, View view) {
        this(index, layer, view, false);
    }

    public LayerEntry(int index, Layer layer, View view, boolean select) {
        this.index = index;
        this.select = select;
        this.layer = layer;
        this.view = view;
    }
}
