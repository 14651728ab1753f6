/*
 * Runs in PaintView's event queue with the bitmap that Glide loaded. It starts placing the bitmap
 * on the canvas, passing a flag that is true when the photo's format equals the
 * StringDecoder.decode result. When endPlace is set, it finishes the placement at once with true.
 * It then posts DismissPhotoDialogRunnable to the UI thread so the loading dialog closes after
 * placement.
 */
package cn.galnotia.draw.activities;

import android.graphics.Bitmap;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.PaintView;

class PlacePhotoRunnable implements Runnable {

    /**
     * 持有PhotoLoadTarget的引用，方便访问外部类
     */
    final PhotoLoadTarget target;

    // 位图数据
    final Bitmap bitmap;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param target PhotoLoadTarget实例，用于访问外部类
     * @param bitmap 需要放置的位图数据
     */
    PlacePhotoRunnable(PhotoLoadTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {

        // 从外部类中获取PaintView的引用，执行绘图操作
        PaintView paintView = target.activity.paintView;

        // 放置图片到画布上
        paintView.beginPlacePhoto(bitmap, 0, null, StringDecoder.decode("").equals(target.photoInfo.format), null);

        // 如果需要立即结束放置
        if (target.endPlace) {

            // 结束照片放置操作
            paintView.endPlacePhoto(true);
        }

        // 从外部类中获取PaintActivity的引用，执行UI操作
        PaintActivity activity = target.activity;

        // 在UI线程中关闭加载对话框
        activity.runOnUiThread(new DismissPhotoDialogRunnable(this));
    }
}
