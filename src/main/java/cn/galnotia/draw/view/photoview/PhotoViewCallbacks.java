/*
 * Contract that a zoomable image view offers to its gesture handling. It covers reading the
 * current scale and its minimum, medium and maximum levels, zooming about a focus point, reaching
 * the image view and the image's drawn bounds, and handing over the photo-tap and view-tap
 * listeners.
 */
package cn.galnotia.draw.view.photoview;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

/**
 * 可缩放图片视图提供给手势监听的接口
 */
public interface PhotoViewCallbacks {

    float getCurrentScale();

    float getMinScale();

    float getMediumScale();

    float getMaxScale();

    /**
     * 以 (focalX, focalY) 为中心缩放到 scale
     */
    void setScale(float scale, float focalX, float focalY, boolean animate);

    ImageView getImageView();

    OnPhotoTapListener getPhotoTapListener();

    OnViewTapListener getViewTapListener();

    /**
     * 图片经过矩阵变换后在视图中的显示区域
     */
    RectF getDisplayRect();

    interface OnPhotoTapListener {
        /**
         * 点击在图片上，x、y 为点击位置占显示区域宽高的比例（0~1）
         */
        void onPhotoTap(View view, float x, float y);
    }

    interface OnViewTapListener {
        /**
         * 点击在视图上，x、y 为视图内的坐标
         */
        void onViewTap(View view, float x, float y);
    }
}
