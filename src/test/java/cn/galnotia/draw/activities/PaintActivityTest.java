/*
 * Drives the drawing screen under Robolectric, calling the GL surface callbacks by hand. open
 * makes a 400x600 draft, starts the screen the way PaintActivity.start does, finishes its set-up
 * in create and brings up the surface. drainGlThread queues a task on the view's GL queue, waits
 * for it, then idles the main looper, so every earlier GL event has run before any assertion.
 * Touch helpers send single-finger, stylus and multi-finger events. Results are read back from the
 * recorded action fragments, the layer manager, the draft and the static brush builders, which
 * tearDown clears after disposing the view.
 */
package cn.galnotia.draw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.content.Intent;
import android.opengl.GLES20;
import android.view.ViewConfiguration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.helper.ImageSaver;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.PaintParentView;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.manager.CacheManager;
import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.view.BrushSettingView;
import cn.galnotia.draw.view.CustomSeekbar;
import cn.galnotia.draw.view.PaintBottomView;
import cn.galnotia.draw.view.paint.ImitateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PaintActivityTest {
    /**
     * Set by create on every open; open also sets drawInfo.
     */
    ActivityController<PaintActivity> screen;
    PaintActivity activity;
    PaintView paintView;
    DrawInfo drawInfo;

    /**
     * Opens the drawing screen as PaintActivity.start asks for it. BaseActivity.onCreate sets the content view and
     * stops at the status bar's hidden ROM command, so the screen's own steps after it run here; initData's last step, the default brush, reads the brush store (hidden
     * SQL) and stops there, so one brush stands in for it.
     */
    void open(PaintVariables variables) throws InterruptedException {
        drawInfo = DrawInfo.createDrawInfo();
        // The canvas and its second size pair are both 400x600, matching the surface size that
        // surface() reports.
        drawInfo.setCanvasInfo(400, 600, 400, 600, drawInfo.getExportDraftInfo().getRateType(), true);
        // A plain set-up activity to start from, so the intent it started can be read from its
        // shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PaintActivity.start(from, drawInfo, variables);
        create(shadowOf(from).getNextStartedActivity());
        // The loading view shows until the canvas has loaded; tests later expect it to be GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        surface();
    }

    @Before
    public void storage() {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        // The selected storage is static and is set before every test, for the drafts that open
        // creates.
        CommonHelper.selectedItem = storage;
    }

    void create(Intent intent) {
        screen = Robolectric.buildActivity(PaintActivity.class, intent);
        activity = screen.get();
        try {
            screen.create();
        } catch (IllegalArgumentException hiddenRomCommand) {
            // Only an IllegalArgumentException with the message "Empty command" is accepted; any
            // other exception propagates and fails the test.
            assertEquals("Empty command", hiddenRomCommand.getMessage());
        }
        activity.initView();
        activity.bindListener();
        // The brush is registered under the view's MINE_KEY before initData: width 4 within 1..50,
        // alpha 1, black. Later checks rely on these values, such as the 2-pixel margin around a
        // stroke and the unchanged black pen.
        CommonHelper.brushBuilders.put(activity.paintView.MINE_KEY, BrushModel.Brush.newBuilder().setId("pen").setWidth(4)
                .setMinWidth(1).setMaxWidth(50).setSmallWidth(2).setAlpha(1).setSpacing(0.1f).setColor(0xFF000000));
        try {
            activity.initData(null);
        } catch (NullPointerException noBrushStore) {
            // Only a NullPointerException thrown directly inside getBrushById is accepted.
            assertEquals("getBrushById", noBrushStore.getStackTrace()[0].getMethodName());
        }
        paintView = activity.paintView;
    }

    void surface() throws InterruptedException {
        // The surface callbacks are called directly with null GL objects at 400x600, the canvas
        // size.
        paintView.onSurfaceCreated(null, null);
        paintView.onSurfaceChanged(null, 400, 600);
        drainGlThread();
    }

    @After
    public void tearDown() {
        paintView.dispose(false);
        // brushBuilders is static, so clearing it keeps one test's brush out of the next.
        CommonHelper.brushBuilders.clear();
    }

    @Test
    public void aNewCanvasOpensAndAChosenShapeWidthOpacityAndColourMakeTheNextStroke() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        assertEquals(400, paintView.getLayerManager().getCanvasWidth());
        assertEquals(600, paintView.getLayerManager().getCanvasHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());

        activity.onToolSelected(PaintBottomView.TOOL_TYPE.SHAPE);
        // the shape list: line, circle, rectangle; tap the circle
        RecyclerView shapes = activity.findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = shapes.getAdapter();
        // Three shapes; the holder is created and bound by hand because the list is never laid
        // out, and position 1 is the circle.
        assertEquals(3, adapter.getItemCount());
        RecyclerView.ViewHolder circle = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(circle, 1);
        circle.itemView.findViewById(R.id.bg_shape).performClick();

        // the width bar, moved by the user to the middle of the brush's 1..50 range
        BrushSettingView width = activity.findViewById(R.id.brush_setting1);
        SeekBar bar = ((CustomSeekbar) width.findViewById(R.id.setting_seekbar)).getSeekBar();
        // Half the bar maps onto the brush's 1..50 range as 1 + 49 / 2 = 25.5, the width asserted
        // below.
        bar.setProgress(bar.getMax() / 2);
        width.onProgressChanged(bar, bar.getProgress(), true);
        BrushSettingView opacity = activity.findViewById(R.id.brush_setting2);
        SeekBar alphaBar = ((CustomSeekbar) opacity.findViewById(R.id.setting_seekbar)).getSeekBar();
        // A quarter of the bar gives an opacity of 0.25.
        alphaBar.setProgress(alphaBar.getMax() / 4);
        opacity.onProgressChanged(alphaBar, alphaBar.getProgress(), true);
        activity.onPenColorChanged(0xFF3366CC);

        stroke(50, 60, 150, 160);

        // With the circle chosen, the stroke is recorded as an ELLIPSE line in the chosen colour.
        DrawModel.DrawLine line = lastLine();
        assertEquals(DrawModel.DrawLine.LineType.ELLIPSE, line.getLineType());
        assertEquals(0xFF3366CC, line.getColor());
        // The line stores only a certificate, and the brush it used is looked up by it in the
        // draft's auto-save brush data.
        BrushModel.Brush used = drawInfo.getBrushByCertificate(drawInfo.getAutoSaveBrushDataBuilder(), line.getBrushCertificate());
        assertEquals(25.5f, used.getWidth(), 0.01f);
        assertEquals(0.25f, used.getAlpha(), 0.01f);
        assertEquals(0xFF3366CC, used.getColor());
    }

    @Test
    public void closingAfterAStrokeAsksAndGiveUpLeavesWithoutTheStroke() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        stroke(50, 60, 150, 160);
        // One stroke is enough for the view to report unsaved work.
        assertTrue(paintView.checkShouldSave());

        activity.findViewById(R.id.close_view).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        // Closing only shows the question; the screen does not finish until it is answered.
        assertFalse(activity.isFinishing());
        // Giving up finishes the screen and leaves nothing to save.
        asked.findViewById(R.id.tv_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(paintView.checkShouldSave());
    }

    @Test
    public void aCanvasFromAPictureTakesItsSizeAndThePictureAsALayer() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // 300x500 differs from the 400x600 draft, so the assertions show the canvas taking the
        // picture's size.
        Bitmap bitmap = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PaintVariables variables = new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT_BY_PICTURE);
        variables.setPicPath(picture.getPath());
        open(variables);

        LayerManager layers = paintView.getLayerManager();
        // The picture loads asynchronously, so the loop waits up to 250 × 20 ms for a second layer
        // in the group, draining the GL queue each round.
        for (int i = 0; i < 250 && layers.getLayersByGroup(paintView.MINE_KEY).size() < 2; i++) {
            Thread.sleep(20);
            drainGlThread();
        }
        // One more drain runs whatever was queued after the layer appeared.
        drainGlThread();
        assertEquals(300, layers.getCanvasWidth());
        assertEquals(500, layers.getCanvasHeight());
        // Two layers: the canvas's own and the picture's.
        assertEquals(2, layers.getLayersByGroup(paintView.MINE_KEY).size());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void aConfirmedGaussianBlurFromTheAdjustMenuIsOneUndoableEdit() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        activity.findViewById(R.id.setting_view).performClick();
        // Each tap opens a new popup, so every step reads the latest popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_adjust).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_gaussian_blur).performClick();
        View panel = activity.findViewById(R.id.filter_settting_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.findViewById(R.id.confirm).performClick();
        drainGlThread();

        assertEquals(View.GONE, panel.getVisibility());
        // The first recorded fragment unpacks as a FilterAction of type GAUSSIAN_BLUR, and undo is
        // available.
        LayerAction.FilterAction blur = paintView.getActionManager().getTmpActionFragments().get(0).getAction()
                .unpack(LayerAction.FilterAction.class);
        assertEquals(LayerAction.FilterAction.FilterType.GAUSSIAN_BLUR, blur.getType());
        assertTrue(paintView.canUndo(paintView.MINE_KEY));
    }

    @Test
    public void aColourPickedForTheCanvasBackgroundBecomesItLeavesThePenAndIsOfferedAgain() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        activity.onCanvasBgClicked();
        // the top right corner of the saturation/brightness square: full colour of the white background's hue, red
        pickInPalette(299, 1);
        drainGlThread();

        // The picked red becomes the draft's background, while the pen keeps the black set in
        // create.
        assertEquals(Color.RED, drawInfo.getAutoSaveDrawDataBuilder().getBgColor());
        assertEquals(0xFF000000, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());

        // the background's recent colours, apart from the pen's: red is offered again after the next pick
        activity.onCanvasBgClicked();
        // A second pick in the middle changes the background, so red sits at position 1 of the
        // recent colours, and tapping it brings red back.
        pickInPalette(150, 150);
        recentColour(activity::onCanvasBgClicked, 1).performClick();
        drainGlThread();
        assertEquals(Color.RED, drawInfo.getAutoSaveDrawDataBuilder().getBgColor());
    }

    @Test
    public void aRecentColourTappedAgainBecomesTheFirstRecentColour() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        activity.onColorPaletteClicked();
        // Two picks at different points give two different pen colours; the recent list then has
        // second at 0 and first at 1.
        int first = pickInPalette(150, 150);
        activity.onColorPaletteClicked();
        int second = pickInPalette(250, 60);
        assertNotEquals(first, second);

        recentColour(activity::onColorPaletteClicked, 1).performClick();
        // Tapping position 1 sets first, and first moves to the front, so tapping position 0
        // afterwards gives first again.
        assertEquals(first, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());
        recentColour(activity::onColorPaletteClicked, 0).performClick();
        assertEquals(first, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());
    }

    @Test
    public void aTapOnALayersEyeHidesItTheNextShowsItEachOneUndoableEdit() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        Layer layer = paintView.getLayerManager().getCurrentLayer(paintView.MINE_KEY);
        View eye = layerRow().findViewById(R.id.layerVisible);
        eye.performClick();
        drainGlThread();
        assertFalse(layer.isVisible());
        eye.performClick();
        drainGlThread();
        assertTrue(layer.isVisible());
        // Hiding and showing are two recorded fragments; undo takes back the showing, so the layer
        // is hidden again.
        assertEquals(2, paintView.getActionManager().getTmpActionFragments().size());

        paintView.undo(paintView.MINE_KEY, true, false);
        drainGlThread();
        assertFalse(layer.isVisible());
    }

    @Test
    public void aBackgroundColourPickedAndAnOpacityBarDraggedAreOneUndoStepEach() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        activity.onCanvasBgClicked();
        pickInPalette(299, 1);
        drainGlThread();
        // The background pick is recorded as exactly one fragment.
        assertEquals(1, paintView.getActionManager().getTmpActionFragments().size());

        // a tap on the current layer opens its opacity bar; one drag from 100 to 40
        Layer layer = paintView.getLayerManager().getCurrentLayer(paintView.MINE_KEY);
        layerRow().findViewById(R.id.item_layer).performClick();
        BrushSettingView opacity = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layer_opacity_setting);
        SeekBar bar = ((CustomSeekbar) opacity.findViewById(R.id.setting_seekbar)).getSeekBar();
        opacity.onStartTrackingTouch(bar);
        // Progress 80, 60 and 40 arrive between one start and one stop of tracking, which yields a
        // single fragment and an opacity of 0.4.
        for (int progress = 80; progress >= 40; progress -= 20) {
            bar.setProgress(progress);
            opacity.onProgressChanged(bar, progress, true);
        }
        opacity.onStopTrackingTouch(bar);
        drainGlThread();
        assertEquals(0.4f, layer.getOpacity(), 1e-6);
        assertEquals(2, paintView.getActionManager().getTmpActionFragments().size());

        // The first undo restores opacity 1.0, and the second restores the white background.
        paintView.undo(paintView.MINE_KEY, true, false);
        drainGlThread();
        assertEquals(1.0f, layer.getOpacity(), 1e-6);
        paintView.undo(paintView.MINE_KEY, true, false);
        drainGlThread();
        assertEquals(Color.WHITE, drawInfo.getAutoSaveDrawDataBuilder().getBgColor());
    }

    /** The layer panel opened from the top bar, and the row of the current layer in it. */
    View layerRow() {
        screen.visible();
        activity.findViewById(R.id.layer_view).performClick();
        RecyclerView list = activity.findViewById(R.id.view_layer_manager).findViewById(R.id.recyclerview);
        // With one layer in a new draft, row 0 of the panel's list is the current layer.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        return row.itemView;
    }

    @Test
    public void aStrokesRecordedRectCoversAllItsPointsAndTheBrushWidth() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        stroke(40, 50, 120, 130);
        Rect rect = lastFragment().getRect();
        // the brush is 4 wide
        assertTrue(rect.toString(), rect.left <= 38 && rect.top <= 48 && rect.right >= 122 && rect.bottom >= 132);
    }

    @Test
    public void pressureStylusOnlyAndLongPressPickFromTheSettingsReachTheDrawing() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        AppSettings settings = AppSettings.getInstance();
        settings.setVibrateEnabled(true);
        settings.setHighQuality(true);
        pointer(MotionEvent.TOOL_TYPE_FINGER, MotionEvent.ACTION_DOWN, 50, 50, 1f);
        pointer(MotionEvent.TOOL_TYPE_FINGER, MotionEvent.ACTION_UP, 90, 90, 1f);
        drainGlThread();
        // With these settings a finger stroke records nothing.
        assertEquals(0, paintView.getActionManager().getTmpActionFragments().size());

        pointer(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, 50, 50, 0.5f);
        pointer(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_UP, 90, 90, 0.25f);
        drainGlThread();
        // A stylus stroke records its pressure: the values at indexes 2 and 5 are the pressures
        // 0.5 and 0.25 times 100.
        assertEquals(50f, lastLine().getPoints(2), 1e-3);
        assertEquals(25f, lastLine().getPoints(5), 1e-3);

        // held still past the long-press time: the eyedropper's pick in place of a stroke
        settings.setSnapEnabled(true);
        activity.onPenColorChanged(0xFF3366CC);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Idling for the long-press timeout plus 50 ms lets the long press fire on the main looper
        // while the finger is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        drainGlThread();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorIndicatorView).getVisibility());
        touch(MotionEvent.ACTION_UP, 200, 200);
        drainGlThread();
        // The count is still the single stylus stroke, so the long press recorded no stroke, and
        // the pick replaced the colour set just before.
        assertEquals(1, paintView.getActionManager().getTmpActionFragments().size());
        assertNotEquals(0xFF3366CC, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());
    }

    /**
     * Builds a one-pointer event with the given tool type and pressure and sends it straight to
     * the view's onTouchEvent.
     */
    void pointer(int toolType, int action, float x, float y, float pressure) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = pressure;
        long t = SystemClock.uptimeMillis();
        // The arguments after the pointer arrays are meta state, button state, x and y precision,
        // device id, edge flags, source and flags.
        paintView.onTouchEvent(MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void theBucketFillsWithItsOpacityAndATapOutsideTheCanvasRecordsNothing() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        paintView.setLineType(DrawModel.DrawLine.LineType.PAINT_POT, paintView.MINE_KEY);
        BrushType before = PaintActivity.currentBrushType;
        // currentBrushType is static; it is BUCKET only while the pen tool opens, so the opacity
        // bar set up is the bucket's, and finally restores it.
        PaintActivity.currentBrushType = BrushType.BUCKET;
        try {
            activity.onToolSelected(PaintBottomView.TOOL_TYPE.PEN);
            BrushSettingView opacity = activity.findViewById(R.id.brush_setting2);
            SeekBar bar = ((CustomSeekbar) opacity.findViewById(R.id.setting_seekbar)).getSeekBar();
            bar.setProgress(bar.getMax() / 2);
            opacity.onProgressChanged(bar, bar.getProgress(), true);
        } finally {
            PaintActivity.currentBrushType = before;
        }
        stroke(100, 100, 100, 100);
        // Half opacity gives 0.5 × 255 = 127.5, which is stored as alpha 128.
        assertEquals(128, Color.alpha(lastLine().getColor()));

        stroke(500, 700, 500, 700);
        // (500, 700) lies outside the 400x600 canvas, so no second fragment is recorded.
        assertEquals(1, paintView.getActionManager().getTmpActionFragments().size());
        // bucketOpacity is static and is set back to full for later tests.
        CommonHelper.bucketOpacity = 1f;
    }

    /** Counts the polygons drawn (GL_TRIANGLE_FAN): the shape of a filled willow-leaf stroke. */
    @Implements(GLES20.class)
    public static class CountingGles extends ShadowGLES20 {
        /**
         * volatile because glDrawArrays runs on the GL thread while the test thread reads the
         * count.
         */
        static volatile int fans;

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Only triangle-fan draws are counted; every other mode is ignored.
            if (mode == GLES20.GL_TRIANGLE_FAN) {
                fans++;
            }
        }
    }

    @Test
    @Config(shadows = CountingGles.class)
    public void theWillowLeafPenFillsItsClosedStrokeOnlyWithFill() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        // Reset after open, so draws made while the surface comes up are not counted.
        CountingGles.fans = 0;
        paintView.setLineType(DrawModel.DrawLine.LineType.SALIXLEAF, paintView.MINE_KEY);
        stroke(50, 60, 150, 160);
        // The outline willow leaf draws no fan, and the solid one draws exactly one.
        assertEquals(0, CountingGles.fans);
        paintView.setLineType(DrawModel.DrawLine.LineType.SALIXLEAF_SOLID, paintView.MINE_KEY);
        stroke(50, 60, 150, 160);
        assertEquals(1, CountingGles.fans);
    }

    @Test
    public void openedWithoutParametersItSaysSoAndDoesNotCrash() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // No PaintVariables are given, so the screen is expected to show the parameters_error
        // toast instead of loading a canvas.
        PaintActivity.start(from, DrawInfo.createDrawInfo(), null);
        create(shadowOf(from).getNextStartedActivity());
        surface();
        assertEquals(activity.getString(R.string.parameters_error),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void aCanvasFromASavedPictureHasADraftToSaveTo() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // saveBitmapAndOpen starts the drawing screen from the saved picture, and the draft it
        // opens must already have a folder on disk.
        ImageSaver.saveBitmapAndOpen(from, Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        create(shadowOf(from).getNextStartedActivity());
        assertTrue(new File(paintView.getDrawInfo().getFolderPath()).isDirectory());
    }

    /**
     * Lays the picker out at 300x300 so test coordinates map onto known points, taps once,
     * dismisses the palette, and returns the pen colour afterwards; after a background pick that
     * is still the pen's unchanged colour.
     */
    int pickInPalette(float x, float y) {
        PopupWindow palette = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = palette.getContentView().findViewById(R.id.color_pick_view);
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        palette.dismiss();
        return CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor();
    }

    /**
     * Opens the palette again and binds a holder for one position of its recent colour list by
     * hand, returning the tappable view while the popup stays open.
     */
    View recentColour(Runnable openPalette, int position) {
        openPalette.run();
        RecyclerView.Adapter recent = ((RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.memeroy_recyclerview)).getAdapter();
        RecyclerView.ViewHolder holder = recent.createViewHolder(new FrameLayout(activity), 0);
        recent.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.bg_view);
    }

    @Test
    public void theQuickOpacityHandleSetsTheBrushAlphaAndASecondFingerEndsTheDrag() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        View handle = activity.findViewById(R.id.opacity_2);
        View value = activity.findViewById(R.id.brush_value);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        // Dragging the handle 40 pixels down lowers the brush alpha below 1 and shows the value
        // label.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 40, 0));
        assertEquals(View.VISIBLE, value.getVisibility());
        assertTrue(CommonHelper.brushBuilders.get(paintView.MINE_KEY).getAlpha() < 1);
        // A second pointer going down, with index 1 shifted into the action, ends the drag and
        // hides the label.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 40, 0));
        assertEquals(View.GONE, value.getVisibility());
    }

    @Test
    public void aDragOnTheReferencePictureMovesItUnlessFixedAndADragBesideItDraws() throws Exception {
        PaintParentView parent = withReferencePicture();
        ImitateView overlay = parent.getmImitateView();
        // The 100x100 picture moves by (30, 40) to cover 30..130 by 40..140, so (120, 130) is
        // inside it and (10, 10) is not; nothing is drawn.
        drag(parent, 50, 50, 80, 90);
        assertTrue(overlay.isInImage(120, 130));
        assertFalse(overlay.isInImage(10, 10));
        assertEquals(0, paintView.getActionManager().getTmpActionFragments().size());

        parent.setmFixedImitateViewPos(true);
        // Once fixed, the picture does not follow the drag, so it still does not cover (10, 10).
        drag(parent, 50, 50, 10, 10);
        assertFalse(overlay.isInImage(10, 10));
        assertEquals(0, paintView.getActionManager().getTmpActionFragments().size());

        // A drag starting beside the picture draws one stroke and leaves the picture where it was.
        drag(parent, 250, 300, 350, 450);
        assertEquals(1, paintView.getActionManager().getTmpActionFragments().size());
        assertTrue(overlay.isInImage(120, 130));
    }

    @Test
    public void twoFingersOnTheCanvasWhileAnotherRestsElsewhereMoveTheReferencePicture() throws Exception {
        PaintParentView parent = withReferencePicture();
        // finger 0 rests on a bar over the canvas, so the canvas gets fingers 1 and 2 alone
        fingers(parent, MotionEvent.ACTION_DOWN, 250, 300);
        fingers(parent, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 250, 300, 50, 50);
        // Both fingers move by (30, 40), which moves the picture so that (120, 130) falls inside
        // it.
        fingers(parent, MotionEvent.ACTION_MOVE, 280, 340, 80, 90);
        assertTrue(parent.getmImitateView().isInImage(120, 130));
    }

    /** The drawing screen with the picture the gallery gives, 100x100 at the top left, over the whole canvas. */
    PaintParentView withReferencePicture() throws InterruptedException {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        PaintParentView parent = activity.findViewById(R.id.paint_parent_view);
        ImitateView overlay = parent.getmImitateView();
        overlay.getmImageView().setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        overlay.setVisibility(View.VISIBLE);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at 400x600 gives the picture and the canvas real positions for
        // hit tests.
        parent.layout(0, 0, 400, 600);
        return parent;
    }

    /** One event of the fingers at xy (x, y pairs), their ids from 1 on. */
    void fingers(View view, int action, float... xy) {
        // One pointer for each x, y pair; a trailing odd value is ignored.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i + 1;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void comingBackWithLowStorageWarnsAndWithEnoughDoesNot() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        String storage = FileHelper.getStoragePath();
        // 4 KiB blocks: 4 GiB free, then 400 KiB
        ShadowStatFs.registerStats(storage, 2_000_000, 1_000_000, 1_000_000);
        resume();
        assertEquals(null, ShadowDialog.getLatestDialog());

        ShadowStatFs.registerStats(storage, 2_000_000, 100, 100);
        // onPause runs before the second resume, so the storage check runs again.
        activity.onPause();
        resume();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.storage_low),
                ((TextView) warning.findViewById(R.id.msg_tv)).getText().toString());
    }

    void resume() throws InterruptedException {
        // The storage check sets maxCacheSize again, so zeroing it first lets the loop see when
        // the check has run, waiting up to 250 × 20 ms; the idle then shows any posted dialog.
        CacheManager.maxCacheSize = 0;
        activity.onResume();
        for (int i = 0; i < 250 && CacheManager.maxCacheSize == 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down, a move to the midpoint, a move to the end, then up, all with the same time stamp,
     * followed by a GL drain.
     */
    void drag(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        drainGlThread();
    }

    void stroke(float x0, float y0, float x1, float y1) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_UP, x1, y1);
        drainGlThread();
    }

    void drainGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The GL queue runs events in order, so when this one counts down every earlier queued
        // event has run; the wait fails after 5 seconds.
        paintView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        paintView.onTouchEvent(event);
        // Events from obtain come from a shared pool and are given back after use.
        event.recycle();
    }

    ActionFragment lastFragment() {
        ArrayList<ActionFragment> done = paintView.getActionManager().getTmpActionFragments();
        // Throws when nothing has been recorded.
        return done.get(done.size() - 1);
    }

    DrawModel.DrawLine lastLine() throws Exception {
        // unpack throws when the last fragment does not hold a DrawLine.
        return lastFragment().getAction().unpack(DrawModel.DrawLine.class);
    }
}
