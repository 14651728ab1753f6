/*
 * Dialog fragment for reference pictures. It shows a four-column vertical staggered grid, an edit
 * label that toggles between the edit and cancel strings, and a checkbox whose state is passed to
 * a CheckedListener. The checkbox starts from fixedPos, and the dialog width comes from
 * getDialogWidth when it starts, with the height wrapping its content.
 */
package cn.galnotia.draw.paint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.galnotia.draw.R;
import cn.galnotia.draw.fragments.BaseDialogFragment;

import com.scwang.smartrefresh.layout.util.DensityUtil;

public class ReferPicDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView referPicEdit;
    private RecyclerView recyclerView;
    private Activity activity;
    private CheckedListener checkedListener;
    public interface CheckedListener {
        void onChecked(boolean isChecked);
    }
    private boolean fixedPos;
    private CheckBox fixedPosCheckBox;
 
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paint_add_pic_dialog,container,false);
        activity = getActivity();
        // getDialog() must be non-null here, so the fragment is expected to be shown as a dialog,
        // not embedded.
        applyBackground(getDialog().getWindow(), view);
        initViews(view);
        // Runs after initViews so every listener target exists. The checkbox was already set from
        // fixedPos, so that initial state does not fire the listener.
        bindListeners();
        updateColumnWidth();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        int width = getDialogWidth();
        final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The width is set in onStart because the dialog window is laid out only once the dialog
        // is shown.
        getDialog().getWindow().setLayout(width, height);
    }
    private void bindListeners() {
        referPicEdit.setOnClickListener(this);
        fixedPosCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A null listener just drops the change; the checkbox still toggles.
                if (checkedListener!=null) {
                    checkedListener.onChecked(b);
                }
            }
        });
    }
private void initViews(View view) {
        referPicEdit = view.findViewById(R.id.refer_pic_edit);
        recyclerView = view.findViewById(R.id.recyclerView);
        fixedPosCheckBox = view.findViewById(R.id.checkBox_fixedPos);
        fixedPosCheckBox.setChecked(fixedPos);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(4,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    private void updateColumnWidth() {
        // For example, a 1000 px dialog at density 3 gives (1000 − 150) / 4 = 212 px per column.
        int columnWidth = (getDialogWidth() - DensityUtil.dp2px(50.0F)) / 4;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.refer_pic_edit) {
            TextView viewClick = (TextView) view;
            CharSequence text = viewClick.getText();
            String txt = text.toString();
            String edit = getString(R.string.edit);
            String cancel = getString(R.string.cancel);
            // Labels are compared with the localized strings; text matching neither string is left
            // unchanged.
            if (txt.equals(edit)) {
                viewClick.setText(cancel);
            } else if (txt.equals(cancel)) {
                viewClick.setText(edit);
            }
        }
    }
}
