/*
 * Ends a save sequence by clearing the activity's savingInProgress flag, so a new capture can
 * start, and then closing the save progress dialog.
 */
package cn.galnotia.draw.activities;

class ClearLoadingRunnable implements Runnable {
        final CaptureCallback captureCallback;

        ClearLoadingRunnable(CaptureCallback in_captureCallback) {
            captureCallback = in_captureCallback;
        }

        @Override
        public void run() {
            captureCallback.activity.savingInProgress = false;
            captureCallback.activity.dismissSaveDialog();
        }
    }
