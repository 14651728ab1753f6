/*
 * Shows an ExportPictureView dialog with PNG export selected, recreates its host activity, and
 * expects the restored dialog to be gone rather than to crash. The options are set only through
 * setExportOptions before show, so the copy the system restores after recreate has none.
 */
package cn.galnotia.draw.view.paint;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import cn.galnotia.draw.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ExportPictureViewTest {

    @Test
    public void theExportDialogRestoredAfterTheScreenIsMadeAgainClosesInsteadOfCrashing() {
        // setup runs the activity through create, start and resume, so the dialog can be committed
        // to its fragment manager.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ExportPictureView export = new ExportPictureView();
        ExportPictureView.ExportOptions options = new ExportPictureView.ExportOptions();
        options.png = true;
        export.setExportOptions(options);
        export.show(host.get().getSupportFragmentManager(), "export");
        // show commits the fragment asynchronously, so the looper is idled before looking it up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("export"));

        // the system makes the screen and its dialog again, without the options
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A null lookup means the restored dialog removed itself once it found no options.
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("export"));
    }
}
