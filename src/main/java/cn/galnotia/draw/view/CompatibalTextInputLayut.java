/*
 * Holds one of two input widgets and forwards text, hint, input type, ems and error calls to
 * whichever was built. The widget is either a Material TextInputLayout with a TextInputEditText or
 * a plain EditText layout, chosen when inflation finishes. ROM type 2 gets the plain layout; other
 * types try the Material layout and fall back to the plain one if that throws. layoutType records
 * 1 for Material and 2 for plain. Both editors are null until onFinishInflate runs, so the
 * forwarding setters need it first.
 */
package cn.galnotia.draw.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import cn.galnotia.draw.R;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.statusbar.RomTypeDetector;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CompatibalTextInputLayut extends FrameLayout {
    EditText editText;
    TextInputEditText textInputEditText;
    TextInputLayout textInputLayout;
    int layoutType;

    /**
     * Prefers the Material editor and otherwise returns the plain one; returns null before
     * inflation has finished.
     */
    public EditText getEditText() {
        if (textInputEditText != null) return textInputEditText;
        else return editText;
    }

    @Override
    @SuppressLint("CutPasteId")
    protected void onFinishInflate() {
        super.onFinishInflate();
        int type = RomTypeDetector.getRomType();
        if (type == 2) {
            // Inflating with a null parent means the root's XML layout params are not applied;
            // addView then gives the child this FrameLayout's default params.
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.text_input_layout_1, null);
            editText = contentView.findViewById(R.id.editText);
            addView(contentView);
            layoutType = 2;
        } else {
            try {
                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.text_input_layout, null);
                textInputLayout = contentView.findViewById(R.id.inputLayout);
                textInputEditText = contentView.findViewById(R.id.editText);
                addView(contentView);
                layoutType = 1;
            } catch (Exception e) {
                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.text_input_layout_1, null);
                editText = contentView.findViewById(R.id.editText);
                addView(contentView);
                layoutType = 2;
            }

        }
    }

    public void setEms(int ems) {
        if (textInputEditText != null) {
            textInputEditText.setEms(ems);
        } else {
            editText.setEms(ems);
        }
    }

    /**
     * Without a TextInputLayout, the error is shown as an error toast instead. Null or empty
     * messages are ignored, so clearing an error shows nothing.
     */
    public void setError(String error) {
        if (textInputLayout != null) {
            textInputLayout.setError(error);
        } else {
            if (!TextUtils.isEmpty(error))
                ToastHelper.showToast(error, ToastHelper.ToastType.ERROR);
        }
    }

    /**
     * Has no effect in the plain-layout variant.
     */
    public void setErrorEnabled(boolean enable) {
        if (textInputLayout != null) {
            textInputLayout.setErrorEnabled(enable);
        }
    }

    /**
     * The Material variant puts the hint on the layout; the plain variant sets it on the EditText
     * itself.
     */
    public void setHint(String hint) {
        if (textInputLayout != null) {
            textInputLayout.setHint(hint);
        } else {
            editText.setHint(hint);
        }
    }

    public void setInputType(int inputtype) {
        if (textInputEditText != null) {
            textInputEditText.setInputType(inputtype);
        } else {
            editText.setInputType(inputtype);
        }
    }

    /**
     * Moves the cursor to the end of the current text. Null editors and empty text are skipped.
     */
    public void setSelectionEnd() {
        EditText editText = getEditText();
        if (editText != null) {
            Editable edText = editText.getText();
            if (!TextUtils.isEmpty(edText)) {
                String str = edText.toString();
                if (str.length() > 0) {
                    editText.setSelection(edText.toString().length());
                }
            }
        }
    }

    public void setText(String text) {
        if (textInputEditText != null) {
            textInputEditText.setText(text);
        } else {
            editText.setText(text);
        }
    }

    /**
     * The constructors add no children; content is added only in onFinishInflate, which runs when
     * the view is inflated from XML.
     */
    public CompatibalTextInputLayut(Context context) {
        super(context);
    }

    public CompatibalTextInputLayut(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompatibalTextInputLayut(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CompatibalTextInputLayut(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
