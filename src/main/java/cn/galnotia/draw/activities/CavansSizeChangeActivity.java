/*
 * Screen for choosing a new width and height for the canvas or for an image, with two sliders and
 * a preview view that can also be dragged, flipped and turned. The caller runs launch, which
 * stages the inputs in a static field that initData reads and clears. Slider moves and preview
 * gestures update each other, and listeners are detached during each programmatic update so
 * neither side calls back into itself. On confirm the size is checked against the size bounds, the
 * layer limit and the cache budget before a CanvasSizeChangeRet is returned to the caller.
 */
package cn.galnotia.draw.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.R;
import cn.galnotia.draw.model.CanvasSizeChangeRet;
import cn.galnotia.draw.paint.CanvasSizeChangeEffectView;
import cn.galnotia.draw.paint.manager.CacheManager;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.view.BrushSettingView;
import cn.galnotia.draw.view.CanvasRateView;
import cn.galnotia.draw.view.TopBar;

public class CavansSizeChangeActivity extends BaseActivity implements BrushSettingView.OnProgressChangeListener, View.OnClickListener, BrushSettingView.OnSeekBarEventListener {
    /**
     * width and height are the base size that checkSizeAllowed and the no-change test use;
     * onBorderLengthChanged replaces them, while oldWidth and oldHeight are only copied into the
     * result.
     */
    private int width, height, oldWidth, oldHeight;
    private Bitmap bitmap;
    private int changeMode;
    private BrushSettingView ws, hs;
    private TextView cancle, confirm;
    private int normalTextColor, errorTextColor;
    /**
     * Set on each slider touch start and by the switch; while true, onSeekBarProgress moves both
     * axes together.
     */
    private boolean keepRate = false;
    private CanvasSizeChangeEffectView effectView;
    private SwitchCompat keepratio;
    private ImageView fanZhuan, iv_rotate;
    /**
     * Width divided by height, captured at the start of each drag so the ratio stays fixed for the
     * whole drag.
     */
    private float aspectRatio;
    private int maxSize;
    private int minSize;
    private boolean seekBarTouching = false;
    private boolean seekBarMoving = false;
    private int maxLayerCount;
    // 临时复用float数组避免频繁创建
    private float[] clampedSize = new float[2];

    /**
     * 检查指定的宽高是否满足大小限制和缓存限制
     *
     * @param checkWidth  待检查的宽度
     * @param checkHeight 待检查的高度
     * @param showToast   是否弹出提示
     * @return true 允许；false 不允许
     */
    private boolean checkSizeAllowed(int checkWidth, int checkHeight, boolean showToast) {
        // A size outside the bounds fails without a toast, because the sliders already show the
        // limits.
        if (checkWidth > maxSize || checkWidth < minSize || checkHeight > maxSize || checkHeight < minSize) {
            return false;
        }
        int maxLayers = CanvasRateView.calcMaxLayer(this, checkWidth, checkHeight);
        // Rejects the size when it fits no layer at all, or fits fewer layers than the current
        // layer count.
        if (maxLayers <= 0 || maxLayers < maxLayerCount) {
            if (showToast) {
                ToastHelper.show(R.string.current_layer_count_exceed, ToastHelper.ToastType.ERROR);
            }
            return false;
        }
        // Long math keeps large sizes from overflowing int: 1000x1000 old plus 2000x1000 new,
        // times 4, times 10 layers, gives 120,000,000.
        long totalSize = ((long) width * height + (long) checkWidth * checkHeight) * 4 * maxLayerCount;
        // 缓存上限额外放宽 50MB
        if (totalSize > CacheManager.maxCacheSize + 52428800L) {
            if (showToast) {
                ToastHelper.show(R.string.current_layer_cache_exceed, ToastHelper.ToastType.ERROR);
            }
            return false;
        }
        return true;
    }

    private void confirmSizeChange() {
        updateClampedSize();
        float newW = clampedSize[0];
        float newH = clampedSize[1];
        // Both axes are rounded from the clamped slider values, so fractional slider values never
        // reach the result.
        int finalW = Math.round(newW);
        int finalH = Math.round(newH);
        boolean onlyFanZhuan = false;
        // 大小、位置和旋转都没变时
        if (finalW == width && finalH == height && effectView.getTotalRotate() == 0
                && !effectView.isMove()) {
            // 如果没翻转，才是真的没变化，否则只是翻转
            if (!effectView.getFanZhuan()) {
                ToastHelper.show(R.string.canvas_size_not_change, ToastHelper.ToastType.INFO);
                return;
            } else {
                // 只是翻转，宽度和高度没变，也需要返回给上一个页面
                onlyFanZhuan = true;
            }
        }

        // 校验通过才允许确认
        if (!checkSizeAllowed(Math.round(newW), Math.round(newH), true)) {
            return;
        }
        Intent intent = new Intent();
        CanvasSizeChangeRet canvasSizeChangeRet = new CanvasSizeChangeRet();
        canvasSizeChangeRet.oldWidth = oldWidth;
        canvasSizeChangeRet.oldHeight = oldHeight;
        canvasSizeChangeRet.width = Math.round(newW);
        canvasSizeChangeRet.height = Math.round(newH);
        canvasSizeChangeRet.srcX = effectView.getmSrcX();
        canvasSizeChangeRet.srcY = effectView.getmSrcY();
        canvasSizeChangeRet.srcWidth = effectView.getmSrcWidth();
        canvasSizeChangeRet.srcHeight = effectView.getmSrcHeight();
        canvasSizeChangeRet.dstX = effectView.getmDstX();
        canvasSizeChangeRet.dstY = effectView.getmDstY();
        // changeMode 1 marks an image change, and any other mode is treated as a canvas change,
        // matching the title picked in initView.
        canvasSizeChangeRet.image = changeMode == 1;
        canvasSizeChangeRet.fanZhuan = effectView.getFanZhuan();
        canvasSizeChangeRet.rotate = effectView.getTotalRotate();
        // A flip-only change still returns a result with the original size, so the caller can
        // apply just the mirror.
        canvasSizeChangeRet.onlyFanZhuan = onlyFanZhuan;
        intent.putExtra(StringDecoder.decode(""), canvasSizeChangeRet);
        CavansSizeChangeActivity.this.setResult(RESULT_OK, intent);
        CavansSizeChangeActivity.this.finish();
    }

    // 静态变量，用于页面切换传递参数
    public static SizeChangeParams pendingParams;

    /**
     * 大小更改参数
     */
    public static class SizeChangeParams {
        public Bitmap bitmap;
        public int width;
        public int height;
        public int oldWidth;
        public int oldHeight;
        public int maxSize;
        public int minSize;
        public int maxLayerCount;
    }

    /**
     * The params go through a static field, not the intent, and type is stored as an extra that
     * initView reads as changeMode.
     */
    public static void launch(Activity context, SizeChangeParams params, int requesCode, int type) {
        pendingParams = params;
        Intent intent = new Intent(context, CavansSizeChangeActivity.class);
        intent.putExtra(StringDecoder.decode(""), type);
        context.startActivityForResult(intent, requesCode);
    }

    /**
     * Writes into the shared clampedSize array, so callers read both entries right after the call
     * and before any other update.
     */
    private void updateClampedSize() {
        float newW = ws.getValue();
        float newH = hs.getValue();
        if (newW < minSize) {
            newW = minSize;
        } else if (newW > maxSize) {
            newW = maxSize;
        }
        if (newH < minSize) {
            newH = minSize;
        } else if (newH > maxSize) {
            newH = maxSize;
        }
        clampedSize[0] = newW;
        clampedSize[1] = newH;
    }

    /**
     * 根据手势变化的宽高，同步更新两个SeekBar滑块位置
     * 只更新传入值大于0的方向
     */
    private void syncSeekBars(int gestureW, int gestureH) {
        // 临时取消SeekBar的回调，避免progress变化触发自身onSeekBarProgress逻辑
        ws.setEventListner(null);
        hs.setEventListner(null);
        if (gestureW > 0) {
            // Slider progress is an offset from minSize: with minSize 1, a gesture width of 500
            // sets progress 499.
            ws.setProgressValue(gestureW - minSize);
        }
        if (gestureH > 0) {
            hs.setProgressValue(gestureH - minSize);
        }
        // 恢复SeekBar回调
        ws.setEventListner(this);
        hs.setEventListner(this);
    }

    @Override
    public void onSeekBarTouchState(BrushSettingView v, boolean isTouch, boolean isMove) {
        // Stored so the end of onSeekBarProgress can tell a finished drag from one still in
        // progress.
        seekBarTouching = isTouch;
        seekBarMoving = isMove;
    }

    @Override
    public void onSeekBarRelease(BrushSettingView v, float p) {
    }

    @Override
    public void onSeekBarProgress(BrushSettingView v, float p) {
        // -1 marks an axis this step did not compute; later it is filled from that slider's
        // current value.
        int w = -1;
        int h = -1;
        boolean isWidth = ws.equals(v);
        if (isWidth) {
            if (keepRate) {
                // With ratio 2, minSize 100 and p 100, hExt is 50, so it is raised to 100 and w
                // becomes 200, pulling the width slider back up.
                float hExt = p / aspectRatio;
                if (hExt > maxSize) {
                    hExt = maxSize;
                    w = Math.round(hExt * aspectRatio);
                } else if (hExt < minSize) {
                    hExt = minSize;
                    w = Math.round(hExt * aspectRatio);
                } else {
                    w = Math.round(p);
                }
                h = Math.round(hExt);
            } else {
                w = Math.round(p);
            }
        } else {
            if (keepRate) {
                // Mirror of the width branch: the linked width is clamped first, then height is
                // recomputed from the clamped width.
                float wExt = p * aspectRatio;
                if (wExt > maxSize) {
                    wExt = maxSize;
                    h = Math.round(wExt / aspectRatio);
                } else if (wExt < minSize) {
                    wExt = minSize;
                    h = Math.round(wExt / aspectRatio);
                } else {
                    h = Math.round(p);
                }
                w = Math.round(wExt);
            } else {
                h = Math.round(p);
            }
        }
        // 处理 SeekBar 回调，避免死循环
        ws.setEventListner(null);
        hs.setEventListner(null);
        if (w > 0) {
            ws.setProgressFromBrushValue(w);
        } else {
            w = Math.round(ws.getValue());
        }
        if (h > 0) {
            hs.setProgressFromBrushValue(h);
        } else {
            h = Math.round(hs.getValue());
        }
        // The preview gets both sizes plus which slider moved, so it knows which axis was moved
        // directly.
        effectView.setTailorXAndY(isWidth, w, h);
        ws.setEventListner(this);
        hs.setEventListner(this);
        updateClampedSize();
        // SeekBar拖动时也要更新数值文字颜色，校验时不弹Toast
        if (!checkSizeAllowed(Math.round(clampedSize[0]), Math.round(clampedSize[1]), false)) {
            // 不满足，变红
            ws.setValueTextColor(errorTextColor);
            hs.setValueTextColor(errorTextColor);
        } else {
            // 满足，恢复颜色
            ws.setValueTextColor(normalTextColor);
            hs.setValueTextColor(normalTextColor);
        }
        // 已松手且发生过拖动时，按释放处理
        if (!seekBarTouching && seekBarMoving) {
            onSeekBarRelease(null, -1);
        }
    }

    @Override
    public void onSeekBarMoved(boolean fromUser, float value) {
    }

    @Override
    public void onSeekBarTouchStart(BrushSettingView v) {
        // The ratio comes from the clamped values, so the divisor is at least minSize as long as
        // minSize is positive.
        if (keepratio.isChecked()) {
            keepRate = true;
            updateClampedSize();
            float newW = clampedSize[0];
            float newH = clampedSize[1];
            aspectRatio = (newW * 1.0f) / newH;
        } else {
            keepRate = false;
        }
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_cavans_size_change);
    }

    @Override
    protected void initView() {
        // Defaults to 0, the canvas mode, when the caller passed no type.
        changeMode = getIntent().getIntExtra(StringDecoder.decode(""), 0);
        ((TopBar) findViewById(R.id.topBar)).setTitle(changeMode == 0 ? R.string.canvas_size_change : R.string.image_size_change);
        effectView = findViewById(R.id.effect_view);
        ws = findViewById(R.id.xtailor_seekb);
        hs = findViewById(R.id.ytailor_seekb);
        keepratio = findViewById(R.id.switchCompat);
        fanZhuan = findViewById(R.id.iv_fan_zhuan);
        iv_rotate = findViewById(R.id.iv_rotate);
        cancle = findViewById(R.id.cancle);
        confirm = findViewById(R.id.confirm);
        normalTextColor = ThemeUtils.resolveContextAttribute(this, R.attr.item_text_color).data;
        errorTextColor = getResources().getColor(R.color.orangered);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 使用启动时传入的参数
        if (pendingParams != null) {
            oldWidth = pendingParams.oldWidth;
            oldHeight = pendingParams.oldHeight;
            width = pendingParams.width;
            height = pendingParams.height;
            // The values reported back as oldWidth and oldHeight are set to the width and height
            // passed in.
            oldWidth = width;
            oldHeight = height;
            bitmap = pendingParams.bitmap;
            maxSize = pendingParams.maxSize;
            minSize = pendingParams.minSize;
            maxLayerCount = pendingParams.maxLayerCount;

            // the screen opens unturned; changeMode (canvas or image) only picks the title and the result's image flag
            effectView.init(bitmap, width, height, minSize, maxSize, 0);

            ws.setupInfo(null, ResourceHelper.getString(R.string.width_str1), minSize, maxSize, 0,
                    BrushSettingView.SettingType.SIZE, 1f, null, true);
            hs.setupInfo(null, ResourceHelper.getString(R.string.height_str1), minSize, maxSize, 0,
                    BrushSettingView.SettingType.SIZE, 1f, null, true);
            // Listeners are attached only after the start values are set, so the setup does not
            // fire onSeekBarProgress.
            ws.setProgressValue(width - minSize);
            hs.setProgressValue(height - minSize);
            ws.setEventListner(this);
            hs.setEventListner(this);

            // 清空静态变量
            pendingParams = null;
        } else {
            // Without staged params there is no size to edit, so the screen closes.
            finish();
        }
    }

    @Override
    protected void bindListener() {
        fanZhuan.setOnClickListener(this);
        iv_rotate.setOnClickListener(this);
        confirm.setOnClickListener(this);
        cancle.setOnClickListener(this);
        keepratio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on or off applies right away, to both the slider linking and
                // the preview's gesture handling.
                keepRate = b;
                effectView.setIfKeepRate(keepRate);
            }
        });
        effectView.setListner(new CanvasSizeChangeEffectView.SizeChangeListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                syncSeekBars(w, h);
            }

            @Override
            public void onBorderLengthChanged(int newWidth, int newheight, int realWidth, int realheight) {
                // The preview reports a new real border size, which becomes the base size for
                // later checks and the no-change test.
                width = realWidth;
                height = realheight;
                syncSeekBars(newWidth, newheight);
            }
        });
        // These are the touch-start and touch-state callbacks, separate from the progress listener
        // set in initData.
        ws.setEventViewListner(this);
        hs.setEventViewListner(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancle) {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            finish();
        } else if (id == R.id.confirm) {
            confirmSizeChange();
        } else if (id == R.id.iv_fan_zhuan) {
            effectView.setFanZhuan();
        }
    }
}
