/*
 * OverScroller-based fling engine whose readiness check calls computeScrollOffset directly, which
 * both advances the scroll and returns whether it is still running.
 */
package cn.galnotia.draw.view.imageview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * 支持android 4.0或更高版本 重新计算滑动的变化，不再依赖以前的计算结果。
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OverScrollerApi14 extends OverScrollerCompat{

    public OverScrollerApi14(Context context) {
        super(context);
    }

    @Override
    public boolean isReady() {
        return scroller.computeScrollOffset();
    }
}
