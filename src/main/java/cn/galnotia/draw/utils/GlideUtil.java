/*
 * Returns a Glide RequestManager only after checking that the target can still take requests. A
 * null target, or on API 17 and above a destroyed activity, becomes a checked GlideException
 * instead of reaching Glide. withContext peels ContextWrapper layers so that a wrapped activity
 * goes through the same activity checks.
 */
package cn.galnotia.draw.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import cn.galnotia.draw.StringDecoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class GlideUtil {
    public static RequestManager withActivity(Activity activity) throws GlideException {
        if
        (activity == null) throw new GlideException(StringDecoder.decode(""));
        // isDestroyed exists only from API 17, so on older devices only the null check guards the
        // call.
        if (Build.VERSION.SDK_INT >= 17) {
            if
            (activity.isDestroyed()) throw new GlideException(StringDecoder.decode(""));
        }
        return Glide.with(activity);
    }

    public static RequestManager withContext(Context context) throws GlideException {
        if
        (context == null) throw new GlideException(StringDecoder.decode(""));
        if
        (!(context instanceof Application)) {
            if
            (context instanceof Activity) return withActivity((Activity) context);
            if
            (context instanceof FragmentActivity) return withFragmentActivity((FragmentActivity) context);
            // Recurses on the base context until an Activity or a non-wrapper context is reached.
            // For example, a theme wrapper around an activity ends up in withActivity.
            if
            (context instanceof ContextWrapper) return withContext(((ContextWrapper) context).getBaseContext());
        }
        return Glide.with(context);
    }

    public static RequestManager withFragmentActivity(FragmentActivity fragmentActivity) throws GlideException {
        if
        (fragmentActivity == null) throw new GlideException(StringDecoder.decode(""));
        if (Build.VERSION.SDK_INT >= 17) {
            if
            (fragmentActivity.isDestroyed()) throw new GlideException(StringDecoder.decode(""));
        }
        return Glide.with(fragmentActivity);
    }


    public static class GlideException extends Exception {
        public GlideException(String message) {
            super(message);
        }
    }
}
