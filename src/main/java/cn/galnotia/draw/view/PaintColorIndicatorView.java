/*
 * Draws a colour swatch: a thick ring in the current colour, framed by two thin outline circles,
 * with a small crosshair at the centre. One shared Paint is reconfigured before each shape.
 * setColor stores the colour and asks for a redraw.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import cn.galnotia.draw.utils.DimenUtils;

public class PaintColorIndicatorView extends View {


    Paint paint;

    int color = Color.RED;


    public PaintColorIndicatorView(Context context) {
        super(context);
        init();
    }

    public PaintColorIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintColorIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public int getColor() {
        return color;
    }

    /**
     * Only dither, anti-aliasing, stroke style, round join and round cap last beyond this method.
     * onDraw replaces the yellow colour and the 32dp width before anything is drawn.
     */
    public void init() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.YELLOW);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DimenUtils.dpToPx(32));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w2 = DimenUtils.dpToPx(2);//黑色线张宽
        int w32 = DimenUtils.dpToPx(32);//颜色圈宽度
        int w31 = DimenUtils.dpToPx(2);
        // Sizes come from the measured width only. If 2dp is 4px and 32dp is 64px, a 200px-wide
        // view gives an outer outline radius of 100 - 2 - 4 = 94.
        float radius = (getMeasuredWidth() / 2f) - w2 / 2f - DimenUtils.dpToPx(2);

        // The ring is widened by half of each outline width so that it overlaps both outlines. In
        // the example it is 68px wide at radius 60, so it spans 26 to 94, beneath outlines that
        // span 92 to 96 and 24 to 28; no gap shows between them.
        paint.setStrokeWidth(w32 + w2 / 2f + w31 / 2f);
        paint.setColor(color);
        canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, radius - w32 / 2f - w2 / 2f, paint);


        // Both outlines and the crosshair use the contrast colour chosen here: white when
        // isBlackColor reports the fill as black, black otherwise.
        if (isBlackColor(color)) {
            paint.setColor(Color.WHITE);
        } else paint.setColor(Color.BLACK);
        paint.setStrokeWidth(w2);
        canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, radius, paint);

        paint.setStrokeWidth(w31);
        canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, radius - w2 / 2f - w32 - w31 / 2f, paint);


        // The crosshair covers the middle eighth of each axis, for example 87.5 to 112.5 on a
        // 200px view.
        canvas.drawLine(getMeasuredWidth() * 7 / 16f, getMeasuredHeight() / 2f, getMeasuredWidth() * 9 / 16f, getMeasuredHeight() / 2f, paint);
        canvas.drawLine(getMeasuredWidth() / 2f, getMeasuredHeight() * 7 / 16f, getMeasuredWidth() / 2f, getMeasuredHeight() * 9 / 16f, paint);


        super.onDraw(canvas);
    }

    private boolean isBlackColor(int color) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    }

    /**
     * invalidate schedules onDraw, which reads this field, so the new colour shows on the next
     * frame.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);

        invalidate();
    }


}
