/*
 * Keeps one process-wide tag and start time, so a second start replaces the first timing. Calling
 * logElapsed before any start measures from 0, that is, the time since boot, with a null tag.
 */
package cn.galnotia.draw.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * 计时工具：start 记下开始时间，logElapsed 打印从 start 到现在的耗时
 */
public class LogTimer {
    private static final String TAG = "LogTimer";

    private static String tag;
    private static long startTime;

    public static synchronized void start(String tag) {
        LogTimer.tag = tag;
        startTime = SystemClock.elapsedRealtime();
    }

    public static synchronized void logElapsed() {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        Log.d(TAG, tag + " " + elapsed + "ms");
    }
}
