/*
 * Builds drawables for themed widgets: state selectors colored with the current theme's
 * colorAccent, resolved through ThemeUtils at call time, and rounded rectangles with an optional
 * stroke. Each call returns new drawable objects, so a theme switch only shows up in drawables
 * built after it. The two rectangle helpers without a stroke delegate to their stroke variants
 * with width 0 and color 0.
 */
package cn.galnotia.draw.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import cn.galnotia.draw.R;
import cn.galnotia.draw.utils.DimenUtils;

public class DrawableFactory {

    /**
     * The unselected state shows icon_unchecked and the selected state shows icon_checked_pressed,
     * both tinted with colorAccent. Each comes mutated from getTintedDrawable, so the tint does
     * not reach other users of those resources.
     */
    public static StateListDrawable createCheckIconSelector(Context context) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // .data is read at once because resolveContextAttribute returns a shared TypedValue that
        // the next lookup overwrites.
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected},
                ThemeUtils.getTintedDrawable(context, R.drawable.icon_unchecked,
                        ThemeUtils.resolveContextAttribute(context, R.attr.colorAccent).data));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                ThemeUtils.getTintedDrawable(context, R.drawable.icon_checked_pressed,
                        ThemeUtils.resolveContextAttribute(context, R.attr.colorAccent).data));
        return stateListDrawable;
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so order matters: pressed is
     * tested before disabled, and the not-pressed entry comes before the empty catch-all. All four
     * entries share the accent fill, corner radius and size.
     */
    public static StateListDrawable createAccentRoundSelector(Context context, int radius) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Used as the intrinsic width and height of every entry.
        int size = DimenUtils.dpToPx(44.0F);

        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setColor(ThemeUtils.resolveContextAttribute(context,
                R.attr.colorAccent).data);
        pressDrawable.setCornerRadius(radius);
        pressDrawable.setSize(size, size);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                pressDrawable);

        GradientDrawable disableDrawable = new GradientDrawable();
        disableDrawable.setColor(ThemeUtils.resolveContextAttribute(context,
                R.attr.colorAccent).data);
        disableDrawable.setCornerRadius(radius);
        disableDrawable.setSize(size, size);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                disableDrawable);

        GradientDrawable aboveDrawable = new GradientDrawable();
        aboveDrawable.setColor(ThemeUtils.resolveContextAttribute(context,
                R.attr.colorAccent).data);
        aboveDrawable.setCornerRadius(radius);
        aboveDrawable.setSize(size, size);
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed},
                aboveDrawable);

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(ThemeUtils.resolveContextAttribute(context,
                R.attr.colorAccent).data);
        normalDrawable.setCornerRadius(radius);
        normalDrawable.setSize(size, size);
        stateListDrawable.addState(new int[]{},
                normalDrawable);
        return stateListDrawable;
    }

    /**
     * A stroke width of 0 draws no outline, and color 0 is transparent.
     */
    public static Drawable createRoundRect(int cornerRadius, int fillColor) {
        return createRoundRectWithStroke(cornerRadius, fillColor, 0, 0);
    }

    public static Drawable createRoundRectWithStroke(int cornerRadius, int fillColor,
                                                     int strokeWidth, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        return gradientDrawable;
    }

    /**
     * radii holds eight values, an x and a y radius per corner in the order top-left, top-right,
     * bottom-right, bottom-left. For example, {8,8,8,8,0,0,0,0} rounds only the top corners by 8
     * px.
     */
    public static Drawable createRadiiRectWithStroke(float[] radii,
                                                     int fillColor, int strokeWidth, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setCornerRadii(radii);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        return gradientDrawable;
    }

    public static Drawable createRadiiRect(float[] radii, int fillColor) {
        return createRadiiRectWithStroke(radii, fillColor, 0, 0);
    }

    /**
     * Only a stroke is set, with no fill, so the middle stays empty. Both states share the width
     * and radius, so a change of selection only swaps the outline color between accent and
     * transparent.
     */
    public static StateListDrawable createStrokeSelector(Context context, int strokeWidth, float radius) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setStroke(strokeWidth,
                ThemeUtils.resolveContextAttribute(context, R.attr.colorAccent).data);
        selectedDrawable.setCornerRadius(radius);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected,},
                selectedDrawable);

        GradientDrawable unselectedDrawable = new GradientDrawable();
        unselectedDrawable.setStroke(strokeWidth,
                context.getResources().getColor(R.color.transparent));
        unselectedDrawable.setCornerRadius(radius);
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected,},
                unselectedDrawable);
        return stateListDrawable;
    }
}
