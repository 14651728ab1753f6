/*
 * Glide transformation that center-crops an image to the requested size and then redraws it with
 * rounded corners. The radius is given in dp and converted to pixels once, at construction.
 */
package cn.galnotia.draw.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import cn.galnotia.draw.utils.DimenUtils;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.security.MessageDigest;

public class RoundedCornerTransform extends CenterCrop {

    private float cornerRadius = 0f;

    public RoundedCornerTransform(int radiusDp) {
        cornerRadius = DimenUtils.dpToPx(radiusDp);
    }

    /**
     * Paints the source through a BitmapShader into a same-sized ARGB_8888 bitmap, taken from the
     * pool when one is available. Only a rounded rectangle is filled, so the corners are left
     * unpainted.
     */
    private Bitmap roundBitmap(BitmapPool pool, Bitmap source) {
        if (source == null)
            return null;

        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The radius is rounded for the key, so 7.6 px and 8.4 px both give 8 and share cached
        // results.
        String id = RoundedCornerTransform.class.getName() + Math.round(cornerRadius);
        messageDigest.update(id.getBytes());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, Bitmap source, int width, int height) {
        Bitmap cropped = super.transform(pool, source, width, height);
        return roundBitmap(pool, cropped);
    }

    /**
     * Every instance equals every other and shares one hash code, whatever its radius.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornerTransform;
    }

    @Override
    public int hashCode() {
        return RoundedCornerTransform.class.getName().hashCode();
    }
}
