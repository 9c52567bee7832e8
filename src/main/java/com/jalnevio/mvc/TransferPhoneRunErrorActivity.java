/*
 * Shows a help screen for failed outgoing calls in forwarding mode, linking to troubleshooting
 * activities and local FAQ pages. When the stored CallTransferType is 1 or 5, a switch lets the
 * user flip between those two values. Each flip by touch saves the value to the CallConfig
 * preferences and reports it to the server on a background thread through Api.handleMobileDevice.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.util.Common;

public class TransferPhoneRunErrorActivity extends AppCompatActivity {
    private TextView tvModeOpen;
    private Switch switchMode;

    private SharedPreferences preferences;

    /**
     * Passed to Api.handleMobileDevice as its reply target; handleMessage is empty, so any message
     * it receives is dropped. The no-argument constructor binds it to the looper of the thread
     * that creates the activity.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_phone_run_error);
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText("呼转模式外呼失败时常见问题");
        tvModeOpen = (TextView)findViewById(R.id.tvModeOpen);
        switchMode = (Switch)findViewById(R.id.switchMode);

        // CallTransferType reads as 0 when unset; only 1 and 5 show the mode row, with 1 shown as
        // on, so a value such as 0 or 3 hides the row entirely.
        preferences = this.getSharedPreferences("CallConfig", Activity.MODE_PRIVATE);
        int type = preferences.getInt("CallTransferType", 0);
        if (type == 1 || type == 5) {
            findViewById(R.id.layModeChange).setVisibility(View.VISIBLE);
            if (type == 1) {
                switchMode.setChecked(true);
                tvModeOpen.setText("已开启");
            }
            else {
                switchMode.setChecked(false);
                tvModeOpen.setText("未开启");
            }
        }
        else {
            findViewById(R.id.layModeChange).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a new thread because it builds device info and calls the network API; mode is the
     * new type as text, so switching off sends the label followed by 5.
     */
    private void changeMode(String mode){
        new Thread(){
            @SuppressLint("HardwareIds")
            @Override
            public void run() {
                JSONObject json = Common.getDeviceInfoTransfer(TransferPhoneRunErrorActivity.this, "呼转方式：" + mode);

                Api.getInstance().handleMobileDevice(json.toJSONString(), handler, TransferPhoneRunErrorActivity.this);
            }
        }.start();
    }

    @SuppressLint("WrongViewCast")
    private void initEvent() {
        this.findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out changes not made by a touch, so setChecked calls from code
                // neither write preferences nor reach the server.
                if (buttonView.isPressed()) {
                    SharedPreferences.Editor editor = preferences.edit(); //获取编辑器
                    if (isChecked) {
                        editor.putInt("CallTransferType", 1);
                        tvModeOpen.setText("已开启");
                        changeMode("1");
                    }
                    else {
                        editor.putInt("CallTransferType", 5);
                        tvModeOpen.setText("未开启");
                        changeMode("5");
                    }
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();
                }
            }
        });

        this.findViewById(R.id.layErrorMMI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TransferPhoneRunErrorActivity.this, TransferPhoneMMIActivity.class);
                // Passing false makes the MMI wizard's finishing buttons open CallConfigActivity
                // instead of only setting the data-changed flag.
                intent.putExtra(TransferPhoneMMIActivity.FROM_TRANSFER_PHONE, false);
                startActivity(intent);
            }
        });

        this.findViewById(R.id.layErrorRepeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TransferPhoneRunErrorActivity.this, TransferPhoneErrorRepeatActivity.class);
                startActivity(intent);
            }
        });

        this.findViewById(R.id.layErrorBusy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TransferPhoneRunErrorActivity.this, TransferPhoneErrorBusyActivity.class);
                startActivity(intent);
            }
        });

        this.findViewById(R.id.layError2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransferPhoneRunErrorActivity.this, WebActivity.class);
                intent.putExtra("Url","file:///android_asset/faq_transfer_3.html");
                intent.putExtra("Title","提示“拨号未送出”");
                // Both FAQ pages use request code 103, so a result from either cannot be told
                // apart by code alone.
                startActivityForResult(intent, 103);
            }
        });

        this.findViewById(R.id.layError3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransferPhoneRunErrorActivity.this, WebActivity.class);
                intent.putExtra("Url","file:///android_asset/faq_transfer_4.html");
                intent.putExtra("Title","提示“已有两个正在进行通话...”");
                startActivityForResult(intent, 103);
            }
        });

        this.findViewById(R.id.laySysSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TransferPhoneRunErrorActivity.this, TransferPhoneConfigActivity.class);
                startActivity(intent);
            }
        });
    }
}
