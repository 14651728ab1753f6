package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import cn.galnotia.draw.R;
import cn.galnotia.draw.theme.ThemeUtils;

/**
 * One setting row: title, seek bar (a CustomSeekbar) and the current value.
 * The bar holds an int progress; the value is min + progress * step. Listeners get the value.
 */
public class BrushSettingView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public enum SettingType {
        // value with as many decimals as the step has
        FLOAT,
        // share of the range, "n%"
        PERCENT,
        // value with two decimals
        DECIMAL,
        // whole number (pixels)
        SIZE
    }

    public interface OnProgressChangeListener {
        // a finger went down on the bar
        void onSeekBarTouchStart(BrushSettingView view);

        // the bar moved, by the user or by a set call
        void onSeekBarMoved(boolean fromUser, float value);

        // a value to apply: every change by the user, and set calls when setupInfo asked for it
        void onSeekBarProgress(BrushSettingView view, float value);

        // the finger went up
        void onSeekBarRelease(BrushSettingView view, float value);
    }

    public interface OnSeekBarEventListener {
        // isTouch: a finger is on the bar; isMove: it has moved the bar since it went down
        void onSeekBarTouchState(BrushSettingView view, boolean isTouch, boolean isMove);
    }

    private TextView titleView;
    private TextView valueView;
    private CustomSeekbar seekbar;

    private float min;
    private float max = 100;
    private float step = 1;
    private SettingType type = SettingType.FLOAT;
    private boolean notifyOnSet;
    private boolean touching;
    private boolean moved;

    private OnProgressChangeListener listener;
    private OnSeekBarEventListener eventListener;

    public BrushSettingView(Context context) {
        super(context);
        init(context);
    }

    public BrushSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_brush_setting, this, true);
        titleView = findViewById(R.id.title_tv);
        valueView = findViewById(R.id.value_tv);
        seekbar = findViewById(R.id.setting_seekbar);
        int textColor = ThemeUtils.resolveContextAttribute(context, R.attr.item_text_color).data;
        titleView.setTextColor(textColor);
        valueView.setTextColor(textColor);
        seekbar.setMax(100);
        seekbar.setOnSeekBarChangeListener(this);
        updateValueText();
    }

    public void setupInfo(Drawable icon, String title, float min, float max, int progress, SettingType type,
                          float step, OnProgressChangeListener listener) {
        setupInfo(icon, title, min, max, progress, type, step, listener, false);
    }

    /**
     * @param progress    the bar's starting position (set without notifying)
     * @param notifyOnSet true: setProgressValue/setProgressFromBrushValue also call onSeekBarProgress
     */
    public void setupInfo(Drawable icon, String title, float min, float max, int progress, SettingType type,
                          float step, OnProgressChangeListener listener, boolean notifyOnSet) {
        this.listener = null;
        this.min = min;
        this.max = max;
        this.step = step > 0 ? step : 1;
        this.type = type;
        this.notifyOnSet = notifyOnSet;
        titleView.setText(title);
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        seekbar.setMax(Math.max(1, Math.round((max - min) / this.step)));
        seekbar.setProgress(clampProgress(progress));
        updateValueText();
        this.listener = listener;
    }

    /**
     * New ends of the range. The bar keeps its number of steps, so the step follows the range.
     */
    public void setMinMaxValue(float min, float max) {
        this.min = min;
        this.max = max;
        this.step = (max - min) / seekbar.getMax();
        if (this.step <= 0) {
            this.step = 1;
        }
        updateValueText();
    }

    public void setProgressValue(int progress) {
        setProgressInternal(clampProgress(progress));
    }

    public void setProgressFromBrushValue(float value) {
        setProgressInternal(clampProgress(Math.round((value - min) / step)));
    }

    public float getValue() {
        return min + seekbar.getProgress() * step;
    }

    public void setEventListner(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setEventViewListner(OnSeekBarEventListener listener) {
        this.eventListener = listener;
    }

    public void setValueTextColor(int color) {
        valueView.setTextColor(color);
    }

    public void setProgressBarEnable(boolean enable) {
        seekbar.setEnabled(enable);
        valueView.setAlpha(enable ? 1f : 0.4f);
    }

    private void setProgressInternal(int progress) {
        if (seekbar.getProgress() != progress) {
            // onProgressChanged (fromUser false) follows
            seekbar.setProgress(progress);
        } else {
            updateValueText();
        }
    }

    private int clampProgress(int progress) {
        return Math.max(0, Math.min(progress, seekbar.getMax()));
    }

    private void updateValueText() {
        valueView.setText(formatValue());
    }

    private String formatValue() {
        float value = getValue();
        switch (type) {
            case PERCENT:
                return Math.round(seekbar.getProgress() * 100f / seekbar.getMax()) + "%";
            case SIZE:
                return String.valueOf(Math.round(value));
            case DECIMAL:
                return String.format(Locale.US, "%.2f", value);
            case FLOAT:
            default:
                int decimals = 0;
                float s = step;
                while (decimals < 4 && Math.abs(s - Math.round(s)) > 1e-4f) {
                    s *= 10;
                    decimals++;
                }
                return String.format(Locale.US, "%." + decimals + "f", value);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateValueText();
        float value = getValue();
        if (fromUser && touching && !moved) {
            moved = true;
            if (eventListener != null) {
                eventListener.onSeekBarTouchState(this, true, true);
            }
        }
        if (listener != null) {
            listener.onSeekBarMoved(fromUser, value);
        }
        if (listener != null && (fromUser || notifyOnSet)) {
            listener.onSeekBarProgress(this, value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
        moved = false;
        if (eventListener != null) {
            eventListener.onSeekBarTouchState(this, true, false);
        }
        if (listener != null) {
            listener.onSeekBarTouchStart(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        touching = false;
        if (eventListener != null) {
            eventListener.onSeekBarTouchState(this, false, moved);
        }
        if (listener != null) {
            listener.onSeekBarRelease(this, getValue());
        }
    }
}
