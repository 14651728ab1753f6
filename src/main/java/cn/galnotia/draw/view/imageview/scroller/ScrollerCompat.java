/*
 * ZoomEngine adapter built on android.widget.Scroller, with the same start, step and read flow as
 * the OverScroller variant but without overscroll.
 */
package cn.galnotia.draw.view.imageview.scroller;

import android.content.Context;
import android.widget.Scroller;

import cn.galnotia.draw.view.photoview.ZoomEngine;

public class ScrollerCompat extends ZoomEngine {

    private final Scroller scroller;

    public ScrollerCompat(Context context) {
        scroller = new Scroller(context);
    }


    @Override
    public boolean isReady() {
        // Advances the scroll to the current time; it returns false once the fling has ended.
        return scroller.computeScrollOffset();
    }

    @Override
    public void setViewport(int startX, int startY, int sX, int sY, int eX, int maxOverTranslateX, int minOverTranslateY, int maxOverTranslateY, int duration, int minimalTranslateDuration) {

        // Scroller.fling takes only eight values, so the last two arguments, the overscroll
        // ranges, are dropped.
        scroller.fling(startX, startY, sX, sY, eX, maxOverTranslateX, minOverTranslateY, maxOverTranslateY);
    }

    @Override
    public void setZoomable(boolean finished) {
            scroller.forceFinished(finished);
    }

    @Override
    public int getScale() {
        return scroller.getCurrX();
    }

    @Override
    public int getRotation() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isAnimating() {
        // Returns true once the scroller has finished, as in the OverScroller variant.
        return scroller.isFinished();
    }
}
