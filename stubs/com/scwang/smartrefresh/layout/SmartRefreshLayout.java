// Stand-in for SmartRefreshLayout 1.0.x's SmartRefreshLayout (not served): pull down to refresh, pull up to load more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreater;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreater;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int STATE_NONE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;

    private static DefaultRefreshHeaderCreater headerCreater;
    private static DefaultRefreshFooterCreater footerCreater;

    private View content;
    private RefreshHeader header;
    private RefreshFooter footer;
    private int[] primaryColors;
    private boolean enableHeaderTranslationContent = true;
    private boolean loadmoreFinished = false;
    private int state = STATE_NONE;
    private float downY;
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static void setDefaultRefreshHeaderCreater(DefaultRefreshHeaderCreater creater) {
        headerCreater = creater;
    }

    public static void setDefaultRefreshFooterCreater(DefaultRefreshFooterCreater creater) {
        footerCreater = creater;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only child 0 is taken as content and the indicators come only from the static creators;
        // the library also accepts header and footer views placed in the layout XML.
        content = getChildCount() > 0 ? getChildAt(0) : null;
        if (headerCreater != null) {
            header = headerCreater.createRefreshHeader(getContext(), this);
            addIndicator(header.getView(), Gravity.TOP);
            if (primaryColors != null) {
                header.setPrimaryColors(primaryColors);
            }
        }
        if (footerCreater != null) {
            footer = footerCreater.createRefreshFooter(getContext(), this);
            addIndicator(footer.getView(), Gravity.BOTTOM);
            if (primaryColors != null) {
                footer.setPrimaryColors(primaryColors);
            }
        }
    }

    private void addIndicator(View view, int gravity) {
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public void setPrimaryColorsId(int... colorIds) {
        primaryColors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            primaryColors[i] = getResources().getColor(colorIds[i], getContext().getTheme());
        }
        if (header != null) {
            header.setPrimaryColors(primaryColors);
        }
        if (footer != null) {
            footer.setPrimaryColors(primaryColors);
        }
    }

    @Override
    public void setEnableHeaderTranslationContent(boolean enable) {
        enableHeaderTranslationContent = enable;
    }

    public void setOnRefreshListener_2(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadmoreListener_2(OnLoadmoreListener listener) {
        loadmoreListener = listener;
    }

    public void setLoadmoreFinished_2(boolean finished) {
        loadmoreFinished = finished;
    }

    /**
     * Starts at once with no animation, and the listener runs inside this call, whereas the
     * library first animates the header into view.
     */
    public boolean autoRefresh() {
        if (state != STATE_NONE) {
            return false;
        }
        state = STATE_REFRESHING;
        showIndicator(header == null ? null : header.getView(), enableHeaderTranslationContent, 1);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
        return true;
    }

    private boolean autoLoadmore() {
        if (state != STATE_NONE || loadmoreFinished) {
            return false;
        }
        state = STATE_LOADING;
        showIndicator(footer == null ? null : footer.getView(), footer != null && footer.getSpinnerStyle() == SpinnerStyle.Translate, -1);
        if (loadmoreListener != null) {
            loadmoreListener.onLoadmore(this);
        }
        return true;
    }

    private void showIndicator(View indicator, boolean moveContent, int direction) {
        if (indicator == null) {
            return;
        }
        indicator.setVisibility(VISIBLE);
        if (moveContent && content != null) {
            indicator.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            content.setTranslationY(direction * indicator.getMeasuredHeight());
        }
    }

    public void finishRefresh_2() {
        if (state == STATE_REFRESHING) {
            finishState(header == null ? null : header.getView());
        }
    }

    public void finishLoadmore_2() {
        if (state == STATE_LOADING) {
            finishState(footer == null ? null : footer.getView());
        }
    }

    private void finishState(View indicator) {
        state = STATE_NONE;
        if (indicator != null) {
            indicator.setVisibility(GONE);
        }
        if (content != null) {
            content.setTranslationY(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state == STATE_NONE && content != null) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && !content.canScrollVertically(-1) && refreshListener != null) {
                autoRefresh();
            } else if (dy < -touchSlop && !content.canScrollVertically(1) && loadmoreListener != null) {
                autoLoadmore();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
