/*
 * Deferred task bound to a replay activity and a user; when run, it passes that user to isSelf on
 * the logged-in user unless the activity's canceled flag is set.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.model.result.user.BaseUser;

class UserSelfCheckRunnable implements Runnable {

    final ReplayActivity activity;
    final BaseUser user;

    UserSelfCheckRunnable(ReplayActivity replayactivity, BaseUser baseuser) {
        activity = replayactivity;
        user = baseuser;
    }

    @Override
    public void run() {
        // The flag is read when the task runs, not when it is built, so cancelling after posting
        // still skips the call.
        if (activity.canceled) {
            return;
        } else {
            CommonHelper.loginUser.isSelf(user);
            return;
        }
    }
}
