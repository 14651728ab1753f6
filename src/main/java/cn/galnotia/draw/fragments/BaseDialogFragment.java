/*
 * Base for dialog fragments that host a ListenerDialog and route its cancel and dismiss events
 * back to the fragment through a weakly held listener. onCreateDialog creates that dialog, and
 * onActivityCreated binds the listener, so the cast there depends on subclasses keeping this
 * dialog type. onStart adds a decor-view touch check that cancels on touches outside the dialog's
 * first child view. show() first removes any earlier transaction holding this fragment before
 * showing. Helpers provide a capped width, a rounded themed background and tag-based removal.
 */
package cn.galnotia.draw.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.theme.DrawableFactory;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.ResourceHelper;

import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.lang.ref.WeakReference;

public abstract class BaseDialogFragment extends DialogFragment {
	protected Context context;
	protected DismissCallback dismissCallback;
	private boolean cancelOnOutsideTouch = true;

	/**
	 * Holds the fragment through a WeakReference so the dialog's listeners do not keep it alive;
	 * events are dropped once it has been collected.
	 */
	public static class CancelDismissListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
		private WeakReference<BaseDialogFragment> dialogRef;

		public CancelDismissListener(WeakReference<BaseDialogFragment> ref) {
			dialogRef = ref;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (dialogRef != null && dialogRef.get() != null) {
				dialogRef.get().onCancel(dialog);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (dialogRef != null && dialogRef.get() != null) {
				dialogRef.get().onDismiss(dialog);
			}
		}
	}

	/**
	 * Flushes pending transactions before looking up the tag, so a fragment added but not yet
	 * committed can be found. Any exception is swallowed and state loss is allowed.
	 */
	public static void removeFragment(FragmentManager fragmentManager, String tag) {
		try {
			fragmentManager.executePendingTransactions();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment f = fragmentManager.findFragmentByTag(tag);
			if (f != null) {
				transaction.remove(f);
			}
			transaction.commitAllowingStateLoss();
		} catch (Exception e){

		}
	}

	/**
	 * Example: on a 1080 px screen the cap is 1080 * 4 / 5 = 864 px, and the smaller of that and
	 * the dimension resource is used.
	 */
	protected int getDialogWidth() {
		return Math.min(ResourceHelper.getDimensionPixelSize(R.dimen.dialog_width), CommonHelper.screenWidth * 4 / 5);
	}

	/**
	 * The window background is made transparent so that only the rounded 10.67 dp view background,
	 * in the theme's dialog colour, is visible at the corners.
	 */
	protected void applyBackground(Window window, View view) {
		view.setBackground(DrawableFactory.createRoundRect(DensityUtil.dp2px(10.67F), ThemeUtils.resolveContextAttribute(context, R.attr.dialog_bg_color).data));
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Uses the bind methods because ListenerDialog ignores the public setOn*Listener setters. The
	 * cast fails if a subclass returns another dialog type from onCreateDialog.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		BaseDialogFragment.CancelDismissListener listener = new BaseDialogFragment.CancelDismissListener(new WeakReference<>(this));
		ListenerDialog dialog = (ListenerDialog) getDialog();
		dialog.bindCancelListener(listener);
		dialog.bindDismissListener(listener);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 24 && getActivity() != null) {
			getActivity().isInMultiWindowMode();
		}
	}

	/**
	 * The dialog is created with the fragment theme and no title bar. The outside-touch flag is
	 * the field's value at creation time.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new ListenerDialog(getActivity(), getTheme());
		dialog.setCanceledOnTouchOutside(cancelOnOutsideTouch);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * The callback runs after the superclass dismissal handling.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissCallback != null) {
			dismissCallback.onDismissed();
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		onMultiWindowChanged();
	}

	/**
	 * Hook for subclasses, run after each multi-window mode change.
	 */
	protected void onMultiWindowChanged() {}

	/**
	 * Outside-touch handling works on the decor view's first child. A touch outside that child's
	 * on-screen bounds is consumed, and it cancels only if both outside-touch cancel and
	 * cancelable are on. For example, a child at (100, 400) sized 880×600 treats a touch at (50,
	 * 500) as outside.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		if (window != null) {
			window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						View dialogView = ((ViewGroup) window.getDecorView()).getChildAt(0);
						if (dialogView != null) {
							int[] location = new int[2];
							dialogView.getLocationOnScreen(location);
							Rect rect = new Rect(location[0], location[1], location[0] + dialogView.getMeasuredWidth(), location[1] + dialogView.getMeasuredHeight());
							if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
								if (cancelOnOutsideTouch && isCancelable()) {
									getDialog().cancel();
								}
								return true;
							}
						}
					} catch (Exception ignore) {
					}
					return false;
				}
			});
		}
	}

	/**
	 * Removes this fragment in its own transaction before showing it again. An
	 * IllegalStateException, such as one raised after state has been saved, is printed, and the
	 * dialog is not shown.
	 */
	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		try {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(this);
			transaction.commit();
			super.show(fragmentManager, tag);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts cancel and dismiss listeners only through the bind methods, because the public
	 * setters for those two are ignored; the show listener is set normally.
	 */
	public static class ListenerDialog extends Dialog {

		public ListenerDialog(@NonNull Context context, int themeResId) {
			super(context, themeResId);
		}

		public void bindCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
			super.setOnCancelListener(listener);
		}

		public void bindDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
			super.setOnDismissListener(listener);
		}

		@Override
		public void setOnShowListener(@Nullable DialogInterface.OnShowListener listener) {
			super.setOnShowListener(listener);
		}

		@Override
		public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
		}

		@Override
		public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
		}
	}

	public interface DismissCallback {
		void onDismissed();
	}
}
