/*
 * Keeps the picked colour as an HSV triple plus a separate alpha. Touches and drawing both go
 * through two rectangles that onSizeChanged lays out: the saturation/brightness square on top and
 * the hue bar at the bottom. A touch-down chooses which area to track from its y position, and
 * later moves and the release feed track, which rewrites the matching HSV parts, redraws and
 * reports the colour through notifyColorChanged. onDraw rebuilds the square's gradient only when
 * the hue differs from the one it was last built for, and onSizeChanged clears that cache so a new
 * size always gets a fresh shader.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.galnotia.draw.utils.DimenUtils;

/**
 * HSV colour picker: a saturation/brightness square with a hue bar under it. Dragging in either
 * calls onColorChanged with the new colour. The position markers are drawn while the view is
 * selected.
 */
public class ColorPickerView extends View {

    public enum ColorPickerViewType {
        // square above, hue bar below
        PALETTE
    }

    public interface OnColorChangedListener {
        /**
         * The colour carries the stored alpha; hue is in degrees below 360, saturation and
         * brightness run from 0 to 1.
         */
        void onColorChanged(int color, float hue, float saturation, float brightness);
    }

    /**
     * Which area the current gesture drags: set on ACTION_DOWN, read by track, reset to none on up
     * or cancel.
     */
    private static final int TRACK_NONE = 0;
    private static final int TRACK_SV = 1;
    private static final int TRACK_HUE = 2;

    /**
     * Hue, saturation and value, changed in place by setColor and track and read by onDraw and
     * notifyColorChanged; it starts as white (saturation 0, value 1).
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};
    /**
     * HSV has no alpha, so it is kept here; only setColor changes it, and touches keep whatever
     * alpha was last set.
     */
    private int alpha = 0xFF;
    private ColorPickerViewType type = ColorPickerViewType.PALETTE;
    private OnColorChangedListener onColorChangedListener;

    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final Paint svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The hue that svPaint's shader was built for; -1 never matches a real hue, so it forces the
     * next onDraw to rebuild.
     */
    private float shaderHue = -1;
    private int tracking = TRACK_NONE;

    private final int hueBarHeight = DimenUtils.dpToPx(20.0f);
    private final int gap = DimenUtils.dpToPx(12.0f);
    private final int markerRadius = DimenUtils.dpToPx(7.0f);
    private final int defaultSize = DimenUtils.dpToPx(240.0f);

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(DimenUtils.dpToPx(2.0f));
        markerPaint.setColor(Color.WHITE);
        markerPaint.setShadowLayer(DimenUtils.dpToPx(1.0f), 0, 0, Color.BLACK);
    }

    /**
     * Stores the type and asks for a new layout and redraw.
     */
    public void setType(ColorPickerViewType type) {
        this.type = type;
        requestLayout();
        invalidate();
    }

    /**
     * @param notify true: onColorChanged reports the colour at once, as if the user had picked it
     */
    public void setColor(int color, boolean notify) {
        alpha = Color.alpha(color);
        // Overwrites all three HSV parts, so the markers jump to the new colour on the next draw.
        Color.colorToHSV(color, hsv);
        invalidate();
        if (notify) {
            notifyColorChanged();
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.onColorChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(defaultSize, widthMeasureSpec);
        // PALETTE: as tall as wide, the square taking what the hue bar leaves
        int height = resolveSize(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each edge is inset by markerRadius so that a marker drawn at the very edge of the square
        // or bar stays inside the view.
        float left = getPaddingLeft() + markerRadius;
        float right = w - getPaddingRight() - markerRadius;
        float bottom = h - getPaddingBottom() - markerRadius;
        float top = getPaddingTop() + markerRadius;
        hueRect.set(left, bottom - hueBarHeight, right, bottom);
        // The square ends a gap above the bar; Math.max gives a zero-height square instead of an
        // inverted one on a short view. Example with no padding, markerRadius 7, bar 20, gap 12
        // and h 600: the bar spans 573 to 593 and the square spans 7 to 561.
        svRect.set(left, top, right, Math.max(top, hueRect.top - gap));
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Stops at 0, 60, 120, 180, 240, 300 and 360 (which % turns into 0) take the bar round
            // the whole hue circle, so both ends are red.
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        hues[6] = hues[0];
        huePaint.setShader(new LinearGradient(hueRect.left, 0, hueRect.right, 0, hues, null, Shader.TileMode.CLAMP));
        // The square's rectangle has moved, so the cached shader no longer fits.
        shaderHue = -1;
    }

    private void updateSvShader() {
        // Skips the rebuild when the hue is unchanged, and while the square has no width, where
        // the gradient would have no span.
        if (shaderHue == hsv[0] || svRect.width() <= 0) {
            return;
        }
        shaderHue = hsv[0];
        int pureHue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        Shader saturation = new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
        Shader brightness = new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        // Multiplying a horizontal white-to-hue gradient by a vertical white-to-black one makes
        // the top-left white, the top-right the pure hue and the whole bottom edge black. At the
        // centre this gives the half-way mix of white and the hue, scaled by 0.5.
        svPaint.setShader(new ComposeShader(brightness, saturation, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateSvShader();
        canvas.drawRect(svRect, svPaint);
        canvas.drawRect(hueRect, huePaint);
        if (isSelected()) {
            float svX = svRect.left + hsv[1] * svRect.width();
            // Brightness is flipped so that the top means 1 and the bottom means 0, the same
            // mapping that track inverts.
            float svY = svRect.top + (1f - hsv[2]) * svRect.height();
            canvas.drawCircle(svX, svY, markerRadius, markerPaint);
            // A hue of 180 puts the marker at half the bar's width.
            float hueX = hueRect.left + hsv[0] / 360f * hueRect.width();
            canvas.drawRect(hueX - markerRadius / 2f, hueRect.top - markerRadius / 2f,
                    hueX + markerRadius / 2f, hueRect.bottom + markerRadius / 2f, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view declines the touch, so the gesture goes to whatever lies below it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The square's zone reaches markerRadius above it and half the gap below it, and
                // the bar's zone begins half the gap above the bar; because the square is tested
                // first, it wins any overlap.
                if (y >= svRect.top - markerRadius && y <= svRect.bottom + gap / 2f) {
                    tracking = TRACK_SV;
                } else if (y >= hueRect.top - gap / 2f && y <= hueRect.bottom + markerRadius) {
                    tracking = TRACK_HUE;
                } else {
                    tracking = TRACK_NONE;
                    // Declining ACTION_DOWN means no later events of this gesture arrive here.
                    return false;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                track(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(x, y);
                return tracking != TRACK_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point is applied as well before tracking stops, so the final colour
                // matches where the finger lifted.
                track(x, y);
                boolean handled = tracking != TRACK_NONE;
                tracking = TRACK_NONE;
                return handled;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void track(float x, float y) {
        if (tracking == TRACK_SV) {
            // Fractions are clamped, so a drag outside the square pins to its edge; a zero width
            // gives 0/0, which clamp turns into 0.
            hsv[1] = clamp((x - svRect.left) / svRect.width());
            hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
        } else if (tracking == TRACK_HUE) {
            hsv[0] = clamp((x - hueRect.left) / hueRect.width()) * 360f;
            // Keeps the hue below 360, the range colorToHSV also returns, when the finger sits at
            // or past the bar's right end.
            if (hsv[0] >= 360f) {
                hsv[0] = 359.9f;
            }
        } else {
            return;
        }
        invalidate();
        notifyColorChanged();
    }

    private void notifyColorChanged() {
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(Color.HSVToColor(alpha, hsv), hsv[0], hsv[1], hsv[2]);
        }
    }

    private static float clamp(float v) {
        // NaN fails both comparisons in max/min, so it is mapped to 0 here.
        if (Float.isNaN(v)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, v));
    }
}
