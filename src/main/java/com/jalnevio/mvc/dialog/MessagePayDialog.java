/*
 * Builds a pay-method dialog from the dialog_pay layout. Setters on the nested Builder store the
 * title, message, button texts and listeners, and create() applies them once to a freshly inflated
 * view tree. Two radio buttons write the chosen pay method into the builder's payWay field.
 * Callers read that choice through getPayWay() on the builder they kept, because the button
 * listeners receive only the dialog.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalnevio.mvc.R;

//构建对话框
public  class MessagePayDialog extends Dialog {
	
	public MessagePayDialog(Context context, int theme) {
		super(context, theme);
	}

	public MessagePayDialog(Context context) {
		super(context);
	}
	
	//构造器
	public static class Builder {
		private Context context;
		private String message;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		/**
		 * Assigned in create() and passed to the button listeners as their DialogInterface
		 * argument.
		 */
		private MessagePayDialog dialog;
		private TextView tvMessageTitle;
		private TextView tvMessageConfirm;
		private RadioButton rdbPayAlipay;
		private RadioButton rdbPayWechat;
		//默认支付方式：1微信、2支付宝
		private int payWay = 2;
		/**
		 * The context resolves string resources for the int setters and supplies the inflater in
		 * create().
		 */
		public Builder(Context context) {
			this.context = context;
		}
		
		//设置内容
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}
		
		public Builder setMessage(int message) {
			// The resource text is cast to String, so the int overloads expect plain, unstyled
			// string resources.
			this.message = (String) context.getText(message);
			return this;
		}
		
		//设置标题
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}
		
		/**
		 * Returns 2 until a radio button is clicked. After that it holds the last choice, 1 or 2
		 * as the field's comment describes, and it is not reset between create() calls.
		 */
		public int getPayWay() {
			return this.payWay;
		}
		
		//设置确定按钮
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		//设置取消按钮
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		//创建dialog
		public MessagePayDialog create() {
			LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialog = new MessagePayDialog(context, R.style.MessageDialog);
			dialog.setContentView(R.layout.dialog_pay);
			// All views wired below belong to this inflated tree, not to the content view set just
			// above.
			View layout = inflate.inflate(R.layout.dialog_pay, null);
			tvMessageTitle = (TextView) layout.findViewById(R.id.tvMessageTitle);
			rdbPayAlipay = (RadioButton) layout.findViewById(R.id.rdbPayAlipay);
			rdbPayWechat = (RadioButton) layout.findViewById(R.id.rdbPayWechat);

			// Only clicks update payWay, so the checked state the layout starts with does not
			// change it.
			rdbPayAlipay.setOnClickListener(v -> {
				payWay = 2;
			});

			rdbPayWechat.setOnClickListener(v -> {
				payWay = 1;
			});

			tvMessageConfirm = (TextView) layout
					.findViewById(R.id.tvMessageConfirm);
			if (this.title == null) {
				tvMessageTitle.setVisibility(View.GONE);
			} else {
				tvMessageTitle.setText(this.title);
			}
			
			// set the confirm button
			if (positiveButtonText != null) {
				tvMessageConfirm.setText(positiveButtonText);
				// If text is set with a null listener, the confirm view stays visible but does
				// nothing when tapped.
				if (positiveButtonClickListener != null) {
					tvMessageConfirm
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The listener runs before dismiss. If it throws, the
									// exception is logged and the dialog stays open.
									try {
										positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
										dialog.dismiss();
									} catch (Exception e) {
										Log.e("MessagePayDialog", "positive button listener failed", e);
									}
								}
							});
				}
			} else {
				tvMessageConfirm.setVisibility(View.GONE);
			}
			
			// set the cancel button
			if (negativeButtonText != null) {
				((TextView) layout.findViewById(R.id.tvMessageCancel))
						.setText(negativeButtonText);
				// The cancel listener does not dismiss the dialog, so closing is left to the
				// listener through the DialogInterface it receives.
				if (negativeButtonClickListener != null) {
					((TextView) layout.findViewById(R.id.tvMessageCancel))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									negativeButtonClickListener
											.onClick(dialog,
													DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.tvMessageCancel).setVisibility(
						View.GONE);
			}
			
			// hide the divider line unless both buttons are shown
			if (negativeButtonText == null || positiveButtonText == null) {
				layout.findViewById(R.id.vMessageLine).setVisibility(
						View.GONE);
			}
			
			// set the message
			if (message != null){
				((TextView) layout.findViewById(R.id.tvMessageContent)).setText(message);
			}
			// Swaps in the configured tree so the views set up above are the ones displayed.
			dialog.setContentView(layout);
			return dialog;
		}

	}
}
