// Stand-in for the update plugin's own ActivityManager (UpdatePlugin, repackaged; not served): the application context
// and the activity on top.
package org.lzh.framework.updatepluginlib.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    private static ActivityManager instance;

    private Application application;
    private WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static synchronized ActivityManager get() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        instance.attach();
        return instance;
    }

    private void attach() {
        Application current;
        try {
            current = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            current = null;
        }
        if (current != null && current != application) {
            application = current;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public Context getApplicationContext() {
        return application;
    }

    public Activity getTopActivity() {
        Activity activity = topActivity.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (topActivity.get() == activity) {
            topActivity.clear();
        }
    }
}
