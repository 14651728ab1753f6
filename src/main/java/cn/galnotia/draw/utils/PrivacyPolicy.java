/*
 * Builds the consent text with tappable links and shows a dialog that stays up until the user
 * accepts or quits. The constructor creates three PolicyItem entries from string resources and
 * ServerConfig addresses, and buildLinkText wraps an item's text in a PolicyLinkSpan.
 * buildPolicyText joins the prefix, a space, the terms link, the separator string, the privacy
 * link, the separator again and the third-party link. showPolicyDialog inflates the layout, sizes
 * the window and wires two buttons: cancel ends the process, and ok stores a boolean preference
 * and dismisses. Tapping a link opens its url in WebViewActivity, ignoring repeat taps within two
 * seconds.
 */
package cn.galnotia.draw.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.activities.WebViewActivity;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.ServerConfig;
import com.scwang.smartrefresh.layout.util.DensityUtil;
import com.vondear.rxtools.RxTool;

import static android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE;

/**
 * 隐私政策
 */
public class PrivacyPolicy {
    /**
     * Preference key read by isPolicyAccepted, which returns false until true has been stored
     * under this key.
     */
    public final static String policyAcceptedKey = StringDecoder.decode("");

    private Context context;

    public static boolean isPolicyAccepted() {
        return AppPreferences.getBoolean(policyAcceptedKey, false);
    }

    private SpannableStringBuilder buildLinkText(PolicyItem item) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(item.text);
        // The span covers the whole item text, so every character of the label is tappable and
        // opens the item's url.
        spannable.setSpan(new PolicyLinkSpan(item.url),
                0, item.text.length(), SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public Spannable buildTermsText(String realServer) {
        SpannableStringBuilder builder = buildLinkText(termsItem);
        builder.append(realServer);
        // The realServer string sits between the terms link and the privacy link as plain,
        // unlinked text.
        return builder.append(buildLinkText(privacyItem));
    }

    public void showPolicyDialog() {
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_policy, null, false);
        // setCancelable(false) means back presses and outside taps cannot close the dialog; only
        // the two buttons end it.
        final AlertDialog dialog = new AlertDialog.Builder(context,
                R.style.DialogThemeRoundCorner)
                .setCancelable(false).setView(view).create();
        dialog.show();

        if (dialog.getWindow() != null) {
            // The width is the screen width minus 36 dp on each side, capped at 300 dp. For
            // example, a 1080 px screen at density 3 gives min(1080 - 216, 900) = 864 px.
            int margin = DensityUtil.dp2px(36.0F);
            dialog.getWindow().setLayout(Math.min(CommonHelper.screenWidth - margin * 2,
                    DensityUtil.dp2px(300.0F)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }


        TextView tvPolicy = view.findViewById(R.id.tv_privacy);
        // A second PrivacyPolicy on the same context builds the text; its items come from the same
        // resources and ServerConfig values as this one.
        PrivacyPolicy policy = new PrivacyPolicy(context);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan objects;
        // without it the links do not respond.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPolicy.setText(policy.buildPolicyText(StringDecoder.decode("")));
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining ends the process with status 0 instead of dismissing the dialog.
                System.exit(0);
            }
        });

        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The acceptance flag is written before dismissing. The key is decoded here rather
                // than read from policyAcceptedKey, so isPolicyAccepted sees this write only when
                // both decode to the same string.
                AppPreferences.setBoolean(StringDecoder.decode(""), true);
                dialog.dismiss();
            }
        });
    }

    class PolicyItem {
        String text;
        String url;

        public PolicyItem(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    public PrivacyPolicy(Context context) {
        this.context = context;
        privacyItem = new PolicyItem(context.getString(R.string.policy_privacy), ServerConfig.downloadUrl);
        termsItem = new PolicyItem(this.context.getString(R.string.policy_hsj), ServerConfig.uploadUrl);
        thirdPartyItem = new PolicyItem(this.context.getString(R.string.policy_3rd), ServerConfig.staticHost);
    }

    /**
     * 隐私政策条目
     */
    private PolicyItem privacyItem;

    /**
     * 服务条款条目
     */
    private PolicyItem termsItem;

    private PolicyItem thirdPartyItem;

    public Spannable buildPolicyText(String realServer) {
        String part0 = context.getString(R.string.policy_prefix);
        SpannableStringBuilder spannable = new SpannableStringBuilder(part0)
                .append(" ");
        spannable.append(buildTermsText(realServer));
        spannable.append(realServer);
        return spannable.append(buildLinkText(thirdPartyItem));
    }

    private class PolicyLinkSpan extends ClickableSpan {
        private String url;

        public PolicyLinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View view) {
            // A second tap within 2000 ms returns early, so one tap opens at most one page.
            if (RxTool.isFastClick(2000)) {
                return;
            }
            WebViewActivity.startWithFlags(context, null,
                    url, true);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Keeps the link styling set by the superclass, then removes only the underline.
            super.updateDrawState(ds);
            // 去掉下划线
            ds.setUnderlineText(false);
        }
    }
}
