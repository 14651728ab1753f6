package cn.galnotia.draw.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.ViewGroup;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.model.result.MiaoTuListResult;
import cn.galnotia.draw.utils.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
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
        screen.initView();
    }

    /** Taps the image of the address given and waits until the loading dialog has gone or two seconds passed. */
    private void tap(String imgUrl) throws InterruptedException {
        MiaoTuListResult.DataItem item = JsonUtils.parseJson(MiaoTuListResult.DataItem.class,
                "{\"imgUrl\":\"" + imgUrl + "\"}");
        MiaoTuActivity.ImgAdapter adapter = screen.new ImgAdapter();
        adapter.setItems(Collections.singletonList(item));
        MiaoTuActivity.ImgAdapter.ImgViewHolder holder = adapter.onCreateViewHolder((ViewGroup) screen.findViewById(R.id.recyclerView), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.image.performClick();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anImageThatFailsToLoadTakesTheLoadingDialogAway() throws Exception {
        tap(new File(screen.getCacheDir(), "missing.png").getPath());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
