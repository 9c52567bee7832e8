/*
 * Builder for a themed loading dialog that shows a title and a close icon. create() either shows
 * the close icon at once, or hides it and starts a Timer when the dialog appears. The Timer counts
 * down delay ticks and then reveals the icon through a Handler. Dismissing the dialog cancels that
 * timer.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevio.mvc.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private DialogInterface.OnKeyListener keyListener;
        private View ivClose;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 是否显示关闭按钮
         */
        private boolean showClose = false;

        public Builder setShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }

        /**
         * 延迟几秒显示关闭按钮
         */
        private int delay = 6;
        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }
        /**
         * The Timer and its task are rebuilt on every show, because a cancelled Timer or TimerTask
         * cannot be scheduled again.
         */
        private Timer timerClose;
        TimerTask timerCloseTask;

        /**
         * The task first runs immediately and then once per second. With delay 6 the count reaches
         * zero on the sixth run, about five seconds after the dialog is shown. A delay of zero or
         * less never equals zero on a tick, so the button then stays hidden.
         */
        private void startCallTimer(){
            // Cancelling first means a second show never leaves an older countdown running
            // alongside the new one.
            destroyCloseTimer();
            if(timerClose==null){
                initCloseTimer();
            }
            timerClose.schedule(timerCloseTask,0,1000);
        }
        /**
         * The TimerTask runs on the Timer's own thread, so the view change is posted to this
         * Handler. The Handler is bound to the Looper of the thread that created the Builder.
         */
        Handler handleClose  = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //显示关闭
                ivClose.setVisibility(View.VISIBLE);
            }
        };
        public void initCloseTimer() {
            timerCloseTask =  new TimerTask() {
                // The counter copies delay when the task is created, so a later setDelay affects
                // only the next show.
                private int remaining = delay;
                @Override
                public void run() {
                    remaining--;
                    if(remaining==0){
                        handleClose.sendEmptyMessage(0);
                    }
                }
            };
            timerClose = new Timer();
        }

        private void destroyCloseTimer() {
            if(timerClose!=null){
                timerClose.cancel();
                timerClose = null;
            }
            if(timerCloseTask!=null){
                timerCloseTask.cancel();
                timerCloseTask = null;
            }
        }

        public LoadingDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            final LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingDialog);
            View layout = inflater.inflate(R.layout.dialog_loading, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT ,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.dialogTitle)).setText(title);
             // ivClose is a Builder field so the Handler can reach the view. It refers to the
             // button from the most recent create() call.
             ivClose=layout.findViewById(R.id.ivClose);
            if(showClose){
                ivClose.setVisibility(View.VISIBLE);
            }else{
                //关闭按钮延时计时器
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        startCallTimer();
                    }
                });
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout, so the dialog does
                // not resize when the icon appears.
                ivClose.setVisibility(View.INVISIBLE);
            }
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The caller's key listener is wrapped, and its return value decides whether the key
            // is consumed.
            if(keyListener!=null) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyListener.onKey(dialog, keyCode, event);
                    }
                });
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // The timer exists only on the delayed path, so it is cancelled only there.
                    // This keeps the task from firing after the dialog is dismissed.
                    if(!showClose){
                        destroyCloseTimer();
                    }
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
