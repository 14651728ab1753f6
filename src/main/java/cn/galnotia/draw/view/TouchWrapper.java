package cn.galnotia.draw.view;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Turns touches into a Matrix: one finger moves, two fingers move and zoom about their midpoint.
 * The zoom stays between the min and max scale. getMatrix() is the live instance.
 */
public class TouchWrapper {

    public interface MatrixChangeListener {
        // during a gesture, after each change
        void onMatrixChanged();

        // the gesture ended (last finger up, or cancelled)
        void onMatrixChangeEnd();
    }

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float minScale = 0.1f;
    private float maxScale = 10f;
    private MatrixChangeListener matrixChangeListener;

    private float lastX;
    private float lastY;
    private float lastDistance;

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMatrixChangeListener(MatrixChangeListener listener) {
        this.matrixChangeListener = listener;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    // true when the event changed the matrix; a view that returns this from onTouchEvent passes a
    // gesture's first touch on to the views below it
    public boolean handleTouchEvent(MotionEvent event) {
        boolean changed = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // the set of fingers changed: restart from the fingers that stay down
                startFrom(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        ? event.getActionIndex() : -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    if (lastDistance > 0 && distance > 0) {
                        float factor = clampFactor(distance / lastDistance);
                        matrix.postScale(factor, factor, midX, midY);
                    }
                    matrix.postTranslate(midX - lastX, midY - lastY);
                    lastX = midX;
                    lastY = midY;
                    lastDistance = distance;
                } else {
                    float x = event.getX();
                    float y = event.getY();
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                changed = true;
                if (matrixChangeListener != null) {
                    matrixChangeListener.onMatrixChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastDistance = 0;
                if (matrixChangeListener != null) {
                    matrixChangeListener.onMatrixChangeEnd();
                }
                break;
            default:
                break;
        }
        return changed;
    }

    // takes the first two fingers other than skipIndex (or the one left) as the new start
    private void startFrom(MotionEvent event, int skipIndex) {
        float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        int found = 0;
        for (int i = 0; i < event.getPointerCount() && found < 2; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (found == 0) {
                x0 = event.getX(i);
                y0 = event.getY(i);
            } else {
                x1 = event.getX(i);
                y1 = event.getY(i);
            }
            found++;
        }
        if (found >= 2) {
            lastX = (x0 + x1) / 2;
            lastY = (y0 + y1) / 2;
            lastDistance = distance(x0, y0, x1, y1);
        } else if (found == 1) {
            lastX = x0;
            lastY = y0;
            lastDistance = 0;
        }
    }

    private float clampFactor(float factor) {
        matrix.getValues(values);
        float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        if (scale <= 0) {
            return factor;
        }
        float target = scale * factor;
        if (target > maxScale) {
            return maxScale / scale;
        }
        if (target < minScale) {
            return minScale / scale;
        }
        return factor;
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }
}
