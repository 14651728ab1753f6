package cn.galnotia.draw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ReplayActivityTest {

    /**
     * A replay screen for the intent. BaseActivity.onCreate stops at the status bar height's hidden resource name,
     * so the screen's own steps after it run here.
     */
    static ReplayActivity open(Intent intent) {
        ActivityController<ReplayActivity> screen = Robolectric.buildActivity(ReplayActivity.class, intent);
        try {
            screen.create();
        } catch (Resources.NotFoundException hiddenStatusBarHeight) {
        }
        ReplayActivity replay = screen.get();
        replay.initView();
        replay.bindListener();
        replay.initData(null);
        return replay;
    }

    @Test
    public void aLocalReplayMadeAgainAfterARotationStillFindsItsDraft() {
        CommonHelper.selectedItem = new ScreenUtils.FileInfo();
        CommonHelper.selectedItem.storageId = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        DrawInfo draft = DrawInfo.createDrawInfo();
        main.onReplayClick(draft);
        Intent intent = shadowOf(main).getNextStartedActivity();
        open(intent);

        // a rotation makes a new screen from the same intent
        assertSame(draft, open(intent).paintView.getDrawInfo());
    }

    @Test
    public void aPictureThatCannotBeWrittenShowsAnErrorInsteadOfClosingAsSaved() throws Exception {
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class).get();
        // a file where the pictures folder belongs: nothing can be written there
        File folder = new File(FileHelper.getDirPath(1));
        folder.delete();
        assertTrue(folder.createNewFile());
        replay.savingInProgress = true;

        // an album save (type 1) as PNG, at the reduced size
        new CaptureCallback(replay, 0, 1, false).onBitmapCaptured(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && replay.savingInProgress; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(replay.savingInProgress);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
