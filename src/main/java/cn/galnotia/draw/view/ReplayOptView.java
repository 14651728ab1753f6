/*
 * A dialog fragment for choosing the output size of a replay. Its arguments give the original
 * size, a starting width and height, and a scale that, capped at 6000, sets the largest allowed
 * size, while 200 is the smallest. Two text watchers keep width and height in the original aspect
 * ratio: each writes the other field with the partner watcher detached so the edits do not loop,
 * and turns an out-of-range value red. The confirm button re-checks both numbers and reports width
 * divided by original width as the scale; the album button reports a save request. Each closes the
 * dialog only when a listener is set.
 */
package cn.galnotia.draw.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.theme.ThemeUtils;

public class ReplayOptView extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Captured in onAttach, which runs before onCreateView, so initViews can resolve the theme
     * colour from it.
     */
    private Activity activity;
    private int originalWidth, originalHeight;
    private int initialWidth, initialHeight;
    private int maxWidth, maxHeight;
    /**
     * Smallest width or height accepted, and the lower bound shown in both hints.
     */
    private int minSize = 200;
    private TextWatcher widthWatcher, heightWatcher;
    private TextView originSizeText, playSizeText;
    /**
     * Multiplier on the original size that gives the largest allowed width and height.
     */
    private float scale;
    private CompatibalTextInputLayut widthInput, heightInput;
    /**
     * Theme text colour for in-range values; out-of-range values turn red.
     */
    private int validColor;
    private View sureButton, saveAlbumButton;

    private OnReplayOptionListener optionListener;

    static {
        StringDecoder.decode("");
    }

    private void showOriginalSize() {
        originSizeText.setText(String.format(getString(R.string.draft_orgin_size), originalWidth, originalHeight));
    }

    private void setupWatchers() {
        widthWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most four digits; reassigning s only changes the local reference, so
                // the trimmed text is written back to the field.
                if (s.length() > 4) {
                    s = s.subSequence(0, 4);
                    widthInput.getEditText().setText(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A cleared field is skipped, leaving the height field unchanged.
                if (!TextUtils.isEmpty(s.toString())) {
                    EditText editText = widthInput.getEditText();
                    // Trims the Editable to four digits, then puts the cursor at the end of the
                    // rewritten text.
                    if (s.length() > 4) {
                        s.delete(4, s.length());
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                    int width = Integer.valueOf(s.toString());
                    // Range check, e.g. with maxWidth 6000, 150 and 7000 are red and 500 is
                    // normal.
                    if (width < minSize || width > maxWidth) {
                        editText.setTextColor(Color.RED);
                    } else {
                        editText.setTextColor(validColor);
                    }
                    editText = heightInput.getEditText();
                    // Detached so writing the height below does not fire heightWatcher and rewrite
                    // the width in turn.
                    editText.removeTextChangedListener(heightWatcher);
                    // Height follows the original ratio and is truncated: for an original
                    // 1000x800, width 500 gives 400 and width 333 gives 266.4, stored as 266.
                    int height = (int) (originalHeight * 1.0f / originalWidth * width);
                    if (height < minSize || height > maxHeight) {
                        editText.setTextColor(Color.RED);
                    } else {
                        editText.setTextColor(validColor);
                    }
                    editText.setText("" + height);
                    // Reattached so later typing in the height field updates the width again.
                    editText.addTextChangedListener(heightWatcher);
                }
            }
        };
        // Mirror of widthWatcher: edits to the height recompute the width with widthWatcher
        // detached.
        heightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 4) {
                    s = s.subSequence(0, 4);
                    heightInput.getEditText().setText(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    EditText editText = heightInput.getEditText();
                    if (s.length() > 4) {
                        s.delete(4, s.length());
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                    int height = Integer.valueOf(s.toString());
                    if (height < minSize || height > maxHeight) {
                        editText.setTextColor(Color.RED);
                    } else {
                        editText.setTextColor(validColor);
                    }
                    editText = widthInput.getEditText();
                    editText.removeTextChangedListener(widthWatcher);
                    // Width follows the original ratio: for an original 1000x800, height 400 gives
                    // 500.
                    int width = (int) (originalWidth * 1.0f / originalHeight * height);
                    if (width < minSize || width > maxWidth) {
                        editText.setTextColor(Color.RED);
                    } else {
                        editText.setTextColor(validColor);
                    }
                    editText.setText("" + width);
                    editText.addTextChangedListener(widthWatcher);
                }
            }
        };
        // Attached only after initViews has written the starting values, so those values do not
        // trigger a recomputation.
        widthInput.getEditText().addTextChangedListener(widthWatcher);
        heightInput.getEditText().addTextChangedListener(heightWatcher);
        sureButton.setOnClickListener(this);
        saveAlbumButton.setOnClickListener(this);
    }

    private void initViews(View view) {
        originSizeText = view.findViewById(R.id.draft_origin_size);
        playSizeText = view.findViewById(R.id.draft_play_size);
        widthInput = view.findViewById(R.id.play_width);
        heightInput = view.findViewById(R.id.play_height);
        sureButton = view.findViewById(R.id.sure_btn);
        saveAlbumButton = view.findViewById(R.id.save_album);
        // Without arguments the dialog closes at once and the size fields stay at zero.
        Bundle b = getArguments();
        if (b != null) {
            // Each bundle key is produced by StringDecoder.
            originalWidth = b.getInt(StringDecoder.decode(""));
            originalHeight = b.getInt(StringDecoder.decode(""));
            initialWidth = b.getInt(StringDecoder.decode(""));
            initialHeight = b.getInt(StringDecoder.decode(""));
            scale = b.getFloat(StringDecoder.decode(""));
            // Largest size is the original times the scale, capped at 6000: an original width of
            // 4000 with scale 2 gives 8000, reduced to 6000.
            maxWidth = (int) (originalWidth * scale);
            maxWidth = Math.min(maxWidth, 6000);
            maxHeight = (int)(originalHeight * scale);
            maxHeight = Math.min(maxHeight, 6000);
            // Both hints use the width_str format, filled with the minimum and that field's
            // maximum.
            widthInput.setHint(String.format(getString(R.string.width_str), minSize, maxWidth));
            widthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            String init = initialWidth + "";
            widthInput.getEditText().setText(init);
            // Cursor placed after the starting value so typing appends to it.
            widthInput.getEditText().setSelection(init.length());
            heightInput.setHint(String.format(getString(R.string.width_str), minSize, maxHeight));
            heightInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            init = initialHeight + "";
            heightInput.getEditText().setText(init);
            heightInput.getEditText().setSelection(init.length());
            validColor = ThemeUtils.resolveContextAttribute(activity, R.attr.bold_text_color).data;
        } else {
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.replay_opt_layout, container, false);
        initViews(view);
        setupWatchers();
        showOriginalSize();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window may be null, in which case the default layout is kept.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Asks the listener to save to the album; without a listener the dialog stays open.
        case R.id.save_album:
            if (optionListener != null) {
                optionListener.onSaveAlbum();
                dismiss();
            }
            break;
        case R.id.sure_btn:
            if (optionListener != null) {
                String widthStr = widthInput.getEditText().getText().toString();
                String heightStr = heightInput.getEditText().getText().toString();
                // An empty field or any value outside its range returns early and keeps the dialog
                // open, so the listener only ever receives a size that passed these checks.
                if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                    int width = Integer.valueOf(widthStr);
                    int height = Integer.valueOf(heightStr);
                    if (width < minSize || width > maxWidth || height < minSize || height > maxHeight) {
                        return;
                    }
                } else {
                    return;
                }
                // Only the width decides the scale, since the watchers keep height in ratio: width
                // 500 over an original 1000 gives 0.5.
                float scale = Integer.valueOf(widthStr) * 1.0f / originalWidth;
                optionListener.onScaleConfirmed(scale);
                dismiss();
            }
            break;
        default:
        }
    }

    public void setOnReplayOptionListener(OnReplayOptionListener listener) {
        this.optionListener = listener;
    }

    /**
     * Receives the user's choice; each callback is followed by dismissing the dialog.
     */
    public interface OnReplayOptionListener {
        void onSaveAlbum();

        void onScaleConfirmed(float scale);
    }
}
