/*
 * Keeps a main view, such as a save button, enabled only while a set of input fields passes a
 * check, and re-runs that check after each text change in any of them. The builder collects the
 * fields, the main view and an optional listener. Building registers the helper as a TextWatcher
 * on each field and checks once right away, so the button starts in the right state. Without a
 * listener every field must be non-empty; with one, its return value alone decides.
 */
package com.jalnevio.mvc.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框监听：输入变化时决定主按钮（如保存）是否可用
 * 未设置监听时，所有输入框都有内容才可用
 */
public class InputTextHelper implements TextWatcher {

    private final View mMainView;
    private final List<EditText> mViewSet;
    private final OnInputTextListener mListener;

    private InputTextHelper(Builder builder) {
        mMainView = builder.mainView;
        mViewSet = builder.viewSet;
        mListener = builder.listener;
        for (EditText view : mViewSet) {
            view.addTextChangedListener(this);
        }
        // Runs the check at construction, because no text change has happened yet to fire
        // afterTextChanged.
        notifyChanged();
    }

    /**
     * @param activity 输入框所在界面
     */
    public static Builder with(Activity activity) {
        return new Builder();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the after-change callback reacts, so the check sees the final text of the edit.
        notifyChanged();
    }

    /**
     * 重新判断主按钮状态
     */
    private void notifyChanged() {
        // With no main view set nothing is evaluated, and the listener is never called.
        if (mMainView == null) return;
        boolean enabled;
        if (mListener != null) {
            enabled = mListener.onInputChange(this);
        } else {
            enabled = true;
            // Stops at the first empty field; with no fields registered the button stays enabled.
            for (EditText view : mViewSet) {
                if (view.getText().toString().isEmpty()) {
                    enabled = false;
                    break;
                }
            }
        }
        mMainView.setEnabled(enabled);
        // Half opacity dims the disabled state on top of setEnabled.
        mMainView.setAlpha(enabled ? 1f : 0.5f);
    }

    public interface OnInputTextListener {
        /**
         * 输入发生变化
         *
         * @return 主按钮是否可用
         */
        boolean onInputChange(InputTextHelper helper);
    }

    public static final class Builder {
        private View mainView;
        private final List<EditText> viewSet = new ArrayList<>();
        private OnInputTextListener listener;

        private Builder() {
        }

        public Builder addView(EditText view) {
            viewSet.add(view);
            return this;
        }

        public Builder setMain(View view) {
            mainView = view;
            return this;
        }

        public Builder setListener(OnInputTextListener listener) {
            this.listener = listener;
            return this;
        }

        public InputTextHelper build() {
            return new InputTextHelper(this);
        }
    }
}
