// Stand-in for the update plugin's UpdatePreference (UpdatePlugin, repackaged; not served): the versions the user chose
// to ignore.
package org.lzh.framework.updatepluginlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class UpdatePreference {
    private static final String PREFS_NAME = "update_preference";
    private static final String KEY_IGNORE_VERSIONS = "ignore_versions";

    public static Set<String> getIgnoreVersions() {
        return new HashSet<>(prefs().getStringSet(KEY_IGNORE_VERSIONS, new HashSet<>()));
    }

    public static void saveIgnoreVersion(int versionCode) {
        Set<String> versions = getIgnoreVersions();
        versions.add(String.valueOf(versionCode));
        prefs().edit().putStringSet(KEY_IGNORE_VERSIONS, versions).apply();
    }

    private static SharedPreferences prefs() {
        return ActivityManager.get().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
