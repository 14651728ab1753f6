package cn.galnotia.draw.paint.layer;

import android.graphics.Rect;

import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.model.DrawModel;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One layer of the canvas: its texture, drawn through a LayerRenderer, and its saved state
 * (name, number, id, opacity, visibility, lock, blend mode, clip mask) kept in a LayerInfo builder.
 */
public class Layer {

    private LayerRenderer renderer;
    private final DrawModel.LayerInfo.Builder info;

    /**
     * A new, empty, visible and opaque layer.
     */
    public Layer(LayerRenderer renderer, int layerId, int layerNo, String name) {
        this(renderer, DrawModel.LayerInfo.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setLayerId(layerId)
                .setLayerNo(layerNo)
                .setName(name == null ? "" : name)
                .setOpacity(1.0f)
                .setVisible(true)
                .setBlendMode(DrawModel.LayerInfo.BlendMode.NORMAL)
                .setClipMaskType(DrawModel.LayerInfo.ClipMaskType.NO_MASK));
    }

    /**
     * A layer restored from its saved state (DrawData.mp_layers).
     */
    public Layer(LayerRenderer renderer, DrawModel.LayerInfo.Builder info) {
        this.renderer = renderer;
        this.info = info;
        if (info.getId().isEmpty()) {
            info.setId(UUID.randomUUID().toString());
        }
        if (renderer != null) {
            renderer.setBlendMode(info.getBlendMode());
        }
    }

    public LayerRenderer getRenderer() {
        return renderer;
    }

    public DrawModel.LayerInfo.Builder getInfo() {
        return info;
    }

    /**
     * The saved state of this layer.
     */
    public DrawModel.LayerInfo toLayerData() {
        return info.build();
    }

    /**
     * Stable unique id (key of the GIF frames' layer map, list item id).
     */
    public String getId() {
        return info.getId();
    }

    /**
     * Number of the layer in its manager (DrawData.active_layer).
     */
    public int getLayerId() {
        return info.getLayerId();
    }

    /**
     * Opacity 0..1.
     */
    public float getOpacity() {
        return info.getOpacity();
    }

    public void setOpacity(float opacity) {
        if (opacity < 0.0f) {
            opacity = 0.0f;
        } else if (opacity > 1.0f) {
            opacity = 1.0f;
        }
        info.setOpacity(opacity);
    }

    public boolean isVisible() {
        return info.getVisible();
    }

    public void setVisible(boolean visible) {
        info.setVisible(visible);
    }

    public boolean isLocked() {
        return info.getLocked();
    }

    public void setLocked(boolean locked) {
        info.setLocked(locked);
    }

    public DrawModel.LayerInfo.BlendMode getBlendMode() {
        return info.getBlendMode();
    }

    public void setBlendMode(DrawModel.LayerInfo.BlendMode blendMode) {
        info.setBlendMode(blendMode);
        if (renderer != null) {
            renderer.setBlendMode(blendMode);
        }
    }

    public DrawModel.LayerInfo.ClipMaskType getClipMaskType() {
        return info.getClipMaskType();
    }

    public void setClipMaskType(DrawModel.LayerInfo.ClipMaskType clipMaskType) {
        info.setClipMaskType(clipMaskType);
    }

    /**
     * True once the layer's texture exists.
     */
    public boolean isReady() {
        if (renderer == null) {
            return false;
        }
        GlRenderTarget target = renderer.getTarget();
        return target != null && !target.isTextureDeleted() && target.isTextureReady();
    }

    public int getTextureId() {
        return renderer.getTextureId();
    }

    public int getWidth() {
        return renderer.getWidth();
    }

    public int getHeight() {
        return renderer.getHeight();
    }

    /**
     * RGBA bytes of the bounds region of this layer, drawn through the scratch renderer.
     */
    public byte[] readPixels(Rect bounds, ByteBuffer buffer, LayerRenderer scratch) {
        return renderer.readRegionTo(bounds, buffer, scratch);
    }

    /**
     * A width x height ARGB thumbnail of this layer (GL thread).
     */
    public int[] getPreviewPixels(int width, int height, int mode) {
        return renderer.readIntPixels(width, height, mode);
    }

    /**
     * Frees the texture. The layer is not ready afterwards.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
        }
    }
}
