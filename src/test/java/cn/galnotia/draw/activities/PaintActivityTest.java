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
import cn.galnotia.draw.common.CommonHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PaintActivityTest {
    PaintActivity activity;
    PaintView paintView;
    DrawInfo drawInfo;

    /**
     * Opens the drawing screen as PaintActivity.start asks for it. BaseActivity.onCreate sets the content view and
     * stops at the status bar's hidden ROM command, so the screen's own steps after it run here; initData's last step, the default brush, reads the brush store (hidden
     * SQL) and stops there, so one brush stands in for it.
     */
    void open(PaintVariables variables) throws InterruptedException {
        ScreenUtils.FileInfo storage = new ScreenUtils.FileInfo();
        storage.storageId = "";
        CommonHelper.selectedItem = storage;
        drawInfo = DrawInfo.createDrawInfo();
        drawInfo.setCanvasInfo(400, 600, 400, 600, drawInfo.getExportDraftInfo().getRateType(), true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PaintActivity.start(from, drawInfo, variables);
        ActivityController<PaintActivity> screen = Robolectric.buildActivity(PaintActivity.class, shadowOf(from).getNextStartedActivity());
        activity = screen.get();
        try {
            screen.create();
        } catch (IllegalArgumentException hiddenRomCommand) {
            assertEquals("Empty command", hiddenRomCommand.getMessage());
        }
        activity.initView();
        activity.bindListener();
        CommonHelper.brushBuilders.put(activity.paintView.MINE_KEY, BrushModel.Brush.newBuilder().setId("pen").setWidth(4)
                .setMinWidth(1).setMaxWidth(50).setSmallWidth(2).setAlpha(1).setSpacing(0.1f).setColor(0xFF000000));
        try {
            activity.initData(null);
        } catch (NullPointerException noBrushStore) {
            assertEquals("getBrushById", noBrushStore.getStackTrace()[0].getMethodName());
        }
        paintView = activity.paintView;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        paintView.onSurfaceCreated(null, null);
        paintView.onSurfaceChanged(null, 400, 600);
        drainGlThread();
    }

    @After
    public void tearDown() {
        paintView.dispose(false);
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
        assertEquals(3, adapter.getItemCount());
        RecyclerView.ViewHolder circle = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(circle, 1);
        circle.itemView.findViewById(R.id.bg_shape).performClick();

        // the width bar, moved by the user to the middle of the brush's 1..50 range
        BrushSettingView width = activity.findViewById(R.id.brush_setting1);
        SeekBar bar = ((CustomSeekbar) width.findViewById(R.id.setting_seekbar)).getSeekBar();
        bar.setProgress(bar.getMax() / 2);
        width.onProgressChanged(bar, bar.getProgress(), true);
        BrushSettingView opacity = activity.findViewById(R.id.brush_setting2);
        SeekBar alphaBar = ((CustomSeekbar) opacity.findViewById(R.id.setting_seekbar)).getSeekBar();
        alphaBar.setProgress(alphaBar.getMax() / 4);
        opacity.onProgressChanged(alphaBar, alphaBar.getProgress(), true);
        activity.onPenColorChanged(0xFF3366CC);

        stroke(50, 60, 150, 160);

        DrawModel.DrawLine line = lastLine();
        assertEquals(DrawModel.DrawLine.LineType.ELLIPSE, line.getLineType());
        assertEquals(0xFF3366CC, line.getColor());
        BrushModel.Brush used = drawInfo.getBrushByCertificate(drawInfo.getAutoSaveBrushDataBuilder(), line.getBrushCertificate());
        assertEquals(25.5f, used.getWidth(), 0.01f);
        assertEquals(0.25f, used.getAlpha(), 0.01f);
        assertEquals(0xFF3366CC, used.getColor());
    }

    @Test
    public void closingAfterAStrokeAsksAndGiveUpLeavesWithoutTheStroke() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        stroke(50, 60, 150, 160);
        assertTrue(paintView.checkShouldSave());

        activity.findViewById(R.id.close_view).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        asked.findViewById(R.id.tv_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(paintView.checkShouldSave());
    }

    @Test
    public void aCanvasFromAPictureTakesItsSizeAndThePictureAsALayer() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PaintVariables variables = new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT_BY_PICTURE);
        variables.setPicPath(picture.getPath());
        open(variables);

        LayerManager layers = paintView.getLayerManager();
        for (int i = 0; i < 250 && layers.getLayersByGroup(paintView.MINE_KEY).size() < 2; i++) {
            Thread.sleep(20);
            drainGlThread();
        }
        drainGlThread();
        assertEquals(300, layers.getCanvasWidth());
        assertEquals(500, layers.getCanvasHeight());
        assertEquals(2, layers.getLayersByGroup(paintView.MINE_KEY).size());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void aConfirmedGaussianBlurFromTheAdjustMenuIsOneUndoableEdit() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        activity.findViewById(R.id.setting_view).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_adjust).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_gaussian_blur).performClick();
        View panel = activity.findViewById(R.id.filter_settting_view);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.findViewById(R.id.confirm).performClick();
        drainGlThread();

        assertEquals(View.GONE, panel.getVisibility());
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

        assertEquals(Color.RED, drawInfo.getAutoSaveDrawDataBuilder().getBgColor());
        assertEquals(0xFF000000, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());

        // the background's recent colours, apart from the pen's: red is offered again after the next pick
        activity.onCanvasBgClicked();
        pickInPalette(150, 150);
        recentColour(activity::onCanvasBgClicked, 1).performClick();
        drainGlThread();
        assertEquals(Color.RED, drawInfo.getAutoSaveDrawDataBuilder().getBgColor());
    }

    @Test
    public void aRecentColourTappedAgainBecomesTheFirstRecentColour() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        activity.onColorPaletteClicked();
        int first = pickInPalette(150, 150);
        activity.onColorPaletteClicked();
        int second = pickInPalette(250, 60);
        assertNotEquals(first, second);

        recentColour(activity::onColorPaletteClicked, 1).performClick();
        assertEquals(first, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());
        recentColour(activity::onColorPaletteClicked, 0).performClick();
        assertEquals(first, CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());
    }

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

    View recentColour(Runnable openPalette, int position) {
        openPalette.run();
        RecyclerView.Adapter recent = ((RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.memeroy_recyclerview)).getAdapter();
        RecyclerView.ViewHolder holder = recent.createViewHolder(new FrameLayout(activity), 0);
        recent.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.bg_view);
    }

    @Test
    public void aDragOnTheReferencePictureMovesItUnlessFixedAndADragBesideItDraws() throws Exception {
        open(new PaintVariables().setLoadMode(PaintVariables.LOAD_MODE_CREATE_NEW_DRAFT));
        PaintParentView parent = activity.findViewById(R.id.paint_parent_view);
        // the picture the gallery gives, 100x100 at the top left, over the whole canvas
        ImitateView overlay = parent.getmImitateView();
        overlay.getmImageView().setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        overlay.setVisibility(View.VISIBLE);
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 600);

        drag(parent, 50, 50, 80, 90);
        assertTrue(overlay.isInImage(120, 130));
        assertFalse(overlay.isInImage(10, 10));
        assertEquals(0, paintView.getActionManager().getTmpActionFragments().size());

        parent.setmFixedImitateViewPos(true);
        drag(parent, 50, 50, 10, 10);
        assertFalse(overlay.isInImage(10, 10));
        assertEquals(0, paintView.getActionManager().getTmpActionFragments().size());

        drag(parent, 250, 300, 350, 450);
        assertEquals(1, paintView.getActionManager().getTmpActionFragments().size());
        assertTrue(overlay.isInImage(120, 130));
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
        activity.onPause();
        resume();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.storage_low),
                ((TextView) warning.findViewById(R.id.msg_tv)).getText().toString());
    }

    void resume() throws InterruptedException {
        CacheManager.maxCacheSize = 0;
        activity.onResume();
        for (int i = 0; i < 250 && CacheManager.maxCacheSize == 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        paintView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        paintView.onTouchEvent(event);
        event.recycle();
    }

    DrawModel.DrawLine lastLine() throws Exception {
        ArrayList<ActionFragment> done = paintView.getActionManager().getTmpActionFragments();
        return done.get(done.size() - 1).getAction().unpack(DrawModel.DrawLine.class);
    }
}
