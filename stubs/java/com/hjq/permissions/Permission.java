/*
 * Stand-in for XXPermissions (com.hjq.permissions.Permission), not served by any registry here:
 * only the permission names this app uses. Each constant is the android.permission.* string.
 */
package com.hjq.permissions;

public final class Permission {

    private Permission() {
    }

    /** Special permission: all-files access, granted on the system settings page (Android 11+). */
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    /** Special permission: drawing over other apps, granted on the system settings page. */
    public static final String SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";

    public static final String CAMERA = "android.permission.CAMERA";

    public static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";

    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    public static final String CALL_PHONE = "android.permission.CALL_PHONE";

    public static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";

    public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";

    public static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
}
