/*
 * Image view that, when selected, draws a fixed corner bitmap over the normal image, aligned to
 * the view's top-right edge. The bitmap is decoded once per instance from a drawable resource and
 * reused on every draw pass.
 */
package cn.galnotia.draw.view.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import cn.galnotia.draw.R;

public class CheckImageView extends AppCompatImageView {

    private Paint paint = new Paint();
    /**
     * Decoded during field initialization, which runs after the superclass constructor has
     * finished, so getResources already works here; each instance holds its own bitmap.
     */
    private Bitmap rightConfirm = BitmapFactory.decodeResource(getResources(), R.drawable.rate_bg_corner);

    public CheckImageView(Context context) {
        this(context, null);
    }

    public CheckImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CheckImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // Right-aligns the bitmap at the top: a 200 px wide view with a 40 px wide bitmap
            // draws it at x = 160, y = 0.
            int left = getWidth() - rightConfirm.getWidth();
            canvas.drawBitmap(rightConfirm, left, 0, paint);
        }
    }
}
