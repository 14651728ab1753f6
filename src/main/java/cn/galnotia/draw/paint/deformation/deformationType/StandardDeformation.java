package cn.galnotia.draw.paint.deformation.deformationType;

import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The basic transform with handles: the three scale corners stretch the picture along its own
 * sides with the opposite corner fixed, the rotate handle (bottom left corner) turns it around
 * its centre, the move handle (centre) drags it. Only handles with an icon are shown.
 */
public class StandardDeformation extends BasicDeformation {

    private static final PtIconType[] ORDER = {PtIconType.SCALE_TOP_LEFT, PtIconType.SCALE_TOP_RIGHT,
            PtIconType.SCALE_BOTTOM_RIGHT, PtIconType.ROTATE, PtIconType.MOVE};

    private final ArrayList<PtIconType> handleTypes = new ArrayList<>();

    public StandardDeformation(int layerIndex, HashMap<PtIconType, GlRenderTarget> icons, float iconRadius, LayerAction.DeformationParams params, Listener listener) {
        super(layerIndex, icons, iconRadius, params, listener);
        if (icons != null) {
            for (PtIconType type : ORDER) {
                if (icons.containsKey(type)) {
                    handleTypes.add(type);
                }
            }
        }
    }

    private PointDef center() {
        return affine(points, 0.5f, 0.5f);
    }

    @Override
    protected ArrayList<PointDef> getHandles() {
        ArrayList<PointDef> handles = new ArrayList<>();
        for (PtIconType type : handleTypes) {
            // corners 0, 1, 2 scale; corner 3 turns; the centre moves
            handles.add(type == PtIconType.MOVE ? center() : points.get(type.ordinal()));
        }
        return handles;
    }

    @Override
    protected void dragHandle(int handle, PointDef from, PointDef to) {
        PtIconType type = handleTypes.get(handle);
        if (type == PtIconType.MOVE) {
            transformAll(from, 1.0f, 0, to.x - from.x, to.y - from.y);
        } else if (type == PtIconType.ROTATE) {
            PointDef c = center();
            double angle = Math.atan2(to.y - c.y, to.x - c.x) - Math.atan2(from.y - c.y, from.x - c.x);
            transformAll(c, 1.0f, (float) angle, 0, 0);
        } else {
            stretch(type.ordinal(), to);
        }
    }

    /**
     * Corner k goes towards target along the picture's sides; the opposite corner stays.
     */
    private void stretch(int k, PointDef target) {
        int o = (k + 2) % 4;
        PointDef p0 = points.get(0);
        PointDef ex = unit(points.get(1).offsetFrom(p0));
        PointDef ey = unit(points.get(3).offsetFrom(p0));
        PointDef fixed = points.get(o);
        PointDef before = points.get(k).offsetFrom(fixed);
        PointDef d = target.offsetFrom(fixed);
        float sx = Math.signum(before.dot(ex));
        float sy = Math.signum(before.dot(ey));
        float w = Math.max(1.0f, d.dot(ex) * sx);
        float h = Math.max(1.0f, d.dot(ey) * sy);
        // corner offsets from the top left corner, in side units
        float[][] offsets = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        PointDef topLeft = fixed.plus(ex.scale(-offsets[o][0] * w)).plus(ey.scale(-offsets[o][1] * h));
        for (int i = 0; i < 4; i++) {
            PointDef p = topLeft.plus(ex.scale(offsets[i][0] * w)).plus(ey.scale(offsets[i][1] * h));
            points.get(i).set(p.x, p.y);
        }
    }

    private static PointDef unit(PointDef v) {
        float len = (float) Math.hypot(v.x, v.y);
        return len == 0 ? new PointDef(1, 0) : v.scale(1.0f / len);
    }
}
