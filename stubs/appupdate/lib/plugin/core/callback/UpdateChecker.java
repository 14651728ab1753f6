// Stand-in for the update plugin's UpdateChecker (UpdatePlugin, repackaged; not served): decides whether to update.
package appupdate.lib.plugin.core.callback;

import android.content.pm.PackageManager;

import app.update.UpdateInfo;

public interface UpdateChecker {

    boolean check(UpdateInfo updateInfo) throws PackageManager.NameNotFoundException;
}
