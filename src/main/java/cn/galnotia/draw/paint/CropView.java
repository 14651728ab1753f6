/*
 * Draws a crop frame over a content area and turns its on-screen position into a bitmap-pixel
 * offset and size. setContentRect supplies the area and enables drawing, and setBmWidthAndHeight
 * supplies the bitmap size; mPixlesRate exists only once both have run. Each onDraw dims
 * everything outside the box, strokes the border, handles and a thirds grid, then stores handle
 * positions for hit-testing and recomputes the pixel values. Touches are ignored until that first
 * draw. A touch on a handle resizes the box, a touch inside it moves the box, and both keep it
 * within the content area.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.galnotia.draw.R;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.DimenUtils;

public class CropView extends View {

    /**
     * Single paint reused by every draw step, so each step resets the colour, stroke width and
     * style it relies on.
     */
    private Paint mPaint;

    /**
     * Content area passed to setContentRect; it is the outer limit for moving or resizing the box,
     * after the MARGIN inset.
     */
    private RectF mDstBgRect;
    /**
     * Current crop box in view coordinates, changed by touches, setParams and setRotate.
     */
    private RectF mDstBmRect;
    /**
     * Content area inset by MARGIN on every side: the largest possible box and the origin that
     * pixel offsets are measured from.
     */
    private RectF mDstOriginBmRect;
    private float mDstOriginBmWidth;
    private float mDstOriginBmHeight;

    /**
     * Crop offset and size in bitmap pixels, derived from mDstBmRect by resetRects or set directly
     * by setParams and setRotate.
     */
    private int mOffX;
    private int mOffY;
    private int mSrcWidth;
    private int mSrcHeight;
    private int mBmWidth;
    private int mBmHeight;

    private int        lastX             = 0;
    private int        lastY             = 0;
    private int        offsetX           = 0;
    private int        offsetY           = 0;
    private boolean    ZOOM_STATE        = false;
    private boolean    MOVE_STATE        = false;
    /**
     * Handle index from isInTheCornerCircle: 0 to 3 are corners, 4 to 7 are edge midpoints, and -1
     * means none.
     */
    private int        point             = -1;
    private int        RECT_BORDER_WIDTH = DimenUtils.dpToPx(1.67f);
    private int        RECT_CORNER_WIDTH = DimenUtils.dpToPx(3f);
    private int        RECT_CORNER_HEIGHT = DimenUtils.dpToPx(24f);
    private int        LINE_WIDTH        = DimenUtils.dpToPx(0.67f);
    /**
     * Static, so all CropView instances share these. They stay null until the first onDraw, and
     * ACTION_DOWN checks for that.
     */
    private static float[][] four_corner_coordinate_positions;
    private static float[][] four_lump_coordinate_positions;
    /**
     * Handle geometry derived from the dp sizes, so corner strokes sit just outside the border
     * stroke; for example, a 5px corner width and 3px border give tempCenter 4 and tempLeft 6
     * (integer division).
     */
    private int        tempCenter        = (RECT_CORNER_WIDTH + RECT_BORDER_WIDTH) / 2;
    private int        tempLeft          = RECT_CORNER_WIDTH + RECT_BORDER_WIDTH / 2;
    private int        tempLength        = RECT_CORNER_HEIGHT - RECT_BORDER_WIDTH / 2 - RECT_CORNER_WIDTH ;
    /**
     * Smallest allowed box side, three handle lengths, so the handles never overlap when resizing.
     */
    private int        MIN_SPACE         = RECT_CORNER_HEIGHT * 3;
    private float      mPixlesRate;
    /**
     * Inset from the content edge wide enough to show the handles drawn outside the box.
     */
    private int        MARGIN            = tempLeft;
    private boolean    canDraw           = false;
    private boolean    isShunShiZhen     = false;

    public CropView(Context context) {
        super(context);
        initView();
    }

    public CropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public int getMarginLeft() {
        return tempLeft;
    }

    public int getOffsetX() {
        return mOffX;
    }

    public int getOffsetY() {
        return mOffY;
    }

    public int getSrcWidth() {
        return mSrcWidth;
    }

    public int getSrcHeight() {
        return mSrcHeight;
    }

    /**
     * Measures the origin rectangle rather than the current box, so setRotate can scale its
     * fractions against the full crop extent.
     */
    public float getmDstBmRectWidth() {
        return (mDstOriginBmRect.right - mDstOriginBmRect.left);
    }

    public float getmDstBmRectHeight() {
        return (mDstOriginBmRect.bottom - mDstOriginBmRect.top);
    }

    public float getmPixlesRate() {
        return mPixlesRate;
    }

    /**
     * 判断一个点属于哪个点的半径圆内
     */
    private int isInTheCornerCircle(float downX, float downY) {
        // Corners are tested first, with a radius of RECT_CORNER_HEIGHT, so a touch near both a
        // corner and a midpoint picks the corner.
        for (int i = 0; i < four_corner_coordinate_positions.length; i++) {
            float four_posotion_x = four_corner_coordinate_positions[i][0];
            float four_posotion_y = four_corner_coordinate_positions[i][1];
            float downLength = (float) Math.pow(downX - four_posotion_x, 2) + (float) Math.pow(downY - four_posotion_y, 2);
            if (RECT_CORNER_HEIGHT >= Math.sqrt(downLength)) {
                return i;
            }
        }

        // Midpoints use half the corner radius; their index is offset by 4 so it matches cases 4
        // to 7 in changgeFourCoodinatePosition.
        for (int i = 0; i < four_lump_coordinate_positions.length; i++) {
            float four_posotion_x = four_lump_coordinate_positions[i][0];
            float four_posotion_y = four_lump_coordinate_positions[i][1];
            float downLength = (float) Math.pow(downX - four_posotion_x, 2) + (float) Math.pow(downY - four_posotion_y, 2);
            if (RECT_CORNER_HEIGHT / 2f >= Math.sqrt(downLength)) {
                return 4 + i;
            }
        }
        return -1;
    }

    /**
     * 判断一个点是否在裁剪框内
     */
    private boolean isInTheDrawRect(float downX, float downY) {
        // Entries 0, 1 and 2 give the left/top, right and bottom edges of the box as they were at
        // the last draw.
        return downX >= four_corner_coordinate_positions[0][0] && downX <= four_corner_coordinate_positions[1][0] &&
               downY >= four_corner_coordinate_positions[0][1] && downY <= four_corner_coordinate_positions[2][1];
    }

    /**
     * 改变四个角的坐标位置
     */
    private void changgeFourCoodinatePosition(int point, int offsetX2, int offsetY2) {
        // Each axis takes its offset entirely or not at all: when the new edge would leave less
        // than MIN_SPACE or cross the MARGIN inset, that axis keeps its old value for this event.
        // For example, with left 100, right 300, MIN_SPACE 72 and offset 130, the new left 230 is
        // not below 228, so left stays 100.
        switch (point) {
            case 0: //左上角
                int offx1 = 0;
                int offy1 = 0;
                if (mDstBmRect.left + offsetX2 < mDstBmRect.right - MIN_SPACE) {
                    if (mDstBmRect.left + offsetX2 >= mDstBgRect.left + MARGIN) {
                        offx1 = offsetX2;
                    }
                }

                if (mDstBmRect.top + offsetY2 < mDstBmRect.bottom - MIN_SPACE) {
                    if (mDstBmRect.top + offsetY2 >= mDstBgRect.top + MARGIN) {
                        offy1 = offsetY2;
                    }
                }

                mDstBmRect.left += offx1;
                mDstBmRect.top += offy1;
                break;
            case 1: //右上角
                int offx2 = 0;
                int offy2 = 0;
                if (mDstBmRect.right + offsetX2 > mDstBmRect.left + MIN_SPACE) {
                    if (mDstBmRect.right + offsetX2 <= mDstBgRect.right - MARGIN) {
                        offx2 = offsetX2;
                    }
                }

                if (mDstBmRect.top + offsetY2 < mDstBmRect.bottom - MIN_SPACE) {
                    if (mDstBmRect.top + offsetY2 >= mDstBgRect.top + MARGIN) {
                        offy2 = offsetY2;
                    }
                }

                mDstBmRect.right += offx2;
                mDstBmRect.top += offy2;
                break;
            case 2: //左下角
                int offx3 = 0;
                int offy3 = 0;
                if (mDstBmRect.left + offsetX2 < mDstBmRect.right - MIN_SPACE) {
                    if (mDstBmRect.left + offsetX2 >= mDstBgRect.left + MARGIN) {
                        offx3 = offsetX2;
                    }
                }

                if (mDstBmRect.bottom + offsetY2 > mDstBmRect.top + MIN_SPACE) {
                    if (mDstBmRect.bottom + offsetY2 <= mDstBgRect.bottom - MARGIN) {
                        offy3 = offsetY2;
                    }
                }

                mDstBmRect.left += offx3;
                mDstBmRect.bottom += offy3;
                break;
            case 3: //右下角
                int offx4 = 0;
                int offy4 = 0;
                if (mDstBmRect.right + offsetX2 > mDstBmRect.left + MIN_SPACE) {
                    if (mDstBmRect.right + offsetX2 <= mDstBgRect.right - MARGIN) {
                        offx4 = offsetX2;
                    }
                }

                if (mDstBmRect.bottom + offsetY2 > mDstBmRect.top + MIN_SPACE) {
                    if (mDstBmRect.bottom + offsetY2 <= mDstBgRect.bottom - MARGIN) {
                        offy4 = offsetY2;
                    }
                }

                mDstBmRect.right += offx4;
                mDstBmRect.bottom += offy4;
                break;
            // The midpoint handles move only the one edge they sit on, so they check a single
            // axis.
            case 4: //上面中间
                int offy5 = 0;
                if (mDstBmRect.top + offsetY2 < mDstBmRect.bottom - MIN_SPACE) {
                    if (mDstBmRect.top + offsetY2 >= mDstBgRect.top + MARGIN) {
                        offy5 = offsetY2;
                    }
                }
                mDstBmRect.top += offy5;
                break;
            case 5: //下面中间
                int offy6 = 0;
                if (mDstBmRect.bottom + offsetY2 > mDstBmRect.top + MIN_SPACE) {
                    if (mDstBmRect.bottom + offsetY2 <= mDstBgRect.bottom - MARGIN) {
                        offy6 = offsetY2;
                    }
                }

                mDstBmRect.bottom += offy6;
                break;
            case 6: //左面中间
                int offx5 = 0;
                if (mDstBmRect.left + offsetX2 < mDstBmRect.right - MIN_SPACE) {
                    if (mDstBmRect.left + offsetX2 >= mDstBgRect.left + MARGIN) {
                        offx5 = offsetX2;
                    }
                }

                mDstBmRect.left += offx5;
                break;
            case 7: //右面中间
                int offx6 = 0;
                if (mDstBmRect.right + offsetX2 > mDstBmRect.left + MIN_SPACE) {
                    if (mDstBmRect.right + offsetX2 <= mDstBgRect.right - MARGIN) {
                        offx6 = offsetX2;
                    }
                }
                mDstBmRect.right += offx6;
                break;
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * 设置裁剪区域的偏移和大小，并据此更新裁剪框
     */
    public void setParams(int offX, int offY, int srcWidth, int srcHeight) {
        mOffX = offX;
        mOffY = offY;
        mSrcWidth = srcWidth;
        mSrcHeight = srcHeight;
        // This is the reverse of resetRects: a view coordinate is the pixel value divided by the
        // rate, plus the origin. With rate 2 and offX 100, the left edge lands 50px right of
        // mDstOriginBmRect.left. setContentRect must have run first, because the rectangles are
        // created there.
        mDstBmRect.left = (mOffX * 1.0f) / mPixlesRate + mDstOriginBmRect.left;
        mDstBmRect.top = (mOffY * 1.0f) / mPixlesRate + mDstOriginBmRect.top;
        mDstBmRect.right = (mSrcWidth * 1.0f) / mPixlesRate + mDstBmRect.left;
        mDstBmRect.bottom = (mSrcHeight * 1.0f) / mPixlesRate + mDstBmRect.top;
    }

    public void setInvalidate() {
        postInvalidate();
    }

    /**
     * The four arguments are fractions of the full extent. When isShunShiZhen is true, the offset
     * comes from the left and top fractions; otherwise it comes from right and bottom. With origin
     * width 500, rate 2, left 0.1 and right 0.2, the clockwise branch gives mOffX 100 and
     * mSrcWidth 700.
     */
    public void setRotate(float top, float right, float bottom, float left, boolean isShunShiZhen) {
        this.isShunShiZhen = isShunShiZhen;
        if (isShunShiZhen) {
            mOffX = (int) (getmDstBmRectWidth() * left * mPixlesRate);
            mOffY = (int) (getmDstBmRectHeight() * top * mPixlesRate);
            mSrcWidth = (int) (getmDstBmRectWidth() * (1.0f - right - left) * mPixlesRate);
            mSrcHeight = (int) (getmDstBmRectHeight() * (1.0f - top - bottom) * mPixlesRate);
        } else {
            mOffX = (int) (getmDstBmRectWidth() * right * mPixlesRate);
            mOffY = (int) (getmDstBmRectHeight() * bottom * mPixlesRate);
            mSrcWidth = (int) (getmDstBmRectWidth() * (1.0f - right - left) * mPixlesRate);
            mSrcHeight = (int) (getmDstBmRectHeight() * (1.0f - top - bottom) * mPixlesRate);
        }
        // The box is rebuilt from the new pixel values the same way setParams does it.
        mDstBmRect.left = (mOffX * 1.0f) / mPixlesRate + mDstOriginBmRect.left;
        mDstBmRect.top = (mOffY * 1.0f) / mPixlesRate + mDstOriginBmRect.top;
        mDstBmRect.right = (mSrcWidth * 1.0f) / mPixlesRate + mDstBmRect.left;
        mDstBmRect.bottom = (mSrcHeight * 1.0f) / mPixlesRate + mDstBmRect.top;
    }

    public void setContentRect(RectF rect) {
        mDstBgRect = rect;
        // mDstOriginBmRect and mDstBmRect are separate objects with the same bounds, so later
        // moves of the box never shift the origin.
        mDstOriginBmRect = new RectF(mDstBgRect.left + MARGIN, mDstBgRect.top + MARGIN, mDstBgRect.right - MARGIN, mDstBgRect.bottom - MARGIN);
        mDstBmRect = new RectF(mDstBgRect.left + MARGIN, mDstBgRect.top + MARGIN, mDstBgRect.right - MARGIN, mDstBgRect.bottom - MARGIN);
        mDstOriginBmWidth = (mDstBmRect.right - mDstBmRect.left);
        mDstOriginBmHeight = (mDstBmRect.bottom - mDstBmRect.top);
        // The rate needs mDstOriginBmRect, which now exists. resetRects then expresses the
        // full-size box in pixels, which is zero if the bitmap size has not arrived yet.
        setPixlesRate();
        resetRects();
        canDraw = true;
    }

    /**
     * This also recomputes the rate, so the order of the two setup calls does not matter.
     */
    public void setBmWidthAndHeight(int bmWidth, int bmHeight) {
        mBmWidth = bmWidth;
        mBmHeight = bmHeight;
        setPixlesRate();
    }

    /**
     * 更新内容框比率
     */
    private void setPixlesRate() {
        if (mBmWidth > 0 && mBmHeight > 0 && mDstOriginBmRect != null) {
            // Horizontal ratio of bitmap pixels to view pixels, also used for the vertical axis. A
            // 1000px-wide bitmap shown 500px wide gives 2.0. Until the size is positive the rate
            // keeps its previous value, zero at first.
            mPixlesRate = (1.0f * mBmWidth) / (1.0f * mDstOriginBmWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canDraw) {
            // 裁剪框外的遮罩区域
            mPaint.setColor(ResourceHelper.getColor(R.color._66000000));
            mPaint.setStyle(Paint.Style.FILL);
            // The mask is four bands covering mDstOriginBmRect minus the box: full-width bands
            // above and below it, and left and right bands spanning only the box height so the
            // corners are not painted twice.
            Rect rect1 = new Rect((int) mDstOriginBmRect.left, (int) mDstOriginBmRect.top, (int) mDstOriginBmRect.right, (int) mDstBmRect.top);
            Rect rect2 = new Rect((int) mDstOriginBmRect.left, (int) mDstBmRect.top, (int) mDstBmRect.left, (int) mDstBmRect.bottom);
            Rect rect3 = new Rect((int) mDstOriginBmRect.left, (int) mDstBmRect.bottom, (int) mDstOriginBmRect.right, (int) mDstOriginBmRect.bottom);
            Rect rect4 = new Rect((int) mDstBmRect.right, (int) mDstBmRect.top, (int) mDstOriginBmRect.right, (int) mDstBmRect.bottom);
            canvas.drawRect(rect1, mPaint);
            canvas.drawRect(rect2, mPaint);
            canvas.drawRect(rect3, mPaint);
            canvas.drawRect(rect4, mPaint);
            // 画边框
            drawBorderRect(canvas);
            // 画把手
            drawThumb(canvas);
            // 画线
            drawLines(canvas);
            // 四个顶点的坐标和四个中间点的坐标
            resetCornersLocation();
        }
    }

    /**
     * 画线
     */
    private void drawLines(Canvas canvas) {
        mPaint.setColor(ResourceHelper.getColor(R.color._333333));
        mPaint.setStrokeWidth(LINE_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        //竖线
        float lineWidth = (mDstBmRect.right - mDstBmRect.left) / 3f;
        float lineHeight = (mDstBmRect.bottom - mDstBmRect.top) / 3f;
        canvas.drawLine(mDstBmRect.left + lineWidth, mDstBmRect.top, mDstBmRect.left + lineWidth, mDstBmRect.bottom, mPaint);
        canvas.drawLine(mDstBmRect.right - lineWidth, mDstBmRect.top, mDstBmRect.right - lineWidth, mDstBmRect.bottom, mPaint);
        //横线
        canvas.drawLine(mDstBmRect.left, mDstBmRect.top + lineHeight, mDstBmRect.right, mDstBmRect.top + lineHeight, mPaint);
        canvas.drawLine(mDstBmRect.left, mDstBmRect.bottom - lineHeight, mDstBmRect.right, mDstBmRect.bottom - lineHeight, mPaint);
    }

    /**
     * 画把手
     */
    private void drawThumb(Canvas canvas) {
        mPaint.setColor(ResourceHelper.getColor(R.color._333333));
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(RECT_CORNER_WIDTH);
        mPaint.setAntiAlias(true);
        // Each corner gets an L-shaped bracket of two strokes, shifted outward by tempCenter so
        // they sit outside the border and extended by tempLeft so the two strokes meet at the
        // corner.
        canvas.drawLine(mDstBmRect.left - tempLeft, mDstBmRect.top - tempCenter, mDstBmRect.left + tempLength, mDstBmRect.top - tempCenter, mPaint);
        canvas.drawLine(mDstBmRect.left - tempCenter, mDstBmRect.top - tempLeft, mDstBmRect.left - tempCenter, mDstBmRect.top + tempLength, mPaint);

        canvas.drawLine(mDstBmRect.left - tempLeft, mDstBmRect.bottom + tempCenter, mDstBmRect.left + tempLength, mDstBmRect.bottom + tempCenter, mPaint);
        canvas.drawLine(mDstBmRect.left - tempCenter, mDstBmRect.bottom - tempLength, mDstBmRect.left - tempCenter, mDstBmRect.bottom + tempLeft, mPaint);

        canvas.drawLine(mDstBmRect.right - tempLength, mDstBmRect.top - tempCenter, mDstBmRect.right + tempLeft, mDstBmRect.top - tempCenter, mPaint);
        canvas.drawLine(mDstBmRect.right + tempCenter, mDstBmRect.top - tempLeft, mDstBmRect.right + tempCenter, mDstBmRect.top + tempLength, mPaint);

        canvas.drawLine(mDstBmRect.right - tempLength, mDstBmRect.bottom + tempCenter, mDstBmRect.right + tempLeft, mDstBmRect.bottom + tempCenter, mPaint);
        canvas.drawLine(mDstBmRect.right + tempCenter, mDstBmRect.bottom - tempLength, mDstBmRect.right + tempCenter, mDstBmRect.bottom + tempLeft, mPaint);

        // The edge midpoint bars are RECT_CORNER_HEIGHT long and centred on each side, at the same
        // points isInTheCornerCircle tests.
        float center_x = (mDstBmRect.left + mDstBmRect.right) / 2;
        float center_y = (mDstBmRect.top + mDstBmRect.bottom) / 2;
        canvas.drawLine(center_x - RECT_CORNER_HEIGHT / 2, mDstBmRect.top - tempCenter, center_x + RECT_CORNER_HEIGHT / 2, mDstBmRect.top - tempCenter, mPaint);
        canvas.drawLine(center_x - RECT_CORNER_HEIGHT / 2, mDstBmRect.bottom + tempCenter, center_x + RECT_CORNER_HEIGHT / 2, mDstBmRect.bottom + tempCenter, mPaint);
        canvas.drawLine(mDstBmRect.left - tempCenter, center_y - RECT_CORNER_HEIGHT / 2, mDstBmRect.left - tempCenter, center_y + RECT_CORNER_HEIGHT / 2, mPaint);
        canvas.drawLine(mDstBmRect.right + tempCenter, center_y - RECT_CORNER_HEIGHT / 2, mDstBmRect.right + tempCenter, center_y + RECT_CORNER_HEIGHT / 2, mPaint);
    }

    /**
     * 画边框
     */
    private void drawBorderRect(Canvas canvas) {
        // The border is stroked on mDstBmRect itself, so half its width falls inside the box.
        mPaint.setColor(ResourceHelper.getColor(R.color._333333));
        mPaint.setStrokeWidth(RECT_BORDER_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(mDstBmRect, mPaint);
    }

    /**
     * 画背景区域
     */
    private void drawBgView(Canvas canvas) {
        mPaint.setAlpha(255);
        mPaint.setColor(ResourceHelper.getColor(R.color.white));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(mDstBgRect, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Before the first draw there are no handle positions to test against, so the
                // press starts neither a resize nor a move.
                if (four_corner_coordinate_positions == null || four_lump_coordinate_positions == null) {
                    break;
                }
                if (isInTheCornerCircle(eventX, eventY) != -1) {
                    ZOOM_STATE = true;
                    // The resize state and handle stay set until ACTION_UP or ACTION_CANCEL clears
                    // them.
                    point = isInTheCornerCircle(eventX, eventY);
                } else if (isInTheDrawRect(eventX, eventY)) {
                    MOVE_STATE = true;
                }
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the previous event, not from the press, so every move
                // applies a small step.
                offsetX = eventX - lastX;
                offsetY = eventY - lastY;
                // This only clamps a whole-box move; resize limits are checked inside
                // changgeFourCoodinatePosition.
                getoffsetXandoffsetY();
                if (ZOOM_STATE) {
                    changgeFourCoodinatePosition(point, offsetX, offsetY);
                    postInvalidate();
                } else if (MOVE_STATE) {
                    getoffsetXandoffsetY();
                    mDstBmRect.left += offsetX;
                    mDstBmRect.right += offsetX;

                    mDstBmRect.top += offsetY;
                    mDstBmRect.bottom += offsetY;
                    postInvalidate();
                }
                // The last position advances even when the step was rejected, so motion past a
                // limit is dropped rather than stored up.
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ZOOM_STATE = false;
                MOVE_STATE = false;
                invalidate();
                break;
            default:
                break;
        }
        // Every action returns true, so this view keeps receiving the rest of the gesture once the
        // press arrives.
        return true;
    }

    /**
     * 确定偏移量
     */
    private void getoffsetXandoffsetY() {
        // For a move, an axis whose step would push either side past the MARGIN inset is set to
        // zero, so the box stops at the edge and keeps its size.
        if (MOVE_STATE) {
            if (!(mDstBmRect.left + offsetX >= mDstBgRect.left + MARGIN &&
                  (mDstBmRect.right + offsetX <= mDstBgRect.right - MARGIN))) {
                offsetX = 0;
            }

            if (!(mDstBmRect.top + offsetY >= mDstBgRect.top + MARGIN &&
                  (mDstBmRect.bottom + offsetY <= mDstBgRect.bottom - MARGIN))) {
                offsetY = 0;
            }
        }
    }

    /**
     * Entries follow the handle numbering used by isInTheCornerCircle: top-left, top-right,
     * bottom-left, bottom-right, then top, bottom, left and right midpoints.
     */
    private void resetCornersLocation() {
        four_corner_coordinate_positions = new float[][]{
                {mDstBmRect.left, mDstBmRect.top},
                {mDstBmRect.right, mDstBmRect.top},
                {mDstBmRect.left, mDstBmRect.bottom},
                {mDstBmRect.right, mDstBmRect.bottom,}
        };
        four_lump_coordinate_positions = new float[][]{
                {(mDstBmRect.left + mDstBmRect.right) / 2, mDstBmRect.top},
                {(mDstBmRect.left + mDstBmRect.right) / 2, mDstBmRect.bottom},
                {mDstBmRect.left, (mDstBmRect.top + mDstBmRect.bottom) / 2},
                {mDstBmRect.right, (mDstBmRect.top + mDstBmRect.bottom) / 2}
        };
        resetRects();
    }

    /**
     * Converts the box into bitmap pixels relative to mDstOriginBmRect. With rate 2, a box left
     * 50px past the origin left and 200px wide gives mOffX 100 and mSrcWidth 400, truncated toward
     * zero.
     */
    private void resetRects() {
        mSrcWidth = (int) ((mDstBmRect.right - mDstBmRect.left) * mPixlesRate);
        mSrcHeight = (int) ((mDstBmRect.bottom - mDstBmRect.top) * mPixlesRate);
        mOffX = (int) ((mDstBmRect.left - mDstOriginBmRect.left) * mPixlesRate);
        mOffY = (int) ((mDstBmRect.top - mDstOriginBmRect.top) * mPixlesRate);
    }

}
