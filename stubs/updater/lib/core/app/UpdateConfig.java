// Stand-in for the update plugin's UpdateConfig (UpdatePlugin, repackaged; not served): the app-wide strategy and parser.
package updater.lib.core.app;

import app.update.UpdateInfo;

import org.lzh.framework.updatepluginlib.util.ActivityManager;

import updater.lib.core.app.strategy.UpdateStrategy;

public class UpdateConfig {
    private static UpdateConfig config;

    private UpdateStrategy updateStrategy;
    private UpdateParser updateParser;

    // turns the server's response into an UpdateInfo
    public interface UpdateParser {
        UpdateInfo parse(String response) throws Exception;
    }

    private UpdateConfig() {
        // start following the app's activities now, so that a later check finds the one on top
        ActivityManager.get();
    }

    public static synchronized UpdateConfig getConfig() {
        if (config == null) {
            config = new UpdateConfig();
        }
        return config;
    }

    public UpdateConfig setUpdateStrategy(UpdateStrategy updateStrategy) {
        this.updateStrategy = updateStrategy;
        return this;
    }

    public UpdateConfig setUpdateParser(UpdateParser updateParser) {
        this.updateParser = updateParser;
        return this;
    }

    public UpdateStrategy getUpdateStrategy() {
        return updateStrategy;
    }

    public UpdateParser getUpdateParser() {
        return updateParser;
    }
}
