/*
 * Implements a floating brush panel with two vertical drag handles, one for opacity and one for
 * stroke width, plus a preview and a value label that appear only while a handle is active.
 * Dragging a handle moves it along a track of height seekBarHeight. The handle's y offset is
 * turned into a value and written straight into the brush builder that CommonHelper.brushBuilders
 * keeps under mPaintView.MINE_KEY. On touch down, setValues reads that builder back, so the
 * handles and preview start from the stored brush. Releasing or cancelling the drag saves the
 * builder through PaintDbManager. setPaintView must be called before any touch or device call,
 * because every path reads mPaintView.MINE_KEY.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.R;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.view.BrushFastSettingPreviewView;

import com.scwang.smartrefresh.layout.util.DensityUtil;

public class BrushFastSetttingView extends RelativeLayout {

    /**
     * Tracks which handle owns the current drag. ACTION_MOVE changes a value only when the moved
     * view matches this state.
     */
    static final int STATE_NONE = 0;
    static final int STATE_CHANGE_OPACITY = 1;
    static final int STATE_CHANGE_WIDTH = 2;
    View opacity1View, opacity2View, opacity3View;
    RelativeLayout.LayoutParams opacityHandleParams;
    View width1View, width2View, width3View;
    RelativeLayout.LayoutParams widthHandleParams;
    TextView valueTv;
    BrushFastSettingPreviewView previewView;
    View bgView;
    RelativeLayout opacityLayout;
    RelativeLayout widthLayout;
    /**
     * Travel range for a handle's top y: the track height minus the handle height. Every value
     * mapping divides by this.
     */
    float seekBarHeight;
    private int maxWidth, maxHeight;

    OpacityWidthListener listener;

    /**
     * alphaCurValue holds opacity on a 0 to alphaMaxValue scale, so a builder alpha of 0.75 is
     * stored as 75.
     */
    float alphaMaxValue = 100, alphaCurValue = 0;
    /**
     * Refreshed from the brush builder by setValues. getWidthValue and setWidthBarPos map between
     * these bounds and handle position.
     */
    float widthMaxValue = 100, widthMinValue = 0, widthCurValue = 0;

    int originWidth, largeWidth;
    /**
     * Raw screen Y of the previous event. Raw coordinates keep the per-move delta steady even
     * though the handle itself is being moved.
     */
    float lastTouchY;
    int state = STATE_NONE;


    View.OnTouchListener touchListener;

    private PaintView mPaintView;

    private Drawable normalBackground;
    private Drawable activeBackground;

    public interface OpacityWidthListener {
        void onWidthChanged(float width);

        void onOpacityChanged(float opacity);
    }

    public BrushFastSetttingView(Context context) {
        super(context);
    }

    public BrushFastSetttingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrushFastSetttingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BrushFastSetttingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The normal background marks an idle handle. The plain white one replaces it while that
        // handle is being dragged.
        normalBackground = DrawableFactory.createRoundRectWithStroke(DensityUtil.dp2px(6), getResources().getColor(R.color.brush_fast_setting_bg), DensityUtil.dp2px(1), getResources().getColor(R.color.brush_fast_setting_border));
        activeBackground = DrawableFactory.createRoundRect(DensityUtil.dp2px(6), Color.WHITE);

        maxWidth = DensityUtil.dp2px(200) + 1;
        maxHeight = DensityUtil.dp2px(250) + 1;

        opacity1View = findViewById(R.id.opacity_1);
        opacity2View = findViewById(R.id.opacity_2);
        opacity3View = findViewById(R.id.opacity_3);

        opacity3View.setBackground(normalBackground);
        opacityHandleParams = (RelativeLayout.LayoutParams) opacity3View.getLayoutParams();
        opacity1View.setVisibility(INVISIBLE);

        width1View = findViewById(R.id.width_1);
        width2View = findViewById(R.id.width_2);
        width3View = findViewById(R.id.width_3);
        width3View.setBackground(normalBackground);
        widthHandleParams = (RelativeLayout.LayoutParams) width3View.getLayoutParams();
        width1View.setVisibility(INVISIBLE);

        valueTv = findViewById(R.id.brush_value);
        previewView = findViewById(R.id.preview_view);
        bgView = findViewById(R.id.view_bg);

        bgView.setVisibility(VISIBLE);
        findViewById(R.id.brush_size_view).setBackground(DrawableFactory.createRoundRectWithStroke(DensityUtil.dp2px(8), getResources().getColor(R.color.brush_fast_setting_bg), DensityUtil.dp2px(1), Color.TRANSPARENT));
        findViewById(R.id.border).setBackground(DrawableFactory.createRoundRectWithStroke(DensityUtil.dp2px(8), Color.TRANSPARENT, DensityUtil.dp2px(1), getResources().getColor(R.color.brush_fast_setting_border)));


        opacityLayout = findViewById(R.id.opacity_layout);
        widthLayout = findViewById(R.id.width_layout);

        bgView.setVisibility(GONE);
        previewView.setVisibility(GONE);
        valueTv.setVisibility(GONE);

        originWidth = getResources().getDimensionPixelSize(R.dimen.brush_fast_touch_rect_origin_width);
        largeWidth = getResources().getDimensionPixelSize(R.dimen.brush_fast_touch_rect_large_width);

        // Subtracting the handle's own height keeps a handle clamped at seekBarHeight inside the
        // track.
        seekBarHeight = getResources().getDimensionPixelSize(R.dimen.paint_fast_setting_seekbar_height)
                - getResources().getDimensionPixelSize(R.dimen.brush_fast_touch_rect_height);

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float curTouchY = event.getRawY();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:

                        // Starting a drag on one handle disables the other, so only one value
                        // changes per gesture. The argument to setValues picks which value the
                        // label shows.
                        if (v.equals(opacity2View)) {
                            opacity1View.setVisibility(VISIBLE);
                            opacity3View.setBackground(activeBackground);

                            opacityHandleParams.leftMargin = DensityUtil.dp2px(2);
                            state = STATE_CHANGE_OPACITY;
                            width2View.setEnabled(false);
                            setValues(false);
                        } else if (v.equals(width2View)) {
                            width1View.setVisibility(VISIBLE);
                            width3View.setBackground(activeBackground);

                            widthHandleParams.rightMargin = DensityUtil.dp2px(2);
                            state = STATE_CHANGE_WIDTH;
                            opacity2View.setEnabled(false);
                            setValues(true);
                        }

                        bgView.setVisibility(VISIBLE);
                        previewView.setVisibility(VISIBLE);
                        valueTv.setVisibility(VISIBLE);
                        lastTouchY = curTouchY;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    // A second finger touching down ends the drag the same way a lift does:
                    // handles return to idle, the other handle is re-enabled and the builder is
                    // saved.
                    case MotionEvent.ACTION_POINTER_DOWN:

                        opacity1View.setVisibility(INVISIBLE);
                        opacity3View.setBackground(normalBackground);

                        opacityHandleParams.leftMargin = 0;

                        width1View.setVisibility(INVISIBLE);
                        width3View.setBackground(normalBackground);
                        widthHandleParams.rightMargin = DensityUtil.dp2px(0);

                        opacity2View.setEnabled(true);
                        width2View.setEnabled(true);

                        bgView.setVisibility(GONE);
                        previewView.setVisibility(GONE);
                        valueTv.setVisibility(GONE);

                        state = STATE_NONE;

                        PaintDbManager.getInstance().saveBrush(CommonHelper.brushBuilders.get(mPaintView.MINE_KEY),
                                null, 2);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A positive offset means the finger moved down, which lowers both opacity
                        // and width.
                        float yOffset = curTouchY - lastTouchY;
                        if (v.equals(opacity2View)) {
                            if (state == STATE_CHANGE_OPACITY) {
                                changePenOpacity(yOffset);
                            }
                        } else if (v.equals(width2View)) {
                            if (state == STATE_CHANGE_WIDTH) {
                                changePenWidth(yOffset);
                            }
                        }

                        lastTouchY = curTouchY;
                        break;
                }

                // Returning false leaves the event unconsumed by this listener, so the handle view
                // still receives its own touch handling.
                return false;
            }
        };

        opacity2View.setOnTouchListener(touchListener);
        width2View.setOnTouchListener(touchListener);
    }


    /**
     * Moves the opacity handle by yOffset, clamped to [0, seekBarHeight]. It then derives opacity
     * from the new position and pushes it to the listener, the preview, the label and the brush
     * builder.
     */
    private void changePenOpacity(float yOffset) {
        float targetY = opacity2View.getY() + yOffset;

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > seekBarHeight) {
            targetY = seekBarHeight;
        }

        opacity2View.setY(targetY);

        float opacity = getOpacityValue(targetY);
        if (listener != null) {
            listener.onOpacityChanged(opacity);
        }

        previewView.setAlpha(opacity);
        // The label shows opacity as a whole number, e.g. 0.756 becomes 75, followed by a decoded
        // suffix.
        valueTv.setText((int) (opacity * 100) + StringDecoder.decode("SA=="));

        CommonHelper.brushBuilders.get(mPaintView.MINE_KEY).setAlpha(opacity);
    }

    /**
     * Moves the width handle by yOffset, clamped to [0, seekBarHeight], and converts the position
     * to a width. For pixel pens the width is rounded. It then updates the listener, the preview,
     * the label and the builder.
     */
    private void changePenWidth(float yOffset) {
        float targetY = width2View.getY() + yOffset;

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > seekBarHeight) {
            targetY = seekBarHeight;
        }

        width2View.setY(targetY);

        BrushModel.Brush.Builder brushBuilder = CommonHelper.brushBuilders.get(mPaintView.MINE_KEY);
        float width = getWidthValue(targetY, brushBuilder.getPixelPen());

        if (listener != null) {
            listener.onWidthChanged(width);
        }

        setPreviewWidth((int) width);
        valueTv.setText((int) width + StringDecoder.decode("HQs="));

        // The small width is scaled by the same relative step as the main width. Example: old
        // width 10, min 0, new width 21 gives rate 11/11 = 1, so a small width of 4 becomes 4 + 1
        // * (4 - 0 + 1) = 9. This block is skipped when the builder's max width is exactly 25.
        if (brushBuilder.getMaxWidth() != 25.0F) {
            float rate = (width - brushBuilder.getWidth()) / (brushBuilder.getWidth() - brushBuilder.getMinWidth() + 1);
            float smallerWidth = brushBuilder.getSmallWidth() + rate * (brushBuilder.getSmallWidth() - brushBuilder.getMinWidth() + 1);

            // only the upper bound is clamped
            if (!(smallerWidth <= brushBuilder.getMinWidth()) && smallerWidth >= brushBuilder.getMaxWidth()) {
                smallerWidth = brushBuilder.getMaxWidth();
            }

            brushBuilder.setSmallWidth(smallerWidth);
        }

        // Must run after the block above, since rate is computed from the builder's old width.
        brushBuilder.setWidth(width);
    }


    /**
     * The top of the track is full opacity. With seekBarHeight 200, y = 50 gives 1 - 0.25 = 0.75.
     */
    private float getOpacityValue(float y) {
        return 1f - y / seekBarHeight;
    }


    /**
     * Sets a view's layout width to either originWidth or largeWidth, then reassigns the params so
     * the change is applied.
     */
    private void changeWidth(View view, boolean origin) {
        ViewGroup.LayoutParams layoutParams;

        layoutParams = view.getLayoutParams();

        if (origin) {
            layoutParams.width = originWidth;
        } else {
            layoutParams.width = largeWidth;
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Cube-root mapping gives finer control near the top of the track. Example: y/height = 0.125,
     * whose cube root is 0.5, so pro = 0.5. With min 1 and max 101 the width is 51.
     */
    private float getWidthValue(float y, boolean isPixel) {
        double pro = y / seekBarHeight;
        pro = 1.0 - Math.pow(pro, 1 / 3.0);

        double width = (widthMaxValue - widthMinValue) * pro + widthMinValue;
        if (isPixel) {
            width = Math.round(width);
        }

        return (float) width;
    }

    private void setOpacityBarPos() {
        // Inverse of getOpacityValue. An alphaCurValue of 75 out of 100 with height 200 puts the
        // handle at y = 50.
        float y = seekBarHeight - alphaCurValue / alphaMaxValue * seekBarHeight;
        opacity2View.setY(y);
    }

    private void setPreviewWidth(int width) {
        float barScale = CommonHelper.getPaintHelper().getScale();
        // The preview size is the width times the paint helper's current scale, plus 2 dp.
        previewView.setBrushWidth((int) (width * barScale + ScreenUtils.dpToPx(2)));
    }

    private void setWidthBarPos() {
        // Inverse of getWidthValue: the width fraction is cubed from the bottom. Width 51 in [1,
        // 101] gives pro 0.5, then 0.5³ = 0.125, so y = 25 with height 200.
        double pro = (widthCurValue - widthMinValue) / (widthMaxValue - widthMinValue);
        pro = Math.pow(1.0 - pro, 3.0);
        float y = (float) (seekBarHeight * pro);

        width2View.setY(y);
    }


    /**
     * Loads max width, min width, alpha and width from the current brush builder. It positions
     * both handles and the preview from those values, then labels whichever value isWidth selects.
     */
    public void setValues(boolean isWidth) {
        BrushModel.Brush.Builder builder = CommonHelper.brushBuilders.get(mPaintView.MINE_KEY);
        widthMaxValue = builder.getMaxWidth();
        widthMinValue = builder.getMinWidth();
        alphaCurValue = builder.getAlpha() * alphaMaxValue;
        widthCurValue = builder.getWidth();

        previewView.setBrushColor(builder.getColor());

        setOpacityBarPos();
        setWidthBarPos();
        setPreviewWidth((int) widthCurValue);

        if (isWidth) {
            valueTv.setText((int) widthCurValue + StringDecoder.decode("HQs="));
        } else {
            valueTv.setText((int) alphaCurValue + StringDecoder.decode("SA=="));
        }
    }

    public void setListener(OpacityWidthListener listener) {
        this.listener = listener;
    }

    /**
     * Puts both handles and the overlay back in their idle look without changing state, enabled
     * flags or saving.
     */
    public void hidePrevView() {
        opacity1View.setVisibility(INVISIBLE);
        opacity3View.setBackground(normalBackground);

        opacityHandleParams.leftMargin = 0;

        width1View.setVisibility(INVISIBLE);
        width3View.setBackground(normalBackground);
        widthHandleParams.rightMargin = DensityUtil.dp2px(0);

        bgView.setVisibility(GONE);
        previewView.setVisibility(GONE);
        valueTv.setVisibility(GONE);
    }

    /**
     * 终端控制笔宽
     */
    public void changePenWidthByDevice(int zoom, float move) {
        // Shows the width overlay and steps the width handle without a touch. Zoom 1 moves it down
        // by one thirtieth of widthLayout's height (smaller width), and zoom 2 moves it up. Any
        // other zoom uses move as given. With a height of 300 the step is 10 px.
        setValues(true);

        bgView.setVisibility(VISIBLE);
        previewView.setVisibility(VISIBLE);
        valueTv.setVisibility(VISIBLE);

        width1View.setVisibility(VISIBLE);
        width3View.setBackground(activeBackground);
        widthHandleParams.rightMargin = DensityUtil.dp2px(2);
        int h = widthLayout.getHeight();
        switch (zoom) {
            case 1:
                move = h / 30F;
                break;
            case 2:
                move = -h / 30F;
                break;
        }
        changePenWidth(move);
    }

    /**
     * 终端控制透明度
     */
    public void changePenOpacityByDevice(int zoom, float move) {
        setValues(true);

        bgView.setVisibility(VISIBLE);
        previewView.setVisibility(VISIBLE);
        valueTv.setVisibility(VISIBLE);

        opacity1View.setVisibility(VISIBLE);
        opacity3View.setBackground(activeBackground);
        opacityHandleParams.leftMargin = DensityUtil.dp2px(2);
        // The step uses widthLayout's height here as well. Zoom 1 lowers opacity, zoom 2 raises
        // it, and other zoom values use move unchanged.
        int h = widthLayout.getHeight();
        switch (zoom) {
            case 1:
                move = h / 30F;
                break;
            case 2:
                move = -h / 30F;
                break;
        }
        changePenOpacity(move);
    }


    public void setPaintView(PaintView paintView) {
        this.mPaintView = paintView;
    }
}
