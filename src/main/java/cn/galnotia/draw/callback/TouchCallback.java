package cn.galnotia.draw.callback;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView item 拖拽、移动的回调
 */
public interface TouchCallback {
    void onDragStart();

    void onItemClear(RecyclerView.ViewHolder viewHolder, int i);

    /**
     * @param fromPosition 被拖拽item的位置
     * @param toPosition   目的位置
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
