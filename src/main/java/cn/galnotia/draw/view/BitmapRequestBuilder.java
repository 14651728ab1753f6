/*
 * Narrows the return type of Glide's fluent RequestBuilder, so that chained calls keep the static
 * type BitmapRequestBuilder instead of falling back to the library type. Every override except
 * getDownloadOnlyRequest calls the superclass method of the same name and casts the result. Each
 * cast holds only while the superclass hands back this object or a clone of it, and clone is
 * re-typed here too. getDownloadOnlyRequest builds a new builder instead of casting: it passes the
 * current settings through the copy constructor to start a File-typed request.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;

public class BitmapRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {


    /**
     * Copy constructor: takes another builder's settings under a new transcode class.
     * getDownloadOnlyRequest uses it to turn this builder into a File request.
     */
    BitmapRequestBuilder(@NonNull Class<TranscodeType> transcodeClass,
        @NonNull com.bumptech.glide.RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Constructor for a fresh request bound to a Glide instance, a RequestManager and a Context.
     * It is package-private, so only code in this package can create these builders directly.
     */
    BitmapRequestBuilder(@NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.RequestManager requestManager,
        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    /**
     * Returns the superclass result, which may be a copy of this builder.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> load(
        @Nullable File model) {
        return (BitmapRequestBuilder<TranscodeType>) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> centerCrop() {
        return (BitmapRequestBuilder<TranscodeType>) super.centerCrop();
    }

    /**
     * As with the model setters, the caller gets the superclass result back.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> listener(@Nullable
        com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        return (BitmapRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    /**
     * Merges the given options into this builder's own options. A BitmapRequestOptions instance
     * fits here because it extends RequestOptions.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> apply(@NonNull
        com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        return (BitmapRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        return (BitmapRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    /**
     * Re-typed so that a copy made to reuse a builder's settings stays a BitmapRequestBuilder.
     * Object.clone preserves the runtime class, so the cast matches the object it gets.
     */
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> clone() {
        return (BitmapRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (BitmapRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Chooses how the decoded image is scaled toward the target size before any transformation
     * runs.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        return (BitmapRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> error(@DrawableRes int resourceId) {
        return (BitmapRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> format(@NonNull DecodeFormat format) {
        return (BitmapRequestBuilder<TranscodeType>) super.format(format);
    }

    /**
     * Builds a new File builder from this builder's settings, then applies the options in the
     * superclass's static DOWNLOAD_ONLY_OPTIONS field. The File return type does not depend on TranscodeType.
     */
    @NonNull
    @CheckResult
    @Override
    protected BitmapRequestBuilder<File> getDownloadOnlyRequest() {
        return new BitmapRequestBuilder<>(File.class, this)
            .apply(com.bumptech.glide.RequestBuilder.DOWNLOAD_ONLY_OPTIONS);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (BitmapRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestBuilder<TranscodeType> optionalCenterInside() {
        return (BitmapRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    /**
     * Returns the superclass result, which may be a copy of this builder.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (BitmapRequestBuilder<TranscodeType>) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> optionalFitCenter() {
        return (BitmapRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * The key becomes part of the cache key. Changing it for the same model makes Glide load the
     * model again instead of reusing a cached result.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key option) {
        return (BitmapRequestBuilder<TranscodeType>) super.signature(option);
    }

    /**
     * Stores a typed option. The type parameter Y ties the value to its Option, so a value of the
     * wrong type fails at compile time.
     */
    @NonNull
    @CheckResult
    @Override
    public <Y> BitmapRequestBuilder<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<Y> option,
        @NonNull Y value) {
        return (BitmapRequestBuilder<TranscodeType>) super.set(option, value);
    }

    /**
     * Scales the requested size by a fraction: 0.5 on a 400x300 target loads at 200x150. The
     * annotation marks 0 to 1 as the accepted range.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (BitmapRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (BitmapRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (BitmapRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (BitmapRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> fitCenter() {
        return (BitmapRequestBuilder<TranscodeType>) super.fitCenter();
    }

    /**
     * Unlike centerCrop, the optional variants skip resource types that have no matching
     * transformation instead of failing the load.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (BitmapRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    /**
     * Returns the superclass result, which may be a copy of this builder.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> load(
        @Nullable String model) {
        return (BitmapRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * Fixes the target size in pixels, in place of the size the target view would report.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> override(int width, int height) {
        return (BitmapRequestBuilder<TranscodeType>) super.override(width, height);
    }
}
