/*
 * Item decoration that gives every RecyclerView item half a spacing unit at left and right and a
 * full unit on top, read once per instance from the application's dimension resource.
 */
package cn.galnotia.draw.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;

public class TwoLineItemSpaceDecoration extends RecyclerView.ItemDecoration {

    int halfSpace = DrawApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.recyclerv_item_half_space);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Neighbouring items each give half, so with a half space of 8px the gap between them is
        // 16px, matching the 16px top gap; the bottom keeps the base class value.
        outRect.left = halfSpace;
        outRect.right = halfSpace;
        outRect.top = halfSpace * 2;
    }

}
