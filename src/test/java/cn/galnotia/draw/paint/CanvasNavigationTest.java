/*
 * Drives PaintView with synthetic finger events and checks the transform held by the shared
 * CanvasCore: pinch zoom and its limits, a two-finger turn, resetting the turn, and where a stroke
 * lands afterwards. newCanvas makes a 400 by 600 draft and reports a 200 by 300 surface, so the
 * starting scale is 0.5, and attaches a hand-built ScaleIndicator. touch sends one MotionEvent
 * with a finger per coordinate pair. Every gesture ends with drainGlThread, which waits for the
 * view's queued work and then runs pending main-thread messages. The canvas turns only while
 * AppSettings' anti-alias flag is on, and tearDown sets it back to on after each test.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.paint.utils.CanvasCore;
import cn.galnotia.draw.utils.ScreenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CanvasNavigationTest {
    static final int W = 400, H = 600;

    PaintView view;
    ScaleIndicator indicator;
    /**
     * The same CanvasCore the view works with, so its transform can be read after each gesture.
     */
    final CanvasCore core = CommonHelper.getPaintHelper();

    @Before
    public void newCanvas() {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        CommonHelper.selectedItem = storage;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PaintView(activity);
        DrawInfo drawInfo = DrawInfo.createDrawInfo();
        drawInfo.setCanvasInfo(W, H, W, H, drawInfo.getExportDraftInfo().getRateType(), true);
        view.setDrawInfo(drawInfo);
        view.setPaintVariables(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        indicator = new ScaleIndicator(activity);
        TextView text = new TextView(activity);
        // The text child gets id indicator_tv and is added before onFinishInflate is called by
        // hand, since the indicator is built in code and never inflated.
        text.setId(R.id.indicator_tv);
        indicator.addView(text);
        indicator.onFinishInflate();
        // Starts hidden so the pinch test can see it appear.
        indicator.setVisibility(View.GONE);
        view.setScaleIndicator(indicator);
        // the window is half the canvas: window (x, y) shows canvas (2x, 2y)
        view.onSurfaceChanged(null, W / 2, H / 2);
    }

    @After
    public void tearDown() {
        view.dispose(false);
        // The anti-alias flag is put back on so a test that turned it off does not affect the next
        // one.
        AppSettings.getInstance().setAntiAliasEnabled(true);
    }

    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long t = SystemClock.uptimeMillis();
        // All other event fields are zero except x and y precision of 1; the view must consume the
        // event, or the test fails.
        MotionEvent event = MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        assertTrue(view.onTouchEvent(event));
        event.recycle();
    }

    void drainGlThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Work queued on the view's queue runs in order, so the latch counts down only after
        // everything queued before it; the 5 second wait fails instead of hanging.
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Then the main-thread messages posted by that work are run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers go down at (x1, y1), (x2, y2) and move to the last four values. */
    void twoFingers(float x1, float y1, float x2, float y2, float toX1, float toY1, float toX2, float toY2, boolean lift)
            throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Pointer index 1 is packed into the action's upper bits, so the second finger is the one
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, y1, x2, y2);
        touch(MotionEvent.ACTION_MOVE, toX1, toY1, toX2, toY2);
        if (lift) {
            touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toX1, toY1, toX2, toY2);
            touch(MotionEvent.ACTION_UP, toX1, toY1);
        }
        drainGlThread();
    }

    void assertPoint(float x, float y, float[] p) {
        assertEquals(x, p[0], 1e-3);
        assertEquals(y, p[1], 1e-3);
    }

    @Test
    public void pinchZoomsAboutTheFingersMidpointWithinTheScaleLimits() throws Exception {
        // The fingers spread from 40 to 80 pixels apart about their midpoint (40, 40), doubling
        // the scale from 0.5 to 1; canvas (80, 80) stays under (40, 40), and 10 window pixels now
        // span 10 canvas pixels.
        twoFingers(20, 40, 60, 40, 0, 40, 80, 40, false);
        assertEquals(1.0f, core.getScale(), 1e-4);
        assertPoint(80, 80, core.screenToCanvas(40, 40));
        assertPoint(90, 80, core.screenToCanvas(50, 40));
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // Lifting both fingers hides the indicator, and the gesture left no drawing action behind.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 40, 80, 40);
        touch(MotionEvent.ACTION_UP, 0, 40);
        drainGlThread();
        assertEquals(View.GONE, indicator.getVisibility());
        assertTrue(view.getActionManager().getTmpActionFragments().isEmpty());

        // Spreading 10 pixels to 1000 asks for a hundredfold zoom and stops at 0.5 times
        // MAX_CANVAS_SCALE; pinching 1000 back to 1 stops at 0.5 times MIN_CANVAS_SCALE, so both
        // limits are relative to the starting 0.5.
        twoFingers(95, 150, 105, 150, 0, 150, 1000, 150, true);
        assertEquals(0.5f * PaintView.MAX_CANVAS_SCALE, core.getScale(), 1e-4);
        twoFingers(0, 150, 1000, 150, 99, 150, 100, 150, true);
        assertEquals(0.5f * PaintView.MIN_CANVAS_SCALE, core.getScale(), 1e-4);
    }

    @Test
    public void twoFingerTurnRotatesTheCanvasOnlyWhenRotationIsAllowed() throws Exception {
        AppSettings.getInstance().setAntiAliasEnabled(false);
        // The fingers make a quarter turn at the same 40-pixel spread; with the flag off nothing
        // turns, and canvas (100, 80) stays at window (50, 40) under the plain 0.5 scale.
        twoFingers(20, 40, 60, 40, 40, 20, 40, 60, true);
        assertPoint(50, 40, core.canvasToScreen(100, 80));

        AppSettings.getInstance().setAntiAliasEnabled(true);
        // With the flag on the same turn rotates about (40, 40): canvas (80, 80) stays there while
        // canvas (100, 80), 20 canvas pixels to the right, shows 10 window pixels lower.
        twoFingers(20, 40, 60, 40, 40, 20, 40, 60, true);
        assertPoint(40, 40, core.canvasToScreen(80, 80));
        assertPoint(40, 50, core.canvasToScreen(100, 80));
    }

    @Test
    public void resetCanvasRotateTurnsTheCanvasUprightAboutTheWindowCentre() throws Exception {
        AppSettings.getInstance().setAntiAliasEnabled(true);
        // This gesture both doubles the scale and makes a quarter turn; centre is the canvas point
        // under the window's middle, (100, 150).
        twoFingers(20, 40, 60, 40, 40, 0, 40, 80, true);
        float[] centre = core.screenToCanvas(W / 4f, H / 4f);

        // After the reset the canvas x axis runs level again with the doubled scale kept, 10
        // canvas pixels to 10 window pixels, and the same canvas point is still under the window's
        // middle.
        view.resetCanvasRotate();
        drainGlThread();
        float[] origin = core.canvasToScreen(0, 0);
        float[] right = core.canvasToScreen(10, 0);
        assertEquals(10f, right[0] - origin[0], 1e-3);
        assertEquals(0f, right[1] - origin[1], 1e-3);
        assertPoint(centre[0], centre[1], core.screenToCanvas(W / 4f, H / 4f));
    }

    @Test
    public void strokeAfterZoomAndTurnLandsOnTheCanvasPixelsUnderTheFinger() throws Exception {
        AppSettings.getInstance().setAntiAliasEnabled(true);
        // twice the size and a quarter turn, both about window point (40, 40), which shows canvas (80, 80)
        twoFingers(20, 40, 60, 40, 40, 0, 40, 80, true);
        // At scale 1 and a quarter turn about (40, 40), window offsets (10, 0), (20, 10) and (0,
        // 20) map to canvas (80, 70), (90, 60) and (100, 80): window right is canvas up, and
        // window down is canvas right.
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        touch(MotionEvent.ACTION_MOVE, 60, 50);
        touch(MotionEvent.ACTION_UP, 40, 60);
        drainGlThread();

        // The stroke is the only recorded action; its points come three values apiece, of which
        // the first two, x and y, are checked.
        ArrayList<ActionFragment> done = view.getActionManager().getTmpActionFragments();
        assertEquals(1, done.size());
        DrawModel.DrawLine line = done.get(0).getAction().unpack(DrawModel.DrawLine.class);
        assertEquals(9, line.getPointsCount());
        assertEquals(80f, line.getPoints(0), 1e-3);
        assertEquals(70f, line.getPoints(1), 1e-3);
        assertEquals(90f, line.getPoints(3), 1e-3);
        assertEquals(60f, line.getPoints(4), 1e-3);
        assertEquals(100f, line.getPoints(6), 1e-3);
        assertEquals(80f, line.getPoints(7), 1e-3);
    }
}
