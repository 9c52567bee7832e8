/*
 * Shows a right-anchored popup holding one switch for the QuickCallAutoClose preference, which is
 * read and written through CallUtil. The constructor inflates and wires the view. popOutShadow
 * dims the host activity's window and shows the popup at the top-right, and both the dismiss
 * listener and dismissPopup undo the dimming. isOutside can be chained before showing to change
 * focus and outside-touch behaviour.
 */
package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.call.CallUtil;

public class QuickSetDialog extends PopupWindow {

    private static final String TAG = "QuickSetDialog";

    private View view;
    private Activity activity;
    private View ivClose;
    private Switch switchAutoClose;
    private Window window;
    private boolean isOutside = true;
    /**
     * When true, the host window's alpha drops to 0.5 while shown and returns to 1 on dismissal.
     */
    private boolean needGray;

    public QuickSetDialog(Activity context, boolean needGray) {
        this.activity = context;
        this.needGray = needGray;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = inflater.inflate(R.layout.popup_quick_set, null);
        setContentView(view);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        setAnimationStyle(R.style.GrowFromRight);
        ivClose = view.findViewById(R.id.ivClose);
        switchAutoClose = view.findViewById(R.id.switchAutoClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        // The flag is stored as is: checked means QuickCallAutoClose is true.
        switchAutoClose.setChecked(CallUtil.getBooleanValue(activity, "QuickCallAutoClose"));
        switchAutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only touch-driven changes are written back, so programmatic setChecked calls
                // leave the preference alone.
                if (buttonView.isPressed()) {
                    CallUtil.setBooleanValue(activity, "QuickCallAutoClose", isChecked);
                }
            }
        });

    }

    public QuickSetDialog isOutside(boolean isOutSide) {
        isOutside = isOutSide;
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        return this;
    }

    /**
     * Sets dimAmount to 0.6 regardless of needGray, then shows the popup and registers the
     * listener that resets dimAmount to 0.3. On any exception the window is restored through
     * dismissPopup.
     */
    public QuickSetDialog popOutShadow(View parent) {
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (needGray) {
                lp.alpha = 0.5f;
            }
            lp.dimAmount = 0.6f;
            window.setAttributes(lp);
            showAtLocation(parent, Gravity.TOP | Gravity.END, 0, 0);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    if (needGray){
                        lp.alpha = 1f;
                    }
                    lp.dimAmount = 0.3f;
                    window.setAttributes(lp);
                }
            });
        } catch (Exception e) {
            dismissPopup();
        }
        return this;
    }


    /**
     * Resets the window before calling dismiss, so the window is restored even when popOutShadow
     * never registered its listener.
     */
    public QuickSetDialog dismissPopup() {
        WindowManager.LayoutParams lp = window.getAttributes();
        if (needGray){
            lp.alpha = 1f;
        }
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        this.dismiss();
        return this;
    }

}
