/*
 * Extends BaseFragment with a presenter that subclasses create and that observes this fragment's
 * lifecycle, and with an empty default onThemeChanged.
 */
package cn.galnotia.draw.theme.fragment;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.galnotia.draw.net.NetContract;

public abstract class BaseNetFragment extends BaseFragment {

    protected NetContract.Presenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The presenter is created before super.onCreate, so it exists before the EventBus
        // registration. A null presenter is not added as an observer.
        presenter = createPresenter();
        if (presenter != null) {
            this.getLifecycle().addObserver(presenter);
        }
        super.onCreate(savedInstanceState);
    }

    protected abstract NetContract.Presenter createPresenter();

    @Override
    protected void onThemeChanged(Resources.Theme theme, int uiMode) {

    }
}
