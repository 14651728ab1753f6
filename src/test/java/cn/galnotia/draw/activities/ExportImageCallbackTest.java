/*
 * Checks the export callback: given a captured bitmap, it writes one PNG of the same size into the
 * album folder and then runs its completion action. The activity is only built, never created, and
 * its canvas view is set by hand. The save completes asynchronously, so the test polls until the
 * completion flag is set.
 */
package cn.galnotia.draw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.utils.FileHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ExportImageCallbackTest {

    @Test
    public void aCapturedPictureIsSavedAsAPngInThePicturesFolder() throws Exception {
        // the drawing screen itself stops at a hidden value in BaseActivity.onCreate: only its canvas is set
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class).get();
        activity.paintView = new PaintView(activity);
        // An 8x6 picture, so the decoded file can be checked for the same width and height.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        AtomicBoolean finished = new AtomicBoolean();

        // format 0 is PNG, media type 1 the album; the export dialog's callback as PaintActivity.exportPicture builds it
        new ExportImageCallback(activity, 0, 1, () -> finished.set(true), null, null, false, true)
                .onBitmapCaptured(picture);
        // Up to 200 rounds of 20 ms, about four seconds; each round idles the main looper so work
        // posted back to it runs.
        for (int i = 0; i < 200 && !finished.get(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(finished.get());
        // The folder is taken from FileHelper.getDirPath with the same media type 1 that was
        // passed to the callback.
        File[] saved = new File(FileHelper.getDirPath(1)).listFiles((dir, name) -> name.endsWith(".png"));
        assertNotNull(saved);
        // Exactly one PNG file is expected in that folder.
        assertEquals(1, saved.length);
        Bitmap read = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(8, read.getWidth());
        assertEquals(6, read.getHeight());
    }
}
