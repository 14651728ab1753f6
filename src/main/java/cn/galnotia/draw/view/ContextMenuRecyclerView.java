/*
 * Supplies context-menu info for long-pressed children of a RecyclerView. When a child asks to
 * show its menu, the view resolves that child's position and adapter item id and stores a new info
 * object. It then lets the framework build the menu, and the framework reads the object back
 * through getContextMenuInfo.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {

    private ContextMenuRecyclerView.RecyclerContextMenuInfo recyclerContextMenuInfo;
    private int contextMenuType = CONTEXT_MENU_TYPE_WITH_POSITION;
    /**
     * Only this type resolves a position. Any other value set through setContextMenuType leaves
     * the position at -1, so showContextMenuForChild returns false.
     */
    private static final int CONTEXT_MENU_TYPE_WITH_POSITION = 0;

    public ContextMenuRecyclerView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return recyclerContextMenuInfo;
    }

    public void setContextMenuType(int contextMenuType) {
        this.contextMenuType = contextMenuType;
    }


    public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        /**
         * Accepts the position and id but keeps neither, so menu handlers receive an instance with
         * no readable fields.
         */
        public RecyclerContextMenuInfo(int position, long id) {

        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Any exception, such as a call on a null adapter, is swallowed and reported as false, and
        // no menu is shown.
        try {
            int longPressPosition = -1;
            if (contextMenuType == CONTEXT_MENU_TYPE_WITH_POSITION) longPressPosition = getChildPosition(originalView);
            // A position below 0 skips the menu and leaves the previously stored info in place.
            if (longPressPosition >= 0) {
                long longPressId = getAdapter().getItemId(longPressPosition);

                this.recyclerContextMenuInfo = new ContextMenuRecyclerView.RecyclerContextMenuInfo(longPressPosition, longPressId);
                return super.showContextMenuForChild(originalView);
            }
        } catch (Exception e) {
        }
        return false;
    }
}
