/*
 * Inflates the bottom bar's layout and links the tool icons, the eyedropper and a horizontal
 * colour list to ToolListener callbacks. The view itself remembers the current tool and colour,
 * and the screen that owns it pushes changes back in through setCurrentToolType and
 * setCurrentColor. The colour adapter puts a fixed first item for the current colour before the
 * base colours from AppSettings, so adapter position p above 0 stands for baseColors index p-1.
 * The pen list is filled from outside through getPadPenRecyclerView, and setIndex tells
 * getSelectView which of its children is the chosen pen.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.model.BaseColorModel;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ScreenUtils;

/**
 * The drawing screen's bottom bar: the pen list (phone screens), the tool icons (pen, eraser,
 * shape), the eyedropper, and the colour row: the current colour first, then the base colours.
 * Tapping a tool switches to it; tapping the current tool again opens its settings.
 */
public class PaintBottomView extends LinearLayout implements View.OnClickListener {

    /**
     * Also decides which of the three icons is marked selected.
     */
    public enum TOOL_TYPE {
        PEN,
        ERASER,
        SHAPE
    }

    /**
     * Every call on the listener is skipped while none is set.
     */
    public interface ToolListener {
        // the current tool was tapped again: show its settings
        void onToolSelected(TOOL_TYPE tool);

        // another tool was chosen
        void onToolTypeChanged(TOOL_TYPE type);

        // a base colour was tapped
        void onPenColorChanged(int color);

        // the current colour was tapped: open the palette
        void onColorPaletteClicked();

        // the eyedropper was tapped
        void onPickColor();

        // the brush key changed (the pen list of another painter's brushes)
        void onMineKeyChanged(int key);

        // the brush changed: redraw the preview stroke
        void drawSampleLine();
    }

    private View penIcon;
    private View eraserIcon;
    private View shapeIcon;
    private RecyclerView padPenRecyclerView;
    private ColorAdapter colorAdapter;
    /**
     * setCurrentColor changes the selected flags on the models in this list, and the adapter reads
     * those flags when it draws the rings.
     */
    private List<BaseColorModel> baseColors;

    private TOOL_TYPE currentToolType = TOOL_TYPE.PEN;
    /**
     * Drawn by adapter position 0; it stays 0 until setCurrentColor is called.
     */
    private int currentColor;
    // which visible item of the pen list is the chosen pen
    private int index;
    private ToolListener toolListener;

    public PaintBottomView(Context context) {
        super(context);
        init(context);
    }

    public PaintBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        // Attaching to this view adds the inflated children here, which is why findViewById works
        // on the next lines.
        LayoutInflater.from(context).inflate(R.layout.view_paint_bottom, this, true);
        padPenRecyclerView = findViewById(R.id.recyclerView_pen);
        penIcon = findViewById(R.id.iv_pencil);
        eraserIcon = findViewById(R.id.iv_eraser);
        shapeIcon = findViewById(R.id.iv_shape);
        View pickColorView = findViewById(R.id.iv_pick_color);
        RecyclerView colorRecyclerView = findViewById(R.id.recyclerView_right);

        int strokeWidth = DimenUtils.dpToPx(2.0f);
        float radius = DimenUtils.dpToPx(8.0f);
        for (View icon : new View[]{penIcon, eraserIcon, shapeIcon}) {
            icon.setBackground(DrawableFactory.createStrokeSelector(context, strokeWidth, radius));
            // Every registered click goes to onClick, which tells the views apart by id.
            icon.setOnClickListener(this);
        }
        pickColorView.setOnClickListener(this);

        // getSelectView checks this visibility before it returns an item of the pen list.
        padPenRecyclerView.setVisibility(ScreenUtils.isPhoneScreen() ? VISIBLE : GONE);

        AppSettings settings = AppSettings.getInstance();
        // Loads the base colours if nothing has loaded them yet, so the adapter has a list to
        // show.
        if (settings.getBaseColors() == null) {
            settings.loadBaseColors();
        }
        baseColors = settings.getBaseColors();
        colorAdapter = new ColorAdapter();
        colorRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        colorRecyclerView.setAdapter(colorAdapter);

        // Marks the pen icon before any tap; the listener is not told, and none is set yet at this
        // point.
        setCurrentToolType(TOOL_TYPE.PEN);
    }

    /**
     * The listener may be set or replaced at any time; clicks that arrive before it is set do
     * nothing except switch the tool icon.
     */
    public void setToolListner(ToolListener listener) {
        this.toolListener = listener;
    }

    public RecyclerView getPadPenRecyclerView() {
        return padPenRecyclerView;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changes only the icons' selected state and never calls the listener; onClick calls this
     * first and then the listener.
     */
    public void setCurrentToolType(TOOL_TYPE type) {
        currentToolType = type;
        penIcon.setSelected(type == TOOL_TYPE.PEN);
        eraserIcon.setSelected(type == TOOL_TYPE.ERASER);
        shapeIcon.setSelected(type == TOOL_TYPE.SHAPE);
    }

    /**
     * Every base colour equal to the given colour is marked and all others are cleared, so a
     * colour outside the list leaves no ring. The full rebind also redraws position 0 with the new
     * colour.
     */
    public void setCurrentColor(int color) {
        currentColor = color;
        for (BaseColorModel model : baseColors) {
            model.setSelected(model.getColor() == color);
        }
        colorAdapter.notifyDataSetChanged();
    }

    /**
     * Compares the whole ARGB value, so the same RGB with a different alpha is not a match.
     */
    public boolean isBaseColor(int color) {
        for (BaseColorModel model : baseColors) {
            if (model.getColor() == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view that stands for the tool: for the pen, the chosen item of the pen list while that
     * list is shown, otherwise the tool icon.
     */
    public View getSelectView(TOOL_TYPE type) {
        switch (type) {
            case ERASER:
                return eraserIcon;
            case SHAPE:
                return shapeIcon;
            case PEN:
            default:
                // The bounds check covers an index outside the children that are laid out, for
                // example before the list is filled or when the chosen item has scrolled away; in
                // those cases the pen icon is returned.
                if (padPenRecyclerView.getVisibility() == VISIBLE
                        && index >= 0 && index < padPenRecyclerView.getChildCount()) {
                    return padPenRecyclerView.getChildAt(index);
                }
                return penIcon;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_pick_color) {
            if (toolListener != null) {
                toolListener.onPickColor();
            }
            return;
        }
        TOOL_TYPE type;
        if (id == R.id.iv_eraser) {
            type = TOOL_TYPE.ERASER;
        } else if (id == R.id.iv_shape) {
            type = TOOL_TYPE.SHAPE;
        } else {
            // Any other id counts as the pen; of the views sent to this method, only the pen icon
            // is left.
            type = TOOL_TYPE.PEN;
        }
        // A second tap on the current tool asks for its settings, and a tap on another tool
        // switches to it.
        if (type == currentToolType) {
            if (toolListener != null) {
                toolListener.onToolSelected(type);
            }
        } else {
            setCurrentToolType(type);
            if (toolListener != null) {
                toolListener.onToolTypeChanged(type);
            }
        }
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorHolder> {

        @NonNull
        @Override
        public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Items are plain Views; a half-space margin on each side adds up to a full space
            // between neighbours.
            int size = getResources().getDimensionPixelSize(R.dimen.color_item_width);
            int margin = getResources().getDimensionPixelSize(R.dimen.recyclerv_item_half_space);
            View view = new View(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            view.setLayoutParams(params);
            return new ColorHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorHolder holder, int position) {
            int size = getResources().getDimensionPixelSize(R.dimen.color_item_width);
            // Theme colours are resolved again on every bind.
            int lineColor = ThemeUtils.resolveContextAttribute(getContext(), R.attr.all_line_gray).data;
            int selectColor = ThemeUtils.resolveContextAttribute(getContext(), R.attr.normal_text_color).data;
            if (position == 0) {
                // the current colour, square, opens the palette
                holder.itemView.setBackground(DrawableFactory.createRoundRectWithStroke(
                        DimenUtils.dpToPx(4.0f), currentColor, DimenUtils.dpToPx(2.0f), selectColor));
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (toolListener != null) {
                            toolListener.onColorPaletteClicked();
                        }
                    }
                });
                return;
            }
            // The shift of one skips the current-colour item at position 0.
            final BaseColorModel model = baseColors.get(position - 1);
            // A selected colour gets a 2dp ring in the text colour; the others get a 1px
            // line-coloured edge.
            int stroke = model.isSelected() ? DimenUtils.dpToPx(2.0f) : 1;
            // A corner radius of half the size turns the base colours into circles, unlike the
            // 4dp-rounded square of the current colour.
            holder.itemView.setBackground(DrawableFactory.createRoundRectWithStroke(size / 2,
                    model.getColor(), stroke, model.isSelected() ? selectColor : lineColor));
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toolListener != null) {
                        // Only reports the colour; the ring moves once the owner calls
                        // setCurrentColor with it.
                        toolListener.onPenColorChanged(model.getColor());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra item for the current colour; with no list, only that item is shown.
            return 1 + (baseColors == null ? 0 : baseColors.size());
        }

        class ColorHolder extends RecyclerView.ViewHolder {
            ColorHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
