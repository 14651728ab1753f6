/*
 * Paints a bitmap into a rounded rectangle by setting it as the shader of an anti-aliased Paint
 * and drawing a round rect over the stored bounds. The constructor fixes the intrinsic size and
 * the corner radius; the bounds come from setBounds.
 */
package cn.galnotia.draw.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 圆角Bitmap
 */
public class RoundedBitmapDrawable extends Drawable {
    private Paint paint;

    private int cornerRadius;
    private RectF bounds;
    private Bitmap bitmap;

    private int intrinsicWidth;
    private int intrinsicHeight;

    public RoundedBitmapDrawable(Bitmap bitmap,int w,int h, int cornerRadiusPx) {
        this.bitmap = bitmap;
        // REPEAT tiling is anchored at the canvas origin. With bounds 0,0,150,150 and a 100x100
        // bitmap, the bitmap repeats across the last 50px instead of being scaled to fit.
        final BitmapShader shader = new BitmapShader(this.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(shader);
        intrinsicWidth =w;
        intrinsicHeight =h;
        cornerRadius = cornerRadiusPx;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // bounds stays null until setBounds runs, so setBounds must be called before the first
        // draw.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

    }



    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }


    /**
     * Reported as translucent because the area outside the rounded corners stays transparent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    /**
     * Stores the rectangle as a RectF for draw, in the pixel values given.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds = new RectF(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
