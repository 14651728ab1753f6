/*
 * Draws up to two right-aligned lines of white text with a black drop shadow in the bottom-right
 * corner of the view, with the author name on the lower line and the app name above it. Both
 * constructors set up the one shared paint through init. Each setter stores its string and asks
 * for a redraw. onDraw places the text from the view's size, its padding and a 12dp margin.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Text watermark over a shown picture: the app name with the author's name under it, in the
 * bottom-right corner. Callers set the view's alpha themselves.
 */
public class WaterMarkView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String appName;
    private String autherName;

    public WaterMarkView(Context context) {
        super(context);
        init();
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(Color.WHITE);
        // With right alignment, x is where each line ends, so both lines share one right edge
        // whatever their lengths.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        // The shadow's vertical offset equals its blur radius and its horizontal offset is 0, so
        // the shadow falls 1dp below the glyphs and none to the side.
        float shadow = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        textPaint.setShadowLayer(shadow, 0, shadow, Color.BLACK);
    }

    public void setAppName(String appName) {
        this.appName = appName;
        invalidate();
    }

    public void setAutherName(String autherName) {
        this.autherName = autherName;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        float x = getWidth() - getPaddingRight() - margin;
        // Taking the descent off the baseline keeps the lowest descenders on the margin line
        // instead of below it.
        float y = getHeight() - getPaddingBottom() - margin - textPaint.descent();
        float lineHeight = textPaint.getFontSpacing();
        // drawn from the bottom line up
        if (!TextUtils.isEmpty(autherName)) {
            canvas.drawText(autherName, x, y, textPaint);
            // y moves up only after a line is actually drawn, so with no author name the app name
            // takes the bottom line.
            y -= lineHeight;
        }
        if (!TextUtils.isEmpty(appName)) {
            canvas.drawText(appName, x, y, textPaint);
        }
    }
}
