/*
 * Draws a layer thumbnail. The whole view is filled with a theme background colour, and the
 * content is then fitted into the view, keeping its aspect ratio and centred, over either a grey
 * and white checkerboard or plain white. Finally a border is drawn around the full view, using the
 * selected colour while the view is selected. The content is the bitmap of a BitmapDrawable, or
 * otherwise, when contentWidth and contentHeight are both non-zero, a rectangle of that shape
 * filled with the colour of a ColorDrawable background. Every constructor calls init, which reads
 * theme colours and the optional XML attributes.
 */
package cn.galnotia.draw.view.paint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.theme.ThemeUtils;

import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * 用于在选择图层时显示，背景是灰白块
 * 可以直接显示颜色
 */

public class LayerImageView extends AppCompatImageView {

    /**
     * Chooses whether a checkerboard is drawn beneath the content instead of plain white.
     */
    private boolean showBlock = false;
    /**
     * Side of one checkerboard square in pixels, converted from 8 dp in init.
     */
    private int blockWidth;
    private Paint paint;
    private RectF rectF;
    private int greyBlockColor, whiteBlockColor;
    private int bgColor;
    /**
     * Adds anti-aliasing and bitmap filtering to every draw on the canvas, which smooths the
     * scaled bitmap.
     */
    private PaintFlagsDrawFilter mAntiAlisFilter;
    /**
     * 内容宽高度
     */
    private int contentWidth, contentHeight;
    private float strokeWidth;
    private int strokeColor, selectedStrokeColor;
    /**
     * Guards init so the shared Paint and the colours are set up only once.
     */
    private boolean hasInit = false;

    /**
     * Only stores the value. Unlike setShowBlock it does not request a redraw, so callers must
     * invalidate for the change to show.
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public LayerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LayerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (!hasInit) {
            hasInit = true;
            rectF = new RectF();
            paint = new Paint();
            paint.setAntiAlias(true);
            greyBlockColor = 0xffdddddd;
            whiteBlockColor = 0xffffffff;
            // The border colour comes from a theme attribute and is also the fallback for the
            // selected colour when the XML omits it.
            strokeColor = ThemeUtils.resolveContextAttribute(getContext(), R.attr.all_line_gray).data;
            mAntiAlisFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            bgColor = ThemeUtils.resolveContextAttribute(getContext(), R.attr.add_layer_bg_color).data;
            blockWidth = DensityUtil.dp2px(8);
            if (attrs != null) {
                TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LayerImageView);
                showBlock = ta.getBoolean(R.styleable.LayerImageView_showBlock, false);
                contentWidth = ta.getDimensionPixelSize(R.styleable.LayerImageView_contentWidth, 0);
                contentHeight = ta.getDimensionPixelSize(R.styleable.LayerImageView_contentHeight, 0);
                // The border width defaults to 1 pixel, and a value of 0 turns the border off in
                // onDraw.
                strokeWidth = ta.getDimensionPixelOffset(R.styleable.LayerImageView_strokeWidth, 1);
                selectedStrokeColor = ta.getColor(R.styleable.LayerImageView_selectedStrokeColor, strokeColor);
                ta.recycle();
            } else {
                showBlock = false;
                contentWidth = 0;
                contentHeight = 0;
                strokeWidth = 1;
                selectedStrokeColor = strokeColor;
            }
            paint.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the drawable is drawn only by the code below.
        float left = 0, right, top = 0, bottom;
        int width = getWidth(), height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        canvas.setDrawFilter(mAntiAlisFilter);
        // The style must be reset to FILL on every pass because the border step leaves the shared
        // paint in STROKE.
        paint.setStyle(Paint.Style.FILL);
        // drawColor covers the whole canvas, including any background View already drew. A
        // ColorDrawable background therefore serves only as a colour source for the second branch.
        canvas.drawColor(bgColor);
        Drawable mDrawable = getDrawable();
        if (mDrawable instanceof BitmapDrawable) {
            //绘制当前图片
            Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
            if (bitmap != null) {
                int bW = bitmap.getWidth(), bH = bitmap.getHeight();
                // A zero-sized bitmap leaves just the background colour, with no checkerboard and
                // no border.
                if (bW == 0 || bH == 0) {
                    return;
                }
                // Fits the bitmap inside the view. A 200x100 bitmap in a 100x100 view has the
                // wider ratio, so it spans the width with height 50, top 25 and bottom 75.
                // Otherwise it spans the height and is centred horizontally.
                if (bW * 1.0f / bH > width * 1.0f / height) {
                    //宽度作为基准
                    left = 0;
                    right = width;
                    float h = 1.0f * bH * width / bW;
                    top = (height - h) / 2;
                    bottom = height - top;
                } else {
                    top = 0;
                    bottom = height;
                    float w = 1.0f * bW * height / bH;
                    left = (width - w) / 2;
                    right = width - left;
                }
            } else {
                // A BitmapDrawable with no bitmap gets the checkerboard or white over the whole
                // view, plus its border.
                top = 0;
                bottom = height;
                left = 0;
                right = width;
            }
            int dColor;
            if (showBlock) {
                // The loops move left and top, so both are restored afterwards because the bitmap
                // rect below needs the original bounds.
                float temp1 = left;
                float temp2 = top;
                // Columns step by blockWidth from left. Each column starts grey on an even index
                // and white on an odd one, and colours alternate down the column, so neighbouring
                // squares always differ. Math.min clips the last row and column to the fitted
                // rect; for example, a 20 px span with blockWidth 8 gives cells 8, 8 and 4 wide.
                for (int i = 0; left < right; i++) {
                    dColor = (i % 2 == 0) ?
                            greyBlockColor : whiteBlockColor;
                    while (top < bottom) {
                        rectF.set(left, top,
                                Math.min(right, (left + blockWidth)),
                                Math.min(bottom, (top + blockWidth)));
                        paint.setColor(dColor);
                        canvas.drawRect(rectF, paint);
                        dColor = (dColor == greyBlockColor) ?
                                whiteBlockColor : greyBlockColor;
                        top += blockWidth;
                    }
                    top = temp2;
                    left += blockWidth;
                }
                left = temp1;
            } else {
                paint.setColor(Color.WHITE);
                rectF.set(left, top, right, bottom);
                canvas.drawRect(rectF, paint);
            }

            if (bitmap != null) {
                rectF.set(left, top, right, bottom);
                // A null source rect draws the whole bitmap scaled into the fitted rect.
                canvas.drawBitmap(bitmap, null, rectF, paint);
            }

            //绘制灰色描边，选中时绘制成选中颜色
            if (strokeWidth > 0) {
                paint.setColor((isSelected() ? selectedStrokeColor : strokeColor));
                paint.setStyle(Paint.Style.STROKE);
                // The border wraps the full view, not the fitted content.
                rectF.set(0, 0, getWidth(), getHeight());
                canvas.drawRect(rectF, paint);
            }
        } else if (contentWidth != 0 && contentHeight != 0) {
            Drawable background = getBackground();
            if (!(background instanceof ColorDrawable)) {
                return;
            }
            int curColor = ((ColorDrawable) background).getColor();
            int bW = contentWidth, bH = contentHeight;
            if (bW * 1.0f / bH > width * 1.0f / height) {
                //宽度作为基准
                left = 0;
                right = width;
                float h = 1.0f * bH * width / bW;
                top = (height - h) / 2;
                bottom = height - top;
            } else {
                top = 0;
                bottom = height;
                float w = 1.0f * bW * height / bH;
                left = (width - w) / 2;
                right = width - left;
            }
            int dColor;
            if (showBlock) {
                float temp1 = left;
                float temp2 = top;
                for (int i = 0; left < right; i++) {
                    dColor = (i % 2 == 0) ?
                            greyBlockColor : whiteBlockColor;
                    while (top < bottom) {
                        rectF.set(left, top,
                                Math.min(right, (left + blockWidth)),
                                Math.min(bottom, (top + blockWidth)));
                        paint.setColor(dColor);
                        canvas.drawRect(rectF, paint);
                        dColor = (dColor == greyBlockColor) ?
                                whiteBlockColor : greyBlockColor;
                        top += blockWidth;
                    }
                    top = temp2;
                    left += blockWidth;
                }
                left = temp1;
            } else {
                paint.setColor(Color.WHITE);
                rectF.set(left, top, right, bottom);
                canvas.drawRect(rectF, paint);
            }

            //绘制当前颜色填充
            paint.setColor(curColor);
            rectF.set(left, top, right, bottom);
            canvas.drawRect(rectF, paint);

            //绘制灰色描边，选中时绘制成选中颜色
            if (strokeWidth > 0) {
                paint.setColor((isSelected() ? selectedStrokeColor : strokeColor));
                paint.setStyle(Paint.Style.STROKE);
                rectF.set(0, 0, getWidth(), getHeight());
                canvas.drawRect(rectF, paint);
            }
        }


    }

    public LayerImageView(Context context) {
        super(context);
        init(null);
    }

    public void setShowBlock(boolean showBlock) {
        this.showBlock = showBlock;
        // postInvalidate allows this to be called off the UI thread.
        postInvalidate();
    }
}
