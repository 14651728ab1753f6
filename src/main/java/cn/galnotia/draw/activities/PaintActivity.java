/*
 * Runs the drawing screen. It wires the paint view, bottom toolbar, brush panel, layer panel,
 * colour palette, filter panel and export dialogs, and turns their callbacks into brush, colour
 * and canvas changes. Canvas work is handed to the paint view with queueEvent, and results come
 * back to the views through runOnUiThread or uiHandler. The active brush is the builder stored in
 * CommonHelper.brushBuilders under paintView.MINE_KEY. The static currentBrushType and the
 * currentToolType field decide which builder and line type each selection installs. initView must
 * run before initData and bindListener, since both use paintView; the starting DrawInfo arrives
 * through the static sharedDrawInfo that start sets.
 */
package cn.galnotia.draw.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.R;
import cn.galnotia.draw.activityBundles.ReplayPaintBundle;
import cn.galnotia.draw.adapters.SelectPenAdapter;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.DrawableHolder;
import cn.galnotia.draw.common.ShapeItemDecoration;
import cn.galnotia.draw.dialog.CommonDialog;
import cn.galnotia.draw.enums.NextStepType;
import cn.galnotia.draw.event.PausePaintEvent;
import cn.galnotia.draw.event.RefreshEvent;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.managers.CenterLayoutManager;
import cn.galnotia.draw.model.BrushSelectModel;
import cn.galnotia.draw.model.BrushType;
import cn.galnotia.draw.model.CanvasSizeChangeRet;
import cn.galnotia.draw.paint.BasePaintView;
import cn.galnotia.draw.paint.FilterSettingView;
import cn.galnotia.draw.paint.PaintParentView;
import cn.galnotia.draw.paint.BrushFastSetttingView;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.ScaleIndicator;
import cn.galnotia.draw.paint.export.task.GifExportTask;
import cn.galnotia.draw.paint.export.Mp4FrameHolder;
import cn.galnotia.draw.paint.export.callback.ExportCallback;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.manager.ActionManager;
import cn.galnotia.draw.paint.manager.BrushManager;
import cn.galnotia.draw.paint.manager.EncodeListener;
import cn.galnotia.draw.paint.manager.StorageChecker;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.ExportDraftInfoModel;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.paint.utils.ClockHelper;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.utils.DialogUtils;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.FeatureUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.GlRenderHelper;
import cn.galnotia.draw.utils.GlideUtil;
import cn.galnotia.draw.utils.ImageUtils;
import cn.galnotia.draw.utils.LocalShareUtil;
import cn.galnotia.draw.utils.ImageFolderLoader;
import cn.galnotia.draw.utils.PaletteColorViewUtils;
import cn.galnotia.draw.utils.PermissionUtils;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.view.BrushSettingView;
import cn.galnotia.draw.view.CircleBitmapDrawable;
import cn.galnotia.draw.view.DraftInfoDialog;
import cn.galnotia.draw.view.LayerManagerView;
import cn.galnotia.draw.view.PaintBottomView;
import cn.galnotia.draw.view.PaintColorIndicatorView;
import cn.galnotia.draw.view.PopupDialog;
import cn.galnotia.draw.view.RoundedBitmapDrawable;
import cn.galnotia.draw.view.paint.ExportPictureView;
import cn.galnotia.draw.view.paint.ExportPictureView2;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity implements its child views' listener interfaces itself. Most methods below are
 * therefore called by the paint view, layer panel, export dialogs, bottom toolbar, brush sliders
 * or EasyPermissions rather than by this class.
 */
public class PaintActivity extends BaseActivity implements View.OnClickListener, PaintView.PaintEventListener, LayerManagerView.LayerManagerEventListener, ExportPictureView.ExportListener, ExportPictureView.ShareCallback, PaintBottomView.ToolListener, BrushSettingView.OnProgressChangeListener,
        EasyPermissions.PermissionCallbacks {
    /**
     * Preference key for the paint-bucket sampling scope. The two sampling buttons in onClick
     * write true for all layers or false for the current layer only, and the bucket branches of
     * onToolTypeChanged, onBrushChanged and updateBrushSettings read it back.
     */
    private static final String SAMPLE_FOR_ALL_KEY = StringDecoder.decode("");
    private static final String EXPORT_TAG;
    private static final String DRAFT_INFO_TAG;
    /**
     * Static, so its value outlives a single screen. Tool and brush selection change it, and
     * onBrushChanged, setupPenList, setupPadPenList and updateBrushSettings read it to choose the
     * icon, line type, list position and panel sections.
     */
    public static BrushType currentBrushType;
    /**
     * Carries the draft from start to initData, because the intent holds only the PaintVariables.
     * initData passes it to the paint view and then sets it back to null, so every launch must go
     * through start to supply it again.
     */
    public static DrawInfo sharedDrawInfo;
    PaintView paintView;
    private PaintVariables paintVariables;
    /**
     * confirmExit copies this id and activeDraftName into the export draft info before deciding
     * whether to prompt; -1 is the starting id.
     */
    private int activeDraftId = -1;
    private String activeDraftName = "";
    private PaintParentView paintParentView;
    private FrameLayout penBackgroundLayout;
    private View loadingView;
    private View shadowLayout;
    private RecyclerView rightRecyclerView;
    PaintBottomView paintBottomView;
    /**
     * PEN makes colour actions use slot 1, the pen colour; any other tool uses slot 3, the fill
     * colour. showColorIndicator, onColorPaletteClicked and onPenColorChanged all pick the slot
     * this way.
     */
    PaintBottomView.TOOL_TYPE currentToolType = PaintBottomView.TOOL_TYPE.PEN;
    private LayerManagerView layerManagerView;
    private LayerManager layerManager;
    /**
     * initView sets this from CommonHelper.loginUser's id. It is then passed as the id argument of
     * the layer, background, flip, clear and resize calls made on the paint view.
     */
    int currentLayerId;
    Bitmap watermarkBitmap = null;
    /**
     * Holds the builder that was active before a LIUYE_PEN pick replaced it with a no-pressure
     * builder. At the start of the next onBrushChanged it goes back under MINE_KEY and the field
     * is cleared.
     */
    private BrushModel.Brush.Builder pendingBrushBuilder = null;
    /**
     * Re-entry guard for exportPicture. It is set on entry and cleared by resetData or by the MP4
     * export callbacks, so a second export request made while one runs returns at once.
     */
    boolean exporting = false;
    /**
     * Main-thread handler. Message 542, sent by onLayerDataChanged, refreshes the layer panel, and
     * loadImageCanvas posts its resize through it. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 542 && layerManagerView != null) {
                layerManagerView.refreshData();
            }
            return false;
        }
    });
    private View layerView;
    private View settingView;
    private View closeView;
    private View selectPenRootView;
    private AppCompatImageView pencilIcon;
    AppCompatImageView eraserIcon;
    AppCompatImageView shapeIcon;
    private View arrowView;
    private View fillView;
    private SwitchCompat fillSwitch;
    private View pensView;
    RecyclerView penRecyclerView;
    private BasePaintView basePaintView;
    private ImageView undoView;
    private ImageView redoView;
    private BrushSettingView brushWidthSetting;
    private BrushSettingView brushAlphaSetting;
    private View clearAllCanvasView;
    private TextView brushSettingTitle;
    private View clearAllCanvasText;
    private View bucketToolView;
    private View liuyeToolView;
    private TextView currentLayerText;
    private TextView allLayerText;
    private TextView liuyeFillText;
    private TextView liuyeNoFillText;
    private FilterSettingView filterSettingView;
    private PaintColorIndicatorView colorIndicatorView;
    private ShapeItemDecoration shapeItemDecoration;
    private ProgressDialog progressDialog;
    /**
     * Recent-colour lists, newest first. The primary list serves slots 1 and 3 and the secondary
     * list serves the background slot 2. Both are loaded from AppPreferences in initData and
     * replaced as a whole by addRecentColor.
     */
    private LinkedHashMap<String, Integer> recentColorsPrimary;
    private LinkedHashMap<String, Integer> recentColorsSecondary;
    /**
     * Adapter for the bottom-bar pen list that setupPadPenList builds on phone screens.
     * onToolTypeChanged retargets and refreshes it when the eraser or shape tool is chosen.
     */
    SelectPenAdapter secondPenAdapter;
    private SelectPenAdapter penAdapter;

    static {
        // Runs once when the class loads: resolves the two fragment tags and starts the shared
        // brush type at PENCIL.
        StringDecoder.decode("");
        EXPORT_TAG = StringDecoder.decode("");
        DRAFT_INFO_TAG = StringDecoder.decode("");
        currentBrushType = BrushType.PENCIL;
    }

    /**
     * Gives the layer panel the paint view's layer manager, draft info and bottom layers.
     * showLayerManager calls this each time the panel opens, so the list is rebuilt from the
     * canvas state at that moment.
     */
    private void setupLayerView() {
        SparseArray<Layer> bottomLayers = paintView.getBottomLayers();
        layerManagerView.setData(paintView.getLayerManager(), paintView, paintView.getDrawInfo(), bottomLayers, -1, null, 0, null);
    }

    // 导入图片到画布
    private void loadImageCanvas(String imagePath) {
        // Fits the image's size into the allowed canvas range, then queues a canvas resize to that
        // size; the image path goes along with it. Each rejection dismisses the base loading
        // dialog and shows an error toast: a null path, an unreadable size or a size that cannot
        // fit.
        if (imagePath != null) {
            // getImageSize returns width then height; a zero or negative value falls through to
            // the not-found toast further down.
            int[] wh = ImageUtils.getImageSize(imagePath);
            int width = wh[0];
            int height = wh[1];

            try {
                ExifInterface exifInterface = new ExifInterface(imagePath);
                // A returned value of 6 or 8 (the quarter-turn values of the EXIF orientation
                // scale) swaps width and height, so the checks below use the image as it is
                // displayed. If the read throws, the dialog is dismissed but the unswapped size is
                // still used.
                int attributeInt = exifInterface.getAttributeInt(StringDecoder.decode(""), ExifInterface.ORIENTATION_NORMAL);
                if (attributeInt == 6 || attributeInt == 8) {
                    int x = width;
                    width = height;
                    height = x;
                }
            } catch (IOException e) {
                dismissBaseLoadingDialog();
                e.printStackTrace();
            }

            int minSize = PaintView.CANVAS_MIN_SIZE;
            // The upper bound is the smaller of the paint view's max texture size and
            // CANVAS_MAX_SIZE, the same bound openCanvasSizeChange passes to the size-change
            // screen.
            int maxSize = Math.min(paintView.getmMaxTextureSize(), PaintView.CANVAS_MAX_SIZE);
            if (width > 0 && height > 0) {
                float scale = 1;
                boolean ok = true;
                // Too small: the shorter side is raised to minSize and the other side is scaled by
                // the same factor. If that pushes the longer side past maxSize, the image cannot
                // fit and is rejected. The else branch mirrors this: it lowers the longer side to
                // maxSize and rejects the image when the shorter side then falls below minSize.
                if (width < minSize || height < minSize) {
                    if (width <= height) {
                        scale = minSize * 1.0f / width;
                        width = minSize;
                        height = (int) (height * scale);
                    } else {
                        scale = minSize * 1.0f / height;
                        height = minSize;
                        width = (int) (width * scale);
                    }
                    if (width > maxSize || height > maxSize) {
                        ok = false;
                    }
                } else if (width > maxSize || height > maxSize) {
                    if (width >= height) {
                        scale = maxSize * 1.0f / width;
                        width = maxSize;
                        height = (int) (height * scale);
                    } else {
                        scale = maxSize * 1.0f / height;
                        height = maxSize;
                        width = (int) (width * scale);
                    }
                    if (width < minSize || height < minSize) {
                        ok = false;
                    }
                }
                if (ok) {
                    // Further caps the area at 2500 × 2500 pixels while keeping the shorter side
                    // at least minSize. Example: 3000 × 3000 gives minScale = √(6,250,000 /
                    // 9,000,000) ≈ 0.833, so while minSize is under 2500 the result is 2500 ×
                    // 2500.
                    if (width * height > 2500 * 2500) {
                        double minScale = Math.sqrt(2500 * 2500 * 1.0 / (width * height));
                        double scale2 = Math.max(minSize * 1.0 / Math.min(width, height), minScale);
                        width = (int) (width * scale2);
                        height = (int) (height * scale2);
                    }
                    final int finalWidth = width;
                    final int finalHeight = height;
                    // Posted through uiHandler so the resize starts from the main thread;
                    // resizeCanvas then hands the work to the paint view's queue.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 300 goes to ResizeCanvasRunnable as the layer limit, and the path is
                            // passed so the loading view stays up until that runnable handles the
                            // image.
                            resizeCanvas(finalWidth, finalHeight, 300, imagePath);
                        }
                    });
                } else {
                    dismissBaseLoadingDialog();
                    ToastHelper.showToast(R.string.pic_size_exceed, ToastHelper.ToastType.ERROR);
                }
            } else {
                dismissBaseLoadingDialog();
                ToastHelper.showToast(R.string.pic_can_not_find, ToastHelper.ToastType.ERROR);
            }
        } else {
            dismissBaseLoadingDialog();
            ToastHelper.showToast(R.string.pic_can_not_find, ToastHelper.ToastType.ERROR);
        }
    }

    /**
     * Puts a colour at the head of the recent list for mode 1 or 3 (primary) or mode 2
     * (secondary), keeps at most 7 entries and saves the result. Any other mode returns before
     * anything changes.
     */
    private void addRecentColor(int color, int mode) {
        LinkedHashMap<String, Integer> colors;
        if (mode == 1 || mode == 3) {
            colors = recentColorsPrimary;
        } else if (mode == 2) {
            colors = recentColorsSecondary;
        } else {
            return;
        }
        // insertion order, so a colour already in the list stays at the head where it is put first
        LinkedHashMap<String, Integer> temp = new LinkedHashMap<>(7, 0.75f, false);
        temp.put(String.valueOf(color), color);
        // Entries are dropped from the tail until fewer than 7 remain and are then appended after
        // the new colour. Example: with A…G stored and X new, G is removed and the list becomes X,
        // A…F. If the new colour equals C, the list becomes C, A, B, D, E, F.
        if (colors != null) {
            while (colors.size() >= 7) {
                // The iterator is walked to the end to reach the last key, which is the oldest
                // entry.
                Iterator<String> it = colors.keySet().iterator();
                String last = "";
                while (it.hasNext()) {
                    last = it.next();
                }
                colors.remove(last);
            }
            temp.putAll(colors);
        }
        // The field is replaced rather than edited. The next palette reads the new order through
        // setColorMap, and AppPreferences stores the same map.
        if (mode == 1 || mode == 3) {
            recentColorsPrimary = temp;
        } else if (mode == 2) {
            recentColorsSecondary = temp;
        }
        AppPreferences.saveColorHistory(temp, mode);
    }

    /**
     * Called from the back key and the close button. It writes the active draft id and name into
     * the export draft info. If checkShouldSave reports unsaved work it asks whether to save;
     * otherwise the activity finishes at once.
     */
    private void confirmExit() {
        if (paintView != null && paintView.getDrawInfo() != null) {
            ExportDraftInfoModel.ExportDraftInfo.Builder exportDraftInfo = paintView.getDrawInfo().getExportDraftInfo();
            if (exportDraftInfo != null) {
                exportDraftInfo.setActiveId(activeDraftId).setActiveName(activeDraftName);
            }
        }
        if (paintView.checkShouldSave()) {
            CommonDialog.Builder builder = new CommonDialog.Builder(this);
            builder.setTitleRes(R.string.hint);
            builder.setCancelable(true);
            builder.setMessageRes(R.string.auto_save_tips);
            builder.setSureButtonRes(R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only starts the save; this button does not call finish.
                    paintView.beginSaveDraft(false);
                }
            });
            builder.setCancelButtonRes(R.string.give_up, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discarding a draft with more than 100 drawn lines needs a second
                    // confirmation, and its message is formatted with that same 100. Smaller
                    // drafts are discarded and the screen closes straight away.
                    if (paintView.getDrawLineCount(true) > 100) {
                        // 如果比较大，弹框询问
                        CommonDialog.Builder builder = new CommonDialog.Builder(PaintActivity.this);
                        builder.setTitleRes(R.string.hint);
                        builder.setMessage(String.format(getString(R.string.quite_draft_confirm), 100));

                        builder.setSureButtonRes(R.string.sure, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                paintView.giveUpDraft();
                                finish();
                            }
                        });
                        builder.setCancelButtonRes(R.string.cancel, null);
                        builder.create().show();
                        return;
                    }
                    paintView.giveUpDraft();
                    finish();
                }
            });
            builder.create().show();

        } else {
            finish();
        }
    }

    /**
     * Launches the screen. The DrawInfo goes through the static sharedDrawInfo and the
     * PaintVariables go in as a serializable extra under the key initData reads. A null context
     * does nothing and leaves sharedDrawInfo unchanged.
     */
    public static void start(Context context, DrawInfo drawInfo, PaintVariables paintVariables) {
        if (context != null) {
            Intent intent = new Intent(context, PaintActivity.class);
            sharedDrawInfo = drawInfo;
            intent.putExtra(StringDecoder.decode(""), paintVariables);
            context.startActivity(intent);
        }
    }

    /**
     * As start; without a draft a new one is made, as for a new canvas.
     */
    public static void startWithVariables(Context context, DrawInfo drawInfo, PaintVariables paintVariables) {
        start(context, drawInfo == null ? DrawInfo.createDrawInfo() : drawInfo, paintVariables);
    }

    /**
     * Hides the filter panel, detaches its listener and clears its controls on the UI thread, then
     * ends the filter on the paint view's queue. confirm is passed as both boolean arguments of
     * endSettingFilter.
     */
    private void finishFilterSetting(final LayerAction.FilterAction.FilterType filterType, final boolean confirm) {
        filterSettingView.setVisibility(View.GONE);
        filterSettingView.setListener(null);
        filterSettingView.removeSettingViews();
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                paintView.endSettingFilter(confirm, filterType, confirm);
            }
        });
    }

    /**
     * The loading view is hidden right away only when there is no image. With an image path it
     * stays up while ResizeCanvasRunnable, given the size, layer limit and path, does the work on
     * the paint view's queue.
     */
    private void resizeCanvas(int width, int height, final int maxLayer, final String imagePath) {
        if (imagePath == null) {
            hideLoading();
        }
        paintView.queueEvent(new ResizeCanvasRunnable(this, width, height, maxLayer, imagePath));
    }

    /**
     * Installs the brush looked up by the default id as the active builder and copies its colour
     * to the bottom bar. It then shows the icon for currentBrushType; that field is static, so a
     * value left by an earlier screen decides the icon. Finally it saves PENCIL through
     * saveBrushType, LINE through setBrushType, and the default id as the last brush id.
     */
    private void initDefaultBrush() {
        BrushModel.Brush.Builder defaultBrushBuilder = BrushManager.getInstance().getBrushById(StringDecoder.decode(""));
        CommonHelper.brushBuilders.put(paintView.MINE_KEY, defaultBrushBuilder);
        AppPreferences.saveBrushType(BrushType.PENCIL);

        paintBottomView.setCurrentColor(defaultBrushBuilder.getColor());

        int drawableResId = BrushManager.getInstance().getBrushDrawable(currentBrushType);
        pencilIcon.setImageDrawable(getResources().getDrawable(drawableResId));
        pencilIcon.setSelected(true);
        AppPreferences.setLastBrushId(StringDecoder.decode(""));
        AppPreferences.setBrushType(BrushType.LINE);
    }

    @Override
    public void onToolSelected(PaintBottomView.TOOL_TYPE tool) {
        // Opens the brush panel for the tapped tool and hides the colour indicator.
        showToolPanel(tool);
        colorIndicatorView.setVisibility(View.GONE);
    }

    @Override
    public void onMineKeyChanged(final int key) {
        // The key change runs on the paint view's queue, in order with other queued canvas work.
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                paintView.changeMineKey(key);
            }
        });
    }

    private void onSelectPenClicked() {
        // Tapping the panel's backdrop closes it. Ordinary pens also go back to the NORMAL line
        // type, while bucket, LIUYE_PEN and the shape tool keep the line type they set.
        selectPenRootView.setVisibility(View.GONE);
        if(currentBrushType!=BrushType.BUCKET && currentBrushType!=BrushType.LIUYE_PEN&&currentToolType!=PaintBottomView.TOOL_TYPE.SHAPE){
            applyLineType(DrawModel.DrawLine.LineType.NORMAL);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.INFO);
    }

    @Override
    public void showLoading() {
        // Does nothing while loadingView is unset, that is before initView; hideLoading below
        // follows the same rule.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onColorIndicatorHide() {
        // Adds the current pen colour to the primary recent list only when the indicator was
        // showing and the grid setting is on. The indicator is hidden in every case.
        if (colorIndicatorView.getVisibility() == View.VISIBLE && AppSettings.getInstance().isGridVisible()) {
            addRecentColor(CommonHelper.defaultColor, 1);
        }
        colorIndicatorView.setVisibility(View.GONE);
    }

    @Override
    public void onShowColorIndicator(final float x, final float y, final int color) {
        // The indicator work is posted to uiHandler so the views change on the main thread. With
        // mirroring enabled, the active brush's alpha is also set to 1.0.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // 点击画布，显示颜色指示器
                showColorIndicator(x, y, color);
                colorIndicatorView.setVisibility(View.VISIBLE);
                if (AppSettings.getInstance().isMirrorEnabled()) {
                    BrushModel.Brush.Builder brushBuilder = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
                    brushBuilder.setAlpha(1.0f);
                }
            }
        });
    }

    private void showColorIndicator(float x, float y, int color) {
        // Places the indicator above the touch point: 75 dp to the left, and 120 dp up when
        // mirroring or 75 dp otherwise. It then applies the sampled colour as the pen (slot 1) or
        // fill (slot 3) colour without recording it. The eraser tool returns before any of this.
        if (currentToolType == PaintBottomView.TOOL_TYPE.ERASER) {
            // 橡皮擦不显示
            return;
        }
        colorIndicatorView.setColor(color);

        if (AppSettings.getInstance().isMirrorEnabled()) {
            int realX = (int) (x - DimenUtils.dpToPx(75.0f));
            int realY = (int) (y - DimenUtils.dpToPx(120.0f));
            colorIndicatorView.setX(realX);
            colorIndicatorView.setY(realY);
        } else {
            int realX = (int) (x - DimenUtils.dpToPx(75.0f));
            int realY = (int) (y - DimenUtils.dpToPx(75.0f));
            colorIndicatorView.setX(realX);
            colorIndicatorView.setY(realY);
        }

        paintBottomView.setCurrentColor(color);
        applyColor(color, false, currentToolType == PaintBottomView.TOOL_TYPE.PEN ? 1 : 3);
    }

    private void openReplay() {
        // Opens replay of this draft by its folder name. The DrawInfo goes through the static
        // ReplayActivity.sharedDrawInfo, the same way start hands it to this screen.
        Intent intent = new Intent(mActivity, ReplayActivity.class);
        ReplayPaintBundle build = new ReplayPaintBundle();
        build.setReplayType(ReplayPaintBundle.ReplayType.OWN_WORK);
        build.setFolderName(paintView.getDrawInfo().getExportDraftInfo().getFolderName());
        build.setFromOwnWork(false);
        intent.putExtra(StringDecoder.decode(""), build.build());
        ReplayActivity.sharedDrawInfo = paintView.getDrawInfo();
        startActivity(intent);
    }

    final void onExportResult(final ExportPictureView.ShareCallback shareCallback, final Platform share, final String path, final int type, final int exportImageQuality) {
        // Reports a finished export on the UI thread. A null path does nothing, type 2 hands the
        // file to the share callback, and types 0 and 1 show a dialog with the saved location that
        // must be closed with its button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    if (type == 2) {
                        if (shareCallback != null) {
                            shareCallback.onShareResult(share, path, exportImageQuality);
                        }
                    } else if (type == 0 || type == 1) {
                        // Only type 0 with quality 3 or 4 passes the file to
                        // ImageFolderLoader.scanMediaFile.
                        if (type == 0 && (exportImageQuality == 3 || exportImageQuality == 4)) {
                            ImageFolderLoader.scanMediaFile(path);
                        }
                        CommonDialog.Builder builder = new CommonDialog.Builder(PaintActivity.this);
                        View contentView = LayoutInflater.from(PaintActivity.this).inflate(R.layout.export_pic_success, null);
                        ((TextView) contentView.findViewById(R.id.save_pos)).setText(String.format(ResourceHelper.getString(R.string.save_pic_to_pos), path));
                        builder.setCustomView(contentView);
                        builder.setSureButtonRes(R.string.sure, null);
                        builder.setCanceledOnTouchOutside(false);
                        builder.setMessageGravity(17);
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                }
            }
        });
    }

    private void cropCanvas() {
        // Runs after the draft is saved, or at once when no save is needed. It dismisses the
        // loading dialog that the crop menu item showed, then starts the capture for the
        // size-change screen.
        dismissBaseLoadingDialog();
        openCanvasSizeChange();
    }

    private void openCanvasSizeChange() {
        // The first argument is (W/2)·(H/2)·4; for a 2000 × 3000 window that is 1000·1500·4 =
        // 6,000,000. onBitmapCaptured sends the bitmap to the size-change screen, whose result
        // comes back to onActivityResult as request 444.
        paintView.captureBitmap((paintView.getWindowWidth() / 2) * (paintView.getWindowHeight() / 2) * 4, false, false, new PaintView.BitmapCallback() {
            @Override
            public void onCaptureFinished(Bitmap bitmap, int width, int height) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBaseLoadingDialog();
                    }
                });
            }

            @Override
            public void onCaptureFailed(String message) {
            }

            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                CavansSizeChangeActivity.SizeChangeParams params = new CavansSizeChangeActivity.SizeChangeParams();
                params.bitmap = bitmap;
                // oldWidth and oldHeight come from the window size and width and height from the
                // canvas size. maxSize and minSize use the same bounds as loadImageCanvas, and the
                // layer limit is the manager's current maximum.
                params.oldWidth = paintView.getWindowWidth();
                params.oldHeight = paintView.getWindowHeight();
                params.width = paintView.getmWidth();
                params.height = paintView.getmHeight();
                params.maxSize = Math.min(paintView.getmMaxTextureSize(), PaintView.CANVAS_MAX_SIZE);
                params.minSize = PaintView.CANVAS_MIN_SIZE;
                params.maxLayerCount = paintView.getLayerManager().getMaxLayerCount();
                CavansSizeChangeActivity.launch(PaintActivity.this, params, 444, 0);
            }
        }, false);
    }

    private void setupPenList(final PaintBottomView.TOOL_TYPE type) {
        // Fills penRecyclerView for the tool. The same adapter is reused: it is reset to no fill
        // and set to the tool and currentBrushType, and a new horizontal centring layout manager
        // is created on each call.
        if (penAdapter == null) {
            penAdapter = new SelectPenAdapter(mActivity);
        }
        penAdapter.setFill(false);
        penAdapter.setTool(type, currentBrushType);
        CenterLayoutManager layoutManager = new CenterLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        penRecyclerView.setLayoutManager(layoutManager);
        if (shapeItemDecoration == null) {
            shapeItemDecoration = new ShapeItemDecoration(0, 0, DimenUtils.dpToPx(10.0f), 0);
        }
        // Removing the decoration first stops repeated calls from adding it twice. Only the shape
        // list adds it back, together with margins on all sides; other tools get a top margin
        // only.
        penRecyclerView.removeItemDecoration(shapeItemDecoration);
        penAdapter.setListener(new ToolPenSelectListener(this, type, layoutManager));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) penRecyclerView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int margin = DimenUtils.dpToPx(12.0f);
        if (type == PaintBottomView.TOOL_TYPE.SHAPE) {
            params.setMargins(margin, margin, margin, margin);
            penRecyclerView.addItemDecoration(shapeItemDecoration);
        } else {
            params.setMargins(0, margin, 0, 0);
        }

        penRecyclerView.setLayoutParams(params);
        penRecyclerView.setAdapter(penAdapter);
        if (currentBrushType == BrushType.SPRINKLE || currentBrushType == BrushType.BUCKET || currentBrushType == BrushType.LIUYE_PEN || currentBrushType == BrushType.BALL_POINT_PEN) {
            // 对于特效类型的笔，默认选中最后一个
            penRecyclerView.scrollToPosition(penRecyclerView.getAdapter().getItemCount() - 1);
        }
    }

    private void bindLayerClickView() {
        // The panel's click view consumes every touch by returning true and closes the panel when
        // the finger lifts.
        layerManagerView.getClickview().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    layerManagerView.hideOrShow(View.GONE);
                }
                return true;
            }
        });
    }

    private void showLayerManager() {
        if (layerManagerView != null) {
            // Sets this activity as the listener again and rebuilds the data before showing, so
            // the panel matches the canvas when it opens.
            layerManagerView.setLayerManagerEventListener(this);
            setupLayerView();
            layerManagerView.hideOrShow(View.VISIBLE);
        }
    }

    @Override
    public void onLayerSelected(Layer layer) {

    }

    @Override
    public void onLayerClicked(Layer layer, View targetView) {
        // Opens an opacity slider popup beside the tapped row. On phone screens its width is max(2
        // × screenWidth, 220 dp); otherwise 0 is passed as the width. The slider starts at the
        // layer's opacity × 100, and LayerOpacityListener receives the layer it changes.
        if (targetView == null) {
            return;
        }
        int width = 0;
        if (ScreenUtils.isPhoneScreen()) {
            width = Math.max(CommonHelper.screenWidth * 2, DimenUtils.dpToPx(220.0f));
        }
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.set_layer_opacity_layout, null);
        PopupDialog.Builder builder = new PopupDialog.Builder(mActivity);
        builder.setView(contentView);
        builder.setSize(width, 0);
        final PopupDialog dialog = builder.create();
        BrushSettingView layerOpacitySetting = contentView.findViewById(R.id.layer_opacity_setting);
        layerOpacitySetting.setupInfo(null, StringDecoder.decode(""), 0, 100, 0, BrushSettingView.SettingType.PERCENT, 1, new LayerOpacityListener(this, layer));
        layerOpacitySetting.setProgressFromBrushValue(layer.getOpacity() * 100);
        // 计算弹窗位置
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        // x is the row's left edge minus 5 dp minus the dialog width, so the popup ends just left
        // of the row at the same height.
        dialog.showAtLocation(targetView, 0, location[0] - DimenUtils.dpToPx(5.0f) - dialog.getWidth(), location[1]);
    }

    @Override
    public void onLayerListRefresh() {
        refreshLayerManager();
    }

    private void refreshLayerManager() {
        if (layerManagerView != null) {
            // forceRefreshData runs only while the panel is visible. Off the main thread, both the
            // visibility check and the refresh are posted with runOnUiThread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                if (layerManagerView.getVisibility() == View.VISIBLE) {
                    layerManagerView.forceRefreshData();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (layerManagerView.getVisibility() == View.VISIBLE) {
                            layerManagerView.forceRefreshData();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLayerDataChanged(LayerManager layerManager) {
        // Sent as message 542 through uiHandler, so refreshData runs on the main thread whichever
        // thread reports the change.
        uiHandler.sendEmptyMessage(542);
    }

    @Override
    public void onLayerSwapped(final int sourcePos, final int targetPos) {
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Runs on the paint view's queue with the source and target positions reported by
                // the panel.
                paintView.swapLayer(paintView.MINE_KEY, currentLayerId, -1, null, null, false, sourcePos, targetPos, false, true, true);
            }
        });
    }

    @Override
    public void onLayerToggled(final Layer layer, final boolean visible, final boolean isEmpty) {
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Empty layers go through mpGroupHideShow; other layers through layerHideShow with
                // the user's key and currentLayerId.
                if (isEmpty) {
                    paintView.mpGroupHideShow(layer, visible);
                } else {
                    paintView.layerHideShow(paintView.MINE_KEY, currentLayerId, layer, visible, true, -1, true);
                }
            }
        });
    }

    @Override
    public void onDeleteLayerClicked(final Layer layer) {
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The frame id is -1 when there is no GIF make data, otherwise the selected
                // frame's id.
                paintView.deleteLayer(paintView.MINE_KEY, currentLayerId, paintView.getGifMakeData() == null ? -1 : paintView.getGifMakeData().getSelectedFrameId(), null, false, false, layer, true, true);
            }
        });
    }

    @Override
    public void onAddLayerClicked() {
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Reads the selected frame straight from getGifMakeData, so that data must be
                // present when this runs.
                paintView.addLayer(paintView.MINE_KEY, currentLayerId, paintView.getGifMakeData().getSelectedFrameId(), null, true);
            }
        });
    }

    @Override
    public void onCanvasBgClicked() {
        // Closes the layer panel, then opens the palette for the background, slot 2.
        if(layerManagerView!=null){
            layerManagerView.hideOrShow(View.GONE);
        }
        showColorPalette(2);
    }

    @Override
    public void onColorPaletteClicked() {
        showColorPalette(currentToolType == PaintBottomView.TOOL_TYPE.PEN ? 1 : 3);
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_paint);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            paintVariables = (PaintVariables) intent.getSerializableExtra(StringDecoder.decode(""));
        }
        if (paintVariables == null) {
            ToastHelper.show(ResourceHelper.getString(R.string.parameters_error),  ToastHelper.ToastType.ERROR);
            return;
        }
        recentColorsPrimary = AppPreferences.getColorHistory(1);
        recentColorsSecondary = AppPreferences.getColorHistory(2);
        CommonHelper.canvasColor = AppPreferences.getColorByIndex(2);
        paintView.setDrawInfo(sharedDrawInfo);
        paintView.setPaintVariables(paintVariables);

        // Load modes 1, 5 and 6 and multiplayer sessions start with the loading view shown; every
        // other mode hides it now.
        if (paintVariables.getLoadMode() == 1
                || paintVariables.getLoadMode() == 5
                || paintVariables.isMultiPlayer()
                || paintVariables.getLoadMode() == 6) {
            showLoading();
        } else {
            hideLoading();
        }
        // Cleared once handed to the paint view, so a later launch has to set it again through
        // start.
        sharedDrawInfo = null;
        // 首先设置生成的笔刷颜色和底部的主颜色保持一致
        paintBottomView.setCurrentColor(CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor());
        paintBottomView.setToolListner(this);
        ViewGroup.LayoutParams pvParams = paintBottomView.getLayoutParams();
        if (pvParams == null) {
            pvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // On phone screens the pen list lives in the bottom bar's own recycler; otherwise the bar
        // is stretched to the screen width. Its height is 90 dp in both cases.
        if (ScreenUtils.isPhoneScreen()) {
            setupPadPenList(paintBottomView.getPadPenRecyclerView(),PaintBottomView.TOOL_TYPE.PEN);
        } else {
            pvParams.width = CommonHelper.screenWidth;
        }
        pvParams.height = DimenUtils.dpToPx(90.0f);
        paintBottomView.setLayoutParams(pvParams);
        layerManager=paintView.getLayerManager();
        // Runs last, so the default brush replaces the builder and bottom-bar colour set just
        // above.
        initDefaultBrush();
    }

    @Override
    protected void initView() {
        // Taken first from CommonHelper.loginUser, which must already be set. Undo and redo then
        // start disabled until the action manager reports a change.
        currentLayerId = CommonHelper.loginUser.getId();
        paintParentView = findViewById(R.id.paint_parent_view);
        paintView = paintParentView.getmPaintView();
        loadingView = findViewById(R.id.loading_view);
        undoView = findViewById(R.id.undo);
        redoView = findViewById(R.id.redo);
        undoView.setEnabled(false);
        redoView.setEnabled(false);
        layerView = findViewById(R.id.layer_view);
        settingView = findViewById(R.id.setting_view);
        closeView = findViewById(R.id.close_view);
        paintBottomView = findViewById(R.id.bottom_view);
        rightRecyclerView = paintBottomView.findViewById(R.id.recyclerView_right);
        layerManagerView = findViewById(R.id.view_layer_manager);
        // The layer panel starts hidden and gets its close-on-touch handler at once.
        layerManagerView.hideOrShow(View.GONE);
        bindLayerClickView();
        selectPenRootView = findViewById(R.id.select_pen_rootView);
        pencilIcon = findViewById(R.id.iv_pencil);
        eraserIcon = findViewById(R.id.iv_eraser);
        shapeIcon = findViewById(R.id.iv_shape);
        arrowView = findViewById(R.id.iv_arrow);
        shadowLayout = findViewById(R.id.shadow_layout);
        fillView = findViewById(R.id.fill_view);
        fillSwitch = findViewById(R.id.switch_fill);
        pensView = findViewById(R.id.pens_view);
        penRecyclerView = findViewById(R.id.recyclerview);
        basePaintView = findViewById(R.id.basePaintView);
        // basePaintView draws the brush sample that drawSampleLine refreshes and is linked to the
        // main paint view here.
        basePaintView.setPaintView(paintView);
        brushWidthSetting = findViewById(R.id.brush_setting1);
        brushAlphaSetting = findViewById(R.id.brush_setting2);
        brushWidthSetting.setEventListner(this);
        brushAlphaSetting.setEventListner(this);
        clearAllCanvasView = findViewById(R.id.clear_all_canvas_view);
        brushSettingTitle = findViewById(R.id.tv_brush_setting_title);
        clearAllCanvasText = findViewById(R.id.tv_clear_all_canvas);
        bucketToolView = findViewById(R.id.tool_bucket_view);
        liuyeToolView = findViewById(R.id.tool_liuye_view);
        currentLayerText = findViewById(R.id.tv_current_layer);
        allLayerText = findViewById(R.id.tv_all_layer);
        liuyeFillText = findViewById(R.id.tv_liuye_fill);
        liuyeNoFillText = findViewById(R.id.tv_liuye_no_fill);
        filterSettingView = findViewById(R.id.filter_settting_view);
        colorIndicatorView = findViewById(R.id.colorIndicatorView);
        penBackgroundLayout = findViewById(R.id.bg_pen_frameLayout);
        // Must run after penBackgroundLayout is found, since it sets that layout's background and
        // the shared placeholder drawables.
        setupBackground();
        // A one-time hint for devices FeatureUtils flags. The negative button stores the
        // preference this condition checks, so the hint does not appear again; the positive button
        // only closes it.
        if (FeatureUtils.hasFeature(this) && !AppPreferences.getBoolean(StringDecoder.decode(""), false)) {
            CommonDialog.Builder builder = new CommonDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitleRes(R.string.hint);
            builder.setMessageRes(R.string.oppo_notch_hint);
            builder.setSureButtonRes(R.string.got_it, null);
            builder.setCancelButtonRes(R.string.no_more_hint, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.setBoolean(StringDecoder.decode(""), true);
                }
            });
            builder.create().show();
        }
    }

    public void showExportDialog() {
        // Any dialog already under EXPORT_TAG is removed first, so only one export sheet is open.
        // It offers PNG, JPG and MP4 but not PSD or GIF, and reports back through onExport and
        // onFormatSelected.
        BaseDialogFragment.removeFragment(getSupportFragmentManager(), EXPORT_TAG);
        ExportPictureView exportPictureView1 = new ExportPictureView();
        exportPictureView1.setExportListener(this);
        ExportPictureView.ExportOptions options = new ExportPictureView.ExportOptions();
        options.png = true;
        options.jpg = true;
        options.psd = false;
        options.mp4 = true;
        options.gif = false;
        exportPictureView1.setExportOptions(options);
        exportPictureView1.show(getSupportFragmentManager(), EXPORT_TAG);
    }

    public void loadInitialContent() {
        // Called from onCanvasReady once the canvas exists. Mode 6 imports the image at
        // getPicPath, mode 1 goes to onLoadModeOne, and other modes load nothing here.
        if (paintVariables.getLoadMode() == 1) {
            onLoadModeOne();
        } else if (paintVariables.getLoadMode() == 6) {
            loadImageCanvas(paintVariables.getPicPath());
        }
    }

    private void onLoadModeOne(){}

    public void loadPictureFile(final String imagePath, final boolean isNoUndo) {
        // Decodes the picture with Glide at a size fitted to the canvas and to the 2500 × 2500
        // area cap, never upscaled, and hands it to PhotoLoadTarget. Example: a 4000 × 3000 photo
        // on a 1080 × 1560 canvas gets scale min(0.722, 0.27, 0.52) = 0.27, so it is decoded at
        // 1080 × 810.
        try {
            ImageUtils.ImageInfo imageInfo = ImageUtils.getImageInfo(imagePath);
            try {
                ExifInterface exifInterface = new ExifInterface(imagePath);
                int attributeInt = exifInterface.getAttributeInt(StringDecoder.decode(""), ExifInterface.ORIENTATION_NORMAL);
                // The same 6 or 8 check as in loadImageCanvas swaps the stored width and height. A
                // failed read leaves them as they are and carries on.
                if (attributeInt == 6 || attributeInt == 8) {
                    int x = imageInfo.height;
                    imageInfo.height = imageInfo.width;
                    imageInfo.width = x;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The decode size used when the image's size cannot be read.
            int width = 1080;
            int height = 1560;
            if (imageInfo.width > 0 && imageInfo.height > 0) {
                // √(6,250,000 / pixel count) is the factor that brings the area down to 2500².
                float scale = (float) Math.sqrt(2500 * 2500 / ((float) (imageInfo.width * imageInfo.height)));
                // 拿缩放后的适应画布的大小
                scale = Math.min(Math.min(scale, paintView.getmWidth() * 1.f / imageInfo.width), paintView.getmHeight() * 1.f / imageInfo.height);
                if (scale > 1) {
                    scale = 1f;
                }
                width = (int) (imageInfo.width * scale);
                height = (int) (imageInfo.height * scale);
            }
            paintView.showPaintLoadingView(true);
            // Memory caching is skipped so each import is decoded again, while the disk cache
            // keeps every variant. ARGB_8888 keeps full colour with alpha.
            RequestOptions requestOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .override(width, height)
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // fromDrawLine is true only in load mode 6 when the caller passes isNoUndo.
            final boolean fromDrawLine = paintVariables.getLoadMode() == 6 && isNoUndo;
            GlideUtil.withFragmentActivity(PaintActivity.this)
                    .asBitmap()
                    .load(imagePath)
                    .apply(requestOptions)
                    .into(new PhotoLoadTarget(this, imageInfo, fromDrawLine));
        } catch (GlideUtil.GlideException e) {
            // If Glide cannot be set up for this activity, both the base loading dialog and the
            // paint loading view are turned off.
            e.printStackTrace();
            dismissBaseLoadingDialog();
            paintView.showPaintLoadingView(false);
        }
    }

    public void showDraftInfo() {
        // Shows creation time, line count and paint time for the current draft; without draft info
        // nothing opens. The creation time must be a decimal number, because Long.parseLong throws
        // NumberFormatException otherwise.
        DrawInfo drawInfo = paintView.getDrawInfo();
        if (drawInfo != null) {
            BaseDialogFragment.removeFragment(getSupportFragmentManager(), DRAFT_INFO_TAG);
            DraftInfoDialog dialog = new DraftInfoDialog();
            Bundle args = new Bundle();
            ExportDraftInfoModel.ExportDraftInfo.Builder exportDraftInfo = drawInfo.getExportDraftInfo();
            drawInfo.getAutoSaveDrawDataBuilder();
            args.putLong(StringDecoder.decode(""), Long.parseLong(exportDraftInfo.getCreateTime()));
            args.putInt(StringDecoder.decode(""), paintView.getDrawLineCount(false));
            args.putLong(StringDecoder.decode(""), paintView.getPaintTime());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), DRAFT_INFO_TAG);
        }
    }

    @Override
    protected void bindListener() {
        // Hooks up the paint view's listener, scale indicator and quick brush settings, the top
        // buttons, the action listener, the fill switch and the panel buttons. All of these need
        // the views found in initView.
        paintView.setPaintEventListener(this);
        paintView.setScaleIndicator((ScaleIndicator) findViewById(R.id.scale_indicator));
        paintView.setBrushFastSettingView((BrushFastSetttingView) findViewById(R.id.brush_fast_setting_view));
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        layerView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        clearAllCanvasView.setOnClickListener(this);
        // onActionChanged refreshes the buttons from the selection-aware canSelUndo and canSelRedo
        // and tints them. onActionSettled instead queries canUndo and canRedo for the user's key
        // on the paint view's queue. Both hop to the UI thread first.
        paintView.getActionManager().setActionListener(new ActionManager.ActionListener() {
            @Override
            public void onActionChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUndoRedoState();
                    }
                });
            }

            @Override
            public void onActionSettled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUndoRedo();
                    }
                });
            }
        });
        fillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the shape tool reacts. The fill choice is saved, the width slider is
                // disabled while filling, and the panel's pen list reloads its models for the new
                // fill state.
                if (currentToolType == PaintBottomView.TOOL_TYPE.SHAPE) {
                    AppPreferences.setShapeFill(isChecked);
                    brushWidthSetting.setProgressBarEnable(!isChecked);
                    if (penAdapter != null) {
                        penAdapter.setFill(isChecked);
                        penAdapter.reloadModels();
                        penAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        selectPenRootView.setOnClickListener(this);
        shadowLayout.setOnClickListener(this);
        allLayerText.setOnClickListener(this);
        currentLayerText.setOnClickListener(this);
        liuyeFillText.setOnClickListener(this);
        liuyeNoFillText.setOnClickListener(this);
    }

    @Override
    public void finish() {
        // super.finish runs first. Then the paint view, its MP4 frames and the layer panel are
        // released, and the drawables setupBackground stored in DrawableHolder are cleared.
        super.finish();

        paintView.dispose(false);
        paintView.finishMp4Frames();
        layerManagerView.recycle();

        DrawableHolder.placeholderDrawable = null;
        DrawableHolder.errorDrawable = null;
    }

    private void showSettingMenu() {
        // Builds the 210 × 250 dp settings popup anchored to the setting button, with its arrow
        // under the button's centre. Export, crop and replay first save the draft when
        // checkShouldSave reports unsaved work and continue only from onSaveSuccess; a failed save
        // ends the step there.
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.layout_paint_setting, null);
        PopupDialog.Builder builder = new PopupDialog.Builder(mActivity);
        builder.setView(contentView);
        builder.setSize(DimenUtils.dpToPx(210.0f), DimenUtils.dpToPx(250.0f));
        final PopupDialog dialog = builder.create();
        View saveTextView = contentView.findViewById(R.id.tv_save);
        View exportTextView = contentView.findViewById(R.id.tv_export);
        View adjustTextView = contentView.findViewById(R.id.tv_adjust);
        View cropTextView = contentView.findViewById(R.id.tv_crop);
        View draftInfoTextView = contentView.findViewById(R.id.tv_draw_info);
        View replayTextView = contentView.findViewById(R.id.tv_replay);
        View settingTextView = contentView.findViewById(R.id.tv_setting);
        View arrowView = contentView.findViewById(R.id.iv_arrow);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every branch, including a tap on the popup's background that lands in default,
                // ends by dismissing the popup.
                switch (v.getId()) {
                    case R.id.tv_save:
                        if (paintView.checkShouldSave()) {
                            paintView.beginSaveDraft(false);
                        } else {
                            ToastHelper.show(ResourceHelper.getString(R.string.no_need_save_data), ToastHelper.ToastType.WARNING);
                        }
                        break;
                    case R.id.tv_export:
                        // A denied storage permission is requested again through EasyPermissions
                        // with code 222. A later grant arrives in onPermissionsGranted, which
                        // repeats the same save-then-export steps.
                        PermissionUtils.requestStoragePermissions(PaintActivity.this, new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onPermissionDenied(String[] permissions) {
                                EasyPermissions.requestPermissions(PaintActivity.this, ResourceHelper.getString(R.string.save_to_album_permission_rational), 222, permissions);
                            }

                            @Override
                            public void onPermissionGranted() {
                                if (paintView.checkShouldSave()) {
                                    paintView.beginSaveDraft(new PaintView.SaveListener() {
                                        @Override
                                        public void onSaveSuccess() {
                                            showExportDialog();
                                        }

                                        @Override
                                        public void onSaveProgress(int percent) {

                                        }

                                        @Override
                                        public void onSaveFailed() {
                                        }
                                    }, false);
                                } else {
                                    showExportDialog();
                                }
                            }
                        });
                        break;
                    case R.id.tv_adjust:
                        showAdjustMenu();
                        break;
                    case R.id.tv_crop:
                        // cropCanvas dismisses this loading dialog once the save is done or
                        // skipped.
                        showBaseLoadingDialog();
                        if (paintView.checkShouldSave()) {
                            paintView.beginSaveDraft(new PaintView.SaveListener() {
                                @Override
                                public void onSaveSuccess() {
                                    cropCanvas();
                                }

                                @Override
                                public void onSaveProgress(int percent) {

                                }

                                @Override
                                public void onSaveFailed() {
                                }
                            }, false);
                        } else {
                            cropCanvas();
                        }

                        break;
                    case R.id.tv_draw_info:
                        showDraftInfo();
                        break;
                    case R.id.tv_replay:
                        // 进入回放页面
                        if (paintView.checkShouldSave()) {
                            paintView.beginSaveDraft(new PaintView.SaveListener() {
                                @Override
                                public void onSaveSuccess() {
                                    onReplayClicked();
                                }

                                @Override
                                public void onSaveProgress(int percent) {

                                }

                                @Override
                                public void onSaveFailed() {
                                }
                            }, false);
                        } else {
                            onReplayClicked();
                        }
                        break;
                    case R.id.tv_setting:
                        // The settings screen's result also passes through onActivityResult, which
                        // shows the loading view for 50 ms but acts only on request 444.
                        PaintSettingActivity.start(PaintActivity.this, 333);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        saveTextView.setOnClickListener(clickListener);
        exportTextView.setOnClickListener(clickListener);
        adjustTextView.setOnClickListener(clickListener);
        cropTextView.setOnClickListener(clickListener);

        draftInfoTextView.setOnClickListener(clickListener);
        replayTextView.setOnClickListener(clickListener);

        settingTextView.setOnClickListener(clickListener);

        // 点到背景也不穿透
        contentView.setOnClickListener(clickListener);
        alignToSettingView(arrowView);
        dialog.setAnchorView(settingView);
    }

    private void onReplayClicked() {
        openReplay();
    }

    private void alignToSettingView(View arrowView) {
        // Aligns a popup's arrow under the setting button: right margin = screenWidth − button
        // centre − 10 dp, top margin 5 dp. Example: a 1080 px wide screen and a button centre at
        // 1000 px give a right margin of 80 px minus 10 dp.
        settingView.measure(0, 0);
        int[] location = new int[2];
        settingView.getLocationInWindow(location);
        int width = settingView.getWidth();
        int centerX = location[0] + width / 2;
        RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        if (arrowParams == null) {
            arrowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        arrowParams.setMargins(0, DimenUtils.dpToPx(5.0f), CommonHelper.screenWidth - centerX - DimenUtils.dpToPx(10.0f), 0);
        arrowView.setLayoutParams(arrowParams);
    }

    @Override
    protected void onDestroy() {
        // finish has already called dispose once. dismissProgress also closes any export progress
        // dialog so it does not outlive the window.
        super.onDestroy();
        paintView.dispose(false);
        //关闭ProgressDialog
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the paint view and posts a PausePaintEvent on the default EventBus for its
        // subscribers.
        paintView.onPause();
        EventBus.getDefault().post(new PausePaintEvent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the paint view and checks storage through the action manager. The low-storage
        // dialog that must be closed with its button is built inside runOnUiThread.
        paintView.onResume();
        StorageChecker.checkStorage(paintView.getActionManager(), new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonDialog.Builder builder = new CommonDialog.Builder(PaintActivity.this);
                        builder.setMessageRes(R.string.storage_low);
                        builder.setSureButtonRes(R.string.ok, null);
                        builder.setCanceledOnTouchOutside(false);
                        builder.create().show();
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCanvasRotateSettingChanged(RefreshEvent event) {
        // Turning the rotate setting off resets the canvas rotation; turning it on changes nothing
        // here. The subscription mode delivers the event on the main thread.
        if (!event.enabled) {
            paintView.resetCanvasRotate();
        }
    }

    @Override
    public void onToolTypeChanged(PaintBottomView.TOOL_TYPE type) {
        // Installs the brush for the new tool. PEN restores the saved brush type with the pen
        // colour and, for fill tools, switches to a LIUYE_PEN builder or the bucket. ERASER reuses
        // the last brush id under the EARASER type. SHAPE restores the saved shape type with the
        // fill colour.
        colorIndicatorView.setVisibility(View.GONE);
        currentToolType = type;
        if (type == PaintBottomView.TOOL_TYPE.PEN) {
            int ordinal = AppPreferences.getBrushType();
            currentBrushType = BrushManager.getInstance().getBrushTypeByOrdinal(ordinal);
            BrushModel.Brush.Builder defaultBrushBuilder = BrushManager.getInstance().getBrushByType(currentBrushType);
            CommonHelper.brushBuilders.put(paintView.MINE_KEY, defaultBrushBuilder);
            defaultBrushBuilder.setColor(CommonHelper.defaultColor);
            paintBottomView.setCurrentColor(CommonHelper.defaultColor);
            applyLineType(DrawModel.DrawLine.LineType.NORMAL);
            // For LIUYE_PEN, a no-pressure builder replaces the one just stored. Fill mode makes
            // it a non-eraser with SALIXLEAF_SOLID, and no-fill mode an eraser with SALIXLEAF.
            if (BrushManager.getInstance().isFillTool(ordinal)) {
                if (currentBrushType == BrushType.LIUYE_PEN) {
                    BrushModel.Brush.Builder builder = BrushManager.getInstance().getNoPressureBrush();
                    builder.setColor(CommonHelper.defaultColor);
                    pencilIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_liuye_pen));
                    if(AppPreferences.isLiuyeFill()) {
                        builder.setEraser(false);
                        applyLineType(DrawModel.DrawLine.LineType.SALIXLEAF_SOLID);
                    }else{
                        builder.setEraser(true);
                        applyLineType(DrawModel.DrawLine.LineType.SALIXLEAF);
                    }
                    CommonHelper.brushBuilders.put(paintView.MINE_KEY, builder);
                } else {
                    pencilIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_paint_bucket));
                    // The bucket refuses a hidden current layer. The toast is shown and the method
                    // returns before PAINT_POT or the sampling scope is applied, although the
                    // bucket icon is already set.
                    Layer currentLayer = paintView.getLayerManager().getCurrentLayer(paintView.MINE_KEY);
                    if (!currentLayer.isVisible()) {
                        ToastHelper.showToast(R.string.cur_layer_not_visible, ToastHelper.ToastType.ERROR);
                        return;
                    }
                    applyLineType(DrawModel.DrawLine.LineType.PAINT_POT);
                    // 应用当前模式
                    paintView.setmSampleForAll(AppPreferences.getBoolean(SAMPLE_FOR_ALL_KEY, false));
                }
            }
        } else if (type == PaintBottomView.TOOL_TYPE.ERASER) {
            currentBrushType = BrushType.EARASER;
            applyLineType(DrawModel.DrawLine.LineType.NORMAL);
            // The eraser's builder comes from the last saved brush id and still takes the pen
            // colour. The bottom-bar list is pointed at the PEN tool with the EARASER type.
            String lastSelectBrushId = AppPreferences.getLastBrushId();
            BrushModel.Brush.Builder defaultBrushBuilder = BrushManager.getInstance().getBrushById(lastSelectBrushId);
            CommonHelper.brushBuilders.put(paintView.MINE_KEY, defaultBrushBuilder);
            defaultBrushBuilder.setColor(CommonHelper.defaultColor);
            if (secondPenAdapter != null) {
                secondPenAdapter.setTool(PaintBottomView.TOOL_TYPE.PEN, currentBrushType);
                secondPenAdapter.notifyDataSetChanged();
            }
        } else if (type == PaintBottomView.TOOL_TYPE.SHAPE) {
            // The shape type comes from its own saved ordinal, and its line type from
            // BrushManager's mapping of that ordinal; the fill colour goes to the bottom bar and
            // the builder.
            int ordinal = AppPreferences.getDefaultBrushType();
            currentBrushType = BrushManager.getInstance().getBrushTypeByOrdinal(ordinal);
            paintBottomView.setCurrentColor(CommonHelper.fillColor);
            applyLineType(BrushManager.getInstance().getLineType(ordinal));
            BrushModel.Brush.Builder defaultBrushBuilder = BrushManager.getInstance().getDefaultBrush();
            CommonHelper.brushBuilders.put(paintView.MINE_KEY, defaultBrushBuilder);
            defaultBrushBuilder.setColor(CommonHelper.fillColor);
            if (secondPenAdapter != null) {
                secondPenAdapter.setTool(PaintBottomView.TOOL_TYPE.PEN, currentBrushType);
                secondPenAdapter.notifyDataSetChanged();
            }
        }
    }

    private void applyLineType(DrawModel.DrawLine.LineType type) {
        paintView.setLineType(type, paintView.MINE_KEY);
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Codes are matched against the NextStepType ordinals for replay and canvas size, and
        // against 222 for export; any other code is ignored.
        if (requestCode == NextStepType.REPLAY.ordinal()) {
            openReplay();
        } else if (requestCode == NextStepType.CANVAS_SIZE.ordinal()) {
            openCanvasSizeChange();
        } else if (requestCode == 222) {
            if (paintView.checkShouldSave()) {
                paintView.beginSaveDraft(new PaintView.SaveListener() {
                    @Override
                    public void onSaveSuccess() {
                        showExportDialog();
                    }

                    @Override
                    public void onSaveProgress(int percent) {

                    }

                    @Override
                    public void onSaveFailed() {
                    }
                }, false);
            } else {
                showExportDialog();
            }
        }
    }

    final void onBrushChanged(final PaintBottomView.TOOL_TYPE tool, final BrushSelectModel brushSelectModel, boolean isFill) {
        // Applies a brush picked from a pen list. A builder set aside by an earlier LIUYE_PEN pick
        // is restored first. Ordinary pens fetch the builder for currentBrushType with the NORMAL
        // line type. Bucket and LIUYE_PEN keep the active builder, and LIUYE_PEN sets it aside and
        // installs a no-pressure builder. The pen colour is then applied, the sliders refreshed
        // unless isFill, and the sample redrawn.
        BrushModel.Brush.Builder liuyeBuilder = null;
        if (pendingBrushBuilder != null) {
            CommonHelper.brushBuilders.put(paintView.MINE_KEY, pendingBrushBuilder);
            pendingBrushBuilder = null;
        }
        if (tool == PaintBottomView.TOOL_TYPE.PEN) {
            BrushModel.Brush.Builder defaultBrushBuilder;
            if (currentBrushType != BrushType.BUCKET && currentBrushType!=BrushType.LIUYE_PEN) {
                applyLineType(DrawModel.DrawLine.LineType.NORMAL);
                defaultBrushBuilder = BrushManager.getInstance().getBrushById(BrushManager.getInstance().getBrushId(currentBrushType));
                int drawableResId = BrushManager.getInstance().getBrushDrawable(currentBrushType);
                pencilIcon.setImageDrawable(getResources().getDrawable(drawableResId));
            } else {
                defaultBrushBuilder = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
                if (currentBrushType!=BrushType.LIUYE_PEN) {
                    pencilIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_paint_bucket));
                    Layer currentLayer = paintView.getLayerManager().getCurrentLayer(paintView.MINE_KEY);
                    // 当图层隐藏
                    if (!currentLayer.isVisible()) {
                        ToastHelper.showToast(R.string.cur_layer_not_visible, ToastHelper.ToastType.ERROR);
                        // A hidden current layer stops the bucket here, before the brush type is
                        // saved or the sample redrawn.
                        return;
                    }
                    applyLineType(DrawModel.DrawLine.LineType.PAINT_POT);
                    paintView.setmSampleForAll(AppPreferences.getBoolean(SAMPLE_FOR_ALL_KEY, false));
                } else {
                    pencilIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_liuye_pen));
                    // Setting the current builder aside lets the next brush change restore it.
                    pendingBrushBuilder = defaultBrushBuilder;
                    liuyeBuilder = BrushManager.getInstance().getNoPressureBrush();
                    liuyeBuilder.setColor(CommonHelper.defaultColor);
                    if(AppPreferences.isLiuyeFill()) {
                        liuyeBuilder.setEraser(false);
                        applyLineType(DrawModel.DrawLine.LineType.SALIXLEAF_SOLID);
                    }else{
                        liuyeBuilder.setEraser(true);
                        applyLineType(DrawModel.DrawLine.LineType.SALIXLEAF);
                    }
                }
            }
            pencilIcon.setSelected(true);
            AppPreferences.saveBrushType(currentBrushType);
            if (liuyeBuilder != null) {
                CommonHelper.brushBuilders.put(paintView.MINE_KEY, liuyeBuilder);
            } else {
                defaultBrushBuilder.setColor(CommonHelper.defaultColor);
                CommonHelper.brushBuilders.put(paintView.MINE_KEY, defaultBrushBuilder);
            }
            if (!isFill) {
                // For LIUYE_PEN the sliders are set from the builder that was set aside, while the
                // active builder is the no-pressure one.
                updateBrushSettings(defaultBrushBuilder, currentBrushType);
            }
            drawSampleLine();
        } else if (tool == PaintBottomView.TOOL_TYPE.SHAPE) {
            onShapeSelected(brushSelectModel);
        }
    }

    private void onShapeSelected(BrushSelectModel brushSelectModel) {
        // Saves currentBrushType. Circle, line and rectangle set their matching line type only
        // when the selection is not filled; other shapes and filled selections leave the line type
        // as it is.
        AppPreferences.setBrushType(currentBrushType);
        if (currentBrushType == BrushType.CIRCLE) {
            if (!brushSelectModel.isFill()) {
                applyLineType(DrawModel.DrawLine.LineType.ELLIPSE);
            }
        } else if (currentBrushType == BrushType.LINE) {
            if (!brushSelectModel.isFill()) {
                applyLineType(DrawModel.DrawLine.LineType.LINE);
            }
        } else if (currentBrushType == BrushType.RECTANGLE) {
            if (!brushSelectModel.isFill()) {
                applyLineType(DrawModel.DrawLine.LineType.RECTANGLE);
            }
        } else if (currentBrushType == BrushType.FIVE_POINTED_STAR) {
            if (brushSelectModel.isFill()) {
            }
        } else if (currentBrushType == BrushType.TRIANGLE) {
            if (brushSelectModel.isFill()) {
            }
        } else if (currentBrushType == BrushType.HEART) {
            if (brushSelectModel.isFill()) {
            }
        }
    }

    // 显示选笔面板，并按工具类型切换其中的设置项
    final void showToolPanel(PaintBottomView.TOOL_TYPE type) {
        // Hides every optional section, then shows the pen list for pen and shape, or the
        // clear-canvas button for the other tools. updateBrushSettings at the end hides that
        // button again unless currentBrushType is EARASER.
        positionIndicator(type);
        selectPenRootView.setVisibility(View.VISIBLE);
        pensView.setVisibility(View.GONE);
        clearAllCanvasView.setVisibility(View.GONE);
        liuyeToolView.setVisibility(View.GONE);
        bucketToolView.setVisibility(View.GONE);
        fillView.setVisibility(View.GONE);
        brushWidthSetting.setProgressBarEnable(true);
        BrushModel.Brush.Builder builder = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
        if (PaintBottomView.TOOL_TYPE.PEN != type && PaintBottomView.TOOL_TYPE.SHAPE != type) {
            clearAllCanvasView.setVisibility(View.VISIBLE);
        } else {
            pensView.setVisibility(View.VISIBLE);
            if (PaintBottomView.TOOL_TYPE.SHAPE == type) {
                setupPenList(type);
            } else if (ScreenUtils.isPhoneScreen()) {
                pensView.setVisibility(View.GONE);
            } else {
                setupPenList(type);
            }
        }
        String widthTitle = StringDecoder.decode("");
        BrushSettingView.SettingType widthType = BrushSettingView.SettingType.PERCENT;
        String title = type == PaintBottomView.TOOL_TYPE.SHAPE ? StringDecoder.decode("") : widthTitle;
        // The width slider is set up with 0, 100, PERCENT and step 1, and the alpha slider with 0,
        // 1, DECIMAL and step 0.01. Both report to this activity's onSeekBarProgress.
        brushWidthSetting.setupInfo(null, title, 0, 100, 0, widthType, 1, this);
        brushAlphaSetting.setupInfo(null, StringDecoder.decode(""), 0, 1, 0, BrushSettingView.SettingType.DECIMAL, 0.01f, this);
        updateBrushSettings(builder, currentBrushType);
    }

    final void positionIndicator(PaintBottomView.TOOL_TYPE tool2) {
        // Moves the panel's arrow over the chosen tool: left margin = tool centre − 10 dp, bottom
        // margin = toolbar height + 5 dp. Example: a tool at x = 300 px that is 100 px wide has
        // its centre at 350, so the arrow starts 10 dp left of 350.
        View selectView = paintBottomView.getSelectView(tool2);
        if (selectView != null && arrowView != null) {
            int[] location = new int[2];
            selectView.getLocationInWindow(location);
            int centerX = location[0] + selectView.getWidth() / 2;
            RelativeLayout.LayoutParams selectLineLayoutParams = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
            if (selectLineLayoutParams == null) {
                selectLineLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            selectLineLayoutParams.setMargins(centerX - DimenUtils.dpToPx(20.0f) / 2, 0, 0, (int) ResourceHelper.getDimension(R.dimen.paint_bottom_tool_height) + DimenUtils.dpToPx(5.0f));
            arrowView.setLayoutParams(selectLineLayoutParams);
        }
    }

    @Override
    public void drawSampleLine() {
        //绘制示例线
        if (basePaintView != null) {
            // Runs on basePaintView's own queue, not on paintView's. Before initView sets
            // basePaintView, nothing is drawn.
            basePaintView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    basePaintView.drawSampleLine();
                }
            });
        }
    }

    private void refreshUndoRedo() {
        // Reads canUndo and canRedo on the paint view's queue, then posts the results to the main
        // thread to enable the buttons. Unlike updateUndoRedoState, it leaves the tint as it is.
        paintView.queueEvent(new Runnable() {
            @Override
            public void run() {
                final boolean redoable = paintView.canRedo(paintView.MINE_KEY);
                final boolean undoable = paintView.canUndo(paintView.MINE_KEY);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        redoView.setEnabled(redoable);
                        undoView.setEnabled(undoable);
                    }
                });
            }
        });
    }

    // 更改画笔设置的宽度和透明度
    private void updateBrushSettings(BrushModel.Brush.Builder builder, BrushType type) {
        // Resets the bucket, LIUYE_PEN and clear-canvas sections, then shows the ones the brush
        // type needs. It sets the title, width range and slider values and redraws the sample. The
        // width slider is hidden for the bucket and LIUYE_PEN.
        bucketToolView.setVisibility(View.GONE);
        liuyeToolView.setVisibility(View.GONE);
        clearAllCanvasView.setVisibility(View.GONE);
        brushWidthSetting.setVisibility(View.VISIBLE);

        brushSettingTitle.setText(builder.getName());

        boolean isBucketTool = false;
        boolean isLiuyeTool = false;
        if (type == BrushType.EARASER) {
            clearAllCanvasView.setVisibility(View.VISIBLE);
        } else if (type == BrushType.BUCKET) {
            isBucketTool = true;
            brushSettingTitle.setText(StringDecoder.decode(""));
        } else if (type == BrushType.LIUYE_PEN) {
            isLiuyeTool = true;
            brushSettingTitle.setText(StringDecoder.decode(""));
        } else if (type == BrushType.CIRCLE) {

        } else if (type == BrushType.LINE) {

        } else if (type == BrushType.RECTANGLE) {

        } else if (type == BrushType.FIVE_POINTED_STAR) {

        } else if (type == BrushType.TRIANGLE) {

        } else if (type == BrushType.HEART) {

        }
        if (isBucketTool || isLiuyeTool) {
            brushWidthSetting.setVisibility(View.GONE);
            if (isBucketTool) {
                bucketToolView.setVisibility(View.VISIBLE);
                // The highlighted button follows the saved sampling scope, the same preference
                // applied to the paint view when the bucket is chosen.
                if (AppPreferences.getBoolean(SAMPLE_FOR_ALL_KEY, false)) {
                    currentLayerText.setBackground(null);
                    allLayerText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                } else {
                    currentLayerText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                    allLayerText.setBackground(null);
                }
            } else {
                liuyeToolView.setVisibility(View.VISIBLE);
                // Reapplies the saved LIUYE_PEN fill mode as the line type and highlights the
                // matching button.
                if(AppPreferences.isLiuyeFill()) {
                    applyLineType(DrawModel.DrawLine.LineType.SALIXLEAF_SOLID);
                    liuyeFillText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                    liuyeNoFillText.setBackground(null);
                }else{
                    applyLineType(DrawModel.DrawLine.LineType.SALIXLEAF);
                    liuyeFillText.setBackground(null);
                    liuyeNoFillText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                }
            }
        }
        float minWidth = builder.getMinWidth();
        float maxWidth = builder.getMaxWidth();
        if (type == BrushType.EARASER) {
            // 橡皮轨迹大小设置
            maxWidth = 100;
        }
        brushWidthSetting.setMinMaxValue(minWidth, maxWidth);
        brushWidthSetting.setProgressFromBrushValue(builder.getWidth());
        // The alpha slider reads the shared bucket opacity for the bucket, the no-pressure brush's
        // alpha for LIUYE_PEN, and the builder's alpha otherwise. These are the same places
        // onSeekBarProgress writes to.
        if (currentBrushType == BrushType.BUCKET) {
            brushAlphaSetting.setProgressFromBrushValue(CommonHelper.bucketOpacity);
        } else if (currentBrushType == BrushType.LIUYE_PEN) {
            BrushModel.Brush.Builder builder2 = BrushManager.getInstance().getNoPressureBrush();
            brushAlphaSetting.setProgressFromBrushValue(builder2.getAlpha());
        } else {
            brushAlphaSetting.setProgressFromBrushValue(builder.getAlpha());
        }
        drawSampleLine();
    }

    @Override
    public void onSeekBarTouchStart(BrushSettingView view) {

    }

    @Override
    public void onSeekBarMoved(boolean isFromUser, float progress) {

    }

    @Override
    public void onSeekBarRelease(BrushSettingView view, float currentProgress) {

    }

    @Override
    public void onSeekBarProgress(BrushSettingView view, float currentProgress) {
        // Writes slider changes into the active builder under MINE_KEY, choosing by the slider's
        // view id.
        BrushModel.Brush.Builder brushBuilder = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
        switch (view.getId()) {
            case R.id.brush_setting1:
                // Except for brushes whose max width is 25, the small width moves in proportion to
                // the width change. Example: width 10, min 2, small 4 and a new value of 14 give
                // delta = 4 / 9 ≈ 0.444, so small = 4 + 3 × 0.444 ≈ 5.33. A result at or above the
                // max width is clamped to the max.
                if (brushBuilder.getMaxWidth() != 25) {
                    float delta = (currentProgress - brushBuilder.getWidth()) / (brushBuilder.getWidth() - brushBuilder.getMinWidth() + 1);
                   float newSmallLineWidth = brushBuilder.getSmallWidth() + (brushBuilder.getSmallWidth() - brushBuilder.getMinWidth() + 1) * delta;
                    // 不超过最大线宽
                    if (newSmallLineWidth > brushBuilder.getMinWidth() && newSmallLineWidth >= brushBuilder.getMaxWidth()) {
                        newSmallLineWidth = brushBuilder.getMaxWidth();
                    }
                    brushBuilder.setSmallWidth(newSmallLineWidth);
                }
                brushBuilder.setWidth(currentProgress);
                break;
            case R.id.brush_setting2:
                // The bucket keeps its opacity in CommonHelper.bucketOpacity. LIUYE_PEN writes the
                // value into both the active builder and the builder returned by
                // getNoPressureBrush.
                if(currentBrushType == BrushType.BUCKET) {
                    CommonHelper.bucketOpacity = currentProgress;
                }else if(currentBrushType == BrushType.LIUYE_PEN){
                    brushBuilder.setAlpha(currentProgress);
                    BrushModel.Brush.Builder builder = BrushManager.getInstance().getNoPressureBrush();
                    builder.setAlpha(currentProgress);
                }else {
                    brushBuilder.setAlpha(currentProgress);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPickColor() {
        paintView.showPickColor();
    }

    private void applyColor(int color, boolean isFinal, int type) {
        // Slot 1 sets the pen colour and slot 3 the fill colour, each in the bottom bar, in
        // CommonHelper and in the active builder. Slot 2 changes the background on the paint
        // view's queue. The colour is saved under its slot on every call, and on a final pick a
        // non-base colour also joins the recent list.
        if (type == 1) {
            paintBottomView.setCurrentColor(color);
            CommonHelper.defaultColor = color;
            BrushModel.Brush.Builder defaultBuilder = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
            defaultBuilder.setColor(color);
        } else if (type == 2) {
            paintView.queueEvent(() -> {
                // the palette shows each colour it passes; the one it closes with is recorded
                paintView.changeBgColor(paintView.MINE_KEY, currentLayerId, -1, color, isFinal, true);
            });
        } else if (type == 3) {
            paintBottomView.setCurrentColor(color);
            CommonHelper.fillColor = color;
            BrushModel.Brush.Builder defaultBuilder = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
            defaultBuilder.setColor(color);
        }
        AppPreferences.setColorByIndex(color, type);
        if (isFinal) {
            // 离开时，颜色不是基础色，加入常用色
            if (!paintBottomView.isBaseColor(color)) {
                addRecentColor(color, type);
            }
        }
    }

    private void showColorPalette(int colorType) {
        // 显示调色板
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_palette, null);
        PaletteColorViewUtils paletteColorViewUtils = new PaletteColorViewUtils(mActivity, contentView);
        PopupDialog.Builder builder = new PopupDialog.Builder(mActivity);
        builder.setView(contentView);
        PopupDialog paletteDialog = null;
        builder.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 保存最后一次
                applyColor(paletteColorViewUtils.getCurrentColor(), true, colorType);
            }
        });
        paletteDialog = builder.create();
        final PopupDialog finalPaletteDialog = paletteDialog;
        paletteColorViewUtils.setColorSelectListener(new PaletteColorViewUtils.ColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                applyColor(color, false, colorType);
                finalPaletteDialog.dismiss();
            }

            @Override
            public void onColorChanged(int color) {
                applyColor(color, false, colorType);
            }
        });
        // The starting colour is the active brush's, replaced by the draft's background for slot 2
        // or by the fill colour for slot 3. Slot 2 also uses the secondary recent list.
        int currentColor = CommonHelper.brushBuilders.get(paintView.MINE_KEY).getColor();
        if (colorType == 2) {
            // 背景
            currentColor = paintView.getDrawInfo().getAutoSaveDrawDataBuilder().getBgColor();
        } else if (colorType == 3) {
            // 填充颜色
            currentColor = CommonHelper.fillColor;
        }
        paletteColorViewUtils.setColorCount(colorType);
        paletteColorViewUtils.setSelectedColor(currentColor);
        paletteColorViewUtils.setColorMap(colorType == 2 ? recentColorsSecondary : recentColorsPrimary);
        paletteColorViewUtils.init();
        int[] pos = new int[2];
        rightRecyclerView.getLocationOnScreen(pos);
        // y = list top − popup height − 20 dp places the popup above the list. The arrow's right
        // margin = screenWidth − list x − arrowCenter/2 − 8 dp, where arrowCenter is the colour
        // view width minus the items view width.
        paletteDialog.showAtLocation(rightRecyclerView, 0, pos[0], pos[1] - paletteDialog.getHeight() - DimenUtils.dpToPx(20.0f));
        ImageView arrowView = contentView.findViewById(R.id.iv_arrow);
        int arrowCenter = (int) (ResourceHelper.getDimension(R.dimen.color_view_width) - ResourceHelper.getDimension(R.dimen.color_items_view_width));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(0, 0, CommonHelper.screenWidth - pos[0] - arrowCenter / 2 - DimenUtils.dpToPx(8.0f), 0);
        arrowView.setLayoutParams(params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void updateUndoRedoState() {
        // Uses the selection-aware checks and tints each icon paint_icon_tink when enabled and
        // all_line_gray when not. It is called on the UI thread from onActionChanged.
        redoView.setEnabled(paintView.canSelRedo());
        final boolean canSelUndo = paintView.canSelUndo();
        undoView.setEnabled(canSelUndo);
        ThemeUtils.tintImageView(redoView, ThemeUtils.resolveContextAttribute(this, paintView.canSelRedo() ? R.attr.paint_icon_tink : R.attr.all_line_gray).data);
        ThemeUtils.tintImageView(undoView, ThemeUtils.resolveContextAttribute(this, !canSelUndo ? R.attr.all_line_gray : R.attr.paint_icon_tink).data);
    }

    @Override
    public void onPenColorChanged(int colorItem) {
        applyColor(colorItem, false, currentToolType == PaintBottomView.TOOL_TYPE.PEN ? 1 : 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Shows the paint loading view for 50 ms before any result is handled. Only RESULT_OK with
        // request 444, the canvas size screen, does more. The result asks for a flip only, a flip
        // then a resize, or a resize only, all run on the paint view's queue, and the loading view
        // is hidden from the last callback on the UI thread.
        super.onActivityResult(requestCode, resultCode, data);
        this.paintView.showPaintLoadingView(true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                paintView.showPaintLoadingView(false);
                if (resultCode == RESULT_OK) {
                    if (requestCode == 444) {
                        final CanvasSizeChangeRet ret = (CanvasSizeChangeRet) data.getSerializableExtra(StringDecoder.decode(""));
                        loadingView.setVisibility(View.VISIBLE);
                        paintView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (ret.onlyFanZhuan) {
                                    paintView.flipCanvas(paintView.MINE_KEY, currentLayerId, paintView.getGifMakeData().getSelectedFrameId(), true, "", true, 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadingView.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    });
                                } else if (ret.fanZhuan) {
                                    // The resize starts from the flip's completion callback, so it
                                    // works on the flipped canvas.
                                    paintView.flipCanvas(paintView.MINE_KEY, currentLayerId, paintView.getGifMakeData().getSelectedFrameId(), true, "", true, 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            paintView.changeCanvasSize(paintView.MINE_KEY, currentLayerId, ret, true, new Runnable() {
                                                @Override
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadingView.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            }, true);
                                        }
                                    });
                                } else {

                                    paintView.changeCanvasSize(paintView.MINE_KEY, currentLayerId, ret, true, new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadingView.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }, true);
                                }
                            }
                        });
                    }
                }
            }
        }, 50);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save prompt as the close button instead of closing directly.
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the colour indicator.
        colorIndicatorView.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.undo:
                paintView.undo(paintView.MINE_KEY, true, false);
                break;
            case R.id.redo:
                paintView.redo(paintView.MINE_KEY, true, false);
                break;
            case R.id.layer_view:
                showLayerManager();
                break;
            case R.id.setting_view:
                showSettingMenu();
                break;
            case R.id.close_view:
                confirmExit();
                break;
            case R.id.select_pen_rootView:
                onSelectPenClicked();
                break;
            case R.id.clear_all_canvas_view:
                paintView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The current layer is looked up inside the queued task, so the clear uses
                        // the layer that is current when it runs. The panel closes right away.
                        final Layer layer = layerManager.getCurrentLayer(paintView.MINE_KEY);
                        paintView.clearLayer(paintView.MINE_KEY, currentLayerId, paintView.getGifMakeData().getSelectedFrameId(), layer,  true, true);
                    }
                });
                selectPenRootView.setVisibility(View.GONE);
                break;
            case R.id.tv_liuye_fill:
                // Fill and no-fill each install a no-pressure builder with the pen colour: fill as
                // a non-eraser with SALIXLEAF_SOLID, no-fill as an eraser with SALIXLEAF. The
                // choice is saved, the sample redrawn and the matching button highlighted.
                BrushModel.Brush.Builder builder = BrushManager.getInstance().getNoPressureBrush();
                builder.setEraser(false);
                builder.setColor(CommonHelper.defaultColor);
                CommonHelper.brushBuilders.put(paintView.MINE_KEY, builder);
                drawSampleLine();
                AppPreferences.setLiuyeFill(true);
                paintView.setLineType(DrawModel.DrawLine.LineType.SALIXLEAF_SOLID,paintView.MINE_KEY);
                liuyeFillText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                liuyeNoFillText.setBackground(null);
                break;
            case R.id.tv_liuye_no_fill:
                BrushModel.Brush.Builder builder2 = BrushManager.getInstance().getNoPressureBrush();
                builder2.setEraser(true);
                builder2.setColor(CommonHelper.defaultColor);
                CommonHelper.brushBuilders.put(paintView.MINE_KEY, builder2);
                drawSampleLine();
                AppPreferences.setLiuyeFill(false);
                paintView.setLineType(DrawModel.DrawLine.LineType.SALIXLEAF,paintView.MINE_KEY);
                liuyeFillText.setBackground(null);
                liuyeNoFillText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                break;
            case R.id.tv_current_layer:
                // These two buttons set the bucket's sampling scope both in preferences and on the
                // paint view; onToolTypeChanged and onBrushChanged read the preference back later.
                ToastHelper.show(getString(R.string.sample_for_one_layer), ToastHelper.ToastType.INFO);
                AppPreferences.setBoolean(SAMPLE_FOR_ALL_KEY, false);
                currentLayerText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                allLayerText.setBackground(null);
                paintView.setmSampleForAll(false);
                break;
            case R.id.tv_all_layer:
                ToastHelper.show(getString(R.string.sample_for_all_layer), ToastHelper.ToastType.INFO);
                AppPreferences.setBoolean(SAMPLE_FOR_ALL_KEY, true);
                currentLayerText.setBackground(null);
                allLayerText.setBackground(getResources().getDrawable(R.drawable.bg_tv_select));
                paintView.setmSampleForAll(true);
                break;
            default:
                break;
        }
    }

    final void dismissProgress() {
        // Clearing the field as well makes exportPicture build a new dialog next time; a second
        // call does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showAdjustMenu() {
        // Lists the filters in a 230 × 500 dp popup; each entry maps to a filter number passed to
        // FilterType.forNumber. The switch in showFilterSetting reads ordinal(), so these numbers
        // have to equal the enum ordinals for the right case to run.
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.layout_adjust_menu, null);
        PopupDialog.Builder builder = new PopupDialog.Builder(mActivity);
        builder.setView(contentView);
        builder.setSize(DimenUtils.dpToPx(230.0f), DimenUtils.dpToPx(500.0f));
        final PopupDialog dialog = builder.create();
        View advancedTextView = contentView.findViewById(R.id.paint_more_layout);
        View lightAndContrastTextView = contentView.findViewById(R.id.tv_light_and_contrast);
        View sexiangTextView = contentView.findViewById(R.id.tv_sexiang);
        View gaussianBlurTextView = contentView.findViewById(R.id.tv_gaussian_blur);
        View xiangaoTextView = contentView.findViewById(R.id.tv_xiangao);
        View granuleTextView = contentView.findViewById(R.id.tv_Granule);
        View mosaicTextView = contentView.findViewById(R.id.tv_Mosaic);
        View dispersionTextView = contentView.findViewById(R.id.tv_Dispersion);
        View oilPaintingTextView = contentView.findViewById(R.id.tv_Oil_painting);
        View embossmentTextView = contentView.findViewById(R.id.tv_Embossment);
        View arrow = contentView.findViewById(R.id.iv_arrow);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = -1;
                switch (v.getId()) {
                    // The header entry only closes the menu; pos stays -1, so no filter opens.
                    case R.id.paint_more_layout:
                        dialog.dismiss();
                        break;
                    case R.id.tv_light_and_contrast:
                        //亮度对比度
                        pos = 0;
                        break;
                    case R.id.tv_sexiang:
                        //色相
                        pos = 1;
                        break;
                    case R.id.tv_gaussian_blur:
                        //高斯模糊
                        pos = 2;
                        break;
                    case R.id.tv_xiangao:
                        pos = 3;
                        break;
                    case R.id.tv_Granule:
                        //颗粒
                        pos = 4;
                        break;
                    case R.id.tv_Mosaic:
                        //马赛克
                        pos = 6;
                        break;
                    case R.id.tv_Dispersion:
                        //发散
                        pos = 10;
                        break;
                    case R.id.tv_Oil_painting:
                        //油画
                        pos = 11;
                        break;
                    case R.id.tv_Embossment:
                        //浮雕
                        pos = 12;
                        break;
                    default:
                        break;
                }
                // Numbers 5 and 7 to 9 have no entry here.
                if (pos >= 0) {
                    LayerAction.FilterAction.FilterType filterType = LayerAction.FilterAction.FilterType.forNumber(pos);
                    showFilterSetting(filterType);
                    dialog.dismiss();
                }
            }
        };
        advancedTextView.setOnClickListener(clickListener);
        lightAndContrastTextView.setOnClickListener(clickListener);
        sexiangTextView.setOnClickListener(clickListener);
        gaussianBlurTextView.setOnClickListener(clickListener);
        xiangaoTextView.setOnClickListener(clickListener);
        granuleTextView.setOnClickListener(clickListener);
        mosaicTextView.setOnClickListener(clickListener);
        dispersionTextView.setOnClickListener(clickListener);
        oilPaintingTextView.setOnClickListener(clickListener);
        embossmentTextView.setOnClickListener(clickListener);
        contentView.setOnClickListener(clickListener);// 屏蔽下层View点击
        alignToSettingView(arrow);
        dialog.setAnchorView(settingView);
    }

    @Override
    protected boolean getFullScreen() {
        return true;
    }

    private void showFilterSetting(final LayerAction.FilterAction.FilterType filterType) {
        // Opens the filter panel for the current layer and starts a preview with the initial
        // values. Each slider or checkbox change calls beginSettingFilter again with the same
        // builder, so earlier settings are kept while one changes. Confirm and Cancel both go to
        // finishFilterSetting.
        final Layer layer = layerManager.getCurrentLayer(paintView.MINE_KEY);
        filterSettingView.removeSettingViews();
        filterSettingView.setTitleVisibility(View.GONE);
        filterSettingView.setVisibility(View.VISIBLE);
        filterSettingView.setListener(new FilterSettingView.ButtonListener() {
            @Override
            public void onConfirm() {
                finishFilterSetting(filterType, true);
            }

            @Override
            public void onCancel() {
                finishFilterSetting(filterType, false);
            }
        });
        switch (filterType.ordinal()) {
            case 0: {
                final LayerAction.FilterAction.LightContrastParams.Builder builder = LayerAction.FilterAction.LightContrastParams.newBuilder();
                FilterSettingView.SeekBarItem contrast = new FilterSettingView.SeekBarItem(1, 0, 2, 200, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder.setContrast(value));
                    }
                });
                FilterSettingView.SeekBarItem brightness = new FilterSettingView.SeekBarItem(1, 0, 2, 200, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        // The brightness slider is offset by 1, so a slider value of 1 sends
                        // brightness 0.
                        paintView.beginSettingFilter(layer, filterType, builder.setBrightness(value - 1));
                    }
                });
                filterSettingView.addSeekbarView(brightness);
                filterSettingView.addSeekbarView(contrast);
                // Hue 0 and saturation 1 are fixed for this filter. Case 1 uses the same builder
                // type with its own hue and saturation sliders and fixes brightness 0 and contrast
                // 1.
                paintView.beginSettingFilter(layer, filterType, builder.setHue(0).setBrightness(brightness.value - 1).setSaturation(1).setContrast(contrast.value));
            }
            break;
            case 1: {
                final LayerAction.FilterAction.LightContrastParams.Builder builder = LayerAction.FilterAction.LightContrastParams.newBuilder();
                FilterSettingView.SeekBarItem hue = new FilterSettingView.SeekBarItem(0, 0, (float) Math.PI * 2, 628, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder.setHue(value));
                    }
                });
                FilterSettingView.SeekBarItem saturation = new FilterSettingView.SeekBarItem(1, 0, 2, 200, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder.setSaturation(value));
                    }
                });
                filterSettingView.addSeekbarView(hue);
                filterSettingView.addSeekbarView(saturation);
                paintView.beginSettingFilter(layer, filterType, builder.setHue(hue.value).setSaturation(saturation.value).setBrightness(0).setContrast(1));
                break;
            }
            case 2: {
                final LayerAction.FilterAction.GaussianBlurParams.Builder builder2 = LayerAction.FilterAction.GaussianBlurParams.newBuilder();
                FilterSettingView.SeekBarItem blurSize = new FilterSettingView.SeekBarItem(0, 0, 15, 1, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        // The blur step is rounded from the slider and the blur size is always 1;
                        // the first call truncates the step with (int).
                        paintView.beginSettingFilter(layer, filterType, builder2.setBlurStep(Math.round(value)).setBlurSize(1));
                    }
                });
                filterSettingView.addSeekbarView(blurSize);
                paintView.beginSettingFilter(layer, filterType, builder2.setBlurStep((int) blurSize.value).setBlurSize(1));
                break;
            }
            case 3: {
                final LayerAction.FilterAction.GridParams.Builder builder3 = LayerAction.FilterAction.GridParams.newBuilder();
                FilterSettingView.CheckBoxItem getLine = new FilterSettingView.CheckBoxItem(false, StringDecoder.decode(""), new FilterSettingView.BooleanListener() {
                    @Override
                    public void onChecked(boolean value) {
                        // setVisibilityByParamsTag shows or hides items by tag, opposite to the
                        // checkbox. gridDist and colorGrid get their tags below through
                        // setParamsTag.
                        filterSettingView.setVisibilityByParamsTag(StringDecoder.decode(""), !value);
                        filterSettingView.setVisibilityByParamsTag(StringDecoder.decode(""), !value);
                        paintView.beginSettingFilter(layer, filterType, builder3.setGetLine(value));
                    }
                });
                FilterSettingView.SeekBarItem edgeWidth = new FilterSettingView.SeekBarItem(1, 0.1f, 3, 100, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder3.setEdgeW(value));
                    }
                });
                FilterSettingView.SeekBarItem gridDist = new FilterSettingView.SeekBarItem(10, 5, 100, 100, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder3.setGridDist(value));
                    }
                });
                gridDist.setParamsTag(StringDecoder.decode(""));
                FilterSettingView.CheckBoxItem colorGrid = new FilterSettingView.CheckBoxItem(false, StringDecoder.decode(""), new FilterSettingView.BooleanListener() {
                    @Override
                    public void onChecked(boolean value) {
                        // The colour-grid flag is sent inverted, both here and in the first call
                        // below.
                        paintView.beginSettingFilter(layer, filterType, builder3.setColorGrid(!value));
                    }
                });
                colorGrid.setParamsTag(StringDecoder.decode(""));
                filterSettingView.addCheckBoxView(getLine, colorGrid);
                filterSettingView.addSeekbarView(edgeWidth);
                filterSettingView.addSeekbarView(gridDist);
                paintView.beginSettingFilter(layer, filterType, builder3.setGetLine(getLine.checked).setEdgeW(edgeWidth.value).setGridDist(gridDist.value).setColorGrid(!colorGrid.checked));
            }
            break;
            case 4: {
                final LayerAction.FilterAction.GrainParams.Builder builder4 = LayerAction.FilterAction.GrainParams.newBuilder();
                FilterSettingView.SeekBarItem strength = new FilterSettingView.SeekBarItem(15, 0, 60, 100, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder4.setStrength(value));
                    }
                });
                filterSettingView.addSeekbarView(strength);
                paintView.beginSettingFilter(layer, filterType, builder4.setStrength(strength.value));
            }
            break;
            case 6: {
                final LayerAction.FilterAction.MosaicParams.Builder builder5 = LayerAction.FilterAction.MosaicParams.newBuilder();
                FilterSettingView.SeekBarItem size = new FilterSettingView.SeekBarItem(0, 0, 60, 1, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        // The mosaic size is rounded from the slider; the first call truncates it
                        // with (int).
                        paintView.beginSettingFilter(layer, filterType, builder5.setSize(Math.round(value)));
                    }
                });
                filterSettingView.addSeekbarView(size);
                paintView.beginSettingFilter(layer, filterType, builder5.setSize((int) size.value));
            }
            break;
            case 10: {
                final LayerAction.FilterAction.DispersionParams.Builder builder6 = LayerAction.FilterAction.DispersionParams.newBuilder();
                FilterSettingView.SeekBarItem item = new FilterSettingView.SeekBarItem(5, 0, 20, 10, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, builder6.setStrength(value));
                    }
                });
                filterSettingView.addSeekbarView(item);
                // The centre 0.5, 0.5 is set only on the first call. Later changes keep it because
                // the same builder is reused.
                paintView.beginSettingFilter(layer, filterType, builder6.setStrength(item.value).setCenterx(0.5f).setCentery(0.5f));
            }
            break;
            case 11: {
                //油画
                final LayerAction.FilterAction.SimpleParams.Builder str = LayerAction.FilterAction.SimpleParams.newBuilder();
                FilterSettingView.SeekBarItem strItem = new FilterSettingView.SeekBarItem(2.5f, 0, 10f, 10, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, str.setStrength(value));
                    }
                });
                filterSettingView.addSeekbarView(strItem);
                paintView.beginSettingFilter(layer, filterType, str.setStrength(strItem.value));
                break;
            }
            case 12: {
                //浮雕
                final LayerAction.FilterAction.SimpleParams.Builder str = LayerAction.FilterAction.SimpleParams.newBuilder();
                FilterSettingView.SeekBarItem strItem = new FilterSettingView.SeekBarItem(2f, 0, 5f, 10, StringDecoder.decode(""), new FilterSettingView.ProgressListener() {
                    @Override
                    public void onValueChanged(float value) {
                        paintView.beginSettingFilter(layer, filterType, str.setStrength(value));
                    }
                });
                filterSettingView.addSeekbarView(strItem);
                paintView.beginSettingFilter(layer, filterType, str.setStrength(strItem.value));
                break;
            }
            default:
                break;
        }
    }

    private void setupPadPenList(RecyclerView recyclerView,PaintBottomView.TOOL_TYPE type) {
        // Works like setupPenList on the given recycler, with its own adapter and
        // BrushSelectListener and without the decoration or margins.
        if (secondPenAdapter == null) {
            secondPenAdapter = new SelectPenAdapter(mActivity);
        }
        secondPenAdapter.setFill(false);
        secondPenAdapter.setTool(type, currentBrushType);
        CenterLayoutManager layoutManager = new CenterLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        secondPenAdapter.setListener(new BrushSelectListener(this, type, layoutManager,recyclerView));
        recyclerView.setAdapter(secondPenAdapter);
        if (currentBrushType == BrushType.SPRINKLE || currentBrushType == BrushType.BUCKET || currentBrushType == BrushType.LIUYE_PEN || currentBrushType == BrushType.BALL_POINT_PEN) {
            // 对于特效类型的笔，默认选中最后一个
            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        }
    }

    private void setupBackground() {
        // Builds two drawables from one bitmap: a circle kept as
        // DrawableHolder.placeholderDrawable and a rounded rectangle at the layer preview size
        // kept as errorDrawable. Each is set on penBackgroundLayout in turn, so the rounded one
        // ends up as its background; finish clears both holders.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pen);
        CircleBitmapDrawable drawable = new CircleBitmapDrawable(bitmap, (int) (ResourceHelper.getDimension(R.dimen.color_item_width) - DimenUtils.dpToPx(2.0f)));
        penBackgroundLayout.setBackground(drawable);
        if (penBackgroundLayout.getBackground() != null && penBackgroundLayout.getBackground() instanceof CircleBitmapDrawable) {
            DrawableHolder.placeholderDrawable = penBackgroundLayout.getBackground();
        }
        RoundedBitmapDrawable thumbPlaceholder = new RoundedBitmapDrawable(bitmap, (int) ResourceHelper.getDimension(R.dimen.layer_preview_size), (int) ResourceHelper.getDimension(R.dimen.layer_preview_size), DimenUtils.dpToPx(6.67f));
        penBackgroundLayout.setBackground(thumbPlaceholder);
        if (penBackgroundLayout.getBackground() != null && penBackgroundLayout.getBackground() instanceof RoundedBitmapDrawable) {
            DrawableHolder.errorDrawable = penBackgroundLayout.getBackground();
        }
    }

    @Override
    public void onExport(int type, int exportImageQuality, Platform share, boolean watermark) {
        // Passes logDraftEvent as true, so still images use the full canvas size, and makes this
        // activity the share callback.
        exportPicture(true, type, exportImageQuality, this, share, watermark);
    }

    @Override
    public void onShareResult(Platform platform, String path, int exportImageQuality) {
        // Needs a platform, a path and an existing file. Qualities other than 0 and 1 are shared
        // through LocalShareUtil, as WECHAT when the platform is Wechat and SYSTEM otherwise.
        // Qualities 0 and 1 go through the platform's own share with the image path and share type
        // 2.
        if (platform != null && path != null && new File(path).exists()) {
            if (exportImageQuality != 0 && exportImageQuality != 1) {
                LocalShareUtil.ShareType shareType = LocalShareUtil.ShareType.SYSTEM;
                LocalShareUtil.shareFile(this, path, platform.getName().equals(Wechat.NAME) ? LocalShareUtil.ShareType.WECHAT : shareType);
            } else {
                Platform.ShareParams params = new Platform.ShareParams();
                params.setImagePath(path);
                params.setShareType(2);
                platform.share(params);
            }
        }
    }

    @Override
    public void onFormatSelected(int format) {
        // Replaces any second-stage export dialog under its tag with a new one for the chosen
        // format, which reports back to this activity.
        BaseDialogFragment.removeFragment(getSupportFragmentManager(), StringDecoder.decode(""));
        ExportPictureView2 exportPictureView2 = new ExportPictureView2();
        exportPictureView2.setContentType(format);
        exportPictureView2.setExportListener(this);
        exportPictureView2.show(getSupportFragmentManager(), StringDecoder.decode(""));
    }

    final void startMp4Encode(final EncodeListener encodeListener, final boolean watermark, Bitmap result, final String path, final ExportCallback callback) {
        // 启动编码
        final int autoRewind = 0;
        GifExportTask exportTask = new GifExportTask(new Mp4FrameHolder(paintView), 24, path, callback, autoRewind);
        exportTask.setListener(encodeListener);
        paintView.setExportMp4(true);
        paintView.setDrawWatermark(watermark);
        paintView.setMp4AsyncTask(exportTask);
        exportTask.start();
        if (result != null) {
            if (watermark) {
                // The watermark source bitmap is recycled right after drawing.
                Bitmap bottomBitmap = BitmapFactory.decodeResource(DrawApplication.getInstance().getResources(), R.raw.video_watermark);
                GlRenderHelper.getInstance().drawWatermark(result, bottomBitmap);
                bottomBitmap.recycle();
            }
            exportTask.pushResult(result);
        }
        if (paintView.getDrawInfo() != null) {
            if (paintView.getDrawInfo().getExportDraftInfo() != null) {
                encodeListener.setWidth(paintView.getDrawInfo().getExportDraftInfo().getInitCanvasWidth());
                encodeListener.setHeight(paintView.getDrawInfo().getExportDraftInfo().getInitCanvasHeight());
            }
        }
        encodeListener.setQuality(32);
        encodeListener.setReplayListener(new EncodeListener.ReplayListener() {
            @Override
            public void onProgress(int progress) {
                if (progressDialog != null) {
                    progressDialog.setMessage(StringDecoder.decode("") + progress + StringDecoder.decode(""));
                }
            }

            @Override
            public void onFinished() {
                // 线程切换
                runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.setMessage(StringDecoder.decode(""));
                    }
                });
            }
        });
        encodeListener.start(false, true);
    }

    @Override
    public void onColorIndicatorMove(float x, float y, int color) {
        // A moving indicator re-applies the sampled colour on each move, through the same path as
        // its first showing.
        showColorIndicator(x, y, color);
    }

    @Override
    public void onCanvasStateChanged(int type) {
        // Only type 1 refreshes undo and redo; refreshUndoRedo then makes its own hop to the paint
        // view's queue and back.
        if (type == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUndoRedo();
                }
            });
        }
    }

    @Override
    public void onViewStateChanged(int newState) {
        colorIndicatorView.setVisibility(View.GONE);
    }

    @Override
    public void onBgSwitchToggled(boolean visible) {
        // Runs on the paint view's queue with the selected GIF frame id, so GIF make data must be
        // present.
        paintView.queueEvent(() -> {
            paintView.changeBgVisible(paintView.MINE_KEY, currentLayerId, paintView.getGifMakeData().getSelectedFrameId(), visible, true, true);
        });
    }

    final void exportPicture(final boolean logDraftEvent, final int type, final int exportImageQuality, final ExportPictureView.ShareCallback shareCallback, final Platform share, final boolean draw) {
        // Exports still images (qualities 0 to 2) by capturing a bitmap, and anything else as MP4
        // to the path from FileHelper. The exporting flag blocks another call until resetData or
        // an MP4 callback clears it, and the progress dialog is created only when none exists.
        if (exporting) {
            return;
        }
        exporting = true;
        String progressMessage = ResourceHelper.getString(R.string.pre_publish_hint);
        // Quality 3 changes only the progress text.
        if (exportImageQuality == 3) {
            progressMessage = ResourceHelper.getString(R.string.mp4_pre_publish_hint);
        }
        if (progressDialog == null) {
            DialogUtils.ProgressOptions progressOptions = new DialogUtils.ProgressOptions();
            progressOptions.setMessage(progressMessage);
            progressOptions.setCancelable(false);
            progressOptions.setCanceledOnTouchOutside(false);
            progressDialog = DialogUtils.showProgressDialog(this, progressOptions);
            progressDialog.show();
        }
        final Runnable resetData = new Runnable() {
            @Override
            public void run() {
                exporting = false;
                dismissProgress();
            }
        };
        if (exportImageQuality == 0 || exportImageQuality == 1 || exportImageQuality == 2) {
            int scaledWidth;
            int scaledHeight;
            // With logDraftEvent the full canvas size is used. Otherwise the size is scaled by
            // √(budget / (6 × (W·H + 500·W))). Example: 2000 × 3000 with a budget of 21,000,000
            // gives √(21,000,000 / 42,000,000) ≈ 0.707, so 1414 × 2121. A ratio above 1 is
            // replaced by √0.5.
            if (logDraftEvent) {
                scaledWidth = paintView.getmWidth();
                scaledHeight = paintView.getmHeight();
            } else {
                // 按可用内存缩小导出尺寸
                long budget = ClockHelper.getMemoryBudget();
                int mWidth = paintView.getmWidth();
                int mHeight = paintView.getmHeight();
                float ratio = (float) Math.sqrt(budget / (4 * 1.5f * ((float) (mWidth * mHeight) + 500 * mWidth)));
                if (ratio > 1) {
                    ratio = (float) Math.sqrt(0.5f);
                }
                scaledHeight = (int) (ratio * mHeight);
                scaledWidth = (int) (ratio * mWidth);
            }
            // The size hint is scaledWidth × scaledHeight × 4. ExportImageCallback receives
            // resetData along with the export settings and the share target.
            paintView.captureBitmap(scaledWidth * scaledHeight * 4, exportImageQuality == 0, false, new ExportImageCallback(this, exportImageQuality, type, resetData, shareCallback, share, logDraftEvent, draw));
        } else {
            final String path = FileHelper.getExportPath(type, exportImageQuality);
            captureMp4Frames(draw, new ExportCallback() {
                @Override
                public void onComplete(Object o) {
                    if (paintView.getMp4LayerManager() != null) {
                        paintView.getMp4LayerManager().release();
                        paintView.setMp4LayerManager(null);
                    }
                    exporting = false;
                    dismissProgress();
                    paintView.setExportMp4(false);
                    onExportResult(shareCallback, share, path, type, exportImageQuality);
                }

                @Override
                public void onCancel() {
                    if (paintView.getMp4LayerManager() != null) {
                        paintView.getMp4LayerManager().release();
                        paintView.setMp4LayerManager(null);
                    }
                    exporting = false;
                    dismissProgress();
                    paintView.setExportMp4(false);
                    runOnUiThread(resetData);
                }
            }, path);
        }
    }

    private void captureMp4Frames(boolean watermark, final ExportCallback callback, final String path) {
        // Sets up replay at 1080 × 1560 with both playback flags off, fits the canvas inside 1080
        // × 1560 keeping its ratio, and captures a bitmap of that size for BitmapSaveCallback.
        // Example: 2160 × 2160 is over by 2 in width against 1.38 in height, so it becomes 1080 ×
        // 1080; 1200 × 3000 becomes 624 × 1560.
        paintView.configReplayMp4Manager(null, paintView.getDrawInfo(), 1.0f, 1080f, 1560f);
        final EncodeListener mp4ReplayManager = paintView.getMp4ReplayManager();

        mp4ReplayManager.setPlaybackFlags(false, false);
        int width = paintView.getmWidth();
        int height = paintView.getmHeight();
        int maxWidth = 1080;
        int maxHeight = 1560;
        if (width > maxWidth || height > maxHeight) {
            // 那个比例大，就按照这个走
            if (width * 1.f / maxWidth > height * 1.f / maxHeight) {
                height = (int) (height * 1.f / width * maxWidth);
                width = maxWidth;
            } else {
                width = (int) (width * 1.f / height * maxHeight);
                height = maxHeight;
            }
        }
        paintView.captureBitmap(width * height * 4, true, false, new BitmapSaveCallback(this, mp4ReplayManager, watermark, path, callback));
    }

    @Override
    public void onVisibleLayersChanged(int key, Map<String, DrawModel.VisLayerInfo> visLayers) {
    }

    @Override
    public void onDrawStart() {
    }

    @Override
    public void onDrawEnd() {
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
    }

    @Override
    public void onRoomInit(int code, WebSocketDataEntity.RoomInitData data) {
    }

    @Override
    public void onSaveStateChanged(boolean saving) {
    }

    @Override
    public void onLayerPanelClosed() {
    }

    @Override
    public void onCanvasReady() {
        // without parameters initData has shown its error and the canvas stays empty
        if (paintVariables != null) {
            loadInitialContent();
        }
    }

    @Override
    public boolean onSendData(byte[] data) {
        return false;
    }

    @Override
    public void onConnectionClosed() {
    }

    @Override
    public void onPaintFinished() {
    }
}
