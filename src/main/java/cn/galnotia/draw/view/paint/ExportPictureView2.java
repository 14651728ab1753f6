/*
 * Dialog that asks where a finished work goes: into pictures, into storage, or shared to WeChat or
 * QQ through ShareSDK. A tap is debounced, checks that the chosen share client is installed, and
 * attaches a toast-only result listener to that platform. It then forwards a type code and the
 * caller-set content type to ExportPictureView.ExportListener.onExport and dismisses. onStart
 * sizes the window from getDialogWidth and squares the four icon subviews so that four fit in one
 * row.
 */
package cn.galnotia.draw.view.paint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.galnotia.draw.R;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.MobSDK;

import java.util.HashMap;

/**
 * 作品导出设置视图
 */
public class ExportPictureView2 extends BaseDialogFragment implements View.OnClickListener {

    private View picView;
    private View storageView;
    private View webchatView;
    private View qqView;

    private View picSubview;
    private View storageSubview;
    private View webchatSubview;
    private View qqSubview;

    private ExportPictureView.ExportListener exportListener;
    /**
     * Created in onCreateView and attached to whichever share platform is picked.
     */
    private PlatformActionListener actionListener;
    /**
     * Passed unchanged to onExport, using the format codes 0 to 4 from ExportListener.
     */
    private int contentType;

    /**
     * Time in milliseconds of the last accepted click, used for the one-second debounce.
     */
    private long lastClickTime = 0;

    private void bindViews(View v) {
        picView = v.findViewById(R.id.pic_view);
        storageView = v.findViewById(R.id.storage_view);
        webchatView = v.findViewById(R.id.webchat_view);
        qqView = v.findViewById(R.id.qq_view);

        picSubview = v.findViewById(R.id.pic_subview);
        storageSubview = v.findViewById(R.id.storage_subview);
        webchatSubview = v.findViewById(R.id.webchat_subview);
        qqSubview = v.findViewById(R.id.qq_subview);
    }

    private void setClickListeners() {
        picView.setOnClickListener(this);
        storageView.setOnClickListener(this);
        webchatView.setOnClickListener(this);
        qqView.setOnClickListener(this);
    }

    private void createActionListener() {
        // 分享回调
        actionListener = new ShareActionListener();
    }

    private void adjustSubviewSize(int width) {
        // 计算子视图边长：(宽度 - 父视图的左右padding - 子视图间隔的padding)/4，父视图的左右padding为20dp，子视图间隔的padding为12dp
        int edgeLength = (width - DimenUtils.dpToPx(20) * 2 - DimenUtils.dpToPx(12) * 3) / 4;

        ViewGroup.LayoutParams pLp = picSubview.getLayoutParams();
        ViewGroup.LayoutParams sLp = storageSubview.getLayoutParams();
        ViewGroup.LayoutParams wLp = webchatSubview.getLayoutParams();
        ViewGroup.LayoutParams qLp = qqSubview.getLayoutParams();

        // Fresh wrap-content params stand in for any missing ones, so the width and height can
        // still be set.
        if (pLp == null) {
            pLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (sLp == null) {
            sLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (wLp == null) {
            wLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (qLp == null) {
            qLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        pLp.width = pLp.height = edgeLength;
        sLp.width = sLp.height = edgeLength;
        wLp.width = wLp.height = edgeLength;
        qLp.width = qLp.height = edgeLength;

        picSubview.setLayoutParams(pLp);
        storageSubview.setLayoutParams(sLp);
        webchatSubview.setLayoutParams(wLp);
        qqSubview.setLayoutParams(qLp);
    }

    public void setExportListener(ExportPictureView.ExportListener exportListener) {
        this.exportListener = exportListener;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    @Override
    public void onClick(View v) {
        // ShareSDK is initialized on every click before the debounce check, so rejected taps also
        // run it.
        if (getContext() != null && getContext().getApplicationContext() != null) {
            // 为mob的share sdk初始化
            MobSDK.init(getContext().getApplicationContext());
        }

        long currentTime = System.currentTimeMillis();
        // 防止快速重复点击
        if (currentTime - lastClickTime < 1000) {
            // Example: a second tap 600 ms after the first returns here without updating
            // lastClickTime, so a third tap at 1100 ms is accepted.
            return;
        }
        lastClickTime = currentTime;

        // Type codes follow onExport: 0 picture, 1 save, 2 share; platform stays null for the
        // first two.
        int type = 0;
        Platform platform = null;
        switch (v.getId()) {
            case R.id.pic_view:
                type = 0;
                break;
            case R.id.storage_view:
                type = 1;
                break;
            case R.id.webchat_view:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                // If the WeChat client is unavailable, a warning shows and the dialog closes
                // without calling the listener.
                if (!platform.isClientValid()) {
                    ToastHelper.show(ResourceHelper.getString(R.string.ssdk_wechat_client_inavailable), ToastHelper.ToastType.WARNING);
                    dismiss();
                    return;
                }
                // Share results for this platform are then reported as toasts by
                // ShareActionListener.
                platform.setPlatformActionListener(actionListener);
                type = 2;
                break;
            case R.id.qq_view:
                // QQ goes through the same client check and listener setup as WeChat.
                platform = ShareSDK.getPlatform(QQ.NAME);
                if(!platform.isClientValid()){
                    ToastHelper.show(ResourceHelper.getString(R.string.ssdk_qq_client_inavailable), ToastHelper.ToastType.WARNING);
                    dismiss();
                    return;
                }
                platform.setPlatformActionListener(actionListener);
                type = 2;
        }

        if (exportListener != null) {
            // forceShare is always true from this dialog.
            exportListener.onExport(type, contentType, platform, true);
        }

        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_export_picture2, container, false);
        applyBackground(getDialog().getWindow(), v);

        bindViews(v);
        setClickListeners();
        createActionListener();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        int dialogWidth = getDialogWidth();
        // -2 is WRAP_CONTENT, so the height follows the content.
        getDialog().getWindow().setLayout(dialogWidth, -2);

        // Runs on every start, using the same width that was just given to the window.
        adjustSubviewSize(dialogWidth);
    }

    /**
     * Static and holding no fragment reference; it only shows toasts for share outcomes.
     */
    private static class ShareActionListener implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            ToastHelper.show(R.string.ssdk_oks_share_completed, ToastHelper.ToastType.INFO);
        }

        @Override
        public void onError(Platform platform, int i, Throwable e) {
            // The failure toast is the resource string followed by the exception message, or by
            // nothing when there is no message.
            String msg = "";
            if (e != null && e.getMessage() != null) {
                msg = e.getMessage();
            }
            ToastHelper.show(
                    ResourceHelper.getString(
                            R.string.ssdk_oks_share_failed
                    ) + msg
            );
        }

        @Override
        public void onCancel(Platform platform, int i) {
            ToastHelper.show(R.string.ssdk_oks_share_canceled, ToastHelper.ToastType.INFO);
        }
    }
}
