// Stand-in for the update plugin's DownloadCallback (UpdatePlugin, repackaged; not served): progress of the apk download.
package appupdate.lib.plugin.core.callback;

import java.io.File;

public interface DownloadCallback {

    void onDownloadStart();

    void onDownloadComplete(File file);

    void onDownloadProgress(long current, long total);

    void onDownloadError(Throwable throwable);
}
