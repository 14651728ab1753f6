/*
 * Builds a JsBridge over a WebViewActivity that is never set up, with the WebView placed in a
 * separate activity that is set up. It checks that a well-formed uploadImg request starts
 * LocalImageActivity for a result from that page, that malformed JSON starts nothing, and that
 * getUserInfo returns null for a page on another host. ServerConfig.baseHost is a static field, so
 * it is saved in setUp and restored in tearDown.
 */
package cn.galnotia.draw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.activities.LocalImageActivity;
import cn.galnotia.draw.activities.WebViewActivity;
import cn.galnotia.draw.common.ServerConfig;
import cn.galnotia.draw.model.JSModel;

import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class JsBridgeTest {
    private WebViewActivity page;
    private JsBridge bridge;
    private String hiddenHost;

    @Before
    public void setUp() {
        // get() without setup creates the activity without running its lifecycle; its shadow still
        // records any activity it is asked to start.
        page = Robolectric.buildActivity(WebViewActivity.class).get();
        // the bridge posts to the WebView, which runs posts once it is in a window
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(host);
        host.setContentView(webView);
        bridge = new JsBridge(page, webView);
        // the app's server is hidden here: the requests come from a page of a stand-in server
        hiddenHost = ServerConfig.baseHost;
        ServerConfig.baseHost = "https://draw.example";
        // The page URL matches the replaced base host, so requests count as coming from the app's
        // own server.
        bridge.setPageUrl("https://draw.example/request");
    }

    @After
    public void tearDown() {
        ServerConfig.baseHost = hiddenHost;
    }

    @Test
    public void aPickImageRequestOpensThePickerForAResult() {
        JSModel.UploadImgRequest request = new JSModel.UploadImgRequest();
        request.setRateW(1);
        request.setRateH(1);
        request.setMaxSize(5);
        request.setCompressSize(1);
        // The request is serialized with JsonUtils, as a page would send it.
        bridge.uploadImg(JsonUtils.toJson(request));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the recorded start-for-result and checks that its target is LocalImageActivity.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(LocalImageActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void aRequestThatIsNotJsonOpensNothing() {
        // Truncated JSON: the bridge must swallow the parse failure rather than throw, and start
        // no activity.
        bridge.uploadImg("{rateW:");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aPageFromAnotherHostGetsNoUserInfo() {
        // Replaces the matching page URL from setUp with one on a different host.
        bridge.setPageUrl("https://elsewhere.example/request");
        assertNull(bridge.getUserInfo());
    }
}
