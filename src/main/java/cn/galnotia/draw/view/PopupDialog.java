/*
 * Builder gathers the content view, size and dismiss listener, and create turns any size that is
 * not positive into WRAP_CONTENT. Because of that, the overridden getWidth and getHeight measure
 * the content against the screen size whenever the stored size is not positive, which gives real
 * pixel values before the popup is shown. setAnchorView then places the popup under an anchor,
 * unless the activity is finishing.
 */
package cn.galnotia.draw.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A focusable popup that closes on a tap outside it. A size of 0 means "as large as the content":
 * getWidth()/getHeight() then measure the content at the time of the call, so callers can place the
 * popup from them before showing it, after filling the content in.
 */
public class PopupDialog extends PopupWindow {
    private final Activity activity;

    /**
     * Only Builder creates it; the true argument makes the popup focusable.
     */
    private PopupDialog(Activity activity, View contentView, int width, int height) {
        super(contentView, width, height, true);
        this.activity = activity;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    @Override
    public int getWidth() {
        // WRAP_CONTENT is negative, so this branch is taken only for an explicit size.
        int width = super.getWidth();
        if (width > 0) {
            return width;
        }
        measureContent();
        // Reads the measurement just taken, so the content must be filled in before the call.
        return getContentView().getMeasuredWidth();
    }

    @Override
    public int getHeight() {
        int height = super.getHeight();
        if (height > 0) {
            return height;
        }
        measureContent();
        return getContentView().getMeasuredHeight();
    }

    private void measureContent() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = super.getWidth();
        int height = super.getHeight();
        // A fixed size is measured exactly, and a wrapping one may grow up to the screen; for
        // example, a wrapping width on a 1080-pixel screen gets AT_MOST 1080.
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        int heightSpec = height > 0
                ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
        getContentView().measure(widthSpec, heightSpec);
    }

    /**
     * Shows the popup under the anchor, against the right edge of the window.
     */
    public void setAnchorView(View anchor) {
        // A finishing activity's window can no longer take a popup, so the call does nothing.
        if (activity.isFinishing()) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // TOP|END with an x offset of 0 pins the popup to the right edge, and the y offset puts
        // its top at the anchor's bottom in window coordinates.
        showAtLocation(anchor, Gravity.TOP | Gravity.END, 0, location[1] + anchor.getHeight());
    }

    public static class Builder {
        private final Activity activity;
        private View view;
        private int width;
        private int height;
        private OnDismissListener onDismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        // 0 means: as large as the content
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public PopupDialog create() {
            // A size of 0 or less becomes WRAP_CONTENT.
            int w = width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
            int h = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
            PopupDialog dialog = new PopupDialog(activity, view, w, h);
            dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }
    }
}
