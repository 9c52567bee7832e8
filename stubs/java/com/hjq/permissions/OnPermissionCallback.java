/*
 * Stand-in for XXPermissions (com.hjq.permissions.OnPermissionCallback), not served by any
 * registry here: the request result callback in the shape this app implements.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * Called with the permissions that are granted.
     *
     * @param all true when every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * Called with the permissions that are still denied.
     *
     * @param never true when the user denied for good (the system will not ask again), so only
     *              the settings page can grant them
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
