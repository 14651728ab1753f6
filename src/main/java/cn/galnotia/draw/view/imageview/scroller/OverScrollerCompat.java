/*
 * Adapts an android.widget.OverScroller to the ZoomEngine interface. setViewport starts a fling,
 * isReady steps it forward, and getScale and getRotation read the current x and y. Callers start a
 * fling, then call isReady each frame and read the positions while it returns true.
 */
package cn.galnotia.draw.view.imageview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

import cn.galnotia.draw.view.photoview.ZoomEngine;

/**
 * 惯性滚动
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerCompat extends ZoomEngine {

    protected final OverScroller scroller;
    private boolean needsReset = false;

    public OverScrollerCompat(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean isReady() {
        if (needsReset) {
            scroller.computeScrollOffset();
            needsReset = false;
        }
        // computeScrollOffset advances the animation to the current time and returns true while it
        // is still running.
        return scroller.computeScrollOffset();
    }

    @Override
    public void setViewport(int fX, int fY, int sX, int sY, int eX, int maxOverTranslateX, int minOverTranslateY, int maxOverTranslateY, int duration, int minimalTranslateDuration) {
        // The arguments pass in order to OverScroller.fling as start x and y, velocity x and y,
        // min and max x, min and max y, and overscroll x and y.
        scroller.fling(fX,fY,sX,sY,eX,maxOverTranslateX,minOverTranslateY,maxOverTranslateY,duration,minimalTranslateDuration);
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
        // Returns true once the scroller has finished.
        return scroller.isFinished();
    }
}
