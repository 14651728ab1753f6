/*
 * Previews the current brush in one of two shapes. Normally it draws a filled circle whose
 * diameter equals the brush width, centred and outlined with a border ring. Once the brush would
 * overflow the view, it draws a filled rounded rectangle covering the whole view instead. Every
 * constructor calls init, which creates the drawing objects once, and the color and width setters
 * redraw only when the value actually changes.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.galnotia.draw.R;

import com.scwang.smartrefresh.layout.util.DensityUtil;

public class BrushFastSettingPreviewView extends View {

    private Paint paint;
    private int strokeColor;
    private int brushColor;
    private float brushWidth = 0;
    private boolean hasInit;
    private float round;
    private RectF rectF;
    /**
     * The hasInit guard keeps the paint, border color, corner radius and rectangle from being
     * recreated if init runs more than once.
     */
    private void init() {
        if (!hasInit) {
            hasInit = true;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(DensityUtil.dp2px(1));
            strokeColor = getResources().getColor(R.color.brush_fast_setting_border);
            round = DensityUtil.dp2px(8);
            rectF = new RectF();

        }

    }
    public BrushFastSettingPreviewView(Context context) {
        super(context);
        init();
    }

    public BrushFastSettingPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public BrushFastSettingPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BrushFastSettingPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The threshold is twice the half-diagonal, which is the full diagonal. For a 60 by 80
        // view it is 100, so widths of 100 or more draw the rounded square and smaller widths draw
        // a circle.
        if (brushWidth>=Math.sqrt(w/2*w/2+h/2*h/2)*2){
            //绘制方形
            paint.setColor(brushColor);
            paint.setStyle(Paint.Style.FILL);
            rectF.set(0,0,w,h);
            canvas.drawRoundRect(rectF,round,round,paint);
        }else {
            //绘制圆形
            paint.setColor(brushColor);
            paint.setStyle(Paint.Style.FILL);
            // Fill and stroke use the same radius, so the 1dp border ring straddles the edge of
            // the filled disc.
            canvas.drawCircle(w/2,h/2,brushWidth/2,paint);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(w/2,h/2,brushWidth/2,paint);
        }

    }

    public void setBrushColor(int brushColor) {
        if (this.brushColor != brushColor) {
            this.brushColor = brushColor;
            // postInvalidate lets these setters be called from threads other than the UI thread.
            postInvalidate();
        }
    }

    public void setBrushWidth(float brushWidth) {
        if (this.brushWidth!=brushWidth){
            this.brushWidth = brushWidth;
            postInvalidate();
        }
    }
}
