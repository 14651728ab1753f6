/*
 * Lets the user pick one or several local images from a grid grouped by album folder, or take a
 * new photo with the camera, and returns the chosen file paths to the caller. initData reads the
 * launch options, wires the adapters to the ImageFolderLoader callbacks and starts the folder scan
 * once the runtime permission is granted. Album and camera choices arrive as EventBus events, and
 * the full-screen preview comes back through onActivityResult with updated selections and edits.
 * Every exit path goes through handleResult, which builds the result Intent, records the returned
 * paths in selectedPaths and calls finish. finish then deletes cached files that were not
 * returned.
 */
package cn.galnotia.draw.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.adapters.AlbumAdapter;
import cn.galnotia.draw.adapters.LocalImageAdapter;
import cn.galnotia.draw.adapters.SelImgThumbNailAdapter;
import cn.galnotia.draw.event.FolderSelectEvent;
import cn.galnotia.draw.event.MarkerEvent;
import cn.galnotia.draw.model.ImageFolder;
import cn.galnotia.draw.model.ImageInfo;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.ImageUtils;
import cn.galnotia.draw.utils.ImageFolderLoader;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.view.photoview.ImageData;
import cn.galnotia.draw.view.photoview.ImagePreviewBuilder;
import cn.galnotia.draw.view.photoview.RestoreStyle;
import cn.galnotia.draw.view.photoview.ViewData;

import com.vondear.rxtools.RxFileTool;
import com.vondear.rxtools.RxPermissionsTool;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalImageActivity extends BaseActivity implements View.OnClickListener, ImageFolderLoader.FolderLoadCallback {

    /**
     * Intent extra keys: the first three configure the picker in initData, and the two result keys
     * carry the chosen path or paths back in handleResult.
     */
    public static final String EXTRA_SELECT_TYPE = StringDecoder.decode("");
    public static final String EXTRA_MAX_COUNT = StringDecoder.decode("");
    public static final String EXTRA_SHOW_CAMERA = StringDecoder.decode("");
    public static final String EXTRA_RESULT_PATH = StringDecoder.decode("");
    public static final String EXTRA_RESULT_PATHS = StringDecoder.decode("");

    /**
     * Read from the preview screen's result and also written into this screen's own result
     * whenever oriVisible is true.
     */
    public static final String EXTRA_ORI_CHECKED = StringDecoder.decode("");
    public static final String EXTRA_SHOW_ORI = StringDecoder.decode("");

    private int selectType = 1;
    private int maxCount = 1;
    private boolean cameraEnabled = true;
    /**
     * Paths handed back to the caller; finish also uses it to decide which cached files to keep.
     */
    private ArrayList<String> selectedPaths;

    private ImageView upArrow;
    private TextView titleText;
    private LinearLayout titleLayout;
    private View backView;
    private CardView albumParent;
    private RecyclerView albumRecycler;
    private RecyclerView imageRecycler;
    private TextView okButton;
    private TextView previewText;
    private CheckBox oriCheckBox;

    private AlbumAdapter albumAdapter;
    private LocalImageAdapter imageAdapter;
    private ImageFolderLoader localImagePresenter;
    private List<ImageFolder> folders;
    private ImageFolder currentFolder;

    /**
     * Set by cameraRunnable before the capture starts and read again in onActivityResult for
     * request 101, so it must hold the same path across the two calls.
     */
    private String photoPath;
    private Uri photoUri;

    /**
     * Assigned in initView and passed to the adapter in initData, so initView has to run before
     * initData, which also uses the views found there.
     */
    private int gridSpacing;
    private boolean oriVisible;

    public LocalImageActivity() {
        selectedPaths = new ArrayList<>();
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_local_image);
    }

    @Override
    public void initData(Bundle arg0) {
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_SELECT_TYPE)) {
            selectType = intent.getIntExtra(EXTRA_SELECT_TYPE, 1);
        }
        cameraEnabled = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1);

        oriVisible = intent.getBooleanExtra(EXTRA_SHOW_ORI, false);
        // The original-image checkbox only appears when the caller asks for it; its state is
        // returned only in that case.
        oriCheckBox.setVisibility(oriVisible ? View.VISIBLE : View.GONE);

        // The loader reports back through onFoldersLoaded and onFolderImagesLoaded on this
        // activity.
        localImagePresenter = new ImageFolderLoader(this, cameraEnabled);
        localImagePresenter.setCallback(this);
        imageAdapter = new LocalImageAdapter(this, gridSpacing, maxCount);
        imageAdapter.setSelectListener(new LocalImageAdapter.ImageSelectListener() {
            @Override
            public void onItemClicked(int position) {
                openPreview(position);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                // Keeps the confirm label, preview label and preview colour in step with the
                // adapter's selection count; at zero, preview is disabled and shows no count.
                okButton.setText(String.format(getString(R.string.sure_with_count), count));
                previewText.setEnabled(count > 0);
                previewText.setText(count > 0 ? getString(R.string.preview) + StringDecoder.decode("") + count + StringDecoder.decode("") : getString(R.string.preview));
                previewText.setTextColor(ThemeUtils.resolveContextAttribute(LocalImageActivity.this, count > 0 ? R.attr.item_text_color : R.attr.time_text_color).data);
            }
        });

        imageAdapter.setHasStableIds(true);
        imageRecycler.setAdapter(imageAdapter);
        albumAdapter = new AlbumAdapter();
        albumAdapter.attach(this);
        albumRecycler.setAdapter(albumAdapter);

        // The album list stays hidden until the title bar is tapped.
        albumParent.setVisibility(View.GONE);

        RxPermissionsTool.Builder permissionsHelper = RxPermissionsTool.with(this);
        permissionsHelper.addPermission(StringDecoder.decode(""));
        // Scan right away when no permission is missing
        if (permissionsHelper.initPermission(2).size() == 0) {
            localImagePresenter.startScanFolders();
        }
    }

    @Override
    public void bindListener() {
        backView.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);
        previewText.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 comes from showCamera and code 2 from initData; a denial only shows an error
        // toast and leaves the screen open.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraRunnable.run();
            } else {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                localImagePresenter.startScanFolders();
            } else {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    Runnable cameraRunnable = new Runnable() {
        @Override
        public void run() {
            Intent cameraIntent = new Intent(StringDecoder.decode(""));
            photoPath = createPhotoPath();
            File cameraFile = new File(photoPath);
            // Before Android N a plain file URI is passed to the camera; from N on, a FileProvider
            // content URI is used, with the authority from ScreenUtils.getSuffixedPackageName().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(cameraFile);
            } else {
                photoUri = FileProvider.getUriForFile(LocalImageActivity.this, ScreenUtils.getSuffixedPackageName(), cameraFile);
            }
            cameraIntent.putExtra(StringDecoder.decode(""), photoUri);
            // Request 101 is handled in onActivityResult, which checks that the file at photoPath
            // exists before returning it.
            startActivityForResult(cameraIntent, 101);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Remove cached files that were not picked
        if (!selectedPaths.isEmpty()) {
            File[] cropFiles = new File(FileHelper.getDirPath(2)).listFiles();
            if (cropFiles != null) {
                for (File cropFile : cropFiles) {
                    if (!selectedPaths.contains(cropFile.getPath())) {
                        RxFileTool.deleteFile(cropFile);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or preview results are ignored, so the current selection stays as it
        // was.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 101) {
            if (new File(photoPath).exists()) {
                ArrayList<ImageInfo> infos = new ArrayList<>();
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.path = photoPath;
                infos.add(imageInfo);
                handleResult(infos);
            } else {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
            }
        } else if (requestCode == 30303) {
            // Result of the preview screen started by openPreview: selected positions, per-image
            // edited paths and whether the user chose to finish there.
            ArrayList<Integer> selectedIds = data.getIntegerArrayListExtra(StringDecoder.decode(""));
            ArrayList<SelImgThumbNailAdapter.SelImgThumbNailItem> editItems = data.getParcelableArrayListExtra(StringDecoder.decode(""));
            boolean isFinish = data.getBooleanExtra(StringDecoder.decode(""), false);
            if (oriVisible) {
                boolean oriChecked = data.getBooleanExtra(EXTRA_ORI_CHECKED, false);
                oriCheckBox.setChecked(oriChecked);
            }
            // Each item's id indexes into the current folder's images; ids at or past the end are
            // skipped, so a folder that changed size cannot cause an out-of-range access.
            if (editItems != null && currentFolder != null && currentFolder.getDatas() != null) {
                ArrayList<ImageInfo> image = currentFolder.getDatas();
                for (SelImgThumbNailAdapter.SelImgThumbNailItem item : editItems) {
                    if (image.size() > item.id) {
                        image.get(item.id).editPath = item.overridePath;
                    }
                }
            }
            if (imageAdapter != null) {
                imageAdapter.setSelectedPositions(selectedIds);
                // When the preview asked to finish, the returned selection goes straight to
                // handleResult; otherwise only the grid is redrawn.
                if (!isFinish) {
                    imageAdapter.notifyDataSetChanged();
                } else {
                    handleResult(imageAdapter.getSelectedImages());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_back:
                finish();
                break;
            case R.id.ly_title:
                // Tapping the title toggles the album panel, and the arrow icon follows the new
                // state.
                if (albumParent.getVisibility() == View.VISIBLE) {
                    albumParent.setVisibility(View.GONE);
                    upArrow.setImageResource(R.drawable.icon_arrow_down);
                } else {
                    albumParent.setVisibility(View.VISIBLE);
                    upArrow.setImageResource(R.drawable.icon_arrow_up);
                }
                break;
            case R.id.okbtn:
                handleResult(imageAdapter.getSelectedImages());
                break;
            case R.id.preview_tv:
                onPreviewClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void initView() {
        titleText = findViewById(R.id.navigation_title);
        upArrow = findViewById(R.id.img_up);
        titleLayout = findViewById(R.id.ly_title);
        gridSpacing = DimenUtils.dpToPx(3.0F);
        imageRecycler = findViewById(R.id.recyclerview_image);
        imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        // Even spacing between grid cells, full spacing on the outer top and bottom rows
        imageRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Inner edges get half the spacing on each side, so two neighbours add up to one
                // full gap, while outer columns get none. Example: with 10 items and gridSpacing
                // 8, position 4 is column 1, row 1; it gets left 4, right 4, top 4, and bottom 4
                // because the last row is (10-1)/3 = 3.
                int position = parent.getChildAdapterPosition(view);
                int totalColumn = parent.getAdapter().getItemCount();
                int column = position % 3;
                if (column == 0) {
                    outRect.left = 0;
                } else {
                    outRect.left = gridSpacing / 2;
                }
                if (column == 2) {
                    outRect.right = 0;
                } else {
                    outRect.right = gridSpacing / 2;
                }
                int row = position / 3;
                if (row == 0) {
                    outRect.top = gridSpacing;
                } else {
                    outRect.top = gridSpacing / 2;
                }
                // Only cells in the last row get the full bottom gap, matching the full top gap of
                // row 0.
                if (row == ((totalColumn - 1) / 3)) {
                    outRect.bottom = gridSpacing;
                } else {
                    outRect.bottom = gridSpacing / 2;
                }
            }
        });
        albumRecycler = findViewById(R.id.recyclerview_album);
        albumRecycler.setLayoutManager(new LinearLayoutManager(this));

        HorizontalDividerItemDecoration dividerItemDecoration =
                new HorizontalDividerItemDecoration.Builder(this)
                .color(ThemeUtils.resolveContextAttribute(this, R.attr.all_line_gray).data)
                .sizeResId(R.dimen.divider)
                .build();
        albumRecycler.addItemDecoration(dividerItemDecoration);

        albumParent = findViewById(R.id.recyclerview_album_parent);
        backView = findViewById(R.id.navigation_back);
        okButton = findViewById(R.id.okbtn);
        okButton.setText(String.format(getString(R.string.sure_with_count), 0));
        previewText = findViewById(R.id.preview_tv);
        previewText.setEnabled(false);

        oriCheckBox = findViewById(R.id.ori_cb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Single-pick and multi-pick follow different rules; in both, an edited path wins over the
     * original path.
     */
    private void handleResult(final ArrayList<ImageInfo> datas) {
        if (datas != null && datas.size() > 0) {
            // With maxCount 1, only the first entry counts; a selectType other than 1 or 2 returns
            // nothing and leaves the screen open.
            if (maxCount == 1) {
                ImageInfo image = datas.get(0);
                if (image != null) {
                    String path = image.editPath != null ? image.editPath : image.path;
                    // Type 1 returns the path without checking it, while type 2 first requires
                    // readable positive image dimensions and shows a toast otherwise.
                    if (selectType == 1) {
                        selectedPaths.add(path);
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_PATH, path));
                        finish();
                    } else if (selectType == 2) {
                        int[] bounds = ImageUtils.getImageSize(path);
                        if (bounds[0] > 0 && bounds[1] > 0) {
                            selectedPaths.add(path);
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_RESULT_PATH, path);
                            if (oriVisible) {
                                intent.putExtra(EXTRA_ORI_CHECKED, oriCheckBox.isChecked());
                            }
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            ToastHelper.showRes(R.string.pic_can_not_find, ToastHelper.ToastType.ERROR);
                        }
                    }
                }
            } else {
                // In multi-pick mode, images whose dimensions cannot be read are silently dropped,
                // and a result is still returned even if all are dropped.
                for (ImageInfo info : datas) {
                    String path = info.editPath != null ? info.editPath : info.path;
                    int[] bounds = ImageUtils.getImageSize(path);
                    if (bounds[0] > 0 && bounds[1] > 0) {
                        selectedPaths.add(path);
                    }
                }
                Intent intent = new Intent();
                // The whole selectedPaths list is sent, including any paths added to it by earlier
                // calls.
                intent.putExtra(EXTRA_RESULT_PATHS, selectedPaths);
                if (oriVisible) {
                    intent.putExtra(EXTRA_ORI_CHECKED, oriCheckBox.isChecked());
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // An empty or null selection only shows a warning; no result is set.
            ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.WARNING);
        }
    }

    private void openPreview(int position) {
        ArrayList<ViewData> viewDatas = new ArrayList<>();
        // Captures the on-screen bounds of each visible grid cell so the preview can animate from
        // and back to its thumbnail; adapter positions are shifted down by one to become image
        // indexes.
        for (int i = 0, c = imageRecycler.getChildCount(); i < c; i++) {
            View child = imageRecycler.getChildAt(i);
            int adapterPosition = imageRecycler.getChildAdapterPosition(child) - 1;
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            ViewData data = new ViewData();
            data.targetX = location[0];
            data.targetY = location[1];
            data.targetWidth = child.getMeasuredWidth();
            data.targetHeight = child.getMeasuredHeight();
            data.position = adapterPosition;
            viewDatas.add(data);
        }
        ArrayList<ImageData> imageDatas = new ArrayList<>();
        // The adapter holds one more item than the folder has images, so there are getItemCount()
        // - 1 image entries; editPath is passed in the name field.
        for (int i = 0, c = imageAdapter.getItemCount() - 1; i < c; i++) {
            ImageInfo info = currentFolder.getDatas().get(i);
            ImageData data = new ImageData();
            imageDatas.add(data);
            data.path = info.path;
            data.width = info.width;
            data.height = info.height;
            data.name = info.editPath;
            data.thumbPath = null;
            data.isLocal = true;
        }
        ArrayList<Integer> selectedPositions = new ArrayList<>();
        ArrayList<Integer> selectedList = imageAdapter.getSelectedPositions();
        if (selectedList != null) {
            for (int selectedPosition : selectedList) {
                // Selected adapter positions are converted to image indexes with the same
                // minus-one shift, e.g. adapter position 5 becomes image 4.
                selectedPositions.add(selectedPosition - 1);
            }
        }
        ImagePreviewBuilder builder = ImagePreviewBuilder.newBuilder();
        builder.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        builder.setImageList(imageDatas);
        // position is an adapter position, so the page index is one less.
        builder.setPageIndex(position - 1);
        builder.setShowIndicator(false);
        builder.setRestoreStyle(RestoreStyle.THUMBNAIL);
        builder.setViewDataList(viewDatas);
        // Passes whether the original-image option is shown and its current state; the preview
        // sends it back as EXTRA_ORI_CHECKED.
        builder.setZoomAndDrag(oriVisible, oriCheckBox.isChecked());
        builder.setSelection(selectedPositions, maxCount);
        builder.start(this, ImagePreviewActivity.IMAGE_PREVIEW_ANIM_TYPE.SCALE, ImagePreviewActivity.ShowType.SELECT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showAlbum(FolderSelectEvent event) {
        // Loads the chosen folder's images, then toggles the title bar so the album panel closes.
        localImagePresenter.startLoadFolderImages(event.folder);
        onClick(titleLayout);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showCamera(MarkerEvent event) {
        // Below Android M no runtime permission is needed, so the camera opens at once; otherwise
        // it waits for the grant delivered under request code 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cameraRunnable.run();
        } else {
            RxPermissionsTool.Builder rxPermissions = RxPermissionsTool.with(this);
            rxPermissions.addPermission(StringDecoder.decode(""));
            if (rxPermissions.initPermission(1).size() == 0) {
                cameraRunnable.run();
            }
        }
    }

    @Override
    public void onFoldersLoaded(ArrayList<ImageFolder> folders) {
        // Folder list from the scan; images appear only after onFolderImagesLoaded sets
        // currentFolder.
        this.folders = folders;
        albumAdapter.setFolders(folders);
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFolderImagesLoaded(ImageFolder folder) {
        // currentFolder is what openPreview and the preview-result edits index into, so it must
        // match what the adapter shows.
        currentFolder = folder;
        imageAdapter.setFolder(currentFolder);
        imageAdapter.notifyDataSetChanged();
        titleText.setText(currentFolder.getName());
    }

    public String createPhotoPath() {
        // Photos go into the app's external cache directory under a timestamp-based name.
        String cameraFileDir = getExternalCacheDir().getAbsolutePath();
        String fileName = new SimpleDateFormat(StringDecoder.decode("")).format(new Date()) + StringDecoder.decode("");
        return cameraFileDir + File.separator + fileName;
    }

    public void onPreviewClicked() {
        // Opens the preview on the first selected image; does nothing when no image is selected.
        ArrayList<Integer> selectedPositions = imageAdapter.getSelectedPositions();
        if (selectedPositions != null && selectedPositions.size() > 0) {
            openPreview(selectedPositions.get(0));
        }
    }

}
