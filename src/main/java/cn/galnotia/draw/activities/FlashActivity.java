/*
 * Runs the launch screen. It loads the stored user, the screen size and a cached first-screen ad,
 * calls ConcealHelper.init, loads built-in brushes, saves the default font, checks storage, then
 * detects the GL ES version and sets app-wide flags. Once storage is usable it sets storageReady,
 * then routes a deep-link intent, goes straight to MainActivity when no ad is cached, or shows the
 * ad with a four-tick countdown that ends in gotoMain. Ad and skip taps, permission results and
 * activity results all re-enter this flow, and the jumped flag keeps MainActivity from being
 * started twice by one instance.
 */
package cn.galnotia.draw.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.common.Dictionary;
import cn.galnotia.draw.conceal.ConcealHelper;
import cn.galnotia.draw.managers.ActivityStackManager;
import cn.galnotia.draw.managers.PaintDbManager;
import cn.galnotia.draw.managers.UriRouter;
import cn.galnotia.draw.model.LoginUser;
import cn.galnotia.draw.model.result.FirstScreenResult;
import cn.galnotia.draw.model.result.FontsResult;
import cn.galnotia.draw.paint.manager.BrushManager;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.utils.DeviceIdHelper;
import cn.galnotia.draw.utils.DialogUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.GlideUtil;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ScreenUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.vondear.rxtools.OooO0OO_2;
import com.vondear.rxtools.RxFileTool;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class FlashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    static {
        // Loads a native library whose name is produced by StringDecoder when the class is first
        // loaded, before any instance is created.
        System.loadLibrary(StringDecoder.decode(""));
    }

    /**
     * Number of interval ticks taken by startCountdown; since the text is 3 minus the tick, 4
     * ticks show 3, 2, 1 and 0.
     */
    private static int countdownSeconds = 4;
    /**
     * Cached ad read in initView; null means no ad is shown and the flow skips the countdown.
     */
    private FirstScreenResult firstScreen;
    private TextView skipView;
    private ImageView bgImageView;
    private ImageView flashImageView;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by the first gotoMain call; later calls from the countdown, the skip tap or the dialogs
     * return at once.
     */
    private boolean jumped = false;
    /**
     * True only after checkStorageAndInit passes the SD check; while it is false, ad and skip taps
     * retry the storage check.
     */
    private boolean storageReady = false;

    /**
     * Returns true when the launch intent is a deep link, after routing it and finishing, so
     * callers must not also start the countdown or MainActivity.
     */
    private boolean handleLaunchIntent() {
        Intent intent = getIntent();
        if (UriRouter.isDeepLinkIntent(intent)) {
            routeIntent(intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * 检查外部存储是否可用，可用则完成初始化并进入下一步。
     */
    private void checkStorageAndInit() {
        // Without external storage, the only action offered is a non-cancelable dialog whose
        // button terminates the process.
        if (!RxFileTool.isSDCardEnable()) {
            new AlertDialog.Builder(FlashActivity.this)
                    .setTitle(ResourceHelper.getString(R.string.hint))
                    .setMessage(ResourceHelper.getString(R.string.sd_unavailable_hint))
                    .setPositiveButton(ResourceHelper.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitApp();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        } else {
            // 初始化cache文件夹。
            OooO0OO_2.OooOO0O(getApplicationContext(), FileHelper.getImageCacheDir());

            // The device id arrives through a callback and is stored in CommonHelper when it does;
            // nothing here waits for it.
            DeviceIdHelper.loadDeviceId(DrawApplication.getInstance(), new DeviceIdHelper.IdCallback() {
                @Override
                public void onResult(String deviceId) {
                    CommonHelper.deviceId = deviceId;
                }
            });
            storageReady = true;
            //链接路由
            if (!handleLaunchIntent()) {
                // firstScreen was set by initView, which onCreate runs before this check, so the
                // choice between MainActivity and the countdown reflects the cached ad.
                if (firstScreen == null) {
                    gotoMain();
                } else {
                    startCountdown();
                }
            }
        }
    }

    /**
     * Splits the packed reqGlEsVersion into major (upper 16 bits) and minor (lower 16 bits) in
     * CommonHelper.glEsVersion; for example 0x00030002 gives 3 and 2. A missing ActivityManager,
     * or an old device reporting 3 or higher, is recorded as 2.0.
     */
    private void detectGlEsVersion() {
        // GL版本信息
        ActivityManager activityManager = (ActivityManager) getSystemService(StringDecoder.decode(""));
        if (activityManager != null) {
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            int reqGlEsVersion = configurationInfo.reqGlEsVersion;
            CommonHelper.glEsVersion[0] = (reqGlEsVersion & 0xffff0000) >> 16;
            CommonHelper.glEsVersion[1] = (reqGlEsVersion & 0x0000ffff);

            if (CommonHelper.glEsVersion[0] >= 3 && isOldDevice()) { // 旧设备即使 glEs 版本>= 3 也按 2.0 处理
                CommonHelper.glEsVersion[0] = 2;
                CommonHelper.glEsVersion[1] = 0;
            }
        } else {
            CommonHelper.glEsVersion[0] = 2;
            CommonHelper.glEsVersion[1] = 0;
        }
    }

    /**
     * The retry paths (ad or skip tap before storage is ready, the permission dialog, activity
     * results and onCreate) funnel into checkStorageAndInit here.
     */
    private void recheckStorage(boolean requestIfGranted) {
        checkStorageAndInit();
    }

    /**
     * The process is killed right after finish is requested, so nothing after these calls runs.
     */
    private void exitApp() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * True below API 18 (JELLY_BEAN_MR2), or when Build.MODEL equals either of two decoded model
     * strings.
     */
    public static boolean isOldDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return true;

        return StringDecoder.decode("").equals(Build.MODEL) || StringDecoder.decode("").equals(Build.MODEL);
    }

    /**
     * Relies on loadScreenSize having filled CommonHelper.screenWidth and screenHeight, and sets
     * firstScreen, which checkStorageAndInit later reads.
     */
    private void initView() {
        skipView = findViewById(R.id.imageView_skip);
        bgImageView = findViewById(R.id.image_flash_bg);
        flashImageView = findViewById(R.id.imageView_flash);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) flashImageView.getLayoutParams();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.flash);
        Drawable drawable = createNinePatchDrawable(bitmap);
        bgImageView.setBackgroundDrawable(drawable);
        // 原始宽度: 600
        int flashBottom = (int) (bitmap.getWidth() * 1f / 600 * 310);

        // flashBottom scales a 310-pixel band of the 600-wide reference to the decoded bitmap
        // width, so a 1200-pixel bitmap gives 620. The ad area spans the full screen width and the
        // height above that band, and the band becomes the bottom margin.
        int finalFlashWidth = CommonHelper.screenWidth;
        int finalFlashHeight = CommonHelper.screenHeight - flashBottom;

        rl.width = finalFlashWidth;
        rl.height = finalFlashHeight;
        rl.setMargins(0, 0, 0, flashBottom);

        // 读取上次拉取的开屏广告。
        firstScreen = Dictionary.FirstScreenCache.get();
        if (firstScreen != null) {
            try {
                GlideUtil.withFragmentActivity(this)
                        .asBitmap()
                        .load(firstScreen.getImgUrl())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                flashImageView.setImageBitmap(resource);

                                // Scales the image to the area width and compares heights. An area
                                // of 1080x1500 with a 720x900 image gives ratio 1.5 and height
                                // 1350, below 1500, so FIT_CENTER shows it whole; a taller result
                                // uses CENTER_CROP to fill the area and crop.
                                float ratio = finalFlashWidth * 1f / resource.getWidth();
                                int scaledImageHeight = (int) (resource.getHeight() * ratio);
                                if (scaledImageHeight < finalFlashHeight) {
                                    flashImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                } else {
                                    flashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                        });
                flashImageView.setOnClickListener((View v) -> {
                    // Before storage is ready, a tap retries the storage check instead of leaving
                    // the screen.
                    if (storageReady) {
                        try {
                            // 启动广告url路由
                            Uri uri = Uri.parse(firstScreen.getClickUrl());
                            // Only when UriRouter handles the URI is the countdown disposed, so
                            // its completion cannot also call gotoMain, and the splash finished;
                            // otherwise the countdown keeps running.
                            if (UriRouter.handleUri(this, uri)) {
                                if (disposables != null) disposables.dispose();
                                finish();
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or routing the click URL falls back to
                            // MainActivity.
                            gotoMain();
                        }
                    } else {
                        recheckStorage(true);
                    }
                });
                skipView.setOnClickListener((View v) -> {
                    if (storageReady) {
                        gotoMain();
                    } else {
                        recheckStorage(true);
                    }
                });
            } catch (GlideUtil.GlideException e) {
                // If Glide cannot be obtained, the image and both click handlers stay unset, while
                // the rest of the flow proceeds.
                e.printStackTrace();
            }
        } else {
            // Without a cached ad, the skip text and ad image are hidden and no click handlers are
            // installed.
            skipView.setVisibility(View.GONE);
            flashImageView.setVisibility(View.GONE);
        }
    }

    /**
     * With an initialized app and a live MainActivity, the URI goes to UriRouter directly;
     * otherwise the same intent, data included, is retargeted to start MainActivity.
     */
    private void routeIntent(Intent intent) {
        // 已经初始化过了。
        if (DrawApplication.getInstance().initialized && isMainActivityRunning()) {
            UriRouter.handleUri(this, intent.getData());
        } else {
            // 启动主页。
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Prepares the first-screen cache before initView reads it. It keeps CommonHelper.loginUser
     * non-null by substituting a placeholder user with id -1 when none is stored.
     */
    private void loadLoginUser() {
        Dictionary.FirstScreenCache.prepare();
        LoginUser user = PaintDbManager.getInstance().getLoginUser();
        if (null == user) {
            user = new LoginUser();
            user.setId(-1);
        }
        CommonHelper.loginUser = user;
    }

    /**
     * Saves a built-in font record on every launch with download state 2, empty path and size
     * fields, and a decoded name and id.
     */
    private void saveDefaultFont() {
        FontsResult.FontResult fontResult = new FontsResult.FontResult();
        fontResult.setDownloadState(2);
        fontResult.setLocalPath("");
        fontResult.setFileSize("");
        fontResult.setName(StringDecoder.decode(""));
        fontResult.setFilePath("");
        fontResult.setId(StringDecoder.decode(""));
        PaintDbManager.getInstance().saveFontInfo(fontResult, true);
    }

    /**
     * Scans the tracked activity stack for a MainActivity that is not finishing.
     */
    private boolean isMainActivityRunning() {
        for (Activity activity : ActivityStackManager.getInstance().activities) {
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0 is the width and index 1 the height; initView sizes the ad area from these, so this
     * must run first.
     */
    private void loadScreenSize() {
        int[] screenInfo = ScreenUtils.getScreenSize(this);
        CommonHelper.screenWidth = screenInfo[0];
        CommonHelper.screenHeight = screenInfo[1];
    }

    /**
     * Starts MainActivity and finishes this activity, at most once per instance.
     */
    private void gotoMain() {
        if (jumped) return;
        jumped = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        String errMsg = null;
        // Only request code 11001, the storage request, produces a message; denials for other
        // codes are ignored.
        if (requestCode == 11001) {
            errMsg = ResourceHelper.getString(R.string.app_use_need_storage_permission);
        }
        if (errMsg != null) {
            // The Runnable handed to DialogUtils.checkPermissions shows a non-cancelable dialog.
            // Cancel continues without storage through the deep-link, main or countdown path, and
            // retry reruns the storage check.
            DialogUtils.checkPermissions(this, perms, errMsg, new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(FlashActivity.this);
                    builder.setCancelable(false).setTitle(ResourceHelper.getString(R.string.hint)).setMessage(ResourceHelper.getString(R.string.app_use_need_storage_permission))
                            .setNegativeButton(ResourceHelper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!handleLaunchIntent()) {
                                        if (firstScreen == null) {
                                            gotoMain();
                                        } else {
                                            startCountdown();
                                        }
                                    }
                                }
                            })
                            .setPositiveButton(ResourceHelper.getString(R.string.request_permission_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    recheckStorage(true);
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A storage grant reruns the full storage check and initialization.
        if (requestCode == 11001) {
            checkStorageAndInit();
        }
    }

    /**
     * Clearing first stops any running countdown, so repeated calls from dialogs or activity
     * results never leave two timers driving the text and gotoMain.
     */
    public void startCountdown() {
        disposables.clear();
        DisposableObserver<Long> observer = new DisposableObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                updateCountdownText(3L - aLong);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                gotoMain();
            }
        };
        // Ticks 0 to 3 arrive one second apart, starting immediately. They are produced on the io
        // scheduler but observed on the main thread, so the TextView update runs there; after the
        // fourth tick onComplete calls gotoMain.
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(countdownSeconds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        disposables.add(observer);
    }

    /**
     * Builds the drawable from the nine-patch chunk stored in the decoded bitmap, with an empty
     * padding Rect.
     */
    protected Drawable createNinePatchDrawable(Bitmap bitmap) {
        byte[] chunk = bitmap.getNinePatchChunk();
        return new NinePatchDrawable(
                getResources(),
                bitmap,
                chunk,
                new Rect(),
                null
        );
    }

    /**
     * Fills the count_second format with the number of seconds left.
     */
    public void updateCountdownText(long second) {
        skipView.setText(String.format(getString(R.string.count_second), String.valueOf(second)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result resumes the launch through a deep link or the countdown; any other
        // result reruns the storage check.
        if (resultCode == RESULT_CANCELED) {
            if (!handleLaunchIntent()) {
                startCountdown();
            }
        } else {
            recheckStorage(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When started inside an existing task rather than as its root, with a matching decoded
        // category and action, the activity finishes before any setup.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(StringDecoder.decode(""))) {
                if (action.equals(StringDecoder.decode(""))) {
                    finish();
                    return;
                }
            }
        }
        // Order matters: loadLoginUser prepares the ad cache, loadScreenSize feeds initView, and
        // initView sets firstScreen before recheckStorage decides between the countdown and
        // MainActivity.
        setContentView(R.layout.activity_flash);
        loadLoginUser();
        loadScreenSize();
        initView();
        ConcealHelper.init();
        BrushManager.getInstance().loadBuiltinPackages();

        saveDefaultFont();
        recheckStorage(true);

        CommonHelper.isVipUser = false;
        // Brightness defaults to 163 when the decoded preference key is absent.
        CommonHelper.maskBrightness = AppPreferences.getInt(StringDecoder.decode(""), 163);
        detectGlEsVersion();

        // Marks the app as initialized after this setup; routeIntent checks this flag to decide
        // whether a running MainActivity can take a URI directly.
        DrawApplication.getInstance().initialized = true;

        AppSettings.getInstance().setNightMode(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the countdown so its completion cannot start MainActivity after
        // destruction.
        disposables.dispose();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
