/*
 * Receives the outcome of a PSD export. onResult posts an error toast to the UI thread when no
 * reference comes back, and a success toast otherwise. onComplete runs the runnable handed in by
 * CaptureCallback, which there is a ClearLoadingRunnable that ends the save.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.utils.ToastHelper;

/**
     * 导出时的回调
     */
    class ExportCallback implements PaintView.PaintSaveCallback {

        final CaptureCallback captureCallback;
        final Runnable onFinished;

        public ExportCallback(CaptureCallback in_captureCallback, Runnable in_onFinished) {
            this.captureCallback = in_captureCallback;
            this.onFinished = in_onFinished;
        }

        @Override
        public void onResult(final String in_recoverRef) {
            if (in_recoverRef == null) {
                captureCallback.activity.runOnUiThread(() -> ToastHelper.showToast(StringDecoder.decode(""), ToastHelper.ToastType.ERROR));
                return;
            }
            captureCallback.activity.runOnUiThread(() -> ToastHelper.showToast(StringDecoder.decode(""), ToastHelper.ToastType.SUCCESS));
        }

        @Override
        public void onComplete() {
            onFinished.run();
        }
    }
