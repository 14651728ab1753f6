/*
 * Handles double and single taps on a zoomable image by reading and driving scale state through a
 * PhotoViewCallbacks object, which setEngine can replace. A double tap steps the scale up through
 * the min, medium and max levels and wraps back to min, zooming around the tap point. A single tap
 * inside the displayed image reports its position as a fraction of the image. Otherwise the raw
 * view position goes to the view tap listener.
 */
package cn.galnotia.draw.view.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomGestureListener implements GestureDetector.OnDoubleTapListener {
    private PhotoViewCallbacks callbacks;

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    public ZoomGestureListener(PhotoViewCallbacks photoViewCallbacks) {
        setEngine(photoViewCallbacks);
    }

    public void setEngine(PhotoViewCallbacks photoViewCallbacks) {
        this.callbacks = photoViewCallbacks;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Without callbacks the tap is left unconsumed.
        if (this.callbacks == null) {
            return false;
        }
        try {
            float currentScale = this.callbacks.getCurrentScale();
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Example with min 1, medium 1.75 and max 3: scale 1 goes to 1.75, 1.75 goes to 3, and
            // 3 or more wraps back to 1, while anything below 1 snaps to 1.
            if (currentScale < this.callbacks.getMinScale()) {
                this.callbacks.setScale(this.callbacks.getMinScale(), x, y, true);
            } else if (currentScale >= this.callbacks.getMinScale() && currentScale < this.callbacks.getMediumScale()) {
                this.callbacks.setScale(this.callbacks.getMediumScale(), x, y, true);
            } else if (currentScale < this.callbacks.getMaxScale()) {
                this.callbacks.setScale(this.callbacks.getMaxScale(), x, y, true);
            } else {
                this.callbacks.setScale(this.callbacks.getMinScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        // Consumed even when setScale threw the swallowed index exception.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (this.callbacks == null) {
            return false;
        }
        ImageView imageView = this.callbacks.getImageView();
        if (this.callbacks.getPhotoTapListener() != null) {
            RectF displayRect = this.callbacks.getDisplayRect();
            if (null != displayRect) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                if (displayRect.contains(x, y)) {
                    float width = displayRect.width();
                    float height = displayRect.height();
                    // Fractions run from 0 to 1 across the rect; with left 100 and width 200, a
                    // tap at x 150 gives 0.25.
                    this.callbacks.getPhotoTapListener().onPhotoTap(imageView, (x - displayRect.left) / width, (y - displayRect.top) / height);
                    return true;
                }
            }
        }
        // Reached when there is no photo listener, no rect, or the tap falls outside it; the tap
        // is reported but not consumed.
        if (this.callbacks.getViewTapListener() != null) {
            this.callbacks.getViewTapListener().onViewTap(imageView, motionEvent.getX(), motionEvent.getY());
        }
        return false;
    }
}
