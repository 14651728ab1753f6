/*
 * Bridges ItemTouchHelper gestures to a TouchCallback. A long press starts a drag along one axis,
 * chosen by the constructor flag. Each move between rows of the same view type is reported as a
 * pair of adapter positions. Selection changes and the end of an interaction are forwarded to the
 * listener as well. Swiping by gesture is turned off.
 */
package cn.galnotia.draw.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.callback.TouchCallback;

public class CustomTouchHelperCallback extends ItemTouchHelper.Callback {

    private final TouchCallback listener;
    private boolean horizontal;

    public CustomTouchHelperCallback(TouchCallback listener, boolean hor) {
        this.listener = listener;
        horizontal = hor;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the interaction with the row has ended and its view has been reset, and the
        // listener is told through onDragStart at that point.
        listener.onDragStart();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags, swipeFlags;
        // With horizontal true, rows drag START/END as in a horizontal list. Otherwise they drag
        // UP/DOWN, and the swipe flags take the other axis.
        if (horizontal) {
            dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        //不允许滑动删除
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        //不同Type之间不得相互移动
        if (source.getItemViewType() != target.getItemViewType()) {
            // Returning false tells ItemTouchHelper that no move happened, so a row cannot pass
            // over a row of another view type.
            return false;
        }
        // The listener gets both current adapter positions, and ItemTouchHelper treats the true
        // result as a completed move.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // actionState is ACTION_STATE_DRAG when a drag begins and ACTION_STATE_IDLE, with a null
        // holder, when it ends; both cases reach onItemClear.
        listener.onItemClear(viewHolder, actionState);
    }
}
