/*
 * RecyclerView that keeps an EmptyStateView in step with its adapter. An observer on the adapter
 * re-checks the item count, and the explicit set methods request a particular state. When the
 * empty view is shown, the list itself is set GONE, and the reverse when it is not. setEmptyView
 * must be called before setAdapter, otherwise the initial check finds no empty view and does
 * nothing.
 */
package cn.galnotia.draw.view.emptyview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.view.ContextMenuRecyclerView;

public class EmptyRecyclerView extends ContextMenuRecyclerView {

    private EmptyStateView emptyView;
    /**
     * Only full changes, inserts and removals re-run the check, and each re-check asks for
     * NO_DATA.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void checkIfEmpty() {
        setEmptyState(NO_DATA_TYPE.NO_DATA, false);
    }

    /**
     * A state is shown only when the adapter is missing or empty, unless force is set; otherwise
     * NONE is shown. Example: with 3 items, setError() shows NONE and the list, while
     * setErrorForce() shows the error and hides the list.
     */
    private void setEmptyState(NO_DATA_TYPE type, boolean force) {
        if (emptyView != null) {
            Adapter adapter = getAdapter();
            boolean emptyViewVisible =
                    adapter == null || getAdapter().getItemCount() == 0;
            if (force) {
                emptyViewVisible = true;
            }

            if (emptyViewVisible) {
                emptyView.showType(type);
            } else {
                emptyView.showType(NO_DATA_TYPE.NONE);
            }
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    /**
     * With an empty adapter this hides both the empty view (NONE) and the list, since list
     * visibility follows only the emptiness test.
     */
    public void reset() {
        setEmptyState(NO_DATA_TYPE.NONE, false);
    }

    public void setAdapter(Adapter adapter) {
        // The old adapter is detached from the shared observer first, so its later changes no
        // longer drive this view.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();

    }

    public void setEmpty() {
        setEmptyState(NO_DATA_TYPE.NO_DATA, false);
    }

    public void setEmptyForce() {
        setEmptyState(NO_DATA_TYPE.NO_DATA, true);
    }

    /**
     * set empty view
     *
     * @param emptyView empty view which has implements EmptyStateView
     */
    public void setEmptyView(EmptyStateView emptyView) {
        this.emptyView = emptyView;
    }

    public void setError() {
        setEmptyState(NO_DATA_TYPE.ERROR, false);
    }

    public void setErrorForce() {
        setEmptyState(NO_DATA_TYPE.ERROR, true);
    }

    public void setLoading() {
        setEmptyState(NO_DATA_TYPE.LOADING, false);
    }

    /**
     * Always forced, so the permission state replaces a non-empty list too.
     */
    public void setNoWriteReadPermission() {
        setEmptyState(NO_DATA_TYPE.NO_WRITE_READ_PERMISSION, true);
    }

}
