// Stand-in for ShareSDK's OnekeyShare (not served), under the callers' obfuscated names: no share client is installed, so show() opens no panel.
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OooO0OO_2 {

    // disableSSOWhenAuthorize()
    public void OooO00o() {
    }

    // setImageUrl(String)
    public void OooO0O0(String imageUrl) {
    }

    // setSite(String)
    public void OooO0OO(String site) {
    }

    // setSiteUrl(String)
    public void OooO0Oo(String siteUrl) {
    }

    // setText(String)
    public void OooO0o0(String text) {
    }

    // setTitle(String)
    public void OooO0o(String title) {
    }

    // setTitleUrl(String)
    public void OooO0oO(String titleUrl) {
    }

    // setUrl(String)
    public void OooO0oo(String url) {
    }

    // show(Context, ...): 没有可用的分享客户端，不弹出分享面板
    public void OooO(Context context, boolean flag1, boolean flag2) {
    }
}
