/*
 * Wraps a SeekBar found among the inflated children, restyles its track and thumb in code, and
 * widens its touch area. initSeekbarDrawable builds the track into mBg, and refreshDrawable
 * installs it with a matching thumb, so the track must be built before it is applied. The
 * constructors build the enabled track, onFinishInflate finds the SeekBar and applies it, and
 * setEnabled rebuilds both in grey when disabling. The remaining public methods forward straight
 * to the SeekBar.
 */
package cn.galnotia.draw.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import cn.galnotia.draw.R;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.DimenUtils;

public class CustomSeekbar extends FrameLayout {
    /**
     * Track drawable built by initSeekbarDrawable and installed by refreshDrawable; it is rebuilt
     * on every enable change and every refresh.
     */
    private LayerDrawable mBg;

    private SeekBar mSeekbar;
    /**
     * Context taken from init and used to resolve theme attributes and colors whenever the
     * drawables are rebuilt.
     */
    private Context context;

    public CustomSeekbar(Context context) {
        super(context);
        init(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        init(context, attrs, false);
    }

    /**
     * Layer 0 is a solid rounded rectangle in the progress-bar background color. Layer 1 is the
     * same shape in the theme's normal text color, or the background color when disabled. Layer 1
     * is wrapped in a ClipDrawable that clips horizontally from the start edge. The ids mark layer
     * 0 as secondary progress and layer 1 as progress, which is how ProgressBar finds the layers
     * it updates.
     */
    private void initSeekbarDrawable(boolean enable) {
        int bgColor = context.getResources().getColor(R.color.progressbar_bg_color);
        int progressColor = ThemeUtils.resolveContextAttribute(context, R.attr.normal_text_color).data;
        if(!enable){
            progressColor = context.getResources().getColor(R.color.progressbar_bg_color);
        }
        GradientDrawable gd;
        GradientDrawable progressGd;
        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bgColor, bgColor});
        gd.setCornerRadius(DimenUtils.dpToPx(3));
        gd.setGradientCenter(0, 0.75f);
        progressGd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{progressColor, progressColor});
        progressGd.setGradientCenter(0, 0.75f);
        progressGd.setCornerRadius(DimenUtils.dpToPx(3));
        Drawable[] progressDA = new Drawable[2];
        progressDA[0] = gd;
        progressDA[1] = new ClipDrawable(progressGd, Gravity.START, ClipDrawable.HORIZONTAL);
        mBg = new LayerDrawable(progressDA);
        mBg.setId(0, android.R.id.secondaryProgress);
        mBg.setId(1, android.R.id.progress);
    }

    /**
     * Swaps the thumb between the plain icon and one tinted with the background color. Installs
     * mBg and copies the previous progress drawable's bounds onto it so the track keeps the same
     * on-screen area.
     */
    private void refreshDrawable(boolean enable) {
        int thumb_stroke_width = getResources().getDimensionPixelSize(R.dimen.thumb_stroke_width);
        if(enable) {
            mSeekbar.setThumb(getResources().getDrawable(R.drawable.ic_seekbar_thumb));
        }else {
            mSeekbar.setThumb(ThemeUtils.getTintedDrawable(context, R.drawable.ic_seekbar_thumb,ResourceHelper.getColor( R.color.progressbar_bg_color)));
        }
        mSeekbar.setThumbOffset(thumb_stroke_width);
        Rect bounds = mSeekbar.getProgressDrawable().getBounds();
        mSeekbar.setProgressDrawable(mBg);
        mSeekbar.getProgressDrawable().setBounds(bounds);

    }

    private void refreshSeekbar(boolean enable) {

        initSeekbarDrawable(enable);
        refreshDrawable(enable);
    }

    public int getMax() {
        return mSeekbar.getMax();
    }

    public int getProgress() {
        return mSeekbar.getProgress();
    }

    public SeekBar getSeekBar() {
        return mSeekbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSeekbar = findViewById(R.id.hsj_seek_bar);
        // Applied here because mSeekbar is null until the children exist; the constructors only
        // build mBg.
        refreshDrawable(true);
        // 扩大 SeekBar 的触摸区域，把附近的触摸事件转交给 SeekBar
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                mSeekbar.getHitRect(rect);
                // Touches within 100 pixels above or below the SeekBar's hit rect are forwarded to
                // it. y is pinned to the bar's vertical centre, and x is shifted into the bar's
                // coordinates and clamped to its width. For a bar with left 20 and width 300,
                // touch x 10 becomes 0 and touch x 400 becomes 300.
                if (event.getY() >= (rect.top - 100) && event.getY() <= (rect.bottom + 100)) {
                    float y = rect.top + rect.height() / 2;
                    float x = event.getX() - rect.left;
                    x = x < 0 ? 0 : (x > rect.width() ? rect.width() : x);
                    // The copy keeps the original down time, event time and action, so a drag
                    // forwarded event by event stays one continuous gesture.
                    MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                            event.getAction(), x, y, event.getMetaState());
                    return mSeekbar.onTouchEvent(newEvent);
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds the track from the current theme and reinstalls it with the enabled look, whatever
     * the current enabled state is.
     */
    public void refresh() {
        init(getContext(), null, true);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSeekbar.setEnabled(enabled);
        refreshSeekbar(enabled);
    }

    public void setMax(int maxProgress) {
        mSeekbar.setMax(maxProgress);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener) {
        mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public void setProgress(int progress) {
        mSeekbar.setProgress(progress);
    }

    public void setSecondaryProgress(int secondaryProgress) {
        mSeekbar.setSecondaryProgress(secondaryProgress);
    }

    public void setThumb(Drawable thumb) {
        mSeekbar.setThumb(thumb);
    }

    /**
     * With refresh false only the track is built, because the SeekBar may not exist yet. With
     * refresh true it is also installed.
     */
    private void init(Context context, AttributeSet attrs, boolean refresh) {
        this.context = context;

        initSeekbarDrawable(true);
        if (refresh) {
            refreshDrawable(true);
        }
    }
}
