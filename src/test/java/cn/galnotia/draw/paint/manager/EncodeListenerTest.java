/*
 * Tests replaying a drawing through PaintView. A DrawInfo with recorded actions is handed to a
 * view, and after notifyDownloadEnd the replay runs as the Robolectric main looper is advanced. A
 * ReplayListener adds each progress value and each finish to fields that JUnit creates anew for
 * every test. Pause, resume, speed and strengthen mode are checked through the progress values
 * seen after each advance. The last two tests check the folder used for a downloaded work and how
 * a replay bundle's type is read back.
 */
package cn.galnotia.draw.paint.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activityBundles.ReplayPaintBundle;
import cn.galnotia.draw.model.Picture;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.FileHelper;

import com.google.protobuf.Any;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EncodeListenerTest {
    /**
     * Every progress value, in the order reported.
     */
    final List<Integer> progress = new ArrayList<>();
    /**
     * How many times the replay reported finishing; the tests that check it expect exactly 1.
     */
    int finished = 0;

    /**
     * Packs a line of the given type in which point i adds the three values i, i and 1f, so the
     * point count sets the stroke length.
     */
    static Any line(DrawModel.DrawLine.LineType type, int points) {
        DrawModel.DrawLine.Builder line = DrawModel.DrawLine.newBuilder().setLineType(type);
        for (int i = 0; i < points; i++) line.addPoints(i).addPoints(i).addPoints(1f);
        return Any.pack(line.build());
    }

    PaintView replay(DrawInfo info) {
        // A small 32×24 canvas for the replay.
        info.getExportDraftInfo().setCanvasWidth(32).setCanvasHeight(24);
        PaintView view = new PaintView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setDrawInfo(info);
        view.setOnReplayListener(new EncodeListener.ReplayListener() {
            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onFinished() {
                finished++;
            }
        });
        // The listener is registered before this call, so every report reaches it.
        view.notifyDownloadEnd();
        return view;
    }

    /**
     * Four actions in all. The saved data holds a plain line and a PaintMsg wrapping a line from
     * user 3; the autosaved data holds a LayerInfo and a ChangeCanvasSize. Each action is a
     * quarter of the replay, which gives progress 25, 50, 75 and 100.
     */
    static DrawInfo fourActions() {
        DrawInfo info = new DrawInfo();
        info.getDrawDataBuilder().addAllActions(line(DrawModel.DrawLine.LineType.NORMAL, 2))
                .addAllActions(Any.pack(LayerAction.PaintMsg.newBuilder().setUserId(3).setMsg(line(DrawModel.DrawLine.LineType.NORMAL, 2)).build()));
        info.getAutoSaveDrawDataBuilder().addAllActions(Any.pack(DrawModel.LayerInfo.newBuilder().setId("a").setVisible(true).build()))
                .addAllActions(Any.pack(LayerAction.ChangeCanvasSize.newBuilder().setNewWidth(16).setNewHeight(12).build()));
        return info;
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due; with 0 it runs only
     * what is due now.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void replaysTheSavedThenTheAutosavedActionsToTheEnd() {
        PaintView view = replay(fourActions());
        idle(5000);
        // One report per action at 25 each, with the saved actions played before the autosaved
        // ones.
        assertEquals(Arrays.asList(25, 50, 75, 100), progress);
        assertEquals(1, finished);
        // A replay that has reached its end reports itself cancelled.
        assertTrue(view.getReplayManager().isCancelled());
    }

    @Test
    public void pauseHoldsTheReplayAndResumeGoesOn() {
        PaintView view = replay(fourActions());
        // Runs the first frame, which replays one action, before the pause.
        idle(0);
        view.pauseReplay();
        idle(5000);
        assertEquals(Arrays.asList(25), progress);
        // A paused replay is not cancelled, so resuming carries on from the second action.
        assertFalse(view.getReplayManager().isCancelled());
        view.resumeReplay();
        idle(5000);
        assertEquals(Arrays.asList(25, 50, 75, 100), progress);
        assertEquals(1, finished);
    }

    @Test
    public void speedTakesThatManyActionsAFrame() {
        PaintView view = replay(fourActions());
        // At two actions a frame, the first frame reaches 50 and the next reaches 100.
        view.speedReplay(2);
        idle(0);
        assertEquals(Arrays.asList(50), progress);
        idle(5000);
        assertEquals(Arrays.asList(50, 100), progress);
    }

    /**
     * A 12-point freehand line and a 12-point PAINT_POT line. The 0 is a report made while the
     * freehand stroke is still being drawn; 50 and 100 follow as each action completes.
     */
    @Test
    public void strengthenDrawsAFreehandStrokeAFewPointsAFrameAndAShapeAtOnce() {
        DrawInfo info = new DrawInfo();
        info.getDrawDataBuilder().addAllActions(line(DrawModel.DrawLine.LineType.NORMAL, 12))
                .addAllActions(line(DrawModel.DrawLine.LineType.PAINT_POT, 12));
        PaintView view = replay(info);
        view.setReplayMode(PaintView.REPLAY_MODE.STRENGTHEN);
        idle(5000);
        assertEquals(Arrays.asList(0, 50, 100), progress);
        assertEquals(1, finished);
    }

    @Test
    public void aDownloadedWorkIsReplayedFromTheFolderItWasUnzippedTo() {
        // as ReplayActivity's REMOTE branch sets the canvas up once the work is unzipped
        Picture picture = new Picture();
        picture.setFilePath("works/1.zip");
        // The cache folder the picture's file path maps to. mkdirs must create it, so it does not
        // exist before the test.
        File unzipped = new File(FileHelper.getPictureCacheDir(picture));
        assertTrue(unzipped.mkdirs());
        PaintVariables variables = new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_REPLAY_EXTERNAL_DRAFT);
        variables.setPicPath(unzipped.getPath());
        PaintView view = new PaintView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setPaintVariables(variables);
        // No DrawInfo is given, so the view has to build its own one on download end, pointing at
        // the folder.
        view.setDrawInfo(null);
        view.setPicture(picture);
        view.notifyDownloadEnd();
        assertEquals(unzipped.getPath(), view.getDrawInfo().getFolderPath());
    }

    @Test
    public void ownWorkFromThePaintScreenIsReplayedAsALocalDraft() {
        ReplayPaintBundle sent = new ReplayPaintBundle();
        sent.setReplayType(ReplayPaintBundle.ReplayType.OWN_WORK);
        ReplayPaintBundle read = new ReplayPaintBundle();
        read.fromBundle(sent.build());
        read.prepare();
        assertEquals(ReplayPaintBundle.ReplayType.LOCAL, read.getReplayType());
        sent.setReplayType(ReplayPaintBundle.ReplayType.REMOTE);
        // The same reader is filled again from the new bundle before prepare runs.
        read.fromBundle(sent.build());
        read.prepare();
        assertEquals(ReplayPaintBundle.ReplayType.REMOTE, read.getReplayType());
    }
}
