/*
 * Stand-in for NewbieGuide (com.app.hubert.guide.NewbieGuide), not served by any registry here:
 * only the members this app calls. with(activity) starts a guide Builder.
 */
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Builder;

public class NewbieGuide {

    /** Name of the SharedPreferences file that counts how often each label was shown. */
    public static final String TAG = "NewbieGuide";

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }
}
