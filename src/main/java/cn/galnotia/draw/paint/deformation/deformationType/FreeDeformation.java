/*
 * Draws the picture in perspective onto four freely dragged corners: mapPoint builds the
 * projective map that takes the unit square's corners to points 0, 1, 2 and 3, and falls back to
 * bilinear blending when that map is degenerate or its divisor is not positive over the square.
 * Only those four corners are handles, and a drag shifts one of them by the finger's motion.
 */
package cn.galnotia.draw.paint.deformation.deformationType;

import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each corner moves on its own; the picture follows in perspective (the projective map of the
 * unit square onto the four corners; bilinear where the corners make no convex quad).
 */
public class FreeDeformation extends ImgDeformation {

    public FreeDeformation(int layerIndex, HashMap<PtIconType, GlRenderTarget> icons, float iconRadius, LayerAction.DeformationParams params, Listener listener) {
        super(layerIndex, icons, iconRadius, params, listener);
    }

    @Override
    protected PointDef mapPoint(float u, float v) {
        PointDef p0 = points.get(0), p1 = points.get(1), p2 = points.get(2), p3 = points.get(3);
        // dx3 and dy3 are both zero exactly when the corners form a parallelogram; then g and h
        // stay 0 and the map is affine. Example: corners (0,0), (10,0), (10,10), (0,10) give w = 1
        // and the point (10u, 10v).
        float dx1 = p1.x - p2.x, dx2 = p3.x - p2.x, dx3 = p0.x - p1.x + p2.x - p3.x;
        float dy1 = p1.y - p2.y, dy2 = p3.y - p2.y, dy3 = p0.y - p1.y + p2.y - p3.y;
        float g = 0, h = 0;
        float den = dx1 * dy2 - dx2 * dy1;
        if (dx3 != 0 || dy3 != 0) {
            // A near-zero den leaves g and h undefined, so the quad is blended instead.
            if (Math.abs(den) < 1e-6f) {
                return bilinear(u, v);
            }
            g = (dx3 * dy2 - dx2 * dy3) / den;
            h = (dx1 * dy3 - dx3 * dy1) / den;
        }
        // the divisor must stay positive over the square, so at its corners
        if (g + 1 <= 0 || h + 1 <= 0 || g + h + 1 <= 0) {
            return bilinear(u, v);
        }
        float w = g * u + h * v + 1;
        float a = p1.x - p0.x + g * p1.x, b = p3.x - p0.x + h * p3.x;
        float d = p1.y - p0.y + g * p1.y, e = p3.y - p0.y + h * p3.y;
        return new PointDef((a * u + b * v + p0.x) / w, (d * u + e * v + p0.y) / w);
    }

    /**
     * At u = v = 0.5 each corner weighs a quarter, giving their average.
     */
    private PointDef bilinear(float u, float v) {
        PointDef p0 = points.get(0), p1 = points.get(1), p2 = points.get(2), p3 = points.get(3);
        float x = (1 - u) * (1 - v) * p0.x + u * (1 - v) * p1.x + u * v * p2.x + (1 - u) * v * p3.x;
        float y = (1 - u) * (1 - v) * p0.y + u * (1 - v) * p1.y + u * v * p2.y + (1 - u) * v * p3.y;
        return new PointDef(x, y);
    }

    /**
     * Without icons there are no handles, so findHandle never hits and only whole-picture gestures
     * act.
     */
    @Override
    protected ArrayList<PointDef> getHandles() {
        ArrayList<PointDef> handles = new ArrayList<>();
        if (icons != null) {
            handles.addAll(points.subList(0, 4));
        }
        return handles;
    }

    @Override
    protected void dragHandle(int handle, PointDef from, PointDef to) {
        PointDef p = points.get(handle);
        p.set(p.x + to.x - from.x, p.y + to.y - from.y);
    }
}
