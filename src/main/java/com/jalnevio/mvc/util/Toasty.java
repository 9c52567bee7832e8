/*
 * Builds Toasts for four message kinds that all look the same: each public method forwards to
 * make, and withIcon is accepted but not used. The caller must call show() on the result.
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 统一的提示消息：error/success/warning/info，返回Toast由调用者show()
 * withIcon参数保留调用形式，提示统一使用系统Toast显示
 */
public class Toasty {
    /**
     * Re-exported so callers can pass durations without importing Toast.
     */
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private Toasty() {
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    /**
     * Overload without withIcon, for callers that use the three-argument form.
     */
    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    private static Toast make(Context context, CharSequence message, int duration) {
        // 服务器返回的message可能为空
        return Toast.makeText(context, message == null ? "" : message, duration);
    }
}
