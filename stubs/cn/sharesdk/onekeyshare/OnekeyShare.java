// Stand-in for ShareSDK's OnekeyShare (not served): no share client is installed, so show() opens no panel.
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

    public void disableSSOWhenAuthorize() {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setText(String text) {
    }

    public void setTitle(String title) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setUrl(String url) {
    }

    // 没有可用的分享客户端，不弹出分享面板
    public void show(Context context, boolean flag1, boolean flag2) {
    }
}
