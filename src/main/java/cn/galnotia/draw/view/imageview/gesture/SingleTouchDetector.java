/*
 * Turns one stream of touch events into drag and fling callbacks. ACTION_DOWN records the start
 * point and opens a VelocityTracker. ACTION_MOVE reports drags once the movement passes the touch
 * slop, and ACTION_UP measures velocity and may report a fling before the tracker is recycled.
 * Subclasses choose which pointer is read by overriding getEventX and getEventY; lastX and lastY
 * are package-visible so a subclass can reset them.
 */
package cn.galnotia.draw.view.imageview.gesture;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import cn.galnotia.draw.StringDecoder;

public class SingleTouchDetector implements GestureDetector2 {
    private static final String TAG = StringDecoder.decode("");
    final float touchSlop;
    final float minFlingVelocity;
    /**
     * Position of the last reported drag step; each drag is reported as the offset from this
     * point.
     */
    float lastX;
    float lastY;
    private VelocityTracker velocityTracker;
    /**
     * Becomes true once movement passes the slop and stays true until the next ACTION_DOWN resets
     * it.
     */
    private boolean dragging;

    protected GestureListener listener;

    @Override
    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    public SingleTouchDetector(Context context) {
        // Both thresholds come from ViewConfiguration, already scaled for the device density.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }


    float getEventX(MotionEvent event) {
        return event.getX();
    }

    float getEventY(MotionEvent event) {
        return event.getY();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The action is compared without masking, so pointer down and pointer up actions match no
        // case and fall through to return true.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh tracker is obtained for each gesture; when none is available, drags
                // still work but no fling can be detected.
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    Log.i(TAG, StringDecoder.decode(""));
                }
                lastX = getEventX(ev);
                lastY = getEventY(ev);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float x = getEventX(ev), y = getEventY(ev);
                final float dx = x - lastX, dy = y - lastY;
                // 拖动
                if (!dragging) {
                    // 判断是否超过最小距离
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                // Because lastX and lastY do not move until dragging starts, the first drag
                // reports the whole offset from the down point. Example: with a slop of 8 px,
                // moving 3 px right and 4 px down gives a distance of 5 and no drag.
                if (dragging) {
                    // The listener is called without a null check, so setGestureListener must run
                    // before any move events arrive.
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;
                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (null != velocityTracker) {
                    // Cancel drops the tracker without firing a fling.
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging && null != velocityTracker) {
                    lastX = getEventX(ev);
                    lastY = getEventY(ev);

                    // 判断速度
                    velocityTracker.addMovement(ev);
                    // A unit of 1000 makes the velocities come out in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
                            .getYVelocity();

                    // 触发惯性
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                        // The fling fires when either axis reaches the minimum, and the velocities
                        // are negated: a finger moving right at 600 px/s gives velocityX -600.
                        listener.onFling(lastX, lastY, -vX, -vY);
                    }
                }

                // Recycled on every up, even when no drag happened, so one tracker never spans two
                // gestures.
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            }
        }

        return true;
    }
    @Override
    public boolean isInProgress() {
        // Always reports false, whatever the drag state.
        return false;
    }

}
