/*
 * Shows the layers of one group, or of a given sparse array when the group is -1, as RecyclerView
 * rows with a scaled preview, selection outlines and a visibility toggle. Binding a row queues a
 * LayerPreviewLoader on the PaintView. The loader reads the layer's pixels and posts a
 * LayerPreviewApplier back through this adapter's handler to draw them. Both check the row's
 * tagsview tag and previewEnabled, so stale or disabled work is dropped. Drag callbacks reorder
 * the group list as onItemMove is called, and onDragStart posts the first source and last target
 * as a Dimension event. Row and toggle clicks become LayerEntry events on the EventBus.
 */
package cn.galnotia.draw.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.callback.TouchCallback;
import cn.galnotia.draw.event.Dimension;
import cn.galnotia.draw.event.LayerEntry;
import cn.galnotia.draw.R;
import cn.galnotia.draw.common.DrawableHolder;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.view.paint.LayerImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LayerIemAdapter extends RecyclerView.Adapter<LayerIemAdapter.ViewHolder> implements View.OnClickListener, TouchCallback {
    private PaintView paintView;
    private LayerManager layerManager;
    private Activity activity;
    private boolean editable;
    /**
     * Read by LayerPreviewLoader and LayerPreviewApplier, which abandon their work when it is
     * false.
     */
    boolean previewEnabled;
    private int layerGroup;
    /**
     * Rows are read from here only when layerGroup is -1; otherwise they come from layerManager by
     * group.
     */
    private SparseArray<Layer> layerMap;
    /**
     * Row whose foreground carries the tint set in onItemClear; kept so that the next highlight or
     * a drag start can clear it.
     */
    ViewHolder selectedHolder;

    /**
     * Drag tracking: dragFromPosition is the source of the first move in a run and dragToPosition
     * the latest target; both are -1 between runs.
     */
    private boolean dragging = false;
    private int dragFromPosition = -1;
    private int dragToPosition = -1;


    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * adapter; preview results and refreshTask retries run there.
     */
    Handler handler;
    /**
     * Edge in pixels of the square a preview is fitted into. It is zero until setPreviewSize is
     * called, which gives 0x0 previews that the applier skips.
     */
    private int previewSize;
    private RecyclerView recyclerView;

    private int strokeWidth = DimenUtils.dpToPx(1.6f);
    private int whiteColor;
    private int transparentColor;
    private int cornerRadius = DimenUtils.dpToPx(12);
    private int smallCornerRadius = DimenUtils.dpToPx(6.67f);


    public LayerIemAdapter(Activity activity, LayerManager layerManager, PaintView paintView, RecyclerView recyclerView, int layerGroup, SparseArray<Layer> layers) {
        handler = new Handler();
        whiteColor = ResourceHelper.getColor(R.color.white);
        transparentColor = ResourceHelper.getColor(R.color.transparent);
        this.activity = activity;
        this.layerManager = layerManager;
        this.paintView = paintView;
        this.recyclerView = recyclerView;
        // Holds the ids of layers whose preview has been queued at least once; see
        // onBindViewHolder.
        loadedTags = new ArrayList<>();
        previewEnabled = true;
        this.layerGroup = layerGroup;
        this.layerMap = layers;
    }

    private boolean isEditable() {
        return editable;
    }

    /**
     * A group of -1 means rows are read from layerMap by index instead of from layerManager.
     */
    private boolean isSparseSource() {
        return layerGroup == -1;
    }

    /**
     * Goes through refreshTask so that the full rebind waits for an idle RecyclerView that is not
     * computing layout.
     */
    private void refreshLayout() {
        refreshTask.run();
    }


    /**
     * Moves the tint to the given holder only when position is 2; other values leave the highlight
     * unchanged. The previous holder is reset to transparent first, so at most one row is tinted.
     */
    @Override
    public void onItemClear(RecyclerView.ViewHolder myViewHolder, int position) {
        if (myViewHolder != null) {
            ViewHolder holder = (ViewHolder) myViewHolder;
            if (position == 2) {
                if (selectedHolder != null) {
                    selectedHolder.foreground.setBackgroundColor(0);
                }
                selectedHolder = holder;
                // 0x21000000 is black at alpha 0x21, a light dark tint over the row.
                holder.foreground.setBackgroundColor(0x21000000);
            }
        }
    }

    /**
     * Ends a drag run: clears the tint, posts the first source and last target of the moves since
     * the previous call as a Dimension event, then resets both to -1 so the next onItemMove starts
     * a new run, and schedules a full rebind. With no move in between, the event carries -1 and
     * -1.
     */
    @Override
    public void onDragStart() {
        if (selectedHolder != null) {
            selectedHolder.foreground.setBackgroundColor(0);
        }
        dragging = false;
        EventBus.getDefault().post(new Dimension(dragFromPosition, dragToPosition));
        dragFromPosition = dragToPosition = -1;
        refreshLayout();
    }


    /**
     * Moves one layer within the list returned by getLayersByGroup. The layers in between shift
     * one step toward fromPosition, and the moved layer is stored at toPosition. Example:
     * [A,B,C,D] moved from 1 to 3 takes B, shifts C and D down to 1 and 2, and stores B at 3,
     * giving [A,C,D,B]. Only the first call of a run records dragFromPosition.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if(!dragging) {
            dragging = true;
            dragFromPosition = fromPosition;
        }
        dragToPosition = toPosition;
        ArrayList<Layer> layers = layerManager.getLayersByGroup(layerGroup);
        Layer layer = layers.get(fromPosition);
        if(fromPosition < toPosition)
            for(int i=fromPosition + 1;i <= toPosition;i++) {
                layers.set(i - 1, layers.get(i));
            }
        else
            for(int i=fromPosition - 1;i >= toPosition;i--) {
                layers.set(i + 1, layers.get(i));
            }
        layers.set(toPosition, layer);
        // Animates just the moved row; the full rebind waits for onDragStart.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }


    /**
     * Caches the row's subviews; foreground starts transparent so that only the highlighted row
     * shows a tint.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView foreground;
        public LayerImageView layerImage;
        public View previewContainer;
        public View strokeView;
        public ImageView visibilityToggle;
        public RelativeLayout visibilityContainer;

        public ViewHolder(View root) {
            super(root);
            rootView = root;
            foreground = root.findViewById(R.id.layer_foreg);
            foreground.setBackgroundColor(0);
            previewContainer = root.findViewById(R.id.layerImg_view);
            strokeView = root.findViewById(R.id.stroke_view);
            layerImage = root.findViewById(R.id.layerImg);
            visibilityToggle = root.findViewById(R.id.layerVisible);
            visibilityContainer = root.findViewById(R.id.layerVisible_view);
        }
    }

    private ArrayList<String> loadedTags;

    /**
     * Clearing lets the next bind of each layer queue a fresh preview, even when its row already
     * shows that layer.
     */
    public void clearLoadedTags() {
        loadedTags.clear();
    }


    /**
     * Picks the layer by index (valueAt for the sparse source, so in layerMap's ascending key
     * order) and styles the row. The current layer for MINE_KEY gets the select colour on its
     * outlines and toggle; other layers get the unselected colours.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Layer layer;
        if (isSparseSource()) {
            layer = layerMap.valueAt(position);
        } else {
            layer = layerManager.getLayer(layerGroup, position);
        }
        // A null layer leaves the recycled row showing whatever it was last bound to.
        if (layer != null) {
            Drawable previewBackground, imageBackground;
            boolean isSelected = (layer == layerManager.getCurrentLayer(paintView.MINE_KEY));
            if (isSelected) {
                int previewColor = ResourceHelper.getColor(R.color.layer_select_color);
                //判断当前图层是否选中
                holder.visibilityToggle.setColorFilter(previewColor);
                imageBackground = DrawableFactory.createRoundRectWithStroke(cornerRadius, whiteColor, strokeWidth, previewColor);
                previewBackground = DrawableFactory.createRoundRectWithStroke(smallCornerRadius, transparentColor, strokeWidth, previewColor);
            } else {
                int strokeColor = ResourceHelper.getColor(R.color.layer_no_select_image_view_color);
                int backgroundColor = ResourceHelper.getColor(R.color.layer_no_select_bg_color);
                holder.visibilityToggle.setColorFilter(strokeColor);
                //创建未选中状态
                imageBackground = DrawableFactory.createRoundRectWithStroke(cornerRadius, whiteColor, strokeWidth, backgroundColor);
                previewBackground = DrawableFactory.createRoundRectWithStroke(smallCornerRadius, transparentColor, strokeWidth, backgroundColor);
            }
            //设置当前图层是否显示的状态
            holder.visibilityToggle.setSelected(layer.isVisible());
            int layerWidth, layerHeight;
            int imageWidth = layerManager.getCanvasWidth();
            int imageHeight = layerManager.getCanvasHeight();
            //创建预览图层的大小
            layerHeight = previewSize;
            // Fits the canvas aspect ratio into previewSize: portrait or square canvases keep the
            // full height, landscape ones the full width. Example with previewSize 100: a
            // 1080x1920 canvas gives 56x100, and a 1920x1080 canvas gives 100x56 (56.25
            // truncated).
            layerWidth = (int) (imageWidth * layerHeight * 1.0F / imageHeight);
            if (imageWidth > imageHeight) {
                layerWidth = previewSize;
                layerHeight = (int) (imageHeight * 1.0F / imageWidth * previewSize);
            }
            //创建预览图层的开始的位置
            RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(layerWidth, layerHeight);
            // Centres the preview in previewSize less a 6dp inset; the max with 0 stops the margin
            // going negative when the preview fills the box.
            layerParams.setMargins(
                Math.max(previewSize - layerWidth - DimenUtils.dpToPx(6), 0) / 2,
                Math.max(previewSize - layerHeight - DimenUtils.dpToPx(6), 0) / 2, 0, 0);
            holder.layerImage.setLayoutParams(layerParams);

            int resId = R.dimen.layer_preview_size;
            // 创建当前图片容器的大小
            int newWidth = ResourceHelper.getDimensionPixelSize(resId) - ResourceHelper.getDimensionPixelSize(R.dimen.dp_6);
            int newHeight = ResourceHelper.getDimensionPixelSize(resId);
            //预览图片容器的开始位置
            RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(newWidth ,newHeight);
            previewParams.setMargins(DimenUtils.dpToPx(8), 0, 0, 0);
            holder.previewContainer.setLayoutParams(previewParams);
            // errorDrawable is applied only when set; otherwise the container keeps its current
            // background.
            if (DrawableHolder.errorDrawable != null)
                holder.previewContainer.setBackground(DrawableHolder.errorDrawable);
            holder.strokeView.setBackground(previewBackground);
            holder.visibilityContainer.setBackground(imageBackground);
            // Rebinds every row when a touch on the row lifts; returning false does not consume
            // the event, so the row's click listener still receives it.
            holder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = MotionEventCompat.getActionMasked(event);
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                        {
                            notifyDataSetChanged();
                            break;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            });
            // The tagsview tag holds the id of the layer this holder last queued a preview for. A
            // preview is queued when the holder now shows another layer, or when the layer id is
            // not yet in loadedTags. A holder rebound to the same already-loaded layer keeps its
            // bitmap, and with previews disabled nothing is queued and the tag is left as it was.
            boolean preloaded = false;
            if (loadedTags.contains(layer.getId()))
                preloaded = true;
            if (!layer.getId().equals(holder.rootView.getTag(R.id.tagsview)) || !preloaded) {
                if (previewEnabled) {
                    // The tag is set before queueing so that the loader and applier can see that
                    // the holder has since been rebound and drop their result.
                    holder.rootView.setTag(R.id.tagsview, layer.getId());
                    if (!preloaded)
                        loadedTags.add(layer.getId());
                    //创建预览队列
                    paintView.queueEvent(new LayerPreviewLoader(this, layer, holder, layerWidth, layerHeight));
                }
            }
            // The plain tag holds the Layer for onClick, separate from the keyed tagsview tag used
            // for previews.
            holder.rootView.setOnClickListener(this);
            holder.rootView.setTag(layer);
            holder.visibilityToggle.setOnClickListener(this);
            holder.visibilityToggle.setTag(layer);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row height is fixed at layer_preview_size; width wraps content.
        View v = LayoutInflater.from(activity).inflate(R.layout.item_layer, parent, false);
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ResourceHelper.getDimensionPixelSize(R.dimen.layer_preview_size)));
        return new ViewHolder(v);
    }

    public void setPaintView(PaintView paintView) {
        this.paintView = paintView;
    }

    public void setLayerMap(SparseArray<Layer> layerMap) {
        this.layerMap = layerMap;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setLayerManager(LayerManager layerManager) {
        this.layerManager = layerManager;
    }

    public void setPreviewSize(int previewSize) {
        this.previewSize = previewSize;
    }

    /**
     * Turning previews off also makes pending loaders and appliers return without drawing.
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    // Retries until the list is idle and not computing layout
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // RecyclerView throws IllegalStateException when notified while computing layout.
            // Reposting to the end of the handler's queue lets the pending layout or scroll finish
            // first.
            if (!recyclerView.isComputingLayout() && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                notifyDataSetChanged();
            } else {
                handler.post(this);
            }
        }
    };

    /**
     * With no manager there are no rows, even in sparse mode.
     */
    @Override
    public int getItemCount() {
        if (layerManager == null)
            return 0;
        if (!isSparseSource())
            return layerManager.getLayersByGroup(layerGroup).size();
        return layerMap.size();
    }

    /**
     * Derives the id from the hashCode of the layer id, so the id follows the layer through moves;
     * two ids with equal hashes give equal item ids. Positions out of range fall back to
     * RecyclerView's default.
     */
    @Override
    public long getItemId(int position) {
        if (!isSparseSource()) {
            ArrayList<Layer> layers = layerManager.getLayersByGroup(layerGroup);
            if (position < layers.size())
                return layers.get(position).getId().hashCode();
        } else {
            if (position < layerMap.size())
                return layerMap.valueAt(position).getId().hashCode();
        }
        return super.getItemId(position);
    }

    /**
     * Both listeners read the Layer stored as the plain tag in onBindViewHolder. The visibility
     * toggle works when editable or in sparse mode: it flips and shows the new state, then posts
     * LayerEntry 2 with the sparse flag. A row click posts LayerEntry 1, and only when editable.
     */
    @Override
    public void onClick(View view) {
        Layer layer = (Layer) view.getTag();
        switch (view.getId()) {
            case R.id.layerVisible: {
                if (isEditable() || isSparseSource()) {
                    ImageView visibilityToggle = (ImageView) view;
                    boolean newState = !layer.isVisible();
                    //刷新图层的状态
                    layer.setVisible(newState);
                    visibilityToggle.setSelected(newState);
                    EventBus.getDefault().post(new LayerEntry(2, layer, view, isSparseSource()));
                }
                break;
            }
            case R.id.item_layer: {
                if (isEditable())
                    EventBus.getDefault().post(new LayerEntry(1, layer, view));
                break;
            }
            default:
                break;
        }
    }
}
