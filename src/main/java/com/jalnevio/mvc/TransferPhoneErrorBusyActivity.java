/*
 * Guides the user through a series of troubleshooting steps for calls that always give a busy
 * tone. Four step layouts exist, and the buttons hide one step and show the next or previous, so
 * normally one is visible at a time. checkSimCard runs in onCreate before the start step is
 * chosen: dual-SIM devices begin at step 1, and single-SIM devices skip straight to step 2. Step 2
 * links to TransferPhoneConfigActivity, and the last step offers a contact action through Common.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dualsim.TelephonyManagement;
import com.jalnevio.mvc.util.Common;

public class TransferPhoneErrorBusyActivity extends AppCompatActivity {
    private static final String TAG = "TransferPhoneErrorBusyActivity";
    /**
     * Set only by checkSimCard. It decides both the starting step and where back from step 2
     * leads.
     */
    private boolean isDualsim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_phone_error_busy);
        initView();
        initEvent();
        checkSimCard();
        // The layout's initial visibility is assumed to show step 1, so only the single-SIM case
        // needs switching here.
        if (!isDualsim){
            findViewById(R.id.layStep1).setVisibility(View.GONE);
            findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
        }
    }

    private void initView(){
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("拨打任何电话都提示忙音");
    }

    private void initEvent(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each step button is wrapped in the fast double-click guard, so a quick second tap is
        // ignored instead of skipping a step.
        findViewById(R.id.btnStep1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    findViewById(R.id.layStep1).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep2_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    findViewById(R.id.layStep2).setVisibility(View.GONE);
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep2_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    // Going back from step 2 shows step 1 on dual-SIM devices. Single-SIM devices
                    // skipped step 1 at start, so step 2 is their first step and back leaves the screen.
                    if (isDualsim) {
                        findViewById(R.id.layStep2).setVisibility(View.GONE);
                        findViewById(R.id.layStep1).setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            }
        });
        // Opens the call-forwarding shortcuts screen without leaving the current step.
        findViewById(R.id.tvSysCallConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    Intent intent = new Intent();
                    intent.setClass(TransferPhoneErrorBusyActivity.this, TransferPhoneConfigActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Moves forward from step 3 to step 4, the last step.
        findViewById(R.id.btnStep3_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                    findViewById(R.id.layStep4).setVisibility(View.VISIBLE);
                }
            }
        });
        // Goes back from step 3 to step 2; step 2 is reachable on both SIM types.
        findViewById(R.id.btnStep3_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });
        // Goes back from step 4 to step 3.
        findViewById(R.id.btnStep4_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    findViewById(R.id.layStep4).setVisibility(View.GONE);
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                }
            }
        });
        // The final step has no further page; this button hands off to Common's contact action.
        findViewById(R.id.btnStep4_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    Common.AddWeChatWithConfirm(TransferPhoneErrorBusyActivity.this);
                }
            }
        });
    }

    private void checkSimCard(){
        // Starts from false so a false result from the check leaves the single-SIM path.
        isDualsim=false;
        // Refreshes the telephony info and reads it in one chain; only a positive dual-SIM result
        // sets the flag to true.
        if (!TelephonyManagement.getInstance().updateTelephonyInfo(this).getTelephonyInfo(this).isDualSIM())
            isDualsim = false;
        else{
            isDualsim = true;
        }
    }
}
