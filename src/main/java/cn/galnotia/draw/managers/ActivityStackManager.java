/*
 * Tracks every live Activity of the app by subscribing to the Application's activity lifecycle
 * callbacks, so all of them can be finished at once. register must run first: it creates the stack
 * and subscribes this manager, after which each created activity is pushed and each destroyed one
 * removed. closeAll and finishAllActivities finish every tracked activity and then empty the
 * stack.
 */
package cn.galnotia.draw.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/**
 * ActivityStackManager 管理类
 */
public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by getInstance, using double-checked locking on the class object.
     */
    public static ActivityStackManager instance;
    /**
     * 每创建一个Activity，都将该Activity压入栈中
     */
    public Stack<Activity> activities = null;

    public static ActivityStackManager getInstance() {
        if (instance == null) {
            synchronized (ActivityStackManager.class) {
                if (instance == null) {
                    instance = new ActivityStackManager();
                }
            }
        }
        return instance;
    }

    /**
     * 关闭所有的Activity
     */
    public void closeAll() {
        finishAllActivities();
    }

    /**
     * 结束所有Activity并清空栈
     */
    public void finishAllActivities() {
        // The stack is emptied by clear() after the loop; finish() only requests destruction, so
        // the later onActivityDestroyed calls find nothing left to remove.
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            if (activities.get(i) != null) {
                activities.get(i).finish();
            }
        }
        activities.clear();
    }

    /**
     * 让这个管理类 监听application的activity生命周期
     */
    public void register(Application application) {
        // A fresh stack replaces any earlier one, so a second register call drops whatever was
        // tracked before.
        activities = new Stack<>();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Activities are kept in creation order; any created before register are never tracked.
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The remaining callbacks are empty; only creation and destruction change the stack.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
}
