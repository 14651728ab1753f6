/*
 * Shows a full-screen, swipeable preview of the images in the static lists and, in select mode,
 * lets the user tick pages and hands the choice back to the caller. initData reads the launch
 * extras, builds the pager and the thumbnail strip, then runs updateSelection, updatePage and
 * startEnterAnim in that order. The page listener and toggleSelection keep currentIndex,
 * selectedPositions and thumbItems in step by calling the same two update methods. Back, close and
 * photo tap all go through exit, which stores the result first and shrinks the pager back onto the
 * list thumbnail when a ViewData matches the current page.
 */
package cn.galnotia.draw.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.adapters.ImagePreviewAdapter;
import cn.galnotia.draw.adapters.SelImgThumbNailAdapter;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.view.photoview.ImageData;
import cn.galnotia.draw.view.photoview.PhotoViewCallbacks;
import cn.galnotia.draw.view.photoview.RestoreStyle;
import cn.galnotia.draw.view.photoview.ViewData;

import java.util.ArrayList;

/**
 * 全屏图片预览：左右翻页查看 imageList，从列表中缩略图的位置放大进入，关闭时缩回去。
 * 选择模式下每页可勾选，底部显示已选图片的缩略图条，返回时把选择结果交给调用者（请求码 30303）。
 */
public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener, ImagePreviewAdapter.PreviewListener {

    public enum IMAGE_PREVIEW_ANIM_TYPE {
        // 从缩略图的位置放大进入
        SCALE
    }

    public enum ShowType {
        // 每页可勾选，带已选缩略图条和确定按钮
        SELECT
    }

    /**
     * Length in ms of both the enter and the exit animation, shared by the background fade and the
     * pager scale.
     */
    private static final long ANIM_DURATION = 250;

    // 由 ImagePreviewBuilder 在启动前设置，图片太多不便放进 Intent
    public static ArrayList<ViewData> viewDataList;
    public static ArrayList<ImageData> imageList;

    /**
     * Taken from the static fields in initData, so onDestroy can tell by reference whether those
     * fields still hold this screen's lists.
     */
    private ArrayList<ViewData> viewDatas;
    private ArrayList<ImageData> images;
    private RestoreStyle restoreStyle;
    /**
     * Index of the page on screen; moved by the pager listener and read by every update, toggle
     * and animation.
     */
    private int currentIndex;
    /**
     * Upper limit of ticks; the value 1 makes a new tick replace the old one instead of being
     * refused.
     */
    private int maxCount;
    private boolean oriVisible;
    /**
     * Set by the first exit call, so further taps or back presses during the shrink animation do
     * nothing.
     */
    private boolean exiting;
    /**
     * Image indexes in the order they were ticked; this order decides the thumbnail order and the
     * order of both returned lists.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Rebuilt from selectedPositions by updateSelection and returned as the parcelable list; it is
     * reassigned, not edited in place.
     */
    private ArrayList<SelImgThumbNailAdapter.SelImgThumbNailItem> thumbItems;

    private View bgView;
    private ViewPager viewPager;
    private ImageView closeView;
    private ImageView selectView;
    private TextView indicatorText;
    private RecyclerView thumbRecycler;
    private CheckBox oriCheckBox;
    private TextView okButton;

    private SelImgThumbNailAdapter thumbAdapter;

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_image_preview);
    }

    @Override
    protected boolean getFullScreen() {
        // fullScreen
        return getIntent().getBooleanExtra(StringDecoder.decode(""), true);
    }

    @Override
    protected void initView() {
        bgView = findViewById(R.id.view_bg);
        viewPager = findViewById(R.id.viewpager_preview);
        closeView = findViewById(R.id.navigation_back);
        selectView = findViewById(R.id.select_view);
        selectView.setImageDrawable(DrawableFactory.createCheckIconSelector(this));
        indicatorText = findViewById(R.id.indicator_tv);
        thumbRecycler = findViewById(R.id.recyclerview);
        thumbRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        oriCheckBox = findViewById(R.id.ori_cb);
        okButton = findViewById(R.id.okbtn);
    }

    @Override
    protected void bindListener() {
        closeView.setOnClickListener(this);
        selectView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Swiping updates currentIndex, so the tick icon, the counter and the thumbnail highlight
        // follow the page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updatePage();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The static lists are used as they are; images must be set, since updatePage calls
        // images.size().
        images = imageList;
        viewDatas = viewDataList;
        // pageIndex
        currentIndex = intent.getIntExtra(StringDecoder.decode(""), 0);
        // gravity of the page indicator
        int gravity = intent.getIntExtra(StringDecoder.decode(""), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // restoreStyle
        restoreStyle = (RestoreStyle) intent.getSerializableExtra(StringDecoder.decode(""));
        // showClose
        boolean showClose = intent.getBooleanExtra(StringDecoder.decode(""), true);
        // showIndicator
        boolean showIndicator = intent.getBooleanExtra(StringDecoder.decode(""), true);
        // the builder's "initialPosition": the picker passes its maximum count there
        maxCount = intent.getIntExtra(StringDecoder.decode(""), 1);
        // selected indexes
        ArrayList<Integer> selected = intent.getIntegerArrayListExtra(StringDecoder.decode(""));
        // enableZoom: the picker shows the "original" check box
        oriVisible = intent.getBooleanExtra(StringDecoder.decode(""), false);
        // enableDrag: the picker's "original" check state
        boolean oriChecked = intent.getBooleanExtra(StringDecoder.decode(""), false);

        // Copied so that toggling never changes the caller's list; a missing extra means nothing
        // is ticked.
        selectedPositions = selected != null ? new ArrayList<>(selected) : new ArrayList<Integer>();
        thumbItems = new ArrayList<>();

        closeView.setVisibility(showClose ? View.VISIBLE : View.GONE);
        indicatorText.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        ((FrameLayout.LayoutParams) indicatorText.getLayoutParams()).gravity = gravity;
        oriCheckBox.setVisibility(oriVisible ? View.VISIBLE : View.GONE);
        oriCheckBox.setChecked(oriChecked);

        int[] screenSize = ScreenUtils.getScreenSize(this);
        ImagePreviewAdapter previewAdapter = new ImagePreviewAdapter(images, this, currentIndex,
                new PhotoViewCallbacks.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        exit();
                    }
                }, this, screenSize[0], screenSize[1]);
        viewPager.setAdapter(previewAdapter);
        // Jumps without animation so that the enter animation starts on the right page.
        viewPager.setCurrentItem(currentIndex, false);

        thumbAdapter = new SelImgThumbNailAdapter(this, thumbItems, currentIndex, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each thumbnail view carries its item as tag, and item.id is the image index;
                // moving the pager then fires onPageSelected, which refreshes the page.
                SelImgThumbNailAdapter.SelImgThumbNailItem item = (SelImgThumbNailAdapter.SelImgThumbNailItem) v.getTag();
                viewPager.setCurrentItem(item.id);
            }
        });
        thumbRecycler.setAdapter(thumbAdapter);

        // updateSelection must run first, because updatePage looks the current page up in the
        // strip that updateSelection just filled.
        updateSelection();
        updatePage();
        startEnterAnim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_back:
                exit();
                break;
            case R.id.select_view:
                toggleSelection();
                break;
            case R.id.okbtn:
                // OK returns finishNow true and closes at once, without the shrink animation.
                setPreviewResult(true);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 只在关闭时清掉本页用过的列表（重建的页面还要读），后面已经打开的预览可能已换上新的
        if (isFinishing() && imageList == images) {
            imageList = null;
        }
        if (isFinishing() && viewDataList == viewDatas) {
            viewDataList = null;
        }
    }

    // 勾选或取消当前页，单选时直接换成当前页
    private void toggleSelection() {
        // Boxed so that remove(Object) removes the value, not the element at that index: with [5,
        // 2] and currentIndex 2, remove(int) would try index 2 and throw.
        Integer position = currentIndex;
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else if (selectedPositions.size() >= maxCount) {
            if (maxCount == 1) {
                selectedPositions.clear();
                selectedPositions.add(position);
            } else {
                ToastHelper.show(String.format(getString(R.string.max_sel_img), maxCount));
                return;
            }
        } else {
            selectedPositions.add(position);
        }
        updateSelection();
        updatePage();
    }

    // 已选图片的缩略图条和确定按钮上的数量
    private void updateSelection() {
        thumbItems = new ArrayList<>();
        for (Integer position : selectedPositions) {
            // Every stored position must be a valid index into images, including those passed in
            // by the caller.
            ImageData data = images.get(position);
            // 选图页把编辑过的副本路径放在 name 里
            thumbItems.add(new SelImgThumbNailAdapter.SelImgThumbNailItem(data.path, position, data.name));
        }
        thumbAdapter.setItems(thumbItems);
        thumbRecycler.setVisibility(thumbItems.isEmpty() ? View.GONE : View.VISIBLE);
        // The button shows the tick count, e.g. two ticks format sure_with_count with 2.
        okButton.setText(String.format(getString(R.string.sure_with_count), selectedPositions.size()));
    }

    // 当前页的勾选状态、页码和缩略图条的高亮
    private void updatePage() {
        selectView.setSelected(selectedPositions.contains(currentIndex));
        // One-based counter: index 0 of 12 images reads "1/12".
        indicatorText.setText((currentIndex + 1) + "/" + images.size());
        thumbAdapter.setSelectedIndex(currentIndex);
        // Negative when the current page is not ticked, so the strip only scrolls to ticked pages.
        int thumbPosition = thumbAdapter.findPositionById(currentIndex);
        if (thumbPosition >= 0) {
            thumbRecycler.scrollToPosition(thumbPosition);
        }
    }

    private void setPreviewResult(boolean finishNow) {
        Intent data = new Intent();
        // selected positions
        data.putIntegerArrayListExtra(StringDecoder.decode(""), selectedPositions);
        // the chosen images with their edited copies
        data.putParcelableArrayListExtra(StringDecoder.decode(""), thumbItems);
        // finish the picker now
        data.putExtra(StringDecoder.decode(""), finishNow);
        // The "original" flag is only returned when its check box was shown.
        if (oriVisible) {
            data.putExtra(LocalImageActivity.EXTRA_ORI_CHECKED, oriCheckBox.isChecked());
        }
        // Always RESULT_OK, on back and close as well, so ticks changed before leaving still reach
        // the caller.
        setResult(RESULT_OK, data);
    }

    // 返回选择结果后关闭，THUMBNAIL 方式缩回到当前图片在列表中的位置
    private void exit() {
        if (exiting) {
            return;
        }
        exiting = true;
        // Stored before any animation, so finishing later from the end action still returns it.
        setPreviewResult(false);
        ViewData viewData = findViewData(currentIndex);
        // Plain finish when the style is not THUMBNAIL, when the current page has no ViewData, or
        // when the pager has no width yet, since the transform divides by the pager size.
        if (restoreStyle != RestoreStyle.THUMBNAIL || viewData == null || viewPager.getWidth() == 0) {
            finish();
            return;
        }
        float[] transform = getThumbnailTransform(viewData);
        bgView.animate().alpha(0f).setDuration(ANIM_DURATION);
        // Both axes use transform[0], so the image keeps its aspect ratio while it shrinks.
        viewPager.animate().scaleX(transform[0]).scaleY(transform[0])
                .translationX(transform[1]).translationY(transform[2])
                .setDuration(ANIM_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        // Turns off the window transition so no second exit animation plays after
                        // the shrink.
                        overridePendingTransition(0, 0);
                    }
                });
    }

    // 从当前图片在列表中的缩略图位置放大到全屏
    private void startEnterAnim() {
        // No enter animation when the caller gave no ViewData for the starting page.
        final ViewData viewData = findViewData(currentIndex);
        if (viewData == null) {
            return;
        }
        // Waits for layout, because the transform needs the pager's size and screen position.
        viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first, so it runs once, also on the zero-size path.
                viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                if (viewPager.getWidth() == 0 || viewPager.getHeight() == 0) {
                    // Returning true lets the frame draw; with no size the pager just appears
                    // without animation.
                    return true;
                }
                float[] transform = getThumbnailTransform(viewData);
                // Starts at the thumbnail's size and place before the first frame is drawn, then
                // animates back to scale 1 and no offset.
                viewPager.setScaleX(transform[0]);
                viewPager.setScaleY(transform[0]);
                viewPager.setTranslationX(transform[1]);
                viewPager.setTranslationY(transform[2]);
                bgView.setAlpha(0f);
                bgView.animate().alpha(1f).setDuration(ANIM_DURATION);
                viewPager.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                        .setDuration(ANIM_DURATION);
                return true;
            }
        });
    }

    /**
     * Matches on the stored position, not on the list index; null when there is no list or no
     * match.
     */
    private ViewData findViewData(int position) {
        if (viewDatas == null) {
            return null;
        }
        for (ViewData viewData : viewDatas) {
            if (viewData.position == position) {
                return viewData;
            }
        }
        return null;
    }

    /**
     * 把全屏的翻页视图等比缩小并移到缩略图中心，返回 {scale, translationX, translationY}
     */
    private float[] getThumbnailTransform(ViewData viewData) {
        int[] location = new int[2];
        viewPager.getLocationOnScreen(location);
        int width = viewPager.getWidth();
        int height = viewPager.getHeight();
        // The smaller ratio wins so the scaled pager fits inside the thumbnail: a 1080x1920 pager
        // and a 270x270 thumbnail give min(0.25, 0.140625) = 0.140625.
        float scale = Math.min(viewData.targetWidth * 1.0f / width, viewData.targetHeight * 1.0f / height);
        // Offset between centres, because scaling pivots on the view centre by default: thumbnail
        // x 100 width 270 has centre 235, pager x 0 width 1080 has centre 540, so dx is -305.
        float dx = viewData.targetX + viewData.targetWidth / 2f - (location[0] + width / 2f);
        float dy = viewData.targetY + viewData.targetHeight / 2f - (location[1] + height / 2f);
        return new float[]{scale, dx, dy};
    }
}
