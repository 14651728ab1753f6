/*
 * Feeds three double taps to ZoomGestureListener through callbacks with scales 1, 1.75 and 3,
 * keeping the current scale in a one-element array. The taps must cycle minimum to medium, medium
 * to maximum, then maximum back to minimum.
 */
package cn.galnotia.draw.view.photoview;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.galnotia.draw.TestApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ZoomGestureListenerTest {

    @Test
    public void doubleTapsZoomToMediumThenMaximumThenBackToMinimum() {
        // A one-element array, because the anonymous class can only capture effectively final
        // locals but setScale has to change the value.
        float[] scale = {1f};
        ZoomGestureListener listener = new ZoomGestureListener(new PhotoViewCallbacks() {
            public float getCurrentScale() { return scale[0]; }
            public float getMinScale() { return 1f; }
            public float getMediumScale() { return 1.75f; }
            public float getMaxScale() { return 3f; }
            public void setScale(float s, float focalX, float focalY, boolean animate) { scale[0] = s; }
            // These return null, so the test expects onDoubleTap not to depend on the view, the
            // tap listeners or the display rect.
            public ImageView getImageView() { return null; }
            public OnPhotoTapListener getPhotoTapListener() { return null; }
            public OnViewTapListener getViewTapListener() { return null; }
            public RectF getDisplayRect() { return null; }
        });
        // A down event at (50,50), which onDoubleTap gets as its tap position.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);

        listener.onDoubleTap(tap);
        // Starting at 1, the minimum, the first tap goes to 1.75. The second goes from 1.75 to 3,
        // and the third from 3 back to 1. A zero delta works because setScale stores the chosen
        // values unchanged.
        assertEquals(1.75f, scale[0], 0f);
        listener.onDoubleTap(tap);
        assertEquals(3f, scale[0], 0f);
        listener.onDoubleTap(tap);
        assertEquals(1f, scale[0], 0f);
    }
}
