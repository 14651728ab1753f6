/*
 * Builds the app's server address strings once, in a static initializer, by joining decoded
 * fragments. The upload, download, thumbnail and protocol addresses all extend apiBase, which is
 * baseHost plus a path, so changing baseHost moves them all together. staticHost, secondaryHost
 * and cdnHost are set on their own, and cdnBase extends cdnHost.
 */
package cn.galnotia.draw.common;

import cn.galnotia.draw.StringDecoder;

public class ServerConfig {

    public static String baseHost;
    public static String secondaryHost;

    public static String apiBase;
    public static String uploadUrl;
    public static String downloadUrl;
    public static String staticHost;
    public static String thumbUrl;

    public static String cdnHost;
    public static String cdnBase;

    public static String USER_PROTOCOL_URL;
    public static String PRIVACY_PROTOCOL_URL;

    static {
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");

        baseHost = StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        secondaryHost = StringDecoder.decode("");
        StringDecoder.decode("");

        String apiPath = StringDecoder.decode("");
        apiBase = baseHost + apiPath;
        uploadUrl = apiBase + StringDecoder.decode("");
        downloadUrl = apiBase + StringDecoder.decode("");
        staticHost = StringDecoder.decode("");
        thumbUrl = apiBase + StringDecoder.decode("");

        // Both protocol addresses share this prefix and differ only in their final fragment.
        String prefix = apiBase + StringDecoder.decode("");
        USER_PROTOCOL_URL = prefix + StringDecoder.decode("");
        PRIVACY_PROTOCOL_URL = prefix + StringDecoder.decode("");

        cdnHost = StringDecoder.decode("");
        cdnBase = cdnHost + StringDecoder.decode("");
    }
}
