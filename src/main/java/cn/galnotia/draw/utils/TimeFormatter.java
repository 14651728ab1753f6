/*
 * Formats times for display: a millisecond duration as hours and minutes in the hh_mm string
 * resource, and a timestamp with a decoded date pattern in the default locale.
 */
package cn.galnotia.draw.utils;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeFormatter {

    public static String formatDuration(long duration) {
        String timeResId = ResourceHelper.getString(R.string.hh_mm);
        // Truncates to whole minutes: 5,430,000 ms is 90 minutes, giving 1 hour and 30 minutes;
        // hours are not wrapped at 24.
        int minutes = (int) (duration / 1000 / 60);
        int hours = minutes / 60;
        minutes %= 60;
        String rt = String.format(timeResId, (hours < 10 ? StringDecoder.decode("") + hours : hours + ""),
                (minutes < 10 ? StringDecoder.decode("") + minutes : minutes + ""));
        return rt;
    }

    public static String formatDate(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""), Locale.getDefault());
        return simpleDateFormat.format(date);
    }
}
