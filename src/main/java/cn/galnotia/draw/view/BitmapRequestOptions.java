package cn.galnotia.draw.view;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.OooOOO0;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Re-declares each chained option method with this class as the return type, so a chain of calls
 * stays typed as BitmapRequestOptions. Every cast below holds only while the superclass method
 * returns an instance of this class, either itself or a copy.
 */
public final class BitmapRequestOptions extends com.bumptech.glide.request.OooOO0O implements Cloneable {

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions Oooooo(boolean isCacheable) {
        return (BitmapRequestOptions) super.Oooooo(isCacheable);
    }

    /**
     * sizeMultiplier must lie between 0 and 1 inclusive, as the annotation declares.
     */
    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions Ooooo00(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (BitmapRequestOptions) super.Ooooo00(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions Ooooo0o(boolean skipMemoryCache) {
        return (BitmapRequestOptions) super.Ooooo0o(skipMemoryCache);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooooO0(@NonNull OooOOO0<Bitmap> transformation) {
        return (BitmapRequestOptions) super.OooooO0(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OoooOoo(@NonNull com.bumptech.glide.load.OooO0OO_2 option) {
        return (BitmapRequestOptions) super.OoooOoo(option);
    }

    @NonNull
    @Override public BitmapRequestOptions OooO0OO() {
        return (BitmapRequestOptions) super.OooO0OO();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooO0Oo() {
        return (BitmapRequestOptions) super.OooO0Oo();
    }

    /**
     * The cast relies on the superclass clone producing an object of this same runtime class.
     */
    @Override
    @CheckResult
    public BitmapRequestOptions clone() {
        return (BitmapRequestOptions) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooO0o(@NonNull Class<?> resourceClass) {
        return (BitmapRequestOptions) super.OooO0o(resourceClass);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooOO0() {
        return (BitmapRequestOptions) super.OooOO0();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooO(@DrawableRes int resourceId) {
        return (BitmapRequestOptions) super.OooO(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooO0oO(@NonNull com.bumptech.glide.load.engine.OooOOO0 diskCacheStrategy) {
        return (BitmapRequestOptions) super.OooO0oO(diskCacheStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> BitmapRequestOptions OoooOoO(@NonNull com.bumptech.glide.load.OooO0o<Y> option,
        @NonNull Y value) {
        return (BitmapRequestOptions)
            super.OoooOoO(option, value);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OoooO(int width, int height) {
        return (BitmapRequestOptions) super.OoooO(width, height);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions Oooo() {
        return (BitmapRequestOptions) super.Oooo();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OoooO00() {
        return (BitmapRequestOptions) super.OoooO00();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooOO0O(@NonNull DecodeFormat decodeFormat) {
        return (BitmapRequestOptions) super.OooOO0O(decodeFormat);
    }

    /**
     * The superclass result is discarded and this same instance is returned, so this call never
     * yields a different object.
     */
    @NonNull
    @Override
    public BitmapRequestOptions Oooo0oO() {
        super.Oooo0oO();
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions Oooo0oo() {
        return (BitmapRequestOptions) super.Oooo0oo();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooO0oo(@NonNull DownsampleStrategy strategy) {
        return (BitmapRequestOptions) super.OooO0oo(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OoooOO0(@NonNull Priority priority) {
        return (BitmapRequestOptions) super.OoooOO0(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions OooO0O0(@NonNull com.bumptech.glide.request.OooO00o_2<?> o) {
        return (BitmapRequestOptions) super.OooO0O0(o);
    }
}
