package cn.galnotia.draw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activityBundles.ReplayPaintBundle;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.ScreenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).get();
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        CommonHelper.selectedItem = storage;
    }

    // the extra keys are hidden, so the one value of the wanted type is looked up
    static <T> T extra(Intent intent, Class<T> type) {
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            if (type.isInstance(extras.get(key))) return type.cast(extras.get(key));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + extras);
    }

    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aChosenCanvasSizeOpensANewDraftOfThatSize() {
        main.onSizeSelected(800, 600, 300);
        Intent intent = started(PaintActivity.class);
        DrawInfo draft = PaintActivity.sharedDrawInfo;
        assertEquals(800, draft.getExportDraftInfo().getCanvasWidth());
        assertEquals(600, draft.getExportDraftInfo().getCanvasHeight());
        assertEquals(800, draft.getAutoSaveDrawDataBuilder().getCanvasWidth());
        assertEquals(600, draft.getAutoSaveDrawDataBuilder().getCanvasHeight());
        assertTrue(new File(draft.getFolderPathNotMakeExist()).isDirectory());
        assertEquals(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT, extra(intent, PaintVariables.class).getLoadMode());
    }

    @Test
    public void theChosenDpiGoesWithTheNewDraft() {
        // the export reads the draft's ppi and falls back to 300 only when none was set
        main.onSizeSelected(800, 600, 72);
        assertEquals(72, PaintActivity.sharedDrawInfo.getAutoSaveDrawDataBuilder().getPpi());
        assertEquals(72, PaintActivity.sharedDrawInfo.getDrawDataBuilder().getPpi());
    }
}
