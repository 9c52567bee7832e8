/*
 * Shows a screen of three calling modes (labelled A, B and C) and lets the user turn on or learn
 * about each one. Everything shown is read from the UserData preferences. onCreate first finds the
 * views and hides sections, then wires the tap handlers, then runs setShow to fill in the status
 * text. setShow sets cbOpen and axbOpen, and the tap handlers read them to choose between opening
 * CallConfigActivity and opening a help page. Any result coming back to this screen reruns
 * setShow, so the status text matches whatever the opened screen changed.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

public class ProtectActivity extends AppCompatActivity {

    private TextView tvAXB, tvTransfer,tvAXBName, tvCB,tvCBName,tvCallConfig;
    /**
     * Both flags start false and only setShow sets them to true, when the stored bind type belongs
     * to that mode's family. A tap on the matching status line then opens the settings screen
     * instead of the help page.
     */
    private boolean axbOpen = false,cbOpen = false;
    private static final String TAG = "ProtectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect);
        // initView must run first, because initEvent and setShow use the TextView fields it
        // assigns and would hit null fields otherwise.
        initView();
        initEvent();
        setShow();
    }


    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("开启电销保护");

        tvTransfer = (TextView) findViewById(R.id.tvTransfer);
        tvAXBName = (TextView) findViewById(R.id.tvAXBName);
        tvCBName = (TextView) findViewById(R.id.tvCBName);
        tvCallConfig = (TextView) findViewById(R.id.tvCallConfig);

        tvAXB = (TextView) findViewById(R.id.tvAXB);
        tvCB = (TextView) findViewById(R.id.tvCB);

        ImageView ivProtect = (ImageView) findViewById(R.id.ivProtect);

        // Both branches skip Glide's memory and disk caches, so the image is fetched again each
        // time the screen is created. OEM users get a different image address.
        if (UserData.getIsOEM(this)) {
            Glide.with(this)
                    .load("https://cc.company.example/static/activity/ic_show_protect_oem.png")
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(ivProtect);
        }else{
            Glide.with(this)
                    .load("https://cc.company.example/static/activity/ic_show_protect.png")
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(ivProtect);
        }

        // With transfer status off, the Mode C title and button rows are hidden. The next
        // section's title is then relabelled as method three.
        if(UserData.getTransferStatus(this)){
            tvTransfer.setText("模式C");

        }else{
            findViewById(R.id.layTitle1).setVisibility(View.GONE);
            findViewById(R.id.layButton1).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.tvTitle4)).setText("  方法三");
        }

        // getForAgent hides only the Mode C tutorial link. Its click listener is still attached in
        // initEvent but cannot be reached while the view is gone.
        if(UserData.getForAgent(this)){
            findViewById(R.id.tvTransferHelp).setVisibility(View.GONE);
        }

    }

    private void setShow(){
        if(UserData.getTransferStatus(this)){
            // Only call types 2 and 4 change this text. Any other call type leaves tvCallConfig
            // with its layout default or the last text set.
            if(UserData.getCallType(this) == 2){
                tvCallConfig.setText("您尚未开启模式C");
            }else if(UserData.getCallType(this) == 4){
                tvCallConfig.setText("您已经开启模式C");
            }
        }

        String bindType = UserData.getBindType(this);

        // Both names are reset to the "needs application" label on every call, because setShow
        // also runs after returning from another screen. Only the matched family's label is then
        // overwritten with "opened".
        tvAXBName.setText("模式B（需申请）");
        tvCBName.setText("模式A（需申请）");

        // The bind types are checked by exact, case-sensitive string match. A CB-family value
        // takes the first branch, so Mode B stays unopened even when the AXB checks would also be
        // worth testing. A value outside both lists leaves both modes unopened and leaves tvCB and
        // tvAXB texts untouched.
        if(bindType.equals("CB") || bindType.equals("CBT") || bindType.equals("CBXW") || bindType.equals("CBDF") || bindType.equals("CBXW_V2") || bindType.equals("CBYX") || bindType.equals("CBBDY")){
            tvCBName.setText("模式A（已开通）");
            cbOpen = true;

            // Seven call types count as Mode A being on. For example, call type 11 shows "on",
            // while 5 falls to the "not yet on" text.
            if(UserData.getCallType(this) == 3
                    || UserData.getCallType(this) == 6
                    || UserData.getCallType(this) == 7
                    || UserData.getCallType(this) == 8
                    || UserData.getCallType(this) == 11
                    || UserData.getCallType(this) == 13
                    || UserData.getCallType(this) == 14){
                tvCB.setText("您已开启“模式A”");

            }else{
                tvCB.setText("您尚未开启“模式A”");
            }

        }else if(bindType.equals("AXB") || bindType.equals("AXBDF")){
            tvAXBName.setText("模式B（已开通）");
            axbOpen = true;

            // Only call types 5 and 9 count as Mode B being on.
            if(UserData.getCallType(this) == 5 || UserData.getCallType(this) == 9){
                tvAXB.setText("您已开启“模式B”");
            }else{
                tvAXB.setText("您尚未开启“模式B”");
            }

        }

    }

    private void initEvent() {

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnAddWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.AddWeChatWithConfirm(ProtectActivity.this);
            }
        });

        // 开启模式C
        findViewById(R.id.tvCallConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Role types 1, 4 and 5 get a warning toast and return before any screen is
                // opened. The same check is repeated in the Mode A and Mode B handlers.
                if (Common.isNotFastDoubleClick()) {
                    //非坐席账号不可以设置
                    if(UserData.getRoleType(ProtectActivity.this) == 1 || UserData.getRoleType(ProtectActivity.this) == 4 || UserData.getRoleType(ProtectActivity.this) == 5){
                        Toasty.warning(ProtectActivity.this, "请用坐席账号登陆后设置！", 0, true).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(ProtectActivity.this, CallConfigActivity.class);
                    // onActivityResult ignores the request code, so 505 and the 103 used by the
                    // help pages both lead to the same refresh.
                    startActivityForResult(intent, 505);
                }
            }
        });

        // C模式教程
        findViewById(R.id.tvTransferHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent i = new Intent(ProtectActivity.this, WebActivity.class);
                    i.putExtra("Url", "https://m.company.example/h-nd-94.html");
                    i.putExtra("Title", "开启模式C教程");
                    startActivity(i);
                }
            }
        });

        // 其他方法
        findViewById(R.id.tvProtectOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent i = new Intent(ProtectActivity.this, WebActivity.class);
                    i.putExtra("Url", "https://m.company.example/h-nd-165.html");

                    i.putExtra("Title", "用和多号/沃小号方式稳定外呼");
                    startActivity(i);
                }
            }
        });

        findViewById(R.id.tvAXB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // Opened mode: go to the same settings screen as Mode C, with the same role
                    // check. Unopened mode: non-OEM users get the help page, while OEM users get
                    // the WeChat prompt.
                    if(axbOpen){
                        //非坐席账号不可以设置
                        if(UserData.getRoleType(ProtectActivity.this) == 1 || UserData.getRoleType(ProtectActivity.this) == 4 || UserData.getRoleType(ProtectActivity.this) == 5){
                            Toasty.warning(ProtectActivity.this, "请用坐席账号登陆后设置！", 0, true).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(ProtectActivity.this, CallConfigActivity.class);
                        startActivityForResult(intent, 505);
                    }else{
                        if(!UserData.getIsOEM(ProtectActivity.this)) {
                            Intent i = new Intent(ProtectActivity.this, WebActivity.class);
                            i.putExtra("Url", "https://m.company.example/h-nd-127.html");
                            i.putExtra("Title", "如何开通“模式B”？");
                            startActivityForResult(i, 103);
                        }else {
                            Common.AddWeChatWithConfirm(ProtectActivity.this);
                        }
                    }


                }
            }
        });

        findViewById(R.id.tvCB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // The same flow as the Mode B handler, using cbOpen and the Mode A help page.
                    if(cbOpen){
                        //非坐席账号不可以设置
                        if(UserData.getRoleType(ProtectActivity.this) == 1 || UserData.getRoleType(ProtectActivity.this) == 4 || UserData.getRoleType(ProtectActivity.this) == 5){
                            Toasty.warning(ProtectActivity.this, "请用坐席账号登陆后设置！", 0, true).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(ProtectActivity.this, CallConfigActivity.class);
                        startActivityForResult(intent, 505);
                    }else{
                        if(!UserData.getIsOEM(ProtectActivity.this)) {
                            Intent i = new Intent(ProtectActivity.this, WebActivity.class);
                            i.putExtra("Url", "https://m.company.example/h-nd-78.html");
                            i.putExtra("Title", "如何开通模式A？");
                            startActivityForResult(i, 103);
                        }else {
                            Common.AddWeChatWithConfirm(ProtectActivity.this);
                        }
                    }

                }
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode, resultCode and data are not checked. Even a cancelled return rereads
        // UserData and redraws the mode texts.
        setShow();
    }

}
