/*
 * Formats a millisecond timestamp with a decoded pattern, building a new SimpleDateFormat in the
 * default locale on each call.
 */
package cn.galnotia.draw.utils;

import cn.galnotia.draw.StringDecoder;

import java.text.SimpleDateFormat;

public class DateFormatUtils {

    public static String formatDate(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
        return formatter.format(timestamp);
    }

}
