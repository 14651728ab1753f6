/*
 * A dialog fragment for picking a colour. onCreateView inflates the layout, binds the views,
 * registers the fragment as the picker's change listener, then draws the old and new swatches and
 * a seven-column grid built from colorList. Each picker change repaints the new swatch, stores it
 * as currentColor and forwards it at once to colorSelectedListener. The old swatch keeps
 * initialColor for comparison, and onCancel reports currentColor to colorPickedListener only if it
 * differs from initialColor. Views must be bound before bindListeners and initPanels run, which
 * the order in onCreateView ensures.
 */
package cn.galnotia.draw.view;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.managers.MyStaggeredGridLayoutManager;
import cn.galnotia.draw.model.BaseColorModel;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ResourceHelper;

import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaletteView extends BaseDialogFragment implements View.OnClickListener, ColorPickerView.OnColorChangedListener {
    private View oldColorPanel, newColorPanel;
    private ColorPickerView colorPickView;
    private LinearLayout colorPanel;
    private int initialColor;
    private int dialogWidth = getDialogWidth();
    Map<String, Float> userMem = new LinkedHashMap<>();
    // 自定义的颜色
    List<BaseColorModel> colorList = new ArrayList<>();
    /**
     * Passed unchanged to onColorPicked so the receiver can tell which panel the colour belongs
     * to.
     */
    private int panelIndex;
    /**
     * Latest colour from the picker or from a grid tap; compared with initialColor before it is
     * reported.
     */
    private int currentColor;
    private RecyclerView memoryRecyclerView;
    private OnColorPickedListener colorPickedListener;

    private void bindListeners() {
        colorPickView.setOnColorChangedListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    private void initPanels() {
        // Half the converted panel height, so the swatch ends become round.
        int radius = DensityUtil.dp2px(ResourceHelper.getDimension(R.dimen.old_color_panel_height)) / 2;
        // The old panel rounds only its left corners and the new panel only its right ones, so the
        // two swatches join into one pill.
        oldColorPanel.setBackground(DrawableFactory.createRadiiRect(new float[]{radius, radius, 0, 0, 0, 0, radius, radius}, ResourceHelper.getColor(R.color.white)));
        newColorPanel.setBackground(DrawableFactory.createRadiiRect(new float[]{0, 0, radius, radius, radius, radius, 0, 0}, ResourceHelper.getColor(R.color.white)));
        colorPanel.setBackground(DrawableFactory.createRoundRectWithStroke(radius, 0, 1, ThemeUtils.resolveContextAttribute(getContext(), R.attr.all_line_gray).data));
        // The casts below rely on the backgrounds set above being GradientDrawables; both swatches
        // start at initialColor, so old and new look the same until the picker moves.
        colorPickView.setColor(initialColor, true);
        ((GradientDrawable) oldColorPanel.getBackground()).setColor(initialColor);
        ((GradientDrawable) newColorPanel.getBackground()).setColor(initialColor);

        // Seven swatches per row, filled top to bottom.
        memoryRecyclerView.setLayoutManager(new MyStaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL));
        memoryRecyclerView.setAdapter(new MyAdapter());
    }

    private void bindViews(View view) {
        oldColorPanel = view.findViewById(R.id.old_color_panel);
        newColorPanel = view.findViewById(R.id.new_color_panel);
        colorPickView = view.findViewById(R.id.color_pick_view);
        this.colorPanel = view.findViewById(R.id.color_panel);
        this.memoryRecyclerView = view.findViewById(R.id.memeroy_recyclerview);
    }

    /**
     * Sends currentColor with isText always true, and only when a listener is set and the colour
     * has changed; the isCancel argument is not read.
     */
    private void notifyColorPicked(boolean isCancel) {
        if (this.colorPickedListener != null && this.currentColor != this.initialColor) {
            this.colorPickedListener.onColorPicked(this.currentColor, true, this.panelIndex);
        }
    }

    private void setCurrentColor(int color) {
        this.currentColor = color;
    }

    /**
     * Called by the picker on every change: repaints only the new swatch, keeping the old one for
     * comparison, and forwards the colour straight away.
     */
    @Override
    public void onColorChanged(int color, float hue, float saturation, float brightness) {
        ((GradientDrawable) newColorPanel.getBackground()).setColor(color);
        this.currentColor = color;
        if (this.colorSelectedListener != null) {
            this.colorSelectedListener.onColorSelected(color);
        }
    }

    private OnColorSelectedListener colorSelectedListener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public interface OnColorPickedListener {
        public void onColorPicked(int pickedColor, boolean isText, int panelIndex);
    }

    /**
     * Cancelling the dialog is what reports the picked colour to colorPickedListener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyColorPicked(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before listeners are attached and panels painted, since both use the
        // bound fields.
        View contentView = inflater.inflate(R.layout.view_palette, container, false);
        applyBackground(getDialog().getWindow(), contentView);
        bindViews(contentView);
        bindListeners();
        initPanels();
        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on each start so the window keeps dialogWidth, read once when the fragment is
        // built, and wraps its height.
        Window window = getDialog().getWindow();
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(PaletteView.this.getContext()).inflate(R.layout.item_color, parent, false);
            MyViewHolder viewHolder = new MyViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            BaseColorModel colorModel = colorList.get(position);
            // A no-colour entry gets a gray outline so it stays visible against the background.
            if (colorModel.isNoColor()) {
                holder.bgView.setBackground(DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(13), colorModel.getColor(), 1, ResourceHelper.getColor(R.color._aaaaaa)));
            } else {
                holder.bgView.setBackground(DrawableFactory.createRoundRect(DimenUtils.dpToPx(13), colorModel.getColor()));
            }
            // A grid tap only updates currentColor; the swatches and picker are not repainted.
            holder.bgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentColor(colorModel.getColor());
                }
            });
            // Holders are recycled, so the marker is hidden first and shown only for the selected
            // entry.
            holder.selectView.setVisibility(View.GONE);
            if (colorModel.isSelected()) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setBackground(DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(13), colorModel.getColor(), DimenUtils.dpToPx(2), ResourceHelper.getColor(R.color.white)));
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            View bgView, selectView;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                this.bgView = itemView.findViewById(R.id.bg_view);
                this.selectView = itemView.findViewById(R.id.select_view);
            }
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return colorList == null ? 0 : colorList.size();
        }
    }
}
