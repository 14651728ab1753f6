/*
 * Tests how BLogManager stores log items queued under an integer key: once on its own when the app
 * goes to the background, and once through an explicit savePendingLogs. Each test uses its own
 * key, 101 or 102, so their saved models stay apart.
 */
package cn.galnotia.draw.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.galnotia.draw.ForegroundTracker;
import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.model.BLogModel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BLogManagerTest {

    /**
     * Every item shares user id 5; only work id and count vary.
     */
    private BLogModel.BLogItem item(String workId, int count) {
        BLogModel.BLogItem item = new BLogModel.BLogItem();
        item.setWorkId(workId);
        item.setUserId(5);
        item.setCount(count);
        return item;
    }

    @Test
    public void pendingLogsAreWrittenWhenTheAppGoesToTheBackground() {
        // The tracker is registered before the activity starts so it sees the pause.
        ForegroundTracker.register(RuntimeEnvironment.getApplication());
        BLogManager.getInstance().addLog(101, item("w1", 1));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        // Moves the main looper's clock on by 600 ms, so work delayed after the pause runs before
        // the model is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        BLogModel saved = BLogManager.getInstance().loadModel(101);
        assertEquals(1, saved.getData().size());
        assertEquals("w1", saved.getData().get(0).getWorkId());
    }

    @Test
    public void aLaterSaveReplacesTheCountOfTheSameWorkAndAppendsOthers() {
        BLogManager manager = BLogManager.getInstance();
        manager.addLog(102, item("w1", 1));
        manager.savePendingLogs();
        // The second save replaces w1's count of 1 with 4 instead of adding up to 5, and appends
        // w2 after it in order.
        manager.addLog(102, item("w1", 4));
        manager.addLog(102, item("w2", 1));
        manager.savePendingLogs();
        BLogModel saved = manager.loadModel(102);
        assertEquals(2, saved.getData().size());
        assertEquals(4, saved.getData().get(0).getCount());
        assertEquals("w2", saved.getData().get(1).getWorkId());
    }
}
