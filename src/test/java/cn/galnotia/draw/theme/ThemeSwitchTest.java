/*
 * Turns on night mode through AppSettings and checks what a BaseFragment sees when its host is a
 * plain AppCompatActivity. The fragment should receive a single NIGHT UiModeEvent, onThemeChanged
 * should not be called, and the host's navibar_color should stay the same. Page records each
 * event's mode and each theme change. The @After step removes it from the process-wide default
 * EventBus, so a registration cannot outlive the test.
 */
package cn.galnotia.draw.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.galnotia.draw.R;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.theme.event.UiModeEvent;
import cn.galnotia.draw.theme.fragment.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ThemeSwitchTest {

    public static class Page extends BaseFragment {
        final List<UiMode> received = new ArrayList<>();
        final List<Integer> themeChanges = new ArrayList<>();

        @Override
        public void onUiModeChange(UiModeEvent event) {
            received.add(event.uiMode);
            // Records the mode first, then delegates, so the base class still handles the event as
            // usual.
            super.onUiModeChange(event);
        }

        protected View createContentView(LayoutInflater inflater, ViewGroup container) {
            return new FrameLayout(inflater.getContext());
        }

        protected void initData() {
        }

        protected void bindViews(View view) {
        }

        protected void initView() {
        }

        protected void onThemeChanged(Resources.Theme theme, int uiMode) {
            themeChanges.add(uiMode);
        }
    }

    Page page;

    @After
    public void unregister() {
        // page stays null if the test fails before creating it, and it is unregistered only while
        // still registered.
        if (page != null && EventBus.getDefault().isRegistered(page)) {
            EventBus.getDefault().unregister(page);
        }
    }

    static int navibarColor(AppCompatActivity activity) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, so the assertion
        // ensures value.data really holds the resolved color.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.navibar_color, value, true));
        return value.data;
    }

    @Test
    public void nightModeReachesTheFragmentWhichLeavesANonBaseActivityHostAsItIs() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so that onCreate builds the activity with AppTheme, which
        // is where navibar_color is resolved from.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        page = new Page();
        // commitNow attaches the fragment synchronously, so it is in place before night mode is
        // switched.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        int lightColor = navibarColor(activity);

        AppSettings.getInstance().setNightMode(true);
        // Runs whatever setNightMode posted to the main looper before the assertions below.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSettings.getInstance().isNightMode());
        assertEquals(List.of(UiMode.NIGHT), page.received);
        assertTrue(page.themeChanges.isEmpty());
        assertEquals(lightColor, navibarColor(activity));
    }
}
