/*
 * Shows a dialog with a draft's creation time, line count and painting time, passed in through the
 * fragment arguments under the three KEY constants. onCreateView inflates the layout, reads the
 * arguments, binds the three text views and fills them from string templates. onStart then sizes
 * the window. The arguments bundle is read without a null check, so callers must set one.
 */
package cn.galnotia.draw.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.TimeFormatter;

public class DraftInfoDialog extends BaseDialogFragment {
    /**
     * Argument keys: callers put a long creation time, an int line count and a long painting time
     * under them.
     */
    public static final String KEY_CREATE_TIME = StringDecoder.decode("");
    public static final String KEY_LINE_COUNT = StringDecoder.decode("");
    public static final String KEY_PAINT_TIME = StringDecoder.decode("");
    private TextView createTimeView;
    private TextView lineCountView;
    private TextView paintTimeView;
    private long createTime;
    private long paintTime;
    private int lineCount;

    /**
     * Each template has one placeholder, filled with the formatted date, the raw count or the
     * formatted duration. initViews must run first, or the text views are null.
     */
    private void refreshInfoText() {
        String template = ResourceHelper.getString(R.string.draft_info_create_time);
        String formattedDate = TimeFormatter.formatDate(createTime);
        createTimeView.setText(String.format(template, formattedDate));
        template = ResourceHelper.getString(R.string.draft_info_line_count);
        lineCountView.setText(String.format(template, lineCount));
        template = ResourceHelper.getString(R.string.draft_info_paint_time);
        String formattedDuration = TimeFormatter.formatDuration(paintTime);
        paintTimeView.setText(String.format(template, formattedDuration));
    }

    private void initViews(View dialogView) {
        createTimeView = dialogView.findViewById(R.id.draft_info_create_time);
        lineCountView = dialogView.findViewById(R.id.draft_info_line_count);
        paintTimeView = dialogView.findViewById(R.id.draft_info_paintTime);
    }

    @Override
    protected int getDialogWidth() {
        // The width is five sixths of the screen width, capped by the maximum dialog width. A 1080
        // px screen gives 900, which is used only if the cap is at least 900.
        return Math.min(ResourceHelper.getDimensionPixelSize(R.dimen.dialog_width_max), CommonHelper.screenWidth * 5 / 6);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.dialog_draft_info, container, false);
        applyBackground(getDialog().getWindow(), retView);
        Bundle bundle = getArguments();
        // Missing keys default to 0.
        createTime = bundle.getLong(KEY_CREATE_TIME, 0);
        lineCount = bundle.getInt(KEY_LINE_COUNT, 0);
        paintTime = bundle.getLong(KEY_PAINT_TIME, 0);
        initViews(retView);
        refreshInfoText();
        return retView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart, once the dialog window exists, which replaces the window's
        // default width; the height wraps the content.
        getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
