/*
 * Shows a pull-to-refresh, paged staggered grid of images fetched from ContentApi.getImageList. It
 * also lets the user pick a local image, which is then handed to CropPicActivity. bindListener
 * wires the refresh layout and calls autoRefresh, so refresh() resets pageNum to 1 and runs
 * loadData; each status-1 response advances pageNum, so load-more asks for the next page. The
 * loading flag is shared between loadData and its callbacks, and a request made while another is
 * in flight is dropped. Picker results come back through onActivityResult and
 * onRequestPermissionsResult and reach onImagePath. Tapping a grid cell loads the full bitmap with
 * Glide and passes it to ImageSaver.saveBitmapAndOpen.
 */
package cn.galnotia.draw.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.api.ContentApi;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.helper.ImageSaver;
import cn.galnotia.draw.enums.NextStepType;
import cn.galnotia.draw.managers.HttpServiceManager;
import cn.galnotia.draw.model.result.MiaoTuListResult;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.GlideUtil;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ImagePicker;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.utils.DialogUtils;
import cn.galnotia.draw.view.decoration.TwoLineItemSpaceDecoration;
import cn.galnotia.draw.view.emptyview.EmptyRecyclerView;
import cn.galnotia.draw.view.emptyview.NoDataAndErrorDataView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own picker callback, EasyPermissions callback and click listener for the two
 * title-bar buttons.
 */
public class MiaoTuActivity extends BaseActivity implements ImagePicker.ImageCallback, EasyPermissions.PermissionCallbacks, View.OnClickListener {
    private SmartRefreshLayout refreshLayout;
    private EmptyRecyclerView recyclerView;
    private NoDataAndErrorDataView noDataView;
    private ImgAdapter adapter;
    /**
     * Page to request next; it is 0 until refresh() sets it to 1, then it grows by one after each
     * status-1 response.
     */
    private int pageNum;
    private String selectedPath;
    /**
     * Built with the activity so it exists before initData configures it and before any result is
     * forwarded to it.
     */
    private ImagePicker picker = new ImagePicker();
    private TextView titleView;
    private View leftButton;
    private View rightButton;
    /**
     * True while a list request is in flight; both callbacks clear it, so a failed request cannot
     * leave the list stuck.
     */
    private boolean loading = false;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MiaoTuActivity.class));
    }

    /**
     * Only acts when the tag is a DataItem, as set in onBindViewHolder; the loading dialog opened
     * here is closed on each of the three exits (ready, failed, GlideException).
     */
    private void onImageClick(View v) {
        if (v.getTag() instanceof MiaoTuListResult.DataItem) {
            showBaseLoadingDialog(false, false, ResourceHelper.getString(R.string.loading));
            MiaoTuListResult.DataItem dataItem = (MiaoTuListResult.DataItem) v.getTag();
            try {
                GlideUtil.withActivity(mActivity)
                        .asBitmap().load(dataItem.getImgUrl()).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                dismissBaseLoadingDialog();
                                if (null != bitmap) {
                                    // 位图归 Glide 的缓存所有，这里不回收
                                    ImageSaver.saveBitmapAndOpen(mActivity, bitmap);
                                } else {
                                    ToastHelper.show(ResourceHelper.getString(R.string.load_fail), ToastHelper.ToastType.ERROR);
                                }


                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                dismissBaseLoadingDialog();
                                ToastHelper.show(ResourceHelper.getString(R.string.load_fail), ToastHelper.ToastType.ERROR);
                            }
                        });
            } catch (GlideUtil.GlideException e) {
                e.printStackTrace();
                dismissBaseLoadingDialog();
            }


        }

    }

    /**
     * The early return drops overlapping calls, so a load-more fired during a refresh does not
     * fetch a page twice.
     */
    private void loadData() {
        if (loading)
            return;
        loading = true;
        Call<MiaoTuListResult> call = HttpServiceManager.getInstance().createApi(ContentApi.class).getImageList(pageNum);
        call.enqueue(new Callback<MiaoTuListResult>() {
            @Override
            public void onFailure(Call<MiaoTuListResult> call, Throwable t) {
                recyclerView.setError();
                refreshLayout.finishLoadmore_2();
                refreshLayout.finishRefresh_2();
                loading = false;
            }

            @Override
            public void onResponse(Call<MiaoTuListResult> call, Response<MiaoTuListResult> response) {
                // Retrofit gives a null body for a non-2xx response; the list is then left alone,
                // but the indicators are still finished below.
                MiaoTuListResult result = response.body();
                if (null != result) {
                    if (result.getStatus() == 1) {

                        // Example: on refresh, page 1 with 20 items replaces the list and pageNum
                        // becomes 2. A later load-more that gets an empty page turns load-more
                        // off.
                        if (pageNum == 1) {//为1时说明是首次加载,如果集合为空则显示空的布局
                            if (result.getData() != null && result.getData().size() != 0) {
                                adapter.setItems(result.getData());
                                adapter.notifyDataSetChanged();
                            } else recyclerView.setEmpty();
                        } else {//不为1时说明是加载更多,如果集合不为空则添加
                            if (result.getData() != null && result.getData().size() > 0) {
                                adapter.addItems(result.getData());
                                adapter.notifyDataSetChanged();
                            } else refreshLayout.setLoadmoreFinished_2(true);
                        }
                        // Runs even when a load-more page came back empty; refresh() resets the
                        // count anyway.
                        pageNum++;
                    } else {
                        // A status other than 1 leaves pageNum unchanged, so the next load asks
                        // for the same page again.
                        ToastHelper.show(result.getMsg(), ToastHelper.ToastType.WARNING);
                    }

                }
                refreshLayout.finishLoadmore_2();
                refreshLayout.finishRefresh_2();
                loading = false;
            }
        });
    }

    /**
     * Turns load-more back on, because loadData turns it off after an empty page.
     */
    private void refresh() {
        pageNum = 1;
        refreshLayout.setLoadmoreFinished_2(false);
        loadData();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only the request whose code equals the CHOOSE_IMAGE ordinal reopens the chooser.
        if (requestCode == NextStepType.CHOOSE_IMAGE.ordinal()) {
            DialogUtils.showHeadChooser(mActivity, picker);
        }
    }

    @Override
    public void onImagePath(String path) {
        selectedPath = path;
        if (TextUtils.isEmpty(path) || !new File(selectedPath).exists()) {
            ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
            return;
        }
        // Cropping happens in CropPicActivity, which is why the picker config sets useCrop to
        // false.
        CropPicActivity.launch(mActivity, selectedPath);
    }

    @Override
    public void onImageFile(File file) {

    }


    @Override
    protected boolean isStatusBarTranslucent() {
        return true;
    }


    @Override
    protected void bindListener() {
        //左侧按钮和右侧按钮点击事件
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener_2(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refresh();
            }
        });
        refreshLayout.setOnLoadmoreListener_2(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                loadData();
            }
        });
        // Called after both listeners are set, so the refresh it triggers reaches refresh() and
        // starts the first page load.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // The picker is limited to a 1080 px width here and to 1920 by 1920 below.
        ImagePicker.CropConfig config = new ImagePicker.CropConfig();
        config.maxWidth = 1080;
        config.fileName = StringDecoder.decode("");
        config.useCrop = false;
        picker.init(this, FileHelper.getImageDir(), ScreenUtils.getSuffixedPackageName(), config);

        picker.setCallback(this);
        picker.setMaxSize(1920, 1920);
    }

    @Override
    protected void initView() {
        //左侧按钮和右侧按钮
        leftButton = findViewById(R.id.iv_left);
        titleView = findViewById(R.id.textView_app_name);
        titleView.setText(ResourceHelper.getString(R.string.miaotu));
        rightButton = findViewById(R.id.iv_right);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView = findViewById(R.id.recyclerView);
        // The same ScreenUtils.getDeviceType value divides the screen width in onBindViewHolder,
        // which keeps the cell widths matched to the column count.
        int spanCount = ScreenUtils.getDeviceType(mActivity);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new TwoLineItemSpaceDecoration());
        noDataView = findViewById(R.id.view_no_data);

        noDataView.setNoDataTips(StringDecoder.decode(""));
        // The adapter is created here, so initView must run before any loadData response arrives.
        recyclerView.setAdapter(adapter = new ImgAdapter());
        recyclerView.setEmptyView(noDataView);
        recyclerView.setBackgroundColor(ThemeUtils.resolveContextAttribute(mActivity, R.attr.bg_color).data);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that gallery or camera results reach onImagePath through the picker.
        picker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_miao_tu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:

                DialogUtils.showHeadChooser(mActivity, picker);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded to the picker and to EasyPermissions; EasyPermissions then calls
        // onPermissionsGranted or onPermissionsDenied.
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * items is null until the first setItems or addItems call, and getItemCount reports 0 for that
     * state.
     */
    public class ImgAdapter extends RecyclerView.Adapter<ImgAdapter.ImgViewHolder> {
        private List<MiaoTuListResult.DataItem> items;
        RequestOptions options = new RequestOptions().fitCenter().error(R.drawable.ic_img_load_error);

        /**
         * Keeps the given list itself, so a later addItems appends into the list that the first
         * page's response returned.
         */
        public void setItems(List<MiaoTuListResult.DataItem> items) {
            this.items = items;

        }

        public void addItems(List<MiaoTuListResult.DataItem> items) {
            if (this.items == null)
                this.items = new ArrayList<>();
            this.items.addAll(items);
        }


        @NonNull
        @Override
        public ImgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.item_miaotu, parent, false);
            return new ImgViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ImgViewHolder holder, int position) {
            MiaoTuListResult.DataItem item = items.get(position);

            try {
                GlideUtil.withActivity(mActivity).load(item.getImgUrl()).apply(options).into(holder.image);
            } catch (GlideUtil.GlideException e) {
                e.printStackTrace();
            }

            // onImageClick reads this tag to know which item's imgUrl to load at full size.
            holder.image.setTag(items.get(position));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClick(v);
                }
            });
            // The height is set from the column width and the item's aspect ratio. Example:
            // screenWidth 1080, half space 8, two columns gives (1080 - 48) / 2 - 15 = 501. An
            // 800x1200 image then gives 501 * 1.5 = 751 after truncation.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            int itemWidth = (CommonHelper.screenWidth - mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.recyclerv_item_half_space) * 6) / ScreenUtils
                    .getDeviceType(mActivity) - 15;

            // When the width or height is not positive, the cell stays square, using the column
            // width as its height.
            if (item.getHeight() > 0 && item.getWidth() > 0)
                itemWidth = (int) (itemWidth * (item.getHeight() * 1.0f / item.getWidth()));
            params.height = itemWidth;

        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Holds only the ImageView that onBindViewHolder loads into and tags.
         */
        public class ImgViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public ImgViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.iv_img);
            }
        }
    }
}
