/*
 * Screen with two shortcuts: one opens the phone app's call-forwarding settings screen by explicit
 * component name, the other opens the general system Settings; the left header button closes the
 * screen.
 */
package com.jalnevio.mvc;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;

public class TransferPhoneConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_phone_config);
        initView();
        initEvent();
    }

    private void initView(){
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("手机系统的呼叫转移设置");
    }

    private void initEvent(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvSysCallConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    try {
                        // An explicit component can be absent on some devices. The exception from
                        // startActivity is caught, so the tap then does nothing.
                        ComponentName componentName = new ComponentName("com.android.phone", "com.android.phone.CallFeaturesSetting");
                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        // The flag starts the settings screen in its own task, outside this app's
                        // back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // call settings screen not available on this device
                    }
                }
            }
        });
        findViewById(R.id.tvSysConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            }
        });
    }
}
