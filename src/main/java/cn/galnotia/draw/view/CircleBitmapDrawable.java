/*
 * Draws a bitmap clipped to a circle by filling a circle with a repeating bitmap shader, which
 * leaves everything outside the circle transparent. The constructor builds a single paint that
 * holds the shader, and alpha and color-filter changes are applied to that same paint.
 */
package cn.galnotia.draw.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {
    private int diameter;
    private Paint paint;
    private Bitmap bitmap;

    public CircleBitmapDrawable(Bitmap bitmap, int diameter) {
        this.bitmap = bitmap;
        BitmapShader bitmapShader = new BitmapShader(this.bitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(bitmapShader);
        this.diameter = diameter;
    }

    @Override
    public void draw(Canvas canvas) {
        // Integer division: a diameter of 101 gives center 50 and radius 50, so the circle is 100
        // pixels wide. The bounds are not read, so drawing always starts at the canvas origin.
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2,
                paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return diameter;
    }

    @Override
    public int getIntrinsicWidth() {
        return diameter;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners around the circle are left uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
