/*
 * Runs on the UI thread after PlacePhotoRunnable has placed a photo. It reaches the activity
 * through PlacePhotoRunnable's PhotoLoadTarget and closes the loading dialog there.
 */
package cn.galnotia.draw.activities;

class DismissPhotoDialogRunnable implements Runnable {

    /**
     * 持有父级Runnable的引用，方便访问外部类
     */
    final PlacePhotoRunnable placeRunnable;

    /**
     * 构造函数 - 初始化Runnable实例
     *
     * @param placeRunnable 父级Runnable实例，用于访问其持有的外部类和参数
     */
    DismissPhotoDialogRunnable(PlacePhotoRunnable placeRunnable) {
        this.placeRunnable = placeRunnable;
    }

    /**
     * 重写Runnable接口的run方法，执行具体任务
     */
    @Override
    public void run() {
        // 从父级Runnable中获取PhotoLoadTarget的引用
        PhotoLoadTarget photoLoadTarget = placeRunnable.target;
        // 关闭加载对话框
        photoLoadTarget.activity.dismissBaseLoadingDialog();
    }
}
