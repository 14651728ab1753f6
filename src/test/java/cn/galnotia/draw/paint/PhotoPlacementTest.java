/*
 * Drives a PaintView under Robolectric to check photo placement: a bitmap is placed, dragged with
 * synthetic touch events, committed as a new layer and then undone. The view is set up on a
 * 400×600 canvas shown on a 200×300 surface before any touch arrives. Drawing work runs on the
 * view's GL thread, so drainGlThread has to run after each step whose result the assertions read.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.ScreenUtils;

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
public class PhotoPlacementTest {

    /**
     * Builds a single-pointer event that uses the current uptime as both down time and event time.
     * It hands the event straight to the view's touch handler, then returns it to the MotionEvent
     * pool.
     */
    private void touch(PaintView view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Queues a marker on the GL thread and waits for it, so the events queued before it have run.
     * It then idles the main looper so that anything they posted back is handled too. Fails if the
     * marker does not run within five seconds.
     */
    private void drainGlThread(PaintView view) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedPhotoIsDraggedCommittedAsANewLayerAndUndone() throws InterruptedException {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        // The selected storage item is set before the view is built.
        CommonHelper.selectedItem = storage;
        PaintView view = new PaintView(Robolectric.buildActivity(Activity.class).setup().get());
        DrawInfo drawInfo = DrawInfo.createDrawInfo();
        // The canvas and export sizes are both 400×600, while the surface set below is 200×300,
        // half the canvas in each direction.
        drawInfo.setCanvasInfo(400, 600, 400, 600, drawInfo.getExportDraftInfo().getRateType(), true);
        view.setDrawInfo(drawInfo);
        view.setPaintVariables(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 200, 300);
        // The list is fetched once and checked again after placing and after undoing, so these
        // assertions only hold if it is the group's live list.
        ArrayList<Layer> layers = view.getLayerManager().getLayersByGroup(view.MINE_KEY);
        Layer bottom = layers.get(0);

        // Places a 100×50 bitmap. The touches that follow start at (100, 150), the middle of the
        // 200×300 surface, and end 20 right and 10 down.
        view.beginPlacePhoto(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 0, null, false, null);
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_MOVE, 120, 160);
        touch(view, MotionEvent.ACTION_UP, 120, 160);
        // The GL work from the touches is finished before endPlacePhoto(true) commits the
        // placement.
        drainGlThread(view);
        view.endPlacePhoto(true);

        // Committing adds exactly one layer above the original bottom one and makes it the current
        // layer.
        assertEquals(2, layers.size());
        Layer photo = layers.get(1);
        assertSame(photo, view.getLayerManager().getCurrentLayer(view.MINE_KEY));
        // the drag went to the photo, not into a stroke: the placement is the one recorded edit
        ArrayList<ActionFragment> done = view.getActionManager().getTmpActionFragments();
        assertEquals(1, done.size());
        assertTrue(done.get(0).getAction().is(DrawModel.LayerInfo.class));
        assertTrue(view.canUndo(view.MINE_KEY));

        // Undoing the single recorded edit removes the photo layer, keeps the same bottom layer
        // object and leaves nothing to undo.
        view.undo(view.MINE_KEY, true, false);
        drainGlThread(view);
        assertEquals(1, layers.size());
        assertSame(bottom, layers.get(0));
        assertFalse(view.canUndo(view.MINE_KEY));
        view.dispose(false);
    }
}
