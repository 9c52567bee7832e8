/*
 * Stand-in for XXPermissions (com.hjq.permissions), not served by any registry here: only the
 * members this app calls. Permission state is the real one (ContextCompat.checkSelfPermission,
 * Settings.canDrawOverlays, Environment.isExternalStorageManager); a request asks the system
 * through ActivityCompat.requestPermissions and, having no fragment to receive the answer,
 * checks the state again on the main thread right after and reports it to the callback.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    /** Request code of the system request and of the settings page (callers check 1025). */
    private static final int REQUEST_CODE = 1024 + 1;

    private final Context context;
    private final Fragment fragment;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context, null);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.getContext(), fragment);
    }

    public XXPermissions permission(String permission) {
        if (permission != null && !permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        final List<String> requested = new ArrayList<>(permissions);
        Context ctx = context != null ? context : (fragment != null ? fragment.getContext() : null);
        if (ctx == null || requested.isEmpty()) {
            return;
        }
        if (getDenied(ctx, requested).isEmpty()) {
            if (callback != null) callback.onGranted(requested, true);
            return;
        }

        final Activity activity = fragment != null ? fragment.getActivity() : findActivity(ctx);
        // Special permissions (all-files access, overlay) are granted only on their settings
        // pages; the runtime ones go to the system request.
        List<String> runtime = new ArrayList<>();
        for (String p : getDenied(ctx, requested)) {
            if (!isSpecial(p)) runtime.add(p);
        }
        if (activity != null && !runtime.isEmpty()) {
            ActivityCompat.requestPermissions(activity, runtime.toArray(new String[0]), REQUEST_CODE);
        }

        final Context checkContext = ctx;
        new Handler(Looper.getMainLooper()).post(() -> {
            List<String> denied = getDenied(checkContext, requested);
            if (callback == null) return;
            if (denied.isEmpty()) {
                callback.onGranted(requested, true);
                return;
            }
            List<String> granted = new ArrayList<>(requested);
            granted.removeAll(denied);
            callback.onDenied(denied, isPermanentDenied(activity, denied));
            if (!granted.isEmpty()) {
                callback.onGranted(granted, false);
            }
        });
    }

    public static boolean isGranted(Context context, String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return isExternalStorageManager(context);
        }
        if (Permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens this app's page in the system settings, where the user grants permissions by hand. */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        startPermissionActivity(activity, permissions == null ? new ArrayList<>() : Arrays.asList(permissions));
    }

    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Environment.isExternalStorageManager() for this app, checked for the given context: the
     * all-files app-op when set, else the MANAGE_EXTERNAL_STORAGE permission.
     */
    private static boolean isExternalStorageManager(Context context) {
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException e) {
            // No initial application to ask (the platform method reads it); ask the app-op here.
        }
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        int mode = ops == null ? AppOpsManager.MODE_DEFAULT : ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return ContextCompat.checkSelfPermission(context, Permission.MANAGE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private static List<String> getDenied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (!isGranted(context, p)) denied.add(p);
        }
        return denied;
    }

    private static boolean isSpecial(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                || Permission.SYSTEM_ALERT_WINDOW.equals(permission);
    }

    /**
     * A runtime permission still denied after the request, for which the system would not show
     * its rationale, is denied for good. Special permissions can always be granted on their
     * settings pages, so they never count as such.
     */
    private static boolean isPermanentDenied(Activity activity, List<String> denied) {
        for (String p : denied) {
            if (isSpecial(p)) continue;
            if (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return true;
            }
        }
        return false;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
