/*
 * Shows a settings screen. Five switches each write one AppSettings toggle the moment they change,
 * and three rows open the about screen, a web page, or a factory screen. initView must assign
 * every view field before bindListener or initData use them. initData loads the current toggles
 * into the switches and decides whether the factory row is shown: either a stored AppPreferences
 * flag or a match on a manifest meta-data value makes it visible. The EasterEggEvent handler can
 * later flip that flag and the row's visibility.
 */
package cn.galnotia.draw.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.event.EasterEggEvent;
import cn.galnotia.draw.event.RefreshEvent;
import cn.galnotia.draw.R;
import cn.galnotia.draw.common.ServerConfig;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.view.TopBar;

import com.vondear.rxtools.RxTool;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance listens to all five switches and all three rows, and tells them apart by view id.
 */
public class PaintSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private TopBar topBar;
    private SwitchCompat pressureSwitch, onlyPencilSwitch, longPressTakeColorSwitch, takeColorOptSwitch,canvasRateSwitch;
    private View aboutView, requestButton;
    private View factoryView;

    /**
     * Shared singleton captured when the activity is constructed; every switch handler writes
     * straight into it, and there is no separate save step here.
     */
    private AppSettings paintSettings = AppSettings.getInstance();

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PaintSettingActivity.class), requestCode);
    }

    @Override
    protected void bindListener() {
        pressureSwitch.setOnCheckedChangeListener(this);
        onlyPencilSwitch.setOnCheckedChangeListener(this);
        longPressTakeColorSwitch.setOnCheckedChangeListener(this);
        takeColorOptSwitch.setOnCheckedChangeListener(this);
        canvasRateSwitch.setOnCheckedChangeListener(this);
        aboutView.setOnClickListener(this);
        requestButton.setOnClickListener(this);
        factoryView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        pressureSwitch.setChecked(paintSettings.isVibrateEnabled());
        onlyPencilSwitch.setChecked(paintSettings.isHighQuality());
        // Keeps the dependent switch greyed out while the first toggle is off, matching the rule
        // applied in onCheckedChanged.
        if (!paintSettings.isVibrateEnabled()) {
            onlyPencilSwitch.setEnabled(false);
        }
        longPressTakeColorSwitch.setChecked(paintSettings.isSnapEnabled());
        takeColorOptSwitch.setChecked(paintSettings.isMirrorEnabled());
        canvasRateSwitch.setChecked(paintSettings.isAntiAliasEnabled());

        // Stays null if the package lookup throws or the manifest has no meta-data, and then only
        // the stored preference can reveal the factory row.
        String appFlag = null;
        // Read the flag from the application's manifest meta-data
        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    appFlag = applicationInfo.metaData.getString(StringDecoder.decode(""));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Once the manifest value matches, the flag is persisted, so later launches show the row
        // from the preference alone without re-reading the manifest.
        boolean isSet = AppPreferences.isFactoryEnabled();
        if (!isSet && appFlag != null && appFlag.equals(StringDecoder.decode(""))) {
            isSet = true;
            AppPreferences.setFactoryEnabled(true);
        }
        factoryView.setVisibility(isSet ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initView() {
        topBar = findViewById(R.id.topBar);
        topBar.setBgColor(Color.TRANSPARENT);

        pressureSwitch = findViewById(R.id.switch_pressure);
        onlyPencilSwitch = findViewById(R.id.switch_only_pencil);
        longPressTakeColorSwitch = findViewById(R.id.switch_longPress_takeColor);
        takeColorOptSwitch = findViewById(R.id.switch_take_color_opt);
        canvasRateSwitch = findViewById(R.id.switch_canvas_rate);
        aboutView = findViewById(R.id.about);
        requestButton = findViewById(R.id.request);
        factoryView = findViewById(R.id.factory);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ids not listed here fall through and are ignored.
        switch (buttonView.getId()) {
            case R.id.switch_pressure:
                paintSettings.setVibrateEnabled(isChecked);
                // Only the enabled state of the dependent switch changes; its checked state and
                // stored value stay as they were.
                if (!isChecked) {
                    onlyPencilSwitch.setEnabled(false);
                } else {
                    onlyPencilSwitch.setEnabled(true);
                }
                break;
            case R.id.switch_only_pencil:
                // The value is stored before any dialog appears. The dialog shows only when the
                // switch is turned on and the decoded preference key reads true, which is the
                // default when it was never written.
                paintSettings.setHighQuality(isChecked);
                if (AppPreferences.getBoolean(StringDecoder.decode(""), true) && isChecked) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.hint)
                            .setCancelable(true)
                            .setMessage(R.string.only_pencil_confirm)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    paintSettings.setHighQuality(true);
                                }
                            })
                            .setNeutralButton(R.string.no_more_hint, (dialog, which) -> AppPreferences.setBoolean(StringDecoder.decode(""), false))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> onlyPencilSwitch.setChecked(false))
                            .create()
                            .show();
                }
                break;
            case R.id.switch_longPress_takeColor:
                paintSettings.setSnapEnabled(isChecked);
                break;
            case R.id.switch_take_color_opt:
                paintSettings.setMirrorEnabled(isChecked);
                break;
            case R.id.switch_canvas_rate:
                // Subscribers receive the new state inside the event itself; the stored setting is
                // written only after post returns, so code reading AppSettings during delivery
                // still sees the old value.
                EventBus.getDefault().post(new RefreshEvent(isChecked));
                paintSettings.setAntiAliasEnabled(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about:
                AboutActivity.start(mActivity);
                break;
            case R.id.request:
                // A second tap within 2000 ms of the previous one is dropped, so repeated taps do
                // not open several web pages.
                if (RxTool.isFastClick(2000)) {
                    return;
                }
                // The page title comes from the request string resource and the address from
                // ServerConfig.thumbUrl.
                WebViewActivity.startWithFlags(mActivity, ResourceHelper.getString(R.string.request), ServerConfig.thumbUrl, true);
                break;
            case R.id.factory:
                // Reachable only while the row is visible, that is when the factory flag or the
                // manifest match is set.
                startActivity(new Intent(this, FactoryActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void setActiContentView() {
        setContentView(R.layout.activity_paint_setting);
    }

    @Override
    protected boolean isStatusBarTranslucent() {
        // Tells BaseActivity to use a translucent status bar, which fits the transparent TopBar
        // background set in initView.
        return true;
    }

    /**
     * Delivered on the main thread because it changes view visibility. It both persists the flag
     * and updates the row, so the screen and the next initData agree.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setFactory(EasterEggEvent event) {
        AppPreferences.setFactoryEnabled(event.enabled);
        factoryView.setVisibility(event.enabled ? View.VISIBLE : View.GONE);
    }
}
