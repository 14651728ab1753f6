/*
 * Appends a fixed set of common query parameters to every outgoing request URL, then buffers the
 * response body before returning it. A lazily created singleton reads the app version number once
 * through RxDeviceTool. buildUrl runs the same parameter step for URLs built outside the
 * interceptor chain, using a version code the caller passes in. The parameter values come from the
 * login user in CommonHelper, Android build fields and the app channel.
 */
package cn.galnotia.draw.utils.network;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.model.LoginUser;
import cn.galnotia.draw.model.result.user.BaseUser;

import com.vondear.rxtools.RxDeviceTool;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class RequestParamInterceptor implements Interceptor {
    private static RequestParamInterceptor instance;
    private static final String appKey = StringDecoder.decode("");
    private static final String sdkVersionKey = StringDecoder.decode("");
    private static final String typeKey = StringDecoder.decode("");
    private static final String brandKey = StringDecoder.decode("");
    private static final String modelKey = StringDecoder.decode("");
    private static final String tokenKey = StringDecoder.decode("");
    private static final String userIdKey = StringDecoder.decode("");
    private static final String deviceIdKey = StringDecoder.decode("");

    private int versionCode;

    /**
     * The version code is read inside the lock before the creating thread returns the new
     * instance.
     */
    public static RequestParamInterceptor getInstance() {
        if (instance == null) {
            synchronized (RequestParamInterceptor.class) {
                if (instance == null) {
                    instance = new RequestParamInterceptor();
                    instance.initVersionCode();
                }
            }
        }
        return instance;
    }

    /**
     * HttpUrl.parse returns null for a string that is not a valid http or https URL, and
     * addCommonParams passes that null straight back.
     */
    public static HttpUrl buildUrl(String url, final int versionCode) {
        final HttpUrl parse = HttpUrl.parse(url);
        return addCommonParams(parse, versionCode);
    }

    /**
     * 为请求地址追加公共参数
     */
    private static HttpUrl addCommonParams(HttpUrl httpUrl, int versionCode) {
        if (httpUrl == null) {
            return null;
        }
        final BaseUser loginMember = CommonHelper.loginUser;
        // With no logged-in user, userId stays -1 and token stays empty, and both parameters are
        // still sent with those values.
        int userId = -1;
        if (loginMember != null) {
            userId = Integer.valueOf(loginMember.getId());
        }
        String token = "";
        LoginUser loginUser = CommonHelper.loginUser;
        // The token is read only when token info exists; otherwise it stays empty.
        if (loginUser != null && loginUser.getTokeninfo() != null){
            token = CommonHelper.loginUser.getTokeninfo().getToken();
        }
        // addQueryParameter appends rather than replaces, so a URL that already has one of these
        // names ends up carrying it twice.
        return httpUrl.newBuilder()
                .addQueryParameter(userIdKey, String.valueOf(userId))
                .addQueryParameter(appKey, StringDecoder.decode(""))
                .addQueryParameter(sdkVersionKey, String.valueOf(android.os.Build.VERSION.SDK_INT))
                .addQueryParameter(typeKey, String.valueOf(versionCode))
                .addQueryParameter(brandKey, android.os.Build.BRAND)
                .addQueryParameter(modelKey, android.os.Build.MODEL)
                .addQueryParameter(tokenKey, token)
                .addQueryParameter(deviceIdKey, CommonHelper.getAppChannel())
                .build();
    }

    private final Charset defaultCharset = Charset.forName(StringDecoder.decode(""));

    /**
     * Copies at most the first 64 bytes, leaving the buffer unconsumed, and checks up to 16 code
     * points; a control character that is not whitespace makes it false. An empty body stops at
     * the first check and counts as printable. A read failure returns false, such as a multi-byte
     * character cut off at byte 64.
     */
    private boolean isPrintableBody(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public void initVersionCode(){
        versionCode = RxDeviceTool.getAppVersionNo(DrawApplication.getInstance());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // An instance built directly rather than through getInstance keeps versionCode at 0 until
        // initVersionCode runs.
        HttpUrl newUrl = addCommonParams(request.url(), versionCode);

        request = request.newBuilder().url(newUrl).build();
        Response response = chain.proceed(request);

        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            BufferedSource source = responseBody.source();
            // Requesting Long.MAX_VALUE pulls the whole body into the source's buffer. buffer()
            // exposes it without consuming it, so the caller still reads every byte.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset charset = defaultCharset;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    // The charset is taken from Content-Type, falling back to the default; an
                    // unsupported name is logged and the default is kept.
                    charset = contentType.charset(defaultCharset);
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
            if (isPrintableBody(buffer) && charset != null) {
                // Reading from a clone leaves the original buffer intact for the response's
                // consumer.
                buffer.clone().readString(charset);
            }
        }
        return response;
    }
}
