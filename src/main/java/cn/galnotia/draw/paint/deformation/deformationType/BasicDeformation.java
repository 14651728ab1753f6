package cn.galnotia.draw.paint.deformation.deformationType;

import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Moves, scales and turns the picture as a whole: one finger drags it, two fingers pinch and
 * turn it. The picture stays a rectangle (an affine map of the placed one).
 */
public class BasicDeformation extends ImgDeformation {

    public BasicDeformation(int layerIndex, HashMap<PtIconType, GlRenderTarget> icons, float iconRadius, LayerAction.DeformationParams params, Listener listener) {
        super(layerIndex, icons, iconRadius, params, listener);
    }

    @Override
    protected PointDef mapPoint(float u, float v) {
        return affine(points, u, v);
    }

    @Override
    protected ArrayList<PointDef> getHandles() {
        return new ArrayList<>();
    }

    @Override
    protected void dragHandle(int handle, PointDef from, PointDef to) {
    }
}
