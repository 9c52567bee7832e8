/*
 * Builds a themed message dialog that can count down and then tap its own confirm button, with
 * optional number-filter and random-pick checkboxes, a help link and a close icon. Callers chain
 * setters on the nested Builder and call create(), which inflates the layout, wires the views and
 * starts a java.util.Timer when there is a delay but no title. The timer thread runs a TimerTask
 * every second; the task never touches views and instead posts to two Handlers on the Builder's
 * thread. One Handler redraws the countdown title and the other performs the confirm click. Every
 * path that ends the dialog (confirm, cancel, close icon, title tap, help link, cancel event)
 * calls destroyCloseTimer() so the countdown stops. The checkbox states live on the Builder and
 * are read back through its getters.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * 消息对话框
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    public MessageDialog(Context context) {
        super(context);
    }

    /**
     * One Builder serves one dialog: create() stores the dialog, its views and the timer in fields
     * that the listeners and Handlers share, so a second create() on the same Builder replaces
     * them.
     */
    public static class Builder {
        private Context context;
        private String message, title;
        private String checkBoxTitle;
        private String positiveButtonText;
        private String negativeButtonText;
        private CheckBox checkBox;
        private CheckBox checkBoxRandom;

        private TextView tvMessageTitle;
        private TextView tvMessageOther;
        private TextView tvMessageConfirm;
        private TextView tvMessageCheck;

        private MessageDialog dialog;

        private DialogInterface.OnClickListener positiveButtonClickListener,
                negativeButtonClickListener;

        private boolean showClose = false;
        /**
         * Also used as the live counter: the timer task reads it for the displayed number and
         * decrements it on the timer thread.
         */
        private int delay = 0; //倒计时秒数，结束后自动触发确定按钮
        private boolean showCheck = false;  //默认不显示过滤规则
        private boolean showRandom = false;  //默认不显示随机选号
        private boolean cancelAble = true;

        /**
         * Both flags are written only by the checkbox listeners and stay false until the user
         * toggles the boxes.
         */
        private boolean isChecked = false;  //是否打开过滤规则
        private boolean isCheckedRandom = false;  //是否选择随机选号

        private boolean showTransferHelp = false;  //显示帮助入口
        private boolean showButton = true;  //显示或隐藏按钮
        /**
         * Null until startCallTimer() runs and again after destroyCloseTimer(); a cancelled Timer
         * cannot be reused, hence the reset.
         */
        private Timer timerClose;//倒计时定时器
        TimerTask timerCloseTask;//倒计时

        /**
         * new Handler() binds to the looper of the thread creating the Builder, so build on the
         * main thread. The timer thread posts here instead of touching views. The text shows the
         * delay value carried in arg1 when the tick was posted.
         */
        Handler handleCloseShow = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The "tap to cancel" hint is added only when showButton is true, because create()
                // makes the title tappable for stopping the countdown only in that case.
                if(showButton) {
                    // {0} is replaced by arg1, the delay value the timer task posted before
                    // decrementing it; Html.fromHtml then turns the font tags into styled text.
                    String str = MessageFormat.format(
                            "<font color = '#CC3333'><b><big>{0}</big></b></font> 秒后开始拨打<font color = '#EE8822'><small>(点击取消倒计时)</small></font>",
                            msg.arg1);
                    tvMessageTitle.setText(Html.fromHtml(str));
                }
                else{
                    String str = MessageFormat.format(
                            "<font color = '#CC3333'><b><big>{0}</big></b></font> 秒后开始拨打",
                            msg.arg1);
                    tvMessageTitle.setText(Html.fromHtml(str));
                }
            }
        };
        /**
         * Simulates tapping confirm, so the same listener, timer teardown and dismiss run as for a
         * real tap. With no positive listener set, the tap does nothing, but the timer is still
         * stopped.
         */
        Handler handleClose = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the Handler's thread, so the click listener and dismiss run there too.
                tvMessageConfirm.performClick();
                destroyCloseTimer();
            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        //设置关闭按钮
        public Builder setShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }

        //设置是否显示过滤规则
        public Builder setShowCheck(boolean showCheck) {
            this.showCheck = showCheck;
            return this;
        }

        //设置是否随机选号
        public Builder setShowRandom(boolean showRandom) {
            this.showRandom = showRandom;
            return this;
        }

        //设置显示帮助按钮
        public Builder setShowTransferHelp(boolean showTransferHelp) {
            this.showTransferHelp = showTransferHelp;
            return this;
        }

        //设置是否允许返回键取消对话框
        public Builder setCancelAble(boolean cancelAble) {
            this.cancelAble = cancelAble;
            return this;
        }

        //设置过滤规则勾选框文字
        public Builder setCheckBoxTitle(String checkBoxTitle) {
            this.checkBoxTitle = checkBoxTitle;
            return this;
        }

        //设置显示按钮
        public Builder setShowButton(boolean showButton) {
            this.showButton = showButton;
            return this;
        }

        /**
         * Both getters give the live checkbox state while the dialog is shown, so a button
         * listener can read them before the dialog is dismissed.
         */
        public boolean getIsCheckedRandom() {
            return isCheckedRandom;
        }

        public boolean getIsChecked() {
            return isChecked;
        }

        //数据
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // getText returns a CharSequence; the cast works only for a plain-text resource, and a
            // styled resource throws ClassCastException.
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

        //设置倒计时秒数
        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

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
         * Creates the timer and its task on first use, then starts the task at once and repeats it
         * every 1000 ms.
         */
        private void startCallTimer() {
            if (timerClose == null) {
                initCloseTimer();
            }

            timerClose.schedule(timerCloseTask, 0, 1000);  //延时，间隔

        }

        /**
         * Example with delay 3: tick one posts 3 and leaves 2, tick two posts 2 and leaves 1, tick
         * three posts 1 and leaves 0, which also posts to handleClose. The title reads 3, 2, 1 and
         * confirm fires about two seconds after the start, since the first tick runs immediately.
         */
        public void initCloseTimer() {
            timerCloseTask = new TimerTask() {
                @Override
                public void run() {
                    // 显示倒计时
                    handleCloseShow.obtainMessage(0, delay, 0).sendToTarget();
                    delay--;
                    // The check is for exactly 0, so the confirm message is posted once, on the
                    // tick that brings the counter down from 1.
                    if (delay == 0) {   //延时倒计时完成
                        // 触发确定按钮
                        handleClose.sendEmptyMessage(0);
                    }
                }
            };

            timerClose = new Timer();
        }

        /**
         * Cancels and clears both objects, so a second call does nothing and a later
         * startCallTimer() builds new ones.
         */
        private void destroyCloseTimer() {
            if (timerClose != null) {
                timerClose.cancel();
                timerClose = null;
            }

            if (timerCloseTask != null) {
                timerCloseTask.cancel();
                timerCloseTask = null;
            }
        }

        /**
         * Builds a new dialog from the values set so far and may start the countdown right away,
         * before show() is called.
         */
        public MessageDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            dialog = new MessageDialog(context, R.style.MessageDialog);

            // The view inflated on the next line replaces this content at the end of create(), and
            // only that copy is wired up.
            dialog.setContentView(R.layout.dialog_message);
            View layout = inflater.inflate(R.layout.dialog_message, null);
            //当前视图
            tvMessageTitle = (TextView) layout.findViewById(R.id.tvMessageTitle);
            tvMessageOther = (TextView) layout.findViewById(R.id.tvMessageOther);
            tvMessageCheck = (TextView) layout.findViewById(R.id.tvMessageCheck);
            checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
            checkBoxRandom = (CheckBox) layout.findViewById(R.id.checkBoxRandom);

            // Preferences are read once here, so changes made while the dialog is open are not
            // reflected in the text.
            if (showCheck) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setText(checkBoxTitle);
                tvMessageCheck.setVisibility(View.VISIBLE);

                // Defaults: mobile and landline off, digits on, so with nothing saved only the
                // digits phrase appears.
                SharedPreferences sharedPreferencesConfig = context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
                boolean importMobile = sharedPreferencesConfig.getBoolean("ImportMobile", false);
                boolean importTele = sharedPreferencesConfig.getBoolean("ImportTele", false);
                boolean importDigital = sharedPreferencesConfig.getBoolean("ImportDigital", true);


                // Each enabled flag appends its phrase in order; with mobile and digits on but
                // landline off, the mobile phrase is followed directly by the digits phrase, and
                // with all three off the brackets enclose an empty string.
                String strImport = "";
                if (importMobile) {

                    strImport = "手机号";
                }
                if (importTele) {

                    strImport = strImport + " 座机号";
                }
                if (importDigital) {

                    strImport = strImport + "数字即可导入";
                }
                String strFormat = "号码过滤规则(已限定" + strImport + ")\n您可以在“系统设置”修改";
                tvMessageCheck.setText(strFormat);
            } else{
                checkBox.setVisibility(View.GONE);
                tvMessageCheck.setVisibility(View.GONE);
            }

            if (showRandom) {
                checkBoxRandom.setVisibility(View.VISIBLE);
            } else{
                checkBoxRandom.setVisibility(View.GONE);
            }

            // Listeners are attached even when the boxes are hidden, so a hidden box leaves its
            // flag at false.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Builder.this.isChecked = isChecked;
                }
            });

            checkBoxRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Builder.this.isCheckedRandom = isChecked;
                }
            });


            //帮助
            if(showTransferHelp){
                tvMessageOther.setVisibility(View.VISIBLE);
            }else{
                tvMessageOther.setVisibility(View.GONE);
            }

            // Tapping the title only stops the countdown; the dialog stays open and confirm is not
            // clicked.
            if(showButton){
                tvMessageTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Common.isNotFastDoubleClick() filters rapid repeat taps; when it returns
                        // false the tap is ignored and the timer keeps running.
                        if (Common.isNotFastDoubleClick()) {
                            destroyCloseTimer();//关闭计时器
                        }
                    }
                });
            }


            // The handler is attached even when the help link is hidden; it stops the countdown
            // before opening the help activity but does not dismiss the dialog.
            tvMessageOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        //1、停止计时
                        destroyCloseTimer();//关闭计时器
                        //2.打开帮助页面
                        Intent intent = new Intent(context,
                                TransferPhoneRunErrorActivity.class);
                        context.startActivity(intent);
                    }
                }
            });

            tvMessageConfirm = (TextView) layout.findViewById(R.id.tvMessageConfirm);

            // A set title always takes priority: the countdown redraws the title, so it starts
            // only when there is none, and a null title with delay 0 hides the title row.
            if (title == null) {
                //启动计时器
                if (delay == 0) {    //无计时则隐藏标题
                    tvMessageTitle.setVisibility(View.GONE);
                } else {    //有计时
                    startCallTimer();
                }
            } else {    //标题数据
                tvMessageTitle.setText(title);
            }

            //关闭按钮
            if (showClose) {
                layout.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        destroyCloseTimer();
                        dialog.dismiss();
                    }
                });
            } else {
                layout.findViewById(R.id.ivClose).setVisibility(View.INVISIBLE);
            }

            // set the confirm button
            if (positiveButtonText != null) {
                tvMessageConfirm.setText(positiveButtonText);
                // With text but no listener, the confirm button has no click handler, so a
                // finished countdown's performClick does nothing and the dialog stays open.
                if (positiveButtonClickListener != null) {
                    tvMessageConfirm
                            .setOnClickListener(new View.OnClickListener() {
                                // Listener first, then timer teardown and dismiss. If the listener
                                // throws, both are skipped and the exception logged, so the
                                // countdown keeps running.
                                public void onClick(View v) {
                                    try {
                                        positiveButtonClickListener.onClick(
                                                dialog,
                                                DialogInterface.BUTTON_POSITIVE);
                                        destroyCloseTimer();
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e("MessageDialog", "positive button listener failed", e);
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
                // The listener runs first and then the timer stops; the dialog is not dismissed
                // here, so the listener has to call dismiss() itself, and if it throws, the timer
                // is not stopped.
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.tvMessageCancel)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            negativeButtonClickListener
                                                    .onClick(
                                                            dialog,
                                                            DialogInterface.BUTTON_NEGATIVE);
                                            destroyCloseTimer();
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
            // Cancelling (for example with back when allowed) stops the countdown so it cannot
            // click confirm on a dialog that is gone.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    destroyCloseTimer();
                }
            });
            if (!cancelAble) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Consuming BACK stops the dialog from cancelling, so the cancel
                            // listener above does not run; other keys return false and are handled
                            // as usual.
                            return true;
                        }
                        return false;
                    }
                });
            }
            // This runs after the button setup, so it hides buttons even when their text and
            // listeners were set; the confirm listener stays attached and the countdown can still
            // click it.
            if(!showButton){
                //隐藏取消和确定
                layout.findViewById(R.id.vMessageLine).setVisibility(View.GONE);
                layout.findViewById(R.id.tvMessageCancel).setVisibility(View.GONE);
                tvMessageConfirm.setVisibility(View.GONE);
            }
            // The fully configured inflated view becomes the content shown by show().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
