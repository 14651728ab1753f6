/*
 * Staggered grid layout manager that reports it cannot scroll vertically.
 */
package cn.galnotia.draw.managers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * 禁止纵向滚动的瀑布流布局
 */
public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public MyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    public MyStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        // Returning false makes the RecyclerView ignore vertical drags and flings with this
        // layout.
        return false;
    }
}
