// Stand-in for the update plugin's UpdatePreference (UpdatePlugin, repackaged; not served), under the callers'
// obfuscated names: the versions the user chose to ignore.
package org.lzh.framework.updatepluginlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class OooO0o {
    private static final String PREFS_NAME = "update_preference";
    private static final String KEY_IGNORE_VERSIONS = "ignore_versions";

    // getIgnoreVersions()
    public static Set<String> OooO00o() {
        return new HashSet<>(prefs().getStringSet(KEY_IGNORE_VERSIONS, new HashSet<>()));
    }

    // saveIgnoreVersion(int)
    public static void OooO0OO(int versionCode) {
        Set<String> versions = OooO00o();
        versions.add(String.valueOf(versionCode));
        prefs().edit().putStringSet(KEY_IGNORE_VERSIONS, versions).apply();
    }

    private static SharedPreferences prefs() {
        return OooO00o_2.OooO00o().OooO0O0().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
