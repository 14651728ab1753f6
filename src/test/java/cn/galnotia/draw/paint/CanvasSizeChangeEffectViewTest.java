/*
 * Robolectric tests of the canvas size change screen's frame view. setup inflates the screen's
 * layout in a plain Activity and installs a listener that keeps the last size from
 * onBorderLengthChanged. Each test calls open before any drag, so the delayed frame setup has run
 * first. drag feeds down, move and up events and then draws once, and assertCrop compares the crop
 * the view reports, allowing one view pixel of slack. The last test drives
 * CavansSizeChangeActivity step by step through reflection and checks that confirm leaves the
 * screen open when the layers would need too much cache.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activities.CavansSizeChangeActivity;
import cn.galnotia.draw.paint.manager.CacheManager;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.view.BrushSettingView;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CanvasSizeChangeEffectViewTest {
    /**
     * Lower and upper side bounds handed to init in every test; MAX is also the canvas side in the
     * edge-drag test.
     */
    static final int MIN = 100, MAX = 4000;

    CanvasSizeChangeEffectView view;
    /**
     * Only onBorderLengthChanged writes these; onSizeChanged is left empty, so they hold the size
     * from the last edge drag.
     */
    int reportedWidth, reportedHeight;

    @Before
    public void screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.activity_cavans_size_change);
        view = activity.findViewById(R.id.effect_view);
        // Runs the work queued while the content view was set, so the view has its measured size
        // before tests read getWidth and getHeight.
        shadowOf(Looper.getMainLooper()).idle();
        view.setListner(new CanvasSizeChangeEffectView.SizeChangeListener() {
            @Override
            public void onSizeChanged(int nowWidth, int nowHeight) {
            }

            @Override
            public void onBorderLengthChanged(int nowWidth, int nowHeight, int originWidth, int originHeight) {
                reportedWidth = nowWidth;
                reportedHeight = nowHeight;
            }
        });
    }

    // as CavansSizeChangeActivity.initData, then the frame is set up after its delay
    void open(int width, int height) {
        // The bitmap is a tenth of the canvas in each axis, e.g. 100 x 100 for a 1000 x 1000
        // canvas, while the full width and height go in as the canvas size.
        view.init(Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.ARGB_8888), width, height, MIN, MAX, 0);
        // Advances the main looper's clock by 600 ms so the delayed setup named above has run;
        // aTouchBeforeTheFrameIsSetUpIsIgnored skips this step on purpose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    void touch(int action, float x, float y) {
        // Down and event times are both 0 and meta state is 0; dispatchTouchEvent sends the event
        // through the view's normal touch path.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        // Draws onto an off-screen bitmap of the view's size, so anything the view works out while
        // drawing is done before the test asserts.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // the side of the square the frame may fill, in view pixels
    int square() {
        // The inset on each side is 3 dp plus half of 1.67 dp, each converted by DimenUtils before
        // adding.
        int margin = DimenUtils.dpToPx(3f) + DimenUtils.dpToPx(1.67f) / 2;
        // The frame may use 80% of the shorter inset side; e.g. a 1000 x 800 view with a 5 px
        // inset gives min(792, 632) = 632.
        return Math.min((int) ((view.getWidth() - margin * 2) * 0.8f), (int) ((view.getHeight() - margin * 2) * 0.8f));
    }

    // what the screen hands back on confirm: the old canvas's part inside the frame and where it
    // lands, within one view pixel of the new size
    void assertCrop(int newSide, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY) {
        // One view pixel in canvas pixels, plus one for rounding; e.g. a new side of 2000 on a 500
        // px square gives a tolerance of 5.
        float pixel = newSide * 1f / square() + 1;
        assertEquals(srcX, view.getmSrcX(), pixel);
        assertEquals(srcY, view.getmSrcY(), pixel);
        assertEquals(srcWidth, view.getmSrcWidth(), pixel);
        assertEquals(srcHeight, view.getmSrcHeight(), pixel);
        assertEquals(dstX, view.getmDstX(), pixel);
        assertEquals(dstY, view.getmDstY(), pixel);
    }

    @Test
    public void aTouchBeforeTheFrameIsSetUpIsIgnored() throws Exception {
        // a fresh process: no frame has been drawn yet, so no handle positions are known
        for (String name : new String[]{"four_corner_coordinate_positions", "four_lump_coordinate_positions"}) {
            // Both fields are static, which is why set is passed null as the target object.
            Field field = CanvasSizeChangeEffectView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // No looper idle follows, so the delayed frame setup never runs before the drag.
        view.init(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 1000, 1000, MIN, MAX, 0);
        drag(view.getWidth() / 2f, view.getHeight() / 2f, 20, 20);
        // The drag from the centre is not taken as a move because no handle is known.
        assertFalse(view.isMove());
    }

    @Test
    public void theTopAndLeftEdgesShrinkACanvasOfTheLargestSize() {
        open(MAX, MAX);
        // With a MAX x MAX canvas the frame fills the whole square, so view pixels scale to canvas
        // pixels by MAX / side.
        int side = square();
        int left = (view.getWidth() - side) / 2, top = (view.getHeight() - side) / 2;
        // A first draw places the handles; the fields cleared in the previous test show that
        // handle positions come from drawing.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Grabs the middle of the top edge and pulls it down 40 view pixels; with a 500 px square
        // the height becomes 4000 - 40 * 4000 / 500 = 3680.
        drag(left + side / 2f, top, 0, 40);
        assertEquals(MAX - 40f * MAX / side, reportedHeight, 2);
        // The top edge now sits 40 px lower, so the left edge's middle is at top + 40 + (side -
        // 40) / 2; pulling it right 40 px shrinks the width by the same amount.
        drag(left, top + 40 + (side - 40) / 2f, 40, 0);
        assertEquals(MAX - 40f * MAX / side, reportedWidth, 2);
    }

    @Test
    public void aHeightBeyondTheSquareKeepsTheWidthAndCentresTheCanvas() {
        open(1000, 1000);
        view.setTailorXAndY(false, 1000, 2000);
        // The old 1000 x 1000 canvas is kept whole and centred in the 2000 height: (2000 - 1000) /
        // 2 = 500.
        assertCrop(2000, 0, 0, 1000, 1000, 0, 500);
    }

    @Test
    public void aWidthBeyondTheSquareKeepsTheHeightAndCentresTheCanvas() {
        open(1000, 1000);
        view.setTailorXAndY(true, 2000, 1000);
        // As above along x: the whole old canvas lands (2000 - 1000) / 2 = 500 pixels in from the
        // left.
        assertCrop(2000, 0, 0, 1000, 1000, 500, 0);
    }

    @Test
    public void aLockedRatioWidthBeyondTheSquareKeepsTheRatio() {
        open(1000, 500);
        view.setIfKeepRate(true);
        view.setTailorXAndY(true, 3000, 1500);
        // The 2:1 ratio is kept, so 3000 wide means 1500 high; the whole 1000 x 500 canvas is
        // centred at (3000 - 1000) / 2 = 1000 and (1500 - 500) / 2 = 500.
        assertCrop(3000, 0, 0, 1000, 500, 1000, 500);
    }

    @Test
    public void theScreenRefusesASizeWhoseLayersPassTheCacheLimit() throws Exception {
        // a 6000 square canvas with 10 layers cut to 6000x5000 needs 2.6 GB of cache, more than 1 GB allows
        CavansSizeChangeActivity.SizeChangeParams params = new CavansSizeChangeActivity.SizeChangeParams();
        params.bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        params.width = params.height = params.maxSize = 6000;
        params.minSize = MIN;
        params.maxLayerCount = 10;
        // The screen reads its input from this static field, so it must be set before the activity
        // is built.
        CavansSizeChangeActivity.pendingParams = params;
        // BaseActivity.onCreate stops at a hidden value once the content view is set, so the screen's next steps run here
        ActivityController<CavansSizeChangeActivity> controller = Robolectric.buildActivity(CavansSizeChangeActivity.class);
        CavansSizeChangeActivity screen = controller.get();
        try {
            controller.create();
        } catch (Resources.NotFoundException hiddenStatusBarHeight) {
        }
        // Each step gets an all-null argument array as long as its parameter list: none for
        // initView and one null Bundle for initData.
        for (Method step : new Method[]{CavansSizeChangeActivity.class.getDeclaredMethod("initView"),
                CavansSizeChangeActivity.class.getDeclaredMethod("initData", Bundle.class)}) {
            step.setAccessible(true);
            step.invoke(screen, new Object[step.getParameterCount()]);
        }
        // the memory budget's ActivityManager is asked for under a hidden name, registered here
        ActivityManager am = (ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Reports 16 GiB of total device memory to whatever reads MemoryInfo.
        memory.totalMem = 16L << 30;
        ((ShadowActivityManager) Shadow.extract(am)).setMemoryInfo(memory);
        ((ShadowContextImpl) Shadow.extract(screen.getBaseContext())).setSystemService("", am);
        // the height bar is set to 5000 as its own drag would, without moving the frame
        BrushSettingView heightBar = screen.findViewById(R.id.ytailor_seekb);
        heightBar.setEventListner(null);
        heightBar.setProgressFromBrushValue(5000);
        // The static limit is set to 1 GiB only for this click and reset to 0 in finally, so a
        // failing click does not leak it into other tests.
        CacheManager.maxCacheSize = 1L << 30;
        try {
            screen.onClick(screen.findViewById(R.id.confirm));
        } finally {
            CacheManager.maxCacheSize = 0;
        }
        // A refused size leaves the screen running; a confirmed one would finish it.
        assertFalse(screen.isFinishing());
    }
}
