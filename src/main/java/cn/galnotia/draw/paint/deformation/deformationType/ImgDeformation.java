package cn.galnotia.draw.paint.deformation.deformationType;

import android.graphics.Color;
import android.graphics.Rect;

import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.utils.CanvasCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One way of deforming a placed picture. The picture is the rectangle given by the four corner
 * points of the params (top left, top right, bottom right, bottom left, in canvas pixels; with
 * none, the whole canvas). The control points start there and the gestures move them; each kind
 * says where a point (u, v) of the picture (0..1 both ways) lands.
 * <p>
 * Touch positions are window pixels, like the touches of the drawing screen; points and bounds
 * are canvas pixels.
 */
public abstract class ImgDeformation {

    /**
     * The handle pictures of the standard transform.
     */
    public enum PtIconType {
        SCALE_TOP_LEFT,
        SCALE_TOP_RIGHT,
        SCALE_BOTTOM_RIGHT,
        ROTATE,
        MOVE
    }

    /**
     * The owner of the placement (the drawing screen's view).
     */
    public interface Listener {
        /**
         * The picture being placed, as it came in.
         */
        GlRenderTarget getPlacedPicture();

        /**
         * The layer the picture is placed on.
         */
        LayerRenderer getLayerRenderer(int layerIndex);

        /**
         * The control points moved: the owner shows the picture again.
         */
        void onDeformationChanged();
    }

    /** Nothing is under the finger. */
    protected static final int NONE = -2;
    /** The picture itself is under the finger: it moves as a whole. */
    protected static final int WHOLE = -1;
    /** Cells per side of the mesh the picture is drawn through. */
    protected static final int MESH_CELLS = 16;

    protected final int layerIndex;
    protected final HashMap<PtIconType, GlRenderTarget> icons;
    protected final float iconRadius;
    protected final LayerAction.DeformationParams params;
    protected final Listener listener;

    /** The picture's corners before any change. */
    protected final ArrayList<PointDef> srcCorners = new ArrayList<>();
    /** Where each control point started; the first four are the corners. */
    protected final ArrayList<PointDef> srcPoints = new ArrayList<>();
    /** Where each control point is now. */
    protected final ArrayList<PointDef> points = new ArrayList<>();

    private final ArrayList<PointDef> gestureStart = new ArrayList<>();
    private final ArrayList<PointDef> unsnapped = new ArrayList<>();
    private boolean activated = false;
    protected boolean snapEnabled = false;
    protected int pressed = NONE;

    public ImgDeformation(int layerIndex, HashMap<PtIconType, GlRenderTarget> icons, float iconRadius, LayerAction.DeformationParams params, Listener listener) {
        this.layerIndex = layerIndex;
        this.icons = icons;
        this.iconRadius = iconRadius;
        this.params = params;
        this.listener = listener;
    }

    /**
     * Where the point (u, v) of the picture lands now.
     */
    protected abstract PointDef mapPoint(float u, float v);

    /**
     * The handles that can be dragged, in canvas pixels; their index is what dragHandle gets.
     */
    protected abstract ArrayList<PointDef> getHandles();

    /**
     * Moves handle by the finger going from -> to.
     */
    protected abstract void dragHandle(int handle, PointDef from, PointDef to);

    /**
     * Samples per edge of the outline; straight edges need one.
     */
    protected int outlineSteps() {
        return 1;
    }

    /**
     * Called each time the kind becomes the active one. The first time it takes the placement
     * from the params; later it keeps what was done with it before.
     */
    public void activate() {
        if (activated) {
            return;
        }
        activated = true;
        srcCorners.clear();
        List<LayerAction.MsgPoint> placed = params.getPointsList();
        if (placed.size() >= 4) {
            for (int i = 0; i < 4; i++) {
                srcCorners.add(new PointDef(placed.get(i).getX(), placed.get(i).getY()));
            }
        } else {
            CanvasCore core = CommonHelper.getPaintHelper();
            float w = core.getCanvasWidth();
            float h = core.getCanvasHeight();
            srcCorners.add(new PointDef(0, 0));
            srcCorners.add(new PointDef(w, 0));
            srcCorners.add(new PointDef(w, h));
            srcCorners.add(new PointDef(0, h));
        }
        reset();
    }

    public ArrayList<PointDef> getPoints() {
        return points;
    }

    /**
     * Back to the picture as it was placed.
     */
    public void reset() {
        srcPoints.clear();
        points.clear();
        for (PointDef p : srcCorners) {
            srcPoints.add(new PointDef(p.x, p.y));
            points.add(new PointDef(p.x, p.y));
        }
        changed();
    }

    /**
     * Drops the control points beyond the four corners.
     */
    public void clearPoints() {
        while (points.size() > 4) {
            points.remove(points.size() - 1);
            srcPoints.remove(srcPoints.size() - 1);
        }
        changed();
    }

    /**
     * Moves the control points to the recorded ones, given in getPoints order.
     */
    public void setMsgPoints(List<LayerAction.MsgPoint> msgPoints) {
        for (int i = 0; i < msgPoints.size() && i < points.size(); i++) {
            points.set(i, new PointDef(msgPoints.get(i).getX(), msgPoints.get(i).getY()));
        }
        changed();
    }

    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    /**
     * A tap. Only the distortion does something with it.
     */
    public void dispatchTouch(int x, int y, GlRenderTarget bitmapCross, GlRenderTarget bitmapTrans) {
    }

    /**
     * Draws the picture through the current deformation onto its layer, replacing what the
     * layer held. GL thread.
     */
    public void applyChanges() {
        if (listener == null) {
            return;
        }
        GlRenderTarget picture = listener.getPlacedPicture();
        LayerRenderer layer = listener.getLayerRenderer(layerIndex);
        if (picture == null || layer == null) {
            return;
        }
        int n = MESH_CELLS;
        PointDef[] grid = new PointDef[(n + 1) * (n + 1)];
        for (int j = 0; j <= n; j++) {
            for (int i = 0; i <= n; i++) {
                grid[j * (n + 1) + i] = mapPoint(i * 1.0f / n, j * 1.0f / n);
            }
        }
        CommonHelper.getPaintHelper().setCanvasSize(layer.getWidth(), layer.getHeight(), true);
        layer.clearTo(Color.TRANSPARENT);
        FloatBuffer vertices = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer texCoords = ByteBuffer.allocateDirect(6 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                PointDef tl = grid[j * (n + 1) + i];
                PointDef tr = grid[j * (n + 1) + i + 1];
                PointDef bl = grid[(j + 1) * (n + 1) + i];
                PointDef br = grid[(j + 1) * (n + 1) + i + 1];
                float u0 = i * 1.0f / n, u1 = (i + 1) * 1.0f / n;
                float v0 = j * 1.0f / n, v1 = (j + 1) * 1.0f / n;
                // two triangles in the order of the canvas quad: tl, bl, tr, tr, bl, br
                vertices.position(0);
                vertices.put(new float[]{tl.x, tl.y, 0, bl.x, bl.y, 0, tr.x, tr.y, 0, tr.x, tr.y, 0, bl.x, bl.y, 0, br.x, br.y, 0});
                vertices.position(0);
                texCoords.position(0);
                texCoords.put(new float[]{u0, v0, u0, v1, u1, v0, u1, v0, u0, v1, u1, v1});
                texCoords.position(0);
                layer.blitBuffers(picture, 1.0f, true, PaintView.BlitType.NORMAL, 0, vertices, texCoords);
            }
        }
    }

    /**
     * The outline of the deformed picture, clockwise from the top left corner.
     */
    protected ArrayList<PointDef> outline() {
        int steps = outlineSteps();
        ArrayList<PointDef> out = new ArrayList<>();
        for (int i = 0; i < steps; i++) out.add(mapPoint(i * 1.0f / steps, 0));
        for (int i = 0; i < steps; i++) out.add(mapPoint(1, i * 1.0f / steps));
        for (int i = steps; i > 0; i--) out.add(mapPoint(i * 1.0f / steps, 1));
        for (int i = steps; i > 0; i--) out.add(mapPoint(0, i * 1.0f / steps));
        return out;
    }

    /**
     * The canvas pixels the deformed picture covers.
     */
    public Rect getContentBounds() {
        return boundsOf(outline(), 0);
    }

    /**
     * The canvas pixels the handles cover; empty without handles.
     */
    public Rect getControlBounds() {
        ArrayList<PointDef> handles = getHandles();
        if (handles.isEmpty()) {
            return new Rect();
        }
        return boundsOf(handles, touchRadius());
    }

    /**
     * Whether the window point x, y is on the picture or, with withHandles, on a handle.
     */
    public boolean hitTest(float x, float y, boolean withHandles) {
        PointDef c = toCanvas(x, y);
        if (withHandles && findHandle(c) >= 0) {
            return true;
        }
        return contains(outline(), c);
    }

    public void pressAt(float x, float y) {
        gestureStart.clear();
        gestureStart.addAll(copy(points));
        unsnapped.clear();
        PointDef c = toCanvas(x, y);
        pressed = findHandle(c);
        if (pressed == NONE && contains(outline(), c)) {
            pressed = WHOLE;
        }
    }

    /**
     * The finger moved by deltaX, deltaY to x, y (window pixels).
     */
    public void dragBy(float deltaX, float deltaY, float x, float y) {
        if (pressed == NONE) {
            return;
        }
        PointDef from = toCanvas(x - deltaX, y - deltaY);
        PointDef to = toCanvas(x, y);
        if (snapEnabled && unsnapped.size() == points.size()) {
            for (int i = 0; i < points.size(); i++) {
                points.get(i).set(unsnapped.get(i).x, unsnapped.get(i).y);
            }
        }
        if (pressed == WHOLE) {
            transformAll(from, 1.0f, 0, to.x - from.x, to.y - from.y);
        } else {
            dragHandle(pressed, from, to);
        }
        if (snapEnabled) {
            unsnapped.clear();
            unsnapped.addAll(copy(points));
            for (PointDef p : points) {
                p.set(Math.round(p.x), Math.round(p.y));
            }
        }
        changed();
    }

    public void releaseAt(float x, float y) {
        pressed = NONE;
    }

    public void finishGesture() {
        pressed = NONE;
        gestureStart.clear();
    }

    /**
     * Two fingers: scales by deltaScale and turns by deltaAngle degrees around the window point
     * x, y.
     */
    public void pinchAt(float deltaScale, float deltaAngle, float x, float y) {
        if (gestureStart.isEmpty()) {
            gestureStart.addAll(copy(points));
        }
        pressed = NONE;
        transformAll(toCanvas(x, y), deltaScale, (float) Math.toRadians(deltaAngle), 0, 0);
        changed();
    }

    /**
     * Puts the points back where the gesture found them.
     */
    public void cancelGesture() {
        if (!gestureStart.isEmpty() && gestureStart.size() == points.size()) {
            points.clear();
            points.addAll(gestureStart);
        }
        gestureStart.clear();
        pressed = NONE;
        changed();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Every control point p goes to center + rotate(angle) * scale * (p - center) + (dx, dy).
     */
    protected void transformAll(PointDef center, float scale, float angle, float dx, float dy) {
        float cos = (float) Math.cos(angle) * scale;
        float sin = (float) Math.sin(angle) * scale;
        for (PointDef p : points) {
            float rx = p.x - center.x;
            float ry = p.y - center.y;
            p.set(center.x + rx * cos - ry * sin + dx, center.y + rx * sin + ry * cos + dy);
        }
    }

    /**
     * The index of the handle within reach of the canvas point c, else NONE.
     */
    protected int findHandle(PointDef c) {
        ArrayList<PointDef> handles = getHandles();
        float radius = touchRadius();
        int found = NONE;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < handles.size(); i++) {
            float d = (float) Math.hypot(handles.get(i).x - c.x, handles.get(i).y - c.y);
            if (d <= radius && d < best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    /**
     * The icon radius in canvas pixels.
     */
    protected float touchRadius() {
        return iconRadius / CommonHelper.getPaintHelper().getScale();
    }

    protected PointDef toCanvas(float x, float y) {
        float[] p = CommonHelper.getPaintHelper().screenToCanvas(x, y);
        return new PointDef(p[0], p[1]);
    }

    /**
     * The picture's own point (u, v) on the untouched corners.
     */
    protected PointDef srcPoint(float u, float v) {
        return affine(srcCorners, u, v);
    }

    /**
     * (u, v) on the parallelogram of corners 0, 1 and 3.
     */
    protected static PointDef affine(ArrayList<PointDef> corners, float u, float v) {
        PointDef p0 = corners.get(0);
        PointDef p1 = corners.get(1);
        PointDef p3 = corners.get(3);
        return new PointDef(p0.x + u * (p1.x - p0.x) + v * (p3.x - p0.x), p0.y + u * (p1.y - p0.y) + v * (p3.y - p0.y));
    }

    protected void changed() {
        if (listener != null) {
            listener.onDeformationChanged();
        }
    }

    protected static ArrayList<PointDef> copy(ArrayList<PointDef> list) {
        ArrayList<PointDef> out = new ArrayList<>();
        for (PointDef p : list) {
            out.add(new PointDef(p.x, p.y));
        }
        return out;
    }

    private static Rect boundsOf(ArrayList<PointDef> list, float pad) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (PointDef p : list) {
            left = Math.min(left, p.x - pad);
            top = Math.min(top, p.y - pad);
            right = Math.max(right, p.x + pad);
            bottom = Math.max(bottom, p.y + pad);
        }
        // a hair of slack so float noise on a whole pixel does not widen the rect
        return new Rect((int) Math.floor(left + 1e-3f), (int) Math.floor(top + 1e-3f), (int) Math.ceil(right - 1e-3f), (int) Math.ceil(bottom - 1e-3f));
    }

    /**
     * Even-odd test of c against the polygon.
     */
    private static boolean contains(ArrayList<PointDef> polygon, PointDef c) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PointDef a = polygon.get(i);
            PointDef b = polygon.get(j);
            if ((a.y > c.y) != (b.y > c.y) && c.x < (b.x - a.x) * (c.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
