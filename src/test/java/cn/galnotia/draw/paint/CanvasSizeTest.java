/*
 * Robolectric tests of PaintView.changeCanvasSize and flipCanvas with their undo and redo. setup
 * builds a new W x H draft, creates the GL surface, gives it a half-size window and adds a second
 * layer, so each resize touches two layers. Resizes run with a completion callback that appends to
 * done, which lets tests check both that the callback ran and the order of nested edits.
 * assertSize checks that the view, the layer manager, every layer of the group and the autosave
 * data all agree on one size, and undo waits for the GL thread because, with a surface, the undo
 * runs there.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.model.CanvasSizeChangeRet;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.model.PaintVariables;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CanvasSizeTest {
    static final int W = 400, H = 600;

    PaintView view;
    DrawInfo drawInfo;
    final List<String> done = new ArrayList<>();

    @Before
    public void newCanvas() {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        // Storage selection is static and is set before the view is built, because the view is
        // built with it in place.
        storage.storageId = "";
        CommonHelper.selectedItem = storage;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PaintView(activity);
        drawInfo = DrawInfo.createDrawInfo();
        drawInfo.setCanvasInfo(W, H, W, H, drawInfo.getExportDraftInfo().getRateType(), true);
        view.setDrawInfo(drawInfo);
        view.setPaintVariables(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        // Creating the surface makes undo and redo run on the GL thread, which is why undo drains
        // that thread.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, W / 2, H / 2);
        // A second layer, so the checks over every layer cover more than one.
        view.addLayer(view.MINE_KEY, 0, -1, null, true);
    }

    @After
    public void tearDown() {
        view.dispose(false);
    }

    // with a surface the undo runs on the GL thread
    void undo() throws InterruptedException {
        view.undo(view.MINE_KEY, true, false);
        drainGlThread();
    }

    void drainGlThread() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // Events queued on the GL thread run in order, so once this countdown runs, all work
        // queued before it has finished.
        view.queueEvent(latch::countDown);
        // Fails the test if the GL thread has not reached the latch within 5 seconds.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    CanvasSizeChangeRet ret(int width, int height) {
        CanvasSizeChangeRet ret = new CanvasSizeChangeRet();
        // The old size is always the setup canvas, whatever the new size is.
        ret.oldWidth = W;
        ret.oldHeight = H;
        ret.width = width;
        ret.height = height;
        return ret;
    }

    void resize(CanvasSizeChangeRet ret) {
        // The callback adds "resized" to done; the tests check it right after the call, which
        // shows the callback has run by the time changeCanvasSize returns.
        view.changeCanvasSize(view.MINE_KEY, 0, ret, true, () -> done.add("resized"), true);
    }

    LayerAction.ChangeCanvasSize lastAction() throws Exception {
        ArrayList<ActionFragment> actions = view.getActionManager().getTmpActionFragments();
        // The newest recorded fragment holds its edit as a packed protobuf message, unpacked here
        // as a ChangeCanvasSize.
        return actions.get(actions.size() - 1).getAction().unpack(LayerAction.ChangeCanvasSize.class);
    }

    void assertSize(int width, int height) {
        assertEquals(width, view.getmWidth());
        assertEquals(height, view.getmHeight());
        assertEquals(width, view.getLayerManager().getCanvasWidth());
        assertEquals(height, view.getLayerManager().getCanvasHeight());
        for (Layer layer : view.getLayerManager().getLayersByGroup(view.MINE_KEY)) {
            assertEquals(width, layer.getWidth());
            assertEquals(height, layer.getHeight());
        }
        assertEquals(width, drawInfo.getAutoSaveDrawDataBuilder().getCanvasWidth());
        assertEquals(height, drawInfo.getAutoSaveDrawDataBuilder().getCanvasHeight());
    }

    @Test
    public void resizeTakesEveryLayerToTheNewSizeAndIsUndone() throws Exception {
        // Shrinks 400 x 600 to 300 x 200 in both axes.
        resize(ret(300, 200));
        assertSize(300, 200);
        assertEquals(List.of("resized"), done);
        LayerAction.ChangeCanvasSize action = lastAction();
        assertEquals(W, action.getOldWidth());
        assertEquals(H, action.getOldHeight());
        assertEquals(300, action.getNewWidth());
        assertEquals(200, action.getNewHeight());

        undo();
        assertSize(W, H);
        // Redo also runs on the GL thread, so it is drained the same way before the size is
        // checked.
        view.redo(view.MINE_KEY, true, false);
        drainGlThread();
        assertSize(300, 200);
    }

    @Test
    public void flipThenResizeRecordsTwoEditsThatUndoInTurn() throws Exception {
        final CanvasSizeChangeRet ret = ret(500, 700);
        ret.fanZhuan = true;
        // The resize runs inside the flip's callback, so the two edits are recorded one after the
        // other and done ends as flipped then resized.
        view.flipCanvas(view.MINE_KEY, 0, view.getGifMakeData().getSelectedFrameId(), true, "", true, 0, () -> {
            done.add("flipped");
            resize(ret);
        });
        assertEquals(List.of("flipped", "resized"), done);
        ArrayList<ActionFragment> actions = view.getActionManager().getTmpActionFragments();
        // The flip is recorded second to last, as a ChangeCanvasSize whose new size is still the
        // old W x H.
        LayerAction.ChangeCanvasSize flip = actions.get(actions.size() - 2).getAction().unpack(LayerAction.ChangeCanvasSize.class);
        assertTrue(flip.getFanZhuan());
        assertEquals(W, flip.getNewWidth());
        assertEquals(H, flip.getNewHeight());
        assertSize(500, 700);

        // The first undo reverts the resize to W x H; the second reverts the flip, which does not
        // change the size.
        undo();
        assertSize(W, H);
        undo();
        assertSize(W, H);
        // The layer added in setup remains to be undone.
        assertTrue(view.canUndo(view.MINE_KEY));
    }
}
