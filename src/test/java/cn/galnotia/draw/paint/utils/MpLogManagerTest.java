/*
 * Calls MpLogManager.info once and passes as long as it returns without throwing, since nothing is
 * asserted.
 */
package cn.galnotia.draw.paint.utils;

import cn.galnotia.draw.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MpLogManagerTest {

    @Test
    public void anInfoMessageIsOnlyLogged() throws MpLogManager.MPException {
        MpLogManager.info("frame written");
    }
}
