/*
 * Contract for touch gesture detectors that turn MotionEvents into scale, drag and fling callbacks
 * on a GestureListener.
 */
package cn.galnotia.draw.view.imageview.gesture;

import android.view.MotionEvent;

public interface GestureDetector2 {

    /**
     * 设置手势的监听事件
     */
    void setGestureListener(GestureListener listener);

    boolean onTouchEvent(MotionEvent ev);

    boolean isInProgress();
}
