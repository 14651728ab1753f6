/*
 * Dialog fragment that lets the user choose a canvas size, either by typing width, height and ppi
 * (in pixels, or in a metric unit converted through 25.4 mm per inch) or by tapping a ready-made
 * aspect-ratio template. It reports the choice through SizeListener and saves it to preferences.
 * onCreateView sets the limits and screen size, then calls initViews (fields, presets),
 * bindListeners (text watchers) and initTemplates in that order, because the watchers and the
 * preset lookup use views and presets that initViews creates. Edits recolour the fields against
 * their ranges and recompute how many layers fit into a quarter of device memory.
 */
package cn.galnotia.draw.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.AppPreferences;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;

import com.scwang.smartrefresh.layout.util.DensityUtil;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CanvasRateView extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Pixel bounds for either side, copied from PaintView's canvas limits in onCreateView; they
     * gate validation, the layer estimate and the template filter.
     */
    private int minPixels;
    private int maxPixels;
    // 最小ppi
    private int minDpi = 10;
    // 最大ppi
    private int maxDpi = 600;
	/**
	 * Screen size captured in onCreateView; used for the screen template and as the lower bound of
	 * the template base width.
	 */
	private int pingmuWidth, pingmuHeight;
    private Activity activity;
    private ImageView sizeHelp;
    private int boldTextColor, errorColor, normalTextColor;
    private RecyclerView sizeTempletList;
    private EditText widthEdit, heightEdit, dpiEdit;
    private ArrayList<Preset> presets;
    private TextView maxLayerText, presetText, titleView;
    /**
     * True only if a listener was set before onCreateView ran, so setListener must come before the
     * view is created for the picture-template button to do anything.
     */
    private boolean pictureTempletEnabled;
    private View presetLayout, sureButton, widthLayout, heightLayout, widthUnit, dpiLayout, canvasTempletPicture, sizeSettingLayout, sizeTempletLayout, canvasTempletView;
    private SizeListener listener;
    /**
     * minCm and maxCm start at 0 and are only filled by updateSizeHint as pixels / dpi * 25.4, so
     * they hold millimetres rounded to one decimal. Metric validation depends on updateSizeHint
     * having run with a parseable ppi.
     */
    private float minCm, maxCm, mmPerInch = 25.4F;
    private Spinner unitSpinner;
    private TextView sizeLimits;
    /**
     * Fallback width and height for the saved-size preferences, set to the screen size before
     * initViews reads them.
     */
    private int savedWidth, savedHeight;
    /**
     * True while the spinner is on its first entry (pixels); false for the metric entry. Parsing,
     * digit limits and conversions all branch on it.
     */
    private boolean pixelUnit = true;
    /**
     * US locale keeps '.' as the decimal separator, so formatted strings parse back with
     * Float.valueOf. onCreateView limits it to one fraction digit and no grouping before any use.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Returns a quarter of the device's total RAM as the byte budget for layers. For example, 8
     * GiB (8589934592 bytes) gives 2147483648.
     */
    public static long getMemoryBudget(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(StringDecoder.decode(""));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        double d = memoryInfo.totalMem;
        Double.isNaN(d);
        return (long) (d * 0.25);
    }

    /**
     * Called from afterTextChanged. It cuts the Editable to maxLen characters and writes it back
     * with the cursor at the end. It only acts in pixel mode, so decimal metric input is never
     * shortened.
     */
    private void truncateText(EditText target, Editable editable, int maxLen) {
        if (!pixelUnit) {
            return;
        }
        if (editable.length() > maxLen) {
            editable.delete(maxLen, editable.length());
            target.setText(editable);
            target.setSelection(editable.length());
        }
    }

    /**
     * Kept as fields so onUnitChanged can detach them while it rewrites both fields in the new
     * unit.
     */
    private TextWatcher widthWatcher, heightWatcher;

    /**
     * Must run after initViews, because it registers on views found there, and updatePresetText
     * here iterates the presets list that initViews builds.
     */
    private void bindListeners() {
        sureButton.setOnClickListener(this);
        widthWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Four characters allow at most 9999 pixels in pixel mode; in metric mode
                // limitText does nothing.
                limitText(widthEdit, s, 4);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field skips validation and the layer update but still refreshes the
                // preset label. Values outside the pixel or metric range do not refresh the layer
                // count; validateInput then colours them as errors.
                if (!TextUtils.isEmpty(editable.toString())) {
                    truncateText(widthEdit, editable, 4);
                    try {
                        String str = editable.toString();
                        if (pixelUnit) {
                            int widthPx = Integer.valueOf(str);
                            if (widthPx >= minPixels && widthPx <= maxPixels) {
                                updateMaxLayer();
                            }
                        } else {
                            float cmValue = Float.valueOf(str);
                            if (cmValue >= minCm && cmValue <= maxCm) {
                                updateMaxLayer();
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    // Recolours the field every time its text changes, whether or not the value
                    // was in range.
                    validateInput(widthEdit, false);
                }
                updatePresetText();
            }
        };

        // Mirror of widthWatcher for the height field, with the same limits and the same order of
        // steps.
        heightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                limitText(heightEdit, s, 4);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editable.toString())) {
                    truncateText(heightEdit, editable, 4);
                    try {
                        String str = editable.toString();
                        if (pixelUnit) {
                            int heightPx = Integer.valueOf(str);
                            if (heightPx >= minPixels && heightPx <= maxPixels) {
                                updateMaxLayer();
                            }
                        } else {
                            float cmValue = Float.valueOf(str);
                            if (cmValue >= minCm && cmValue <= maxCm) {
                                updateMaxLayer();
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    validateInput(heightEdit, false);
                }
                updatePresetText();
            }
        };

        widthEdit.addTextChangedListener(widthWatcher);
        heightEdit.addTextChangedListener(heightWatcher);

        // The ppi watcher also rebuilds the metric bounds through updateSizeHint. Width and height
        // are then re-validated, because a new ppi shifts minCm and maxCm and can change whether
        // the same millimetre values are in range.
        TextWatcher dpiWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Three characters cap the ppi at 999. The cut depends on pixelUnit, so it only
                // applies while pixel units are selected.
                limitText(dpiEdit, s, 3);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editable.toString())) {
                    truncateText(dpiEdit, editable, 3);
                    try {
                        int dpi = Integer.valueOf(editable.toString());
                        if (dpi >= minDpi && dpi <= maxDpi) {
                            updateMaxLayer();
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    updateSizeHint();
                    validateInput(dpiEdit, true);
                    validateInput(widthEdit, false);
                    validateInput(heightEdit, false);
                }
                updatePresetText();
            }
        };

        dpiEdit.addTextChangedListener(dpiWatcher);
        widthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Recolors the field according to its allowed range
                validateInput(widthEdit, false);
            }
        });

        heightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Recolors the field according to its allowed range
                validateInput(heightEdit, false);
            }
        });

        sizeHelp.setOnClickListener(this);
        canvasTempletView.setOnClickListener(this);
        canvasTempletPicture.setOnClickListener(this);

        updatePresetText();
    }

    /**
     * Recomputes minCm and maxCm from the pixel limits and the current ppi, then shows the limits
     * in the active unit. Example: at 300 ppi, 3000 px gives 3000 / 300 * 25.4 = 254 mm. The
     * values go through numberFormat first, so the stored bounds match what the label shows to one
     * decimal place.
     */
    private void updateSizeHint() {
        String dpiStr = dpiEdit.getText().toString();
        if (dpiStr.isEmpty()) {
            return;
        }
        try {
            int dpi = Integer.valueOf(dpiStr);
            String minCmStr = numberFormat.format(minPixels * 1.0F / dpi * mmPerInch);
            String maxCmStr = numberFormat.format(maxPixels * 1.0F / dpi * mmPerInch);
            minCm = Float.valueOf(minCmStr);
            maxCm = Float.valueOf(maxCmStr);
            if (pixelUnit) {
                sizeLimits.setText(String.format(getString(R.string.size_str), minPixels, maxPixels));
            } else {
                sizeLimits.setText(String.format(getString(R.string.cm_size_str), minCmStr, maxCmStr));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Shows the name of a preset when the metric width, height and ppi exactly equal one of its
     * entries; otherwise, or in pixel mode, it shows the generic preset label. Float equality with
     * whole millimetres means "210" or "210.0" matches a 210 mm preset, but "210.1" does not.
     */
    private void updatePresetText() {
        String widthStr = widthEdit.getText().toString();
        String heightStr = heightEdit.getText().toString();
        String dpiStr = dpiEdit.getText().toString();
        if (!widthStr.isEmpty() && !heightStr.isEmpty() && !dpiStr.isEmpty() && !pixelUnit) {
            try {
                float widthMm = Float.valueOf(widthStr);
                float heightMm = Float.valueOf(heightStr);
                int dpi = Integer.valueOf(dpiStr);
                for (Preset preset : presets) {
                    if (preset.dpi == dpi && preset.heightMm == heightMm && preset.widthMm == widthMm) {
                        presetText.setText(String.format(getString(R.string.preset_str), preset.name, preset.widthMm, preset.heightMm, preset.dpi));
                        return;
                    }
                }
                presetText.setText(getString(R.string.preset_size));
            } catch (NumberFormatException ignored) {
            }
        } else {
            presetText.setText(getString(R.string.preset_size));
        }
    }

    /**
     * Returns the number of extra layers that fit, or 0 when a field is empty, unparseable or
     * outside the pixel range. It only updates maxLayerText when both sides are valid, so an
     * invalid entry leaves the previous number on screen. In metric mode the sides are first
     * converted to pixels, so the range check is always in pixels.
     */
    private int updateMaxLayer() {
        String widthStr = widthEdit.getText().toString();
        String heightStr = heightEdit.getText().toString();
        if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
            int maxLayerCount;
            if (pixelUnit) {
                try {
                    int widthPx = Integer.valueOf(widthStr);
                    int heightPx = Integer.valueOf(heightStr);
                    if (widthPx >= minPixels && widthPx <= maxPixels) {
                        if (heightPx >= minPixels && heightPx <= maxPixels) {
                            // A negative estimate, which happens when the canvas nearly fills the
                            // budget, is clamped to 0 and shown in the error colour below.
                            maxLayerCount = Math.max(calcMaxLayer(activity, widthPx, heightPx), 0);
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            } else {
                SizeResult result = computeSize(true);
                if (result.errorCode == 0) {
                    int widthPx = result.widthPx;
                    if (widthPx >= minPixels) {
                        if (widthPx > maxPixels) {
                            return 0;
                        }
                        int heightPx = result.heightPx;
                        if (heightPx >= minPixels && heightPx <= maxPixels) {
                            maxLayerCount = Math.max(calcMaxLayer(activity, widthPx, heightPx), 0);
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
            maxLayerText.setText("" + maxLayerCount);
            if (maxLayerCount == 0) {
                maxLayerText.setTextColor(errorColor);
            } else {
                maxLayerText.setTextColor(normalTextColor);
            }
            return maxLayerCount;
        } else {
            return 0;
        }
    }
    /*
    ((memory - init_layer_number*width*height*4) / (width*height*4)) >= layer_number
     */

    public static int calcMaxLayer(Context context, int widthPx, int heightPx) {
        // Divides the memory budget by 4 bytes per pixel for one layer, then subtracts the layers
        // PaintView creates at start. Example: a 2147483648-byte budget with 1080 x 1920 (8294400
        // bytes per layer) gives 258 before that subtraction.
        long memory = getMemoryBudget(context);
        return (int) (memory / (widthPx * heightPx * 4) - PaintView.INIT_LAYER_NUM);
    }

    /**
     * Returns true and uses the bold colour only when the text parses and lies within the range
     * for its kind (ppi, pixels or millimetres). Empty text returns false without a colour change;
     * bad or out-of-range text turns the error colour.
     */
    private boolean validateInput(EditText editText, boolean isDpi) {
        float min, max, value;
        String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            if (isDpi) {
                min = minDpi;
                max = maxDpi;
                // ppi and pixel values are parsed as integers, so a decimal such as "300.5" counts
                // as invalid here.
                value = Integer.valueOf(text);
            } else if (pixelUnit) {
                min = minPixels;
                max = maxPixels;
                value = Integer.valueOf(text);
            } else {
                min = minCm;
                max = maxCm;
                value = Float.valueOf(text);
            }

            if (value < min || value > max) {
                editText.setTextColor(errorColor);
                return false;
            }
        } catch (NumberFormatException e) {
            editText.setTextColor(errorColor);
            return false;
        }
        editText.setTextColor(boldTextColor);
        return true;
    }

    /**
     * Builds the template list from a base width of max(screen width, 1080). For 1080 the heights
     * are 1920 (9:16), 1440 (3:4), 1080 (1:1), 810 (4:3) and 607 (16:9, the cast truncates 607.5).
     * A screen-size entry and a fixed 1080 x 4320 entry follow. Any template with a side above
     * maxPixels is dropped.
     */
    private void initTemplates() {
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        sizeTempletList.setLayoutManager(lm);
        sizeTempletList.setItemAnimator(null);
        sizeTempletList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(activity).color(ThemeUtils.resolveContextAttribute(activity, R.attr.all_line_gray).data).sizeResId(R.dimen.divider).build());
        ArrayList<SizeTemplate> templates = new ArrayList();
        int baseWidth = Math.max(pingmuWidth, 1080);
        int height916 = (int) (baseWidth / 9F * 16F);
        templates.add(new SizeTemplate(StringDecoder.decode(""), baseWidth, height916, calcMaxLayer(activity, baseWidth, height916)));
        int height34 = (int) (baseWidth / 3f * 4f);
        templates.add(new SizeTemplate(StringDecoder.decode(""), baseWidth, height34, calcMaxLayer(activity, baseWidth, height34)));
        int height11 = (int) (baseWidth / 1f * 1f);
        templates.add(new SizeTemplate(StringDecoder.decode(""), baseWidth, height11, calcMaxLayer(activity, baseWidth, height11)));
        int height43 = (int) (baseWidth / 4f * 3f);
        templates.add(new SizeTemplate(StringDecoder.decode(""), baseWidth, height43, calcMaxLayer(activity, baseWidth, height43)));
        int height169 = (int) (baseWidth / 16F * 9F);
        templates.add(new SizeTemplate(StringDecoder.decode(""), baseWidth, height169, calcMaxLayer(activity, baseWidth, height169)));
        // Uses the raw screen size, not the base width, so on screens narrower than 1080 this
        // entry is smaller than the others.
        templates.add(new SizeTemplate(activity.getString(R.string.pingmu), pingmuWidth, pingmuHeight, calcMaxLayer(activity, pingmuWidth, pingmuHeight)));
        templates.add(new SizeTemplate(activity.getString(R.string.tiaoman), 1080, 4320, calcMaxLayer(activity, 1080, 4320)));
        ArrayList<SizeTemplate> filteredTemplates = new ArrayList();
        for (SizeTemplate template : templates) {
            if (template.width <= maxPixels && template.height <= maxPixels) {
                filteredTemplates.add(template);
            }
        }
        TemplateAdapter adapter = new TemplateAdapter(activity, filteredTemplates, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter puts each SizeTemplate on its row as the tag, so this one shared
                // listener can tell which row was tapped.
                SizeTemplate template = (SizeTemplate) v.getTag();
                // Recomputed at tap time rather than reusing template.layerCount. The template is
                // only accepted when at least one layer fits.
                int layerCount = calcMaxLayer(activity, template.width, template.height);
                if (layerCount > 0) {
                    int dpi = 300;
                    listener.onSizeSelected(template.width, template.height, dpi);
                    // Templates always save pixel unit type 1 at 300 ppi, so the dialog reopens in
                    // pixel mode with these sizes.
                    saveSettings(template.width, template.height, dpi, 1);
                    dismiss();
                } else {
                    ToastHelper.showToast(R.string.cant_create_draft_no_enough_memory, ToastHelper.ToastType.ERROR);
                }
            }
        });
        sizeTempletList.setAdapter(adapter);
    }

    /**
     * Fills the fields from preferences before any watcher is attached, so these setText calls
     * trigger no validation. The presets list is built last, which is why bindListeners must come
     * after this method.
     */
    private void initViews(View view) {
        // 保存的ppi
        int savedDpi = AppPreferences.getInt(StringDecoder.decode(""), 300);
        // 保存的单位
        int unitType = AppPreferences.getInt(StringDecoder.decode(""), 1);
        // 保存的画布宽度
        float savedCmWidth = AppPreferences.getFloat(StringDecoder.decode(""), savedWidth);
        // 保存的画布高度
        float savedCmHeight = AppPreferences.getFloat(StringDecoder.decode(""), savedHeight);

        // Unit type 1 means pixels; any other saved value selects the metric mode.
        pixelUnit = unitType == 1;
        // 正常颜色
        normalTextColor = ThemeUtils.resolveContextAttribute(activity, R.attr.normal_text_color).data;
        // 粗体颜色
        boldTextColor = ThemeUtils.resolveContextAttribute(activity, R.attr.bold_text_color).data;
        // 出错颜色
        errorColor = getResources().getColor(R.color.orangered);
        // 确定按钮
        sureButton = view.findViewById(R.id.sure_btn);
        sureButton.setBackgroundDrawable(DrawableFactory.createAccentRoundSelector(
                activity, DensityUtil.dp2px(8.0F)));
        // 宽度输入框
        widthEdit = view.findViewById(R.id.width_textinput);
        widthEdit.setInputType(pixelUnit ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The saved size is stored as a float in both modes: truncated to an int for pixels, or
        // formatted to one decimal for the metric unit.
        String widthValue = unitType == 1 ? ("" + (int) savedCmWidth) : numberFormat.format(savedCmWidth);
        widthEdit.setText(widthValue);
        widthEdit.setSelection(widthValue.length());
        // 高度输入框
        heightEdit = view.findViewById(R.id.height_textinput);
        heightEdit.setInputType(pixelUnit ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        String heightValue = (unitType == 1 ? (int) savedCmHeight : numberFormat.format(savedCmHeight)) + "";
        heightEdit.setText(heightValue);
        heightEdit.setSelection(heightValue.length());

        dpiEdit = view.findViewById(R.id.dpi_textinput);
        dpiEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        String dpiValue = savedDpi + "";
        dpiEdit.setText(dpiValue);
        dpiEdit.setSelection(dpiValue.length());

        maxLayerText = view.findViewById(R.id.max_layer_tv);
        // Runs before updateSizeHint, which is safe because the layer estimate converts through
        // computeSize and does not read minCm or maxCm.
        updateMaxLayer();
        sizeSettingLayout = view.findViewById(R.id.size_setting_layout);
        sizeHelp = view.findViewById(R.id.size_help);

        sizeTempletLayout = view.findViewById(R.id.size_templet_layout);
        titleView = view.findViewById(R.id.titleView);
        canvasTempletView = view.findViewById(R.id.canvas_templet_view);
        sizeTempletList = view.findViewById(R.id.size_templet_rv);

        canvasTempletPicture = view.findViewById(R.id.canvas_templet_tupian);

        presetLayout = view.findViewById(R.id.preset_layout);
        int layoutRadius = DensityUtil.dp2px(4.0F);
        presetLayout.setBackground(DrawableFactory.createRoundRect(layoutRadius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        widthLayout = view.findViewById(R.id.width_layout);
        heightLayout = view.findViewById(R.id.height_layout);
        widthLayout.setBackground(
                DrawableFactory.createRoundRect(layoutRadius, ThemeUtils.resolveContextAttribute(
                        context, R.attr.replied_comment_bg).data));
        heightLayout.setBackground(
                DrawableFactory.createRoundRect(layoutRadius, ThemeUtils.resolveContextAttribute(
                        context, R.attr.replied_comment_bg).data));
        widthUnit = view.findViewById(R.id.width_unit);
        widthUnit.setBackground(DrawableFactory.createRoundRect(layoutRadius, ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        sizeLimits = view.findViewById(R.id.size_limits);
        updateSizeHint();
        dpiLayout = view.findViewById(R.id.dpi_layout);
        dpiLayout.setBackground(DrawableFactory.createRoundRect(layoutRadius,
                ThemeUtils.resolveContextAttribute(context, R.attr.replied_comment_bg).data));
        TextView dpiLimit = view.findViewById(R.id.dpi_limits);
        dpiLimit.setText(String.format(getString(R.string.ppi_str), minDpi, maxDpi));
        unitSpinner = view.findViewById(R.id.unit_spinner);
        String[] units = new String[]{
                StringDecoder.decode(""),
                StringDecoder.decode("")
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_title_layout1, units);
        adapter.setDropDownViewResource(R.layout.item_maodian);
        unitSpinner.setAdapter(adapter);
        // Spinner position 0 is pixels and position 1 is the metric unit, the same mapping
        // onUnitChanged uses.
        if (unitType == 1) {
            unitSpinner.setSelection(0);
        } else {
            unitSpinner.setSelection(1);
        }

        widthUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unitSpinner.performClick();
            }
        });
        // Set after the initial selection. If the spinner still reports that selection,
        // onUnitChanged sees that the position already matches pixelUnit and does nothing.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                onUnitChanged(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Each preset is a width and height in millimetres plus a ppi. updatePresetText compares
        // the metric input against these entries.
        presets = new ArrayList<Preset>();
        presets.add(new Preset(StringDecoder.decode(""), 210, 297, 300));
        presets.add(new Preset(StringDecoder.decode(""), 148, 210, 300));
        presets.add(new Preset(StringDecoder.decode(""), 105, 148, 300));
        presets.add(new Preset(StringDecoder.decode(""), 182, 257, 300));
        presets.add(new Preset(StringDecoder.decode(""), 128, 182, 300));
        presets.add(new Preset(StringDecoder.decode(""), 100, 148, 300));
        presetText = view.findViewById(R.id.preset_tv);
    }

    /**
     * With fromCmToPx true it reads millimetre floats and derives pixels: round(mm / 25.4 * dpi),
     * so 210 mm at 300 ppi gives 2480. With false it reads integer pixels and derives millimetres
     * rounded to one decimal through numberFormat: 2480 px at 300 ppi gives 209.97, then 210.
     * errorCode 1 means the ppi is missing or unparseable. Code 2 means the width or the height
     * failed to parse, though the other side may still be filled.
     */
    private SizeResult computeSize(boolean fromCmToPx) {
        SizeResult result = new SizeResult();
        result.inCm = fromCmToPx;
        String dpiStr = dpiEdit.getText().toString();
        if (dpiStr.isEmpty()) {
            result.errorCode = 1;
            return result;
        }
        int dpi;
        try {
            dpi = Integer.valueOf(dpiStr);
        } catch (NumberFormatException ignored) {
            result.errorCode = 1;
            return result;
        }
        if (fromCmToPx) {
            String widthStr = widthEdit.getText().toString();
            try {
                float widthCm = Float.valueOf(widthStr);
                result.widthInput = widthCm;
                result.widthPx = Math.round(widthCm * 1.0F / mmPerInch * dpi);
            } catch (NumberFormatException ignored) {
                result.errorCode = 2;
            }
            String heightStr = heightEdit.getText().toString();
            try {
                float heightCm = Float.valueOf(heightStr);
                result.heightInput = heightCm;
                result.heightPx = Math.round(heightCm * 1.0F / mmPerInch * dpi);
            } catch (NumberFormatException ignored) {
                result.errorCode = 2;
            }
        } else {
            String widthStr = widthEdit.getText().toString();
            try {
                int widthPx = Integer.valueOf(widthStr);
                result.widthPx = widthPx;
                result.widthInput = Float.valueOf(numberFormat.format(widthPx * 1.0F * mmPerInch / dpi));
            } catch (NumberFormatException ignored) {
                result.errorCode = 2;
            }
            String heightStr = heightEdit.getText().toString();
            try {
                int heightPx = Integer.valueOf(heightStr);
                result.heightPx = heightPx;
                result.heightInput = Float.valueOf(numberFormat.format(heightPx * 1.0F * mmPerInch / dpi));
            } catch (NumberFormatException ignored) {
                result.errorCode = 2;
            }
        }
        return result;
    }

    /**
     * Called from onTextChanged in pixel mode. setText here re-enters the same watcher with the
     * shortened text.
     */
    private void limitText(EditText target, CharSequence s, int maxLen) {
        if (pixelUnit) {
            if (s.length() > maxLen) {
                target.setText(s.subSequence(0, maxLen));
            }
        }
    }

    /**
     * Width and height are saved as floats so one key pair can hold either whole pixels (unit type
     * 1) or decimal millimetres (unit type 2).
     */
    private void saveSettings(float width, float height, int dpi, int unitType) {
        AppPreferences.setFloat(StringDecoder.decode(""), width);
        AppPreferences.setFloat(StringDecoder.decode(""), height);
        AppPreferences.setInt(StringDecoder.decode(""), dpi);
        AppPreferences.setInt(StringDecoder.decode(""), unitType);
    }

    /**
     * Flips pixelUnit and the keyboard type, then converts the values already in the fields into
     * the new unit. Going to metric reads them as pixels (computeSize(false)); going to pixels
     * reads them as millimetres (computeSize(true)). A selection that matches the current mode
     * leaves result null and changes nothing.
     */
    private void onUnitChanged(int position) {
        SizeResult result = null;
        if (pixelUnit && position == 1) {
            pixelUnit = false;
            widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            result = computeSize(false);
            updateSizeHint();
        } else if (!pixelUnit && position == 0) {
            pixelUnit = true;
            widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            result = computeSize(true);
            updateSizeHint();
        }
        if (result != null && result.errorCode == 0) {
            // The watchers are detached while both fields are rewritten. Otherwise the width
            // watcher would run with pixelUnit already flipped while the height field still holds
            // the old unit, and the layer estimate would mix units. If the conversion failed
            // (non-zero errorCode), the fields keep their old text in the new mode.
            widthEdit.removeTextChangedListener(widthWatcher);
            heightEdit.removeTextChangedListener(heightWatcher);
            if (result.inCm) {
                widthEdit.setText("" + result.widthPx);
                heightEdit.setText("" + result.heightPx);
            } else {
                // String concatenation of a float always shows a decimal, such as "210.0", which
                // still matches whole-millimetre presets.
                widthEdit.setText("" + result.widthInput);
                heightEdit.setText("" + result.heightInput);
            }
            validateInput(widthEdit, false);
            validateInput(heightEdit, false);
            updatePresetText();
            widthEdit.addTextChangedListener(widthWatcher);
            heightEdit.addTextChangedListener(heightWatcher);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            // Lets the caller know the dialog was dismissed without a size being chosen.
            listener.onCancelled();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure_btn:
                if (listener != null) {
                    // Refreshes the layer count and rejects sizes that leave no room for a layer
                    // before checking the three fields.
                    int layerCount = updateMaxLayer();
                    if (layerCount > 0) {
                        if (validateInput(widthEdit, false) && validateInput(heightEdit, false) && validateInput(dpiEdit, true)) {
                            // Parsed outside a try block because validateInput has just confirmed
                            // the ppi is an integer in range.
                            int dpi = Integer.valueOf(dpiEdit.getText().toString());
                            if (pixelUnit) {
                                try {
                                    int widthPx = Integer.valueOf(widthEdit.getText().toString());
                                    int heightPx = Integer.valueOf(heightEdit.getText().toString());
                                    listener.onSizeSelected(widthPx, heightPx, dpi);
                                    saveSettings(widthPx, heightPx, dpi, 1);
                                    dismiss();
                                } catch (NumberFormatException ignored) {
                                }
                            } else {
                                SizeResult result = computeSize(true);
                                if (result.errorCode == 0) {
                                    int widthPx = result.widthPx;
                                    int heightPx = result.heightPx;
                                    listener.onSizeSelected(widthPx, heightPx, dpi);
                                    // In metric mode the canvas still gets pixels, but the
                                    // millimetre inputs are saved with unit type 2 so the dialog
                                    // reopens in the same unit.
                                    saveSettings(result.widthInput, result.heightInput, dpi, 2);
                                    dismiss();
                                }
                            }
                        }
                    }
                }
                break;

            case R.id.canvas_templet_view:
                // Shows the manual size form and hides the template list behind it. The list is
                // INVISIBLE rather than GONE, so it keeps its space in the layout.
                sizeSettingLayout.setVisibility(View.VISIBLE);
                sizeTempletLayout.setVisibility(View.INVISIBLE);
                sizeHelp.setVisibility(View.VISIBLE);

                break;
            case R.id.canvas_templet_tupian:
                if (pictureTempletEnabled) {
                    if (listener != null) {
                        listener.onPictureTemplateClick();
                    }
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_canvas_rate, container, false);
        // Must be configured before initViews and the watchers format any value; otherwise saved
        // sizes and bounds would use the default fraction digits and grouping.
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setGroupingUsed(false);
        applyBackground(getDialog().getWindow(), view);
        minPixels = PaintView.CANVAS_MIN_SIZE;
        maxPixels = PaintView.CANVAS_MAX_SIZE;
        // the screen size that the splash keeps; the last size defaults to it
        pingmuWidth = savedWidth = CommonHelper.screenWidth;
        pingmuHeight = savedHeight = CommonHelper.screenHeight;
        // Captured once here; a listener set after this point still receives size and cancel
        // callbacks, but the picture-template button stays disabled.
        pictureTempletEnabled = listener != null;
        initViews(view);
        bindListeners();
        initTemplates();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    /**
     * Callback contract: onSizeSelected always receives pixels plus the chosen ppi, whatever unit
     * was shown; onCancelled fires only on cancel, not after a selection.
     */
    public interface SizeListener {
        public void onPictureTemplateClick();

        public void onSizeSelected(int widthPx, int heightPx, int dpi);

        public void onCancelled();
    }

    private static class Preset {
        String name;
        int widthMm, heightMm, dpi;

        public Preset(String name, int widthMm, int heightMm, int dpi) {
            this.name = name;
            this.widthMm = widthMm;
            this.heightMm = heightMm;
            this.dpi = dpi;
        }
    }

    /**
     * layerCount is the estimate computed when the list was built; it is displayed as is and not
     * refreshed.
     */
    private static class SizeTemplate {
        public String name;
        public int width, height, layerCount;

        public SizeTemplate(String name, int width, int height, int layerCount) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.layerCount = layerCount;
        }
    }

    /**
     * Result of a unit conversion. widthInput and heightInput hold millimetres and widthPx and
     * heightPx hold pixels in both directions. inCm records the input direction so onUnitChanged
     * knows which pair to write back. errorCode 0 means every field parsed.
     */
    private static class SizeResult {
        int widthPx, heightPx, errorCode = 0;
        float widthInput, heightInput;
        boolean inCm;
    }

    private static class TemplateAdapter extends RecyclerView.Adapter<TemplateViewHolder> {
        private Context context;
        private ArrayList<SizeTemplate> templates;
        private View.OnClickListener clickListener;

        public TemplateAdapter(Context context, ArrayList<SizeTemplate> templates, View.OnClickListener listener) {
            this.context = context;
            this.templates = templates;
            this.clickListener = listener;
        }

        @NonNull
        @Override
        public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.canvas_templete_item, parent, false);
            return new TemplateViewHolder(view, clickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
            SizeTemplate template = templates.get(position);
            holder.descText.setText(String.format(ResourceHelper.getString(R.string.canvas_size_item_desc), template.name));
            holder.sizeText.setText(String.format(ResourceHelper.getString(R.string.canvas_size_item_desc1), template.width, template.height));
            holder.layerCountText.setText("" + template.layerCount);
            // The template is stored as the row tag so the shared click listener in initTemplates
            // can read it back.
            holder.itemView.setTag(template);
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty rather than failing.
            return templates == null ? 0 : templates.size();
        }
    }

    private static class TemplateViewHolder extends RecyclerView.ViewHolder {
        private TextView descText, sizeText, layerCountText;

        private TemplateViewHolder(View itemView, View.OnClickListener l) {
            super(itemView);
            descText = itemView.findViewById(R.id.desc);
            sizeText = itemView.findViewById(R.id.desc1);
            layerCountText = itemView.findViewById(R.id.layout_count);
            // Every row shares the one listener passed from the adapter; the row is identified
            // through the tag set in onBindViewHolder.
            itemView.setOnClickListener(l);
        }
    }
}
