/*
 * Holds process-wide drawing, device and user state as public static fields that any class may
 * read or overwrite. It also provides two lazily filled values: the install channel from the
 * manifest, and one shared CanvasCore.
 */
package cn.galnotia.draw.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.model.LoginUser;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.utils.CanvasCore;
import cn.galnotia.draw.utils.ScreenUtils;

import java.util.ArrayList;

public class CommonHelper {

    public static int screenWidth;

    public static int[] glEsVersion = new int[2];

    public static int maskBrightness = 112;
    public static SparseArray<BrushModel.Brush.Builder> brushBuilders = new SparseArray<>();
    public static BrushModel.Brush.Builder currentBrushBuilder = null;
    /**
     * Colors are ARGB ints: 0xff000000 is opaque black, and 0xffffffff below is opaque white.
     */
    public static int defaultColor = 0xff000000;
    public static int fillColor = 0xff000000;
    public static int canvasColor = 0xffffffff;
    public static float bucketOpacity = 1f;
    public static int screenHeight;

    public static boolean isVipUser;

    public static String deviceId = "";

    public static LoginUser loginUser;
    private static String appChannel;

    /**
     * Reads the channel from the application's manifest meta-data once and caches it. A failed
     * lookup, or a null metaData bundle whose NullPointerException the second catch absorbs,
     * leaves the field null, so the decoded fallback is used. The decoded prefix is added on every
     * call and is never stored in the cache.
     */
    public static String getAppChannel() {
        if (appChannel == null) {
            Context context = DrawApplication.getInstance();
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    appChannel = appInfo.metaData.getString(StringDecoder.decode(""));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (appChannel == null) {
                appChannel = StringDecoder.decode("");
            }
        }
        return StringDecoder.decode("") + appChannel;
    }

    public static ArrayList<ScreenUtils.FileInfo> recentItems;
    public static ScreenUtils.FileInfo selectedItem;
    public static int pageCount;

    private static CanvasCore paintHelper;

    /**
     * Creates the shared CanvasCore on the first call, and later calls return that same object.
     */
    public static CanvasCore getPaintHelper() {
        if (paintHelper == null) {
            paintHelper = new CanvasCore();
        }
        return paintHelper;
    }

}
