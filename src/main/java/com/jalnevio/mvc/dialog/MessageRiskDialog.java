/*
 * Builds a message dialog from the dialog_message layout, with an optional close icon, checkbox,
 * back-key blocking and auto-close countdown. Builder setters store options, and create() applies
 * them once to a freshly inflated view tree. When no title is set and delay is non-zero, create()
 * starts a java.util.Timer that ticks once a second on its own thread. Each tick passes work to
 * two Handlers: one rewrites the title with the remaining seconds, the other fires the confirm
 * view or dismisses the dialog. The close icon, the confirm and cancel views and a tap on the
 * title each call destroyCloseTimer() to stop the countdown.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.TransferPhoneRunErrorActivity;
import com.jalnevio.mvc.util.Common;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MessageRiskDialog extends Dialog {
    public MessageRiskDialog(Context context, int theme) {
        super(context, theme);
    }

    public MessageRiskDialog(Context context) {
        super(context);
    }
    
    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private boolean showClose = false;
        /**
         * Seconds for the countdown. The timer task decrements this field in place, so after the
         * countdown starts it no longer holds the configured value.
         */
        private int delay = 0;
        private boolean showCheck = false;
        /**
         * Mirrors the checkbox through its change listener and is read back with getIsChecked().
         */
        private boolean isChecked = false;
        private String checkBoxTitle;
        /**
         * When false, create() installs a key listener that swallows the back key.
         */
        private boolean cancelAble = true;
        private String positiveButtonText;
        private String negativeButtonText;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;
        private MessageRiskDialog dialog;
        private TextView tvMessageTitle;
        private TextView tvMessageOther;
        private TextView tvMessageConfirm;
        private CheckBox checkBox;
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }
        public Builder setShowCheck(boolean showCheck) {
            this.showCheck = showCheck;
            return this;
        }
        public Builder setCancelAble(boolean cancelAble) {
            this.cancelAble = cancelAble;
            return this;
        }
        public Builder setCheckBoxTitle(String checkBoxTitle) {
            this.checkBoxTitle = checkBoxTitle;
            return this;
        }
        /**
         * Stays false until the box is toggled, and it is not reset between create() calls.
         */
        public boolean getIsChecked() {
            return this.isChecked;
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
         * Takes effect only when no title is set. With a title, create() shows that title and
         * starts no countdown.
         */
        public Builder setDelay(int v) {
            this.delay = v;
            return this;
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


        /**
         * Null until the countdown starts and again after destroyCloseTimer(), which is how
         * startCallTimer() knows it must build a new timer and task.
         */
        private Timer timerClose;

        TimerTask timerCloseTask;

        /**
         * The no-argument Handler constructor binds this handler to the looper of the thread that
         * constructs the builder. That thread must be the UI thread, because the handler updates a
         * view.
         */
        Handler handleCloseShow = new Handler() {
            public void handleMessage(Message msg) {
                // The number shown is the delay value carried in arg1 when the tick was posted.
                String str = MessageFormat.format(
                        "<font color = '#CC3333'><b><big>{0}</big></b></font> 秒后自动关闭<font color = '#EE8822'><small>(点击取消倒计时)</small></font>", msg.arg1);
                tvMessageTitle.setText(Html.fromHtml(str));
            };
        };
        /**
         * Bound to the same looper, so the timer thread reaches the dialog only through messages
         * sent to this handler.
         */
        Handler handleClose = new Handler() {
            public void handleMessage(Message msg) {
                // performClick runs the confirm listener even when the button is hidden. Without a
                // listener, the timer is stopped and the dialog dismissed here.
                if (!tvMessageConfirm.performClick()) {
                    destroyCloseTimer();
                    dialog.dismiss();
                }
            };
        };

        public void initCloseTimer(){
            timerCloseTask = new TimerTask(){
                @Override
                public void run() {
                    // Trace with delay 3: ticks at 0 s, 1 s and 2 s post 3, 2 and 1 to the title
                    // handler. The third tick drops delay to 0 and sends the close message, so the
                    // dialog closes about two seconds after it shows 3.
                    handleCloseShow.obtainMessage(0, delay, 0).sendToTarget();
                    delay--;
                    if (delay == 0)
                        handleClose.sendEmptyMessage(0);
                }
            };
            // The timer is only created here; startCallTimer() schedules the task on it.
            timerClose = new Timer();
        }
        private void startCallTimer(){
            if (timerClose == null){
                initCloseTimer();
            }
            // The first tick runs at once, then one every 1000 ms. A TimerTask can be scheduled
            // only once, so a restart relies on destroyCloseTimer() nulling both fields so that
            // initCloseTimer() builds fresh ones.
            timerClose.schedule(timerCloseTask, 0, 1000);
        }
        /**
         * The null checks turn repeated calls into no-ops. Cancelling stops future ticks, but a
         * message already posted to a handler can still arrive.
         */
        private void destroyCloseTimer(){
            if (timerClose != null){
                timerClose.cancel();
                timerClose = null;
            }
            if (timerCloseTask != null){
                timerCloseTask.cancel();
                timerCloseTask = null;
            }
        }
        //创建dialog
        public MessageRiskDialog create() {
            LayoutInflater inflate = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new MessageRiskDialog(context, R.style.MessageDialog);
            dialog.setContentView(R.layout.dialog_message);
            // Views are wired on this separately inflated tree, which replaces the placeholder
            // content at the end of create().
            View layout = inflate.inflate(R.layout.dialog_message, null);
            tvMessageTitle = (TextView) layout.findViewById(R.id.tvMessageTitle);
            tvMessageOther = (TextView) layout.findViewById(R.id.tvMessageOther);
            checkBox = (CheckBox) layout.findViewById(R.id.checkBox);

            if (showCheck) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setText(checkBoxTitle);
            }else {
                checkBox.setVisibility(View.GONE);
            }
            // Attached whether or not the box is shown, so a hidden box leaves isChecked false.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    isChecked = checked;
                }
            });

            tvMessageOther.setVisibility(View.GONE);

            // A tap on the title, which is where the countdown appears, stops the timer, but only
            // when Common.isNotFastDoubleClick() returns true.
            tvMessageTitle.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick() ) {
                        destroyCloseTimer();
                    }
                }
            });
            // This view is hidden just above. When clicked it stops the countdown and starts
            // TransferPhoneRunErrorActivity from the builder's context without dismissing the
            // dialog.
            tvMessageOther.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick() ) {
                        destroyCloseTimer();
                        Intent i = new Intent(context, TransferPhoneRunErrorActivity.class);
                        context.startActivity(i);
                    }
                }
            });

            tvMessageConfirm = (TextView) layout
                    .findViewById(R.id.tvMessageConfirm);
            // The countdown reuses the title view, so it runs only when no title is set. With no
            // title and a delay of 0, the view is hidden instead.
            if (this.title == null) {
                if (delay == 0) {
                    tvMessageTitle.setVisibility(View.GONE);
                }else {
                    // Ticking begins inside create(), before the caller shows the dialog.
                    startCallTimer();
                }
            } else {
                tvMessageTitle.setText(this.title);
            }

            if (showClose) {
                layout.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        destroyCloseTimer();
                        dialog.dismiss();
                    }
                });
            }else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                layout.findViewById(R.id.ivClose).setVisibility(View.INVISIBLE);
            }

            // set the confirm button
            if (positiveButtonText != null) {
                tvMessageConfirm.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    tvMessageConfirm
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener runs first, then the timer stops and the dialog
                                    // closes. An exception skips both steps and is only logged.
                                    try {
                                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                        destroyCloseTimer();
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e("MessageRiskDialog", "positive button listener failed", e);
                                    }
                                }
                            });
                }
            } else {
                // With no positive text the listener is never attached, so at zero the close
                // handler's performClick finds nothing to run and it dismisses the dialog itself.
                tvMessageConfirm.setVisibility(View.GONE);
            }

            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.tvMessageCancel))
                        .setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.tvMessageCancel)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The cancel view does not dismiss the dialog: the listener
                                    // decides that, and the countdown is stopped after it returns.
                                    negativeButtonClickListener
                                            .onClick(dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                    destroyCloseTimer();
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
            // Returning true consumes the back key so the dialog is not cancelled, while other
            // keys fall through to normal handling.
            if (!cancelAble) {
                dialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                            return true;
                        else
                            return false;
                    }
                });
            }
            // Swaps the placeholder content for the configured tree so the wired views are the
            // ones displayed.
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
