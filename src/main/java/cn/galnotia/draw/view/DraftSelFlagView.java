/*
 * Draws a rounded outline around the whole view in the theme's accent color, and only while the
 * view is selected. Each constructor calls init, which builds the paint, stroke width, corner
 * radius and reusable rectangle once. onDraw then reads the selected state on every pass, so
 * changing selection and redrawing is all it takes to show or hide the mark.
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
import cn.galnotia.draw.theme.ThemeUtils;

import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * 草稿选中标记
 */
public class DraftSelFlagView extends View {
    private Paint paint;
    /**
     * Corner radius of the outline in pixels, taken from 6 dp.
     */
    private float cornerSize;
    private float strokeSize;
    /**
     * Guard so the paint and sizes are built only once even if init is reached more than once.
     */
    private boolean hasInit;
    private RectF rect;

    public DraftSelFlagView(Context context) {
        super(context);
        init();
    }

    public DraftSelFlagView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraftSelFlagView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DraftSelFlagView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        if(hasInit)return;
        hasInit = true;
        // Holds the resolved accent color value from the theme, not a version number.
        int version = ThemeUtils.resolveContextAttribute(getContext(), R.attr.colorAccent).data;
        paint = new Paint();
        paint.setColor(version);
        paint.setAntiAlias(true);
        // Stroke width in pixels; it also sets how far the outline is inset from the view edges.
        strokeSize = DensityUtil.dp2px(2.0f);
        paint.setStrokeWidth(strokeSize);
        cornerSize = DensityUtil.dp2px(6.0f);
        rect = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Unselected views draw nothing beyond the base View drawing.
        if (isSelected()) {
            int w = getWidth();
            int h = getHeight();
            rect.set(w - cornerSize * 2, strokeSize / 2, w - strokeSize / 2, cornerSize * 2);
            paint.setStyle(Paint.Style.STROKE);
            // Insets by half the stroke because a stroke is centered on its path; with a 4 px
            // stroke on a 100 x 60 view the rectangle is 2,2 to 98,58, so the full line stays
            // inside the bounds.
            rect.set(strokeSize / 2, strokeSize / 2, w - strokeSize / 2, h - strokeSize / 2);
            canvas.drawRoundRect(rect, cornerSize, cornerSize, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
