/*
 * Robolectric tests of CropView, the crop frame of the picture crop screen, plus one of
 * PictureSizeChangeSurfaceView. show places a picture at half size, with its top-left corner at
 * (10, 10) inside the view's margin, so one view pixel is two picture pixels, and then sets the
 * crop in picture pixels. drag sends down, move and up and redraws, and assertCrop reads the crop
 * back in picture pixels. left and top are the picture's top-left corner in view pixels, which is
 * where the handle offsets in each test are measured from.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activities.CropPicActivity;
import cn.galnotia.draw.utils.DimenUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CropViewTest {
    CropView crop;
    int left, top;

    @Before
    public void screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.activity_crop_pic);
        crop = activity.findViewById(R.id.cropView);
        // Both corners add getMarginLeft; the content rect in show also uses that one margin on
        // every side.
        left = 10 + crop.getMarginLeft();
        top = 10 + crop.getMarginLeft();
    }

    static Bitmap picture(int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Each pixel's colour is built from its own x and y, so no two pixels share a colour
            // while y stays below 512, which holds for every picture used here.
            for (int y = 0; y < height; y++) bm.setPixel(x, y, 0xFF000000 | (x << 9) | y);
        }
        return bm;
    }

    // as onBmRectChanged: the picture shown at half size from (10, 10), then the crop in picture pixels
    void show(int bmWidth, int bmHeight, int offX, int offY, int width, int height) {
        int m = crop.getMarginLeft();
        crop.setBmWidthAndHeight(bmWidth, bmHeight);
        // The content rect is half the picture's size plus the margin on both sides; e.g. 400 x
        // 300 spans 10 to 210 + 2m across and 10 to 160 + 2m down.
        crop.setContentRect(new RectF(10, 10, 10 + bmWidth / 2f + m * 2, 10 + bmHeight / 2f + m * 2));
        crop.setParams(offX, offY, width, height);
        draw();
    }

    void draw() {
        crop.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));
    }

    void drag(float x, float y, float dx, float dy) {
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        draw();
    }

    void assertCrop(int offX, int offY, int width, int height) {
        assertEquals(offX, crop.getOffsetX());
        assertEquals(offY, crop.getOffsetY());
        assertEquals(width, crop.getSrcWidth());
        assertEquals(height, crop.getSrcHeight());
    }

    @Test
    public void draggedCornersCropThatPartOfThePicture() {
        Bitmap bm = picture(400, 300);
        show(400, 300, 0, 0, 399, 299);
        // Moves the top-left handle 30 x 20 view pixels, which is 60 x 40 picture pixels.
        drag(left, top, 30, 20);
        // The bottom-right handle of a 399 x 299 crop sits near (199, 149) view pixels; moving it
        // by (-50, -40) takes 100 and 80 picture pixels off, so 399 - 60 - 100 = 239 and 299 - 40
        // - 80 = 179.
        drag(left + 199, top + 149, -50, -40);
        assertCrop(60, 40, 239, 179);
        // confirming takes one pixel less on each side, as CropPicActivity.onClick does
        Bitmap result = CropPicActivity.applyOpacity(Bitmap.createBitmap(bm, crop.getOffsetX(), crop.getOffsetY(),
                crop.getSrcWidth() - 1, crop.getSrcHeight() - 1), 1.0f);
        // 239 - 1 = 238 and 179 - 1 = 178.
        assertEquals(238, result.getWidth());
        assertEquals(178, result.getHeight());
        assertEquals(bm.getPixel(60, 40), result.getPixel(0, 0));
        // The result's last pixel (237, 177) comes from picture pixel (60 + 237, 40 + 177) = (297,
        // 217).
        assertEquals(bm.getPixel(297, 217), result.getPixel(237, 177));
    }

    @Test
    public void aHandleStepBelowTheMinimumOrOutOfThePictureIsDroppedPerAxis() {
        // The smallest crop side in view pixels: three times 24 dp.
        int minSpace = 3 * DimenUtils.dpToPx(24f);
        show(400, 300, 0, 0, 399, 299);
        // the width would end half a pixel under the minimum
        drag(left + 199, top + 149, minSpace - 200, -10);
        assertCrop(0, 0, 399, 279);
        // Moving the top-left handle up and left would leave the picture, so neither axis changes.
        drag(left, top, -5, -5);
        assertCrop(0, 0, 399, 279);
        // a side handle moves its own side only, so the frame keeps no aspect
        drag(left + 199, top + 69, -40, 30);
        assertCrop(0, 0, 319, 279);
    }

    @Test
    public void aBodyDragStopsAtThePictureEdgeOnThatAxisOnly() {
        show(400, 300, 100, 60, 200, 150);
        // The grab at picture (200, 134) is inside the crop. A move of (60, 10) is (120, 20) in
        // picture pixels: x would end at 220 + 200 = 420, past 400, so only y moves, from 60 to
        // 80.
        drag(left + 100, top + 67, 60, 10);
        assertCrop(100, 80, 200, 150);
        // This drag starts at picture (380, 280), outside the frame, and the crop stays as it was.
        drag(left + 190, top + 140, -30, -30);
        assertCrop(100, 80, 200, 150);
    }

    @Test
    public void aTurnedPictureKeepsTheCroppedArea() {
        show(200, 400, 0, 0, 199, 399);
        // the crop (50, 25, 200, 100) of 400 x 200 as rotate(false) hands it on; turned left it is (25, 150, 100, 200)
        crop.setRotate(0.125f, 0.125f, 0.375f, 0.375f, false);
        draw();
        assertCrop(25, 150, 100, 200);
    }

    @Test
    public void theLostPictureDialogOfAViewMadeInCodeClosesItsScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setTheme(R.style.AppTheme);
        PictureSizeChangeSurfaceView view = new PictureSizeChangeSurfaceView(screen);
        // Called twice on one view; the second call takes the lost-context branch described below.
        view.onSurfaceCreated(null, null);
        // a second surface means the GL context was lost: the view says so and closes the screen on OK
        view.onSurfaceCreated(null, null);
        // Lets the dialog be shown before its button is found.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // Runs the work the OK click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
