// Stand-in for the update plugin's SafeDialogOper (UpdatePlugin, repackaged; not served), under the callers' obfuscated
// names: dismisses a dialog only while it is still on screen.
package org.lzh.framework.updatepluginlib.util;

import android.app.Dialog;

public class OooO0OO_2 {

    // safeDismissDialog(Dialog)
    public static void OooO0O0(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
            // its window is already gone
        }
    }
}
