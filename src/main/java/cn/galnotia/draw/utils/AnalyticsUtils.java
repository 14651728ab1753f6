/*
 * Starts the TCAgent analytics SDK with a decoded string and the channel from CommonHelper, then
 * turns on reporting of uncaught exceptions.
 */
package cn.galnotia.draw.utils;

import android.content.Context;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;

import com.tendcloud.tenddata.TCAgent;

public class AnalyticsUtils {

    public static void initAnalytics(Context applicationContext) {
        TCAgent.init(applicationContext, StringDecoder.decode(""), CommonHelper.getAppChannel());
        TCAgent.setReportUncaughtExceptions(true);
    }

}
