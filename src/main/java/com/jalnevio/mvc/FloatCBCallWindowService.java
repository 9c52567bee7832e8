/*
 * Shows a draggable overlay window with the caller's name, company and number read through
 * CallUtil, and can count down to reopening PersonInfoShowActivity. onCreate runs initWindow to
 * build the params, attach the view and fill the labels, and it may start the countdown.
 * initFloating runs only when tvTimes was found. Timer ticks post to handleCloseShow, which
 * updates the label, and at zero to handleBack, which stops the timer and opens the activity. The
 * top offset is stored under FloatY and the countdown length under floatBackSpinValue, the same
 * keys FloatAXBCallWindowService uses, so a drag in either window moves both.
 */
package com.jalnevio.mvc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.jalnevio.mvc.call.CallUtil;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class FloatCBCallWindowService extends Service {
    private CallBack callback = null;
    /**
     * Lets a client bound through MyBinder register a CallBack, replacing any earlier one.
     */
    public void setCallback(CallBack callback) {
        this.callback = callback;
    }

    /**
     * Press and release points; their difference sets the 20 px drag test and the change in
     * layTop.
     */
    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    /**
     * Seconds left, loaded from preferences in initWindow and decremented on the timer thread.
     */
    private int delay = 15;
    private int layTop = 600;
    /**
     * Left null when initWindow throws before reaching it, which tells onCreate to skip
     * initFloating.
     */
    private TextView tvTimes;
    private boolean isMove;
    private int mTouchStartX, mTouchStartY;
    private int mTouchCurrentX, mTouchCurrentY;

    private WindowManager mWindowManager;
    private LayoutParams wmParams;
    private View mFloatingLayout;
    private LayoutInflater inflater;
    private View smallSizePreviewLayout;//开始悬浮窗View
    //利用Timer和TimerTask完成定时器功能
    private Timer timerClose;
    /**
     * Both are built by initCloseTimer and cleared by destroyCloseTimer; null means no countdown
     * is active.
     */
    private TimerTask timerCloseTask;

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so isServiceRunning is true even when the window fails to build.
        service = this;
        initWindow();
        if (tvTimes != null) {
            initFloating();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        service = null;
        destroyCloseTimer();
        // initWindow clears this when it fails before tvTimes is found, so only an attached view
        // reaches removeView.
        if (mFloatingLayout != null) {
            mWindowManager.removeView(mFloatingLayout);
        }
        super.onDestroy();
    }

    private void initWindow() {
        try {
            SharedPreferences mSharedPreferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            // 15 seconds when no value has been stored.
            delay = mSharedPreferences.getInt("floatBackSpinValue", 15);

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            wmParams = getMyParams();
            wmParams.gravity = Gravity.END | Gravity.TOP;
            wmParams.x = 0;
            layTop = CallUtil.getIntValue(FloatCBCallWindowService.this, "FloatY");
            // A stored 0 counts as unset and becomes 600.
            if (layTop == 0)
                layTop = 600;
            wmParams.y = layTop;
            wmParams.format = PixelFormat.RGBA_8888;

            inflater = LayoutInflater.from(BaseApp.sContext);
            mFloatingLayout = inflater.inflate(R.layout.alert_float_call, null);

            // The view is attached before the labels are filled, so a later failure leaves tvTimes
            // set and the layout kept for onDestroy.
            mWindowManager.addView(mFloatingLayout, wmParams);

            tvTimes = (TextView) mFloatingLayout.findViewById(R.id.tvTimes);
            TextView tvNumber = (TextView) mFloatingLayout.findViewById(R.id.tvNumber);
            TextView tvName = (TextView) mFloatingLayout.findViewById(R.id.tvName);
            TextView tvCompany = (TextView) mFloatingLayout.findViewById(R.id.tvCompany);
            TextView tvCompanyTitle = (TextView) mFloatingLayout.findViewById(R.id.tvCompanyTitle);
            String curName = CallUtil.getValue(this, "Name");
            String curCompany = CallUtil.getValue(this, "Company");

            // An empty name shows the placeholder text instead of a blank label.
            if (curName.isEmpty())
                tvName.setText("未知");
            else
                tvName.setText(curName);

            // Without a company, its value is hidden but keeps its space, and its title is removed
            // from the layout.
            if (curCompany.isEmpty()) {
                tvCompany.setVisibility(View.INVISIBLE);
                tvCompanyTitle.setVisibility(View.GONE);
            }else {
                tvCompany.setText(curCompany);
            }
            tvNumber.setText(CallUtil.getValue(this, "Number"));

            // The countdown runs only with FloatAutoBack on; otherwise the label stays hidden.
            boolean floatAutoBack = CallUtil.getBooleanValue(FloatCBCallWindowService.this, "FloatAutoBack");
            if (floatAutoBack) {
                tvTimes.setVisibility(View.VISIBLE);
                startCallTimer();
            } else {
                tvTimes.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            if (tvTimes == null) {
                mFloatingLayout = null;
            }
        }
    }

    private void startCallTimer() {
        // Timer and task are rebuilt only after destroyCloseTimer has cleared them.
        if (timerClose == null) {
            initCloseTimer();
        }

        // The first tick fires at once, then one fires each second on the Timer thread.
        timerClose.schedule(timerCloseTask, 0, 1000);
    }

    /**
     * Built on the service's main thread, so it may update tvTimes; arg1 is the number of seconds
     * to show.
     */
    Handler handleCloseShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String txt = MessageFormat.format("<font color = '#FF0000'><b><big>{0}</big></b></font> 秒后返回APP<font color = '#ff6200'><small>(点击取消)</small></font>", msg.arg1);
            tvTimes.setText(Html.fromHtml(txt));
        }
    };

    /**
     * Runs after the final tick. NEW_TASK is required when starting an activity from a service.
     */
    Handler handleBack = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            destroyCloseTimer();

            Intent newIntent = new Intent(BaseApp.sContext, PersonInfoShowActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApp.sContext.startActivity(newIntent);
        }
    };

    public void initCloseTimer() {
        // The value is posted before it is decremented. With delay 3, ticks at 0, 1 and 2 s show
        // 3, 2 and 1, and the third tick sends handleBack. A value of 0 or less skips past 0, so
        // the countdown runs until it is cancelled.
        timerCloseTask = new TimerTask() {
            @Override
            public void run() {
                handleCloseShow.sendMessage(handleCloseShow.obtainMessage(0, delay, 0));
                delay--;
                if (delay == 0) {
                    handleBack.sendEmptyMessage(0);
                }
            }
        };

        timerClose = new Timer();
    }

    private void destroyCloseTimer() {
        // Cancelled and nulled, so a second call from a tap, handleBack or onDestroy is a no-op.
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
     * 设置layoutParams参数
     */
    private LayoutParams getMyParams() {
        wmParams = new LayoutParams();
        // TYPE_APPLICATION_OVERLAY from API 26, TYPE_PHONE before.
        if (Build.VERSION.SDK_INT >= 26) {
            wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = LayoutParams.TYPE_PHONE;
        }
        // Not focusable and not touch-modal: keys go to the app below and outside touches pass
        // through.
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        //设置窗口初始化大小
        wmParams.width = LayoutParams.WRAP_CONTENT;
        wmParams.height = LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    /**
     * 初始化显示的 开始悬浮窗View
     */
    private void initFloating() {
        // Tapping the countdown hides it and stops the timer while the window stays.
        tvTimes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTimes.setVisibility(View.INVISIBLE);
                destroyCloseTimer();
            }
        });
        // One view takes both the tap, which cancels the countdown and opens the activity, and the
        // drag listener, whose return value decides whether the tap fires.
        smallSizePreviewLayout = mFloatingLayout.findViewById(R.id.layTouch);
        smallSizePreviewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                destroyCloseTimer();

                Intent newIntent = new Intent(BaseApp.sContext, PersonInfoShowActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApp.sContext.startActivity(newIntent);
            }
        });
        smallSizePreviewLayout.setOnTouchListener(new FloatingListener());
    }

    /**
     * 开始的悬浮窗拖动监听器
     */
    private class FloatingListener implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Only y tracks the finger; each move adds the change since the previous
                    // event.
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // Example: layTop 600, press at y 700 and release at y 640 give 540, saved
                    // under FloatY.
                    if (Math.abs(mStartX - mStopX) >= 20 || Math.abs(mStartY - mStopY) >= 20) {
                        isMove = true;
                        layTop = layTop + mStopY - mStartY;
                        CallUtil.setIntValue(v.getContext(), "FloatY", layTop);
                    }
                    break;
            }
            return isMove; // 未拖动时返回false，OnClickListener才能收到点击
        }
    }

    public class MyBinder extends Binder {
        public FloatCBCallWindowService getService() {
            return FloatCBCallWindowService.this;
        }
    }

    /**
     * True from onCreate until onDestroy; the volatile static is readable from any thread.
     */
    public static boolean isServiceRunning() {
        return service != null;
    }

    private static volatile FloatCBCallWindowService service;

    public interface CallBack {
        void onChangedVoiceState(boolean speakerphoneOn);
    }
}
