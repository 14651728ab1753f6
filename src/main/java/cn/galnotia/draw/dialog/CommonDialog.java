/*
 * Builds and shows a rounded, themed alert dialog from one inflated layout with an optional title,
 * a message or custom view, and up to three buttons. The Builder creates the dialog and finds
 * every child view in its constructor. Its setters then write text straight into those views and
 * record which buttons to show. create() turns those flags into visibility, dividers, click
 * handling, margins and colours, and returns the dialog. The dialog caps its own width when it
 * starts and refuses to show over a finishing or destroyed activity.
 */
package cn.galnotia.draw.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.ResourceHelper;

import com.scwang.smartrefresh.layout.util.DensityUtil;

public class CommonDialog extends AlertDialog {

	/**
	 * Width is the smaller of the dimension resource and eleven twelfths of the screen; for
	 * example, a 1080 px screen caps it at 1080 * 11 / 12 = 990 px. Height stays wrap-content.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (getWindow() != null) {
			int targetWidth = ResourceHelper.getDimensionPixelSize(R.dimen.common_dialog_width);
			int maxWidth = CommonHelper.screenWidth * 11 / 12;
			getWindow().setLayout(Math.min(targetWidth, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private CommonDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * Showing a dialog whose host activity is finishing or destroyed is skipped silently; contexts
	 * that are not activities always show.
	 */
	@Override
	public void show() {
		Context context = getContext();
		if (context instanceof Activity){
			if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
				super.show();
			}
		}else{
			super.show();
		}
	}

	/**
	 * Each Builder owns exactly one dialog, made in the constructor, so calling create() twice
	 * returns the same instance with its handlers attached again.
	 */
	public static class Builder {
		private Context context;
		/**
		 * Private constructor of CommonDialog is reachable only through this nested builder.
		 */
		private CommonDialog dialog;
		private boolean cancelable = true;
		//默认点击外部会取消
		private boolean canceledOnTouchOutside = true;
		//默认添加边距
		private boolean hasMargin = true;

		private View contentView;

		//提示内容
		private TextView msgTv;
		//自定义布局
		private RelativeLayout customViewLl;
		//取消按钮
		private TextView cancelBtn;
		//确定按钮
		private TextView confirmBtn;
		//中间的按钮
		private TextView middleBtn;
		//中间的分割线
		private View middleLine;
		private View middleVertical;
		//上分割线
		private View topSpace;
		//按按钮布局
		private View btnLayout;
		//提示内容的父布局
		private View msgParent;
		//标题
		private TextView titleView;
		//复选框
		private CheckBox logoutCheckbox;

		private View contentLayout;
		//底部按钮是否使用条目文字颜色，否则使用主题色
		private boolean useItemTextColor = true;
		//是否显示取消按钮
		private boolean showCancel = false;
		private boolean showSure = false;
		private boolean showMiddle = false;
		private View.OnClickListener sureClickListener;
		//取消回调
		private DialogCallback cancelCallback;
		//确定回调
		private DialogCallback sureCallback;
		//中间按钮回调
		private DialogCallback middleCallback;
		//取消点击事件
		private View.OnClickListener cancelClickListener;
		//中间按钮点击事件
		private View.OnClickListener middleClickListener;

		private int animation = 0;

		/**
		 * Inflates the layout once and hides every optional piece (buttons, dividers, title,
		 * checkbox), so create() only has to make visible what the setters asked for.
		 */
		public Builder(Context context) {
			this.context = context;
			this.dialog = new CommonDialog(context, R.style.DialogThemeRoundCorner);
			this.contentView = LayoutInflater.from(context)
					.inflate(R.layout.dialog_coin_lack, null, false);
			msgTv = contentView.findViewById(R.id.msg_tv);
			cancelBtn = contentView.findViewById(R.id.tv_cancel);
			cancelBtn.setVisibility(View.GONE);

			confirmBtn = contentView.findViewById(R.id.tv_sure);
			confirmBtn.setVisibility(View.GONE);

			middleBtn = contentView.findViewById(R.id.tv_middle);
			middleBtn.setVisibility(View.GONE);

			customViewLl = contentView.findViewById(R.id.msg_layout);
			middleLine = contentView.findViewById(R.id.divider);
			middleLine.setVisibility(View.GONE);
			middleVertical = contentView.findViewById(R.id.divider1);
			middleVertical.setVisibility(View.GONE);
			topSpace = contentView.findViewById(R.id.view_divider_1);
			btnLayout = contentView.findViewById(R.id.btn_layout);
			msgParent = contentView.findViewById(R.id.msg_parent);
			titleView = contentView.findViewById(R.id.dialog_title_view);
			titleView.setVisibility(View.GONE);
			logoutCheckbox = contentView.findViewById(R.id.checkbox);
			logoutCheckbox.setVisibility(View.GONE);
			contentLayout = contentView.findViewById(R.id.dialog_content);
		}

		/**
		 * Button visibility is decided here from the show flags, not in the setters. Setters
		 * called after create() still change text on the shared views but do not reveal a button.
		 */
		public CommonDialog create() {
			int btnNum = 0;
			//设置了取消按钮，把取消按钮显示出来
			if (showCancel) {
				cancelBtn.setVisibility(View.VISIBLE);
				btnNum++;
			}
			if (showSure) {
				confirmBtn.setVisibility(View.VISIBLE);
				btnNum++;
			}
			if (showMiddle) {
				middleBtn.setVisibility(View.VISIBLE);
				btnNum++;
			}
			// Divider rules: with three buttons both dividers show. With two buttons, a pair that
			// includes cancel uses middleLine and the sure-plus-middle pair uses middleVertical.
			// One button gets no divider. Zero buttons hides the whole button row and the space
			// above it.
			if (btnNum == 3) {
				middleLine.setVisibility(View.VISIBLE);
				middleVertical.setVisibility(View.VISIBLE);
			} else if (btnNum == 2) {
				if (showCancel) {
					middleLine.setVisibility(View.VISIBLE);
				} else if (showSure) {
					middleVertical.setVisibility(View.VISIBLE);
				}
			} else if (btnNum == 0) {
				btnLayout.setVisibility(View.GONE);
				topSpace.setVisibility(View.GONE);
			}
			// Each button dismisses first and then notifies. A View.OnClickListener takes
			// precedence over a DialogCallback when both were set through the two setter
			// overloads.
			cancelBtn.setOnClickListener(v -> {
				dialog.dismiss();
				if (cancelClickListener != null) {
					cancelClickListener.onClick(v);
				} else if (cancelCallback != null) {
					cancelCallback.onAction(dialog);
				}
			});
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (checkboxAction != null && logoutCheckbox.isChecked()) {
						checkboxAction.run();
					}
					if (sureClickListener != null) {
						sureClickListener.onClick(v);
					} else if (sureCallback != null) {
						sureCallback.onAction(dialog);
					}
				}
			});
			middleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (checkboxAction != null && logoutCheckbox.isChecked()) {
						checkboxAction.run();
					}
					if (middleClickListener != null) {
						middleClickListener.onClick(v);
					} else if (middleCallback != null) {
						middleCallback.onAction(dialog);
					}
				}
			});
			// Dialog-level flags are applied only now, so setCancelable and
			// setCanceledOnTouchOutside must be called before create().
			dialog.setView(contentView);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			dialog.setAnimation(animation);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
			// When margins are turned off, all four margins are zeroed. When they are on, margins
			// change only if the checkbox is visible, and otherwise the layout's own margins stay.
			if (hasMargin) {
				if (logoutCheckbox.getVisibility() == View.VISIBLE) {
					layoutParams.setMargins(DensityUtil.dp2px(25.0F), DensityUtil.dp2px(27.0F), DensityUtil.dp2px(25.0F), DensityUtil.dp2px(12.0F));
				}
			} else {
				layoutParams.setMargins(0, 0, 0, 0);
			}

			// One colour is resolved from the theme and applied to all three buttons: the item
			// text colour by default, the accent colour otherwise.
			int colorValue;
			if (useItemTextColor) {
				//适配主题下的文字颜色
				colorValue = ThemeUtils.resolveContextAttribute(this.context, R.attr.item_text_color).data;
			} else {
				colorValue = ThemeUtils.resolveContextAttribute(this.context, R.attr.colorAccent).data;
			}

			confirmBtn.setTextColor(colorValue);
			cancelBtn.setTextColor(colorValue);
			middleBtn.setTextColor(colorValue);

			return dialog;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			this.canceledOnTouchOutside = cancel;
			return this;
		}

		/**
		 * 提示内容
		 */
		public Builder setMessageRes(int resId) {
			setMessage(ResourceHelper.getString(resId));
			return this;
		}

		public Builder setMessageGravity(int gravity) {
			this.msgTv.setGravity(gravity);
			return this;
		}

		/**
		 * Shows the message area and hides the custom-view area. setCustomView does the reverse,
		 * so whichever of the two is called last wins.
		 */
		public Builder setMessage(@NonNull String msg) {
			msgTv.setText(msg);
			this.msgParent.setVisibility(View.VISIBLE);
			customViewLl.setVisibility(View.GONE);
			return this;
		}

		/**
		 * Records that the middle button should appear; its visibility changes only in create().
		 */
		public Builder setMiddleButton(@NonNull String text, DialogCallback action) {
			this.middleBtn.setText(text);
			this.middleCallback = action;
			this.showMiddle = true;
			return this;
		}

		/**
		 * Clears any earlier custom view before adding the new one at full width and wrap-content
		 * height.
		 */
		public Builder setCustomView(View customView) {
			customViewLl.setVisibility(View.VISIBLE);
			this.msgParent.setVisibility(View.GONE);
			customViewLl.removeAllViews();
			customViewLl.addView(customView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return this;
		}

		/**
		 * Click-listener form of the cancel setter. It is kept separate from the DialogCallback
		 * overload below, and the listener wins in create() if both are set.
		 */
		public Builder setCancelButton(@NonNull String text, View.OnClickListener action) {
			this.cancelBtn.setText(text);
			this.cancelClickListener = action;
			this.showCancel = true;
			return this;
		}

		/**
		 * Resolves the string resource, then delegates to the listener overload.
		 */
		public Builder setCancelButtonRes(int resID, View.OnClickListener action) {
			setCancelButton(ResourceHelper.getString(resID), action);
			return this;
		}

		/**
		 * Callback form; the callback receives the dialog after it has been dismissed.
		 */
		public Builder setCancelButton(@NonNull String text, DialogCallback action) {
			this.cancelBtn.setText(text);
			this.cancelCallback = action;
			this.showCancel = true;
			return this;
		}

		public Builder setTitle(@NonNull String text) {
			titleView.setText(text);
			titleView.setVisibility(View.VISIBLE);
			return this;
		}

		/**
		 * Click-listener form of the confirm setter; it takes precedence over the DialogCallback
		 * overload.
		 */
		public Builder setSureButton(@NonNull String text, View.OnClickListener action) {
			this.confirmBtn.setText(text);
			this.sureClickListener = action;
			this.showSure = true;
			return this;
		}

		public Builder setSureButtonRes(int resId, View.OnClickListener action) {
			setSureButton(ResourceHelper.getString(resId), action);
			return this;
		}

		/**
		 * Callback form of the confirm setter; it is used only when no click listener is set.
		 */
		public Builder setSureButton(@NonNull String text, DialogCallback action) {
			this.confirmBtn.setText(text);
			this.sureCallback = action;
			this.showSure = true;
			return this;
		}

		private Runnable checkboxAction;

		public Builder setTitleRes(int resID) {
			setTitle(ResourceHelper.getString(resID));
			return this;
		}
	}


	public void setAnimation(int animationRes) {
		// No-op.
	}

	/**
	 * Receives the dialog after the button that fired it has already dismissed it.
	 */
	public interface DialogCallback {
		void onAction(Dialog on);
	}

}
