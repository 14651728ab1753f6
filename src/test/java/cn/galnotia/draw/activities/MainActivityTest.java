/*
 * Drives the main screen under Robolectric: making a canvas of a chosen or typed size, unit
 * conversion in a decimal-comma locale, size templates, editing drafts, and opening drafts. setUp
 * builds an uncreated activity and selects a storage entry. create finishes the screen's set-up by
 * hand, and newCanvasDialog opens the size dialog with a 4 GiB memory figure. started checks the
 * next activity that was started, and item lays out the draft list and returns one view from a
 * row. The draft under test is read from PaintActivity.sharedDrawInfo.
 */
package cn.galnotia.draw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activityBundles.ReplayPaintBundle;
import cn.galnotia.draw.adapters.DraftAdapter;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.ScreenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Tests that call onSizeSelected directly use this uncreated activity; create replaces it
        // with a fully set-up one.
        main = Robolectric.buildActivity(MainActivity.class).get();
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        // CommonHelper.selectedItem is static, so it is set before every test so that draft
        // creation has a storage entry to use.
        CommonHelper.selectedItem = storage;
    }

    // the extra keys are hidden, so the one value of the wanted type is looked up
    static <T> T extra(Intent intent, Class<T> type) {
        // Returns the first extra that is an instance of type, in the bundle's key order, and
        // throws an AssertionError when none matches.
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            if (type.isInstance(extras.get(key))) return type.cast(extras.get(key));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + extras);
    }

    /**
     * The main screen as the host makes it: BaseActivity.onCreate sets the content view and stops at the status bar
     * height's hidden resource name, so the screen's next steps run here.
     */
    private void create() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        main = screen.get();
        try {
            // Only Resources.NotFoundException is swallowed; any other failure in create fails the
            // test.
            screen.create();
        } catch (Resources.NotFoundException hiddenStatusBarHeight) {
        }
        // initView and then bindListener run before start, the steps the screen would take after
        // the failing one.
        main.initView();
        main.bindListener();
        screen.start();
    }

    /** Taps "new canvas"; the memory budget's ActivityManager is asked for under a hidden name, registered here. */
    private View newCanvasDialog() {
        create();
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB of total memory.
        memory.totalMem = 4L << 30;
        ((ShadowActivityManager) Shadow.extract(am)).setMemoryInfo(memory);
        ((ShadowContextImpl) Shadow.extract(main.getBaseContext())).setSystemService("", am);
        main.findViewById(R.id.new_canvas).performClick();
        // Idling lets the dialog fragment's pending transaction commit, so its view exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag must match the one the screen shows the dialog under; otherwise
        // findFragmentByTag returns null and getView throws.
        return main.getSupportFragmentManager().findFragmentByTag("canvasRate").getView();
    }

    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        // The intent's component holds a class name, so names are compared rather than classes.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aChosenCanvasSizeOpensANewDraftOfThatSize() {
        // 800x600 at 300 dpi; both the draft's export info and its auto-save builder must carry
        // the size.
        main.onSizeSelected(800, 600, 300);
        Intent intent = started(PaintActivity.class);
        DrawInfo draft = PaintActivity.sharedDrawInfo;
        assertEquals(800, draft.getExportDraftInfo().getCanvasWidth());
        assertEquals(600, draft.getExportDraftInfo().getCanvasHeight());
        assertEquals(800, draft.getAutoSaveDrawDataBuilder().getCanvasWidth());
        assertEquals(600, draft.getAutoSaveDrawDataBuilder().getCanvasHeight());
        // Creating the draft also creates its folder on disk.
        assertTrue(new File(draft.getFolderPathNotMakeExist()).isDirectory());
        assertEquals(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT, extra(intent, PaintVariables.class).getLoadMode());
    }

    @Test
    public void theChosenDpiGoesWithTheNewDraft() {
        // the export reads the draft's ppi and falls back to 300 only when none was set
        main.onSizeSelected(800, 600, 72);
        // The dpi is checked in both builders, the auto-save one and the draw-data one.
        assertEquals(72, PaintActivity.sharedDrawInfo.getAutoSaveDrawDataBuilder().getPpi());
        assertEquals(72, PaintActivity.sharedDrawInfo.getDrawDataBuilder().getPpi());
    }

    @Test
    public void aTypedSizeInTheRangeOpensTheDrawingAndOneOutOfItTurnsRed() {
        View dialog = newCanvasDialog();
        EditText width = dialog.findViewById(R.id.width_textinput);
        EditText height = dialog.findViewById(R.id.height_textinput);
        ((EditText) dialog.findViewById(R.id.dpi_textinput)).setText("72");
        // 100 is outside the allowed range, so the field turns orangered and the confirm tap
        // starts nothing.
        width.setText("100");
        assertEquals(main.getResources().getColor(R.color.orangered), width.getCurrentTextColor());
        dialog.findViewById(R.id.sure_btn).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // 1200x900 is within the range, so the same confirm tap now opens the drawing at that size
        // and 72 dpi.
        width.setText("1200");
        height.setText("900");
        dialog.findViewById(R.id.sure_btn).performClick();
        started(PaintActivity.class);
        assertEquals(1200, PaintActivity.sharedDrawInfo.getExportDraftInfo().getCanvasWidth());
        assertEquals(900, PaintActivity.sharedDrawInfo.getExportDraftInfo().getCanvasHeight());
        assertEquals(72, PaintActivity.sharedDrawInfo.getDrawDataBuilder().getPpi());
    }

    @Test
    public void millimetresWorkWhereTheLocaleWritesADecimalComma() {
        Locale locale = Locale.getDefault();
        // Germany's locale writes decimals with a comma, which the unit conversion has to survive.
        Locale.setDefault(Locale.GERMANY);
        try {
            View dialog = newCanvasDialog();
            EditText width = dialog.findViewById(R.id.width_textinput);
            ((EditText) dialog.findViewById(R.id.dpi_textinput)).setText("72");
            width.setText("1200");
            ((EditText) dialog.findViewById(R.id.height_textinput)).setText("900");
            Spinner unit = dialog.findViewById(R.id.unit_spinner);
            // Calling the listener directly with position 1 switches the unit just as a user's
            // choice would.
            unit.getOnItemSelectedListener().onItemSelected(unit, null, 1, 1);
            // At 72 dpi, 1200 px is 1200 / 72 = 16.67 inches, and 16.67 × 25.4 = 423.3, written
            // with a point even in this locale.
            assertEquals("423.3", width.getText().toString());
            assertTrue(((TextView) dialog.findViewById(R.id.size_limits)).getText().toString().endsWith(" cm"));
            dialog.findViewById(R.id.sure_btn).performClick();
            started(PaintActivity.class);
            // Going back from 423.3 gives 423.3 / 25.4 × 72 = 1199.9, which must come out as 1200
            // pixels.
            assertEquals(1200, PaintActivity.sharedDrawInfo.getExportDraftInfo().getCanvasWidth());
            assertEquals(900, PaintActivity.sharedDrawInfo.getExportDraftInfo().getCanvasHeight());
        } finally {
            // The default locale is restored so later tests in the same JVM run with the original
            // one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void thePictureTemplateOpensTracingAndATemplateRowOpensItsSize() {
        View dialog = newCanvasDialog();
        dialog.findViewById(R.id.canvas_templet_tupian).performClick();
        started(MiaoTuActivity.class);

        RecyclerView templates = dialog.findViewById(R.id.size_templet_rv);
        // The list is measured 600 wide with an unspecified height, so its rows are laid out and
        // view holders exist.
        templates.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        templates.layout(0, 0, 600, templates.getMeasuredHeight());
        // the first row: 9:16 at the wider of the screen and 1080
        templates.findViewHolderForAdapterPosition(0).itemView.performClick();
        started(PaintActivity.class);
        // The first template row is 9:16, so a width of 1080 gives a height of 1080 / 9 × 16 =
        // 1920.
        assertEquals(1080, PaintActivity.sharedDrawInfo.getExportDraftInfo().getCanvasWidth());
        assertEquals(1920, PaintActivity.sharedDrawInfo.getExportDraftInfo().getCanvasHeight());
    }

    @Test
    public void editSelectsDraftsAndDeletesThemWithTheirFolders() {
        create();
        // the store's file name is hidden (DatabaseHelper), so it is opened on a file here; its SQL stays hidden
        PaintDbManager.getInstance().open(new ContextWrapper(main) {
            @Override
            public File getDatabasePath(String name) {
                return new File(main.getCacheDir(), "draw.db");
            }
        });
        DrawInfo first = DrawInfo.createDrawInfo(), second = DrawInfo.createDrawInfo();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        DraftAdapter drafts = (DraftAdapter) list.getAdapter();
        drafts.setData(new ArrayList<>(Arrays.asList(first, second)), true);
        View edit = main.findViewById(R.id.edit_draft);

        edit.performClick();
        // The first tap enters edit mode and the second leaves it with nothing selected, so both
        // drafts remain.
        edit.performClick();
        assertEquals(Arrays.asList(first, second), drafts.getDrawInfos());

        edit.performClick();
        // In edit mode a tap on the cover selects the draft instead of opening it, so no activity
        // starts.
        item(list, 0, R.id.draft_cover).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Tapping edit again deletes the selected draft, both from the list and as its folder on
        // disk.
        edit.performClick();
        assertEquals(Arrays.asList(second), drafts.getDrawInfos());
        assertFalse(new File(first.getFolderPathNotMakeExist()).exists());
        assertTrue(new File(second.getFolderPathNotMakeExist()).exists());

        // Out of edit mode the same tap opens the draft, and row 0 now holds the second draft.
        item(list, 0, R.id.draft_cover).performClick();
        started(PaintActivity.class);
        // assertSame checks that the very object from the list is handed over through the static
        // field.
        assertSame(second, PaintActivity.sharedDrawInfo);
    }

    @Test
    public void openingADraftOrItsReplayFirstRecoversWhatABrokenOffSaveLeft() {
        create();
        DrawInfo first = DrawInfo.createDrawInfo(), second = DrawInfo.createDrawInfo();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        ((DraftAdapter) list.getAdapter()).setData(new ArrayList<>(Arrays.asList(first, second)), true);
        // the draft file names are hidden, so no help file says the tmp files are whole and every tmp file path is
        // the draft folder itself: the recovery runs as far as clearing the tmp files, here the empty folder
        item(list, 0, R.id.draft_cover).performClick();
        started(PaintActivity.class);
        assertFalse(new File(first.getFolderPathNotMakeExist()).exists());
        assertTrue(new File(second.getFolderPathNotMakeExist()).exists());

        // The replay button of row 1 runs the same recovery before ReplayActivity, so the second
        // draft's folder is gone too.
        item(list, 1, R.id.see_replay).performClick();
        started(ReplayActivity.class);
        assertFalse(new File(second.getFolderPathNotMakeExist()).exists());
    }

    private static View item(RecyclerView list, int position, int id) {
        // A fixed 600x1000 layout binds the rows; findViewHolderForAdapterPosition returns null
        // for a row that has not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
