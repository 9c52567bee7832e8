package com.jalnevio.mvc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalnevio.mvc.R;

/**
 * 短信验证码倒计时按钮
 * A tap starts a 60 second countdown and then runs the click listener, which sends the code
 * request. While counting, the text reads "N秒后重发" and taps are ignored. When the count ends
 * the text becomes "重新获取" and a tap asks again. resetState() stops the count at once (used when
 * the number is invalid or the request failed).
 */
public class CountdownView extends AppCompatTextView {

    private static final int TOTAL_SECONDS = 60;

    private int remainSeconds;
    private boolean counting = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remainSeconds--;
            if (remainSeconds <= 0) {
                counting = false;
                setText(R.string.countdown_again);
                setTextColor(getResources().getColor(R.color.countdown_text));
            } else {
                setText(getResources().getString(R.string.countdown_running, remainSeconds));
                postDelayed(this, 1000);
            }
        }
    };

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.countdown_idle);
        setTextColor(getResources().getColor(R.color.countdown_text));
        setClickable(true);
    }

    /**
     * Starts the countdown before the listener runs, so the listener may call resetState() to
     * undo it. Taps during the countdown do nothing.
     */
    @Override
    public boolean performClick() {
        if (counting) {
            return false;
        }
        start();
        return super.performClick();
    }

    private void start() {
        counting = true;
        remainSeconds = TOTAL_SECONDS;
        setText(getResources().getString(R.string.countdown_running, remainSeconds));
        setTextColor(getResources().getColor(R.color.countdown_text_disabled));
        removeCallbacks(tick);
        postDelayed(tick, 1000);
    }

    /**
     * 停止倒计时，恢复为可点击的"获取验证码"
     */
    public void resetState() {
        removeCallbacks(tick);
        counting = false;
        setText(R.string.countdown_idle);
        setTextColor(getResources().getColor(R.color.countdown_text));
    }

    @Override
    protected void onDetachedFromWindow() {
        resetState();
        super.onDetachedFromWindow();
    }
}
