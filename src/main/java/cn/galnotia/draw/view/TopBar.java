/*
 * Builds its three children in code and places them with RelativeLayout rules: a back icon, a
 * centred title and a right icon. Its colours come from theme attributes resolved when the view is
 * built. The back icon starts with a listener that walks the context chain to the Activity and
 * calls onBackPressed, and setNavigationClickListener replaces it. The right icon stays hidden
 * until setRightIconClickListener gives it a listener, and the layout's android:title, if present,
 * fills the title.
 */
package cn.galnotia.draw.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galnotia.draw.R;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.DimenUtils;

/**
 * Title bar: back icon on the left, centred title, optional icon on the right (shown once it gets a
 * click listener). The title can also come from the layout's android:title.
 */
public class TopBar extends RelativeLayout {
    private ImageView navigationView;
    private TextView titleView;
    private ImageView imageView_right;

    public TopBar(Context context) {
        super(context);
        init(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Square 48dp icons with 12dp padding on every side leave 24dp for the image.
        int iconSize = DimenUtils.dpToPx(48.0f);
        int iconPadding = DimenUtils.dpToPx(12.0f);
        int textColor = ThemeUtils.resolveContextAttribute(context, R.attr.bold_text_color).data;
        // The theme attributes are read through .data, which holds the colour value itself.
        setBackgroundColor(ThemeUtils.resolveContextAttribute(context, R.attr.navibar_color).data);
        setMinimumHeight(iconSize);

        navigationView = new ImageView(context);
        navigationView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        navigationView.setImageDrawable(ThemeUtils.getTintedDrawable(context,
                androidx.appcompat.R.drawable.abc_ic_ab_back_material, textColor));
        LayoutParams navParams = new LayoutParams(iconSize, iconSize);
        navParams.addRule(ALIGN_PARENT_LEFT);
        // Both the absolute and the start rule are given, so the icon sits on the correct side
        // with or without right-to-left layout support.
        navParams.addRule(ALIGN_PARENT_START);
        navParams.addRule(CENTER_VERTICAL);
        addView(navigationView, navParams);
        // without a listener of the screen's own, the back icon works as the back key
        navigationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    // A context with no Activity in its chain makes the tap do nothing.
                    activity.onBackPressed();
                }
            }
        });

        titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        // Margins as wide as an icon on both sides keep the centred title clear of both icons and
        // still centred; a longer title ends in an ellipsis.
        titleParams.leftMargin = iconSize;
        titleParams.rightMargin = iconSize;
        addView(titleView, titleParams);

        imageView_right = new ImageView(context);
        imageView_right.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        imageView_right.setImageDrawable(ThemeUtils.getTintedDrawable(context,
                androidx.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha, textColor));
        // Shown once setRightIconClickListener is called.
        imageView_right.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(iconSize, iconSize);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(ALIGN_PARENT_END);
        rightParams.addRule(CENTER_VERTICAL);
        addView(imageView_right, rightParams);

        if (attrs != null) {
            // Only android:title is read from the layout attributes.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
            CharSequence title = a.getText(0);
            a.recycle();
            // With no title attribute, the text stays empty until setTitle is called.
            if (title != null) {
                titleView.setText(title);
            }
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers such as a themed context around the activity, and stops with null at
        // the first context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Replaces the default back behaviour.
     */
    public void setNavigationClickListener(OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }

    // 0 (transparent) lets a translucent status bar's background show through
    public void setBgColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Lets the caller change the image or other properties of the right icon.
     */
    public ImageView getImageView_right() {
        return imageView_right;
    }

    public void setRightIconClickListener(OnClickListener listener) {
        imageView_right.setOnClickListener(listener);
        // The icon is made visible whatever listener is passed.
        imageView_right.setVisibility(VISIBLE);
    }
}
