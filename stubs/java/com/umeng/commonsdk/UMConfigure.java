/*
 * Stand-in for the Umeng common SDK (com.umeng.commonsdk.UMConfigure), not served by any registry
 * here: only the members this app calls. Analytics is an outside service, so init does nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
        // No analytics service here.
    }
}
