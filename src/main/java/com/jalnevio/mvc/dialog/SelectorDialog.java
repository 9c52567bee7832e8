package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.widget.SelectorView;

import java.util.ArrayList;

/**
 * 列表滚轮选择弹窗
 * Bottom popup with one wheel over the given strings, a title and a confirm button. Set the texts,
 * call build(), then popOutShadow() to show it. The confirm button hands the wheel's current item
 * to the SelectorClickListener with a one-based index (the first item is 1, as SelectorView
 * reports it); the listener dismisses the popup with dismissPopup(). setSeletion takes a
 * zero-based position.
 */
public class SelectorDialog extends PopupWindow {

    public interface SelectorClickListener {
        void onSelectorClick(int position, String value);
    }

    private final Activity activity;
    private final ArrayList<String> items;
    private Window window;
    private SelectorView svSelector;

    private String titleText = "请选择";
    private String buttonText = "确定";
    /** Zero-based position of the item the wheel shows. */
    private int selection = 0;

    private SelectorClickListener selectorListener;

    public SelectorDialog(Activity activity, ArrayList<String> items) {
        this.activity = activity;
        this.items = items;
    }

    public SelectorDialog setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public SelectorDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    /**
     * Creates the popup's views; the texts must be set before.
     */
    public void build() {
        window = activity.getWindow();
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_selector, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupStyle);

        ((TextView) view.findViewById(R.id.tvSelectorTitle)).setText(titleText);
        TextView tvConfirm = view.findViewById(R.id.tvSelectorConfirm);
        tvConfirm.setText(buttonText);

        svSelector = view.findViewById(R.id.svSelector);
        svSelector.setOffset(2);
        svSelector.setTextSize(16);
        svSelector.setTextcolor_selection(activity.getResources().getColor(R.color.wheel_text_selected));
        svSelector.setTextcolor_unchecked(activity.getResources().getColor(R.color.wheel_text_unchecked));
        svSelector.setGradual_color(0xFFFFFFFF);
        svSelector.setFining(true);
        svSelector.setItems(items);
        svSelector.setSeletion(selection);
        svSelector.setOnMoveViewListener(new SelectorView.OnMoveViewListener() {
            @Override
            public void onSelected(int index, String value) {
                selection = index - 1;
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.isEmpty()) {
                    dismissPopup();
                    return;
                }
                int position = Math.max(0, Math.min(items.size() - 1, selection));
                if (selectorListener != null) {
                    selectorListener.onSelectorClick(position + 1, items.get(position));
                } else {
                    dismissPopup();
                }
            }
        });
        view.findViewById(R.id.ivSelectorClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
    }

    public void setSelectorListener(SelectorClickListener selectorListener) {
        this.selectorListener = selectorListener;
    }

    /**
     * Moves the wheel to this zero-based position (clamped to the list).
     */
    public void setSeletion(int position) {
        selection = items.isEmpty() ? 0 : Math.max(0, Math.min(items.size() - 1, position));
        if (svSelector != null) {
            svSelector.setSeletion(selection);
        }
    }

    /**
     * Shows the popup at the bottom and dims the activity until it closes. build() must have run.
     */
    public SelectorDialog popOutShadow(View parent) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.5f;
        window.setAttributes(lp);
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 1f;
                window.setAttributes(lp);
            }
        });
        return this;
    }

    public SelectorDialog dismissPopup() {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1f;
        window.setAttributes(lp);
        dismiss();
        return this;
    }
}
