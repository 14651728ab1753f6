/*
 * Shows an image that the user zooms and pans. Touch events go to a TouchWrapper, and on each
 * change its matrix, with scale held between 0.2 and 5.0, is copied to the child ImageView as its
 * image matrix. isInImage maps the drawable's corners through that same matrix and asks a
 * PolygonHitTester whether a point lies inside the transformed image. onFinishInflate must run
 * before isInImage, onTouchEvent or reset, since it finds the ImageView and creates the
 * TouchWrapper.
 */
package cn.galnotia.draw.view.paint;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import cn.galnotia.draw.R;
import cn.galnotia.draw.view.TouchWrapper;

import java.util.ArrayList;
import java.util.List;

public class ImitateView extends RelativeLayout {
    private ImageView mImageView;
    private TouchWrapper mTouchWrapper;
    /**
     * Holds the four corners as x,y pairs. mapPoints overwrites them with transformed values, so
     * isInImage refills them on every call.
     */
    private float[] mImageRectPts = new float[8];
    private PolygonHitTester mLasso = null;
    private List<PointF> mPointFList = null;

    public ImageView getmImageView() {
        return mImageView;
    }

    /**
     * 判断坐标点是否在图片内
     *
     * @param x x
     * @param y y
     * @return 是否被包含
     */
    public boolean isInImage(float x, float y) {
        if (getVisibility() != View.VISIBLE) {
            return false;
        }
        Drawable src = mImageView.getDrawable();
        if (src == null) {
            return false;
        }
        // Corners run top-left, bottom-left, bottom-right, top-right in drawable coordinates, so
        // together they trace the rectangle's outline.
        int width = src.getIntrinsicWidth();
        int height = src.getIntrinsicHeight();

        mImageRectPts[0] = 0;
        mImageRectPts[1] = 0;

        mImageRectPts[2] = 0;
        mImageRectPts[3] = height;

        mImageRectPts[4] = width;
        mImageRectPts[5] = height;

        mImageRectPts[6] = width;
        mImageRectPts[7] = 0;

        // Maps the corners into the space the matrix transforms to. For example, a 100x50 drawable
        // under scale 2 and translate (10,20) gives (10,20), (10,120), (210,120) and (210,20), so
        // a point at (50,60) is inside. x and y must be in that same space.
        mTouchWrapper.getMatrix().mapPoints(mImageRectPts);
        // The fifth point repeats the first to close the outline. Its edge back to the first point
        // has zero height, so the ray test never counts it.
        if (mPointFList == null) {
            mPointFList = new ArrayList<>();
            mPointFList.add(new PointF(mImageRectPts[0], mImageRectPts[1]));
            mPointFList.add(new PointF(mImageRectPts[2], mImageRectPts[3]));
            mPointFList.add(new PointF(mImageRectPts[4], mImageRectPts[5]));
            mPointFList.add(new PointF(mImageRectPts[6], mImageRectPts[7]));
            mPointFList.add(new PointF(mImageRectPts[0], mImageRectPts[1]));
            mLasso = new PolygonHitTester(mPointFList);
        } else {
            mPointFList.get(0).set(mImageRectPts[0], mImageRectPts[1]);
            mPointFList.get(1).set(mImageRectPts[2], mImageRectPts[3]);
            mPointFList.get(2).set(mImageRectPts[4], mImageRectPts[5]);
            mPointFList.get(3).set(mImageRectPts[6], mImageRectPts[7]);
            mPointFList.get(4).set(mImageRectPts[0], mImageRectPts[1]);
            mLasso.setPoints(mPointFList);
        }
        return mLasso.contains(x, y);
    }

    public ImitateView(Context context) {
        super(context);
    }

    public ImitateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImitateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImitateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = findViewById(R.id.imageview);
        mTouchWrapper = new TouchWrapper();
        mTouchWrapper.setMinScale(0.2F);
        mTouchWrapper.setMaxScale(5.0F);
        mTouchWrapper.setMatrixChangeListener(new TouchWrapper.MatrixChangeListener() {
            @Override
            public void onMatrixChanged() {
                //缩放 平移更新
                mImageView.setImageMatrix(mTouchWrapper.getMatrix());
            }

            @Override
            public void onMatrixChangeEnd() {
                //缩放 平移更新
                mImageView.setImageMatrix(mTouchWrapper.getMatrix());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchWrapper.handleTouchEvent(event);
    }

    /**
     * 重置
     */
    public void reset() {
        // Resets the shared matrix to identity and pushes it to the ImageView directly, without
        // going through the change listener.
        mTouchWrapper.getMatrix().reset();
        mImageView.setImageMatrix(mTouchWrapper.getMatrix());
    }
}
