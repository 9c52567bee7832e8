/*
 * Builds a themed confirmation dialog with a title, a message, up to two text buttons, an optional
 * close icon and an optional checkbox. Callers chain setters on the nested Builder and then call
 * create(), which inflates the layout and applies every stored value. Until create() runs, the
 * values only sit in Builder fields. The checkbox state is kept on the Builder itself while the
 * dialog is open, so the caller reads it back through getIsChecked(), for example from inside the
 * positive listener. A tip line beneath the checkbox switches between two texts as the box is
 * toggled.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalnevio.mvc.R;

/**
 * Adds no behaviour of its own; the Builder below sets up every view and listener.
 */
public class MessageCheckDialog extends Dialog {

    /**
     * Builder.create() uses this constructor with R.style.MessageDialog.
     */
    public MessageCheckDialog(Context context, int theme) {
        super(context, theme);
    }

    public MessageCheckDialog(Context context) {
        super(context);
    }

    /**
     * One Builder serves one dialog at a time: create() stores the new dialog and its views in
     * fields, and the anonymous listeners read those fields. A second create() call on the same
     * Builder replaces them.
     */
    public static class Builder {
        private Context context;
        /**
         * A null string means its view is hidden (check text, off tip, buttons) or keeps its text
         * from the layout (title, message).
         */
        private String message, title, checkText, checkTipOn, checkTipOff;
        private String positiveButtonText;
        private String negativeButtonText;
        private CheckBox checkBox;

        private TextView tvMessageTitle;
        private TextView tvMessageConfirm;
        private TextView tvMessageCheck;

        private MessageCheckDialog dialog;

        private DialogInterface.OnClickListener positiveButtonClickListener,
                negativeButtonClickListener;

        private boolean showClose = false;
        private boolean cancelAble = true;

        /**
         * Written only by the checkbox listener set up in create(); it stays false until the user
         * toggles the box.
         */
        private boolean isChecked = false;  //勾选状态

        public Builder(Context context) {
            this.context = context;
        }

        //设置关闭按钮
        public Builder setShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }

        //设置是否允许返回键取消对话框
        public Builder setCancelAble(boolean cancelAble) {
            this.cancelAble = cancelAble;
            return this;
        }

        /**
         * Gives the live checkbox state while the dialog is shown, so it can be read inside a
         * button listener before the dialog is dismissed.
         */
        public boolean getIsChecked() {
            return isChecked;
        }

        //数据
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the cast works only for a plain-text resource; a
            // styled string resource is returned as a Spanned and throws ClassCastException here.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCheckText(String title) {
            this.checkText = title;
            return this;
        }

        public Builder setCheckTipOn(String title) {
            this.checkTipOn = title;
            return this;
        }

        public Builder setCheckTipOff(String title) {
            this.checkTipOff = title;
            return this;
        }

        /**
         * The resource is resolved at once, so the context must be able to load resources when
         * this is called, not only when create() runs.
         */
        public Builder setPositiveButton(int textId,
                                         OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(textId);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text,
                                         OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId,
                                         OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(textId);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text,
                                         OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Builds a fresh dialog on each call from the values set so far. Setters called after
         * create() have no effect on the dialog it returned.
         */
        public MessageCheckDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            dialog = new MessageCheckDialog(context, R.style.MessageDialog);

            // The view inflated on the next line replaces this content at the end of create(), and
            // only that inflated copy is wired up.
            dialog.setContentView(R.layout.dialog_message_check);
            View layout = inflater.inflate(R.layout.dialog_message_check, null);
            //当前视图
            tvMessageTitle = (TextView) layout.findViewById(R.id.tvMessageTitle);
            checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
            tvMessageCheck = (TextView) layout.findViewById(R.id.tvMessageCheck);
            // With no check text, the checkbox is hidden but keeps its listener, so isChecked
            // stays false.
            if(checkText == null){
                checkBox.setVisibility(View.GONE);
            }else{
                checkBox.setText(checkText);
            }
            // With no off-tip, the tip view is GONE, and toggling the checkbox changes its text
            // without making it visible.
            if(checkTipOff == null){
                tvMessageCheck.setVisibility(View.GONE);
            }else {
                tvMessageCheck.setText(checkTipOff);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With checkTipOn "A" and checkTipOff "B", checking shows "A" and unchecking
                    // shows "B"; a null checkTipOn clears the text.
                    Builder.this.isChecked = isChecked;
                    if(Builder.this.isChecked){
                        tvMessageCheck.setText(checkTipOn);
                    }else{
                        tvMessageCheck.setText(checkTipOff);
                    }
                }
            });

            tvMessageConfirm = (TextView) layout.findViewById(R.id.tvMessageConfirm);

            if (title != null) {    //标题数据
                tvMessageTitle.setText(title);
            }

            //关闭按钮
            if(showClose){
                layout.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }else{
                layout.findViewById(R.id.ivClose).setVisibility(View.INVISIBLE);
            }

            // set the confirm button
            if (positiveButtonText != null) {
                tvMessageConfirm.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    // The listener runs before dismiss(). If it throws, the exception is logged
                    // and the dialog stays open. Text without a listener leaves the button inert.
                    tvMessageConfirm
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        positiveButtonClickListener.onClick(
                                                dialog,
                                                DialogInterface.BUTTON_POSITIVE);
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e("MessageCheckDialog", "positive button listener failed", e);
                                    }
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                tvMessageConfirm.setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.tvMessageCancel))
                        .setText(negativeButtonText);
                // Only the listener runs: tapping cancel does not dismiss the dialog, so the
                // listener has to call dismiss() itself, and an exception from it is not caught.
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.tvMessageCancel)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            negativeButtonClickListener
                                                    .onClick(
                                                            dialog,
                                                            DialogInterface.BUTTON_NEGATIVE);
                                        }
                                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.tvMessageCancel).setVisibility(
                        View.GONE);
            }

            // 只有一个按钮，隐藏中间白线
            if ((negativeButtonText == null) || (positiveButtonText == null)) {
                // 隐藏线
                layout.findViewById(R.id.vMessageLine).setVisibility(View.GONE);
            }

            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.tvMessageContent))
                        .setText(message);
            }
            // Only the back key is blocked; the setting does not affect other ways of cancelling
            // the dialog.
            if (!cancelAble) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true consumes BACK so the dialog never sees it; every other
                        // key returns false and is handled as usual.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The fully configured inflated view becomes the content the caller sees on show().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
