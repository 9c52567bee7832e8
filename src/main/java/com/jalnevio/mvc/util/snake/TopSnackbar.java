/*
 * Shows a dark text bar at the top of a screen by adding a TextView to a FrameLayout found above
 * the given view, then removes it after a delay or when tapped. make finds the parent and builds
 * the view, show attaches it at the top and schedules the removal, and dismiss detaches it from
 * whatever parent holds it. Calling show on a bar that is already attached does nothing.
 */
package com.jalnevio.mvc.util.snake;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 从顶部出现的提示条（如网络连接失败），显示一段时间后自动消失，点击也可关闭
 */
public class TopSnackbar {
    /** 一直显示，直到点击 */
    public static final int LENGTH_INDEFINITE = -2;
    /**
     * Duration codes are flags, not milliseconds: LENGTH_SHORT maps to 1500 ms, and any value
     * other than LENGTH_SHORT or LENGTH_INDEFINITE maps to 2750 ms.
     */
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;

    private final ViewGroup mParent;
    private final TextView mView;
    private final int mDuration;

    private TopSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new TextView(parent.getContext());
        mView.setText(text);
        mView.setTextColor(Color.WHITE);
        mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp converted to pixels, e.g. 36 px on a density-3 screen.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        mView.setPadding(padding, padding, padding, padding);
        mView.setBackgroundColor(0xFF323232);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * @param view     用于查找显示位置的View（一般为界面的DecorView）
     * @param text     提示文字
     * @param duration LENGTH_SHORT、LENGTH_LONG或LENGTH_INDEFINITE
     */
    public static TopSnackbar make(View view, CharSequence text, int duration) {
        return new TopSnackbar(findSuitableParent(view), text, duration);
    }

    /**
     * 提示条的View，可设置背景色等
     */
    public View getView() {
        return mView;
    }

    public void show() {
        // Prevents adding the same view twice, which addView would reject with an exception.
        if (mView.getParent() != null) {
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        mParent.addView(mView, lp);
        mView.bringToFront();
        if (mDuration != LENGTH_INDEFINITE) {
            // Posted on the bar's own view, so it runs on the UI thread; if a tap has already
            // removed the bar, dismiss finds no parent and does nothing.
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, mDuration == LENGTH_SHORT ? SHORT_DURATION_MS : LONG_DURATION_MS);
        }
    }

    private void dismiss() {
        ViewParent parent = mView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mView);
        }
    }

    /**
     * 优先使用android.R.id.content，否则用找到的最外层FrameLayout（DecorView）
     */
    private static ViewGroup findSuitableParent(View view) {
        // Walks up from the view. It returns at the first FrameLayout whose id is content;
        // otherwise it remembers each FrameLayout it passes, so the last one seen, the outermost,
        // becomes the fallback.
        ViewGroup fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    return (ViewGroup) current;
                }
                fallback = (ViewGroup) current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        // If no FrameLayout was found, the view itself is used when it is a ViewGroup; otherwise
        // the result is null.
        if (fallback == null && view instanceof ViewGroup) {
            fallback = (ViewGroup) view;
        }
        return fallback;
    }
}
