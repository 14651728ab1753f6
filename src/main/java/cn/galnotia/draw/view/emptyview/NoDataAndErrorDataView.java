/*
 * Scrollable placeholder that shows one of loading, no-data, network-error or permission-error
 * content, chosen by showType. The loading view is found after XML inflation, while the no-data
 * and error views are inflated from ViewStubs on first use and then reused. Each showType call
 * first hides everything and clears click handlers. The matching show method then makes the
 * container visible and re-attaches the handlers and texts configured through the setters. When
 * hosted in an Activity, a theme builder tints the no-data image and reapplies the theme on UI
 * mode changes.
 */
package cn.galnotia.draw.view.emptyview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.theme.ThemeSwitcher;
import cn.galnotia.draw.theme.UiModeListener;
import cn.galnotia.draw.utils.DimenUtils;
import cn.galnotia.draw.utils.ResourceHelper;

public class NoDataAndErrorDataView extends NestedScrollView implements EmptyStateView, UiModeListener {
    private View.OnClickListener noDataListener;
    private String noDataTips;
    private String noDataAction;
    private OnClickListener noDataActionListener;
    private RetryHandler retryHandler;
    private View loadingView;
    private View errorDataView;
    private View noDataView;
    private View imageView_no_data;
    private TextView textView_no_data;
    private TextView errorTv;
    private TextView retryTv;
    private TextView tvAction;

    /**
     * Last type applied; showType skips a repeat of it.
     */
    private NO_DATA_TYPE mCurDataType = NO_DATA_TYPE.NONE;
    private ImageView iv_error;

    /**
     * Stays null unless the context is an Activity; every use checks for null.
     */
    private ThemeSwitcher.Builder mColorfulBuilder;

    public NoDataAndErrorDataView(Context context) {
        this(context, null);
    }

    public NoDataAndErrorDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 隐藏所有状态
     */
    private void hideAll() {
        //先隐藏容器View
        this.setVisibility(GONE);

        if (errorDataView != null && errorDataView.getVisibility() != GONE) {
            errorDataView.setVisibility(GONE);
        }

        if (noDataView != null && noDataView.getVisibility() != GONE) {
            noDataView.setVisibility(GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }

        // Handlers are cleared here and re-attached by showError and showNoData, so a hidden view
        // never keeps an old one.
        if (this.noDataView != null) {
            this.noDataView.setOnClickListener(null);
        }
        if (this.errorDataView != null) {
            this.errorDataView.setOnClickListener(null);
        }
    }

    private void initView() {
        if (mColorfulBuilder == null && getContext() instanceof Activity) {
            mColorfulBuilder = new ThemeSwitcher.Builder((Activity) getContext());
        }
    }

    private void showError(boolean isShowPermissionError) {
        this.setVisibility(VISIBLE);

        //显示错误状态View，如果不存在就进行构建
        if (errorDataView == null) {
            // Child views are looked up only on this first inflation and reused later.
            errorDataView = ((ViewStub) findViewById(R.id.view_error_Data)).inflate();
            errorTv = errorDataView.findViewById(R.id.textView_net_error);
            retryTv = errorDataView.findViewById(R.id.textView_click_retry);
            iv_error = errorDataView.findViewById(R.id.iv_error);
        }
        errorDataView.setVisibility(VISIBLE);

        // The cast assumes the text's parent uses RelativeLayout parameters; fresh wrap-content
        // parameters are used if none are set yet.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) errorTv.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        if (isShowPermissionError) {
            iv_error.setVisibility(GONE);
            errorTv.setText(ResourceHelper.getString(R.string.permission_error_view_tips));
            retryTv.setText(ResourceHelper.getString(R.string.go_to_open_sd_permissions));
            // With the icon hidden, a negative 35dp top margin moves the text upward; the network
            // case uses a 10dp top margin instead.
            layoutParams.setMargins(0, -DimenUtils.dpToPx(35.0F), 0, 0);
        } else {
            iv_error.setVisibility(View.VISIBLE);
            errorTv.setText(ResourceHelper.getString(R.string.net_error));
            retryTv.setText(ResourceHelper.getString(R.string.click_retry));
            layoutParams.setMargins(0, DimenUtils.dpToPx(10.0F), 0, 0);
        }
        errorTv.setLayoutParams(layoutParams);

        // Both error variants retry through the same handler; with no handler set, a click does
        // nothing.
        errorDataView.setOnClickListener(v -> {
            if (retryHandler != null) {
                retryHandler.onRetry();
            }
        });
    }

    private void showLoading() {
        this.setVisibility(VISIBLE);
        // Relies on loadingView having been found in onFinishInflate.
        loadingView.setVisibility(VISIBLE);
    }

    private void showNoData() {
        this.setVisibility(VISIBLE);
        //显示无状态数据View
        if (noDataView == null) {
            noDataView = ((ViewStub) findViewById(R.id.view_not_Data)).inflate();
            imageView_no_data = noDataView.findViewById(R.id.imageView_no_data);
            textView_no_data = noDataView.findViewById(R.id.textView_tips);
            tvAction = noDataView.findViewById(R.id.tv_action);
            if (mColorfulBuilder != null) {
                mColorfulBuilder.bindViews(R.attr.no_data_img_tink, imageView_no_data);
            }
        }

        // The action button is filled and shown only when a listener was set; nothing here hides
        // it again, but it lies inside noDataView, which hideAll hides.
        if (tvAction != null && noDataActionListener != null) {
            tvAction.setText(noDataAction);
            tvAction.setVisibility(VISIBLE);
            tvAction.setOnClickListener(noDataActionListener);
        }

        // An empty or null tip leaves the text that the layout or an earlier call put there.
        if (!TextUtils.isEmpty(noDataTips) && textView_no_data != null) {
            textView_no_data.setText(noDataTips);
        }
        noDataView.setVisibility(VISIBLE);
        if (noDataListener != null) {
            noDataView.setOnClickListener(noDataListener);
        }
    }

    public NO_DATA_TYPE getCurDataType() {
        return mCurDataType;
    }

    public TextView getErrorTv() {
        return errorTv;
    }

    public TextView getRetryTv() {
        return retryTv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.view_loading);
    }

    @Override
    public void onUiModeChange(Resources.Theme curTheme, int uiMode) {
        if (mColorfulBuilder != null) {
            mColorfulBuilder.build().setTheme(uiMode);
        }
    }

    /**
     * 设置无数据的点击行为
     */
    public void setNoDataActionListener(String actionName, OnClickListener listener) {
        this.noDataAction = actionName;
        this.noDataActionListener = listener;
    }

    public void setNoDataListener(View.OnClickListener noDataListener) {
        this.noDataListener = noDataListener;
    }

    public void setNoDataTips(String s) {
        this.noDataTips = s;
    }

    public void setRetryHandler(RetryHandler retryHandler) {
        this.retryHandler = retryHandler;
    }

    @Override
    public void showType(NO_DATA_TYPE type) {
        if (type == mCurDataType) {
            return;
        }
        hideAll();
        switch (type) {
            case NO_DATA:

                //如果从报错状态进入无状态，保持网络错误的状态显示
                if (mCurDataType == NO_DATA_TYPE.ERROR) {
                    this.showError(false);
                    return;
                }
                showNoData();
                break;
            case ERROR:
                this.showError(false);
                break;
            case NO_WRITE_READ_PERMISSION:
                this.showError(true);
                break;
            case LOADING:
                showLoading();
                break;
            // NONE and any other type end here, with everything already hidden by hideAll.
            default:
                break;
        }
        mCurDataType = type;
    }

    /**
     * Called when the error view is clicked, for both network and permission errors.
     */
    public interface RetryHandler {
        void onRetry();
    }

}
