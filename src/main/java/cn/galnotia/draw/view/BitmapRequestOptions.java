/*
 * Re-types Glide's RequestOptions so that chained option calls return BitmapRequestOptions, and a
 * configured instance can go straight into BitmapRequestBuilder.apply. Each setter delegates to
 * the superclass and casts the result. lock is the one exception: it returns this directly after
 * locking. clone and autoClone are overridden as well, so copies keep this type.
 */
package cn.galnotia.draw.view;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class BitmapRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (BitmapRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (BitmapRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (BitmapRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (BitmapRequestOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions signature(@NonNull com.bumptech.glide.load.Key option) {
        return (BitmapRequestOptions) super.signature(option);
    }

    /**
     * Marks the options so that later setters work on a clone and leave this shared instance
     * untouched. It then locks them through the lock override below.
     */
    @NonNull
    @Override public BitmapRequestOptions autoClone() {
        return (BitmapRequestOptions) super.autoClone();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions centerCrop() {
        return (BitmapRequestOptions) super.centerCrop();
    }

    /**
     * Object.clone keeps the runtime class, so the copy is still a BitmapRequestOptions and the
     * cast holds.
     */
    @Override
    @CheckResult
    public BitmapRequestOptions clone() {
        return (BitmapRequestOptions) super.clone();
    }

    /**
     * Sets the resource class to decode, which decides the decoder path used for the load.
     */
    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (BitmapRequestOptions) super.decode(resourceClass);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions fitCenter() {
        return (BitmapRequestOptions) super.fitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions error(@DrawableRes int resourceId) {
        return (BitmapRequestOptions) super.error(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (BitmapRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> BitmapRequestOptions set(@NonNull com.bumptech.glide.load.Option<Y> option,
        @NonNull Y value) {
        return (BitmapRequestOptions)
            super.set(option, value);
    }

    /**
     * Width and height are in pixels.
     */
    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions override(int width, int height) {
        return (BitmapRequestOptions) super.override(width, height);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions optionalCenterInside() {
        return (BitmapRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions optionalFitCenter() {
        return (BitmapRequestOptions) super.optionalFitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions format(@NonNull DecodeFormat decodeFormat) {
        return (BitmapRequestOptions) super.format(decodeFormat);
    }

    /**
     * Locking changes state in place instead of making a copy, so the method returns this. After
     * locking, Glide rejects further setter calls unless autoClone was enabled.
     */
    @NonNull
    @Override
    public BitmapRequestOptions lock() {
        super.lock();
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions optionalCenterCrop() {
        return (BitmapRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (BitmapRequestOptions) super.downsample(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions priority(@NonNull Priority priority) {
        return (BitmapRequestOptions) super.priority(priority);
    }

    /**
     * Copies only the fields that o has set over this instance's settings. Fields that o never set
     * keep their current values.
     */
    @NonNull
    @Override
    @CheckResult
    public BitmapRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> o) {
        return (BitmapRequestOptions) super.apply(o);
    }
}
