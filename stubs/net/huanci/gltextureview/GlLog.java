// Stand-in for the vendor's in-house net.huanci.gltextureview.GlLog (not published): writes to android.util.Log.
package net.huanci.gltextureview;

import android.util.Log;

public class GlLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
