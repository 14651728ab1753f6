/*
 * Static shortcuts to the application's resources. The resources are fetched once when the class
 * loads, so the application instance must exist before any method here is first used.
 */
package cn.galnotia.draw.utils;

import android.content.res.Resources;

import cn.galnotia.draw.DrawApplication;

public class ResourceHelper {

    private static Resources resources = DrawApplication.getInstance().getResources();

    public static int getColor(int id){
        return resources.getColor(id);
    }

    public static float getDimension(int id){
        return resources.getDimension(id);
    }

    public static int[] getIntArray(int id){
        return resources.getIntArray(id);
    }

    public static String getString(int id){
        return resources.getString(id);
    }

    public static int getDimensionPixelSize(int id) {
        return resources.getDimensionPixelSize(id);
    }
}
