/*
 * Shows an image inside a resizable frame that stands for a new canvas size, and reports that size
 * in canvas pixels. init stores the bitmap and the original size, and half a second later
 * calculateRect(true) lays out a square working area in the view, fits the original canvas into it
 * and sets mPixlesRate, the number of canvas pixels per view pixel. Touches drag one of eight
 * handles, move the frame, or pinch to scale the frame and image together. Each change edits
 * mDstBgRect or mDstBmRect, and resetRects then turns their overlap into pixel offsets that the
 * getters expose. onDraw paints the scene and refreshes the hit-test arrays, and onTouch ignores
 * input until those arrays exist.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.galnotia.draw.R;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ResourceHelper;

/**
 * 改变画布大小
 */

public class CanvasSizeChangeEffectView extends View implements View.OnTouchListener {

    /**
     * 要编辑的图片，若裁剪编辑则是显示的图片
     */
    private Bitmap mBm;

    /**
     * Pixel size of mBm as read in init; getBitmap scales exactly this region.
     */
    private int mBmWidth;
    private int mBmHeight;
    /**
     * mBm图片放大缩小的比例
     * <br>用于显示图片
     */
    private float mBmScale;

    /**
     * 画笔以及抗锯齿滤波
     */
    private Paint mPaint;
    /**
     * Turns on anti-aliasing and bitmap filtering for every draw call once onDraw installs it on
     * the canvas.
     */
    private PaintFlagsDrawFilter mAntiAlisFilter;

    /**
     * 画布原始大小在视图中的区域
     */
    private RectF mDstOriginBgRect;

    /**
     * 画布当前大小
     * <br>边框区域
     */
    private RectF mDstBgRect;

    /**
     * 画布原始像素
     */
    private int mOriginCanvasWidth;
    /**
     * Set once in init; resetRects uses them as the upper bound for every source width and height.
     */
    private int mOriginCanvasHeight;

    /**
     * 画布新的像素
     */
    private int mNewCanvasWidth;
    /**
     * Seeded with the original size, then overwritten from the frame size by notifyNowborderLength
     * after each single-finger change.
     */
    private int mNewCanvasHeight;

    /**
     * 原始画布在视图中左上角的坐标
     */
    private int dstCanvasTailorx = 0;
    /**
     * Computed in initTailXAndY so that the original canvas sits centred in the square working
     * area.
     */
    private int dstCanvasTailory = 0;

    /**
     * 整个View的中心X值
     */
    private float bgViewCenterX = 0;

    /**
     * 整个View的中心Y值
     */
    private float bgViewCenterY = 0;

    /**
     * 画布最大范围的左上位置
     * {@link #canvasMaxSize}
     */
    private int bgViewLeft;
    /**
     * Both lie inside the view, and every frame edit keeps mDstBgRect within the square from here
     * to here plus canvasMaxSize.
     */
    private int bgViewTop;

    /**
     * 画布最大范围占视图的比例
     */
    private float mOriScale = 0.8f;

    /**
     * 画布最大范围的边长（正方形）
     * <br> 左侧与外侧控件空出来的距离{@link #bgViewLeft}
     * <br> 顶部与外侧控件空出来的距离{@link #bgViewTop}
     */
    private int canvasMaxSize;

    /**
     * 画布可编辑区域左上右下的坐标
     */
    private int mTailorXLeft;
    /**
     * Moved together with the matching mDstBgRect edge by the handle drags, and first set equal to
     * the frame's top-left in initTailXAndY.
     */
    private int mTailorYTop;
    private int mTailorXRight;
    private int mTailorYBottom;

    /**
     * Refreshed from getWidth/getHeight on each calculateRect call.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * mBm图片显示的对应像素坐标
     */
    private Rect mSrcBmRect;
    /**
     * mBm图片实际显示与画布的像素坐标
     */
    private RectF mDstBmRect;

    /**
     * 画布像素与视图坐标的比例
     */
    private float mPixlesRate;
    /**
     * Copy of mPixlesRate taken when a second finger goes down; scaleView divides it by the pinch
     * factor.
     */
    private float mLastPixlesRate;

    /**
     * 显示区域对应的原始画布像素参数
     */
    private int mSrcX, mSrcY, mSrcHeight, mSrcWidth;
    /**
     * Offset, in canvas pixels, of the image's top-left corner inside the frame, or 0 when the
     * image starts at or before the frame edge.
     */
    private int mDstX, mDstY;
    // 整个范围
    private Rect mBgRect;

    /**
     * 是否可以缩放
     */
    private boolean ZOOM_STATE = false;
    /**
     * 是否可以移动
     */
    private boolean MOVE_STATE = false;

    /**
     * Converted from dp when the view is constructed, so all handle and line sizes follow screen
     * density.
     */
    private int RECT_BORDER_WIDTH = DimenUtils.dpToPx(1.67f);
    private int RECT_CORNER_WIDTH = DimenUtils.dpToPx(3f);
    private int RECT_CORNER_HEIGHT = DimenUtils.dpToPx(18f);

    /**
     * Stroke width of the third-lines drawn inside the frame.
     */
    private int LINE_WIDTH = DimenUtils.dpToPx(0.67f);

    /**
     * 画边角把手用的参数
     */
    private int tempCenter = (RECT_CORNER_WIDTH + RECT_BORDER_WIDTH) / 2;
    private int tempLeft = RECT_CORNER_WIDTH + RECT_BORDER_WIDTH / 2;
    private int tempLength = RECT_CORNER_HEIGHT - RECT_BORDER_WIDTH / 2 - RECT_CORNER_WIDTH;


    /**
     * Optional; both notifications are skipped while it is null.
     */
    private SizeChangeListener listner;
    /**
     * 最小画布尺寸，像素
     */
    private int minCanvasPx;
    /**
     * 最大画布尺寸，像素
     */
    private int maxCanvasPx;

    /**
     * Minimum frame side in view pixels. This starting value is replaced in initTailXAndY by
     * minCanvasPx divided by the rate, for example 500 px at rate 4 gives 125.
     */
    private int MIN_SPACE = RECT_CORNER_HEIGHT * 2;
    /**
     * Finger distance captured at ACTION_POINTER_DOWN; every pinch factor during the gesture is
     * measured against it.
     */
    private float oriDis = 1f;
    /**
     * Number of fingers currently down, counted from the down and pointer-up events.
     */
    private int point_num = 0;
    /**
     * Dead zone in view pixels: the pinch distance must change by more than this before scaleView
     * runs.
     */
    private int ZOOM_SENSITIVITY = 15;
    /**
     * When true, corner drags keep currentWidthHeightRatio and edge handles 4 to 7 do nothing.
     */
    private boolean ifKeepRate;
    /**
     * Reserves room around the square for the handle arms, which reach tempLeft outside the frame.
     */
    private int MARGIN = tempLeft;

    /**
     * 判断导入图片是否为翻转图片
     */
    private boolean isFanZhuan = false;

    /**
     * Runs the delayed first layout posted by init.
     */
    private Handler handler = new Handler();
    /**
     * Stays false until calculateRectReal has run once, so onDraw paints nothing before the
     * rectangles are laid out.
     */
    private boolean canDraw = false;

    /**
     * 累计角度
     */
    private int totalRotate = 0;

    /**
     * 四个角的坐标
     * <br>顺序为左上、右上、左下、右下
     */
    private static float[][] four_corner_coordinate_positions;

    /**
     * 四条边中点的坐标
     * <br>顺序为上、下、左、右
     */
    private static float[][] four_lump_coordinate_positions;

    /**
     * Index of the handle grabbed at ACTION_DOWN (0 to 7), or -1 once a second finger arrives.
     */
    private int point = -1;

    /**
     * 最小缩放比例
     */
    private final float MIN_SCALE = .3f;

    /**
     * Touch position of the previous event; each move is applied as the difference from it.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Per-event drag delta, which getoffsetXandoffsetY may zero for each axis separately.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * 保存放大缩小操作状态前的相关数据
     * <br> 用于用户双指控制放大缩小
     * lastBgWidth = 上次框框的宽度
     * lastBgHeight = 上次框框的高度
     * lastBgCenterX = 上次框框的中心横坐标
     * lastBgCenterY = 上次框框的中心纵坐标
     * lastBmWidth = 上次图片显示区域的宽度
     * lastBmHeight = 上次图片显示区域的高度
     */
    private float lastBgWidth, lastBgHeight, lastBgCenterX, lastBgCenterY, lastBmWidth, lastBmHeight;
    /**
     * 是否发生过拖动或缩放，默认false
     */

    private boolean isMove;

    /**
     * A size of 0 means the view has not been laid out yet. The work is then posted once to the
     * message queue and uses whatever size the view reports when that runnable runs.
     */
    private void calculateRect(boolean resetTailor) {
        viewWidth = getWidth();
        viewHeight = getHeight();

        if (viewWidth == 0 || viewHeight == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                    calculateRectReal(viewWidth, viewHeight, resetTailor);
                }
            });
            return;
        }
        calculateRectReal(viewWidth, viewHeight, resetTailor);
    }

    /**
     * Only resetTailor=true rebuilds the square, the rate and both rectangles; false just
     * recomputes the pixel mapping from the current rectangles.
     */
    private void calculateRectReal(int viewWidth, int viewHeight, boolean resetTailor) {
        canDraw = true;

        if (resetTailor) {
            initTailXAndY(viewWidth, viewHeight);

        }
        resetRects();

    }

    /**
     * 根据拖动的把手调整边框
     * <br>0-3 四个角（左上，右上，左下，右下）
     * <br>4-7 四条边中点（上、下、左、右）
     */

    private void changgeFourCoodinatePosition(int point, int dx, int dy) {
        // Indices match resetCornersLocation: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right, 4 to 7 the top, bottom, left and right midpoints.
        switch (point) {
            case 1:
                // With keep-rate on, the larger of dx and dy drives the drag and the other is
                // derived from the saved ratio. The sign flips here because this corner grows in
                // width as its top moves up. Example: ratio 2 and dx 20 give dy -10, so width
                // grows by 20 and height by 10.
                if (ifKeepRate) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        dy = -1 * (int) (dx / currentWidthHeightRatio);
                    } else {
                        dx = -1 * (int) (dy * currentWidthHeightRatio);
                    }
                }
                // Each axis is accepted only if the frame stays wider than MIN_SPACE and inside
                // the square. A rejected axis is zeroed, and under keep-rate so is the other axis,
                // which keeps the ratio intact.
                if (mDstBgRect.right + dx > mDstBgRect.left + MIN_SPACE && mDstBgRect.right + dx <= bgViewLeft + canvasMaxSize) {
                } else {
                    dx = 0;
                    if (ifKeepRate) {
                        dy = 0;
                    }
                }
                if (mDstBgRect.top + dy < mDstBgRect.bottom - MIN_SPACE && mDstBgRect.top + dy >= bgViewTop) {
                } else {
                    dy = 0;

                    if (ifKeepRate) {
                        dx = 0;
                    }
                }
                mDstBgRect.right += dx;
                mDstBgRect.top += dy;
                mTailorXRight += dx;
                mTailorYTop += dy;
                // notifyNowborderLength, called right after this in onTouch, recomputes these
                // sizes from the frame.
                mNewCanvasWidth += dx * mPixlesRate;
                mNewCanvasHeight += dy * mPixlesRate;
                break;
            // Bottom-right moves right and bottom in the same direction, so keep-rate derives dy
            // with the same sign as dx.
            case 3:
                if (ifKeepRate) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        dy = (int) (dx / currentWidthHeightRatio);
                    } else {
                        dx = (int) (dy * currentWidthHeightRatio);
                    }
                }
                if (mDstBgRect.right + dx > mDstBgRect.left + MIN_SPACE && mDstBgRect.right + dx <= bgViewLeft + canvasMaxSize) {
                } else {
                    dx = 0;
                    if (ifKeepRate) {
                        dy = 0;
                    }
                }
                if (mDstBgRect.bottom + dy > mDstBgRect.top + MIN_SPACE && mDstBgRect.bottom + dy <= bgViewTop + canvasMaxSize) {
                } else {
                    dy = 0;
                    if (ifKeepRate) {
                        dx = 0;
                    }
                }
                mDstBgRect.right += dx;
                mDstBgRect.bottom += dy;
                mTailorXRight += dx;
                mTailorYBottom += dy;
                mNewCanvasWidth += dx * mPixlesRate;
                mNewCanvasHeight += dy * mPixlesRate;
                break;
            // Bottom-left moves left and bottom, which grow in opposite directions, hence the sign
            // flip as in case 1.
            case 2:
                if (ifKeepRate) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        dy = -1 * (int) (dx / currentWidthHeightRatio);
                    } else {
                        dx = -1 * (int) (dy * currentWidthHeightRatio);
                    }
                }
                if (mDstBgRect.left + dx < mDstBgRect.right - MIN_SPACE && mDstBgRect.left + dx >= bgViewLeft) {
                } else {
                    dx = 0;
                    if (ifKeepRate) {
                        dy = 0;
                    }
                }
                if (mDstBgRect.bottom + dy > mDstBgRect.top + MIN_SPACE && mDstBgRect.bottom + dy <= bgViewTop + canvasMaxSize) {
                } else {
                    dy = 0;
                    if (ifKeepRate) {
                        dx = 0;
                    }
                }
                mDstBgRect.left += dx;
                mDstBgRect.bottom += dy;
                mTailorXLeft += dx;
                mTailorYBottom += dy;
                mNewCanvasWidth += dx * mPixlesRate;
                mNewCanvasHeight += dy * mPixlesRate;
                break;
            // Top-left moves left and top, which shrink together for positive deltas, so no sign
            // flip is needed.
            case 0:
                if (ifKeepRate) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        dy = (int) (dx / currentWidthHeightRatio);
                    } else {
                        dx = (int) (dy * currentWidthHeightRatio);
                    }
                }
                if (mDstBgRect.left + dx < mDstBgRect.right - MIN_SPACE && mDstBgRect.left + dx >= bgViewLeft) {
                } else {
                    dx = 0;
                    if (ifKeepRate) {
                        dy = 0;
                    }
                }
                if (mDstBgRect.top + dy < mDstBgRect.bottom - MIN_SPACE && mDstBgRect.top + dy >= bgViewTop) {
                } else {
                    dy = 0;
                    if (ifKeepRate) {
                        dx = 0;
                    }
                }
                mDstBgRect.left += dx;
                mDstBgRect.top += dy;

                mTailorXLeft += dx;
                mTailorYTop += dy;
                mNewCanvasWidth += dx * mPixlesRate;
                mNewCanvasHeight += dy * mPixlesRate;
                break;
            // Edge handles apply the move first and undo it if the result breaks the minimum size
            // or the square bound, rather than checking in advance.
            case 4:
                if (!ifKeepRate) {
                    // Also caps the frame height at maxCanvasPx. Example: at rate 5 and
                    // maxCanvasPx 4000, a 700 px tall frame dragged up 100 would reach 4000, which
                    // is not below the cap, so dy becomes 0.
                    if ((mDstBgRect.height() - dy) * mPixlesRate < maxCanvasPx) {
                    } else {
                        dy = 0;
                    }

                    mDstBgRect.top += dy;

                    mTailorYTop += dy;
                    mNewCanvasHeight += dy * mPixlesRate;
                    // Undo check: the top must stay above bottom minus MIN_SPACE and must not rise
                    // above the square.
                    if (mDstBgRect.top < mDstBgRect.bottom - MIN_SPACE && mDstBgRect.top >= bgViewTop) {
                    } else {
                        mDstBgRect.top -= dy;
                        mTailorYTop -= dy;
                        mNewCanvasHeight -= dy * mPixlesRate;
                    }
                }
                break;
            // Same scheme for the bottom edge: the pixel cap first, then the bounds check with
            // undo.
            case 5:
                if (!ifKeepRate) {
                    if ((mDstBgRect.height() + dy) * mPixlesRate < maxCanvasPx) {
                    } else {
                        dy = 0;
                    }


                    mDstBgRect.bottom += dy;

                    mTailorYBottom += dy;
                    mNewCanvasHeight += dy * mPixlesRate;
                    if (mDstBgRect.bottom > mDstBgRect.top + MIN_SPACE && mDstBgRect.bottom <= bgViewTop + canvasMaxSize) {
                    } else {
                        mDstBgRect.bottom -= dy;
                        mTailorYBottom -= dy;
                        mNewCanvasHeight -= dy * mPixlesRate;
                    }
                }
                break;
            // Left-edge handle: width is capped in pixels, then the minimum width and the left
            // bound of the square are checked after the move.
            case 6:
                if (!ifKeepRate) {
                    if ((mDstBgRect.width() - dx) * mPixlesRate < maxCanvasPx) {
                    } else {
                        dx = 0;
                    }
                    mDstBgRect.left += dx;
                    mTailorXLeft += dx;
                    mNewCanvasWidth += dx * mPixlesRate;
                    if (mDstBgRect.left < mDstBgRect.right - MIN_SPACE && mDstBgRect.left >= bgViewLeft) {
                    } else {
                        mDstBgRect.left -= dx;
                        mTailorXLeft -= dx;
                        mNewCanvasWidth -= dx * mPixlesRate;
                    }
                }
                break;
            // Right-edge handle, mirroring the left one against the square's right bound.
            case 7:
                if (!ifKeepRate) {
                    if ((mDstBgRect.width() + dx) * mPixlesRate < maxCanvasPx) {
                    } else {
                        dx = 0;
                    }
                    mDstBgRect.right += dx;
                    mTailorXRight += dx;
                    mNewCanvasWidth += dx * mPixlesRate;
                    if (mDstBgRect.right > mDstBgRect.left + MIN_SPACE && mDstBgRect.right <= bgViewLeft + canvasMaxSize) {
                    } else {
                        mDstBgRect.right -= dx;
                        mTailorXRight -= dx;
                        mNewCanvasWidth -= dx * mPixlesRate;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 计算触点间的距离
     */
    private float distance(MotionEvent event) {

        // Reads pointers 0 and 1, so it is only called while point_num is 2.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Fills the frame with white, so canvas area outside the image shows white after the image is
     * drawn on top.
     */
    private void drawBgView(Canvas canvas) {
        mPaint.setColor(ResourceHelper.getColor(R.color.white));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(mDstBgRect, mPaint);
    }

    private void drawBorderRect(Canvas canvas) {
        mPaint.setColor(ResourceHelper.getColor(R.color._333333));
        mPaint.setStrokeWidth(RECT_BORDER_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(mDstBgRect, mPaint);
    }

    /**
     * 画三等分线
     */

    private void drawLines(Canvas canvas) {
        // Lines sit at one third and two thirds of the frame's width and height.
        mPaint.setColor(ResourceHelper.getColor(R.color._333333));
        mPaint.setStrokeWidth(LINE_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        float eachHorizontalLength = (mDstBgRect.right - mDstBgRect.left) / 3;
        float eachVertiacalLength = (mDstBgRect.bottom - mDstBgRect.top) / 3;

        canvas.drawLine(mDstBgRect.left + eachHorizontalLength, mDstBgRect.top, mDstBgRect.left + eachHorizontalLength, mDstBgRect.bottom, mPaint);
        canvas.drawLine(mDstBgRect.right - eachHorizontalLength, mDstBgRect.top, mDstBgRect.right - eachHorizontalLength, mDstBgRect.bottom, mPaint);
        canvas.drawLine(mDstBgRect.left, mDstBgRect.top + eachVertiacalLength, mDstBgRect.right, mDstBgRect.top + eachVertiacalLength, mPaint);
        canvas.drawLine(mDstBgRect.left, mDstBgRect.bottom - eachVertiacalLength, mDstBgRect.right, mDstBgRect.bottom - eachVertiacalLength, mPaint);


    }

    /**
     * 画每个角落的厚厚的线（左上角，右上角，左下角，右下角）以及四条边中点的把手
     * 宽 {@link #RECT_CORNER_WIDTH},
     * 长 {@link #RECT_CORNER_HEIGHT }
     */
    private void drawThumb(Canvas canvas) {
        // The stroke style set by drawBorderRect is still STROKE here, since mPaint is shared and
        // only the width changes.
        mPaint.setColor(ResourceHelper.getColor(R.color._333333));
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(RECT_CORNER_WIDTH);
        mPaint.setAntiAlias(true);

        //左上角
        canvas.drawLine(mDstBgRect.left - tempLeft, mDstBgRect.top - tempCenter, mDstBgRect.left + tempLength, mDstBgRect.top - tempCenter, mPaint);
        canvas.drawLine(mDstBgRect.left - tempCenter, mDstBgRect.top - tempLeft, mDstBgRect.left - tempCenter, mDstBgRect.top + tempLength, mPaint);
        //左下角
        canvas.drawLine(mDstBgRect.left - tempLeft, mDstBgRect.bottom + tempCenter, mDstBgRect.left + tempLength, mDstBgRect.bottom + tempCenter, mPaint);
        canvas.drawLine(mDstBgRect.left - tempCenter, mDstBgRect.bottom - tempLength, mDstBgRect.left - tempCenter, mDstBgRect.bottom + tempLeft, mPaint);
        //右上角
        canvas.drawLine(mDstBgRect.right - tempLength, mDstBgRect.top - tempCenter, mDstBgRect.right + tempLeft, mDstBgRect.top - tempCenter, mPaint);
        canvas.drawLine(mDstBgRect.right + tempCenter, mDstBgRect.top - tempLeft, mDstBgRect.right + tempCenter, mDstBgRect.top + tempLength, mPaint);
        //右下角
        canvas.drawLine(mDstBgRect.right - tempLength, mDstBgRect.bottom + tempCenter, mDstBgRect.right + tempLeft, mDstBgRect.bottom + tempCenter, mPaint);
        canvas.drawLine(mDstBgRect.right + tempCenter, mDstBgRect.bottom - tempLength, mDstBgRect.right + tempCenter, mDstBgRect.bottom + tempLeft, mPaint);

//        上边
        canvas.drawLine((mDstBgRect.right + mDstBgRect.left) / 2 - RECT_CORNER_HEIGHT / 2, mDstBgRect.top - tempCenter, (mDstBgRect.right + mDstBgRect.left) / 2 + RECT_CORNER_HEIGHT / 2, mDstBgRect.top - tempCenter, mPaint);
//        下边
        canvas.drawLine((mDstBgRect.right + mDstBgRect.left) / 2 - RECT_CORNER_HEIGHT / 2, mDstBgRect.bottom + tempCenter, (mDstBgRect.right + mDstBgRect.left) / 2 + RECT_CORNER_HEIGHT / 2, mDstBgRect.bottom + tempCenter, mPaint);
//        左边
        canvas.drawLine(mDstBgRect.left - tempCenter, (mDstBgRect.bottom + mDstBgRect.top) / 2 - RECT_CORNER_HEIGHT / 2, mDstBgRect.left - tempCenter, (mDstBgRect.bottom + mDstBgRect.top) / 2 + RECT_CORNER_HEIGHT / 2, mPaint);
//        右边
        canvas.drawLine(mDstBgRect.right + tempCenter, (mDstBgRect.bottom + mDstBgRect.top) / 2 - RECT_CORNER_HEIGHT / 2, mDstBgRect.right + tempCenter, (mDstBgRect.bottom + mDstBgRect.top) / 2 + RECT_CORNER_HEIGHT / 2, mPaint);

    }

    /**
     * Centre and size helpers read the live rectangles, so their values change whenever mDstBgRect
     * or mDstBmRect is replaced.
     */
    private float getBgCenterX() {
        return (mDstBgRect.right + mDstBgRect.left) / 2f;
    }

    private float getBgCenterY() {
        return (mDstBgRect.bottom + mDstBgRect.top) / 2f;
    }

    private float getBgHeight() {
        return mDstBgRect.height();
    }

    private float getBgWidth() {
        return mDstBgRect.width();
    }

    private Bitmap bitmap;

    /**
     * Builds a copy of mBm scaled by mBmScale whenever the cached copy is missing or recycled.
     * onDraw recycles it after each draw, so each frame rebuilds it and picks up a flipped mBm.
     */
    private Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            Matrix m = new Matrix();
            m.postScale(mBmScale, mBmScale);  //长和宽放大缩小的比例
            bitmap = Bitmap.createBitmap(mBm, 0, 0, mBmWidth, mBmHeight, m, false);
        }
        return bitmap;
    }

    private float getBmCenterX() {
        return (mDstBmRect.right + mDstBmRect.left) / 2f;
    }

    private float getBmCenterY() {
        return (mDstBmRect.bottom + mDstBmRect.top) / 2f;
    }

    private float getBmHeight() {
        return mDstBmRect.height();
    }

    private float getBmWidth() {
        return mDstBmRect.width();
    }

    public boolean getFanZhuan() {
        return isFanZhuan;
    }

    /**
     * Java's % keeps the sign, so a total of -90 is returned as -90 and 450 as 90.
     */
    public int getTotalRotate() {
        return totalRotate % 360;
    }

    private PointF getPointF(MotionEvent event, int pos) {
        float x0 = event.getX(pos);
        float y0 = event.getY(pos);
        return new PointF(x0, y0);

    }

    /**
     * Only frame moves are limited here: an axis whose move would push the frame out of the square
     * loses its whole delta for that event, with no partial move up to the edge.
     */
    private void getoffsetXandoffsetY() {
        if (MOVE_STATE) {
            if (mDstBgRect.left + offsetX < bgViewLeft || mDstBgRect.right + offsetX > bgViewLeft + canvasMaxSize) {
                offsetX = 0;
            }
            if (mDstBgRect.top + offsetY < bgViewTop || mDstBgRect.bottom + offsetY > bgViewTop + canvasMaxSize) {
                offsetY = 0;
            }
        }
    }


    /**
     * 高度未超越画布大小
     */
    private void heightNoOutOfCanvasMaxSize(int radiusHeight, int topDistance) {
        // The first argument is used as the centre and the second as the half-height; callers pass
        // the frame's centre Y and half the requested height.
        mDstBgRect.top = radiusHeight - topDistance;
        mDstBgRect.bottom = radiusHeight + topDistance;

        // Pushes the frame back inside the square without changing its height. Example: centre
        // 200, half 150, top bound 88 gives top 50, so the frame becomes 88 to 388.
        if (mDstBgRect.top < bgViewTop) {
            mDstBgRect.bottom += (bgViewTop - mDstBgRect.top);
            mDstBgRect.top = bgViewTop;
        }

        if (mDstBgRect.bottom > bgViewTop + canvasMaxSize) {
            mDstBgRect.top -= mDstBgRect.bottom - bgViewTop - canvasMaxSize;
            mDstBgRect.bottom = bgViewTop + canvasMaxSize;
        }


    }

    /**
     * 高度已经超过了画布大小（边长）
     *
     * @param isUpdatePixlesRate 是否更新像素比例
     */
    private void heightOutOfCanvasMaxSize(int radiusHeight, boolean isUpdatePixlesRate) {
        // The frame takes the full square height, and when the flag is set the rate becomes the
        // first argument, a pixel length, over canvasMaxSize. Example: 5000 px over a 625 px
        // square gives rate 8.
        mDstBgRect.top = bgViewTop;
        mDstBgRect.bottom = bgViewTop + canvasMaxSize;
        float lastRate = mPixlesRate;
        if (isUpdatePixlesRate)
            mPixlesRate = radiusHeight * 1f / canvasMaxSize;
        // With the flag off, hScale is 1 and only the vertical fill takes effect.
        float hScale = mPixlesRate / lastRate;
        float hDiff = mDstBgRect.width() / 2;
        float HLocation = this.getBgCenterX() - this.getBmCenterX();
        // In both branches x equals the image centre plus the old frame offset divided by hScale:
        // offset 40 with hScale 1.25 gives 32.
        float x = HLocation > 0 ? this.getBmCenterX() + Math.abs(HLocation) / hScale : this.getBmCenterX() - Math.abs(HLocation) / hScale;
        // The half-width is divided by hScale as well, around x.
        mDstBgRect.left = x - hDiff / hScale;
        mDstBgRect.right = x + hDiff / hScale;


        float hh = mDstBmRect.height() / 2;
        float ww = mDstBmRect.width() / 2;
        // The image rectangle shrinks about its centre by the same factor 1 / hScale: hScale
        // 1.25 turns a 400-wide image into 320.
        mDstBmRect = new RectF(this.getBmCenterX() - ww / hScale, this.getBmCenterY() - hh / hScale, this.getBmCenterX() + ww / hScale, this.getBmCenterY() + hh / hScale);


    }


    /**
     * Width over height of the frame, captured only when setIfKeepRate is called and used by the
     * keep-rate corner drags.
     */
    private float currentWidthHeightRatio;

    /**
     * Must run before the view draws or handles touches: onDraw and onTouch depend on the paint
     * and rectangles created here.
     */
    public void init(Bitmap bm, int originCanvasWidth, int originCanvasHeight, int minCanvasPx, int maxCanvasPx, int totalRotate) {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFFFFFFF);
        mAntiAlisFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        mBgRect = new Rect();
        mDstOriginBgRect = new RectF();
        mDstBgRect = new RectF();
        mSrcBmRect = new Rect();
        mDstBmRect = new RectF();

        this.mBm = bm;
        mBmWidth = bm.getWidth();
        mBmHeight = bm.getHeight();

        mOriginCanvasWidth = originCanvasWidth;
        mOriginCanvasHeight = originCanvasHeight;
        mNewCanvasWidth = originCanvasWidth;
        mNewCanvasHeight = originCanvasHeight;

        // Starting rate only; the posted initTailXAndY replaces it once the view has a size.
        mPixlesRate = mBmWidth * 1f / originCanvasWidth;

        this.minCanvasPx = minCanvasPx;
        this.maxCanvasPx = maxCanvasPx;
        this.totalRotate = totalRotate;
        ifKeepRate = false;
        // The layout waits 500 ms, and calculateRect retries once more if the view still has no
        // size.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateRect(true);
                postInvalidate();
            }
        }, 500);
        setOnTouchListener(this);
    }

    /**
     * Becomes true after the first drag, handle move or frame move, and is never reset in this
     * class.
     */
    public boolean isMove() {
        return isMove;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The image is drawn after the white fill and before the mask, so any part of it outside
        // the frame ends up dimmed.
        if (mBm != null && canDraw) {
            canvas.setDrawFilter(mAntiAlisFilter);

            drawBgView(canvas);

            canvas.drawBitmap(getBitmap(), mSrcBmRect, mDstBmRect, mPaint);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            /*
             * 下面是黑影区域方法并没有把原图片给涂黑，而是
             * 在边框外面画半透明遮罩
             */

            mPaint.setColor(ResourceHelper.getColor(R.color._66000000));
            // Four bands cover the view outside the frame: full-width above and below, and strips
            // to the left and right at frame height.
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, 0, mBgRect.right, (int) mDstBgRect.top), mPaint);
            canvas.drawRect(new Rect(0, (int) mDstBgRect.top, (int) mDstBgRect.left, (int) mDstBgRect.bottom), mPaint);
            canvas.drawRect(new Rect(0, (int) mDstBgRect.bottom, mBgRect.right, mBgRect.bottom), mPaint);
            canvas.drawRect(new Rect((int) mDstBgRect.right, (int) mDstBgRect.top, mBgRect.right, (int) mDstBgRect.bottom), mPaint);


            drawBorderRect(canvas);
            drawThumb(canvas);
            drawLines(canvas);
            // Runs after drawing so that hit testing uses the frame as it is now shown; it also
            // calls resetRects.
            resetCornersLocation();
        }


    }


    /**
     * 单指拖动把手调整边框或拖动边框，双指缩放
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // No handle positions exist until a draw has filled the arrays, so touches are consumed
        // without effect until then.
        if (four_corner_coordinate_positions == null) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                point_num = 1;

                // Handles take priority over moving: a touch near a handle starts a resize, and
                // otherwise a touch inside the frame starts a move.
                if (isInTheCornerCircle(x, y) != -1) {
                    ZOOM_STATE = true;
                    point = isInTheCornerCircle(x, y);
                } else if (isInTheDrawRect(x, y)) {
                    MOVE_STATE = true;
                }
                lastX = x;
                lastY = y;

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MOVE_STATE = false;
                ZOOM_STATE = false;
                point_num = 0;
                break;
            // The delta is measured from the previous event, not from the touch-down point.
            case MotionEvent.ACTION_MOVE:
                offsetX = x - lastX;
                offsetY = y - lastY;
                getoffsetXandoffsetY();
                if (point_num == 1) {
                    if (ZOOM_STATE) {
                        isMove = true;
                        changgeFourCoodinatePosition(point, offsetX, offsetY);
                        notifyNowborderLength();
                    } else if (MOVE_STATE) {
                        getoffsetXandoffsetY();
                        isMove = true;
                        mDstBgRect.left += offsetX;
                        mDstBgRect.right += offsetX;
                        mDstBgRect.top += offsetY;
                        mDstBgRect.bottom += offsetY;
                        notifyNowborderLength();
                    }

                    // The rectangles have changed, so the source and destination pixel values must
                    // be recomputed before the redraw.
                    calculateRect(false);
                    postInvalidate();

                } else if (point_num == 2) {
                    float realDis = distance(event);
                    // Both the finger distance and the frame snapshot are taken at pointer-down,
                    // so the scale factor is cumulative over the whole pinch. Example: 200 px
                    // apart at the start and 300 now gives s = 1.5.
                    boolean isBorderMax = Math.abs(realDis - oriDis) > ZOOM_SENSITIVITY;

                    if (isBorderMax) {
                        float scale = realDis / oriDis;
                        if (scaleView(scale)) {
                            calculateRect(false);
                            invalidate();
                         }
                    }
                }
                // After a pinch, lastX and lastY follow the first pointer so a later single-finger
                // move does not jump.
                lastX = x;
                lastY = y;
                break;
            // Both states are cleared, so the remaining finger does nothing until it is lifted and
            // pressed again.
            case MotionEvent.ACTION_POINTER_UP:
                point_num--;
                MOVE_STATE = false;
                ZOOM_STATE = false;
                break;
            // Snapshots the rate, frame and image sizes that scaleView scales from during this
            // pinch.
            case MotionEvent.ACTION_POINTER_DOWN:
                point = -1;
                this.point_num++;
                mLastPixlesRate = mPixlesRate;
                lastBgWidth = getBgWidth();
                lastBgHeight = getBgHeight();
                lastBgCenterX = getBgCenterX();
                lastBgCenterY = getBgCenterY();
                lastBmWidth = getBmWidth();
                lastBmHeight = getBmHeight();
                oriDis = distance(event);

                break;
        }

        return true;
    }

    /**
     * 切换水平翻转状态
     */

    public void setFanZhuan() {
        // Each call mirrors the bitmap again, so two calls restore the original orientation.
        isFanZhuan = !isFanZhuan;

        /*
         * 水平翻转图片
         * */
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        int w = mBm.getWidth();
        int h = mBm.getHeight();
        // A new mirrored bitmap replaces mBm; filtering is requested for the transform.
        mBm = Bitmap.createBitmap(mBm, 0, 0, w, h, m, true);

        /*
         * 边框随图片水平镜像
         */
        float distance = mDstBmRect.left - mDstBgRect.left;
        // Reflects the frame about the image's span. Example: image 100 to 500 and frame 150 to
        // 300 become frame 300 to 450, still 50 px from the image's right edge.
        mDstBgRect.left = mDstBmRect.left + (mDstBmRect.right - mDstBgRect.right);
        mDstBgRect.right = mDstBmRect.right + distance;
        calculateRect(false);
        postInvalidate();

    }

    /**
     * Unboxes the Boolean, and snapshots the frame's current aspect ratio for the keep-rate corner
     * drags.
     */
    public void setIfKeepRate(Boolean ifKeepRate) {
        this.ifKeepRate = ifKeepRate;
        currentWidthHeightRatio = ((mDstBgRect.right - mDstBgRect.left) * 1.0f) / (mDstBgRect.bottom - mDstBgRect.top);

    }

    public void setListner(SizeChangeListener listner) {
        this.listner = listner;
    }

    /**
     * onSizeChanged comes from pinch scaling and onBorderLengthChanged from single-finger frame
     * changes; both report sizes in canvas pixels.
     */
    public interface SizeChangeListener {
        /**
         * 双指缩放后画布大小改变
         *
         * @param nowWidth  当前边框对应的像素宽度
         * @param nowHeight 当前边框对应的像素高度
         */
        void onSizeChanged(int nowWidth, int nowHeight);

        /**
         * 修改编辑框的边长
         *
         * @param nowWidth     当前边框对应的像素宽度
         * @param nowHeight    当前边框对应的像素高度
         * @param originWidth  原始画布宽度
         * @param originHeight 原始画布高度
         */
        void onBorderLengthChanged(int nowWidth, int nowHeight, int originWidth, int originHeight);
    }

    /**
     * @param canvasWidth true 按宽度设置，false 按高度设置
     */
    public void setTailorXAndY(boolean canvasWidth, int width, int height) {
        // topDistance holds the frame centre X and leftDistance the centre Y, as the assignments
        // below show.
        int radiusWidth, topDistance;
        int radiusHeight, leftDistance;

        // Pixel sizes are turned into view lengths through the current rate, and the frame is
        // re-centred on its current centre.
        if (canvasWidth) {
            float w = width / mPixlesRate;
            radiusWidth = (int) (w / 2f);
            topDistance = (int) (((mDstBgRect.right + mDstBgRect.left) / 2f));
            // With keep-rate on and both sizes given, the larger dimension is placed first,
            // because it may force a new rate that the smaller one must then use.
            if (ifKeepRate && height > 0) {
                int h = (int) (height / mPixlesRate);
                radiusHeight = h / 2;
                leftDistance = (int) (((mDstBgRect.bottom + mDstBgRect.top) / 2f));
                if (width >= height) {
                    if (w <= canvasMaxSize) {
                        widthNoOutOfCanvasMaxSize(topDistance, radiusWidth);
                    } else {
                        // This call changes the rate and the frame's vertical position, so the
                        // half-height is recomputed with the new rate. leftDistance, however, was
                        // read before the change.
                        widthOutOfCanvasMaxSize(width, true);
                        radiusHeight = (int) (height / mPixlesRate / 2f);
                    }
                    heightNoOutOfCanvasMaxSize(leftDistance, radiusHeight);
                } else {
                    if (h <= canvasMaxSize){
                        heightNoOutOfCanvasMaxSize(leftDistance, radiusHeight);
                    } else {
                        heightOutOfCanvasMaxSize(height, true);
                        radiusWidth = (int) (width / mPixlesRate / 2f);
                    }
                    widthNoOutOfCanvasMaxSize(topDistance, radiusWidth);
                }

            } else {
                // Only the width changes on this path; the height keeps its current view length.
                if (w <= canvasMaxSize) {
                    widthNoOutOfCanvasMaxSize(topDistance, radiusWidth);

                } else {
                    widthOutOfCanvasMaxSize(width, true);
                }
            }
        } else {
            // Height-driven path, arranged the same way as the width-driven path above.
            int h = (int) (height / mPixlesRate);
            radiusHeight = h / 2;
            leftDistance = (int) (((mDstBgRect.bottom + mDstBgRect.top) / 2f));
            if (ifKeepRate && width > 0) {
                int w = (int) (width / mPixlesRate);
                radiusWidth = w / 2;
                topDistance = (int) (((mDstBgRect.right + mDstBgRect.left) / 2f));
                if (width >= height) {
                    if (w <= canvasMaxSize) {
                        widthNoOutOfCanvasMaxSize(topDistance, radiusWidth);
                    } else {
                        widthOutOfCanvasMaxSize(width, true);
                        radiusHeight = (int) (height / mPixlesRate / 2f);
                    }
                    heightNoOutOfCanvasMaxSize(leftDistance, radiusHeight);
                } else {
                    if (h <= canvasMaxSize) {
                        heightNoOutOfCanvasMaxSize(leftDistance, radiusHeight);
                    } else {
                        heightOutOfCanvasMaxSize(height, true);
                        radiusWidth = (int) (width / mPixlesRate / 2f);
                    }
                    widthNoOutOfCanvasMaxSize(topDistance, radiusWidth);
                }


            } else {
                if (h <= canvasMaxSize) {
                    heightNoOutOfCanvasMaxSize(leftDistance, radiusHeight);
                } else {
                    heightOutOfCanvasMaxSize(height, true);
                }
            }
        }
        // The frame was edited directly, so the pixel mapping is refreshed and a redraw is queued.
        calculateRect(false);
        postInvalidate();
    }

    private void initTailXAndY(int viewWidth, int viewHeight) {
        // 显示View的区间Rect
        bgViewCenterX = viewWidth / 2;
        bgViewCenterY = viewHeight / 2;
        // The square side is 80% of the smaller view side after the margins. Example: a 1000×800
        // view with MARGIN 10 gives min(784, 624) = 624, placed at left 188 and top 88.
        int baseHeight = Math.min((int) ((viewWidth - MARGIN * 2) * mOriScale), (int) ((viewHeight - MARGIN * 2) * mOriScale));
        /**
         * 画布最大尺寸，方块的形式控件
         */
        canvasMaxSize = baseHeight;
        bgViewLeft = (viewWidth - baseHeight) / 2;
        bgViewTop = (viewHeight - baseHeight) / 2;

        mBgRect = new Rect(0, 0, viewWidth, viewHeight);
        // This rate and the mBmScale chosen below are temporary; only the ratio of tempX to tempY
        // depends on them, and the rate cancels out of that ratio.
        mPixlesRate = maxCanvasPx * 1f / canvasMaxSize;
        /**
         * 根据{@link #mPixlesRate} 重新设置 {@link #mBmScale}
         *
         */
        if (mOriginCanvasWidth * 1f / maxCanvasPx > mOriginCanvasHeight * 1f / maxCanvasPx) {
            mBmScale = mOriginCanvasWidth * 1f / maxCanvasPx;
        } else {
            mBmScale = mOriginCanvasHeight * 1f / maxCanvasPx;
        }
        /**
         * tempX 原始画布在视图中的宽度
         * tempY 原始画布在视图中的高度
         */
        int tempX = (int) (mOriginCanvasWidth * 1f / mPixlesRate);
        int tempY = (int) (mOriginCanvasHeight * 1f / mPixlesRate);
        /**
         * mTempWidth 图片显示的宽度
         * mTempHeight 图片显示的高度
         */
        int mTempWidth;
        int mTempHeight;
        // The longer side of the original canvas fills the square and the other side keeps the
        // aspect ratio. Example: 2000×1000 gives a 624×312 display size.
        if (tempX > tempY) {
            mTempWidth = canvasMaxSize;
            mTempHeight = (int) (tempY * 1f / tempX * canvasMaxSize);
        } else {
            mTempHeight = canvasMaxSize;
            mTempWidth = (int) (tempX * 1f / tempY * canvasMaxSize);
        }

        // The final rate maps the longer original side onto canvasMaxSize, for example 2000 / 624
        // ≈ 3.2 px per view pixel, and mBmScale maps the bitmap onto the display size.
        if (mOriginCanvasWidth * 1f / maxCanvasPx > mOriginCanvasHeight * 1f / maxCanvasPx) {
            mPixlesRate = mOriginCanvasWidth * 1f / canvasMaxSize;
            mBmScale = mTempWidth * 1f / mBmWidth;
        } else {
            mPixlesRate = mOriginCanvasHeight * 1f / canvasMaxSize;
            mBmScale = mTempHeight * 1f / mBmHeight;
        }
        // The minimum canvas size in pixels becomes a minimum frame side in view pixels at the
        // current rate.
        MIN_SPACE = (int) (minCanvasPx / mPixlesRate);
        // Centres the original canvas in the square. In the 2000×1000 example it lands at (188,
        // 244).
        dstCanvasTailorx = (int) (bgViewLeft + (canvasMaxSize - mOriginCanvasWidth / mPixlesRate) / 2f);
        dstCanvasTailory = (int) (bgViewTop + (canvasMaxSize - mOriginCanvasHeight / mPixlesRate) / 2f);
        // The original and current frames start identical; the image rectangle below starts at the
        // same top-left corner.
        mDstOriginBgRect.set(dstCanvasTailorx, dstCanvasTailory, dstCanvasTailorx + mOriginCanvasWidth / mPixlesRate, dstCanvasTailory + mOriginCanvasHeight / mPixlesRate);
        mDstBgRect.set(dstCanvasTailorx, dstCanvasTailory, dstCanvasTailorx + mOriginCanvasWidth / mPixlesRate, dstCanvasTailory + mOriginCanvasHeight / mPixlesRate);
        mTailorXLeft = (int) (bgViewLeft + (canvasMaxSize - mOriginCanvasWidth / mPixlesRate) / 2f);
        mTailorYTop = (int) (bgViewTop + (canvasMaxSize - mOriginCanvasHeight / mPixlesRate) / 2f);
        // Source rectangle in the scaled bitmap built by getBitmap, whose size is close to the
        // display size.
        mSrcBmRect.set(0, 0, mTempWidth, mTempHeight);
        mDstBmRect.set(mTailorXLeft, mTailorYTop, mTailorXLeft + mTempWidth, mTailorYTop + mTempHeight);


    }

    /**
     * @return 点是否位于四个圆角上(包括四个中心点)
     * 四个角 0-3 （左上，右上，左下，右下）
     * 四个中心点 4-7（上、下、左、右）
     */
    private int isInTheCornerCircle(float x, float y) {

        // Corners are tested first, with radius RECT_CORNER_HEIGHT, so on a small frame a corner
        // wins over a nearby midpoint.
        for (int i = 0; i < four_corner_coordinate_positions.length; i++) {

            float pointX = four_corner_coordinate_positions[i][0];
            float pointY = four_corner_coordinate_positions[i][1];

            double dType2 = Math.sqrt((float) Math.pow(x - pointX, 2) + (float) Math.pow(y - pointY, 2));
            if (RECT_CORNER_HEIGHT >= dType2) {
                return i;
            }
        }

        // Midpoints use half the corner radius, and their array index is shifted by 4 to form the
        // handle number.
        for (int i = 0; i < four_lump_coordinate_positions.length; i++) {

            float pointX = four_lump_coordinate_positions[i][0];
            float pointY = four_lump_coordinate_positions[i][1];

            double dType2 = Math.sqrt((float) Math.pow(x - pointX, 2) + (float) Math.pow(y - pointY, 2));
            if (RECT_CORNER_HEIGHT / 2f >= dType2) {
                return i + 4;
            }
        }
        return -1;
    }

    /**
     * Inclusive bounds taken from the top-left, top-right and bottom-left handle positions.
     */
    private boolean isInTheDrawRect(float x, float y) {
        if (x < four_corner_coordinate_positions[0][0]
                || x > four_corner_coordinate_positions[1][0]
                || y < four_corner_coordinate_positions[0][1]
                || y > four_corner_coordinate_positions[2][1]
        ) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * 向监听者通知当前边框宽高数据
     */
    private void notifyNowborderLength() {
        // The frame size times the rate, truncated. Example: 300×150 view px at rate 4 reports
        // 1200×600, alongside the unchanged original size.
        int nowWidth = mNewCanvasWidth = (int) ((mDstBgRect.right - mDstBgRect.left) * mPixlesRate),
                nowHeight = mNewCanvasHeight = (int) ((mDstBgRect.bottom - mDstBgRect.top) * mPixlesRate),
                originCanvasWidth = mOriginCanvasWidth, originCanvasHeight = mOriginCanvasHeight;
        if (listner != null)
            listner.onBorderLengthChanged(nowWidth, nowHeight, originCanvasWidth, originCanvasHeight);

    }

    private void resetCornersLocation() {
        float mDgLeftX = mDstBgRect.left;
        float mDgTopY = mDstBgRect.top;
        float mDgRightX = mDstBgRect.right;
        float mDgBottomY = mDstBgRect.bottom;
        // Rebuilt on each draw from the frame's current edges.
        four_corner_coordinate_positions = new float[][]{
                {mDgLeftX, mDgTopY},
                {mDgRightX, mDgTopY},
                {mDgLeftX, mDgBottomY},
                {mDgRightX, mDgBottomY}
        };

        four_lump_coordinate_positions = new float[][]{
                {(mDgLeftX + mDgRightX) / 2, mDgTopY},
                {(mDgLeftX + mDgRightX) / 2, mDgBottomY},
                {mDgLeftX, (mDgTopY + mDgBottomY) / 2},
                {mDgRightX, (mDgTopY + mDgBottomY) / 2}
        };
        resetRects();
    }

    private void resetRects() {
        // The image's left edge lies inside the frame by this many canvas pixels. Example: frame
        // left 100, image left 130 and rate 4 give 120; the value is 0 when the image starts at or
        // left of the frame.
        mDstX = (int) (Math.min(mDstBgRect.left - mDstBmRect.left, 0) * -1 * mPixlesRate);
        mDstY = (int) (Math.min(mDstBgRect.top - mDstBmRect.top, 0) * -1 * mPixlesRate);
        // Initial estimates; the branches below set the source width, height, X and Y again in
        // every case.
        mSrcWidth = (int) Math.min(mOriginCanvasWidth + (mDstBgRect.right - mDstBmRect.right) * mPixlesRate, mOriginCanvasWidth);
        mSrcHeight = (int) Math.min(mOriginCanvasHeight + (mDstBgRect.bottom - mDstBmRect.bottom) * mPixlesRate, mOriginCanvasHeight);

        mSrcX = (int) (Math.max(0, mDstBmRect.left - mDstBgRect.left) * mPixlesRate);
        mSrcY = (int) (Math.max(0, mDstBmRect.top - mDstBgRect.top) * mPixlesRate);

        // 图片左侧显示填充部分
        if (mDstBgRect.left <= mDstBmRect.left) {
            // Frame starts at or left of the image: the overlap runs from the image's left to the
            // frame's right, capped at the original width. It is floored at 0 when the frame lies
            // wholly left of the image.
            mSrcWidth = (int) Math.min((mDstBgRect.right - mDstBmRect.left) * mPixlesRate, mOriginCanvasWidth);
            mSrcWidth = Math.max(mSrcWidth, 0);
            mSrcX = 0;

        } else if (mDstBgRect.left >= mDstBmRect.right) {
            // Frame starts right of the image: there is no horizontal overlap.
            mSrcWidth = 0;
            mSrcX = 0;
        } else {
            // Frame starts inside the image. Example: rate 4, image 100 to 400, frame 150 to 300
            // gives srcX 200 and width min(600, 1200 - 200) = 600.
            mSrcWidth = (int) Math.min((mDstBgRect.right - mDstBgRect.left) * mPixlesRate, mOriginCanvasWidth - (mDstBgRect.left - mDstBmRect.left) * mPixlesRate);
            mSrcX = (int) ((mDstBgRect.left - mDstBmRect.left) * mPixlesRate);
        }
        // 图片顶部显示填充部分
        if (mDstBgRect.top <= mDstBmRect.top) {
            // The vertical overlap follows the same three cases as the horizontal one above.
            mSrcHeight = (int) Math.min((mDstBgRect.bottom - mDstBmRect.top) * mPixlesRate, mOriginCanvasHeight);
            mSrcHeight = Math.max(mSrcHeight, 0);
            mSrcY = 0;
        } else if (mDstBgRect.top >= mDstBmRect.bottom) {
            mSrcHeight = 0;
            mSrcY = 0;
        } else {
            mSrcHeight = (int) Math.min((mDstBgRect.bottom - mDstBgRect.top) * mPixlesRate, mOriginCanvasHeight - (mDstBgRect.top - mDstBmRect.top) * mPixlesRate);
            mSrcY = (int) ((mDstBgRect.top - mDstBmRect.top) * mPixlesRate);
        }
    }


    /**
     * 缩放整个控件
     *
     * @param s 缩放系数，值为两指间距离与之前两指间距离之比
     */
    private boolean scaleView(float s) {
        // 以视图中心为基准缩放后的边框中心点
        float newCenterX = bgViewCenterX + (lastBgCenterX - bgViewCenterX) * s;
        // The frame centre is pushed away from, or toward, the view centre by the same factor s.
        float newCenterY = bgViewCenterY + (lastBgCenterY - bgViewCenterY) * s;


        if (s < 1) {// 缩小操作，直接限定最小值
            // Shrinking stops once either image side would drop below MIN_SPACE, measured from the
            // pinch-start size.
            if (lastBmWidth * s < MIN_SPACE || lastBmHeight * s < MIN_SPACE) {
                return false;
            }
        } else {// 放大操作，边界限定
            // Growing stops if the image, scaled about its current centre, would leave the square.
            if (getBmCenterX() - lastBmWidth / 2f * s < bgViewLeft
                    || getBmCenterY() - lastBmHeight / 2f * s < bgViewTop
                    || getBmCenterX() + lastBmWidth / 2f * s > bgViewLeft + canvasMaxSize
                    || getBmCenterY() + lastBmHeight / 2f * s > bgViewTop + canvasMaxSize
            ) {
                return false;
            }
        }
        float newCanvasLeft = newCenterX - lastBgWidth / 2f * s;
        float newCanvasTop = newCenterY - lastBgHeight / 2f * s;
        float newCanvasRight = newCenterX + lastBgWidth / 2f * s;
        float newCanvasBottom = newCenterY + lastBgHeight / 2f * s;

        // MIN_SPACE / 2 is integer division, so an odd MIN_SPACE rounds down.
        if (newCanvasRight - newCanvasLeft < MIN_SPACE / 2 || newCanvasBottom - newCanvasTop < MIN_SPACE / 2) {
            return false;
        }
        // A left edge outside the square is pinned to the square, and the right edge goes back to
        // the current frame's right. The other three clamps work the same way.
        if (newCanvasLeft < bgViewLeft) {
            newCanvasLeft = bgViewLeft;
            newCanvasRight = mDstBgRect.right;
        }
        if (newCanvasTop < bgViewTop) {
            newCanvasTop = bgViewTop;
            newCanvasBottom = mDstBgRect.bottom;
        }

        if (newCanvasRight > bgViewLeft + canvasMaxSize) {
            newCanvasRight = bgViewLeft + canvasMaxSize;
            newCanvasLeft = mDstBgRect.left;
        }
        if (newCanvasBottom > bgViewTop + canvasMaxSize) {
            newCanvasBottom = bgViewTop + canvasMaxSize;
            newCanvasTop = mDstBgRect.top;
        }
        //重新设置比例
        mPixlesRate = mLastPixlesRate / s;
        // The rate was divided by s just above, so an unclamped frame keeps its pixel size: 300
        // view px at rate 4 (1200 px) scaled by 1.5 becomes 450 px at rate 2.67, still 1200 px.
        // After a clamp the product differs.
        mDstBgRect = new RectF(newCanvasLeft, newCanvasTop, newCanvasRight, newCanvasBottom);
        if (listner != null)
            listner.onSizeChanged((int) (mDstBgRect.width() * mPixlesRate), (int) (mDstBgRect.height() * mPixlesRate));
        // Rebuilt from the pinch-start image size times s around the current image centre, so each
        // move event does not compound the scaling.
        mDstBmRect = new RectF(this.getBmCenterX() - lastBmWidth / 2f * s, this.getBmCenterY() - lastBmHeight / 2f * s, this.getBmCenterX() + lastBmWidth / 2f * s, this.getBmCenterY() + lastBmHeight / 2f * s);
        return true;
    }

    /**
     * 宽度已经超过了画布大小（边长）
     */
    private void widthOutOfCanvasMaxSize(int realLength, boolean isUpDatePixlesRate) {
        // Same as heightOutOfCanvasMaxSize with the axes swapped. The frame fills the square
        // horizontally, and its vertical offset and half-height are divided by hScale.
        mDstBgRect.left = bgViewLeft;
        mDstBgRect.right = bgViewLeft + canvasMaxSize;
        // Same update as the height variant: the rate becomes the first argument over
        // canvasMaxSize, and hScale is 1 when the flag is false.
        float lastRate = mPixlesRate;
        if (isUpDatePixlesRate) {
            mPixlesRate = realLength * 1f / canvasMaxSize;

        }
        float hScale = mPixlesRate / lastRate;
        float hDiff = mDstBgRect.height() / 2;

        //用画布中心-图片中心差值
        float HLocation = this.getBgCenterY() - this.getBmCenterY();

        // The frame's centre Y keeps its offset from the image centre divided by hScale, and its
        // half-height shrinks by the same factor.
        float x = HLocation > 0 ? this.getBmCenterY() + Math.abs(HLocation) / hScale : this.getBmCenterY() - Math.abs(HLocation) / hScale;
        mDstBgRect.top = x - hDiff / hScale;
        mDstBgRect.bottom = x + hDiff / hScale;


        float hh = mDstBmRect.height() / 2;
        float ww = mDstBmRect.width() / 2;
        mDstBmRect = new RectF(this.getBmCenterX() - ww / hScale, this.getBmCenterY() - hh / hScale, this.getBmCenterX() + ww / hScale, this.getBmCenterY() + hh / hScale);
    }


    /**
     * 宽度未超越画布大小
     */
    private void widthNoOutOfCanvasMaxSize(int left, int radiusWidth) {
        // The first argument is used as the centre X and the second as the half-width.
        mDstBgRect.left = left - radiusWidth;
        mDstBgRect.right = left + radiusWidth;

        // Shifts the frame back into the square while keeping its width, in the same way as the
        // vertical version.
        if (mDstBgRect.left < bgViewLeft) {
            mDstBgRect.right += (bgViewLeft - mDstBgRect.left);
            mDstBgRect.left = bgViewLeft;
        }
        if (mDstBgRect.right > bgViewLeft + canvasMaxSize) {
            mDstBgRect.left -= mDstBgRect.right - bgViewLeft - canvasMaxSize;
            mDstBgRect.right = bgViewLeft + canvasMaxSize;
        }
    }

    //contrustors
    public CanvasSizeChangeEffectView(Context context) {
        // None of the constructors calls init; it has to be called before the view can draw or
        // respond to touch.
        super(context);
    }

    public CanvasSizeChangeEffectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CanvasSizeChangeEffectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CanvasSizeChangeEffectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * These getters return the values from the last resetRects run, in canvas pixels.
     */
    public int getmSrcWidth() {
        return mSrcWidth;
    }

    public int getmSrcHeight() {
        return mSrcHeight;
    }

    public int getmDstX() {
        return mDstX;
    }

    public int getmDstY() {
        return mDstY;
    }

    public int getmSrcX() {
        return mSrcX;
    }

    public int getmSrcY() {
        return mSrcY;
    }


}
