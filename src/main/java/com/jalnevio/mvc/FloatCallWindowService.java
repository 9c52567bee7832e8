/*
 * Shows a floating overlay window above other apps with the caller's name, company and display
 * number read through CallUtil. The user can drag it vertically or tap it to open
 * PersonInfoShowActivity. onCreate attaches the window in initWindow and then wires touch and
 * click listeners in initFloating; a failed attach leaves mFloatingLayout null, which initFloating
 * and onDestroy check. With "FloatAutoBack" set, a one-second Timer thread counts down a stored
 * delay through main-thread Handlers that update a label and finally open the activity. The top
 * offset persists under "FloatY", and a static instance field backs isServiceRunning.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalnevio.mvc.call.CallUtil;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class FloatCallWindowService extends Service {
    /**
     * Assigned in onCreate and cleared in onDestroy; volatile so isServiceRunning reads the latest
     * value from any thread.
     */
    private static volatile FloatCallWindowService service;

    private WindowManager mWindowManager;

    public interface CallBack {
        public void onChangedVoiceState(boolean isOn);
    }

    private CallBack callback = null;

    public void setCallback(CallBack callback) {
        this.callback = callback;
    }

    /**
     * Raw screen coordinates at ACTION_DOWN and ACTION_UP, used to decide whether the gesture was
     * a drag of at least 20px.
     */
    private int mStartX, mStartY, mStopX, mStopY;

    private WindowManager.LayoutParams wmParams;
    private LayoutInflater inflater;
    private View smallSizePreviewLayout;

    private boolean isMove;

    private View mFloatingLayout;
    /**
     * Previous raw pointer position, so each ACTION_MOVE shifts the window by the step since the
     * last event rather than since the press.
     */
    private int mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY;

    private Timer timerClose;
    private TimerTask timerCloseTask;

    /**
     * Countdown seconds left; overwritten from "floatBackSpinValue" in initWindow and decremented
     * on the timer thread.
     */
    private int delay = 15;
    /**
     * Top offset in pixels that is saved after drags; 600 is used when nothing is stored.
     */
    private int layTop = 600;
    private TextView tvTimes;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Returned from onBind so a bound client reaches this exact instance and can call setCallback
     * on it.
     */
    public class MyBinder extends Binder {
        public FloatCallWindowService getService() {
            return FloatCallWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        service = this;

        initWindow();

        // 初始化手势监听，实现悬浮窗移动和功能控制
        initFloating();

    }

    /**
     * Uses the default result; the window is built once in onCreate, so extra start requests
     * change nothing on screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        service = null;

        // Cancels the countdown before teardown so no queued tick touches the removed views or
        // launches the activity.
        destroyCloseTimer();
        // mFloatingLayout is non-null here only if addView succeeded, because a failed attach sets
        // it back to null.
        if (mFloatingLayout != null)
            mWindowManager.removeView(mFloatingLayout);
        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    private void initWindow() {
        try{
            SharedPreferences settings = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            // Falls back to 15 seconds when the preference was never written.
            delay = settings.getInt("floatBackSpinValue", 15);

            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            wmParams = getMyParams();
            // Anchored to the top-right corner with x at 0, so y is the distance from the top
            // edge.
            wmParams.gravity = Gravity.TOP | Gravity.END;
            wmParams.x = 0;

            layTop = CallUtil.getIntValue(this, "FloatY");
            // A stored 0 is read as unset, so a window dragged to exactly 0 returns to 600 next
            // time.
            if (layTop == 0) layTop = 600;
            wmParams.y = layTop;
            wmParams.format = 1;

            inflater = LayoutInflater.from(BaseApp.sContext);
            mFloatingLayout = inflater.inflate(R.layout.alert_float_call, null);
            // Any exception in this block is dropped, which leaves the fields assigned after the
            // failing line null for initFloating. A failed addView also clears mFloatingLayout.
            try {
                mWindowManager.addView(mFloatingLayout, wmParams);
            } catch (Exception e) {
                mFloatingLayout = null;
                return;
            }

            tvTimes = mFloatingLayout.findViewById(R.id.tvTimes);
            TextView tvNumber = mFloatingLayout.findViewById(R.id.tvNumber);
            TextView tvName = mFloatingLayout.findViewById(R.id.tvName);
            TextView tvCompany = mFloatingLayout.findViewById(R.id.tvCompany);
            TextView tvCompanyTitle = mFloatingLayout.findViewById(R.id.tvCompanyTitle);

            String name = CallUtil.getValue(this, "Name");
            // The number label shows the "NumberShow" value.
            String numberShow = CallUtil.getValue(this, "NumberShow");
            String company = CallUtil.getValue(this, "Company");

            // An empty name is replaced with a fixed placeholder text.
            if (name.isEmpty()) tvName.setText("未知");
            else tvName.setText(name);

            // The company value becomes invisible but still takes space, while its title is
            // removed from the layout entirely.
            if (company.isEmpty()) {
                tvCompany.setVisibility(View.INVISIBLE);
                tvCompanyTitle.setVisibility(View.GONE);
            } else tvCompany.setText(company);

            tvNumber.setText(numberShow);

            // Only with this flag does the countdown run; otherwise its label is hidden and no
            // timer exists.
            if (CallUtil.getBooleanValue(this, "FloatAutoBack")) {
                tvTimes.setVisibility(View.VISIBLE);
                startCallTimer();
            } else {
                tvTimes.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e){}
    }

    /**
     * The task runs at once and then every 1000 ms. Because a TimerTask may be scheduled only
     * once, a fresh pair must come from initCloseTimer after destroyCloseTimer has nulled
     * timerClose.
     */
    private void startCallTimer() {
        if (timerClose == null) initCloseTimer();
        timerClose.schedule(timerCloseTask, 0, 1000);
    }

    public void initCloseTimer() {
        // Executes on the Timer thread, so it only posts messages for the main thread. Trace with
        // delay 3: ticks at 0, 1 and 2 seconds show 3, 2 and 1; after the third tick delay is 0
        // and handleBack is sent.
        timerCloseTask = new TimerTask() {
            @Override
            public void run() {
                // The count is copied into arg1 before the decrement, so the handler shows the
                // value for this tick.
                handleCloseShow.sendMessage(handleCloseShow.obtainMessage(0, delay, 0));
                delay--;
                if (delay == 0) {
                    handleBack.sendEmptyMessage(0);
                }
            }
        };
        timerClose = new Timer();
    }

    /**
     * Created while the service is constructed, so it runs on the main looper and may update
     * tvTimes.
     */
    Handler handleCloseShow = new Handler() {
        public void handleMessage(Message msg) {
            String html =MessageFormat.format("<font color = '#FF0000'><b><big>{0}</big></b></font> 秒后返回APP<font color = '#ff6200'><small>(点击取消)</small></font>",msg.arg1);
            tvTimes.setText(Html.fromHtml(html));
        }
    };

    /**
     * Ends the countdown and opens PersonInfoShowActivity; FLAG_ACTIVITY_NEW_TASK is needed when
     * starting an activity from a context that is not an activity.
     */
    Handler handleBack = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.O)
        public void handleMessage(Message msg) {
            destroyCloseTimer();

            Intent intent = new Intent(BaseApp.sContext, PersonInfoShowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApp.sContext.startActivity(intent);
        }
    };

    /**
     * Can be called repeatedly; it cancels both the Timer thread and its task, then clears the
     * fields so a later startCallTimer starts fresh.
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
     * Writes the new object into the wmParams field as well as returning it, so both refer to the
     * same params.
     */
    private WindowManager.LayoutParams getMyParams() {
        wmParams = new WindowManager.LayoutParams();
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlays; earlier
        // releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Not focusable, so the keyboard and keys stay with the app below; not touch-modal, so
        // touches outside the window reach the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                ;

        wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        return wmParams;
    }

    private void initFloating() {
        if (mFloatingLayout == null) return;
        // tvTimes can still be null if initWindow threw after addView, so wiring it is guarded to
        // let the touch area still get its listeners.
        try {
            tvTimes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the countdown and cancels it, so the window stays without the
                    // automatic return.
                    tvTimes.setVisibility(View.INVISIBLE);
                    destroyCloseTimer();
                }
            });
        } catch (Exception e){}

        smallSizePreviewLayout = mFloatingLayout.findViewById(R.id.layTouch);
        // A tap on the touch area stops any countdown and opens the activity immediately.
        smallSizePreviewLayout.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {
                destroyCloseTimer();

                Intent intent = new Intent(BaseApp.sContext, PersonInfoShowActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApp.sContext.startActivity(intent);
            }
        });
        smallSizePreviewLayout.setOnTouchListener(new FloatingListener());
    }

    // Drags the window vertically; a drag of 20px or more is saved as the new top offset
    private class FloatingListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN returns false so the view still tracks the press for a click; ACTION_UP
            // returns true after a drag, which consumes it and suppresses the click.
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

                    // Horizontal motion is ignored, so the window only slides along the right
                    // edge.
                    wmParams.y += (mTouchCurrentY - mTouchStartY);

                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);

                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // Example: press at y 400 and release at y 380 gives 20, so layTop goes from
                    // 600 to 580 and is stored under "FloatY". A 5px move still shifts the window
                    // on screen but is not saved, and the tap still counts as a click.
                    if (Math.abs(mStartX - mStopX) >= 20
                            || Math.abs(mStartY - mStopY) >= 20) {
                        isMove = true;
                        layTop = layTop + mStopY - mStartY;
                        CallUtil.setIntValue(v.getContext(), "FloatY", layTop);
                    }
                    break;
            }
            return isMove;
        }
    }

    /**
     * Reports true between onCreate and onDestroy of any instance.
     */
    public static boolean isServiceRunning() {
        return service != null;
    }

}
