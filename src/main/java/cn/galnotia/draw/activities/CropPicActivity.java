/*
 * Lets the user crop, rotate, flip and fade an image, then save the result. The image comes either
 * from a file path or from the static pendingBitmap handoff; initData decodes it, shrinks it to
 * fit 1080x1920 and passes it to the surface view, while CropView draws the selection on top.
 * initData and bindListener both use the views found in initView, so initView has to run first.
 * Each click copies the CropView selection into the shared crop fields, and onBmRectChanged uses
 * them to put the selection back after the surface view re-lays out the bitmap. Confirming either
 * crops originalBitmap or asks the surface view for its bitmap in xianGao mode, then saves,
 * recycles the bitmaps and closes.
 */
package cn.galnotia.draw.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.helper.ImageSaver;
import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.CropView;
import cn.galnotia.draw.paint.PictureSizeChangeSurfaceView;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.view.BrushSettingView;

import com.ruffian.library.widget.RLinearLayout;

import java.io.File;

public class CropPicActivity extends BaseActivity implements View.OnClickListener, BrushSettingView.OnProgressChangeListener {

    /**
     * Static handoff from other code. initData copies it and then clears this reference, so a
     * later launch cannot pick up the same bitmap.
     */
    public static Bitmap pendingBitmap;

    /**
     * Working copy that rotate and flipHorizontal replace. Normal-mode confirm crops from it, and
     * both panel switches pass it to the surface view.
     */
    private Bitmap originalBitmap;
    private Bitmap currentBitmap;

    private RelativeLayout confirmView;
    private LinearLayout firstPanel;
    private LinearLayout bottomPanel;

    private Toolbar toolbar;
    private BrushSettingView opacitySetting;
    private BrushSettingView contrastSetting;
    private TextView titleView;
    private View backView;
    private CropView cropView;

    private RelativeLayout xianGaoSwitchView;
    private AppCompatImageView rotateButton, flipButton;

    private RLinearLayout xianGaoPanel;
    private SwitchCompat xianGaoSwitch;
    private PictureSizeChangeSurfaceView surfaceView;

    private String imagePath;
    /**
     * Selection in bitmap pixels, copied from CropView on each click and on opacity changes.
     * onBmRectChanged gives these values back to CropView when autoFit is set.
     */
    private int cropOffsetX = 0;
    private int cropOffsetY = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private int bitmapWidth;
    private int bitmapHeight;

    private boolean xianGaoMode = false;
    private Handler handler = new Handler();
    /**
     * 是否自动调整
     */
    private boolean autoFit = true;

    private boolean fromPending = false;

    private void showDisposingDialog() {
        showBaseLoadingDialog(false, false, ResourceHelper.getString(R.string.disposing));
    }

    /**
     * On failure nothing is recycled and the activity stays open, so the user can try again.
     */
    private void saveResult(Bitmap bitmap) {
        boolean success = ImageSaver.saveBitmapAndOpen(mActivity, bitmap);
        if (success) {
            recycleBitmaps();
            this.finish();
        }
    }

    /**
     * Redraws the source through a paint with reduced alpha into a new ARGB_8888 bitmap. An
     * opacity of exactly 1.0 returns the source object itself, not a copy. For example, 0.5 gives
     * alpha (int)127.5 = 127.
     */
    public static Bitmap applyOpacity(Bitmap source, float opacity) {
        if (opacity == 1.0f) {
            return source;
        }
        int alpha = (int) (opacity * 255);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(alpha);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0f, 0f, paint);
        return result;
    }

    /**
     * Sets only the path extra, so the boolean extra read in initData falls back to false and the
     * file route is taken.
     */
    public static void launch(Context context, String imagePath) {
        Intent intent = new Intent(context, CropPicActivity.class);
        intent.putExtra(StringDecoder.decode(""), imagePath);
        context.startActivity(intent);
    }

    /**
     * In xianGao mode the surface view builds the bitmap inside its queued event. Otherwise the
     * selection is cut from originalBitmap and faded by the surface view's current opacity.
     * Bitmap.createBitmap throws if offset plus size goes past the bitmap edge.
     */
    private void confirmCrop() {
        if (xianGaoMode) {
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = surfaceView.getResizedBitmap(cropOffsetX, cropOffsetY, cropWidth, cropHeight);
                    if (bitmap == null) {
                        ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                        return;
                    }
                    saveResult(bitmap);
                }
            });
        } else {
            Bitmap bitmap = applyOpacity(Bitmap.createBitmap(originalBitmap, cropOffsetX, cropOffsetY, cropWidth, cropHeight), surfaceView.getOpacity());
            if (bitmap == null) {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                return;
            }
            saveResult(bitmap);
        }
    }

    /**
     * Scales the image to fit within 1080x1920 and keeps its aspect ratio. The side that exceeds
     * its limit by the larger ratio is pinned. For example, 2160x1920 gives ratios 2.0 and 1.0, so
     * the width becomes 1080 and the height becomes 1920/2160*1080 = 960. A 1000x3840 image gives
     * 0.93 and 2.0, so the result is 500x1920.
     */
    private void downscaleIfLarge() {
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        if (width <= 1080 && height <= 1920) {
            return;
        }
        int targetWidth = 1080;
        int targetHeight = 1920;
        if (width * 1.0f / 1080.0f > height * 1.0f / 1920.0f) {
            targetHeight = (int) (height * 1.0f / width * 1080.0f);
        } else {
            targetWidth = (int) (width * 1.0f / height * 1920.0f);
        }
        currentBitmap = com.vondear.rxtools.RxImageTool.scale(currentBitmap, targetWidth, targetHeight);
    }

    /**
     * Hides the loading dialog 250 ms after the queued surface work posts back to the UI thread.
     */
    private void dismissLoadingDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissBaseLoadingDialog();
            }
        }, 250);
    }

    /**
     * Each bitmap is checked for null and for being already recycled, so this can run more than
     * once, and it can run before any bitmap has been loaded.
     */
    private void recycleBitmaps() {
        if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
            pendingBitmap.recycle();
        }
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
    }

    @Override
    public void onSeekBarProgress(BrushSettingView view, float opacity) {
        // Before the opacity change is queued, the current selection is saved without subtracting
        // one. If the surface view then reports a new rect while autoFit is set, onBmRectChanged
        // gives this selection back to CropView.
        if (opacitySetting.equals(view)) {
            cropOffsetX = cropView.getOffsetX();
            cropOffsetY = cropView.getOffsetY();
            cropWidth = cropView.getSrcWidth();
            cropHeight = cropView.getSrcHeight();
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    surfaceView.setOpacity(opacity);
                }
            });
        } else {
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onSeekBarTouchStart(BrushSettingView view) {
    }

    @Override
    public void onSeekBarMoved(boolean fromUser, float progress) {
    }

    @Override
    public void onSeekBarRelease(BrushSettingView view, float value) {
    }

    @Override
    protected void bindListener() {
        confirmView.setOnClickListener(this);
        backView.setOnClickListener(this);
        xianGaoSwitchView.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recycleBitmaps();
                finish();
            }
        });

        xianGaoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // From this toggle on, CropView is not refitted to the redrawn bitmap until a
                // rotate or a panel switch sets autoFit again.
                autoFit = false;
                surfaceView.setBrightToTrans(isChecked);
                surfaceView.requestRender();
            }
        });

        surfaceView.setOnBmRectChangedListner(new PictureSizeChangeSurfaceView.BmRectChangedListener() {
            @Override
            public void onBmRectChanged(RectF rectF) {
                // Runs whenever the surface view reports where the bitmap is drawn. CropView
                // always receives the current bitmap size, but its content rect and selection are
                // reset only while autoFit is true.
                cropView.setBmWidthAndHeight(bitmapWidth, bitmapHeight);
                if (autoFit) {
                    // The right and bottom edges are extended by twice CropView's left margin.
                    RectF contentRect = new RectF(
                            rectF.left,
                            rectF.top,
                            rectF.right + cropView.getMarginLeft() * 2,
                            rectF.bottom + cropView.getMarginLeft() * 2
                    );
                    cropView.setContentRect(contentRect);

                    // After a rotation, the saved edge fractions are used. Otherwise the last
                    // pixel selection is restored. Clearing the flag afterwards means only the
                    // first rect change after a rotation uses the fractions.
                    if (rotateDirty) {
                        cropView.setRotate(rotateLeft, rotateTop, rotateRight, rotateBottom, rotateClockwise);
                    } else {
                        cropView.setParams(cropOffsetX, cropOffsetY, cropWidth, cropHeight);
                    }

                    cropView.setInvalidate();
                    rotateDirty = false;
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra(StringDecoder.decode(""));
            fromPending = getIntent().getBooleanExtra(StringDecoder.decode(""), false);
        }

        // A missing pendingBitmap or a missing or empty file path shows an error and closes the
        // activity.
        if (fromPending) {
            if (pendingBitmap == null) {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                recycleBitmaps();
                this.finish();
            }
        } else {
            if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                recycleBitmaps();
                this.finish();
            }
        }

        try {
            if (fromPending) {
                // The static reference is dropped after copying, so recycleBitmaps later skips it,
                // and this activity owns only its own copy.
                currentBitmap = Bitmap.createBitmap(pendingBitmap);
                pendingBitmap = null;
            } else {
                currentBitmap = BitmapFactory.decodeFile(imagePath);
            }

            if (currentBitmap == null) {
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                recycleBitmaps();
                this.finish();
            } else {
                // Downscaling has to come before the size fields and originalBitmap are set, so
                // that crop coordinates match the bitmap that is shown. The first default
                // selection is the full size minus one, for example 1079x959 for a 1080x960 image.
                downscaleIfLarge();
                bitmapWidth = currentBitmap.getWidth();
                bitmapHeight = currentBitmap.getHeight();
                cropWidth = currentBitmap.getWidth() - 1;
                cropHeight = currentBitmap.getHeight() - 1;
                surfaceView.setBitmap(currentBitmap);
                originalBitmap = Bitmap.createBitmap(currentBitmap);
            }
        } catch (Exception e) {
            ToastHelper.show(StringDecoder.decode("") + e.getMessage(), ToastHelper.ToastType.ERROR);
            recycleBitmaps();
            this.finish();
        }

        // Both sliders run from 0 to 1 in steps of 0.01 and start at 100. The activity listens to
        // both and tells them apart in onSeekBarProgress.
        opacitySetting.setupInfo(null, StringDecoder.decode(""), 0, 1.0f, 0, BrushSettingView.SettingType.FLOAT, 0.01f, null, true);
        contrastSetting.setupInfo(null, ResourceHelper.getString(R.string.duibidu), 0, 1.0f, 0, BrushSettingView.SettingType.FLOAT, 0.01f, null, true);
        opacitySetting.setProgressValue(100);
        contrastSetting.setProgressValue(100);

        opacitySetting.setEventListner(this);
        contrastSetting.setEventListner(this);

        // The -1 values are MATCH_PARENT. Subtracting CropView's own margin makes its frame start
        // 20dp in from each edge.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cropView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(-1, -1);
        }
        int margin = DimenUtils.dpToPx(20.0f) - cropView.getMarginLeft();
        layoutParams.setMargins(margin, margin, margin, margin);
        cropView.setLayoutParams(layoutParams);
    }

    @Override
    protected void initView() {
        toolbar = findViewById(R.id.hsj_toolbar);
        toolbar.setBackgroundColor(ResourceHelper.getColor(R.color.transparent));
        titleView = findViewById(R.id.textView_app_name);
        titleView.setText("");

        confirmView = findViewById(R.id.iv_right);
        bottomPanel = findViewById(R.id.bottom_view);
        firstPanel = findViewById(R.id.view1);
        opacitySetting = findViewById(R.id.opacity_seekb);

        xianGaoSwitchView = findViewById(R.id.switch_xiangao_view);
        rotateButton = findViewById(R.id.iv_rotate);
        flipButton = findViewById(R.id.iv_fan_zhuan);
        xianGaoPanel = findViewById(R.id.view2);
        backView = findViewById(R.id.back_to_view1);
        contrastSetting = findViewById(R.id.contrast_seekb);
        xianGaoSwitch = findViewById(R.id.xiangao_switch);
        cropView = findViewById(R.id.cropView);
        surfaceView = findViewById(R.id.surface_view);
    }

    private float rotateLeft = 1.0f;
    private float rotateTop = 1.0f;
    private float rotateRight = 1.0f;
    private float rotateBottom = 1.0f;
    private boolean flipped = false;
    private int rotationDegrees = 0;

    public void rotate(boolean clockwise) {
        rotateDirty = true;
        // crop margins as fractions of the displayed bitmap rect, handed to the crop view after rotating
        rotateLeft = (cropOffsetX * 1.0f) / cropView.getmPixlesRate() / cropView.getmDstBmRectWidth();
        rotateTop = (cropOffsetY * 1.0f) / cropView.getmPixlesRate() / cropView.getmDstBmRectHeight();
        rotateRight = 1.0f - ((cropOffsetX + cropWidth) * 1.0f) / cropView.getmPixlesRate() / cropView.getmDstBmRectWidth();
        rotateBottom = 1.0f - ((cropOffsetY + cropHeight) * 1.0f) / cropView.getmPixlesRate() / cropView.getmDstBmRectHeight();
        // autoFit and rotateDirty make the next bitmap-rect change place the selection from these
        // fractions.
        autoFit = true;
        rotationDegrees += clockwise ? 90 : -90;

        Matrix matrix = new Matrix();
        matrix.setRotate(clockwise ? 90 : -90);
        // Rotating by 90 degrees swaps width and height, so the size fields are read again from
        // the new bitmap.
        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        bitmapWidth = originalBitmap.getWidth();
        bitmapHeight = originalBitmap.getHeight();
        surfaceView.setBitmap(originalBitmap);
        surfaceView.requestRender();
    }

    /**
     * rotateClockwise is never assigned in this class, so it stays false, and the rotate button
     * always turns the image 90 degrees counter-clockwise.
     */
    private boolean rotateDirty = false;
    private boolean rotateClockwise = false;

    /**
     * Mirrors originalBitmap in place by scaling x by -1. autoFit is cleared, so the selection
     * stays at its current screen position and is not refitted.
     */
    public void flipHorizontal() {
        autoFit = false;
        flipped = !flipped;
        Matrix matrix = new Matrix();
        matrix.postScale(-1.0f, 1.0f);
        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        surfaceView.setBitmap(originalBitmap);
        surfaceView.requestRender();
    }

    @Override
    public void onClick(View view) {
        // Every click first takes the current selection from CropView, so confirm, rotate and the
        // panel switches all work on what the user last dragged. Width and height are stored minus
        // one, as initData does.
        cropOffsetX = cropView.getOffsetX();
        cropOffsetY = cropView.getOffsetY();
        cropWidth = cropView.getSrcWidth() - 1;
        cropHeight = cropView.getSrcHeight() - 1;
        switch (view.getId()) {
            case R.id.back_to_view1:
                autoFit = true;
                showDisposingDialog();
                firstPanel.setVisibility(View.VISIBLE);
                xianGaoPanel.setVisibility(View.GONE);
                xianGaoMode = false;
                // The mode flag and bitmap change inside the surface view's queue. The dialog is
                // hidden only after that work has run and posted back to the UI thread.
                surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        surfaceView.setIsXianGao(xianGaoMode);
                        surfaceView.setBitmap(originalBitmap);
                        surfaceView.requestRender();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDelayed();
                            }
                        });
                    }
                });
                break;
            case R.id.iv_fan_zhuan:
                flipHorizontal();
                break;
            case R.id.iv_right:
                confirmCrop();
                break;
            case R.id.iv_rotate:
                rotate(rotateClockwise);
                break;
            case R.id.switch_xiangao_view:
                autoFit = true;
                showDisposingDialog();
                firstPanel.setVisibility(View.GONE);
                xianGaoPanel.setVisibility(View.VISIBLE);
                xianGaoMode = true;
                surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The surface view gets a copy, so originalBitmap stays unchanged for
                        // going back to the first panel.
                        Bitmap bitmap = Bitmap.createBitmap(originalBitmap);
                        surfaceView.setBitmap(bitmap);
                        surfaceView.setIsXianGao(xianGaoMode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDelayed();
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        // Reported true, which makes the translucent toolbar set in initView sit over the content.
        return true;
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_crop_pic);
    }
}
