/*
 * Routes touches in a frame that holds an ImitateView and a PaintView. Gestures that start on the
 * imitate image go to the ImitateView, and everything else falls through to normal dispatch. A
 * gesture is captured when the first finger lands on the image, or when a second finger lands on
 * it; in the second case the PaintView is also queued a two-point touch start. mImitateAction
 * carries the capture across events until an up, cancel or pointer-up ends it, and
 * mFixedImitateViewPos blocks new captures.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.galnotia.draw.R;
import cn.galnotia.draw.view.paint.ImitateView;

public class PaintParentView extends FrameLayout {
    private ImitateView mImitateView;
    private PaintView mPaintView;
    /**
     * True while the current gesture belongs to the ImitateView, so later move and up events
     * bypass normal child dispatch.
     */
    private boolean mImitateAction = false;
    /**
     * Pointer id of the finger that made the pointer count reach two; -1 until one has landed. It
     * is kept as an id rather than an index because indices shift as fingers lift.
     */
    private int idSecondEvtPt = -1;
    /**
     * When true, the image cannot be grabbed, but a first finger landing on it is still consumed.
     */
    private boolean mFixedImitateViewPos = false;

    public PaintParentView(@NonNull Context context) {
        super(context);
    }

    public PaintParentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PaintParentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PaintParentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x, y, secondX = 0, secondY = 0;
        x = event.getX();
        y = event.getY();
        int pointerCount = event.getPointerCount();
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (pointerCount == 2) {
                // Shifting the raw action right by ACTION_POINTER_INDEX_SHIFT yields the index of
                // the finger that just went down; that index is turned into a stable id.
                idSecondEvtPt = event.getPointerId(event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
        }

        // Second-finger coordinates stay 0,0 unless the remembered finger is still present in this
        // event.
        if (pointerCount >= 2 && event.findPointerIndex(idSecondEvtPt) != -1) {
            try {
                secondX = event.getX(event.findPointerIndex(idSecondEvtPt));
                secondY = event.getY(event.findPointerIndex(idSecondEvtPt));
            } catch (IllegalArgumentException e) {
                // A stale pointer index can make getX/getY throw; the event is then consumed and
                // dropped.
                return true;
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

                // On the image, the down is swallowed even when the position is fixed, so the
                // PaintView never sees a stroke starting there.
                if (mImitateView.isInImage(x, y)) {
                    if (!mFixedImitateViewPos) {
                        mImitateView.onTouchEvent(event);
                        mImitateAction = true;
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A pointer-up from any finger ends the capture, not only from the second one.
            case MotionEvent.ACTION_POINTER_UP: {
                if (mImitateAction) {
                    mImitateView.onTouchEvent(event);
                    mImitateAction = false;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {

                if (!mImitateAction && !mFixedImitateViewPos) {
                    if (mImitateView.isInImage(secondX, secondY)) {

                        // secondX/secondY are reassigned after declaration, so the Runnable needs
                        // effectively final copies; x, y and pointerCount are assigned once and
                        // can be captured directly.
                        float capturedSecondX = secondX;
                        float capturedSecondY = secondY;
                        mPaintView.queueEvent(new Runnable() {
                            @Override
                            public void run() {

                                // This runs on the PaintView's queued event thread. Any pending
                                // colour pick is cancelled before the two-point touch begins with
                                // both finger positions.
                                mPaintView.cancelGetColor();
                                mPaintView.touchBegin(pointerCount, x, y, capturedSecondX, capturedSecondY, 0, true);
                            }
                        });
                        mImitateAction = true;
                    }
                }
                // This also forwards the pointer-down when the gesture was already captured by the
                // first finger.
                if (mImitateAction) {

                    mImitateView.onTouchEvent(event);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (mImitateAction) {
                    mImitateView.onTouchEvent(event);
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }

        // Uncaptured events reach the children as usual, including the PaintView.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children must exist in the inflated layout with these ids; dispatchTouchEvent calls
        // mImitateView without a null check.
        mImitateView = findViewById(R.id.imitate_view);
        mPaintView = findViewById(R.id.paintView);
    }

    public ImitateView getmImitateView() {
        return mImitateView;
    }

    public PaintView getmPaintView() {
        return mPaintView;
    }

    public boolean ismFixedImitateViewPos() {
        return mFixedImitateViewPos;
    }

    public void setmFixedImitateViewPos(boolean mFixedImitateViewPos) {
        this.mFixedImitateViewPos = mFixedImitateViewPos;
    }
}
