/*
 * A RecyclerView adapter for the drawing tool picker that lists either eight pen brushes or three
 * shape tools, depending on the tool type set with setTool. setTool and reloadModels rebuild the
 * model list from the current tool type, brush type and fill flag; that rebuild marks the entry
 * matching the current brush as selected. Binding shows the pen icon for pen tools, or the shape
 * icon with a rounded highlight for shapes. A click on an unselected entry moves the selection,
 * notifies the PenSelectListener, and for pens also reports the entry's index. A click on the
 * already selected entry is reported as a reselection instead.
 */
package cn.galnotia.draw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.model.BrushSelectModel;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.view.PaintBottomView;

import java.util.ArrayList;

public class SelectPenAdapter extends RecyclerView.Adapter<SelectPenAdapter.MyViewHolder> implements View.OnClickListener {


    private Context                  context;
    private ArrayList<BrushSelectModel> models;
    private PaintBottomView.TOOL_TYPE     toolType;
    private BrushType                brushType;
    /**
     * Fill flag copied into every shape model on the next rebuild; it does not affect pen models.
     */
    private boolean fill;

    private PenSelectListener listener;

    public SelectPenAdapter(Context context) {
        this.context = context;
    }

    /**
     * Marks exactly the models whose brush type equals the given one as selected and clears the
     * rest; it does not refresh the views.
     */
    private void updateSelection(BrushType selectBrushType) {
        if (models == null) return;
        for (int i = 0; i < models.size(); i++) {
            BrushSelectModel selectModel = models.get(i);
            selectModel.setSelected(selectModel.getBrushType() == selectBrushType);
        }
    }

    /**
     * Rebuilds the list in place: eight brushes for PEN, three shapes for SHAPE, and an empty list
     * for any other or null tool type. It calls no notify method, so callers must refresh the
     * adapter afterwards.
     */
    private void loadModels() {
        if (models == null) {
            models = new ArrayList<>();
        }
        models.clear();
        if (PaintBottomView.TOOL_TYPE.PEN == toolType) {
            BrushSelectModel model1 = new BrushSelectModel();
            model1.setBrushType(BrushType.PENCIL);
            model1.setDrawableId(R.drawable.bg_pencil);
            // If the current brushType belongs to neither group, no entry starts selected.
            model1.setSelected(model1.getBrushType() == this.brushType);
            model1.setType(this.toolType);
            models.add(model1);

            BrushSelectModel model2 = new BrushSelectModel();
            model2.setBrushType(BrushType.BALL_PEN);
            model2.setDrawableId(R.drawable.bg_ball_pen);
            model2.setSelected(model2.getBrushType() == this.brushType);
            model2.setType(this.toolType);
            models.add(model2);

            BrushSelectModel model3 = new BrushSelectModel();
            model3.setBrushType(BrushType.OIL_PEN);
            model3.setDrawableId(R.drawable.bg_oil_pen);
            model3.setSelected(model3.getBrushType() == this.brushType);
            model3.setType(this.toolType);
            models.add(model3);

            BrushSelectModel model4 = new BrushSelectModel();
            model4.setBrushType(BrushType.HAIR_BRUSH);
            model4.setDrawableId(R.drawable.bg_hairbrush);
            model4.setSelected(model4.getBrushType() == this.brushType);
            model4.setType(this.toolType);
            models.add(model4);

            BrushSelectModel model5 = new BrushSelectModel();
            model5.setBrushType(BrushType.BUCKET);
            model5.setDrawableId(R.drawable.bg_paint_bucket);
            model5.setSelected(model5.getBrushType() == this.brushType);
            model5.setType(this.toolType);
            models.add(model5);

            BrushSelectModel model6 = new BrushSelectModel();
            model6.setBrushType(BrushType.SPRINKLE);
            model6.setDrawableId(R.drawable.bg_sprinkle_pen);
            model6.setSelected(model6.getBrushType() == this.brushType);
            model6.setType(this.toolType);
            models.add(model6);

            BrushSelectModel model7 = new BrushSelectModel();
            model7.setBrushType(BrushType.LIUYE_PEN);
            model7.setDrawableId(R.drawable.bg_liuye_pen);
            model7.setSelected(model7.getBrushType() == this.brushType);
            model7.setType(this.toolType);
            models.add(model7);

            BrushSelectModel model8 = new BrushSelectModel();
            model8.setBrushType(BrushType.BALL_POINT_PEN);
            model8.setDrawableId(R.drawable.bg_ball_point_pen);
            model8.setSelected(model8.getBrushType() == this.brushType);
            model8.setType(this.toolType);
            models.add(model8);
        } else if (PaintBottomView.TOOL_TYPE.SHAPE == toolType) {
            BrushSelectModel model1 = new BrushSelectModel();
            model1.setBrushType(BrushType.LINE);
            model1.setDrawableId(R.drawable.bg_line);
            model1.setSelected(model1.getBrushType() == this.brushType);
            model1.setType(this.toolType);
            model1.setFill(fill);
            models.add(model1);

            BrushSelectModel model2 = new BrushSelectModel();
            model2.setBrushType(BrushType.CIRCLE);
            model2.setDrawableId(R.drawable.bg_circle);
            model2.setSelected(model2.getBrushType() == this.brushType);
            model2.setType(this.toolType);
            model2.setFill(fill);
            models.add(model2);

            BrushSelectModel model3 = new BrushSelectModel();
            model3.setBrushType(BrushType.RECTANGLE);
            model3.setDrawableId(R.drawable.bg_rectangle);
            model3.setSelected(model3.getBrushType() == this.brushType);
            model3.setType(this.toolType);
            model3.setFill(fill);
            models.add(model3);
        }


    }

    /**
     * Index of the first selected model, or 0 when none is selected; for a pen list with OIL_PEN
     * selected it returns 2.
     */
    public int getSelectedPosition() {
        int pos = 0;
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).isSelected()) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        BrushSelectModel model = models.get(position);
        // For pen tools the icon itself shows selection; for shape tools the icon's selected state
        // shows fill, and selection is shown by the background colour instead.
        if (this.toolType == PaintBottomView.TOOL_TYPE.PEN) {
            holder.penIcon.setBackground(context.getResources().getDrawable(model.getDrawableId()));
            holder.penIcon.setSelected(model.isSelected());
            holder.penIcon.setTag(model);
            holder.shapeBackground.setVisibility(View.GONE);
            holder.penIcon.setVisibility(View.VISIBLE);
        } else if (toolType == PaintBottomView.TOOL_TYPE.SHAPE) {
            holder.shapeIcon.setBackground(context.getResources().getDrawable(model.getDrawableId()));
            holder.shapeIcon.setSelected(model.isFill());
            // A selected shape gets the big_divider colour behind it, and an unselected one gets
            // colour value 0.
            int colorRes = model.isSelected() ? context.getResources().getColor(R.color.big_divider) : 0;
            holder.shapeBackground.setBackground(DrawableFactory.createRoundRect(DimenUtils.dpToPx(8.0F), colorRes));
            holder.shapeBackground.setTag(model);
            holder.shapeBackground.setVisibility(View.VISIBLE);
            holder.penIcon.setVisibility(View.GONE);
        }
        // Both views get the listener on every bind, but only the view tagged for the current tool
        // type is visible, so a click always finds a model tag.
        holder.penIcon.setOnClickListener(this);
        holder.shapeBackground.setOnClickListener(this);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_select_pen, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Rebuilds from the current tool, brush and fill, for example after setFill, which on its own
     * changes nothing on screen.
     */
    public void reloadModels() {
        loadModels();
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    public void setListener(PenSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the tool and brush and rebuilds the list without notifying the adapter, so the caller
     * still needs to refresh it.
     */
    public void setTool(PaintBottomView.TOOL_TYPE toolType, BrushType brushType) {
        this.brushType = brushType;
        this.toolType = toolType;
        loadModels();
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView shapeIcon;
        ImageView penIcon;

        View shapeBackground;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            penIcon = itemView.findViewById(R.id.iv_pen);
            shapeBackground = itemView.findViewById(R.id.bg_shape);
            shapeIcon = itemView.findViewById(R.id.iv_shape);
            // On phone-sized screens the pen icon gets a 45dp width and a 10dp top margin through
            // new RelativeLayout parameters.
            if (ScreenUtils.isPhoneScreen()) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(45.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, DimenUtils.dpToPx(10.0F), 0, 0);
                penIcon.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Handles clicks from both the pen icon and the shape background, reading the tapped model
     * from the view's tag set during binding.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bg_shape || id == R.id.iv_pen) {
            BrushSelectModel model = (BrushSelectModel) v.getTag();
            brushType = model.getBrushType();
            if (model != null) {
                if (!model.isSelected()) {
                    // The order is: update the selection flags, tell the listener which model was
                    // chosen, rebind all rows, then, for pens only, report the position.
                    updateSelection(model.getBrushType());
                    if (listener != null) {
                        listener.onModelClicked(model);
                    }
                    notifyDataSetChanged();
                    if (models != null && toolType == PaintBottomView.TOOL_TYPE.PEN) {
                        // The tag holds the same instance that was placed in models, so indexOf
                        // normally finds it; the bounds check skips the callback when it returns
                        // -1.
                        int index = models.indexOf(model);
                        if (index >= 0 && index < models.size()) {
                            if (listener != null) {
                                listener.onPositionSelected(index);
                            }
                        }
                    }
                } else {
                    // Tapping the entry that is already selected does not change the selection and
                    // only triggers the reselection callback.
                    if (listener != null) {
                        listener.onBrushReselected(PaintBottomView.TOOL_TYPE.PEN, model.getBrushType());
                    }
                }
            }
        }
    }

    /**
     * Callbacks fired from onClick: onModelClicked and onPositionSelected for a new selection,
     * onBrushReselected for a repeat tap.
     */
    public interface PenSelectListener {
        void onModelClicked(BrushSelectModel model);

        void onPositionSelected(int pos);

        void onBrushReselected(PaintBottomView.TOOL_TYPE type, BrushType brushType);
    }
}
