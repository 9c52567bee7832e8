/*
 * Displays a permission status screen: each onResume rebuilds one row per entry of PERMISSIONS,
 * labelled from NAMES and coloured by whether XXPermissions reports it granted. Tapping a row that
 * is not granted requests only that permission. The callback then redraws the list or, after a
 * permanent denial, opens the library's permission settings page. The settings button opens the
 * system app details page instead.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.jalnevio.mvc.util.Common;

import java.util.List;

/**
 * 授权管理：说明为什么需要权限，列出各权限的开启状态，点击未开启的权限去授权，或进入系统的应用设置。
 * 其它界面在权限被永久拒绝时以 702 打开本页（extra "Message" 为提示语）；返回时不带数据，由调用方重新检测权限。
 */
public class MyPermission extends AppCompatActivity {

    /**
     * Intent extra for the prompt text; when it is missing or empty, the default explanation is
     * shown.
     */
    public static final String MESSAGE = "Message";

    /**
     * 与 Common.CheckGrant 相同的权限及顺序
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.RECORD_AUDIO, Manifest.permission.SYSTEM_ALERT_WINDOW};
    /**
     * Labels matched to PERMISSIONS by index, so both arrays must keep the same length and order.
     */
    private static final String[] NAMES = {"拨打电话", "通话记录", "手机状态", "存储访问", "相机", "日历", "麦克风", "悬浮窗"};

    private LinearLayout layList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_permission);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("授权管理");

        String message = getIntent().getStringExtra(MESSAGE);
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(message == null || message.isEmpty()
                ? "APP需要以下权限才能正常外呼、读取通话状态、上传录音和导出数据，请点击未开启的权限进行授权：" : message);

        layList = findViewById(R.id.layList);

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnSetting).setOnClickListener(v -> {
            // The fast-click guard keeps a double tap from opening the settings page twice.
            if (Common.isNotFastDoubleClick()) {
                openConfig(MyPermission.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从系统设置返回时刷新状态
        showList();
    }

    private void showList() {
        // Cleared first because onResume calls this on every return, which would otherwise append
        // duplicate rows.
        layList.removeAllViews();
        // Padding of 12 dp converted to pixels for the current screen density.
        int pad = Common.getPixelsFromDp(this, 12);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            final String permission = PERMISSIONS[i];
            boolean granted = XXPermissions.isGranted(this, permission);
            TextView row = new TextView(this);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(16);
            row.setText(NAMES[i] + "：" + (granted ? "已开启" : "未开启，点击开启"));
            row.setTextColor(getResources().getColor(granted ? R.color.greenPrimaryDark : R.color.orangePrimaryDark));
            // Granted rows get no click listener, so only missing permissions can be requested
            // from the list.
            if (!granted) {
                row.setOnClickListener(v -> {
                    if (Common.isNotFastDoubleClick()) {
                        request(permission);
                    }
                });
            }
            layList.addView(row);
        }
    }

    private void request(final String permission) {
        XXPermissions.with(this)
                .permission(permission)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        showList();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // 被永久拒绝时系统不再弹框，只能到设置页中开启
                        if (never) {
                            // No redraw here: coming back from that page triggers onResume, which
                            // calls showList.
                            XXPermissions.startPermissionActivity(MyPermission.this, new String[]{permission});
                        } else {
                            showList();
                        }
                    }
                });
    }

    /**
     * 打开系统中本APP的应用详情（权限）设置页
     */
    public static void openConfig(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
        // NEW_TASK lets the method start the settings page from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
