/*
 * Checks, under Robolectric with the test application, that the paint settings screen's switches
 * start checked or enabled and that clicking two of them turns settings off. The settings are read
 * back through AppSettings, and the pencil-only switch is disabled.
 */
package cn.galnotia.draw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import androidx.appcompat.widget.SwitchCompat;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PaintSettingActivityTest {

    @Test
    public void theSwitchesShowTheSettingsAndTurningThemOffIsKeptForTheDrawing() {
        // onCreate sets the content view and stops at the status bar height's hidden resource name; its next steps run here
        ActivityController<PaintSettingActivity> screen = Robolectric.buildActivity(PaintSettingActivity.class);
        try {
            screen.create();
        } catch (Resources.NotFoundException hiddenStatusBarHeight) {
            // Any NotFoundException with a different message fails here. If create finishes
            // without throwing, the catch is simply skipped.
            assertEquals("Resource ID #0x0", hiddenStatusBarHeight.getMessage());
        }
        PaintSettingActivity settings = screen.get();
        // Because create stopped early, the screen's setup runs by hand: views, then listeners,
        // then data with no saved state.
        settings.initView();
        settings.bindListener();
        settings.initData(null);

        SwitchCompat pressure = settings.findViewById(R.id.switch_pressure);
        SwitchCompat onlyPencil = settings.findViewById(R.id.switch_only_pencil);
        SwitchCompat rotation = settings.findViewById(R.id.switch_canvas_rate);
        assertTrue(pressure.isChecked());
        assertTrue(onlyPencil.isEnabled());
        assertTrue(rotation.isChecked());

        // Both clicks happen before any check, so the assertions below see their combined effect.
        pressure.performClick();
        rotation.performClick();

        // Read from AppSettings rather than the switches, to show the clicks reached the stored
        // settings.
        assertFalse(AppSettings.getInstance().isVibrateEnabled());
        assertFalse(onlyPencil.isEnabled());
        assertFalse(AppSettings.getInstance().isAntiAliasEnabled());
    }
}
