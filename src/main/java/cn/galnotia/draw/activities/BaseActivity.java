/*
 * Provides a shared lifecycle skeleton for screens. onCreate applies the theme stored in
 * AppPreferences, sets orientation and fullscreen, and lets the subclass install its content view.
 * It then adds status-bar placeholder views and layout and keyboard listeners before calling init,
 * initView, bindListener and initData in that order. Window size is kept in the shared static
 * fields CommonHelper.screenWidth and screenHeight: these are updated on every layout and compared
 * again after a pause, so subclasses receive onWinSizeChanged and the per-axis callbacks. A
 * UiModeEvent arriving over EventBus reapplies the theme and bar colours at runtime, and helper
 * methods manage a single loading dialog and the soft keyboard.
 */
package cn.galnotia.draw.activities;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.utils.ColorUtil;
import cn.galnotia.draw.theme.ThemeSwitcher;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.theme.UiMode;
import cn.galnotia.draw.theme.event.UiModeEvent;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.utils.DialogUtils;
import cn.galnotia.draw.utils.InputMethodLeakFix;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.utils.SoftKeyboardWatcher;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.statusbar.StatusBarDarkModeHelper;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set in onPause and cleared in onResume, so the size comparison in onResume runs only when
     * the activity is coming back from a pause rather than on first start.
     */
    private boolean mBasePauseFlag = false;
    /**
     * Colour painted into the status-bar placeholder. It is transparent for translucent screens,
     * otherwise it is the subclass override or a theme attribute.
     */
    private int mBaseStatusBarColor;
    protected ProgressDialog mBaseLoadingDialog;
    /**
     * These two views are created together by addTakePlaceView and stay null when the window was
     * fullscreen at creation or the API level is below 19, so every user checks both for null.
     */
    private View mStatusbarPlaceView;
    private View mStatusbarMaskView;

    protected ViewGroup mBaseRootView;
    /**
     * Recorded in onCreate so changeBaseLoadingDialogMessage can tell whether it is already on the
     * UI thread or must post.
     */
    private long mUiThreadId;
    private IntentFilter mBaseIntentFilter;
    protected Activity mActivity;
    public boolean mIsShowLoginStateErrorDialog;

    /**
     * Snapshot of the shared screen size taken in onPause and compared in onResume.
     */
    protected int mWidthWhenPause;
    protected int mHeightWhenPause;

    protected ThemeSwitcher mColorful;
    private boolean base_mKeyboardUp = false;
    private int base_rootBottom = Integer.MIN_VALUE;
    private View base_rootView;
    /**
     * Exists only when isKeyboardStateListen returned true during onCreate, and is released and
     * nulled in onDestroy.
     */
    private SoftKeyboardWatcher androidAdjustResizeBugFix;

    private boolean mBaseMaskFlag = false;
    private View mBaseMaskView = null;

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect localRect = new Rect();
            base_rootView.getGlobalVisibleRect(localRect);
            int heightDiff = localRect.bottom;
            if (base_rootBottom == Integer.MIN_VALUE) {
                base_rootBottom = heightDiff;
                return ;
            }
            if (heightDiff < base_rootBottom) {
                if (!base_mKeyboardUp) {
                    base_mKeyboardUp = true;

                    onKeyboardOpen();
                }
            } else if (base_mKeyboardUp){
                base_mKeyboardUp = false;
                onKeyboardClose();
            }
        }
    };

    /**
     * Subclasses return true to let addOrDeleteMaskIfNeed manage the translucent overlay view.
     */
    protected boolean shouldAddMask() {
        return false;
    }

    protected void onKeyboardOpen() {

    }

    protected void onKeyboardClose() {

    }

    /**
     * Read once, near the end of onCreate, so an override must already return true at creation
     * time. Returning true later has no effect.
     */
    protected boolean isKeyboardStateListen() {
        return false;
    }

    protected final boolean isKeyBoardOpen() {
        return base_mKeyboardUp;
    }

    private void setListenerToRootView() {
        if (isKeyboardStateListen()) {
            androidAdjustResizeBugFix = new SoftKeyboardWatcher(this);
            androidAdjustResizeBugFix.setKeyboardListener(new SoftKeyboardWatcher.OnKeyboardStateListener() {
                @Override
                public void onKeyboardStateChanged(boolean isOpen, int displayHeight) {
                    // The watcher's displayHeight is not forwarded; subclasses only learn whether
                    // the keyboard opened or closed.
                    if (isOpen) {
                        onKeyboardOpen();
                    }
                    else {
                        onKeyboardClose();
                    }
                }
            });
        }
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiThreadId = Thread.currentThread().getId();
        // A false initialized flag means the application object did not finish its setup for this
        // process, so the screen cannot be built.
        boolean crash = !DrawApplication.getInstance().initialized;
        if (crash) {
            // App state was not initialized: relaunch the launcher activity and kill this process
            Application application = getApplication();
            String pacName = application.getPackageName();
            String activityName = com.vondear.rxtools.RxActivityTool.getLauncherActivity(application, pacName);
            ComponentName componentName = new ComponentName(pacName, activityName);
            Intent intent = new Intent();
            // NEW_TASK with CLEAR_TASK discards the existing task stack, so the launcher activity
            // starts fresh instead of on top of half-initialised screens. Because the process
            // exits right after, nothing later in onCreate runs in this branch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setComponent(componentName);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            mActivity = this;
            int mode = AppPreferences.getUiMode();
            // The theme must be set before setActiContentView so that the inflated views resolve
            // the attributes of the chosen style.
            setTheme(getThemeIdByUiMode(mode));
            ToastHelper.init(this);
            setOritation();

            setFullScreen();
            smoothSwitchScreen();

            boolean isDark = getDarkModeByUiMode(mode);

            // Runs before the content view is installed; it only touches the decor view, not the
            // subclass layout.
            removeHalfGrayMask();
            setActiContentView();

            // Child 0 of android.R.id.content is the root inflated by setActiContentView, so the
            // subclass must have set a content view by then. The placeholder views are appended
            // later, so they never take index 0.
            mBaseRootView = (ViewGroup)((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            addLayoutChangeListener();

            // Needs the content view to exist, because the placeholder views are added into
            // android.R.id.content.
            setTakePlaceView(isDark);

            setStatusBarDarkMode(isDark);
            setNavigationBarColor(isDark);

            // The order is fixed: init, then views, then listeners, then data. This lets initData
            // rely on listeners already being bound.
            init();

            initView();

            bindListener();
            initData(savedInstanceState);

            setListenerToRootView();

            // Done last so the mask is added after the subclass views and sits above them.
            addOrDeleteMaskIfNeed();
        }
        // Registration lets onUiModeChange receive theme events; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    protected abstract void setActiContentView();

    /**
     * The mask depends on the current theme's show_mask attribute. When it is 1, a full-size view
     * at alpha 0.25 is added once; otherwise a mask that is present is removed. mBaseMaskFlag
     * prevents a second add, and the view object is kept for reuse, so subclasses may call this
     * again after a theme change.
     */
    protected void addOrDeleteMaskIfNeed() {
        if (shouldAddMask()) {
            TypedValue typedValue1 = ThemeUtils.resolveContextAttribute(this, R.attr.show_mask);
            if(typedValue1.data == 1) {
                if (!mBaseMaskFlag) {
                    if (mBaseMaskView == null) {
                        mBaseMaskView = new View(this);
                        mBaseMaskView.setAlpha(0.25f);
                        Drawable drawable = getResources().getDrawable(R.drawable.mask_night);
                        mBaseMaskView.setBackgroundDrawable(drawable);
                    }

                    ViewGroup mContentView = getWindow().getDecorView().findViewById(android.R.id.content);
                    // Appended as the last child of the content frame, so it is drawn over
                    // everything added before it.
                    mContentView.addView(mBaseMaskView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mBaseMaskFlag = true;
                }
            } else {
                if (mBaseMaskFlag) {
                    ViewGroup mContentView = getWindow().getDecorView().findViewById(android.R.id.content);
                    mContentView.removeView(mBaseMaskView);
                    mBaseMaskFlag = false;
                }
            }
        }
    }

    private void addLayoutChangeListener() {
        mBaseRootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Size is taken from the subclass root's bounds. A zero width or height, as before
                // the first real layout, is ignored so the shared values keep the last real size.
                int width = right - left;
                int height = bottom - top;
                if (width > 0 && height > 0) {
                    int prevWidth = CommonHelper.screenWidth;
                    int prevHeight = CommonHelper.screenHeight;

                    CommonHelper.screenWidth = width;
                    CommonHelper.screenHeight = height;

                    boolean isWidthChanged = (prevWidth != CommonHelper.screenWidth);
                    boolean isHeightChanged = (prevHeight != CommonHelper.screenHeight);
                    // Example: the root goes from 1080x1920 to 1080x1000. Only the height differs,
                    // so onWinSizeChanged then onWinHeightChanged fire. Because the values are
                    // static and shared, a new screen whose root matches the previous screen's
                    // size gets no callback.
                    if (isWidthChanged || isHeightChanged) {
                        onWinSizeChanged();

                        if (isWidthChanged) {
                            onWinWidthChanged();
                        }

                        if (isHeightChanged) {
                            onWinHeightChanged();
                        }
                    }
                }

                // Runs on every layout, not only on size changes, so the placeholder follows
                // changes in the root's top padding.
                setPlaceHolderViewState();
            }
        });
    }

    public void setOritation() {
        // If the platform rejects the fixed orientation with IllegalStateException, the catch lets
        // creation continue in whatever orientation the window has.
        try {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignored) {
        }
    }

    private void setPlaceHolderViewState() {
        // The check only makes sense when placeholders exist and the window is not fullscreen.
        if (Build.VERSION.SDK_INT >= 21 &&
                (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 &&
                mStatusbarPlaceView != null && mStatusbarMaskView != null) {
            // Example: a top padding of 72 px gives both placeholder views a height of 72 and
            // paints the placeholder in the status-bar colour. A padding of 0 leaves the heights
            // as they were and makes the placeholder transparent.
            int topPadding = mBaseRootView.getPaddingTop();
            boolean shouldPlaceHolderVisible = (topPadding > 0);
            if (shouldPlaceHolderVisible) {
                mStatusbarPlaceView.getLayoutParams().height = topPadding;
                mStatusbarMaskView.getLayoutParams().height = topPadding;
                mStatusbarPlaceView.setBackgroundColor(mBaseStatusBarColor);
            } else {
                mStatusbarPlaceView.setBackgroundColor(0);
            }
        }
    }

    private void removeHalfGrayMask() {
        // Only on API 24 and above: it sets an int field of the decor view to 0 by reflection. Any
        // failure is swallowed, so screen creation continues either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Resets a private decor view field through reflection
            try {
                Class windowCls = Class.forName(StringDecoder.decode(""));
                Field mField = windowCls.getDeclaredField(StringDecoder.decode(""));
                mField.setAccessible(true);
                mField.setInt(getWindow().getDecorView(), 0);
            } catch (Exception ignored) {}
        }
    }

    private void setDecorViewSystemUiChangeListener() {
        if (getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    systemUiVisibilityChange();
                }
            });
        }
    }

    protected void systemUiVisibilityChange() {

    }

    private void setTakePlaceView(boolean isDark) {
        // Colour choice order: a translucent screen gets transparent. Otherwise a subclass
        // override is used, and -1 means no override, so the theme's colorPrimary (dark) or
        // colorPrimaryDark is used. Since Color.WHITE also equals -1, an override returning white
        // falls back to the theme colour too.
        if (isStatusBarTranslucent()) {
            mBaseStatusBarColor = Color.TRANSPARENT;
        } else {
            mBaseStatusBarColor = getStatusBarColor();
            if(mBaseStatusBarColor == -1) {
                TypedValue typedValue = ThemeUtils.resolveContextAttribute(this, isDark ? R.attr.colorPrimary : R.attr.colorPrimaryDark);
                mBaseStatusBarColor = typedValue.data;
            }
        }

        // Placeholders are added only when the window is not fullscreen, which is why
        // setFullScreen has to run first in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                addTakePlaceView();
                mStatusbarPlaceView.setBackgroundColor(mBaseStatusBarColor);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                addTakePlaceView();
                // On KitKat, a white status-bar colour also gets a tinted mask view underneath;
                // any other colour clears the mask.
                boolean needBottomMask = ColorUtil.isSameColor(mBaseStatusBarColor, Color.WHITE);
                if (needBottomMask) {
                    mStatusbarMaskView.setBackgroundColor(Color.parseColor(StringDecoder.decode("")));
                } else {
                    mStatusbarMaskView.setBackgroundColor(0);
                }
                mStatusbarPlaceView.setBackgroundColor(mBaseStatusBarColor);
            }
        }
    }

    /**
     * Returning -1 means no override; see setTakePlaceView.
     */
    protected int getStatusBarColor() {
        return -1;
    }

    protected boolean isStatusBarTranslucent() {
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void addTakePlaceView() {
        // The null check makes this idempotent, so onUiModeChange can call setTakePlaceView again
        // without stacking extra views.
        if (mStatusbarPlaceView == null) {
            // The translucent-status flag lets content draw under the status bar. The two views
            // below, each the height of a resource looked up by name, then fill that strip at the
            // top of the content frame.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int id = getResources().getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
            int height = getResources().getDimensionPixelSize(id);
            mStatusbarPlaceView = new View(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mStatusbarPlaceView.setLayoutParams(layoutParams);
            ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
            content.addView(mStatusbarPlaceView);

            mStatusbarMaskView = new View(this);
            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mStatusbarMaskView.setLayoutParams(layoutParams1);
            content.addView(mStatusbarMaskView);
        }
    }

    /**
     * Switches between fullscreen and normal at runtime and hides or shows the placeholders to
     * match. It does nothing if the placeholders were never created.
     */
    protected void transferScreen(boolean isTransferFullScreen) {
        if (mStatusbarPlaceView != null && mStatusbarMaskView != null) {
            if (isTransferFullScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mStatusbarPlaceView.setVisibility(View.GONE);
                mStatusbarMaskView.setVisibility(View.GONE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mStatusbarPlaceView.setVisibility(View.VISIBLE);
                mStatusbarMaskView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setLayoutByMultiScreenMode() {

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Subclasses relayout through setLayoutByMultiScreenMode; the base implementation is
        // empty.
        setLayoutByMultiScreenMode();
    }


    protected void onWinSizeChanged() {

    }

    protected void onWinWidthChanged() {

    }

    protected void onWinHeightChanged() {

    }

    public boolean getDarkModeByUiMode(int uiMode) {
        boolean isDark = uiMode == UiMode.LIGHT.ordinal();
        return isDark;
    }

    private void setFullScreen() {
        // Only screens whose getFullScreen returns true are affected. When CommonHelper.isVipUser
        // is set, the fullscreen flag is cleared instead of hiding the status bar.
        boolean fullScreen = getFullScreen();
        if (fullScreen) {
            if (CommonHelper.isVipUser) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                ScreenUtils.hideStatusBar(getWindow(), true);
            }

        }
    }

    /**
     * Maps a UiMode ordinal to a style. PINK_ALT and BLUE_ALT reuse the PINK and BLUE styles, and
     * any unknown value falls back to AppTheme.
     */
    public int getThemeIdByUiMode(int uiMode){
        if (uiMode == UiMode.LIGHT.ordinal()) {
            return R.style.AppTheme;
        } else if (uiMode == UiMode.NIGHT.ordinal()) {
            return R.style.AppThemeNight;
        } else if (uiMode == UiMode.PINK.ordinal()) {
            return R.style.AppThemePink;
        } else if (uiMode == UiMode.BLUE.ordinal()) {
            return R.style.AppThemeBlue;
        } else if (uiMode == UiMode.PINK_ALT.ordinal()) {
            return R.style.AppThemePink;
        } else if (uiMode == UiMode.BLUE_ALT.ordinal()) {
            return R.style.AppThemeBlue;
        } else if (uiMode == UiMode.GREEN.ordinal()) {
            return R.style.AppThemeGreen;
        } else {
            return R.style.AppTheme;
        }
    }

    public boolean getBasePauseFlag() {
        return mBasePauseFlag;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The snapshot is compared in onResume; other screens may update the shared size while
        // this one is paused.
        mWidthWhenPause = CommonHelper.screenWidth;
        mHeightWhenPause = CommonHelper.screenHeight;
        mBasePauseFlag = true;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    protected void init() {

    }

    protected boolean getFullScreen() {
        return false;
    }

    private void smoothSwitchScreen() {

    }

    protected abstract void initView();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void bindListener();

    public final ProgressDialog showBaseLoadingDialog() {
        // Any previous dialog is dismissed first, so at most one loading dialog is tracked. This
        // default dialog ignores outside touches, but the back key cancels it. After a
        // back-cancel, the field stays non-null until dismissBaseLoadingDialog is called.
        dismissBaseLoadingDialog();
        DialogUtils.ProgressOptions pro = new DialogUtils.ProgressOptions();
        pro.setCanceledOnTouchOutside(false);
        pro.setCancelable(true);
        pro.setMessage(getString(R.string.loading));
        mBaseLoadingDialog = DialogUtils.showProgressDialog(this, pro);
        return mBaseLoadingDialog;
    }

    public final ProgressDialog showBaseLoadingDialog(boolean isOutsideCancel, boolean isBackCancel, String message) {
        dismissBaseLoadingDialog();
        DialogUtils.ProgressOptions pro = new DialogUtils.ProgressOptions();
        pro.setCanceledOnTouchOutside(isOutsideCancel);
        pro.setCancelable(isBackCancel);
        pro.setMessage(message);
        mBaseLoadingDialog = DialogUtils.showProgressDialog(this, pro);
        return mBaseLoadingDialog;
    }

    /**
     * Touches the dialog directly, so it must be called on the UI thread;
     * changeBaseLoadingDialogMessage handles other threads.
     */
    public final void setBaseDialogText(String message) {
        if (mBaseLoadingDialog != null && mBaseLoadingDialog.isShowing()) {
            mBaseLoadingDialog.setMessage(message);
        }
    }

    public final void changeBaseLoadingDialogMessage(final String message) {
        if (Thread.currentThread().getId() == mUiThreadId) {
            if (mBaseLoadingDialog != null && mBaseLoadingDialog.isShowing()) {
                mBaseLoadingDialog.setMessage(message);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is checked again inside the posted task, because it may have been
                    // dismissed before the task runs.
                    if (mBaseLoadingDialog != null && mBaseLoadingDialog.isShowing()) {
                        mBaseLoadingDialog.setMessage(message);
                    }
                }
            });
        }
    }

    public final void dismissBaseLoadingDialog() {
        if (mBaseLoadingDialog != null) {
            mBaseLoadingDialog.dismiss();
            // Nulling the field makes repeated calls, such as the one from onDestroy, do nothing.
            mBaseLoadingDialog = null;
        }
    }

    protected final void showSoftInput(EditText editText) {
        showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    protected final void showSoftInput(EditText editText, int flags) {
        // The view is made focusable and focused first, because the input method shows for the
        // view that currently has focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(StringDecoder.decode(""));
        imm.showSoftInput(editText, flags);
    }

    public final void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(StringDecoder.decode(""));
        // Uses the decor view's window token, so the keyboard is hidden whichever view holds
        // focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: paused at 1080x1920, another screen lays out at 1920x1080 in the meantime. On
        // return, onWinSizeChanged, onWinWidthChanged and onWinHeightChanged all fire.
        if (mBasePauseFlag) {
            checkIfWindowSizeChanged();
            mBasePauseFlag = false;
        }
    }

    private void checkIfWindowSizeChanged() {
        if (CommonHelper.screenWidth != mWidthWhenPause || CommonHelper.screenHeight != mHeightWhenPause) {
            onWinSizeChanged();
            if (CommonHelper.screenWidth != mWidthWhenPause) {
                onWinWidthChanged();
            }
            if (CommonHelper.screenHeight != mHeightWhenPause) {
                onWinHeightChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The watcher's layout listener is removed before the reference is dropped, so it does not
        // outlive the activity.
        if (androidAdjustResizeBugFix != null) {
            androidAdjustResizeBugFix.removeLayoutListener();
            androidAdjustResizeBugFix = null;
        }

        dismissBaseLoadingDialog();
        DrawApplication.getUpdateManager().watch(this);

        // Unregistering balances the registration at the end of onCreate.
        InputMethodLeakFix.clearLeak(this);
        EventBus.getDefault().unregister(this);
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
        // Returns 0 when the named dimension resource does not exist.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * True for every mode other than LIGHT and NIGHT.
     */
    public boolean isColorFulUiMode() {
        int mode = AppPreferences.getUiMode();
        return mode != UiMode.LIGHT.ordinal() && mode != UiMode.NIGHT.ordinal();
    }

    /**
     * EventBus delivers this on the main thread. setTheme here only affects views styled
     * afterwards; already-inflated views are restyled through mColorful when one is set. The bar
     * colours and placeholder are recomputed from the new mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiModeChange(UiModeEvent uiModeEvent) {
        int themeId = getThemeIdByUiMode(uiModeEvent.uiMode.ordinal());
        setTheme(themeId);
        ToastHelper.init(this);
        if(mColorful != null){
            mColorful.setTheme(themeId);
        }

        boolean isDark = getDarkModeByUiMode(uiModeEvent.uiMode.ordinal());
        setStatusBarDarkMode(isDark);
        setNavigationBarColor(isDark);
        setTakePlaceView(isDark);
        setPlaceHolderViewState();
    }

    private void setNavigationBarColor(boolean isDark) {
        // Only on API 26 and above: the navigation-bar colour comes from the theme's navibar_color
        // attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TypedValue typedValue = ThemeUtils.resolveContextAttribute(this, R.attr.navibar_color);
            int color = typedValue.data;
            ScreenUtils.setNavigationBarColor(getWindow(), color);
            ScreenUtils.setDarkStatusBar(getWindow(), isDark);
        }
    }

    public void setStatusBarDarkMode(boolean isDark) {
        StatusBarDarkModeHelper.setStatusBarDarkMode(this, isDark);
    }

    public boolean shouldCheckFangchenmi() {
        return true;
    }
}
