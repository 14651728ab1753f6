// Stand-in for the update plugin's CheckCallback (UpdatePlugin, repackaged; not served): the outcome of an update check.
package appupdate.lib.plugin.core.callback;

import app.update.UpdateInfo;

public interface CheckCallback {

    void onCheckStart();

    void noUpdate();

    void hasUpdate(UpdateInfo updateInfo);

    void onCheckError(Throwable error);

    void onCheckComplete();

    void onCheckIgnore(UpdateInfo updateInfo);
}
