/*
 * Static helpers for the system bars, pixel conversion, device type from the screen_type resource,
 * package information and closeness of colors, plus a FileInfo record. The window helpers return
 * early on a null window, and hideStatusBar does nothing for VIP users.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;

public class ScreenUtils {

    public static void setNavigationBarColor(Window window, int color) {
        // setNavigationBarColor exists only from Lollipop on, so older releases skip it.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The window has to draw the system bar backgrounds and must not keep a translucent
        // navigation bar, or the color set next does not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(color);

    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 gives 27.5
        // + 0.5, which becomes 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static void hideStatusBar(Window window, boolean hideWindowTitle) {
        if (CommonHelper.isVipUser || window == null) {
            return;
        }
        if (hideWindowTitle) {
            // requestFeature must be called before the window's content is set, or Android throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Returns 4 for the second and third known screen types, 2 otherwise
    public static int getDeviceType(Context context) {
        // Each hash match is checked again with equals. Any miss leaves matchIndex at -1, and the
        // method then returns 2.
        String screenType = context.getResources().getString(R.string.screen_type);
        int hashCode = screenType.hashCode();
        int matchIndex;
        if (hashCode != -109338981) {
            if (hashCode != 106642798) {
                if (hashCode == 1134376115 && screenType.equals(StringDecoder.decode(""))) {
                    matchIndex = 1;
                } else {
                    matchIndex = -1;
                }
            } else if (screenType.equals(StringDecoder.decode(""))) {
                matchIndex = 0;
            } else {
                matchIndex = -1;
            }
        } else if (screenType.equals(StringDecoder.decode(""))) {
            matchIndex = 2;
        } else {
            matchIndex = -1;
        }
        if (matchIndex != 1 && matchIndex != 2) {
            return 2;
        }
        return 4;
    }

    public static String getSuffixedPackageName() {
        return DrawApplication.getInstance().getPackageName() + StringDecoder.decode("");
    }

    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getVersionName(Context context) {
        try {
            String pkName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails, so callers get a decoded fallback instead of
        // null.
        return StringDecoder.decode("");
    }

    public static boolean isPhoneScreen() {
        String screenType = DrawApplication.getInstance().getApplicationContext().getResources().getString(R.string.screen_type);
        return !screenType.equals(StringDecoder.decode(""));
    }

    public static void setDarkStatusBar(Window window, boolean darkMode) {
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        // Only when darkMode is true on Android O or later is the light-navigation-bar flag ORed
        // into the existing flags. When darkMode is false, the flags are left unchanged.
        if (decor != null && darkMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Computes max(0, dr, dg, db) minus min(0, dr, dg, db) over the channel differences and
     * ignores alpha. For (100,120,90) against (80,100,110), the differences are 20, 20 and -20, so
     * the spread is 40, and since 40 < 50 the colors count as similar.
     */
    public static boolean isColorSimilar(int color1, int color2) {
        int r = Color.red(color1) - Color.red(color2);
        int g = Color.green(color1) - Color.green(color2);
        int b = Color.blue(color1) - Color.blue(color2);

        int rr = r > 0 ? r : 0;
        rr = g > rr ? g : rr;
        rr = b > rr ? b : rr;

        r = r >= 0 ? 0 : r;
        r = g >= r ? r : g;
        r = b >= r ? r : b;

        return rr - r < 50;
    }

    public static class FileInfo {
        public String filePath;
        public String fileName;
        public boolean checked;
        public long size;
        public String mimeType;
        public String storageId;

        /**
         * Stores the total size that RxFileTool reports for the file FileHelper resolves from
         * filePath.
         */
        public void calculateSize() {
            this.size = com.vondear.rxtools.RxFileTool.getFileAllSize(FileHelper.resolveFile(true, filePath));
        }

        public void setHidden(boolean b) {
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public void setLabel(String label) {

        }
    }
}
