/*
 * Runs on the adapter's handler and copies loaded preview pixels into the row's image view. It
 * reuses the current bitmap when its size already matches and otherwise allocates an ARGB_8888
 * one.
 */
package cn.galnotia.draw.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.galnotia.draw.R;

class LayerPreviewApplier implements Runnable {
    final LayerPreviewLoader loader;
    final int[] pixels;

    LayerPreviewApplier(LayerPreviewLoader layerPreviewLoader, int[] pixels) {
        this.loader = layerPreviewLoader;
        this.pixels = pixels;
    }

    public void run() {
        // Drops the result if the holder was rebound to another layer, or previews were turned
        // off, after loading.
        if (!loader.layer.getId().equals(loader.holder.rootView.getTag(R.id.tagsview)))
            return;
        if (!loader.adapter.previewEnabled)
            return;
        if (loader.width > 0 && loader.height > 0) {
            Bitmap bitmap;
            Drawable drawable =  loader.holder.layerImage.getDrawable();
            if (drawable instanceof BitmapDrawable && drawable.getIntrinsicWidth() == loader.width && drawable.getIntrinsicHeight() == loader.height)
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            else
                bitmap = Bitmap.createBitmap(loader.width, loader.height, Bitmap.Config.ARGB_8888);
            // The stride is width, so pixels must hold at least width times height entries.
            bitmap.setPixels(pixels, 0, loader.width, 0, 0, loader.width, loader.height);
            loader.holder.layerImage.setImageBitmap(bitmap);
        }
    }
}
