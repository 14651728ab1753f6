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
import com.bumptech.glide.load.engine.OooOOO0;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;

/**
 * Re-declares the chained methods with BitmapRequestBuilder as the return type, so chains keep
 * this type and its TranscodeType. Each cast holds only while the superclass returns an instance
 * of this class.
 */
public class BitmapRequestBuilder<TranscodeType> extends com.bumptech.glide.OooOO0O<TranscodeType> implements Cloneable {


    /**
     * Package-private, so only code in this package can create builders. Takes its settings from
     * other while using transcodeClass as the transcode type.
     */
    BitmapRequestBuilder(@NonNull Class<TranscodeType> transcodeClass,
        @NonNull com.bumptech.glide.OooOO0O<?> other) {
        super(transcodeClass, other);
    }

    BitmapRequestBuilder(@NonNull com.bumptech.glide.OooO0OO_2 glide, @NonNull com.bumptech.glide.OooOOO0 requestManager,
        @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    /**
     * The superclass result is ignored and this same builder is returned, whatever the superclass
     * hands back.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> o0Oo0oo(
        @Nullable File model) {
        super.o0Oo0oo(model);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooO0Oo() {
        return (BitmapRequestBuilder<TranscodeType>) super.OooO0Oo();
    }

    /**
     * As with the model setters, the caller always gets this same builder back.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OoooooO(@Nullable
        com.bumptech.glide.request.OooOO0<TranscodeType> requestListener) {
        super.OoooooO(requestListener);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooO0O0(@NonNull
        com.bumptech.glide.request.OooO00o_2<?> requestOptions) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooO0O0(requestOptions);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooO0o(@NonNull Class<?> resourceClass) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooO0o(resourceClass);
    }

    /**
     * The cast relies on the superclass clone producing an object of this same runtime class.
     */
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> clone() {
        return (BitmapRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooO0oO(@NonNull OooOOO0 diskCacheStrategy) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooO0oO(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooO0oo(@NonNull DownsampleStrategy strategy) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooO0oo(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooO(@DrawableRes int resourceId) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooO(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooOO0O(@NonNull DecodeFormat format) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooOO0O(format);
    }

    /**
     * Builds a new File builder from this builder's settings, then applies the options in the
     * superclass's static Oooo0oo field. The File return type does not depend on TranscodeType.
     */
    @NonNull
    @CheckResult
    @Override
    protected BitmapRequestBuilder<File> o00ooo() {
        return new BitmapRequestBuilder<>(File.class, this)
            .OooO0O0(com.bumptech.glide.OooOO0O.Oooo0oo);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OoooOO0(@NonNull Priority priority) {
        return (BitmapRequestBuilder<TranscodeType>) super.OoooOO0(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public BitmapRequestBuilder<TranscodeType> Oooo() {
        return (BitmapRequestBuilder<TranscodeType>) super.Oooo();
    }

    /**
     * Returns this builder, not the superclass result.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> o0OO00O(@Nullable Object model) {
        super.o0OO00O(model);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OoooO00() {
        return (BitmapRequestBuilder<TranscodeType>) super.OoooO00();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OoooOoo(@NonNull com.bumptech.glide.load.OooO0OO_2 option) {
        return (BitmapRequestBuilder<TranscodeType>) super.OoooOoo(option);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> BitmapRequestBuilder<TranscodeType> OoooOoO(@NonNull com.bumptech.glide.load.OooO0o<Y> option,
        @NonNull Y value) {
        return (BitmapRequestBuilder<TranscodeType>) super.OoooOoO(option, value);
    }

    /**
     * sizeMultiplier must lie between 0 and 1 inclusive.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> Ooooo00(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (BitmapRequestBuilder<TranscodeType>) super.Ooooo00(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> Ooooo0o(boolean skipMemoryCache) {
        return (BitmapRequestBuilder<TranscodeType>) super.Ooooo0o(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> Oooooo(boolean isCacheable) {
        return (BitmapRequestBuilder<TranscodeType>) super.Oooooo(isCacheable);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooooO0(@NonNull com.bumptech.glide.load.OooOOO0<Bitmap> transformation) {
        return (BitmapRequestBuilder<TranscodeType>) super.OooooO0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OooOO0() {
        return (BitmapRequestBuilder<TranscodeType>) super.OooOO0();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> Oooo0oo() {
        return (BitmapRequestBuilder<TranscodeType>) super.Oooo0oo();
    }

    /**
     * Returns this builder, not the superclass result.
     */
    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> oo0o0Oo(
        @Nullable String model) {
        super.oo0o0Oo(model);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<TranscodeType> OoooO(int width, int height) {
        return (BitmapRequestBuilder<TranscodeType>) super.OoooO(width, height);
    }
}
