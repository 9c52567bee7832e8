/*
 * Edits three import filter switches, mobile, tele and digital, and saves each change at once to
 * the "SysConfig" preferences under ImportMobile, ImportTele and ImportDigital. The listeners keep
 * digital on exactly when neither mobile nor tele is on, flipping the other switches when one
 * changes. Because setChecked on another switch fires that switch's listener, one tap can cascade
 * and write several keys.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;

public class ImportInputSetActivity extends AppCompatActivity {
    private static final String TAG = "ImportInputSetActivity";
    private Switch switchMobilePhone;
    private Switch switchTelePhone;
    private Switch switchDigital;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_input_set);
        // initEvent runs before initData. Loading a stored value that differs from the layout's
        // state therefore fires that switch's listener, which writes the key again and may change
        // the other switches.
        initView();
        initEvent();
        initData();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("导入号码过滤设置");
        switchMobilePhone = findViewById(R.id.switchMobilePhone);
        switchTelePhone = findViewById(R.id.switchTelePhone);
        switchDigital = findViewById(R.id.switchDigital);
    }

    private void initData() {
        SharedPreferences prefs = getSharedPreferences("SysConfig", Activity.MODE_PRIVATE);
        boolean blMobile = prefs.getBoolean("ImportMobile", false);
        boolean blTele = prefs.getBoolean("ImportTele", false);
        // With nothing stored, digital is on and mobile and tele are off, which matches the rule
        // the listeners keep.
        boolean blDigital = prefs.getBoolean("ImportDigital", true);
        switchMobilePhone.setChecked(blMobile);
        switchTelePhone.setChecked(blTele);
        switchDigital.setChecked(blDigital);
    }

    private void initEvent() {
        findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });
        switchMobilePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("SysConfig", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ImportMobile", isChecked);
                editor.apply();
                // Turning mobile on turns digital off; turning it off turns digital on only if
                // tele is also off. For example, switching mobile off while tele is off writes
                // ImportMobile=false and sets digital on. Digital's listener then writes
                // ImportDigital=true and clears tele and mobile, which are already off, so their
                // listeners do not fire.
                if (isChecked)
                    switchDigital.setChecked(false);
                else {
                    if (!switchTelePhone.isChecked())
                        switchDigital.setChecked(true);
                }
            }
        });
        switchTelePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("SysConfig", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ImportTele", isChecked);
                editor.apply();
                // Same rule as mobile, with mobile as the other switch checked.
                if (isChecked)
                    switchDigital.setChecked(false);
                else {
                    if (!switchMobilePhone.isChecked())
                        switchDigital.setChecked(true);
                }
            }
        });
        switchDigital.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("SysConfig", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ImportDigital", isChecked);
                editor.apply();
                // Turning digital on clears both other switches. Turning it off while both are off
                // turns mobile on, so at least one switch stays on.
                if (isChecked) {
                    switchTelePhone.setChecked(false);
                    switchMobilePhone.setChecked(false);
                } else {
                    // & evaluates both sides, and with booleans it gives the same result as &&.
                    if (!switchMobilePhone.isChecked() & !switchTelePhone.isChecked())
                        switchMobilePhone.setChecked(true);
                }
            }
        });

    }
}
