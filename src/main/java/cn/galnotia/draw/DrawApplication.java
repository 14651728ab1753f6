/*
 * Application subclass that sets up process-wide services. A static block sets the default header
 * and footer for every SmartRefreshLayout before any layout exists. attachBaseContext stores the
 * singleton and installs MultiDex, so getInstance works from that point on. onCreate then starts
 * LeakCanary, JSON mapping, toasts, HTTP, the paint database, settings, analytics, RxTool,
 * activity tracking, the update configuration, the foreground tracker and crash capture, in that
 * order.
 */
package cn.galnotia.draw;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.managers.ActivityStackManager;
import cn.galnotia.draw.managers.HttpServiceManager;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.model.AppUpdateConfig;
import cn.galnotia.draw.utils.AnalyticsUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.JsonUtils;
import cn.galnotia.draw.utils.ToastHelper;

import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreater;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreater;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import updater.lib.core.app.UpdateConfig;
import updater.lib.core.app.strategy.UpdateStrategy;
import app.update.UpdateInfo;

import xcrash.ICrashCallback;
import xcrash.TombstoneManager;
import xcrash.XCrash;

public class DrawApplication extends Application {

    public boolean initialized = false;


    /**
     * Holds the LeakCanary RefWatcher from createUpdateManager; it is assigned in onCreate and is
     * null before then.
     */
    private static RefWatcher updateManager;


    static {
        //预先加载字符串解密类
        StringDecoder.decode("");

        //Vector兼容性支持
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Every refresh layout created later gets a Material header in the primary and accent
        // colors, and its content does not move while the header is pulled.
        SmartRefreshLayout.setDefaultRefreshHeaderCreater(new DefaultRefreshHeaderCreater() {
            @NonNull
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                layout.setPrimaryColorsId(R.color.colorPrimary, R.color.colorAccent);//全局设置主题颜色
                layout.setEnableHeaderTranslationContent(false);
                return new MaterialHeader(context);
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreater(new DefaultRefreshFooterCreater() {
            @NonNull
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                //指定为经典Footer
                return new ClassicsFooter(context).setSpinnerStyle(SpinnerStyle.Translate);
            }
        });

    }

    /**
     * Assigned in attachBaseContext, which runs before onCreate, so getInstance returns null only
     * before the application is attached.
     */
    private static DrawApplication INSTANCE = null;

    /**
     * Registers two things with the shared UpdateConfig: a strategy that always shows the update
     * and download dialogs and installs automatically, and a parser that turns the server response
     * into UpdateInfo.
     */
    private void configureUpdate() {
        UpdateConfig builder = UpdateConfig.getConfig();
        builder.setUpdateStrategy(new UpdateStrategy() {
            @Override
            public boolean isAutoInstall() {
                return true;
            }

            @Override
            public boolean isShowUpdateDialog(UpdateInfo updateInfo) {
                return true;
            }

            @Override
            public boolean isShowDownloadDialog() {
                return true;
            }
        });
        // Returns null when JsonUtils cannot map the response to AppUpdateConfig; otherwise it
        // copies six fields one to one, leaving the title unset.
        builder.setUpdateParser(response -> {
            UpdateInfo updateInfo = null;
            AppUpdateConfig updateConfig = JsonUtils.parseJson(AppUpdateConfig.class, response);
            if (updateConfig != null) {
                updateInfo = new UpdateInfo();
                updateInfo.setForced(updateConfig.isUpdate_force());
                updateInfo.setUpdateUrl(updateConfig.getUpdate_url());
                updateInfo.setUpdateContent(updateConfig.getUpdate_content());
                updateInfo.setVersionCode(updateConfig.getUpdate_ver_code());
                updateInfo.setVersionName(updateConfig.getUpdate_ver_name());
                updateInfo.setIgnore(updateConfig.isUpdate_show_ignore());
            }
            return updateInfo;
        });

    }

    public static DrawApplication getInstance() {
        return INSTANCE;
    }

    public static RefWatcher getUpdateManager() {
        return updateManager;
    }

    /**
     * Configures xCrash to capture Java crashes, native crashes and ANRs into the crash log
     * directory, keeping at most one log of each kind and rethrowing each crash after it is
     * logged.
     */
    private void initCrashReporter() {

        ICrashCallback callback = new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) {
                // Only when emergency is null are two more sections appended to the log file at
                // logPath.
                if (emergency != null) {
                } else {
                    TombstoneManager.appendSection(logPath, StringDecoder.decode(""), StringDecoder.decode(""));
                    TombstoneManager.appendSection(logPath, StringDecoder.decode(""), StringDecoder.decode(""));

                }

            }
        };

        //setup xcrash
        XCrash.InitParameters builder = new XCrash.InitParameters();
        // The version recorded in logs is the numeric version code as text; for example, code 42
        // is written as "42".
        builder.setAppVersion(String.valueOf(com.vondear.rxtools.RxAppTool.getAppVersionCode(getApplicationContext())));
        builder.setJavaRethrow(true);
        builder.setJavaLogCountMax(1);
        builder.setJavaDumpAllThreadsWhiteList(new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")});
        builder.setJavaDumpAllThreadsCountMax(1);
        builder.setJavaCallback(callback);
        builder.setNativeRethrow(true);
        builder.setNativeLogCountMax(1);
        builder.setNativeDumpAllThreadsWhiteList(new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")});
        builder.setNativeDumpAllThreadsCountMax(1);
        builder.setNativeCallback(callback);
        builder.setAnrRethrow(true);
        builder.setAnrLogCountMax(1);
        builder.setAnrCallback(callback);
        builder.setLogFileMaintainDelayMs(1000);
        builder.setLogDir(FileHelper.getCrashLogDir());
        XCrash.init(this, builder);
    }


    /**
     * In LeakCanary's separate analyzer process, a disabled watcher is returned and nothing is
     * installed there; in the app's own process, install returns the live watcher.
     */
    private RefWatcher createUpdateManager() {
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return RefWatcher.DISABLED;
        } else {
            return LeakCanary.install(this);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        INSTANCE = this;
        // MultiDex must be installed here, before onCreate, so classes from secondary dex files
        // can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updateManager = createUpdateManager();
        JsonUtils.configureMapper();
        ToastHelper.init(this);
        HttpServiceManager.getInstance().init();


        PaintDbManager.getInstance().open(this);
        AppSettings.getInstance().loadSettings();
        AnalyticsUtils.initAnalytics(this);
        com.vondear.rxtools.RxTool.init(this);
        ActivityStackManager.getInstance().register(this);
        configureUpdate();
        ForegroundTracker.register(this);
        // Because crash capture is set up last, failures in the earlier onCreate steps are not
        // recorded by xCrash.
        initCrashReporter();
    }

}
