/*
 * Checks what PaintView.beginSaveDraft writes into a DrawInfo: canvas size, background colour, the
 * recorded actions, the layer list and the active layer. Each test builds a 64×48 view on a fresh
 * DrawInfo, edits it through the view's own methods, saves, and then reads the DrawInfo builders.
 * The second test checks that a later save adds only the actions made since the previous one and
 * leaves out undone ones.
 */
package cn.galnotia.draw.paint.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;

import com.google.protobuf.Any;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DrawInfoTest {

    static PaintView canvas(DrawInfo info) {
        // Gives the draft a folder name before any save.
        info.getExportDraftInfo().setFolderName("draft");
        PaintView view = new PaintView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setDrawInfo(info);
        // The canvas is 64×48; the first test reads these sizes back from the saved data.
        view.changeSize(64, 48);
        return view;
    }

    static void stroke(PaintView view) {
        // One stroke from (5, 5) to (20, 20), recorded as a single DrawLine action.
        view.touchBegin(1, 5, 5, 0, 0, 0, false);
        view.touchEnd(0, 20, 20, 1f);
    }

    // the files of the save are named by hidden strings, so only what saveData hands them is compared
    static void save(PaintView view) throws InterruptedException {
        // Either callback releases the latch, so a failed save shows up only in the assertions
        // that follow. The wait is capped at ten seconds.
        final CountDownLatch done = new CountDownLatch(1);
        view.beginSaveDraft(new PaintView.SaveListener() {
            @Override
            public void onSaveProgress(int progress) {
            }

            @Override
            public void onSaveSuccess() {
                done.countDown();
            }

            @Override
            public void onSaveFailed() {
                done.countDown();
            }
        }, false);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void saveTakesTheCanvasLayersActionsAndBackground() throws Exception {
        DrawInfo info = new DrawInfo();
        PaintView view = canvas(info);
        // Adds a layer, changes the background to red, then draws. These three edits are recorded
        // in that order as LayerInfo, DrawData and DrawLine.
        view.addLayer(0, 0, 0, null, true);
        view.changeBgColor(0, 0, 0, Color.RED, true, false);
        stroke(view);
        save(view);
        DrawModel.DrawData.Builder data = info.getDrawDataBuilder();
        assertEquals(64, data.getCanvasWidth());
        assertEquals(48, data.getCanvasHeight());
        assertEquals(Color.RED, data.getBgColor());
        List<Any> actions = data.getAllActionsList();
        assertEquals(3, actions.size());
        assertTrue(actions.get(0).is(DrawModel.LayerInfo.class));
        assertTrue(actions.get(1).is(DrawModel.DrawData.class));
        assertTrue(actions.get(2).is(DrawModel.DrawLine.class));
        LayerManager layers = view.getLayerManager();
        List<Layer> group = layers.getLayersByGroup(0);
        // The layers saved for group 0 are the starting layer plus the added one, in the manager's
        // order and with the same ids.
        List<DrawModel.LayerInfo> saved = data.getMpLayersOrThrow(0).getLayersList();
        assertEquals(2, saved.size());
        for (int i = 0; i < group.size(); i++) assertEquals(group.get(i).getId(), saved.get(i).getId());
        assertEquals(layers.getCurrentLayer(0).getLayerId(), data.getActiveLayer());
        // After a full save, the autosave builder holds no actions.
        assertEquals(0, info.getAutoSaveDrawDataBuilder().getAllActionsCount());
    }

    @Test
    public void aSecondSaveAddsOnlyTheNewActionsAndNoUndoneOne() throws Exception {
        DrawInfo info = new DrawInfo();
        PaintView view = canvas(info);
        stroke(view);
        save(view);
        stroke(view);
        stroke(view);
        // Undoes the third stroke, so only one of the two new strokes is kept.
        view.undo(0, true, false);
        save(view);
        // The first stroke plus the one kept after the undo make two actions and two lines.
        assertEquals(2, info.getDrawDataBuilder().getAllActionsCount());
        assertEquals(2, info.getDrawLineCount(null, true));
    }
}
