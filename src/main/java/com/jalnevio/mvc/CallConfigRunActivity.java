/*
 * Lets the user turn automatic dialing on or off and pick the interval between calls, both kept in
 * the "CallConfig" preferences under "callAuto" and "spinValue". onCreate must build the views,
 * then the listeners, then the selector, then restore saved values: initData reads the list and
 * dialog that initSelector creates, and the switch listener must already be attached so restoring
 * the switch can update the interval row. Each change is written back at once with apply(), and
 * the screen has no save button.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dialog.SelectorDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

import java.util.ArrayList;

/**
 * 自动拨号设置界面
 */

public class CallConfigRunActivity extends AppCompatActivity {
    private static final String TAG = "CallConfigRunActivity";
    /**
     * Labels shown by the selector, in the same "N 秒" form used to save the choice and to look up
     * the restored interval; filled once by initSelector.
     */
    private ArrayList<String> list = new ArrayList<>();
    private TextView tvSpinValue;
    private SelectorDialog selectorDialog;//弹窗类
    private Switch switchAuto;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_config_run);
        initView();
        initEvent();
        initSelector();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("自动拨号设置");
        tvSpinValue = findViewById(R.id.tvSpinValue);
        switchAuto = findViewById(R.id.switchAuto);
    }

    private void initSelector() {
        // The lowest offered interval depends on the sound setting: with sound on the list runs 5
        // to 360 seconds (356 entries), otherwise 3 to 360 (358 entries), so the same position
        // means different seconds in the two cases.
        boolean isAudioOn = UserData.getSoundStatus(this);
        if (isAudioOn) {
            for (int i = 5; i <= 360; i++) {
                list.add(i + " 秒");
            }
        } else {
            for (int i = 3; i <= 360; i++) {
                list.add(i + " 秒");
            }
        }
        selectorDialog = new SelectorDialog(Common.getActivityByContext(this), list);
        selectorDialog.setButtonText("确认修改")
                .setTitleText("选择间隔时间");
        selectorDialog.build();

        //选项点击监听
        selectorDialog.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int postion, String value) {
                tvSpinValue.setText(value);
                // Recovers the number from the label: "6 秒" loses its unit and becomes "6 " before
                // Common.parseInt turns it into 6.
                int time = Common.parseInt(value.replace("秒", ""));

                SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Stored as seconds; initData reads it back with a default of 6, a value present
                // in both list ranges.
                editor.putInt("spinValue", time);
                editor.apply();
                selectorDialog.dismissPopup();
            }
        });
    }


    private void initData() {
        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        // Auto dialing defaults to on and the interval to 6 seconds when nothing has been saved
        // yet.
        boolean callAuto = sp.getBoolean("callAuto", true);
        int spinValue = sp.getInt("spinValue", 6);
        // If this differs from the switch's current state, the listener set in initEvent fires,
        // showing or hiding the interval row and writing the same value back.
        switchAuto.setChecked(callAuto);
        tvSpinValue.setText(spinValue + " 秒");
        // The index is the saved interval's entry (the list starts at 3 s, or 5 s with sound on).
        selectorDialog.setSeletion(list.indexOf(spinValue + " 秒"));
    }

    private void initEvent() {

        //返回按钮
        findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });


        //间隔时间选择按钮
        findViewById(R.id.laySpinSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the selector anchored to the tapped row.
                selectorDialog.popOutShadow(v);
            }
        });


        //自动拨号开关
        switchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The interval row is only reachable while auto dialing is on; hiding it leaves
                // the stored interval untouched.
                if (isChecked) {
                    findViewById(R.id.laySpinSet).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.laySpinSet).setVisibility(View.GONE);
                }

                SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("callAuto", isChecked);
                editor.apply();
            }
        });


        //说明
        findViewById(R.id.ivHelpAuto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigRunActivity.this, ShowTipActivity.class);
                    // Passes the help image's resource id to ShowTipActivity under the
                    // "ImageSrcId" extra.
                    intent.putExtra("ImageSrcId", R.mipmap.tip_auto_call);
                    startActivity(intent);
                }
            }
        });


    }
}
