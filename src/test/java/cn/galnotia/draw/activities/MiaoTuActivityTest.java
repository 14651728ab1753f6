/*
 * Exercises a tap on an image in the tracing-picture screen's list. tap builds one list item from
 * JSON with the given address, binds it through a new adapter, clicks its image, and waits for the
 * loading dialog to close. One test checks that a file which cannot be loaded still takes the
 * dialog away. The other checks that a real PNG opens the next screen and that the bitmap Glide
 * later returns for the same path is not recycled.
 */
package cn.galnotia.draw.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.model.result.MiaoTuListResult;
import cn.galnotia.draw.utils.JsonUtils;
import cn.galnotia.draw.utils.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MiaoTuActivityTest {
    private MiaoTuActivity screen;

    @Before
    public void setUp() {
        ActivityController<MiaoTuActivity> controller = Robolectric.buildActivity(MiaoTuActivity.class);
        screen = controller.get();
        // BaseActivity.onCreate stops at the status bar height's hidden resource name, so the views are made here
        assertThrows(Resources.NotFoundException.class, controller::create);
        // initView then makes the list and the other views that the adapter binding and the tap
        // use.
        screen.initView();
    }

    /** Taps the image of the address given and waits until the loading dialog has gone or two seconds passed. */
    private void tap(String imgUrl) throws InterruptedException {
        // The address is placed into the JSON text as it is, so it must contain no quote or
        // backslash.
        MiaoTuListResult.DataItem item = JsonUtils.parseJson(MiaoTuListResult.DataItem.class,
                "{\"imgUrl\":\"" + imgUrl + "\"}");
        // ImgAdapter is an inner class, so it is created through the activity instance.
        MiaoTuActivity.ImgAdapter adapter = screen.new ImgAdapter();
        adapter.setItems(Collections.singletonList(item));
        MiaoTuActivity.ImgAdapter.ImgViewHolder holder = adapter.onCreateViewHolder((ViewGroup) screen.findViewById(R.id.recyclerView), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.image.performClick();
        // The tap must have shown a dialog, or getLatestDialog returns null here; the loop waits
        // up to 200 × 10 ms, idling the main looper so load callbacks can run.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anImageThatFailsToLoadTakesTheLoadingDialogAway() throws Exception {
        // A path in the cache directory with no file behind it, so the load fails.
        tap(new File(screen.getCacheDir(), "missing.png").getPath());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theOpenedImageStaysUsableInTheImageCache() throws Exception {
        // the drawing opens a draft on the storage the main screen selected
        CommonHelper.selectedItem = new ScreenUtils.FileInfo();
        CommonHelper.selectedItem.storageId = "";
        File png = new File(screen.getCacheDir(), "tracing.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 30x20 PNG; the quality value of 100 has no effect on PNG, which is lossless.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(png.getPath());
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        Bitmap[] cached = new Bitmap[1];
        // cached[0] is read right after into returns, so the test expects Glide to deliver the
        // bitmap during that call; if it did not, the assertion below would throw a
        // NullPointerException.
        Glide.with(screen).asBitmap().load(png.getPath()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                cached[0] = bitmap;
            }
        });
        // The bitmap handed to the drawing screen must still be usable when Glide hands it out
        // again for the same path.
        assertFalse(cached[0].isRecycled());
    }
}
