/*
 * Chooses one of four deformation strategies for a layer and forwards each touch, gesture, bounds
 * and point request to whichever is active. Each strategy is created lazily on its first
 * selection, cached in its own field and reused, and the icon targets, icon radius, layer index
 * and listener are handed to it at creation. setDeformationType keeps the type in params in step
 * with the chosen strategy and activates it. The constructor calls it with the type from params so
 * that a strategy is active before forwarding begins.
 */
package cn.galnotia.draw.paint.transform;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.deformation.deformationType.BasicDeformation;
import cn.galnotia.draw.paint.deformation.deformationType.DistortionDeformation;
import cn.galnotia.draw.paint.deformation.deformationType.FreeDeformation;
import cn.galnotia.draw.paint.deformation.deformationType.ImgDeformation;
import cn.galnotia.draw.paint.deformation.deformationType.ImgDeformation.PtIconType;
import cn.galnotia.draw.paint.deformation.deformationType.StandardDeformation;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.model.LayerAction.DeformationParams;
import cn.galnotia.draw.paint.model.LayerAction.PhotoDeformationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoDeformer {

    private DistortionDeformation distortionDeformer;
    private ImgDeformation.Listener listener;
    private FreeDeformation freeDeformer;
    private ImgDeformation activeDeformer;
    private DeformationParams params;
    private StandardDeformation standardDeformer;
    private BasicDeformation basicDeformer;
    private boolean showIcons;
    private PhotoDeformationType currentType;
    private int layerIndex;
    /**
     * Built only when showIcons is true; otherwise it stays null and iconRadius stays 0, and both
     * are still passed to every strategy.
     */
    private HashMap<PtIconType, GlRenderTarget> iconBitmaps;
    private float iconRadius;


    public PhotoDeformer(int layerIndex, DeformationParams params, boolean showIcons, ImgDeformation.Listener listener){
        this.layerIndex = layerIndex;
        this.showIcons = showIcons;
        this.listener = listener;

        if(showIcons){
            Resources resources = DrawApplication.getInstance().getResources();
            // 准备工具类图标
            GlRenderTarget bmpRotate = new GlRenderTarget(BitmapFactory.decodeResource(resources, R.drawable.canvas_rotate));
            GlRenderTarget bmpScale = new GlRenderTarget(BitmapFactory.decodeResource(resources, R.drawable.canvas_scale));
            GlRenderTarget bmpCommon = new GlRenderTarget(BitmapFactory.decodeResource(resources, R.drawable.canvas_common));
            iconBitmaps = new HashMap<>();
            // The three scale keys share one GlRenderTarget, so iconBitmaps.values() yields that
            // object three times.
            iconBitmaps.put(PtIconType.SCALE_TOP_LEFT, bmpScale);
            iconBitmaps.put(PtIconType.SCALE_TOP_RIGHT, bmpScale);
            iconBitmaps.put(PtIconType.SCALE_BOTTOM_RIGHT, bmpScale);
            iconBitmaps.put(PtIconType.ROTATE, bmpRotate);
            iconBitmaps.put(PtIconType.MOVE, bmpCommon);
            // 设置图标半径为scale图标的一半
            iconRadius = bmpScale.getWidth() / 2.0f;
        }
        //初始给种类给个无效值
        currentType = PhotoDeformationType.UNRECOGNIZED;
        // 设置变形类型
        this.params = params;
        // currentType starts as UNRECOGNIZED, so this first call passes the same-type check for
        // any other type and picks and activates a strategy.
        setDeformationType(params.getType());
    }

    public ArrayList<PointDef> getPoints(){
        return activeDeformer.getPoints();
    }

    /**
     * Releases each value in iconBitmaps; with icons off the map is null and nothing happens.
     */
    public void releaseIcons(){
        if(iconBitmaps != null && !iconBitmaps.isEmpty()){
            for(GlRenderTarget t : iconBitmaps.values()){
                t.release();
            }
        }
    }

    /**
     * 应用形变图片到纹理。
     */
    public void applyChanges() {
        // Strategy changes are only applied while icons are shown; with showIcons false this call
        // does nothing.
        if(showIcons)
            activeDeformer.applyChanges();
    }


    /**
     * 分发点击操作。
     */
    public void dispatchTouch(int x, int y, GlRenderTarget bitmapCross, GlRenderTarget bitmapTrans){
        activeDeformer.dispatchTouch(x, y, bitmapCross,bitmapTrans);
    }

    /**
     * 设置控制点对齐网格使能
     * @param snapEnabled 控制点对齐网格使能
     */
    public void setSnapEnabled(boolean snapEnabled) {
        activeDeformer.setSnapEnabled(snapEnabled);
    }

    /**
     * 触摸点判定量
     *
     * @return 触摸边界
     */
    public Rect getTouchBounds() {
        // Rect.union grows the Rect returned by getContentBounds in place so it also covers the
        // control bounds, and that same object is returned.
        Rect bounds = getContentBounds();
        bounds.union(getControlBounds());
        return bounds;
    }

    public Rect getControlBounds() {
        return activeDeformer.getControlBounds();
    }

    public Rect getContentBounds() {
        return activeDeformer.getContentBounds();
    }

    public DeformationParams getParams() {
        return params;
    }

    public boolean hitTest(float x, float y){
        // Always passes true as the third hitTest argument.
        return  activeDeformer.hitTest(x, y, true);
    }

    public void resetDeformer() {
        activeDeformer.reset();
    }

    public void clearPoints(){
        activeDeformer.clearPoints();
    }

    public void setMsgPoints(List<LayerAction.MsgPoint> msgPoints){
        activeDeformer.setMsgPoints(msgPoints);
    }

    public void setDeformationType(PhotoDeformationType type){
        // Choosing the current type again returns at once, without rebuilding params or calling
        // activate.
        if(currentType == type){
            return;
        }
        currentType = type;
        // 更新参数中的变形类型
        params = params.toBuilder().setType(currentType).build();
        if (type == PhotoDeformationType.Standard) {
            if(standardDeformer == null){
                standardDeformer = new StandardDeformation(layerIndex, iconBitmaps, iconRadius, params, listener);
            }
            activeDeformer = standardDeformer;
        } else if (type == PhotoDeformationType.Free) {
            if(freeDeformer == null){
                freeDeformer = new FreeDeformation(layerIndex, iconBitmaps, iconRadius, params, listener);
            }
            activeDeformer = freeDeformer;
        } else if (type == PhotoDeformationType.Distortion) {
            if(distortionDeformer == null){
                distortionDeformer = new DistortionDeformation(layerIndex, iconBitmaps, iconRadius, params, listener);
            }
            activeDeformer = distortionDeformer;
        } else {
            if(basicDeformer == null){
                basicDeformer = new BasicDeformation(layerIndex, iconBitmaps, iconRadius, params, listener);
            }
            activeDeformer = basicDeformer;
        }
        // activate runs on every switch, including when a cached strategy is reused.
        activeDeformer.activate();
    }

    /**
     * This and the gesture methods below pass their arguments unchanged to the active strategy.
     */
    public void pressAt(float x, float y) {
        activeDeformer.pressAt(x, y);
    }

    public void dragBy(float deltaX, float deltaY, float x, float y) {
        activeDeformer.dragBy(deltaX, deltaY, x, y);
    }

    public void releaseAt(float x, float y) {
        activeDeformer.releaseAt(x, y);
    }

    public void finishGesture() {
        activeDeformer.finishGesture();
    }

    public void pinchAt(float deltaScale, float deltaAngle, float x, float y) {
        activeDeformer.pinchAt(deltaScale, deltaAngle, x, y);
    }

    public void cancelGesture() {
        activeDeformer.cancelGesture();
    }
}
