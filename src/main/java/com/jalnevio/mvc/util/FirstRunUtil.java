/*
 * Keeps one-time flags in the FirstRun preferences: getValue returns true for a key never set, and
 * setValue stores the new value with apply, which writes to disk asynchronously.
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 首次运行标志（引导提示只显示一次）：未设置过的键为true，显示后置为false
 */
public class FirstRunUtil {
    private static final String PREFS_NAME = "FirstRun";

    public static boolean getValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, true);
    }

    public static void setValue(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, value).apply();
    }
}
