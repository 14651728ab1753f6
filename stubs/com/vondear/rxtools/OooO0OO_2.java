// Stand-in for an RxTools 1.7 helper (not served; the real name is not known), under the callers' obfuscated names:
// prepares the cache folder at start.
package com.vondear.rxtools;

import android.content.Context;

import java.io.File;

public class OooO0OO_2 {

    // creates the folder (and its parents) when it is missing
    public static boolean OooOO0O(Context context, String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }
}
