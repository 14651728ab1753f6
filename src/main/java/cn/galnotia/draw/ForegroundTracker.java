/*
 * Detects when the whole app goes to the background by watching activity pause and resume events
 * on one shared instance. A pause schedules a check 500 ms later; a resume within that window
 * cancels it, so moving between activities does not count. If the check still finds the app paused
 * after an earlier resume, it clears that flag and saves pending behaviour logs. Each resume also
 * asks BaseActivity screens to run shouldCheckFangchenmi.
 */
package cn.galnotia.draw;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.galnotia.draw.activities.BaseActivity;
import cn.galnotia.draw.managers.BLogManager;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static ForegroundTracker instance = new ForegroundTracker();
    private static String tag = ForegroundTracker.class.getSimpleName();

    /**
     * Set by any resume and cleared when the logs are saved, so a later pause with no resume in
     * between does not save again.
     */
    private boolean hasResumed = false;
    private boolean paused = true;
    private Handler handler = new Handler();
    private Runnable pendingCheck;


    private ForegroundTracker() {
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(instance);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }

        // For example, if A pauses at 0 ms and B resumes at 100 ms, the check is removed and
        // nothing is saved; with no resume by 500 ms, the check runs and saves.
        handler.postDelayed(pendingCheck = new Runnable() {

            @Override
            public void run() {
                if (hasResumed && paused) {
                    hasResumed = false;
                    Log.i(tag, StringDecoder.decode(""));
                    // the app went to the background: write the pending behaviour logs
                    BLogManager.getInstance().savePendingLogs();
                } else {
                    Log.i(tag, StringDecoder.decode(""));
                }
            }
        }, 500);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;

        if (!hasResumed) {
            hasResumed = true;
        }

        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).shouldCheckFangchenmi();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
