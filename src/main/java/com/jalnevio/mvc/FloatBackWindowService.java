/*
 * Shows a small draggable overlay window that opens PersonInfoShowActivity when tapped. onCreate
 * runs initWindow, which builds the layout params, restores the top offset stored under FloatYBack
 * and adds the view. Then initFloating wires one view for both tap and drag. The drag listener
 * moves the window with the finger and saves the new offset when the finger lifts. A static field
 * marks whether an instance is alive between onCreate and onDestroy.
 */
package com.jalnevio.mvc;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.jalnevio.mvc.call.CallUtil;

public class FloatBackWindowService extends Service {
    private CallBack callback = null;
    /**
     * Lets a client bound through MyBinder register a CallBack, replacing any earlier one.
     */
    public void setCallback(CallBack callback) {
        this.callback = callback;
    }

    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    /**
     * Overwritten in initWindow by the stored FloatYBack value, or by 600 when none is stored.
     */
    private int layTop = 100;

    private boolean isMove;
    private int mTouchStartX, mTouchStartY;
    private int mTouchCurrentX, mTouchCurrentY;

    private WindowManager mWindowManager;
    private LayoutParams wmParams;
    private View mFloatingLayout;
    private LayoutInflater inflater;
    private View smallSizePreviewLayout;//开始悬浮窗View

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the window is built, so isServiceRunning reports true even if initWindow
        // fails.
        service = this;
        initWindow();
        initFloating();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        service = null;
        // The view is removed only if it is still attached, so a failed addView leaves nothing to
        // remove.
        if (mFloatingLayout != null && mFloatingLayout.getParent() != null) {
            mWindowManager.removeView(mFloatingLayout);
        }
        super.onDestroy();
    }

    private void initWindow() {
        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            wmParams = getMyParams();
            // END|TOP anchors the window at the top-right, so y is the distance from the top edge.
            wmParams.gravity = Gravity.END | Gravity.TOP;
            wmParams.x = 0;
            layTop = CallUtil.getIntValue(FloatBackWindowService.this, "FloatYBack");
            // A stored 0 is read as unset.
            if (layTop == 0)
                layTop = 600;
            wmParams.y = layTop;
            wmParams.format = PixelFormat.RGBA_8888;

            inflater = LayoutInflater.from(BaseApp.sContext);
            mFloatingLayout = inflater.inflate(R.layout.alert_float_back, null);

            mWindowManager.addView(mFloatingLayout, wmParams);
        } catch (Exception ex) {

        }
    }

    /**
     * 设置layoutParams参数
     */
    private LayoutParams getMyParams() {
        wmParams = new LayoutParams();
        if (Build.VERSION.SDK_INT >= 26) {
            // API 26 and later require TYPE_APPLICATION_OVERLAY; TYPE_PHONE is used below that.
            wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = LayoutParams.TYPE_PHONE;
        }
        // Not focusable and not touch-modal, so the app beneath keeps key input and touches
        // outside pass through.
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
        smallSizePreviewLayout = mFloatingLayout.findViewById(R.id.layTouch);
        smallSizePreviewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // NEW_TASK is needed because the activity is started from a service context.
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
                    // Each move adds only the change since the previous event, so a finger going
                    // from y 400 to 425 lowers the window by 25 px.
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // A release at least 20 px from the press on either axis is a drag. For
                    // example, layTop 600, press at 300 and release at 250 give 550, which is
                    // saved under FloatYBack.
                    if (Math.abs(mStartX - mStopX) >= 20 || Math.abs(mStartY - mStopY) >= 20) {
                        isMove = true;
                        layTop = layTop + mStopY - mStartY;
                        CallUtil.setIntValue(v.getContext(), "FloatYBack", layTop);
                    }
                    break;
            }
            return isMove; // 未拖动时返回false，OnClickListener才能收到点击
        }
    }

    public class MyBinder extends Binder {
        public FloatBackWindowService getService() {
            return FloatBackWindowService.this;
        }
    }

    public static boolean isServiceRunning() {
        // True from onCreate until onDestroy; the volatile static lets any thread read it.
        return service != null;
    }

    private static volatile FloatBackWindowService service;

    public interface CallBack {
        void onChangedVoiceState(boolean speakerphoneOn);
    }
}
