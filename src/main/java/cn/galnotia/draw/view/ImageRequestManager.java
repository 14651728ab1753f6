/*
 * A Glide request manager whose builders and default options use the project's
 * BitmapRequestBuilder and BitmapRequestOptions types. The overridden as() creates the builders.
 * The covariant asDrawable, asBitmap, asGif and load overrides only cast whatever the base class
 * returns after it routes through as().
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions request) {
        // Options that are already BitmapRequestOptions are stored unchanged. Any other options
        // are applied onto a fresh BitmapRequestOptions, so the stored options always have the
        // subclass type.
        if (request instanceof BitmapRequestOptions) {
            super.setRequestOptions(request);
        } else {
            super.setRequestOptions(new BitmapRequestOptions().apply(request));
        }
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> BitmapRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Glide's base asDrawable, asBitmap and asGif get their builders from as(). This override
        // is therefore what makes the casts below succeed.
        return new BitmapRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<Drawable> asDrawable() {
        return (BitmapRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<Bitmap> asBitmap() {
        return (BitmapRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<GifDrawable> asGif() {
        return (BitmapRequestBuilder<GifDrawable>) super.asGif();
    }

    @NonNull
    @CheckResult
    @Override
    public BitmapRequestBuilder<Drawable> load(@Nullable String string) {
        // The base load(String) goes through asDrawable(), so the builder it returns is the
        // BitmapRequestBuilder made by as().
        return (BitmapRequestBuilder<Drawable>) super.load(string);
    }
}
