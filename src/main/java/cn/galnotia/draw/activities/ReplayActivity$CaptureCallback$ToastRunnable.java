/*
 * Handles a failed capture or save on the UI thread: it either retries at reduced size or reports
 * the error and closes the dialog.
 */
package cn.galnotia.draw.activities;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.utils.ToastHelper;

class ToastRunnable implements Runnable {
        final CaptureCallback captureCallback;
        final String message;
        public ToastRunnable(CaptureCallback in_captureCallback, String in_message) {
            captureCallback = in_captureCallback;
            message = in_message;
        }
        @Override
        public void run() {
            // The flag has to be cleared before the retry, because captureAndSave returns at once
            // while it is set.
            captureCallback.activity.savingInProgress = false;
            // Only a full-size, non-PSD attempt is retried. The retry passes false, so it cannot
            // loop, and the save dialog that is still open gets reused.
            if(captureCallback.fullResolution && captureCallback.format != 2) {
                //全尺寸失败时按压缩尺寸重试
                captureCallback.activity.captureAndSave(false, captureCallback.alpha, captureCallback.format);
            } else {
                ToastHelper.showToast(message + StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
                captureCallback.activity.dismissSaveDialog();
            }
        }
    }
