/*
 * Shows the about screen: a top bar with a back action, the app version, and rows that open the
 * user or privacy agreement in WebViewActivity or start a manual update check. One click handler
 * picks the action by view id. The logo also counts rapid taps; on the last one it posts an
 * EasterEggEvent on the default EventBus, unless AppPreferences.isFactoryEnabled() is already
 * true. A single AppUpdateHelper runs update checks, and permission and activity results are
 * passed on to it so it can continue the flow it started.
 */
package cn.galnotia.draw.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.ServerConfig;
import cn.galnotia.draw.event.EasterEggEvent;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.utils.AppUpdateHelper;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ScreenUtils;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.view.TopBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class AboutActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener {

    private TopBar topBar;

    private TextView tvName;
    /**
     * One helper per activity instance. The object that starts a check is the same one that later
     * gets the permission and activity results below.
     */
    private AppUpdateHelper updateChecker = new AppUpdateHelper();
    private View logoView;
    private View checkVersionView;
    private View userProtocolView;
    private View privacyProtocolView;

    /**
     * Number of logo taps needed. The tap that reaches this count runs the easter egg branch.
     */
    private int clickThreshold = 10;
    private int clickCount = 0;
    /**
     * Largest gap allowed, in milliseconds, between one logo tap and the next before the count
     * starts over.
     */
    private int clickIntervalMs = 500;
    /**
     * Time of the previous counted logo tap. It stays 0 until the first tap.
     */
    private long lastClickTime = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // EasyPermissions calls this from onRequestPermissionsResult. The request code and the
        // denied list go to the update helper unchanged.
        this.updateChecker.openInstallPermissionSettings(requestCode, perms, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        this.updateChecker.onPermissionsGranted(requestCode, perms, this);
    }

    @Override
    protected void bindListener() {
        // The views must already be set by initView, or each of these calls throws
        // NullPointerException. All four rows share this activity's onClick.
        this.logoView.setOnClickListener(this);
        this.checkVersionView.setOnClickListener(this);
        this.userProtocolView.setOnClickListener(this);
        this.privacyProtocolView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        String ver = ScreenUtils.getVersionName(this);
        // Puts a StringDecoder prefix in front of the version name from ScreenUtils.
        this.tvName.setText(StringDecoder.decode("") + ver);
    }

    @Override
    protected void initView() {
        this.topBar = findViewById(R.id.topBar);
        this.topBar.setTitle(getString(R.string.about));
        this.topBar.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        // Colour 0 is fully transparent in Android ARGB ints, so the bar can sit over the
        // translucent status bar requested below.
        this.topBar.setBgColor(0);
        this.tvName = findViewById(R.id.tv_name);
        this.logoView = findViewById(R.id.imageView_logo);
        this.checkVersionView = findViewById(R.id.check_new_version);
        this.userProtocolView = findViewById(R.id.user_protocol);
        this.privacyProtocolView = findViewById(R.id.privacy_protocol);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on after super, so the update helper can handle the results of screens it opened
        // from this activity.
        this.updateChecker.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.user_protocol) {
            WebViewActivity.startWithFlags(this.mActivity, ResourceHelper.getString(R.string.user_protocol), ServerConfig.USER_PROTOCOL_URL, true);
            return;
        }
        if (id == R.id.privacy_protocol) {
            WebViewActivity.startWithFlags(this.mActivity, ResourceHelper.getString(R.string.privacy_protocol), ServerConfig.PRIVACY_PROTOCOL_URL, true);
            return;
        }
        if (id == R.id.check_new_version) {
            // Both flags are set on the shared helper right before each check the user starts.
            this.updateChecker.setShowLatestToast(true);
            this.updateChecker.setHonorIgnoreList(false);
            this.updateChecker.checkForUpdate(this.mActivity);
        } else if (id == R.id.imageView_logo) {
            // tapping the logo clickThreshold times, each within clickIntervalMs of the last, unlocks the easter egg
            this.clickCount++;
            int count = this.clickCount;
            int threshold = this.clickThreshold;
            // Example with the defaults: taps 2 to 9 must each come within 500 ms of the one
            // before. The tenth tap lands here with no timing check, and both outcomes reset the
            // count, so ten more taps are needed.
            if (count == threshold) {
                if (!AppPreferences.isFactoryEnabled()) {
                    this.clickCount = 0;
                    EasterEggEvent event = new EasterEggEvent(true);
                    EventBus.getDefault().post(event);
                    ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.INFO);
                    return;
                }
                this.clickCount = 0;
                ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.INFO);
            } else if (count == 1) {
                // The first tap of a run only records its time.
                this.lastClickTime = System.currentTimeMillis();
            } else if (count < threshold) {
                long time = System.currentTimeMillis();
                // A gap over the limit drops the count to 0, so this tap is thrown away and the
                // next one starts a new run as tap 1. The time is still updated.
                if (time - this.lastClickTime > this.clickIntervalMs) {
                    this.clickCount = 0;
                }
                this.lastClickTime = time;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        return true;
    }
}
