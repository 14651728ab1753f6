/*
 * RecyclerView item decoration that adds no spacing of its own; each item's offsets are exactly
 * what the base class call leaves in the rectangle.
 */
package cn.galnotia.draw.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ColorItemSpaceDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

    }

    public void setSpace(int column) {

    }

}
