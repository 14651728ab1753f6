package cn.galnotia.draw.paint.deformation.deformationType;

import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.transform.warp.WarpSolver;
import cn.galnotia.draw.paint.transform.warp.WarpStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bends the picture smoothly through pins: the four corners and any point tapped on the picture.
 * Each point of the picture follows the pins near it (moving least squares, WarpSolver), so a
 * dragged pin pulls the picture around it and the other pins hold it.
 */
public class DistortionDeformation extends ImgDeformation {

    /** How fast a pin's pull fades with distance. */
    private static final float POWER = 1.0f;

    private final WarpStrategy warpStrategy = new WarpSolver();

    public DistortionDeformation(int layerIndex, HashMap<PtIconType, GlRenderTarget> icons, float iconRadius, LayerAction.DeformationParams params, Listener listener) {
        super(layerIndex, icons, iconRadius, params, listener);
    }

    @Override
    protected int outlineSteps() {
        return MESH_CELLS;
    }

    @Override
    protected PointDef mapPoint(float u, float v) {
        return warp(srcPoint(u, v));
    }

    private PointDef warp(PointDef src) {
        return warpStrategy.warp(src, srcPoints, points, POWER);
    }

    /**
     * The picture point that the warp now puts at target (found by fixed-point steps).
     */
    private PointDef unwarp(PointDef target) {
        PointDef src = new PointDef(target.x, target.y);
        for (int i = 0; i < 20; i++) {
            PointDef miss = target.offsetFrom(warp(src));
            src = src.plus(miss);
            if (Math.abs(miss.x) < 0.01f && Math.abs(miss.y) < 0.01f) {
                break;
            }
        }
        return src;
    }

    @Override
    protected ArrayList<PointDef> getHandles() {
        ArrayList<PointDef> handles = new ArrayList<>();
        if (icons != null) {
            handles.addAll(points);
        }
        return handles;
    }

    @Override
    protected void dragHandle(int handle, PointDef from, PointDef to) {
        PointDef p = points.get(handle);
        p.set(p.x + to.x - from.x, p.y + to.y - from.y);
    }

    /**
     * A tap on a pin of its own takes the pin away; a tap elsewhere on the picture sets a pin
     * there without moving anything.
     */
    @Override
    public void dispatchTouch(int x, int y, GlRenderTarget bitmapCross, GlRenderTarget bitmapTrans) {
        PointDef c = toCanvas(x, y);
        int hit = findHandle(c);
        if (hit >= 4) {
            points.remove(hit);
            srcPoints.remove(hit);
        } else if (hit < 0 && hitTest(x, y, false)) {
            srcPoints.add(unwarp(c));
            points.add(c);
        } else {
            return;
        }
        changed();
    }

    /**
     * The first four are the corners; each further one becomes a pin at that place.
     */
    @Override
    public void setMsgPoints(List<LayerAction.MsgPoint> msgPoints) {
        clearPoints();
        super.setMsgPoints(msgPoints);
        for (int i = 4; i < msgPoints.size(); i++) {
            PointDef p = new PointDef(msgPoints.get(i).getX(), msgPoints.get(i).getY());
            srcPoints.add(unwarp(p));
            points.add(p);
        }
        changed();
    }
}
