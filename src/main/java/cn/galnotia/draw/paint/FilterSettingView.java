/*
 * Builds a settings sheet at runtime from rows of checkboxes and seekbars, each added into
 * setting_layout and reporting through its own item listener. Each widget carries its item object
 * as a view tag, so one shared callback per widget type can find the right listener. Seekbars map
 * a float range onto integer progress using the item's scale; the label updates on every progress
 * change, but the item listener fires only when tracking stops. Rows given a paramsTag are
 * registered in viewHashMap so they can later be enabled, disabled, shown or hidden by key. Cancel
 * and confirm clicks are forwarded to a ButtonListener.
 */
package cn.galnotia.draw.paint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatCheckBox;

import cn.galnotia.draw.R;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.view.CustomSeekbar;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * setting_layout is only assigned in onFinishInflate, so rows can be added only to an instance
 * inflated from a layout containing that id.
 */
public class FilterSettingView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView textViewTitle;
    private ButtonListener listener;

    public interface ButtonListener {
        void onConfirm();

        void onCancel();
    }

    public interface BooleanListener {
        void onChecked(boolean isChecked);
    }

    public interface ProgressListener {
        void onValueChanged(float value);
    }

    private ViewGroup setting_layout;
    private NumberFormat numberFormat;

    /**
     * Setting a title also makes it visible. If the layout has no title view, both title methods
     * do nothing.
     */
    public void setTitle(String title) {
        if (textViewTitle != null) {
            textViewTitle.setText(title);
            textViewTitle.setVisibility(VISIBLE);
        }
    }

    public void setTitleVisibility(int visibility) {
        if (textViewTitle != null) {
            textViewTitle.setVisibility(visibility);
        }
    }

    /**
     * Describes one checkbox: its label, its initial checked state and a callback. paramsTag must
     * be set before the item is passed to addCheckBoxView, or it will not be registered.
     */
    public static class CheckBoxItem {
        public CheckBoxItem(boolean checked, String text, BooleanListener listener) {
            this.text = text;
            this.listener = listener;
            this.checked = checked;
        }

        public String text;
        public String paramsTag;
        public boolean checked;
        public BooleanListener listener;

        public void setParamsTag(String paramsTag) {
            this.paramsTag = paramsTag;
        }
    }

    /**
     * Places every given item side by side in one new horizontal row appended to the sheet. Each
     * checkbox is tagged with its item so onCheckedChanged can reach that item's listener.
     */
    public void addCheckBoxView(CheckBoxItem... checkBoxItems) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(HORIZONTAL);
        setting_layout.addView(ll);

        for (CheckBoxItem item : checkBoxItems) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) LayoutInflater.from(getContext()).inflate(R.layout.check_box_view, null);
            ll.addView(checkBox);

            LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal_half);
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal_half);
            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            checkBox.setLayoutParams(lp);

            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            checkBox.setTextColor(ThemeUtils.resolveContextAttribute(getContext(), R.attr.item_text_color).data);
            checkBox.setText(item.text);
            checkBox.setChecked(item.checked);
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(item);

            // A repeated paramsTag replaces the earlier view in the map, so later lookups reach
            // only the newest widget.
            if (item.paramsTag != null) {
                viewHashMap.put(item.paramsTag, checkBox);
            }
        }
    }


    /**
     * Describes one slider. Values are floats in [minValue, maxValue], and scale sets how many
     * progress steps make one unit. With min 0, max 1 and scale 100, the bar has 100 steps.
     */
    public static class SeekBarItem {
        public SeekBarItem(float value, float minValue, float maxValue, float scale, String title, ProgressListener listener) {
            this.maxValue = maxValue;
            this.title = title;
            this.progressListener = listener;
            this.value = value;
            this.scale = scale;
            this.minValue = minValue;
        }

        public float minValue;
        public float maxValue;
        public String title;
        public ProgressListener progressListener;
        public float value;
        public String paramsTag;
        public float scale;

        public void setParamsTag(String paramsTag) {
            this.paramsTag = paramsTag;
        }
    }


    @SuppressLint("SetTextI18n")
    public void addSeekbarView(SeekBarItem seekb) {
        View settingItem = LayoutInflater.from(getContext()).inflate(R.layout.filter_setting_item_layout, null);
        setting_layout.addView(settingItem);

        TextView title_tv = settingItem.findViewById(R.id.title_tv);
        TextView value_tv = settingItem.findViewById(R.id.value_tv);

        title_tv.setText(seekb.title);
        // NumberFormat here keeps at most two fraction digits, so a value of 0.333 is shown as
        // 0.33, with locale grouping and separators.
        value_tv.setText(numberFormat.format(seekb.value) + "");

        CustomSeekbar setting_seekbar = settingItem.findViewById(R.id.setting_seekbar);
        setting_seekbar.setMax((int) ((seekb.maxValue - seekb.minValue) * seekb.scale));
        // Progress is set before the change listener is attached, so the initial value does not
        // trigger onProgressChanged.
        setting_seekbar.setProgress((int) ((seekb.value - seekb.minValue) * seekb.scale));
        setting_seekbar.setOnSeekBarChangeListener(this);
        // The item goes in the default tag and the value label in a keyed tag, and the seekbar
        // callbacks read both back from there.
        setting_seekbar.getSeekBar().setTag(seekb);
        setting_seekbar.getSeekBar().setTag(R.id.setting_seekbar, value_tv);
        if (seekb.paramsTag != null) {
            viewHashMap.put(seekb.paramsTag, settingItem);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView textView = (TextView) seekBar.getTag(R.id.setting_seekbar);
        SeekBarItem item = (SeekBarItem) seekBar.getTag();
        if (textView != null) {
            if (item != null) {
                textView.setText((numberFormat.format(progress / item.scale + item.minValue) + ""));
            }
        }
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SeekBarItem item = (SeekBarItem) seekBar.getTag();
        if (item != null) {
            if (item.progressListener != null) {
                item.progressListener.onValueChanged(seekBar.getProgress() / item.scale + item.minValue);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckBoxItem item = (CheckBoxItem) buttonView.getTag();
        if (item != null) {
            if (item.listener != null) {
                item.listener.onChecked(isChecked);
            }

        }
    }

    public FilterSettingView(Context context) {
        super(context);
        init();
    }

    public FilterSettingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FilterSettingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by every constructor, so numberFormat exists before any row is added.
     */
    private void init() {
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setting_layout = findViewById(R.id.setting_layout);
        View cancle_tv = findViewById(R.id.cancle);
        View confirm_tv = findViewById(R.id.confirm);
        textViewTitle = findViewById(R.id.title);
        cancle_tv.setOnClickListener(this);
        confirm_tv.setOnClickListener(this);
    }


    /**
     * Clears both the views and the tag registry, so old paramsTag lookups cannot return detached
     * views.
     */
    public void removeSettingViews() {
        setting_layout.removeAllViews();
        viewHashMap.clear();
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancle:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
        }
    }

    private HashMap<String, View> viewHashMap = new HashMap<String, View>();


    /**
     * Enables or disables the whole row. For seekbar rows it also reaches the CustomSeekbar
     * inside. A checkbox has no such child, so only the box itself changes.
     */
    public void setEnableByParamsTag(String paramsTag, boolean enable) {
        View findView = findViewByParamsTag(paramsTag);
        if (findView != null) {
            findView.setEnabled(enable);
            View bar = findView.findViewById(R.id.setting_seekbar);
            if (bar instanceof CustomSeekbar) {
                ((CustomSeekbar) bar).setEnabled(enable);
            }
        }
    }

    public void setVisibilityByParamsTag(String paramsTag, boolean visibility) {
        View findView = findViewByParamsTag(paramsTag);
        if (findView != null) {
            // False uses GONE rather than INVISIBLE, so a hidden row takes no space in the sheet.
            findView.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * A null key returns null without touching the map, and an unknown key also yields null. Both
     * callers then skip the change.
     */
    private View findViewByParamsTag(String paramsTag) {
        if (paramsTag == null) {
            return null;
        }

        return viewHashMap.get(paramsTag);
    }

}
