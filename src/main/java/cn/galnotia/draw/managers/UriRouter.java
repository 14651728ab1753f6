/*
 * Decides how to open a URI from an Activity: URIs whose scheme matches either of two schemes open
 * directly in WebViewActivity, and URIs with one specific scheme, host and path open the URL
 * carried in a query parameter. Every entry point returns true only when a WebViewActivity was
 * started. handleUri and handleUriWithSource route with fallback off, routeUriString parses a
 * string first, and isDeepLinkIntent checks an Intent's data path.
 */
package cn.galnotia.draw.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.activities.WebViewActivity;

/**
 * URI路由处理类
 */
public class UriRouter {

    /**
     * 处理URI请求
     * @param fragment 当前Activity实例
     * @param uri 待处理的URI
     * @return boolean 是否处理成功
     */
    public static boolean handleUri(final Activity fragment, final Uri uri) {
        return handleUriWithSource(fragment, uri, null);
    }

    /**
     * 带来源参数的URI处理
     * @param fragment 当前Activity实例
     * @param uri 待处理的URI
     * @param source 来源标识
     * @return boolean 是否处理成功
     */
    public static boolean handleUriWithSource(final Activity fragment,
            final Uri uri, final String source) {
        return routeUri(fragment, uri, source, false);
    }

    /**
     * URI路由处理核心方法
     * @param fragment 当前Activity实例
     * @param uri 待处理的URI
     * @param source 来源标识
     * @param isFallback 为true时不直接用WebView打开前两种scheme的URI
     * @return boolean 是否处理成功
     */
    public static boolean routeUri(final Activity fragment, final Uri uri, final String source, boolean isFallback) {
        // A null URI is not handled.
        if (uri == null) return false;
        String scheme = uri.getScheme();

        if (StringDecoder.decode("").equals(scheme) || StringDecoder.decode("").equals(scheme)) {
            // With isFallback set, such a URI returns false, and because of the else-if the second
            // branch is not checked for it.
            if (!isFallback) {
                WebViewActivity.start(fragment, source, uri.toString());
                return true;
            }
        }
        else if (StringDecoder.decode("").equals(scheme) && StringDecoder.decode("").equals(uri.getHost())) {
            String path = uri.getPath();

            if (StringDecoder.decode("").equals(path)) {
                // 解析参数
                String type = uri.getQueryParameter(StringDecoder.decode(""));
                String str = uri.getQueryParameter(StringDecoder.decode(""));

                // Only one type value is handled; any other type, or a missing one, ends in false.
                if (StringDecoder.decode("").equals(type)) {
                    try {
                        // The first argument comes from another query parameter instead of the
                        // source argument, and the URL parameter is percent-decoded; any exception
                        // while starting is swallowed and the method returns false.
                        WebViewActivity.start(fragment, uri.getQueryParameter(StringDecoder.decode("")),
                                Uri.decode(str));
                        return true;
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return false;
    }

    // 字符串形式的URI处理入口
    public static boolean routeUriString(final Activity fragment, String uri, final String source, boolean isFallback) {
        // A null or empty string returns false without parsing.
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        return routeUri(fragment, Uri.parse(uri), source, isFallback);
    }

    // 判断Intent的数据路径是否包含指定片段
    public static boolean isDeepLinkIntent(Intent intent) {
        Uri uri = intent.getData();
        // An Intent without data is not a deep link.
        if (uri == null) return false;
        String path = uri.getPath();
        // True when the path contains a fixed segment anywhere, not only as its prefix.
        if (path.contains(StringDecoder.decode(""))) {
            return true;
        }
        return false;
    }
}
