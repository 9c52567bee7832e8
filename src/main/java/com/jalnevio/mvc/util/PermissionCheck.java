/*
 * Stores and reads string flags in the app's private SharedPreferences file named by CONFIG. The
 * constants give the keys (Camera, Audio, Storage and so on) and the stored values True, False and
 * Never.
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionCheck {

    public static final String CAMERA = "Camera";   // 相机
    public static final String AUDIO = "Audio";     // 麦克风
    public static final String STORAGE = "Storage"; // 内存卡/存储
    public static final String CALENDAR = "Calendar";   // 日历
    public static final String PHONE = "Phone";     // 电话
    public static final String CALL = "Call";
    public static final String CONFIG = "PermissionCheck";
    public static final String TRUE = "True";
    public static final String FALSE = "False";
    public static final String NEVER = "Never";
    public static final String RECORD = "Record";   // 录音

    /**
     * 向SharePrefenence写入信息
     *
     * @param name  信息标签
     * @param value 需要修改的值
     */
    public static void setValue(Context context, String name, String value) {
        SharedPreferences preferences = context.getSharedPreferences(
                CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored.
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * 获取SharePrefenence中值
     *
     * @param name 信息标签
     * @return String
     */
    public static String getValue(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(
                CONFIG, Context.MODE_PRIVATE);
        // A key that was never written returns an empty string, which equals none of TRUE, FALSE
        // or NEVER.
        return preferences.getString(name, "");
    }
}
