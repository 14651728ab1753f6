// Stand-in for SmartRefreshLayout 1.0.x's DensityUtil (not served), under the callers' obfuscated names: dp to px.
package com.scwang.smartrefresh.layout.OooO0o0;

import android.content.res.Resources;

public class OooOo {

    // dp2px
    public static int OooO0O0(float dp) {
        return (int) (0.5f + dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
