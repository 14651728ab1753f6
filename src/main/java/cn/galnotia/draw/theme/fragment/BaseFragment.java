/*
 * Base fragment that follows ui mode changes over EventBus. It registers in onCreate and
 * unregisters in onDestroy. Its final onCreateView runs the subclass hooks in a fixed order:
 * preCreateView, createContentView, bindViews, initView, initData. On each UiModeEvent it maps the
 * mode to a theme id through the hosting BaseActivity. It applies that id to the activity and, if
 * a subclass set one, to themeSwitcher, then calls onThemeChanged.
 */
package cn.galnotia.draw.theme.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.activities.BaseActivity;
import cn.galnotia.draw.theme.ThemeSwitcher;
import cn.galnotia.draw.theme.event.UiModeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {

    protected ThemeSwitcher themeSwitcher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Because of this order, bindViews sees the inflated root, and initView and initData can
        // use the bound views.
        preCreateView();
        View view = createContentView(inflater, container);
        if (view instanceof ViewGroup) {
            view.setFitsSystemWindows(false);
        }
        bindViews(view);
        initView();
        initData();
        return view;
    }


    protected void preCreateView() {

    }

    protected abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container);

    protected abstract void initData();

    protected abstract void bindViews(View view);

    protected abstract void initView();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        DrawApplication.getUpdateManager().watch(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.isHidden()) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiModeChange(UiModeEvent event) {
        // A detached fragment has no activity, so the event is dropped.
        if (getActivity() == null) {
            return;
        }
        BaseActivity activity;
        if (getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
            // The enum ordinal is the ui mode value that the activity maps to a theme id.
            int themeId = activity.getThemeIdByUiMode(event.uiMode.ordinal());
            activity.setTheme(themeId);
            if (themeSwitcher != null) {
                themeSwitcher.setTheme(themeId);
            }
            // The theme id, not the ordinal, is passed as the uiMode argument.
            onThemeChanged(activity.getTheme(), themeId);
        }
    }

    protected abstract void onThemeChanged(Resources.Theme theme, int uiMode);
}
