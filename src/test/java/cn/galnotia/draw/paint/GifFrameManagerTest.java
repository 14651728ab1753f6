/*
 * Robolectric tests of the GIF frame list that PaintView keeps in its GifFrameManager. setup makes
 * a 40 x 60 draft with two layers, the draft's first layer as bottom and an added one as top, and
 * holds the view's frame manager. The tests add frames after a given frame and check the order of
 * ids, the layer visibility map each frame stores, which frame is selected after a removal, what
 * clear resets, and what the draft save writes for the frames.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel.GifAllFrameData;
import cn.galnotia.draw.paint.model.DrawModel.GifFrameData;
import cn.galnotia.draw.paint.model.DrawModel.VisLayerInfo;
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
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GifFrameManagerTest {
    PaintView view;
    DrawInfo drawInfo;
    GifFrameManager gif;
    Layer bottom, top;

    @Before
    public void newCanvas() {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        CommonHelper.selectedItem = storage;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PaintView(activity);
        drawInfo = DrawInfo.createDrawInfo();
        // A folder name is set so beginSaveDraft in the first test has one to use.
        drawInfo.getExportDraftInfo().setFolderName("draft");
        drawInfo.setCanvasInfo(40, 60, 40, 60, drawInfo.getExportDraftInfo().getRateType(), true);
        view.setDrawInfo(drawInfo);
        view.setPaintVariables(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        view.onSurfaceChanged(null, 40, 60);
        // The new draft already has one layer, which becomes bottom before the second is added.
        bottom = view.getLayerManager().getCurrentLayer(view.MINE_KEY);
        view.addLayer(view.MINE_KEY, 0, -1, null, true);
        top = view.getLayerManager().getCurrentLayer(view.MINE_KEY);
        gif = view.getGifMakeData();
    }

    @After
    public void tearDown() {
        view.dispose(false);
    }

    List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        // Frame ids in list order, the order the tests compare against.
        for (GifFrameData.Builder f : gif.getFrameBuilders()) ids.add(f.getId());
        return ids;
    }

    static VisLayerInfo vis(float opacity, boolean visible) {
        return VisLayerInfo.newBuilder().setOpacity(opacity).setVisible(visible).build();
    }

    @Test
    public void framesShowTheirOwnLayersAndAreSavedWithTheDraft() throws Exception {
        // top is hidden before the first frame is added, so the first frame's map holds only
        // bottom at full opacity.
        view.layerHideShow(view.MINE_KEY, 0, top, false, true, -1, true);
        GifFrameManager.AddedFrame first = gif.addFrame(-1, -1, null, false);
        gif.setSelectedFrameId(first.frameId);
        view.layerHideShow(view.MINE_KEY, 0, top, true, true, -1, true);
        GifFrameManager.AddedFrame second = gif.addFrame(-1, -1, null, true);
        // The second add reports the frame picked by setSelectedFrameId as selected.
        assertEquals(first.frameId, second.selectedId);
        assertEquals(Map.of(bottom.getId(), vis(1f, true)), first.frame.getAllVisLayersInfoMap());
        // The second frame has the same map as the first even though top was shown again before it
        // was added.
        assertEquals(first.frame.getAllVisLayersInfoMap(), second.frame.getAllVisLayersInfoMap());
        // true because the frame id is known; an unknown id returns false, as the next test shows.
        assertTrue(gif.updateFrameLayers(second.frameId, Map.of(top.getId(), vis(0.5f, true))));

        final CountDownLatch done = new CountDownLatch(1);
        view.beginSaveDraft(new PaintView.SaveListener() {
            public void onSaveProgress(int progress) {
            }

            public void onSaveSuccess() {
                done.countDown();
            }

            public void onSaveFailed() {
                done.countDown();
            }
        }, false);
        // The latch counts down on failure as well as success, so this only shows the save ended;
        // the assertions below check what was written.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        GifAllFrameData saved = drawInfo.getDrawDataBuilder().getGifAllFrameData();
        assertEquals(10, saved.getFrameRate());
        assertEquals(first.frameId, saved.getSelFrameId());
        assertEquals(2, saved.getDatasCount());
        assertEquals(first.frameId, saved.getDatas(0).getId());
        assertFalse(saved.getDatas(0).getBgVisible());
        // The saved second frame holds the map written by updateFrameLayers, not the one it was
        // added with.
        assertEquals(Map.of(top.getId(), vis(0.5f, true)), saved.getDatas(1).getAllVisLayersInfoMap());
        assertTrue(saved.getDatas(1).getBgVisible());
    }

    @Test
    public void aFrameGoesAfterTheGivenFrameAndTakesTheNextFreeId() {
        view.layerHideShow(view.MINE_KEY, 0, top, false, true, -1, true);
        view.changeLayerOpacity(view.MINE_KEY, 0, top, 0.5f, false, false, true, false);
        // Frame 5 goes into an empty list; with a null map it stores every layer, hidden top
        // included, with its opacity and visibility.
        gif.addFrame(0, 5, null, true);
        assertEquals(Map.of(bottom.getId(), vis(1f, true), top.getId(), vis(0.5f, false)),
                gif.getFrameBuilders().get(0).getAllVisLayersInfoMap());
        // Frame 2, added after frame 0, goes before 5 and keeps the map it was given.
        gif.addFrame(0, 2, Map.of(top.getId(), vis(1f, true)), true);
        // With -1 as the id, the new frame gets 6, one past the largest id 5, and goes right after
        // frame 2.
        assertEquals(6, gif.addFrame(2, -1, null, true).frameId);
        assertEquals(List.of(2, 6, 5), ids());
        assertEquals(Map.of(top.getId(), vis(1f, true)), gif.getFrameBuilders().get(1).getAllVisLayersInfoMap());
        // an unknown frame puts the new one first, with no layers
        gif.addFrame(9, 7, null, true);
        assertEquals(List.of(7, 2, 6, 5), ids());
        assertTrue(gif.getFrameBuilders().get(0).getAllVisLayersInfoMap().isEmpty());
        // Frame 9 does not exist, so there is nothing to update.
        assertFalse(gif.updateFrameLayers(9, Map.of()));
    }

    @Test
    public void removingAFrameSelectsTheOneBeforeItOrElseTheNewFirst() {
        gif.addFrame(0, 1, null, true);
        gif.addFrame(1, 2, null, true);
        gif.addFrame(2, 3, null, true);
        // From [1, 2, 3], removing 2 selects 1, the frame before it.
        GifFrameManager.RemovedFrame middle = gif.removeFrame(2);
        assertEquals(2, middle.removedFrame.getId());
        assertEquals(1, middle.selectedId);
        assertEquals(1, middle.selectedFrame.getId());
        assertEquals(1, gif.getSelectedFrameId());

        // Frame 1 has no frame before it, so 3, the new first, is selected.
        GifFrameManager.RemovedFrame first = gif.removeFrame(1);
        assertEquals(3, first.selectedFrame.getId());
        assertEquals(3, gif.getSelectedFrameId());
        // An unknown id removes nothing and returns null.
        assertNull(gif.removeFrame(8));
        assertEquals(List.of(3), ids());

        // Removing the only frame leaves no frame to select and the selected id falls back to 0.
        GifFrameManager.RemovedFrame last = gif.removeFrame(3);
        assertNull(last.selectedFrame);
        assertEquals(0, gif.getSelectedFrameId());
        assertTrue(ids().isEmpty());
    }

    @Test
    public void removingTheFirstFrameReportsTheNewFirstAsSelected() {
        gif.addFrame(0, 1, null, true);
        gif.addFrame(1, 2, null, true);
        // From [1, 2], removing frame 1 reports 2 as selectedId.
        assertEquals(2, gif.removeFrame(1).selectedId);
    }

    @Test
    public void clearDropsEveryFrameAndTheSelection() {
        gif.addFrame(0, 1, null, true);
        gif.setSelectedFrameId(1);
        gif.setModified(true);
        // Drops frames, selection and the modified flag at once.
        gif.clear();
        assertTrue(ids().isEmpty());
        assertEquals(0, gif.getSelectedFrameId());
        assertFalse(gif.isModified());
    }
}
