/*
 * Receives the captured canvas bitmap for an image export. On failure, it posts
 * ExportFinishRunnable with the error to the UI thread. With format 2, the bitmap goes to
 * paintView.writeToPSD, and ExportToastCallback reports the result. Every other format is saved on
 * a new background thread. That thread reads the PPI, adds a watermark when mediaType is 2, saves
 * through ImageFolderLoader, and then calls onExportResult with the path. onCaptureFinished does
 * nothing.
 */
package cn.galnotia.draw.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.utils.GlRenderHelper;
import cn.galnotia.draw.utils.ImageFolderLoader;
import cn.galnotia.draw.view.paint.ExportPictureView;
import cn.sharesdk.framework.Platform;

class ExportImageCallback implements PaintView.BitmapCallback {

    /**
     * PaintActivity的引用
     */
    final PaintActivity activity;

    // 导出格式
    final int format;

    // 导出媒体类型
    final int mediaType;

    // 完成时的Runnable
    final Runnable onFinish;

    // 分享回调
    final ExportPictureView.ShareCallback shareCallback;

    // 分享平台
    final Platform platform;

    // 失败时是否重试
    final boolean retryOnFail;

    // 是否保存到相册
    final boolean saveToGallery;

    /**
     * 构造函数 - 初始化ExportImageCallback实例
     *
     * @param activity      PaintActivity实例
     * @param format        导出格式
     * @param mediaType     导出媒体类型
     * @param onFinish      完成时的Runnable
     * @param shareCallback 分享回调
     * @param platform      分享平台
     * @param retryOnFail   失败时是否重试
     * @param saveToGallery 是否保存到相册
     */
    ExportImageCallback(PaintActivity activity, int format, int mediaType, Runnable onFinish,
                        ExportPictureView.ShareCallback shareCallback, Platform platform, boolean retryOnFail, boolean saveToGallery) {
        this.activity = activity;
        this.format = format;
        this.mediaType = mediaType;
        this.onFinish = onFinish;
        this.shareCallback = shareCallback;
        this.platform = platform;
        this.retryOnFail = retryOnFail;
        this.saveToGallery = saveToGallery;
    }

    /**
     * 实现PaintView.BitmapCallback接口的onCaptureFailed方法，处理错误回调
     *
     * @param error 错误信息
     */
    @Override
    public void onCaptureFailed(String error) {

        // 在UI线程中执行任务
        activity.runOnUiThread(new ExportFinishRunnable(this, error));
    }

    /**
     * 实现PaintView.BitmapCallback接口的onCaptureFinished方法，处理进度回调
     *
     * @param bitmap  当前位图
     * @param width   宽度
     * @param height  高度
     */
    @Override
    public void onCaptureFinished(Bitmap bitmap, int width, int height) {
    }

    /**
     * 实现PaintView.BitmapCallback接口的onBitmapCaptured方法，处理位图准备完成回调
     *
     * @param result 处理后的位图对象
     */
    @Override
    public void onBitmapCaptured(Bitmap result) {

        // 根据格式分别处理
        if (format == 2) {

            // 写出PSD文件
            activity.paintView.writeToPSD(mediaType, result, new ExportToastCallback(this));
        } else {

            // 其他格式，在子线程中保存图片文件
            new Thread(() -> {

                // An exception from the PPI lookup, the watermarking or the save is only printed,
                // and onExportResult is skipped. The finally block still posts onFinish to the UI
                // thread.
                try {

                    // 获取PPI参数
                    PaintView callback = activity.paintView;
                    DrawInfo drawInfo = callback.getDrawInfo();
                    // 300 is used when the PaintView has no DrawInfo.
                    int ppi = 300;

                    // 尝试从DrawInfo中读取PPI参数
                    if (drawInfo != null) {

                        // 获取PPI参数
                        ppi = drawInfo.getAutoSaveDrawDataBuilder().getPpi();
                        // A stored PPI of 0 also falls back to 300. For example, 0 becomes 300,
                        // while 72 stays 72.
                        if (ppi == 0) {

                            // 使用默认值
                            ppi = 300;
                        }
                    }

                    // 媒体类型为2时添加水印
                    if (mediaType == 2) {

                        // 加载水印图片
                        if (activity.watermarkBitmap == null) {
                            // The watermark bitmap is decoded lazily into a field on the activity.
                            activity.watermarkBitmap = BitmapFactory.decodeResource(DrawApplication.getInstance().getResources(), R.raw.video_watermark);
                        }

                        // 绘制水印
                        GlRenderHelper.getInstance().drawWatermark(result, activity.watermarkBitmap);

                        // 释放水印图片
                        if (activity.watermarkBitmap != null && !activity.watermarkBitmap.isRecycled()) {
                            // The watermark is recycled and cleared right after drawing, so every
                            // watermarked export decodes the resource again.
                            activity.watermarkBitmap.recycle();
                            activity.watermarkBitmap = null;
                        }
                    }

                    // 保存图片文件
                    String path = ImageFolderLoader.saveBitmap(result, mediaType, format, ppi, 100);

                    // 执行导出完成时的逻辑
                    activity.onExportResult(shareCallback, platform, path, mediaType, format);
                } catch (Exception e) {

                    e.printStackTrace();
                } finally {

                    // 在UI线程中执行任务
                    activity.runOnUiThread(onFinish);
                }
            }).start();
        }
    }
}
