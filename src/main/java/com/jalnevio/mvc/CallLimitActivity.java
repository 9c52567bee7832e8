/*
 * Edits four call limits, total and connected for each of two SIM slots, stored as ints in the
 * "CallConfig" preferences. initView loads the saved values into the fields, then checkSimCard
 * hides the rows for a slot with no card; if reading the SIM info throws, the screen falls back to
 * showing only the first slot and warns the user. Nothing is written until OK is tapped, when
 * submit saves all four fields and closes; Cancel closes without saving.
 */
package com.jalnevio.mvc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dualsim.TelephonyManagement;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

/**
 * 设置卡拨号数量上限值
 */


public class CallLimitActivity extends AppCompatActivity {
    private static final String TAG = "CallLimitActivity";

    private View tvOk, tvCancel;
    /**
     * Inputs for the total and connected-call limits of slot 1 and slot 2, saved under
     * CallAllMax1/2 and CallConnectedMax1/2.
     */
    private EditText etCallMax1, etCallMax2, etCallMaxConnected1, etCallMaxConnected2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_limit);
        initView();
        initEvent();
    }

    private void initView() {
        etCallMax1 = findViewById(R.id.etCallMax1);
        etCallMax2 = findViewById(R.id.etCallMax2);
        etCallMaxConnected1 = findViewById(R.id.etCallMaxConnected1);
        etCallMaxConnected2 = findViewById(R.id.etCallMaxConnected2);
        tvOk = findViewById(R.id.tvOk);
        tvCancel = findViewById(R.id.tvCancel);

        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        // A missing key reads as 0 for every limit.
        int callAllMax1 = sp.getInt("CallAllMax1", 0);
        int callAllMax2 = sp.getInt("CallAllMax2", 0);
        int callConnectedMax1 = sp.getInt("CallConnectedMax1", 0);
        int callConnectedMax2 = sp.getInt("CallConnectedMax2", 0);

        etCallMax1.setText(String.valueOf(callAllMax1));
        etCallMax2.setText(String.valueOf(callAllMax2));
        etCallMaxConnected1.setText(String.valueOf(callConnectedMax1));
        etCallMaxConnected2.setText(String.valueOf(callConnectedMax2));


        // Runs after the fields are filled so that, on a single-card phone, its "0" overwrites the
        // saved limits of the empty slot.
        try {
            checkSimCard();
        } catch (Exception e) {
            findViewById(R.id.layCall2).setVisibility(View.GONE);
            findViewById(R.id.layCallConnected2).setVisibility(View.GONE);
            findViewById(R.id.tvSim1).setVisibility(View.INVISIBLE);
            findViewById(R.id.tvSim2).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            Toasty.warning(this, "读取手机卡信息授权出错", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void initEvent() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    submit();
                }
            }
        });
    }

    private void checkSimCard() {
        // The shared TelephonyManagement instance is updated with this context and then queried;
        // only the single-card case changes the layout, so a dual-SIM phone keeps all rows
        // visible.
        TelephonyManagement telephonyManagement = TelephonyManagement.getInstance().updateTelephonyInfo(this);
        TelephonyManagement.TelephonyInfo telephonyInfo = telephonyManagement.getTelephonyInfo(this);

        if (!telephonyInfo.isDualSIM()) {
            // 单卡且在卡槽2
            if (telephonyInfo.getSlotIdSIM1() == 1) {
                findViewById(R.id.tvSim2).setVisibility(View.VISIBLE);
                findViewById(R.id.layCall1).setVisibility(View.GONE);
                findViewById(R.id.line1).setVisibility(View.GONE);
                findViewById(R.id.layCallConnected1).setVisibility(View.GONE);
                findViewById(R.id.line2).setVisibility(View.GONE);
                findViewById(R.id.tvSim1).setVisibility(View.GONE);
                etCallMax1.setText("0");
                etCallMaxConnected1.setText("0");
            } else {
                findViewById(R.id.layCall2).setVisibility(View.GONE);
                findViewById(R.id.layCallConnected2).setVisibility(View.GONE);
                findViewById(R.id.tvSim1).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvSim2).setVisibility(View.GONE);
                findViewById(R.id.line2).setVisibility(View.GONE);
                findViewById(R.id.line3).setVisibility(View.GONE);
                etCallMax2.setText("0");
                etCallMaxConnected2.setText("0");
            }
        }
    }

    /**
     * Each trimmed text goes through Common.parseInt and all four keys are written in one apply(),
     * including the fields of a hidden slot.
     */
    private void submit() {
        String callMax1 = etCallMax1.getText().toString().trim();
        String callMax2 = etCallMax2.getText().toString().trim();
        String callMaxConnected1 = etCallMaxConnected1.getText().toString().trim();
        String callMaxConnected2 = etCallMaxConnected2.getText().toString().trim();

        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("CallAllMax1", Common.parseInt(callMax1));
        editor.putInt("CallConnectedMax1", Common.parseInt(callMaxConnected1));
        editor.putInt("CallAllMax2", Common.parseInt(callMax2));
        editor.putInt("CallConnectedMax2", Common.parseInt(callMaxConnected2));
        editor.apply();
        finish();
    }


}
