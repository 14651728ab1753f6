/*
 * Container that switches between a no-data view and an error view, each inflated lazily from its
 * own ViewStub, according to the type passed to showType. The last type shown is kept, so
 * repeating it does nothing. NONE hides the container and both children. The container is made
 * visible again whenever a state that needs it is shown.
 */
package cn.galnotia.draw.view.emptyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import cn.galnotia.draw.R;

public class CommentNoDataView extends RelativeLayout implements EmptyStateView {
    private View errorDataView;
    private View noDataView;

    /**
     * Starts at NONE, so a first showType(NONE) returns early and leaves the container's XML
     * visibility as it is.
     */
    private NO_DATA_TYPE mCurDataType = NO_DATA_TYPE.NONE;

    public CommentNoDataView(Context context) {
        super(context);
    }

    public CommentNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showType(NO_DATA_TYPE type) {
        if (type == mCurDataType) {
            return;
        }
        switch (type) {
            case NO_DATA:
                //如果容器View处于隐藏状态，进行显示
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }

                //显示无状态数据View
                if (noDataView == null) {
                    // The stub replaces itself when inflated, so the inflated view is kept in the
                    // field and the stub id is looked up only this once.
                    noDataView = ((ViewStub) findViewById(R.id.view_not_Data)).inflate();
                }
                noDataView.setVisibility(View.VISIBLE);

                //如果报错显示，进行隐藏
                if (errorDataView != null && errorDataView.getVisibility() != View.GONE) {
                    errorDataView.setVisibility(View.GONE);
                }
                break;
            case ERROR:
                //如果容器View处于隐藏状态，进行显示
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }

                //显示错误状态View，如果不存在就进行构建
                if (errorDataView == null) {
                    // Same lazy inflation as the no-data view; later calls reuse the stored view.
                    errorDataView = ((ViewStub) findViewById(R.id.view_error_Data)).inflate();
                }
                errorDataView.setVisibility(View.VISIBLE);

                //如果无状态显示，进行隐藏
                if (noDataView != null && noDataView.getVisibility() != View.GONE) {
                    noDataView.setVisibility(View.GONE);
                }

                break;
            case NONE:
                //隐藏容器View
                setVisibility(View.GONE);

                if (errorDataView != null && errorDataView.getVisibility() != View.GONE) {
                    errorDataView.setVisibility(View.GONE);
                }

                if (noDataView != null && noDataView.getVisibility() != View.GONE) {
                    noDataView.setVisibility(View.GONE);
                }
                break;
        }
        // Recorded for every type, including ones with no case above, such as LOADING, which leave
        // all views as they were.
        mCurDataType = type;
    }
}
