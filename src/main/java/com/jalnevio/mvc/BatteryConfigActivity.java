/*
 * Shows whether the system exempts this app from battery optimization and opens the settings page
 * where that can be changed. The button first tries the system's battery optimization list and
 * falls back to MyPermission.openConfig when that launch throws. onResume recomputes the status
 * text and colour, so coming back from settings shows the new state.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;

/**
 * 电池优化设置说明：显示APP是否已忽略电池优化，并进入系统设置页关闭对本APP的电池优化，
 * 避免锁屏或后台时被系统停止，影响外呼状态获取与录音上传。
 */
public class BatteryConfigActivity extends AppCompatActivity {

    /**
     * Rewritten on every onResume, never only in onCreate.
     */
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_config);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("电池优化设置");
        tvStatus = findViewById(R.id.tvStatus);

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnSet).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                try {
                    // Opens the system list of apps and their optimization state. Any exception
                    // from the launch is caught by the fallback below.
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e) {
                    // 部分机型没有该设置页，改为打开应用详情
                    MyPermission.openConfig(BatteryConfigActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从设置页返回时刷新状态
        if (isIgnoringBattery()) {
            tvStatus.setText("当前状态：已忽略电池优化，APP可在后台正常运行。");
            tvStatus.setTextColor(getResources().getColor(R.color.greenPrimaryDark));
        } else {
            tvStatus.setText("当前状态：未忽略电池优化，锁屏或切到后台后APP可能被系统停止。");
            tvStatus.setTextColor(getResources().getColor(R.color.orangePrimaryDark));
        }
    }

    private boolean isIgnoringBattery() {
        // Devices below API 23 have no battery optimization, so the app counts as exempt there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt, which shows the orange warning.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }
}
