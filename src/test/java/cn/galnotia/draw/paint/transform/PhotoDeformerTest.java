/*
 * Checks PhotoDeformer for each PhotoDeformationType on a 200×100 rectangle, with the canvas reset
 * to 400×300 before each test. Points 0 to 3 are the corners in the order params adds them. A
 * Distortion pin is appended after them as point 4. The last test checks that WarpSolver
 * reproduces an affine mapping given by four corner pairs.
 */
package cn.galnotia.draw.paint.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;

import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.deformation.geometry.PointDef;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.transform.warp.WarpSolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * Each deformation kind moves the points the way it says. Without icons: no handles, the window
 * and the canvas have the same pixels (a fresh CanvasCore).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoDeformerTest {

    /**
     * Adds the corners in the order top-left, top-right, bottom-right, bottom-left, so index 0 is
     * (100,100) and index 2 is (300,200) in every test.
     */
    private LayerAction.DeformationParams params(LayerAction.PhotoDeformationType type) {
        LayerAction.DeformationParams.Builder b = LayerAction.DeformationParams.newBuilder().setType(type);
        float[][] corners = {{100, 100}, {300, 100}, {300, 200}, {100, 200}};
        for (float[] c : corners) {
            b.addPoints(LayerAction.MsgPoint.newBuilder().setX(c[0]).setY(c[1]));
        }
        return b.build();
    }

    @Before
    public void setUp() {
        // The paint helper comes from a static accessor and is shared, so it is reset before each
        // test; otherwise one test's canvas state would leak into the next.
        CommonHelper.getPaintHelper().reset();
        CommonHelper.getPaintHelper().setCanvasSize(400, 300, true);
    }

    private static void assertPoint(float x, float y, PointDef p) {
        // A 0.01 tolerance absorbs float rounding from the scale, rotate and warp arithmetic.
        assertEquals(x, p.x, 0.01f);
        assertEquals(y, p.y, 0.01f);
    }

    @Test
    public void basicDragMovesThePicture() {
        PhotoDeformer deformer = new PhotoDeformer(0, params(LayerAction.PhotoDeformationType.Basic), false, null);
        assertTrue(deformer.hitTest(150, 150));
        deformer.pressAt(150, 150);
        // A drag by (20,10) shifts every corner by that amount: (100,100) becomes (120,110) and
        // (300,200) becomes (320,210). The content bounds follow as the integer rectangle of the
        // moved corners.
        deformer.dragBy(20, 10, 170, 160);
        deformer.releaseAt(170, 160);
        deformer.finishGesture();
        assertPoint(120, 110, deformer.getPoints().get(0));
        assertPoint(320, 210, deformer.getPoints().get(2));
        assertEquals(new Rect(120, 110, 320, 210), deformer.getContentBounds());
    }

    @Test
    public void pinchScalesAndTurnsAroundTheFocus() {
        PhotoDeformer deformer = new PhotoDeformer(0, params(LayerAction.PhotoDeformationType.Standard), false, null);
        // The focus (200,150) is the rectangle's center. The doubled offset (-200,-100) turned 90°
        // gives (100,-200), so the corner lands at (300,-50).
        deformer.pinchAt(2.0f, 90, 200, 150);
        // (100,100) is (-100,-50) from the focus: doubled and turned a quarter clockwise (y down)
        assertPoint(300, -50, deformer.getPoints().get(0));
        // Cancelling without finishGesture must put every point back where it was before the
        // pinch.
        deformer.cancelGesture();
        assertPoint(100, 100, deformer.getPoints().get(0));
    }

    @Test
    public void freeMovesOneCornerFromTheRecordedPoints() {
        PhotoDeformer deformer = new PhotoDeformer(0, params(LayerAction.PhotoDeformationType.Free), false, null);
        ArrayList<LayerAction.MsgPoint> moved = new ArrayList<>();
        float[][] corners = {{100, 100}, {300, 100}, {350, 250}, {100, 200}};
        for (float[] c : corners) {
            moved.add(LayerAction.MsgPoint.newBuilder().setX(c[0]).setY(c[1]).build());
        }
        // The recorded points replace all four corners, but only corner 2 differs, so the bounds
        // grow from (300,200) to (350,250).
        deformer.setMsgPoints(moved);
        assertPoint(350, 250, deformer.getPoints().get(2));
        assertPoint(100, 100, deformer.getPoints().get(0));
        assertEquals(new Rect(100, 100, 350, 250), deformer.getContentBounds());
        // Reset returns the corners to those built from params, not to the last recorded set.
        deformer.resetDeformer();
        assertPoint(300, 200, deformer.getPoints().get(2));
    }

    @Test
    public void distortionPinsHoldAndAreCleared() {
        PhotoDeformer deformer = new PhotoDeformer(0, params(LayerAction.PhotoDeformationType.Distortion), false, null);
        // A touch inside the picture in Distortion mode adds a pin as a fifth point, after the
        // four corners.
        deformer.dispatchTouch(200, 150, null, null);
        assertEquals(5, deformer.getPoints().size());
        assertPoint(200, 150, deformer.getPoints().get(4));
        deformer.pressAt(120, 120);
        deformer.dragBy(30, 0, 150, 120);
        // with no handles the whole picture moves, the pin with it
        assertPoint(230, 150, deformer.getPoints().get(4));
        // Clearing removes only the pins; the four corners stay.
        deformer.clearPoints();
        assertEquals(4, deformer.getPoints().size());
    }

    @Test
    public void warpSolverFollowsPins() {
        ArrayList<PointDef> src = new ArrayList<>();
        ArrayList<PointDef> dst = new ArrayList<>();
        float[][] corners = {{0, 0}, {100, 0}, {100, 100}, {0, 100}};
        for (float[] c : corners) {
            src.add(new PointDef(c[0], c[1]));
            // Each destination is 2·p + (10,5), an affine map, so the solver is expected to
            // reproduce it exactly: (30,40) gives (70,85) and corner (100,100) gives (210,205).
            dst.add(new PointDef(c[0] * 2 + 10, c[1] * 2 + 5));
        }
        WarpSolver solver = new WarpSolver();
        assertPoint(70, 85, solver.warp(new PointDef(30, 40), src, dst, 1f));
        assertPoint(210, 205, solver.warp(new PointDef(100, 100), src, dst, 1f));
    }
}
