/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), not served by any
 * registry here: only the members this app calls. Analytics is an outside service, so they do
 * nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
        // No analytics service here.
    }
}
