/*
 * Shows a dialog anchored to the bottom of the screen. Its content gets a rounded background
 * coloured from the theme attribute dialog_bg_color, which is resolved against the Activity
 * captured in onAttach. onCreateView then runs view, listener and data setup in that order and
 * ends by playing an enter animation on the content.
 */
package cn.galnotia.draw.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;

import cn.galnotia.draw.R;
import cn.galnotia.draw.fragments.BaseDialogFragment;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;

import com.scwang.smartrefresh.layout.util.DensityUtil;

public class PaintSettingBottomFragment extends BaseDialogFragment {


    private Activity activity;
    private void initData() {
    }

    private void initListeners() {

    }

    private void initView(View view) {
    }
    private View contentView;

    /**
     * Loads the enter animation from resources and runs it on the content view. This comes on top
     * of the window animation style set in onCreateView.
     */
    private void playEnterAnimation() {
        Animation dialogEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_enter);
        contentView.startAnimation(dialogEnter);
    }

    /**
     * The cast needs the host context to be an Activity. Any other context throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The no-title feature has to be requested before the dialog receives its content, which
        // is why this call comes first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.windowAnimations = R.style.mystyle;
        params.gravity = Gravity.BOTTOM;
        ViewGroup content = window.findViewById(android.R.id.content);

        float cornerRadius = DensityUtil.dp2px(10.0F);
        Drawable drawable = DrawableFactory.createRadiiRect(new float[]{cornerRadius,cornerRadius,cornerRadius,cornerRadius,0f,0f,0f,0f},ThemeUtils.resolveContextAttribute(activity,R.attr.dialog_bg_color).data);
        contentView.setBackground(drawable);
        // A transparent window background keeps the rounded corners of the content's own
        // background visible, with no rectangular window fill behind them.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width plus content height, together with the bottom gravity set above, places the
        // dialog as a strip along the bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initView(contentView);
        initListeners();
        initData();
        playEnterAnimation();

        return contentView;
    }


}
