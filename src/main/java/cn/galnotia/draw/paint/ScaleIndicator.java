/*
 * Card showing the canvas zoom percentage and rotation angle in a text child, formatted from a
 * string resource. It also declares the listener interface for move, rotate and scale gestures.
 * The text view is looked up after inflation, so updateIndicator must be called only after that.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.utils.ResourceHelper;

public class ScaleIndicator extends CardView {

    public interface ScaleChangeListener {//图片的旋转，平移，缩放的不同工具的监听

        void onMove(float xOffset, float yOffset);//平移的监听

        void onRotate(float degree, float centerX);//旋转的监听

        void onScale(float scale, float centerX);//缩放的监听
    }



    TextView indicatorTv;

    public ScaleIndicator(@NonNull Context context) {
        super(context);
    }

    public ScaleIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleIndicator(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicatorTv = findViewById(R.id.indicator_tv);
    }

    public void updateIndicator(float imgScale, float rotateAngle) {
        String formatter = ResourceHelper.getString(R.string.canvas_scale_and_rotate);
        // 将角度规整到 -180 到 180 之间
        if (Math.round(rotateAngle) >= 0) {
            // Rounds first, then folds into half-turns: 200 gives 200/180 = 1 (odd), so 20 − 180 =
            // −160; 370 gives 2 (even), so 10. Exactly 180 becomes −180.
            rotateAngle = (Math.round(rotateAngle) / 180) % 2 == 0 ? (Math.round(rotateAngle) % 180) : ((Math.round(rotateAngle) % 180) - 180);
        } else {
            // Java division truncates toward zero: −200 gives −1 (odd), so −20 + 180 = 160.
            // Exactly −180 becomes 180.
            rotateAngle = (Math.round(rotateAngle) / 180) % 2 == 0 ? (Math.round(rotateAngle) % 180) : (Math.round(rotateAngle) % 180) + 180;
        }

        // The scale is shown as a rounded percentage, so 1.234 shows as 123.
        indicatorTv.setText(String.format(formatter, Math.round(imgScale * 100), Math.round(rotateAngle)));
    }
}
