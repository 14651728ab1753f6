/*
 * Adds pinch zoom to the multi-touch detector. Each touch event goes first to a platform
 * ScaleGestureDetector and then to the parent's own handling. Each finite scale step is passed to
 * the shared listener together with its focus point. isInProgress reports the pinch state from the
 * platform detector alone.
 */
package cn.galnotia.draw.view.imageview.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 多点触控监听，加上双指缩放
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class GestureDetectorApi8 extends MultiTouchDetector {

    private final ScaleGestureDetector scaleDetector;

    public GestureDetectorApi8(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // 忽略无效的缩放值
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    // Returning false tells the platform detector the step was not handled, so it
                    // keeps measuring from the same starting span until a valid step is reported.
                    return false;
                }
                // listener is inherited from the parent class; while it is null, valid scale steps
                // are consumed but go nowhere.
                if (listener != null) {
                    listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the detector go on to report onScale for this pinch; false
                // would make it ignore the gesture.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        // The scale detector's result is dropped, and only the parent's return value decides
        // whether the event counts as consumed.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean isInProgress() {
        return scaleDetector.isInProgress();
    }
}
