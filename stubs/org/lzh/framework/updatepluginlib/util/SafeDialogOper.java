// Stand-in for the update plugin's SafeDialogOper (UpdatePlugin, repackaged; not served): dismisses a dialog only while
// it is still on screen.
package org.lzh.framework.updatepluginlib.util;

import android.app.Dialog;

public class SafeDialogOper {

    public static void safeDismissDialog(Dialog dialog) {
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
