/*
 * Robolectric tests of PaintView's layer editing, undo and redo, and touch drawing on a new W x H
 * draft. setup wires a Recorder as the paint event listener and an action listener, each appending
 * to the shared event lists, and gives the view a window half the canvas size. Layer panel edits
 * run on the calling thread; stroke and bucket tests create a surface first, so touches and undo
 * are queued to the GL thread and each is followed by drainGlThread. teardown disposes the view
 * and clears the static brush map so the next test starts without the pen.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.manager.ActionManager;
import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.utils.ScreenUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PaintViewTest {
    static final int W = 400, H = 600;

    PaintView view;
    DrawInfo drawInfo;
    /**
     * Names appended by both listeners, in the order the view raised them.
     */
    final List<String> events = new ArrayList<>();
    /**
     * canSelUndo as read each time onCanvasStateChanged reports type 1.
     */
    final List<Boolean> undoStates = new ArrayList<>();
    /**
     * -1 until onStroke reports a length.
     */
    float strokeLength = -1;

    @Before
    public void newCanvas() {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        CommonHelper.selectedItem = storage;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PaintView(activity);
        drawInfo = DrawInfo.createDrawInfo();
        drawInfo.setCanvasInfo(W, H, W, H, drawInfo.getExportDraftInfo().getRateType(), true);
        view.setDrawInfo(drawInfo);
        view.setPaintVariables(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        view.setPaintEventListener(new Recorder());
        // Records "actionChanged" each time the action manager reports a change to its list.
        view.getActionManager().setActionListener(new ActionManager.ActionListener() {
            @Override
            public void onActionChanged() {
                events.add("actionChanged");
            }

            @Override
            public void onActionSettled() {
            }
        });
        // the window is half the canvas: touches at (x, y) land on canvas (2x, 2y)
        view.onSurfaceChanged(null, W / 2, H / 2);
    }

    @After
    public void tearDown() {
        view.dispose(false);
        // brushBuilders is static, so the pen put in by the stroke test would otherwise remain for
        // later tests.
        CommonHelper.brushBuilders.clear();
    }

    ArrayList<Layer> layers() {
        return view.getLayerManager().getLayersByGroup(view.MINE_KEY);
    }

    Layer current() {
        return view.getLayerManager().getCurrentLayer(view.MINE_KEY);
    }

    void undo() {
        view.undo(view.MINE_KEY, true, false);
    }

    void redo() {
        view.redo(view.MINE_KEY, true, false);
    }

    ActionFragment lastAction() {
        ArrayList<ActionFragment> done = view.getActionManager().getTmpActionFragments();
        return done.get(done.size() - 1);
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event times are both now; the event is recycled once the view has taken it.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        assertTrue(view.onTouchEvent(event));
        event.recycle();
    }

    /** Waits until the GL thread has run what onTouchEvent queued, then runs the posted UI work. */
    void drainGlThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue("GL thread did not run the queued touch", done.await(5, TimeUnit.SECONDS));
        // Runs the main-looper work the GL thread posted, such as listener calls, before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newDraftGetsOneEmptyLayerOfItsSize() {
        LayerManager manager = view.getLayerManager();
        assertEquals(W, manager.getCanvasWidth());
        assertEquals(H, manager.getCanvasHeight());
        assertEquals(W, view.getmWidth());
        assertEquals(1, layers().size());
        assertSame(layers().get(0), current());
        assertTrue(current().isVisible());
        assertEquals(1.0f, current().getOpacity(), 0);
        // Both events come from setup alone, before any edit.
        assertTrue(events.contains("canvasReady"));
        assertTrue(events.contains("layerDataChanged"));
        assertFalse(view.canUndo(view.MINE_KEY));
        // A new draft with no edits needs no save.
        assertFalse(view.checkShouldSave());
    }

    @Test
    public void addLayerIsUndoneAndRedoneAndTheUndoStateIsReported() {
        Layer bottom = current();
        // Adds a layer above the current one, which becomes current.
        view.addLayer(view.MINE_KEY, 0, view.getGifMakeData().getSelectedFrameId(), null, true);
        Layer added = current();
        assertEquals(2, layers().size());
        assertSame(added, layers().get(1));
        assertTrue(view.canSelUndo());
        assertFalse(view.canSelRedo());
        // The last canvas-state report after the add says undo is possible.
        assertEquals(Boolean.TRUE, undoStates.get(undoStates.size() - 1));
        assertTrue(events.contains("actionChanged"));
        assertTrue(view.checkShouldSave());

        undo();
        assertEquals(1, layers().size());
        assertSame(bottom, current());
        assertFalse(view.canSelUndo());
        assertTrue(view.canSelRedo());
        assertEquals(Boolean.FALSE, undoStates.get(undoStates.size() - 1));

        redo();
        assertEquals(2, layers().size());
        assertSame(added, layers().get(1));
        assertSame(added, current());
        assertTrue(view.canSelUndo());
        assertFalse(view.canSelRedo());
    }

    @Test
    public void layerPanelEditsAreUndoneInTurn() {
        int key = view.MINE_KEY;
        Layer bottom = current();
        view.addLayer(key, 0, -1, null, true);
        Layer mid = current();
        view.addLayer(key, 0, -1, null, true);
        Layer top = current();
        view.layerHideShow(key, 0, top, false, true, -1, true);
        view.changeLayerOpacity(key, 0, top, 0.4f, false, false, true, false);
        // the panel has moved the live list already while dragging
        layers().add(0, layers().remove(2));
        // Records the move of top from index 2 to 0.
        view.swapLayer(key, 0, -1, null, null, false, 2, 0, false, true, true);
        // After the move the list is [top, bottom, mid], so deleting bottom leaves [top, mid].
        view.deleteLayer(key, 0, -1, null, false, false, bottom, true, true);
        assertEquals(2, layers().size());
        assertSame(top, layers().get(0));

        // Undoing the delete puts bottom back at index 1, where it was.
        undo();
        assertSame(bottom, layers().get(1));
        // Undoing the move restores [bottom, mid, top]; top's opacity is still 0.4.
        undo();
        assertSame(bottom, layers().get(0));
        assertSame(mid, layers().get(1));
        assertSame(top, layers().get(2));
        assertEquals(0.4f, top.getOpacity(), 1e-6);
        undo();
        assertEquals(1.0f, top.getOpacity(), 1e-6);
        assertFalse(top.isVisible());
        undo();
        assertTrue(top.isVisible());
        // The last two undos remove the two added layers.
        undo();
        undo();
        assertEquals(1, layers().size());
        assertFalse(view.canUndo(key));

        redo();
        redo();
        assertEquals(3, layers().size());
        assertSame(top, current());
    }

    @Test
    public void theLastLayerCannotBeDeletedAndUnchangedEditsAreNotRecorded() {
        int key = view.MINE_KEY;
        Layer only = current();
        // Deleting the only layer is refused, and setting opacity to the value it already has
        // records nothing, so the undo list stays empty.
        view.deleteLayer(key, 0, -1, null, false, false, only, true, true);
        view.changeLayerOpacity(key, 0, only, 1.0f, false, false, true, false);
        assertEquals(1, layers().size());
        assertSame(only, current());
        assertFalse(view.canUndo(key));
    }

    @Test
    public void clearLayerAndBackgroundVisibilityAreUndoable() {
        int key = view.MINE_KEY;
        view.clearLayer(key, 0, -1, current(), true, true);
        assertTrue(view.canUndo(key));
        // true hides the background.
        view.changeBgVisible(key, 0, -1, true, true, true);
        assertTrue(drawInfo.getAutoSaveDrawDataBuilder().getBgIsHide());
        undo();
        assertFalse(drawInfo.getAutoSaveDrawDataBuilder().getBgIsHide());
        undo();
        assertFalse(view.canUndo(key));
        // Both edits were undone, so both can be redone.
        assertTrue(view.canRedo(key));
    }

    @Test
    public void undoingABackgroundEditThatChangedNothingKeepsTheBackground() {
        // false asks for the background shown, which it already is.
        view.changeBgVisible(view.MINE_KEY, 0, -1, false, true, true);
        undo();
        assertFalse(drawInfo.getAutoSaveDrawDataBuilder().getBgIsHide());
    }

    @Test
    public void aLayerWhoseAddWasUndoneAndDroppedIsFreed() {
        view.addLayer(view.MINE_KEY, 0, -1, null, true);
        Layer added = current();
        undo();
        // A new edit after the undo drops the redo of the add.
        view.clearLayer(view.MINE_KEY, 0, -1, current(), true, true);
        assertFalse(view.canRedo(view.MINE_KEY));
        // The dropped layer's render target has been released.
        assertNull(added.getRenderer().getTarget());
    }

    @Test
    public void oneFingerStrokeIsRecordedInCanvasPixelsAndUndoable() throws Exception {
        // With a surface, touches and undo are queued to the GL thread.
        view.onSurfaceCreated(null, null);
        // A 4 px pen at full alpha with spacing 0.1; the colour is checked on the recorded line.
        CommonHelper.brushBuilders.put(view.MINE_KEY, BrushModel.Brush.newBuilder().setId("pen").setWidth(4).setAlpha(1)
                .setSpacing(0.1f).setColor(0xFF112233));
        // Window touches (50, 60), (60, 80) and (70, 100) land on canvas (100, 120), (120, 160)
        // and (140, 200).
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        touch(MotionEvent.ACTION_MOVE, 60, 80);
        touch(MotionEvent.ACTION_UP, 70, 100);
        drainGlThread();

        assertTrue(view.canUndo(view.MINE_KEY));
        DrawModel.DrawLine line = lastAction().getAction().unpack(DrawModel.DrawLine.class);
        assertEquals(current().getId(), line.getLayerId());
        assertEquals(0xFF112233, line.getColor());
        // Values 0 and 1 hold the first canvas point and values 6 and 7 the last.
        assertEquals(9, line.getPointsCount());
        assertEquals(100f, line.getPoints(0), 1e-3);
        assertEquals(120f, line.getPoints(1), 1e-3);
        assertEquals(140f, line.getPoints(6), 1e-3);
        assertEquals(200f, line.getPoints(7), 1e-3);
        assertTrue(events.indexOf("drawStart") < events.indexOf("drawEnd"));
        // Two window segments of hypot(10, 20) each, doubled to canvas pixels: about 89.44.
        assertEquals(2 * Math.hypot(10, 20) * 2, strokeLength, 1e-2);

        // with a surface the undo runs on the GL thread
        undo();
        drainGlThread();
        assertFalse(view.canUndo(view.MINE_KEY));
        assertTrue(view.canRedo(view.MINE_KEY));
    }

    @Test
    public void bucketTapOnABlankLayerFillsTheWholeCanvas() throws Exception {
        // The bucket type set for the group makes a tap record a fill.
        view.setLineType(DrawModel.DrawLine.LineType.PAINT_POT, view.MINE_KEY);
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        drainGlThread();

        ActionFragment fill = lastAction();
        assertEquals(DrawModel.DrawLine.LineType.PAINT_POT, fill.getAction().unpack(DrawModel.DrawLine.class).getLineType());
        // On a blank layer the fill's rect covers the whole W x H canvas.
        assertEquals(new Rect(0, 0, W, H), fill.getRect());
    }

    /**
     * Listener whose methods write to the test's fields; the rest are left empty.
     */
    class Recorder implements PaintView.PaintEventListener {
        public void showLoading() {
        }

        public void hideLoading() {
        }

        public void onShowColorIndicator(float x, float y, int color) {
        }

        public void onColorIndicatorMove(float x, float y, int color) {
        }

        public void onColorIndicatorHide() {
        }

        public void onLayerListRefresh() {
        }

        public void onLayerDataChanged(LayerManager layerManager) {
            events.add("layerDataChanged");
        }

        public void onCanvasStateChanged(int type) {
            // Only type 1 reports are recorded, as the undo state that the add-layer test checks.
            if (type == 1) {
                undoStates.add(view.canSelUndo());
            }
        }

        public void onVisibleLayersChanged(int key, Map<String, DrawModel.VisLayerInfo> visLayers) {
        }

        public void onDrawStart() {
            events.add("drawStart");
        }

        public void onDrawEnd() {
            events.add("drawEnd");
        }

        public void onPlayStateChanged(boolean playing) {
        }

        public void onSaveStateChanged(boolean saving) {
        }

        public void onLayerPanelClosed() {
        }

        public void onCanvasReady() {
            events.add("canvasReady");
        }

        public void onPaintFinished() {
        }

        public void onRoomInit(int code, WebSocketDataEntity.RoomInitData data) {
        }

        public boolean onSendData(byte[] data) {
            return false;
        }

        public void onConnectionClosed() {
        }

        public void onStroke(boolean drawn, float length) {
            // Keeps the last stroke's length; the drawn flag is not used.
            strokeLength = length;
        }
    }
}
