/*
 * Builds a name from a prefix, the current epoch milliseconds and a suffix. Only fileType 1 gets
 * StringDecoder parts, so other types give just the number.
 */
package cn.galnotia.draw.helper;

import cn.galnotia.draw.StringDecoder;

public class FileNameHelper {
    public static String buildTimestampName(int fileType, boolean hasSuffix) {
        String prefix = "";
        String suffix = "";
        switch (fileType) {
            case 1:
                prefix = StringDecoder.decode("");
                suffix = hasSuffix ? StringDecoder.decode("") : StringDecoder.decode("");
                break;
        }
        return prefix + System.currentTimeMillis() + suffix;
    }
}
