/*
 * Exposes methods to page JavaScript via @JavascriptInterface: user and device info, app version,
 * and an image-pick request. Each call first checks that the page last recorded with setPageUrl
 * has the same scheme, host and port as ServerConfig.baseHost; otherwise it returns null or does
 * nothing. Calls arrive off the UI thread, so uploadImg posts the picker through the WebView
 * before touching the activity.
 */
package cn.galnotia.draw.utils;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.galnotia.draw.activities.WebViewActivity;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.ServerConfig;
import cn.galnotia.draw.model.JSModel;
import cn.galnotia.draw.model.LoginUser;

import com.tencent.smtt.sdk.WebView;
import com.vondear.rxtools.RxAppTool;

/**
 * 网页调用的 JS 接口：取用户和版本信息，选图上传。只应答应用自己服务器（ServerConfig.baseHost 的来源）的页面。
 * 这些方法在 JS 线程上被调用，涉及界面的操作切回 UI 线程。
 */
public class JsBridge {

    private final WebViewActivity activity;
    private final WebView webView;
    /**
     * Written on page load and read on the JavaScript thread; volatile makes the latest write
     * visible there.
     */
    private volatile String pageUrl;

    public JsBridge(WebViewActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // 页面开始加载时由 WebViewActivity 记下其地址
    public void setPageUrl(String url) {
        pageUrl = url;
    }

    // 当前页面与应用服务器同源（协议、主机、端口）
    private boolean isAppPage() {
        // A null pageUrl parses as an empty Uri with no host, so every call fails the check until
        // setPageUrl runs.
        Uri page = Uri.parse(pageUrl == null ? "" : pageUrl);
        Uri own = Uri.parse(ServerConfig.baseHost);
        // A baseHost without a host makes every page fail the check.
        return own.getHost() != null && own.getHost().equals(page.getHost())
                && TextUtils.equals(own.getScheme(), page.getScheme()) && own.getPort() == page.getPort();
    }

    // 当前用户和设备信息，JSON
    @JavascriptInterface
    public String getUserInfo() {
        if (!isAppPage()) {
            return null;
        }
        JSModel.JSUserInfo info = new JSModel.JSUserInfo();
        LoginUser user = CommonHelper.loginUser;
        // A logged-out user leaves userId and token unset; the device fields are still filled.
        if (user != null) {
            info.setUserId(user.getId());
            if (user.getTokeninfo() != null) {
                info.setToken(user.getTokeninfo().getToken());
            }
        }
        info.setPlatform("android");
        info.setChannel(CommonHelper.getAppChannel());
        info.setVersion_code(String.valueOf(RxAppTool.getAppVersionCode(activity)));
        info.setDeviceId(CommonHelper.deviceId);
        info.setDevice(Build.DEVICE);
        info.setOs_version(Build.VERSION.RELEASE);
        info.setDevice_brand(Build.BRAND);
        info.setDevice_model(Build.MODEL);
        // Returns null if serialization fails, which the page receives as null.
        return JsonUtils.toJson(info);
    }

    // 应用版本，JSON
    @JavascriptInterface
    public String getVerInfo() {
        if (!isAppPage()) {
            return null;
        }
        JSModel.JSVerInfo info = new JSModel.JSVerInfo();
        info.setVerCode(RxAppTool.getAppVersionCode(activity));
        info.setVerName(RxAppTool.getAppVersionName(activity));
        return JsonUtils.toJson(info);
    }

    // 选图（可裁剪）、压缩并上传，结果由 WebViewActivity 通过 executeJs 回给页面
    @JavascriptInterface
    public void uploadImg(String json) {
        // Parsing happens on the JavaScript thread. Malformed or empty JSON gives null, and the
        // call is dropped.
        final JSModel.UploadImgRequest request = JsonUtils.parseJson(JSModel.UploadImgRequest.class, json);
        if (request == null || !isAppPage()) {
            return;
        }
        // Picking images drives the activity's UI, so it runs through the WebView's post rather
        // than on the calling thread.
        webView.post(() -> {
            // Both sizes must be positive; if only one is set, the call takes the default-limit
            // path.
            if (request.getMaxSize() > 0 && request.getCompressSize() > 0) {
                activity.pickImageWithLimits(request.getRateW(), request.getRateH(),
                        request.getMaxSize(), request.getCompressSize());
            } else {
                // 页面没给大小限制时用默认限制
                activity.pickImage(request.getRateW(), request.getRateH());
            }
        });
    }

    // 在页面中执行脚本，须在 UI 线程调用
    public static void executeJs(WebView webView, String script) {
        if (webView == null || TextUtils.isEmpty(script)) {
            return;
        }
        // The null callback discards whatever the script returns.
        webView.evaluateJavascript(script, null);
    }
}
