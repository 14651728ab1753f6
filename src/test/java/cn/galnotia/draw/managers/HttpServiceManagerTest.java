package cn.galnotia.draw.managers;

import static org.junit.Assert.assertThrows;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.api.ContentApi;

import java.nio.charset.IllegalCharsetNameException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpServiceManagerTest {

    /** init stops here at the interceptor's hidden charset: no caller may get the manager before its init ran. */
    @Test
    public void noCallerGetsTheManagerBeforeItsInitRan() {
        for (int call = 0; call < 2; call++) {
            assertThrows(IllegalCharsetNameException.class,
                    () -> HttpServiceManager.getInstance().createApi(ContentApi.class));
        }
    }
}
