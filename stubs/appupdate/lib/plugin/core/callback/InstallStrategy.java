// Stand-in for the update plugin's InstallStrategy (UpdatePlugin, repackaged; not served): installs the downloaded apk.
package appupdate.lib.plugin.core.callback;

import android.content.Context;

import app.update.UpdateInfo;

public interface InstallStrategy {

    void install(Context context, String path, UpdateInfo updateInfo);
}
