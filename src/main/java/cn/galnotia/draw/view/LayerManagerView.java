/*
 * Side panel that lists drawing layers in a RecyclerView, with a fixed canvas background row and
 * add and delete buttons, and turns taps into calls on a LayerManagerEventListener. Views are
 * found and styled in onFinishInflate, so setData must come afterwards to bind the LayerManager,
 * PaintView and DrawInfo; it builds the adapter on the first call and reuses it later. Row taps
 * and drag moves from the adapter arrive as EventBus events, received only while the view is
 * attached to a window. Every list refresh goes through dataSetChangedRunnable, which waits until
 * the RecyclerView is idle.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.activities.PaintActivity;
import cn.galnotia.draw.adapters.CustomTouchHelperCallback;
import cn.galnotia.draw.adapters.LayerIemAdapter;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.DrawableHolder;
import cn.galnotia.draw.event.Dimension;
import cn.galnotia.draw.event.LayerEntry;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ResourceHelper;

import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能描述:图层管理界面
 *
 */
public class LayerManagerView extends FrameLayout implements View.OnClickListener {

    /**
     * Host callbacks for the panel; each call site checks the listener for null first, so events
     * are dropped when none is set.
     */
    public interface LayerManagerEventListener {
        void onViewStateChanged(int newState);//管理界面转移状态


        /**
         * 功能描述: 选中图层事件回调
         */
        void onLayerSelected(Layer layerEntry);

        /**
         * 图层显示状态切换事件回调
         *
         * @param toggled 是否显示
         */
        void onLayerToggled(Layer layerEntry, boolean toggled, boolean isSelected);


        /**
         * 点击图层
         */
        void onLayerClicked(Layer layerEntry, View clickableView);

        /**
         * 新增图层
         */
        void onAddLayerClicked();


        /**
         * 移动图层事件回调
         */
        void onLayerSwapped(int start, int end);

        /**
         * 画布背景点击
         */
        void onCanvasBgClicked();

        /**
         * 画布显隐性按钮点击
         */
        void onBgSwitchToggled(boolean toggled);

        /**
         * 删除图层
         */
        void onDeleteLayerClicked(Layer layer);
    }

    /**
     * Runs the delayed steps: restoring the item animator after setData and refreshing the list
     * after the panel is shown.
     */
    private Handler handler = new Handler();
    private PaintView mPaintView;
    private RecyclerView recyclerview;
    private LayerIemAdapter layerIemAdapter;
    private RecyclerView.ItemAnimator mItemAnimator;
    /**
     * Layer map handed to the adapter as it stands; it is replaced on each setData.
     */
    private SparseArray<Layer> mBottomLayers;
    private ImageView addView;
    private ImageView imageView_deleteLayer;
    private View addViewParent;
    private LayerManagerEventListener layerManagerEventListener;
    private View contentView;
    private DrawInfo mDrawInfo;
    private View canvas_bg;
    private ImageView bg_switch;
    private LayerIemAdapter.ViewHolder canvas_bgVh;
    /**
     * Key of the local user's layer set, copied from the paint view's MINE_KEY in setData.
     */
    private int mCurMpKey = 0;
    private LayerManager layerManager;
    /**
     * Layer the delete button acts on; set from the manager in setData and refreshes, and from
     * each LayerEntry event.
     */
    private Layer mCurLayer;
    /**
     * Edge of a layer preview in pixels; it sets the canvas background row height and bounds the
     * background thumbnail.
     */
    int imgSize = ResourceHelper.getDimensionPixelSize(R.dimen.layer_preview_size);
    private View clickview;

    /**
     * Used to repost dataSetChangedRunnable while the RecyclerView is still busy.
     */
    private Handler uiHandler = new Handler();

    public View getClickview() {
        return clickview;
    }

    public LayerManagerView(@NonNull Context context) {
        super(context);
    }

    public LayerManagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerManagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LayerManagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to the window so the @Subscribe methods get events only while
        // attached; onDetachedFromWindow undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initView must run first because bindListener sets listeners on the views it finds.
        initView(this);
        bindListener();
    }

    private void bindListener() {
        addView.setOnClickListener(this);
        imageView_deleteLayer.setOnClickListener(this);
        canvas_bg.setOnClickListener(this);
        bg_switch.setOnClickListener(this);
    }

    private ItemTouchHelper mItemTouchHelper;

    /**
     * Needs layerIemAdapter to be set, since the callback is built around it, so it is only
     * reached after setData creates the adapter. Attaching again to the same RecyclerView does
     * nothing in ItemTouchHelper, so the repeated calls from showViewState are harmless.
     */
    private void attachItemTouchHelper() {
        if (mItemTouchHelper == null) {
            ItemTouchHelper.Callback callback = new CustomTouchHelperCallback(layerIemAdapter, false);
            mItemTouchHelper = new ItemTouchHelper(callback);
        }
        mItemTouchHelper.attachToRecyclerView(recyclerview);
    }

    public void setLayerManagerEventListener(LayerManagerEventListener layerManagerEventListener) {
        this.layerManagerEventListener = layerManagerEventListener;
    }

    private void initView(View view) {
        recyclerview = view.findViewById(R.id.recyclerview);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout places adapter position 0 at the bottom of the list and later items above
        // it.
        layoutManager.setReverseLayout(true);
        recyclerview.setLayoutManager(layoutManager);
        // Keeps the default animator so setData can remove it for one refresh and put it back.
        mItemAnimator = recyclerview.getItemAnimator();
        addView = view.findViewById(R.id.imageView_addLayer);
        imageView_deleteLayer = view.findViewById(R.id.imageView_deleteLayer);
        addViewParent = view.findViewById(R.id.imageView_addLayer_parent);
        // Shared corner radius for the panel, the add button area and the background row.
        float radius = DensityUtil.dp2px(9.33f);
        {
            //左上圆角
            float[] outerR = new float[]{radius, radius, 0, 0, 0, 0, 0, 0};
            int color = ThemeUtils.resolveContextAttribute(getContext(), R.attr.add_layer_bg_color).data;
            Drawable drawable = DrawableFactory.createRadiiRect(outerR, color);
            addViewParent.setBackground(drawable);
        }
        contentView = findViewById(R.id.content);
        canvas_bg = view.findViewById(R.id.canvas_bg);
        // Runs after contentView and canvas_bg are found; changeSize skips any of them that is
        // still null.
        changeSize();
        clickview = findViewById(R.id.clickview);
        // 设置图层管理view圆角背景
        {
            //左侧圆角
            float[] outerR = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
            int color = ResourceHelper.getColor(R.color.white_transparent_half);
            Drawable drawable = DrawableFactory.createRadiiRect(outerR, color);
            contentView.setBackground(drawable);
        }
        // Wraps the background row in the adapter's ViewHolder so it is styled through the same
        // child views as a layer row.
        canvas_bgVh = new LayerIemAdapter.ViewHolder(canvas_bg);
        bg_switch = canvas_bgVh.visibilityToggle;
        int selectIconColor = ResourceHelper.getColor(R.color.layer_no_select_image_view_color);
        int selectBgColor = ResourceHelper.getColor(R.color.layer_no_select_bg_color);
        bg_switch.setColorFilter(selectIconColor);
        {
            //左下圆角
            float[] outerR = new float[]{0, 0, 0, 0, 0, 0, radius, radius};
            int color = ResourceHelper.getColor(R.color.white);
            Drawable drawable = DrawableFactory.createRadiiRect(outerR, color);
            canvas_bg.setBackground(drawable);
        }
        Drawable visibilityContainerDrawable = DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(12.0f),
                ResourceHelper.getColor(R.color.white), DimenUtils.dpToPx(1.6f), selectBgColor);
        Drawable strokeDrawable = DrawableFactory.createRoundRectWithStroke(DimenUtils.dpToPx(6.67f),
                ResourceHelper.getColor(R.color.transparent), DimenUtils.dpToPx(1.6f), selectBgColor);
        canvas_bgVh.strokeView.setBackground(strokeDrawable);
        canvas_bgVh.visibilityContainer.setBackground(visibilityContainerDrawable);
        // Preview box is imgSize minus dp_6 wide and imgSize tall, with an 8 dp left margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgSize - ResourceHelper.getDimensionPixelSize(R.dimen.dp_6), imgSize);
        layoutParams.setMargins(DimenUtils.dpToPx(8.0f), 0, 0, 0);
        canvas_bgVh.previewContainer.setLayoutParams(layoutParams);
        Drawable errorDrawable = DrawableHolder.errorDrawable;
        if (errorDrawable != null) {
            canvas_bgVh.previewContainer.setBackground(errorDrawable);
        }
    }

    /**
     * Turns on editing, refreshes the list, attaches drag support and reports state 0 to the
     * listener.
     */
    private void showViewState() {
        layerIemAdapter.setEditable(true);
        refreshData();
        attachItemTouchHelper();
        if (layerManagerEventListener != null) {
            layerManagerEventListener.onViewStateChanged(0);
        }
    }

    /**
     * Sets the panel height from screen height within the dp300 to dp600 range, the panel width
     * from a dimen resource, and the background row height to imgSize.
     */
    public void changeSize() {
        if (contentView != null) {
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            int dp300 = DensityUtil.dp2px(300.0f);
            int dp600 = DensityUtil.dp2px(600.0f);
            // Height grows with screenHeight: 40 adds (40 / 20) * 11 = 22 px to the base. The result
            // is then clamped between dp300 and dp600.
            int size = (int) ((CommonHelper.screenHeight / 20f) * 11) + ResourceHelper.getDimensionPixelSize(R.dimen.layer_manager_bgview_height);
            layoutParams.height = size;
            if (size > dp600) {
                layoutParams.height = dp600;
            } else if (size < dp300) {
                layoutParams.height = dp300;
            }
            layoutParams.width = (int) (ResourceHelper.getDimension(R.dimen.layer_manager_view_width));
        }
        if (canvas_bg != null) {
            ViewGroup.LayoutParams layoutParams = canvas_bg.getLayoutParams();
            // Without existing params a fresh MATCH_PARENT width, WRAP_CONTENT height set is made,
            // and its height is overwritten just below.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(-1, -2);
            }
            layoutParams.height = imgSize;
            canvas_bg.setLayoutParams(layoutParams);
        }
    }


    public void setBgColor(int color) {

    }

    /**
     * Returns with nothing changed if the manager, paint view or draw info is null; schoolCount,
     * members, level and the control layer list are accepted but not read here.
     */
    public void setData(LayerManager manager,
                        PaintView paintView,
                        DrawInfo drawInfo,
                        SparseArray<Layer> bottomLayers,
                        int schoolCount,
                        ArrayList<WebSocketDataEntity.Member> members,
                        int level, ArrayList<WebSocketDataEntity.ControlLayerInfo> ControlLayerInfos) {
        if (manager == null || paintView == null || drawInfo == null) {
            return;
        }
        this.mPaintView = paintView;
        this.mCurMpKey = paintView.MINE_KEY;
        this.mBottomLayers = bottomLayers;
        mCurLayer = manager.getCurrentLayer(mCurMpKey);
        this.mDrawInfo = drawInfo;
        this.layerManager = manager;
        ViewGroup.LayoutParams layoutParams = canvas_bgVh.rootView.getLayoutParams();
        layoutParams.height = imgSize;
        // Fits the canvas aspect ratio into an imgSize square; with imgSize 100, a 1000 x 2000
        // canvas gives 50 x 100, and the branch below turns a 2000 x 1000 canvas into 100 x 50.
        int width1 = (int) (manager.getCanvasWidth() * imgSize * 1.0f / manager.getCanvasHeight());
        int height1 = imgSize;
        if (manager.getCanvasWidth() > manager.getCanvasHeight()) {
            width1 = imgSize;
            height1 = (int) (manager.getCanvasHeight() * 1.0f / manager.getCanvasWidth() * imgSize);
        }
        RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(width1, height1);
        // Centers the thumbnail in the box less 6 dp; at 18 px for 6 dp, a 50 x 100 thumbnail gets
        // margins (100 - 50 - 18) / 2 = 16 left and max(-18, 0) / 2 = 0 top.
        imgLayoutParams.setMargins(Math.max(imgSize - width1 - DimenUtils.dpToPx(6.0f), 0) / 2,
                Math.max(imgSize - height1 - DimenUtils.dpToPx(6.0f), 0) / 2, 0, 0);
        canvas_bgVh.layerImage.setLayoutParams(imgLayoutParams);
        Drawable errorDrawable = DrawableHolder.errorDrawable;
        if (errorDrawable != null) {
            canvas_bgVh.previewContainer.setBackground(errorDrawable);
        }
        // Without the autosave builder the background switch and swatch are left untouched.
        DrawModel.DrawData.Builder autoSaveDrawDataBuilder = drawInfo.getAutoSaveDrawDataBuilder();
        if (autoSaveDrawDataBuilder != null) {
            bg_switch.setSelected(!autoSaveDrawDataBuilder.getBgIsHide());
            // The bitmap is made only on the first call or after recycle, so it keeps the first
            // width1 and height1; FIT_XY stretches it to the image view anyway.
            if (bgBitmap == null) {
                bgBitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_4444);
            }
            bgBitmap.eraseColor(autoSaveDrawDataBuilder.getBgColor());
            canvas_bgVh.layerImage.setImageBitmap(bgBitmap);
            canvas_bgVh.layerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // The cast requires the hosting context to be a PaintActivity and throws
        // ClassCastException otherwise.
        PaintActivity mainActivity = (PaintActivity) getContext();
        // First call builds the adapter with stable ids; later calls give the existing adapter the
        // new manager, paint view and layer map, clear its loaded tags and refresh.
        if (layerIemAdapter == null) {
            layerIemAdapter = new LayerIemAdapter(mainActivity, manager, paintView, recyclerview,
                    mCurMpKey, mBottomLayers);
            layerIemAdapter.setHasStableIds(true);
            layerIemAdapter.setPreviewSize(imgSize);
            recyclerview.setAdapter(layerIemAdapter);
            attachItemTouchHelper();

        } else {
            layerIemAdapter.setLayerManager(manager);
            layerIemAdapter.setPaintView(paintView);
            layerIemAdapter.clearLoadedTags();
            layerIemAdapter.setLayerMap(mBottomLayers);
            refreshData();
            // Removes the item animator while the swapped data is shown, then restores it 50 ms
            // later so later changes animate again.
            recyclerview.setItemAnimator(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerview.setItemAnimator(mItemAnimator);
                }
            }, 50);
        }
        // Runs on both paths, so the list is refreshed once more and the listener always hears
        // state 0.
        showViewState();
    }

    /**
     * Clearing the loaded tags first makes the adapter treat its previews as not yet loaded before
     * the refresh.
     */
    public void forceRefreshData() {
        if (layerIemAdapter != null) {
            layerIemAdapter.clearLoadedTags();
        }
        refreshData();
    }

    /**
     * Acts only when the visibility really changes: hiding turns adapter previews off, showing
     * turns them on and schedules a refresh after 100 ms, and either way any scroll is stopped.
     */
    public void hideOrShow(int visible) {
        if (getVisibility() != visible) {
            setVisibility(visible);
            if (visible != View.VISIBLE) {
                if (layerIemAdapter != null) {
                    layerIemAdapter.setPreviewEnabled(false);
                }
            } else {
                if (layerIemAdapter != null) {
                    layerIemAdapter.setPreviewEnabled(true);
                }
                handler.postDelayed(dataSetChangedRunnable, 100);
            }
            if (recyclerview != null) {
                recyclerview.stopScroll();
            }
        }
    }

    /**
     * Rereads the current layer, then calls notifyDataSetChanged only when the RecyclerView is
     * neither computing layout nor scrolling; otherwise it posts itself again and keeps retrying
     * until that holds. layerManager and mPaintView are only reached once the adapter exists,
     * which happens in setData where both are set.
     */
    Runnable dataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {
            if (recyclerview == null || layerIemAdapter == null) {
                return;
            }
            mCurLayer = layerManager.getCurrentLayer(mPaintView.MINE_KEY);
            // Notifying during layout throws in RecyclerView, and during a scroll it would disturb
            // the fling, hence the wait.
            if (!recyclerview.isComputingLayout() && recyclerview.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                layerIemAdapter.notifyDataSetChanged();
            } else {
                uiHandler.post(this);
            }
        }
    };

    /**
     * Runs on the calling thread, so the first attempt is synchronous and only retries are
     * deferred.
     */
    public void refreshData() {
        dataSetChangedRunnable.run();
    }


    @Override
    public void onClick(View v) {
        // Views are told apart by id, so only the ids listed here do anything.
        switch (v.getId()) {
            case R.id.imageView_addLayer:
                if (layerManagerEventListener != null) {
                    layerManagerEventListener.onAddLayerClicked();
                }
                break;
            case R.id.imageView_deleteLayer:
                if (layerManagerEventListener != null) {
                    // Nothing is deleted until a current layer is known from setData, a refresh or
                    // a LayerEntry event.
                    if (mCurLayer != null) {
                        layerManagerEventListener.onDeleteLayerClicked(mCurLayer);
                    }
                }
                break;
            case R.id.canvas_bg:
                if (layerManagerEventListener != null) {
                    layerManagerEventListener.onCanvasBgClicked();
                }
                break;
            case R.id.layerVisible:
                if (layerManagerEventListener != null) {
                    if (mDrawInfo != null && mDrawInfo.getAutoSaveDrawDataBuilder() != null) {
                        // newState is the background's current shown state; the switch is set to
                        // its opposite and the listener receives newState, while the builder
                        // itself is not changed here. For example, a hidden background gives
                        // newState false and a selected switch.
                        boolean newState = !mDrawInfo.getAutoSaveDrawDataBuilder().getBgIsHide();
                        bg_switch.setSelected(!newState);
                        layerManagerEventListener.onBgSwitchToggled(newState);
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * The Dimension event reuses width and height as the start and end positions of a layer move;
     * it is delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwapLayer(Dimension event) {
        if (layerManagerEventListener != null) {
            layerManagerEventListener.onLayerSwapped(event.width, event.height);
        }
    }

    /**
     * Any LayerEntry event makes its layer the delete target, whatever its index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLayerSetting(LayerEntry layerEntry) {
        this.mCurLayer = layerEntry.layer;
        // Index 1 is a tap on a layer row and index 2 is a visibility toggle; other values only
        // update mCurLayer.
        if (layerEntry.index == 1) {
            // Tapping a different layer makes it current, refreshes the list and reports the
            // selection; tapping the current layer instead reports a click with the tapped view.
            if (layerEntry.layer != layerManager.getCurrentLayer(mPaintView.MINE_KEY)) {
                //切换图层
                layerManager.setCurrentLayer(mPaintView.MINE_KEY, layerEntry.layer);
                refreshData();
                if (layerManagerEventListener != null) {
                    layerManagerEventListener.onLayerSelected(layerEntry.layer);
                }
            } else {
                //点击当前图层
                if (layerManagerEventListener != null) {
                    layerManagerEventListener.onLayerClicked(layerEntry.layer, layerEntry.view);
                }
            }
        } else if (layerEntry.index == 2) {
            if (layerManagerEventListener != null) {
                // Passes the requested visibility, which the adapter has already given the layer.
                layerManagerEventListener.onLayerToggled(
                        layerEntry.layer, layerEntry.layer.isVisible(), layerEntry.select);
            }
        }
    }

    /**
     * Solid swatch of the canvas background color, created in setData and released by recycle.
     */
    private Bitmap bgBitmap = null;

    /**
     * Frees the swatch and clears the field so a later setData creates a new bitmap instead of
     * using a recycled one.
     */
    public void recycle() {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

}
