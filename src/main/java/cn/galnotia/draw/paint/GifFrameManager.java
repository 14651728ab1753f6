/*
 * Keeps the frames of a GIF animation for one layer group inside a single GifAllFrameData builder,
 * which also holds the frame rate and the selected frame id. Each frame stores its own id, a
 * background flag and a map from layer id to visibility and opacity. addFrame inserts a new frame
 * after a given frame, taking its layer map from the caller, from the selected frame, or from the
 * live layers of the group. removeFrame deletes a frame and moves the selection to a neighbour. A
 * modified flag is kept for callers, but only clear and setModified change it.
 */
package cn.galnotia.draw.paint;

import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.model.DrawModel.GifAllFrameData;
import cn.galnotia.draw.paint.model.DrawModel.GifFrameData;
import cn.galnotia.draw.paint.model.DrawModel.VisLayerInfo;

import java.util.List;
import java.util.Map;

public class GifFrameManager {
    private LayerManager layerManager;
    private int layerGroupId;
    /**
     * Holds all frame data and the selection; setAnimationData swaps it out wholesale, and
     * getAnimationData exposes it for direct edits.
     */
    private GifAllFrameData.Builder animationData;
    private boolean modified = false;
    private FrameListener listener;

    public GifFrameManager(LayerManager layerManager, int layerGroupId) {
        this.layerManager = layerManager;
        this.layerGroupId = layerGroupId;
        // New managers start with a frame rate of 10 and no frames.
        animationData = GifAllFrameData.newBuilder().setFrameRate(10);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * 添加一个帧
     *
     * @param frameIndex        插入位置之前的帧id，-1表示当前选中的帧
     * @param frameId           新添加的帧id，-1表示自动分配
     * @param visLayerColorInfo 各图层的可见性与不透明度信息，为null时从图层或已有帧生成
     * @param bgVisible         是否显示背景
     * @return 返回被选中的帧，添加成功的帧
     */
    public AddedFrame addFrame(int frameIndex, int frameId, Map<String, VisLayerInfo> visLayerColorInfo, boolean bgVisible) {
        AddedFrame res = new AddedFrame();
        // Neither the selected frame id nor the modified flag is changed by adding a frame; the
        // caller decides whether to select the new one.
        int sel_frame_id = animationData.getSelFrameId();
        if (frameIndex == -1)
            frameIndex = sel_frame_id;
        res.selectedId = frameIndex;

        // The new frame goes right after the frame whose id is frameIndex; if no frame has that
        // id, index stays 0 and the frame is inserted first. The loop does not stop early, so if
        // ids repeated, the last match would win.
        List<GifFrameData.Builder> fs = getFrameBuilders();
        int index = 0;
        for (int i = 0; i < fs.size(); i++) {
            if (fs.get(i).getId() == frameIndex)
                index = i + 1;
        }

        // Automatic ids are one more than the largest existing id, starting at 1: with frames 1
        // and 3 the new id is 4, and with no frames it is 1.
        if (frameId == -1) {
            frameId = 1;
            for (GifFrameData.Builder f : fs) {
                if (f.getId() >= frameId)
                    frameId = f.getId() + 1;
            }
        }
        res.frameId = frameId;
        GifFrameData.Builder frame = GifFrameData.newBuilder();
        frame.setId(frameId);
        frame.setBgVisible(bgVisible);
        res.frame = frame;
        if (visLayerColorInfo == null) {
            // An id of 0 or less means no frame to copy from, so the map is built from the group's
            // layers instead. Layers that are hidden at full opacity are left out, so the map
            // records only visible layers and hidden layers whose opacity is not 1.
            if (frameIndex <= 0) {
                for (Layer layer : layerManager.getLayersByGroup(layerGroupId)) {
                    if (!layer.isVisible() && layer.getOpacity() == 1f)
                        continue;

                    VisLayerInfo.Builder info = VisLayerInfo.newBuilder()
                            .setOpacity(layer.getOpacity())
                            .setVisible(layer.isVisible());
                    frame.putAllVisLayersInfo(layer.getId(), info.build());
                }
            } else {
                // 复制选中帧的图层信息
                for (GifFrameData f : animationData.getDatasList()) {
                    // If no frame has the id frameIndex, nothing is copied and the new frame
                    // starts with an empty layer map.
                    if (f.getId() == frameIndex)
                        frame.putAllAllVisLayersInfo(f.getAllVisLayersInfoMap());
                }
            }
        } else {
            frame.putAllAllVisLayersInfo(visLayerColorInfo);
        }

        // Inserting at index shifts later frames one place towards the end.
        animationData.addDatas(index, frame);
        return res;
    }

    /**
     * Resets the selection to 0 and the modified flag, then tells the listener if one is set.
     */
    public void clear() {
        animationData.setSelFrameId(0);
        animationData.clearDatas();
        modified = false;
        if (listener != null) {
            listener.onCleared();
        }
    }

    /**
     * Returns null when no frame has the given id, and in that case the selection is left alone.
     * removedFrame is taken before the frame is removed from the list.
     */
    public RemovedFrame removeFrame(int frameId) {
        RemovedFrame rm = null;
        List<GifFrameData.Builder> fs = getFrameBuilders();
        int index = -1;
        for (int i = 0; i < fs.size(); i++) {
            if (fs.get(i).getId() == frameId) {
                index = i;
                rm = new RemovedFrame();
                rm.removedFrame = animationData.getDatasBuilder(index);
                animationData.removeDatas(index);
                break;
            }
        }

        // fs is the builder list of animationData and is read after the removal. When the first
        // frame was removed, the new first frame is selected, or 0 if none is left. Otherwise the
        // previous frame is selected: with frames 1, 2 and 3, removing 2 selects 1.
        if (index == 0) {
            rm.selectedId = 0;
            if (fs.size() > 0) {
                rm.selectedFrame = fs.get(0);
                animationData.setSelFrameId(fs.get(0).getId());
                rm.selectedId = animationData.getSelFrameId();
            } else {
                animationData.setSelFrameId(0);
            }
        } else if (index > 0) {
            rm.selectedFrame = fs.get(index - 1);
            animationData.setSelFrameId(fs.get(index - 1).getId());
            rm.selectedId = animationData.getSelFrameId();
        }
        return rm;
    }

    public List<GifFrameData.Builder> getFrameBuilders() {
        return animationData.getDatasBuilderList();
    }

    public GifAllFrameData.Builder getAnimationData() {
        return animationData;
    }

    public int getFrameRate() {
        return animationData.getFrameRate();
    }

    public FrameListener getListener() {
        return listener;
    }

    public int getSelectedFrameId() {
        return animationData.getSelFrameId();
    }

    public void setAnimationData(GifAllFrameData.Builder animationData) {
        this.animationData = animationData;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setSelectedFrameId(int selectedId) {
        this.animationData.setSelFrameId(selectedId);
    }

    /**
     * 用给定的图层信息替换指定帧的数据
     */
    public boolean updateFrameLayers(int frameId, Map<String, VisLayerInfo> visLayerInfoMap) {
        // Only the first frame with a matching id is changed; its old layer map is cleared before
        // the new one is copied in, and false is returned if no frame matches.
        List<GifFrameData.Builder> fs = getFrameBuilders();
        for (GifFrameData.Builder f : fs) {
            if (f.getId() == frameId) {
                f.clearAllVisLayersInfo().putAllAllVisLayersInfo(visLayerInfoMap);
                return true;
            }
        }
        return false;
    }

    /**
     * Result of addFrame: the new frame builder, its id, and the frame id the insertion was
     * resolved against.
     */
    public static class AddedFrame {
        public GifFrameData.Builder frame;
        public int frameId;
        public int selectedId;
    }

    /**
     * Result of removeFrame: the removed frame, plus the frame now selected and its id;
     * selectedFrame stays null when no frames remain.
     */
    public static class RemovedFrame {
        public int selectedId;
        public GifFrameData.Builder removedFrame;
        public GifFrameData.Builder selectedFrame;
    }

    public interface FrameListener {
        void onFrameChanged(int frameId);

        void onChanged();

        void onCleared();
    }
}
