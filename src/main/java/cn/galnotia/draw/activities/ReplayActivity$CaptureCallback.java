/*
 * Carries one capture's settings from captureAndSave to the bitmap that PaintView delivers, and
 * writes that bitmap out. Format 2 goes to the paint view's PSD writer with an ExportCallback.
 * Other formats are saved on a new thread through ImageFolderLoader. Success ends in
 * ClearLoadingRunnable, while a failed capture or save goes through ToastRunnable, which may retry
 * at a reduced size.
 */
package cn.galnotia.draw.activities;

import android.graphics.Bitmap;

import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.utils.ImageFolderLoader;

/**
 * 将截图保存Bitmap
 */
class CaptureCallback implements PaintView.BitmapCallback {

        final ReplayActivity activity;
        final int format;
        final int alpha;
        /**
         * Records whether this attempt used the canvas's own size; ToastRunnable reads it to
         * decide on a retry.
         */
        final boolean fullResolution;

        public CaptureCallback(ReplayActivity in_activity, int in_format, int in_alpha, boolean in_fullResolution) {
            this.activity = in_activity;
            this.format = in_format;
            this.alpha = in_alpha;
            this.fullResolution = in_fullResolution;
        }

        @Override
        public void onBitmapCaptured(final Bitmap in_bitmap) {
            final ClearLoadingRunnable clear = new ClearLoadingRunnable(this);
            if (format == 2) {
                activity.paintView.writeToPSD(alpha, in_bitmap, new ExportCallback(this, clear));
            } else {
                //非PSD在子线程中保存
                new Thread(() -> {
                    // Stays null if saveBitmap throws, and the finally block treats that as a
                    // failed save.
                    String path = null;
                    try {
                        //保存
                        path = ImageFolderLoader.saveBitmap(in_bitmap, alpha, format, 72, 95);
                    } catch (Exception in_e) {
                    } finally {
                        //保存失败时与截图失败相同：全尺寸时按压缩尺寸重试，否则提示错误
                        activity.runOnUiThread(path != null ? clear : new ToastRunnable(this, ""));
                    }
                }).start();
            }
        }

        @Override
        public void onCaptureFinished(Bitmap in_partial, int in_offsetX, int in_offsetY) {
        }

        @Override
        public void onCaptureFailed(String in_error) {
            activity.runOnUiThread(new ToastRunnable(this, in_error));
        }
    }
