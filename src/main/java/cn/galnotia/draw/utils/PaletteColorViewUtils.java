/*
 * Drives a palette panel inside a given root view: a color picker, an old and a new preview panel,
 * and a grid of remembered color swatches. Callers set the map and the starting color through the
 * chained setters, add a listener, then call init. Moving the picker repaints the new panel and
 * reports onColorChanged. Tapping a filled swatch reports onColorSelected. Both paths store the
 * color that getCurrentColor returns.
 */
package cn.galnotia.draw.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.DrawableHolder;
import cn.galnotia.draw.managers.MyStaggeredGridLayoutManager;
import cn.galnotia.draw.model.BaseColorModel;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.view.ColorPickerView;
import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PaletteColorViewUtils implements View.OnClickListener, ColorPickerView.OnColorChangedListener {

    private View oldColorPanel;
    private View newColorPanel;
    private ColorPickerView colorPickerView;
    private LinearLayout colorPanel;
    private RecyclerView colorRecyclerView;
    private MyAdapter adapter;
    private Context context;
    /**
     * Only the values are used, in insertion order. A null map, set through setColorMap, is
     * handled like an empty one.
     */
    private LinkedHashMap<String, Integer> colorMap = new LinkedHashMap<>();
    /**
     * The starting color: the old panel keeps it, and any swatch equal to it gets the selection
     * ring.
     */
    private int selectedColor;
    private View rootView;
    private int currentColor;
    private ColorSelectListener colorListener;

    /**
     * After fillColorModels runs, this list always holds exactly maxColorCount entries.
     */
    private List<BaseColorModel> colorModels = new ArrayList<>();
    /**
     * Sets both the number of swatch slots and the grid's span count, so 7 swatches fill one row
     * of 7 columns.
     */
    private int maxColorCount = 7;

    public PaletteColorViewUtils(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }

    /**
     * Needs findViews to have run. The old panel puts the radius in the first two and last two
     * corner entries, and the new panel in the middle four, so their roundings mirror each other.
     */
    private void setupPanels() {
        adapter = new MyAdapter();
        float radius = DensityUtil.dp2px(ResourceHelper.getDimension(R.dimen.old_color_panel_width)) / 2;
        oldColorPanel.setBackground(DrawableFactory.createRadiiRect(new float[]{radius, radius, 0, 0, 0, 0, radius, radius}, ResourceHelper.getColor(R.color.white)));
        newColorPanel.setBackground(DrawableFactory.createRadiiRect(new float[]{0, 0, radius, radius, radius, radius, 0, 0}, ResourceHelper.getColor(R.color.white)));
        colorPanel.setBackground(DrawableFactory.createRoundRectWithStroke((int) radius, ResourceHelper.getColor(R.color.transparent), 1, ThemeUtils.resolveContextAttribute(getContext(), R.attr.all_line_gray).data));
        // Both panels and the picker start on selectedColor. The GradientDrawable casts that
        // follow depend on createRadiiRect returning that type.
        colorPickerView.setType(ColorPickerView.ColorPickerViewType.PALETTE);
        colorPickerView.setSelected(true);
        colorPickerView.setColor(selectedColor, true);
        ((GradientDrawable) oldColorPanel.getBackground()).setColor(selectedColor);
        ((GradientDrawable) newColorPanel.getBackground()).setColor(selectedColor);

        // colorModels is filled only here, so the grid shows the map and the selected color as
        // they stood when init ran.
        fillColorModels();
        RecyclerView.LayoutManager layoutManager = new MyStaggeredGridLayoutManager(maxColorCount, StaggeredGridLayoutManager.VERTICAL);
        colorRecyclerView.setLayoutManager(layoutManager);
        colorRecyclerView.setAdapter(adapter);
    }


    private Context getContext() {
        return context;
    }


    private void bindListeners() {
        colorPickerView.setOnColorChangedListener(this);
        rootView.setOnClickListener(this);
    }

    private void findViews(View rootView) {
        oldColorPanel = rootView.findViewById(R.id.old_color_panel);
        newColorPanel = rootView.findViewById(R.id.new_color_panel);
        colorPickerView = rootView.findViewById(R.id.color_pick_view);
        colorPanel = rootView.findViewById(R.id.color_panel);
        colorRecyclerView = rootView.findViewById(R.id.memeroy_recyclerview);
    }

    /**
     * Handles a swatch tap: it records the color and reports it, but neither moves the picker nor
     * repaints a panel.
     */
    private void notifyColorSelected(int color) {
        this.currentColor = color;
        if (colorListener != null) {
            colorListener.onColorSelected(color);
        }
    }


    /**
     * Takes at most maxColorCount values and pads the empty slots with white noColor placeholders.
     * A map with 3 values gives 3 swatches and 4 placeholders. A map with 10 values keeps only its
     * first 7. Duplicates of selectedColor are all marked selected.
     */
    private void fillColorModels() {
        // Clearing first stops repeated calls from growing the list past maxColorCount.
        colorModels.clear();
        if (colorMap == null || colorMap.size() <= 0) {
            for (int i = 0; i < maxColorCount; i++) {
                BaseColorModel colorModel = new BaseColorModel();
                colorModel.setColor(ResourceHelper.getColor(R.color.white));
                colorModel.setNoColor(true);
                colorModels.add(colorModel);
            }
        } else {
            Object[] colors = colorMap.values().toArray();
            int validCount = colors.length;
            if (colors.length >= maxColorCount) {
                for (int i = 0; i < maxColorCount; i++) {
                    // toArray gives boxed Objects, so each value goes through its string form to
                    // get back an int.
                    int color = Integer.valueOf(colors[i] + "");
                    BaseColorModel colorModel = new BaseColorModel();
                    colorModel.setColor(color);
                    colorModel.setSelected(color == selectedColor);
                    colorModels.add(colorModel);
                }
            } else {
                for (int i = 0; i < validCount; i++) {
                    int color = Integer.valueOf(colors[i] + "");
                    BaseColorModel colorModel = new BaseColorModel();
                    colorModel.setColor(color);
                    colorModel.setSelected(color == selectedColor);
                    colorModels.add(colorModel);
                }
                for (int i = 0; i < maxColorCount - validCount; i++) {
                    BaseColorModel colorModel = new BaseColorModel();
                    colorModel.setColor(ResourceHelper.getColor(R.color.white));
                    colorModel.setNoColor(true);
                    colorModels.add(colorModel);
                }
            }
        }
    }

    /**
     * Handles picker movement: only the new panel is repainted, so the old panel still shows the
     * starting color for comparison. The hsv, h and s arguments are ignored.
     */
    @Override
    public void onColorChanged(int color, float hsv, float h, float s) {
        ((GradientDrawable) newColorPanel.getBackground()).setColor(color);
        currentColor = color;
        if (colorListener != null) {
            colorListener.onColorChanged(color);
        }
    }

    /**
     * Holds the last picked or tapped color, or else the value from setSelectedColor. It is 0 if
     * none of these has happened.
     */
    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * Call this after the setters, because setupPanels reads the map and selectedColor. findViews
     * must come first because the other two steps use the views it looks up.
     */
    public void init() {
        findViews(rootView);
        bindListeners();
        setupPanels();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    public void setColorSelectListener(ColorSelectListener colorSelectListener) {
        this.colorListener = colorSelectListener;
    }

    /**
     * Keeps the caller's map object itself, not a copy. It is read only when init runs.
     */
    public PaletteColorViewUtils setColorMap(LinkedHashMap<String, Integer> colorMap) {
        this.colorMap = colorMap;
        return this;
    }

    /**
     * Sets currentColor as well, so getCurrentColor returns this color before the user does
     * anything.
     */
    public PaletteColorViewUtils setSelectedColor(int color) {
        this.currentColor = color;
        this.selectedColor = color;
        return this;
    }

    public PaletteColorViewUtils setColorCount(int colorCount) {
        return this;
    }

    public interface ColorSelectListener {
        void onColorChanged(int color);

        void onColorSelected(int color);
    }


    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * Every view is set to GONE first, because recycled holders keep the look of their
         * previous swatch. Placeholders use DrawableHolder.placeholderDrawable when it exists, or
         * else a transparent rounded rectangle. A white swatch gets a stroke so that it stays
         * visible. A selected swatch shows a ring in its own color with a white 2dp stroke.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final BaseColorModel model = colorModels.get(position);
            float radius = ResourceHelper.getDimension(R.dimen.color_item_width_half);
            int transparent = ResourceHelper.getColor(R.color.transparent);
            int color = ResourceHelper.getColor(R.color.mask_color_night);
            int colorWhite = ResourceHelper.getColor(R.color.white);
            holder.strokeView.setVisibility(View.GONE);
            holder.emptyView.setVisibility(View.GONE);
            holder.bgView.setVisibility(View.GONE);
            if (model.isNoColor()) {
                holder.emptyView.setVisibility(View.VISIBLE);
                holder.strokeView.setVisibility(View.VISIBLE);
                holder.strokeView.setBackground(DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(radius), transparent, 1, color));
                Drawable background = DrawableHolder.placeholderDrawable;
                if (background != null) {
                    holder.emptyView.setBackground(background);
                } else {
                    holder.emptyView.setBackground(DrawableFactory.createRoundRect(DimenUtils.dpToPx(radius), transparent));
                }
            } else {
                holder.bgView.setVisibility(View.VISIBLE);
                if (model.getColor() == colorWhite) {
                    holder.bgView.setBackground(DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(radius), model.getColor(), 1, color));
                } else {
                    holder.bgView.setBackground(DrawableFactory.createRoundRect(DimenUtils.dpToPx(radius), model.getColor()));
                }
            }
            holder.selectView.setVisibility(View.GONE);
            if (model.isSelected()) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setBackground(DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(ResourceHelper.getDimension(R.dimen.color_item_select_width_half)), model.getColor(), DimenUtils.dpToPx(2f), ResourceHelper.getColor(R.color.white)));
            }
            // bgView is hidden for placeholders, and the noColor check also keeps a placeholder's
            // white fill from being reported.
            holder.bgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!model.isNoColor()) {
                        notifyColorSelected(model.getColor());
                    }
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself.
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_color, parent, false);
            return new MyViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            return colorModels == null ? 0 : colorModels.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            FrameLayout emptyView;
            View bgView;
            View strokeView;
            View selectView;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                emptyView = itemView.findViewById(R.id.empty_view);
                bgView = itemView.findViewById(R.id.bg_view);
                selectView = itemView.findViewById(R.id.select_view);
                strokeView = itemView.findViewById(R.id.stroke_view);
            }
        }
    }
}
