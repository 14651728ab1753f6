// Stand-in for ShareSDK's Platform (not served): a platform whose client app is not installed, so sharing reports an error.
package cn.sharesdk.framework;

public abstract class Platform {
    // ShareSDK 的分享动作编号
    private static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    public abstract String getName();

    /**
     * 客户端没有安装
     */
    public boolean isClientValid() {
        return false;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * 没有客户端可以接收，直接回调失败
     */
    public void share(ShareParams params) {
        if (listener != null) {
            listener.onError(this, ACTION_SHARE, new IllegalStateException());
        }
    }

    public static class ShareParams {
        private String imagePath;
        private int shareType;

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
