/*
 * Extends the single-touch detector so that coordinates come from one tracked pointer instead of
 * always the first. Each event first updates the tracked pointer id, handing tracking to another
 * finger when the tracked one lifts. It then turns that id into an index and lets the superclass
 * run its drag and fling logic, which reads positions through the overridden getEventX and
 * getEventY.
 */
package cn.galnotia.draw.view.imageview.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import cn.galnotia.draw.utils.ViewUtils;

/**
 * 多点触控监听
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiTouchDetector extends SingleTouchDetector {

    /**
     * 当前的ID
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * 有效点
     */
    private int activePointerIndex = 0;

    public MultiTouchDetector(Context context) {
        super(context);
    }

    @Override
    float getEventX(MotionEvent event) {
        // If the stored index does not fit this event, such as -1 when the id was not found, the
        // exception is caught and the primary pointer's coordinate is used instead.
        try {
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    @Override
    float getEventY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The index of the lifting pointer is taken from the action value through
                // ViewUtils.extractGreen.
                final int pointerIndex = ViewUtils.extractGreen(ev.getAction());

                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // 获取另一个指针，并切换引用，并且重置上一个点
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    // Resetting the last position to the new pointer keeps the next move from
                    // reporting the distance between two different fingers as one drag step.
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }

        // Recomputed on every event because pointer indices can change between events while ids
        // stay fixed; when no id is tracked, pointer id 0 is looked up.
        activePointerIndex = ev
                .findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId
                        : 0);
        return super.onTouchEvent(ev);
    }

}
