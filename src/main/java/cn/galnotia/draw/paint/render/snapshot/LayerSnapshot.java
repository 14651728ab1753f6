/*
 * Captures one layer's drawing state over a rectangle so it can be read out as RGBA bytes. A
 * snapshot is built either from a Layer, copying its size, clip-mask kind, opacity, visibility and
 * lock flag, or through create for a canvas background that has no layer and a single fill color.
 * renderPixels then either asks the layer for its pixels within bounds and clipBuffer, or fills
 * the whole area with that color.
 */
package cn.galnotia.draw.paint.render.snapshot;

import android.graphics.Rect;

import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.utils.ColorUtil;
import cn.galnotia.draw.utils.ResourceHelper;

import java.nio.ByteBuffer;

public class LayerSnapshot {

     /**
      * Held by reference; width and height are copied from it once when the snapshot is built, so
      * later edits to this Rect change what renderPixels reads but not getWidth or getHeight.
      */
     private Rect bounds;
     ByteBuffer  pixelBuffer;
     Layer layer;
     private ByteBuffer clipBuffer;
     private int fillColor;
     private int height;
     private int width;
     private int offsetX = 0;
     private int offsetY = 0;
     private String layerName;
     /**
      * Background snapshots keep 0xFF, full opacity; layer snapshots replace it with a value
      * scaled from the layer.
      */
     private int opacity = 0xFF;
     boolean locked = false;
     boolean visible = true;
     boolean selected = false;
     private boolean clipMasked;
     boolean reversed = false;
     boolean rotated = false;

     private LayerSnapshot(){

     }

    public static LayerSnapshot create(Rect bounds,int backgroundColor)
    {
        LayerSnapshot layer = new LayerSnapshot();
        layer.bounds = bounds;
        layer.setHeight(bounds.height());
        layer.setWidth(bounds.width());
        layer.setLayerName(ResourceHelper.getString(R.string.canvas_bg));
        layer.fillColor = backgroundColor;
        return layer;
    }

    public int getWidth() {
        return width;
    }

    public int getOpacity() {
        return opacity;
    }

    public DrawModel.LayerInfo.BlendMode getBlendMode() {
         return layer == null ? DrawModel.LayerInfo.BlendMode.NORMAL: layer.getBlendMode();
    }

    public int getHeight() {
        return height;
    }

    public int getInsetWidth(){
         return getWidth() - getOffsetX();
    }

    public ByteBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public String getLayerName() {
        return layerName;
    }

    /**
     * With a layer, the pixels come from Layer.readPixels for bounds and clipBuffer; otherwise a
     * width*height*4 array is filled, four bytes per pixel in the order ColorUtil.toRgbaBytes
     * gives them.
     */
    public byte[] renderPixels(LayerRenderer renderer) {
         if(layer != null)
             return layer.readPixels(bounds,clipBuffer,renderer);

        // 无图层时用背景色填满整块区域
        int pixelCount = width * height;
        byte[] pixels = new byte[pixelCount * 4];
        byte[] colorBytes = ColorUtil.toRgbaBytes(fillColor);

        // For a 2x3 area, pixelCount is 6 and the array holds 24 bytes; pixel i takes bytes 4i to
        // 4i+3, so pixel 5 writes indexes 20 to 23. Zero width or height yields an empty array.
        for (int i = 0; i < pixelCount; i++) {
            pixels[i * 4] = colorBytes[0];
            pixels[i * 4 + 1] = colorBytes[1];
            pixels[i * 4 + 2] = colorBytes[2];
            pixels[i * 4 + 3] = colorBytes[3];
        }
        return pixels;
    }


    public int getOffsetX() {
        return offsetX;
    }

    public int getInsetHeight(){
         return getHeight() - getOffsetY();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isClipMasked() {
        return clipMasked;
    }

    public boolean isRotated() {
        return rotated;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public void setPixelBuffer(ByteBuffer pixelBuffer) {
        this.pixelBuffer = pixelBuffer;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * layer must not be null, since its clip-mask type, opacity and flags are read here; selected,
     * reversed and rotated keep their false defaults.
     */
    public LayerSnapshot(Layer layer,Rect bounds,ByteBuffer clipBuffer) {
        this.layer = layer;
        this.bounds = bounds;
        this.clipBuffer = clipBuffer;
        this.width = bounds.width();
        this.height = bounds.height();
        this.clipMasked = layer.getClipMaskType() == DrawModel.LayerInfo.ClipMaskType.MASK_MIDDLE ||
                layer.getClipMaskType() == DrawModel.LayerInfo.ClipMaskType.MASK_TOP;
        // Scales the layer's opacity by 255 and truncates: 0.5 gives (int) 127.5 = 127, and 1.0
        // gives 255.
        this.opacity = (int) (this.layer.getOpacity() * 255.0F);
        this.visible = this.layer.isVisible();
        this.locked = this.layer.isLocked();
    }
}
