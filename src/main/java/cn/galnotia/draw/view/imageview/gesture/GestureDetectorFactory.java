/*
 * Picks a detector implementation from the running SDK level and wires the given listener into it
 * before returning, so callers get a detector that is ready to receive events.
 */
package cn.galnotia.draw.view.imageview.gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

    public static GestureDetector2 create(Context context, GestureListener listener){
        GestureDetector2 detector2;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below Eclair only single touch is used; from Eclair up to before Froyo the multi-touch
        // detector is used; Froyo and above get GestureDetectorApi8.
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector2 = new SingleTouchDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector2 = new MultiTouchDetector(context);
        }else {
            detector2 = new GestureDetectorApi8(context);

        }
        detector2.setGestureListener(listener);
        return detector2;

    }


}
