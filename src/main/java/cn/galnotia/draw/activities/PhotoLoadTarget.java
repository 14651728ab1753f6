/*
 * A Glide target that receives a loaded photo bitmap for the canvas. It queues a
 * PlacePhotoRunnable on the PaintView. That runnable places the photo, ends the placement when
 * endPlace is set, and then posts DismissPhotoDialogRunnable to close the loading dialog.
 * photoInfo supplies the format that PlacePhotoRunnable compares when placing.
 */
package cn.galnotia.draw.activities;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.utils.ImageUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class PhotoLoadTarget extends SimpleTarget<Bitmap> {

    /**
     * 持有PaintActivity的引用，方便访问外部类
     */
    final PaintActivity activity;

    // 照片信息
    final ImageUtils.ImageInfo photoInfo;

    // 放置后是否立即结束放置
    final boolean endPlace;

    /**
     * 构造函数 - 初始化PhotoLoadTarget实例
     *
     * @param activity  PaintActivity实例，用于访问外部类
     * @param photoInfo 照片信息，包含照片的相关数据
     * @param endPlace  放置后是否立即结束放置
     */
    PhotoLoadTarget(PaintActivity activity, ImageUtils.ImageInfo photoInfo, boolean endPlace) {
        this.activity = activity;
        this.photoInfo = photoInfo;
        this.endPlace = endPlace;
    }

    /**
     * 资源加载完成后的回调
     *
     * @param resource   加载完成的资源
     * @param transition 动画过渡对象
     */
    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

        // 从外部类中获取PaintView的引用，执行绘图操作
        PaintView paintView = activity.paintView;

        // 将放置照片的任务提交到事件队列中，由PaintView处理
        paintView.queueEvent(new PlacePhotoRunnable(this, resource));
    }
}
