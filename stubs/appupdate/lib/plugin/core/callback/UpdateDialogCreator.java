// Stand-in for the update plugin's UpdateDialogCreator (UpdatePlugin, repackaged; not served): the "new version" dialog.
package appupdate.lib.plugin.core.callback;

import android.app.Activity;
import android.app.Dialog;

import app.update.UpdateInfo;
import appupdate.lib.plugin.core.UpdateTask;

public abstract class UpdateDialogCreator {
    protected UpdateInfo updateInfo;
    private UpdateTask task;

    public abstract Dialog create(Activity activity);

    // called by the task before create(), with the update found
    public void attach(UpdateTask task, UpdateInfo updateInfo) {
        this.task = task;
        this.updateInfo = updateInfo;
    }

    protected void startDownload() {
        if (task != null) {
            task.download(updateInfo);
        }
    }

    protected void cancelUpdate() {
        task = null;
    }
}
