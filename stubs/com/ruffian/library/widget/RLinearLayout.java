// Stand-in for RWidgetHelper's RLinearLayout (not served): a plain LinearLayout; the callers use only View behaviour.
package com.ruffian.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RLinearLayout extends LinearLayout {

    public RLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
