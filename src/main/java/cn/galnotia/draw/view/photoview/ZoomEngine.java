/*
 * Abstract engine whose factory picks an implementation by platform version: below SDK 9 a
 * ScrollerCompat, 9 to 13 an OverScrollerCompat, and 14 or above an OverScrollerApi14. For
 * example, SDK 12 gets an OverScrollerCompat.
 */
package cn.galnotia.draw.view.photoview;

import android.content.Context;
import android.os.Build;

import cn.galnotia.draw.view.imageview.scroller.OverScrollerApi14;
import cn.galnotia.draw.view.imageview.scroller.OverScrollerCompat;
import cn.galnotia.draw.view.imageview.scroller.ScrollerCompat;

public abstract class ZoomEngine {
    public static ZoomEngine create(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            return new ScrollerCompat(context);
        } else if (Build.VERSION.SDK_INT < 14) {
            return new OverScrollerCompat(context);
        } else {
            return new OverScrollerApi14(context);
        }
    }

    public abstract int getRotation();

    public abstract int getScale();

    public abstract boolean isAnimating();

    public abstract boolean isReady();

    /**
     * Ten ints in a fixed order: start and velocity per axis, then min and max bounds per axis,
     * then overscroll per axis.
     */
    public abstract void setViewport(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void setZoomable(boolean zoomable);
}
