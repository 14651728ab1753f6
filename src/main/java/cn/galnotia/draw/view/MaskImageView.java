/*
 * An image view that darkens its content with a translucent black mask whose strength follows
 * CommonHelper.maskBrightness. Each draw first recomputes the mask color and its color-matrix
 * filter. It then either sets that filter on the image or background drawable, or paints the color
 * across the canvas. XML attributes choose which of these modes is used and which layer is masked.
 * The theme decides whether the mask shows at all.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.theme.ThemeUtils;

public class MaskImageView extends AppCompatImageView {
    /**
     * These values are matched against the maskLevel attribute. Any other value makes
     * setDrawableColorFilter do nothing, and onDraw then places the mask after the image.
     */
    public static final int MASK_LEVEL_BACKGROUND = 1;
    public static final int MASK_LEVEL_FOREGROUND = 2;

    private int mMaskColor;
    private boolean mIsIgnoreAlpha = true;
    private boolean mIsShowMask = false;
    private int mMaskLevel = MASK_LEVEL_FOREGROUND;
    ColorMatrix mColorMatrix = new ColorMatrix();
    ColorFilter mColorFilter;

    /**
     * This constructor skips init, so the field defaults apply: alpha is respected, the mask is
     * hidden and the level is foreground.
     */
    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MaskImageView);
        mIsIgnoreAlpha = ta.getBoolean(R.styleable.MaskImageView_ignoreAlpha, mIsIgnoreAlpha);
        // Whether the mask shows comes from the theme rather than the view's own XML. Only a
        // resolved value of exactly 1 turns it on.
        mIsShowMask = ThemeUtils.resolveContextAttribute(getContext(), R.attr.show_mask).data == 1;
        mMaskLevel = ta.getInt(R.styleable.MaskImageView_maskLevel, mMaskLevel);
        ta.recycle();
    }

    private void setColorMatrix(float[] colorMatrix) {
        mColorMatrix.set(colorMatrix);
        mColorFilter = new ColorMatrixColorFilter(mColorMatrix);
    }

    private void setDrawableColorFilter(ColorFilter colorFilter) {
        if (mMaskLevel == MASK_LEVEL_BACKGROUND) {
            if (getBackground() != null) {
                getBackground().setColorFilter(colorFilter);
            }
        } else if (mMaskLevel == MASK_LEVEL_FOREGROUND) {
            if (getDrawable() != null) {
                getDrawable().setColorFilter(colorFilter);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    // Builds a matrix that blends each channel toward the mask color by its alpha
    private void setMaskColor() {
        int oldColor = mMaskColor;
        // Shift binds tighter than &, so only the alpha byte is set and RGB stays black. For
        // example, a maskBrightness of 155 gives alpha 100, which is 0x64000000.
        mMaskColor = (255 - CommonHelper.maskBrightness) << 24 & 0xff000000;
        // The null check makes the first draw build a filter even when the computed color equals
        // the field's initial 0, as happens with maskBrightness 255.
        if (mMaskColor != oldColor || mColorFilter == null) {
            int r = Color.red(mMaskColor);
            int g = Color.green(mMaskColor);
            int b = Color.blue(mMaskColor);
            float amount = Color.alpha(mMaskColor) / 255f;
            float src = 1 - amount;
            // With black RGB every offset is zero. The matrix therefore scales red, green and blue
            // by src, about 0.61 for alpha 100, and keeps alpha as is.
            setColorMatrix(new float[]{src, 0, 0, 0, r * amount,
                    0, src, 0, 0, g * amount,
                    0, 0, src, 0, b * amount,
                    0, 0, 0, 1, 0});
        }
    }

    public boolean isIsIgnoreAlpha() {
        return mIsIgnoreAlpha;
    }

    public boolean isIsShowMask() {
        return mIsShowMask;
    }

    public void setIsIgnoreAlpha(boolean isIgnoreAlpha) {
        this.mIsIgnoreAlpha = isIgnoreAlpha;
        invalidate();
    }

    public void setIsShowMask(boolean isShowMask) {
        this.mIsShowMask = isShowMask;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
            return;
        }
        setMaskColor();
        // A filter only darkens pixels that exist, so transparent parts of the drawable stay
        // transparent.
        if (mIsIgnoreAlpha) {
            if (mIsShowMask) {
                setDrawableColorFilter(mColorFilter);
            } else {
                setDrawableColorFilter(null);
            }
            super.onDraw(canvas);
        } else {
            // Clears any filter left by an earlier draw in the other mode, so the drawable is not
            // darkened by both the filter and the painted color.
            setDrawableColorFilter(null);
            if (mMaskLevel == MASK_LEVEL_BACKGROUND) {
                if (mIsShowMask) {
                    // Because this is painted before super.onDraw, it covers the already drawn
                    // background but lies beneath the image.
                    canvas.drawColor(mMaskColor);
                }
                super.onDraw(canvas);
            } else {
                super.onDraw(canvas);
                if (mIsShowMask) {
                    // Because this is painted after the image, it covers the whole canvas,
                    // including the drawable's transparent regions.
                    canvas.drawColor(mMaskColor);
                }
            }
        }

    }
}
