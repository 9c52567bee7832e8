/*
 * Shows a settings screen whose controls mirror values kept in the "SysConfig" shared preferences
 * and in UserData, and saves each change as soon as a control changes. onCreate binds the views
 * and hides sections by role type and OEM flag, builds the seconds selector, attaches the
 * listeners, and only then restores the stored states. Because the listeners are already attached,
 * restoring a checked state that differs from the default runs the same listener. That listener
 * rewrites the value and can also flip the linked switches or show and hide layouts. The import
 * switch listeners turn the digital switch on when the mobile and telephone switches are both off,
 * and off when either is on.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dialog.SelectorDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

import java.util.ArrayList;

public class SysConfigActivity extends AppCompatActivity {
    private static final String TAG = "SysConfigActivity";

    private ToggleButton tbShare, tbShareWeb;
    private Switch switchShowDataTotal, switchMobilePhone, switchTelePhone, switchDigital,switchRiskForbidden;
    private TextView tvRiskStatus, tvSpinValue,tvMyBlack;
    private View ivRada;
    /**
     * Labels "2 秒" through "10 秒", so selector index i stands for i + 2 seconds.
     */
    private ArrayList<String> list = new ArrayList<>();
    /**
     * A single selector, built in initSelector, given its starting index in initData and opened
     * from the spin layout's click handler.
     */
    private SelectorDialog selectorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_config);
        initView();
        initSelector();
        initEvent();
        // initData calls selectorDialog.setSeletion, so initSelector must already have run.
        initData();
    }

    /**
     * Role 2 and role 4 lose the tags entry, and the OEM flag removes the template, other-service
     * and other-risk layouts.
     */
    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.mine_sys_config);
        switchMobilePhone = (Switch) findViewById(R.id.switchMobilePhone);
        switchTelePhone = (Switch) findViewById(R.id.switchTelePhone);
        switchDigital = (Switch) findViewById(R.id.switchDigital);
        switchShowDataTotal = (Switch) findViewById(R.id.switchShowDataTotal);
        tvRiskStatus = (TextView) findViewById(R.id.tvRiskStatus);
        ivRada = findViewById(R.id.ivRada);
        tbShare = (ToggleButton) findViewById(R.id.tbShare);
        tbShareWeb = (ToggleButton) findViewById(R.id.tbShareWeb);
        switchRiskForbidden=(Switch) findViewById(R.id.switchRiskForbidden);
        tvSpinValue=(TextView) findViewById(R.id.tvSpinValue);
        tvMyBlack=(TextView) findViewById(R.id.tvMyBlack);

        if (UserData.getRoleType(this) == 2) {
            findViewById(R.id.layTags).setVisibility(View.GONE);
        }
        if(UserData.getIsOEM(this)){
            findViewById(R.id.layTemplate).setVisibility(View.GONE);
            findViewById(R.id.layOtherService).setVisibility(View.GONE);
            findViewById(R.id.layOtherRisk).setVisibility(View.GONE);
        }
        //角色 1、4、5 不显示风险拦截功能
        if(UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 5 || UserData.getRoleType(this) == 4 ){
            // initData restores the risk-forbidden switch only for roles 2 and 3, so for these
            // roles its listener never runs on load and the spin layout stays hidden.
            findViewById(R.id.layRiskForbidden).setVisibility(View.GONE);
            findViewById(R.id.laySpinSet).setVisibility(View.GONE);
        }
        if(UserData.getRoleType(this) ==4){
            findViewById(R.id.layTags).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the list with nine entries from 2 to 10 seconds. It wires the dialog so that a pick
     * updates the label, saves RiskForbiddenSpin and closes the popup.
     */
    private void initSelector() {
        for (int i = 2; i <= 10; i++) {
            list.add(i+" 秒");
        }
        selectorDialog = new SelectorDialog(Common.getActivityByContext(this), list);
        selectorDialog.setButtonText("确认修改").setTitleText("选择黑名单提示框显示时间");
        selectorDialog.build();
        selectorDialog.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int index, String item) {
                tvSpinValue.setText(item);
                // The unit character is removed before parsing, so picking "5 秒" hands "5 " to
                // Common.parseInt, and whatever that returns is stored.
                int spin=Common.parseInt(item.replace("秒",""));
                SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
                mEdit.putInt("RiskForbiddenSpin", spin);
                mEdit.apply();
                selectorDialog.dismissPopup();
            }
        });
    }

    private void initData() {
        // Role 3 gets the personal blacklist label, and every other role gets the enterprise
        // blacklist label.
        if (UserData.getRoleType(this) == 3){
            tvMyBlack.setText("个人黑名单");
        }else {
            tvMyBlack.setText("企业黑名单");
        }
        SharedPreferences mInit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        // The data-total and both sharing flags default to on when nothing has been saved yet.
        boolean rb_show_data_total = mInit.getBoolean("ShowDataTotal", true);
        switchShowDataTotal.setChecked(rb_show_data_total);
        boolean isShareMoment = mInit.getBoolean("ShareByWechat", true);
        tbShare.setChecked(isShareMoment);
        boolean isShareWeb = mInit.getBoolean("ShareSoundWeb", true);
        tbShareWeb.setChecked(isShareWeb);


        // Only roles 2 and 3 restore the risk-forbidden switch and spin time. With no saved spin,
        // the default of 4 seconds maps to selector index 4 - 2 = 2, the "4 秒" entry.
        if(UserData.getRoleType(this) ==2 || UserData.getRoleType(this) ==3){
            // Checking the switch here fires its listener, which shows laySpinSet and writes the
            // same value back through UserData.setRiskForbidden.
            switchRiskForbidden.setChecked(UserData.getRiskForbidden(this));
            int spin=mInit.getInt("RiskForbiddenSpin",4);
            tvSpinValue.setText(spin+" 秒");
            selectorDialog.setSeletion(spin-2);
        }

        // Restored in the order mobile, telephone, digital; only digital defaults to on. If
        // digital is restored as on, its listener clears the other two switches and stores them as
        // off.
        boolean importMobile = mInit.getBoolean("ImportMobile", false);
        boolean importTele = mInit.getBoolean("ImportTele", false);
        boolean importDigital = mInit.getBoolean("ImportDigital", true);
        switchMobilePhone.setChecked(importMobile);
        switchTelePhone.setChecked(importTele);
        switchDigital.setChecked(importDigital);

        boolean isOpenService = UserData.getRiskStatus(this);
        if (isOpenService) {
            tvRiskStatus.setText("正在为您防护");
            // Rotates the radar view about its centre through 1000 full turns over 3,000,000 ms,
            // which is one turn every 3 seconds at constant speed, and then repeats without end.
            RotateAnimation rotate = new RotateAnimation(0f, 360f * 1000, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(3000000);//设置动画持续时间
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setFillAfter(true);
            ivRada.startAnimation(rotate);
        }else{
            // This runs after the switch restore above, so hiding laySpinSet here overrides any
            // VISIBLE that the switch listener set during load.
            tvRiskStatus.setText("未开启服务");
            ivRada.setVisibility(View.GONE);
            findViewById(R.id.layRiskForbidden).setVisibility(View.GONE);
            findViewById(R.id.laySpinSet).setVisibility(View.GONE);
        }

    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click action in this method runs only when Common.isNotFastDoubleClick
                // returns true.
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });

        switchRiskForbidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The spin setting is shown only while the switch is on. The state is stored
                // through UserData, not in the SysConfig preferences.
                if (isChecked) {
                    findViewById(R.id.laySpinSet).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.laySpinSet).setVisibility(View.GONE);
                }
                UserData.setRiskForbidden(SysConfigActivity.this, isChecked);
            }
        });

        findViewById(R.id.laySpinSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the selector prepared in initSelector, passing the tapped layout.
                selectorDialog.popOutShadow(v);
            }
        });

        switchMobilePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
                mEdit.putBoolean("ImportMobile", isChecked);
                mEdit.apply();
                // Turning mobile on turns digital off, and turning mobile off turns digital on
                // only if telephone is also off. For example, with mobile on and digital off,
                // switching mobile off sets digital on. Digital's listener then stores
                // ImportDigital true and clears telephone and mobile. Both are already off, so no
                // further events fire.
                if (isChecked) {
                    switchDigital.setChecked(false);
                } else {
                    if (!switchTelePhone.isChecked()) {
                        switchDigital.setChecked(true);
                    }
                }
            }
        });
        switchTelePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
                mEdit.putBoolean("ImportTele", isChecked);
                mEdit.apply();

                // Mirrors the mobile listener, with the telephone and mobile roles swapped.
                if (isChecked) {
                    switchDigital.setChecked(false);
                } else {
                    if (!switchMobilePhone.isChecked()) {
                        switchDigital.setChecked(true);
                    }
                }
            }
        });
        switchDigital.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
                mEdit.putBoolean("ImportDigital", isChecked);
                mEdit.apply();
                // Turning digital on clears both phone switches, and each clear runs that switch's
                // own listener. Turning digital off while both phone switches are off turns mobile
                // on, so at least one import source stays selected. Mobile's listener then finds
                // digital already off and changes nothing more.
                if (isChecked) {
                    switchTelePhone.setChecked(false);
                    switchMobilePhone.setChecked(false);
                } else {
                    if (!switchMobilePhone.isChecked() & !switchTelePhone.isChecked()) {
                        switchMobilePhone.setChecked(true);
                    }
                }
            }
        });
        switchShowDataTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each remaining toggle simply stores its own state under its preference key with
                // no side effects on other controls.
                SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
                mEdit.putBoolean("ShowDataTotal", isChecked);
                mEdit.apply();
            }
        });
        tbShare.setOnCheckedChangeListener((btn, isShareMoment) -> {
            SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
            // Both branches write the toggle's new state itself under ShareByWechat.
            if (isShareMoment) {
                mEdit.putBoolean("ShareByWechat", true);
            } else {
                mEdit.putBoolean("ShareByWechat", false);
            }
            mEdit.apply();
        });
        tbShareWeb.setOnCheckedChangeListener((btn, isShareWeb) -> {
            SharedPreferences.Editor mEdit = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
            // Same pattern as the WeChat toggle, stored under ShareSoundWeb.
            if (isShareWeb) {
                mEdit.putBoolean("ShareSoundWeb", true);
            } else {
                mEdit.putBoolean("ShareSoundWeb", false);
            }
            mEdit.apply();
        });

        // The help icons open ShowTipActivity, passing the image resource to show in the
        // ImageSrcId extra.
        findViewById(R.id.ivHelpRisk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_show_risk);
                    startActivity(intent);
                }
            }

        });

        findViewById(R.id.ivHelpBlack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    // Same tip screen, given the blacklist tip image instead of the risk one.
                    intent.putExtra("ImageSrcId", R.mipmap.tip_black_list);
                    startActivity(intent);
                }
            }
        });

        // Opening the template screen needs a logged-in user; otherwise Common.AlertLogin is
        // called and no activity starts.
        findViewById(R.id.layTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (UserData.getHasLogin(SysConfigActivity.this)) {
                        Intent intent = new Intent();
                        intent.setClass(SysConfigActivity.this, SMSTemplateActivity.class);
                        startActivity(intent);
                    } else {
                        Common.AlertLogin(SysConfigActivity.this);
                    }
                }
            }
        });

        // Same login check as the template entry, leading to the tag management screen.
        findViewById(R.id.layTags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (UserData.getHasLogin(SysConfigActivity.this)) {
                        Intent intent = new Intent();
                        intent.setClass(SysConfigActivity.this, TagsManageActivity.class);
                        startActivity(intent);
                    } else {
                        Common.AlertLogin(SysConfigActivity.this);
                    }
                }
            }
        });
    }

}
