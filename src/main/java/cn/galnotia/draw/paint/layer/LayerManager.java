package cn.galnotia.draw.paint.layer;

import android.util.SparseArray;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Owns every layer of a canvas. Layers are kept in groups keyed by an int (the multiplayer key;
 * PaintView.MINE_KEY is the local group). In a group's list index 0 is the bottom layer.
 * Each group has one current layer, the one that strokes and layer commands act on.
 */
public class LayerManager {

    /**
     * How LayerRenderer.drawTexture blends a layer: with its blend mode, with its merge blend
     * mode, or copied without blending.
     */
    public enum RenderType {
        BLEND,
        MERGE,
        COPY
    }

    /**
     * What the merge shader merges; only the ordinal is passed to it.
     */
    public enum MergeType {
        STROKE,
        LAYER
    }

    /**
     * The full-resolution target and the scaled-down working target of a merge.
     */
    public static class RenderParams {
        public int fullWidth;
        public int fullHeight;
        public int scaledWidth;
        public int scaledHeight;
        public float[] fullMatrix;
        public float[] scaledMatrix;
        public FloatBuffer fullVertices;
        public FloatBuffer scaledVertices;
    }

    private final SparseArray<ArrayList<Layer>> layerGroups = new SparseArray<>();
    private final SparseArray<Layer> currentLayers = new SparseArray<>();
    private int canvasWidth;
    private int canvasHeight;
    private int maxLayerCount;

    public LayerManager(int canvasWidth, int canvasHeight, int maxLayerCount) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.maxLayerCount = maxLayerCount;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasSize(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public int getMaxLayerCount() {
        return maxLayerCount;
    }

    public void setMaxLayerCount(int maxLayerCount) {
        this.maxLayerCount = maxLayerCount;
    }

    /**
     * All groups, in key order.
     */
    public SparseArray<ArrayList<Layer>> getLayerGroups() {
        return layerGroups;
    }

    /**
     * The live list of one group (callers may reorder it in place), or an empty list when the
     * group has no layers.
     */
    public ArrayList<Layer> getLayersByGroup(int group) {
        ArrayList<Layer> layers = layerGroups.get(group);
        return layers != null ? layers : new ArrayList<Layer>();
    }

    public Layer getLayer(int group, int position) {
        ArrayList<Layer> layers = layerGroups.get(group);
        if (layers == null || position < 0 || position >= layers.size()) {
            return null;
        }
        return layers.get(position);
    }

    /**
     * The current layer of a group, or null when the group has none.
     */
    public Layer getCurrentLayer(int group) {
        return currentLayers.get(group);
    }

    public void setCurrentLayer(int group, Layer layer) {
        if (layer == null) {
            currentLayers.remove(group);
        } else {
            currentLayers.put(group, layer);
        }
    }

    public int getLayerCount() {
        int count = 0;
        for (int i = 0; i < layerGroups.size(); i++) {
            count += layerGroups.valueAt(i).size();
        }
        return count;
    }

    public boolean canAddLayer() {
        return maxLayerCount <= 0 || getLayerCount() < maxLayerCount;
    }

    /**
     * A layer number not used by any layer yet.
     */
    public int newLayerId() {
        int id = 0;
        for (int i = 0; i < layerGroups.size(); i++) {
            for (Layer layer : layerGroups.valueAt(i)) {
                if (layer.getLayerId() >= id) {
                    id = layer.getLayerId() + 1;
                }
            }
        }
        return id;
    }

    public int indexOf(int group, Layer layer) {
        ArrayList<Layer> layers = layerGroups.get(group);
        return layers == null ? -1 : layers.indexOf(layer);
    }

    /**
     * The layer with this id in any group, or null.
     */
    public Layer findLayer(String id) {
        for (int i = 0; i < layerGroups.size(); i++) {
            for (Layer layer : layerGroups.valueAt(i)) {
                if (layer.getId().equals(id)) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * The layer with this number in one group, or null.
     */
    public Layer findLayer(int group, int layerId) {
        ArrayList<Layer> layers = layerGroups.get(group);
        if (layers != null) {
            for (Layer layer : layers) {
                if (layer.getLayerId() == layerId) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Inserts a layer into a group at index (clamped; -1 puts it on top) and makes it the
     * group's current layer. Returns the index it was put at.
     */
    public int addLayer(int group, int index, Layer layer) {
        ArrayList<Layer> layers = layerGroups.get(group);
        if (layers == null) {
            layers = new ArrayList<>();
            layerGroups.put(group, layers);
        }
        if (index < 0 || index > layers.size()) {
            index = layers.size();
        }
        layers.add(index, layer);
        currentLayers.put(group, layer);
        return index;
    }

    /**
     * Takes a layer out of its group without freeing its texture (an undo may put it back).
     * When it was the current layer, the layer below it (or else the bottom one) becomes current.
     * Returns the index it had, or -1.
     */
    public int removeLayer(int group, Layer layer) {
        ArrayList<Layer> layers = layerGroups.get(group);
        if (layers == null) {
            return -1;
        }
        int index = layers.indexOf(layer);
        if (index < 0) {
            return -1;
        }
        layers.remove(index);
        if (currentLayers.get(group) == layer) {
            if (layers.isEmpty()) {
                currentLayers.remove(group);
            } else {
                currentLayers.put(group, layers.get(Math.max(index - 1, 0)));
            }
        }
        return index;
    }

    /**
     * Moves the layer at from to to within a group.
     */
    public boolean moveLayer(int group, int from, int to) {
        ArrayList<Layer> layers = layerGroups.get(group);
        if (layers == null || from < 0 || from >= layers.size() || to < 0 || to >= layers.size()) {
            return false;
        }
        if (from != to) {
            layers.add(to, layers.remove(from));
        }
        return true;
    }

    /**
     * The layer right below this one in its group, or null.
     */
    public Layer getLayerBelow(int group, Layer layer) {
        int index = indexOf(group, layer);
        return index > 0 ? layerGroups.get(group).get(index - 1) : null;
    }

    /**
     * Bookkeeping of a merge down, after the upper layer's pixels were merged into the layer
     * below it (LayerRenderer.mergeLayers): the upper layer leaves the group and the lower one
     * becomes current. Returns the lower layer, or null when there is none (nothing changes).
     */
    public Layer mergeDown(int group, Layer upper) {
        Layer lower = getLayerBelow(group, upper);
        if (lower == null) {
            return null;
        }
        removeLayer(group, upper);
        currentLayers.put(group, lower);
        return lower;
    }

    /**
     * Removes a whole group and frees its textures.
     */
    public void removeGroup(int group) {
        ArrayList<Layer> layers = layerGroups.get(group);
        if (layers != null) {
            for (Layer layer : layers) {
                layer.release();
            }
            layerGroups.remove(group);
        }
        currentLayers.remove(group);
    }

    /**
     * Frees every texture and forgets every layer.
     */
    public void release() {
        for (int i = 0; i < layerGroups.size(); i++) {
            for (Layer layer : layerGroups.valueAt(i)) {
                layer.release();
            }
        }
        layerGroups.clear();
        currentLayers.clear();
    }
}
