// Stand-in for the update plugin's UpdateStrategy (UpdatePlugin, repackaged; not served): what to show and when to install.
package updater.lib.core.app.strategy;

import app.update.UpdateInfo;

public interface UpdateStrategy {

    boolean isAutoInstall();

    boolean isShowUpdateDialog(UpdateInfo updateInfo);

    boolean isShowDownloadDialog();
}
