// Stand-in for MobTech's MobSDK (not served): initialisation only; no app key is registered, so nothing is set up.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }
}
