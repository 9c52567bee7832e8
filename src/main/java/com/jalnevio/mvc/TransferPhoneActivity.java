/*
 * Runs a two-step test that finds which call-forwarding method works on this phone, saves it and
 * returns it to the caller. Step one takes the SIM 1 number and a forwarding mode (the
 * tbTransferMode toggle). Step two starts forwarding tests through CallUtil, and the user reports
 * what appeared on screen. That report, or a manual switch, writes CallTransferType to the
 * "CallConfig" preferences, which also hold CallTransferPhone and CallTransferMode. The check
 * flags record which tests ran, so that cancel, submit, back and a mode change can turn that
 * forwarding off again; every exit path sets result code 803.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferPhoneActivity extends AppCompatActivity {
    private static final String TAG = "TransferPhoneActivity";

    /**
     * Extra keys of the result Intent, filled by cancel and submit under result code 803.
     */
    public static final String RESULT_NUMBER = "Number";
    public static final String RESULT_TYPE = "Type";
    //按钮定义 0-取消 1-确定
    public static final String RESULT_BUTTON = "Button";
    
    /**
     * Each flag marks a test started from this screen, so the forwarding it turned on can be
     * turned off later. In the shown handlers a name ending in 0 is set when tbTransferMode was
     * checked and one ending in 1 when it was not. The flags are read by setClose,
     * closeBeforeFinish and submit.
     */
    private boolean check10Click = false;  //无条件呼转
    private boolean check11Click = false;  
    private boolean check20Click = false;  //MMI码
    private boolean check21Click = false; 
    private boolean check30Click = false;
    private boolean check40Click = false;  //MMI码
    private boolean check31Click = false;
    private boolean check41Click = false;
    private boolean check50Click = false;
    private boolean check51Click = false;
    private ToggleButton tbTransferMode;
    private Switch switch0;
    private Switch switch1;
    private View tvCheck1;
    private View tvCheck2;
    private View tvOk1;
    private View tvSysCallConfig;
    private View tvCancel1;
    private View tvCancel2;
    private View tvOk;
    private View tvNext;
    private View layStep1;
    private View layStep2;
    private TextView tvTransferMode;
    /**
     * The four answer options built by initFirstChoiceData. Each map has ListItemImage,
     * ListItemTitle and ListItemId keys, and the ids A to D must match the branches of the
     * tvChoiceId1 text watcher.
     */
    private List<Map<String, Object>> firstChoiceItems = new ArrayList<>();
    private TextView tvChoiceId1;
    private TextView tvChoiceText1;
    private EditText etContent; //1号码

    /**
     * In-memory copy of the CallTransferType preference. setTransferType writes only the
     * preference, so this field is reloaded in setShow, cancel and submit before it is read.
     * setShow also treats a value of 5 like 1 and 3.
     */
    private int transferType = 0;  //呼转方式  0-关闭  1-无条件呼转  2-手动无条件呼转 3-遇忙呼转 4-手动遇忙呼转
    /**
     * Set when answer D is picked; it selects submit's message, its help page and the tip image in
     * closeBeforeFinish.
     */
    private boolean isTelecomSim = false;  //是否电信卡呼转
    private List<Map<String, Object>> secondChoiceItems = new ArrayList<>();
    private List<Map<String, Object>> thirdChoiceItems = new ArrayList<>();
    private MediaPlayer mediaPlayer;

    /**
     * Passed to Api.handleMobileDevice in submit; its handleMessage body is empty.
     */
    private final Handler handler = new Handler(){
        public void handleMessage(Message msg) {

        }
    };

    /**
     * initView runs before initEvent because the listeners attach to the fields it looks up, and
     * initView already fills the form through setShow. The permission prompt comes last, so its
     * dialog sits over a filled screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_phone);
        initView();
        initEvent();

        if (!XXPermissions.isGranted(this, "android.permission.CALL_PHONE")
                || !XXPermissions.isGranted(this, "android.permission.READ_PHONE_STATE")) {
            perCheckGrant();
        }
    }

    /**
     * Lists only the missing permissions. For example, with CALL_PHONE granted and
     * READ_PHONE_STATE missing, the text becomes "请开启：手机状态权限 ，以便可以测试方法模式！". The dialog can't be
     * cancelled, so the user must either go to grant the permissions or leave the screen.
     */
    private void perCheckGrant() {
        StringBuilder sb = new StringBuilder();
        sb.append("请开启：");
        if (!XXPermissions.isGranted(this, "android.permission.CALL_PHONE"))
            sb.append("拨打电话权限 ");
        if (!XXPermissions.isGranted(this, "android.permission.READ_PHONE_STATE"))
            sb.append("手机状态权限 ");
        sb.append("，以便可以测试方法模式！");
        String myMessage = sb.toString();

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(myMessage);
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Never" is stored by getPermissions when a denial is permanent; a runtime
                // request can't work then, so the user is sent to the MyPermission screen instead.
                if (PermissionCheck.getValue(TransferPhoneActivity.this, "Call").equals("Never")) {
                    Intent httpIntent = new Intent(TransferPhoneActivity.this, MyPermission.class);
                    httpIntent.putExtra("Message", myMessage);
                    startActivityForResult(httpIntent, 702);
                    // The activity finishes at once, so the permission screen replaces it and
                    // nothing comes back here for request 702.
                    finish();
                }
                else {
                    getPermissions();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    //获取权限（并显示）
    private void getPermissions() {
        // Asks for both permissions at once. When they are granted nothing more is needed, since
        // the screen is already set up. When any is denied, the outcome is saved under "Call"
        // ("Never" or "False") for the next perCheckGrant, and the activity closes through
        // noPermissionExit.
        XXPermissions.with(this)
                .permission("android.permission.CALL_PHONE")
                .permission("android.permission.READ_PHONE_STATE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            PermissionCheck.setValue(TransferPhoneActivity.this, "Call", "Never");
                        }
                        else {
                            PermissionCheck.setValue(TransferPhoneActivity.this, "Call", "False");
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("您未同意：");
                        // Only the permissions in the denied list are named, so a partial denial
                        // names just that one.
                        if (permissions.contains("android.permission.CALL_PHONE"))
                            sb.append("拨打电话权限 ");
                        if (permissions.contains("android.permission.READ_PHONE_STATE"))
                            sb.append("手机状态权限 ");
                        sb.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");

                        String dialogText = sb.toString();
                        noPermissionExit(dialogText);
                    }
                });
    }

    /**
     * A dialog that can't be cancelled and whose only button closes the activity; it is used when
     * the screen can't work without the permissions.
     */
    private void noPermissionExit(String myMessage) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(myMessage);
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Switches from the number step to the test step and rebuilds the answer list. The clear comes
     * first so that a second call doesn't add the four options twice.
     */
    private void initFirstChoiceData() {
        layStep1.setVisibility(View.GONE);
        layStep2.setVisibility(View.VISIBLE);

        firstChoiceItems.clear();
        HashMap<String, Object> item1 = new HashMap<>();
        item1.put("ListItemImage", R.mipmap.ic_selcect_1);
        item1.put("ListItemTitle", "有弹框提示成功，文字包含“注册成功”或“已注册”");
        item1.put("ListItemId", "A");
        firstChoiceItems.add(item1);

        HashMap<String, Object> item2 = new HashMap<>();
        item2.put("ListItemImage", R.mipmap.ic_selcect_2);
        item2.put("ListItemTitle", "有绿色提示消息，内容为“呼叫转移已成功开启！”");
        item2.put("ListItemId", "B");
        firstChoiceItems.add(item2);

        HashMap<String, Object> item3 = new HashMap<>();
        item3.put("ListItemImage", R.mipmap.ic_selcect_3);
        item3.put("ListItemTitle", "提示MMI码无效(804)或其他错误");
        item3.put("ListItemId", "C");
        firstChoiceItems.add(item3);

        HashMap<String, Object> item4 = new HashMap<>();
        item4.put("ListItemImage", R.mipmap.ic_selcect_4);
        item4.put("ListItemTitle", "没有任何提示或进入手机拨号了（你的是电信卡才选）");
        item4.put("ListItemId", "D");
        firstChoiceItems.add(item4);
    }
    
    /**
     * Looks up every view used by the handlers, then fills them from the saved settings.
     */
    private void initView() {
        tbTransferMode = findViewById(R.id.tbTransferMode);
        tvCheck1 = findViewById(R.id.tvCheck1);
        tvCheck2 = findViewById(R.id.tvCheck2);
        tvOk1 = findViewById(R.id.tvOk1);
        switch0 = findViewById(R.id.switch0);
        switch1 = findViewById(R.id.switch1);
        tvChoiceId1 = findViewById(R.id.tvChoiceId1);
        tvChoiceText1 = findViewById(R.id.tvChoiceText1);
        etContent = findViewById(R.id.etContent);
        tvSysCallConfig = findViewById(R.id.tvSysCallConfig);
        tvOk = findViewById(R.id.tvOk);
        tvNext = findViewById(R.id.tvNext);
        tvCancel1 = findViewById(R.id.tvCancel1);
        tvCancel2 = findViewById(R.id.tvCancel2);
        layStep1 = findViewById(R.id.layStep1);
        layStep2 = findViewById(R.id.layStep2);
        tvTransferMode = findViewById(R.id.tvTransferMode);

        setShow();
    }

    /**
     * Restores the form from "CallConfig". The number follows this order: any text already in the
     * field is kept (for example when onActivityResult calls this again), then the saved
     * CallTransferPhone, then the SIM 1 number, then the registered number. Example: with no saved
     * number, an empty SIM 1 number, role type 3 and a logged-in user, the registered number is
     * filled in and a toast says so.
     */
    private void setShow() {
        SharedPreferences settings = getSharedPreferences("CallConfig", 0);
        String transferPhone = settings.getString("CallTransferPhone", "");
        if (etContent.getText().length() > 0) {
            // 测试返回后重新显示时，保留已填写的本机号码
        }
        else if (transferPhone.isEmpty()) {
            String writePhone = UserData.getSIM1PhoneNumber(this);
            if (!writePhone.isEmpty()) {
                etContent.setText(writePhone);
            }
            else {
                if (UserData.getRoleType(this) == 3
                        && UserData.getHasLogin(this)) {
                    etContent.setText(UserData.getPhoneNumber(this));
                    Toasty.info(this, "已自动填写您的注册号码！", Toast.LENGTH_SHORT, true).show();
                }
            }
        }
        else {
            etContent.setText(transferPhone);
        }

        // Mode and type are restored after the number. setChecked here doesn't write any
        // preference, because the switch listeners ignore changes that aren't pressed.
        boolean CallTransferMode = settings.getBoolean("CallTransferMode", false);
        tbTransferMode.setChecked(CallTransferMode);
        setTransferModeView(CallTransferMode);

        // Maps the saved type to the layout. Types 1, 3 and 5 show tvOk1 and hide the manual
        // section (layType2). Type 2 shows only switch0 turned on, and type 4 shows only switch1
        // turned on. Any other value, 0 included, hides both switches and turns them off.
        transferType = settings.getInt("CallTransferType", 0);
        if (transferType == 1 || transferType == 3 || transferType == 5) {
            tvOk1.setVisibility(View.VISIBLE);
            findViewById(R.id.layType2).setVisibility(View.GONE);
        }
        else if (transferType == 2) {
            switch0.setVisibility(View.VISIBLE);
            switch0.setChecked(true);
            switch1.setVisibility(View.GONE);
            switch1.setChecked(false);
            tvOk1.setVisibility(View.GONE);
            findViewById(R.id.layType2).setVisibility(View.VISIBLE);
        }
        else if (transferType == 4) {
            switch1.setVisibility(View.VISIBLE);
            switch1.setChecked(true);
            switch0.setVisibility(View.GONE);
            switch0.setChecked(false);
            tvOk1.setVisibility(View.GONE);
            findViewById(R.id.layType2).setVisibility(View.VISIBLE);
        }
        else {
            tvOk1.setVisibility(View.GONE);
            switch0.setVisibility(View.GONE);
            switch0.setChecked(false);
            switch1.setVisibility(View.GONE);
            switch1.setChecked(false);
            findViewById(R.id.layType2).setVisibility(View.GONE);
        }

        //是否显示帮助
        if (!UserData.getShowHelp(this)) {
            findViewById(R.id.tvHelp1).setVisibility(View.GONE);
            findViewById(R.id.tvHelp2).setVisibility(View.GONE);
        }
    }
    
    /**
     * Stops and releases any earlier player before making a new one, so repeated test taps hold at
     * most one MediaPlayer. MediaPlayer.create returns null when it fails; the following calls
     * then throw, the catch handles it, and the test simply runs without sound.
     */
    private void playSound() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = null;
            mediaPlayer = MediaPlayer.create(this, R.raw.transfer_tip);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            mediaPlayer.setVolume(0.8F, 0.8F);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                }
            });
        } catch (Exception e) {
            //播放失败时忽略
        }
    }

    /**
     * Wires up every control. Each click handler acts only when Common.isNotFastDoubleClick
     * returns true.
     */
    private void initEvent() {
        findViewById(R.id.tvHelp1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent httpIntent = new Intent(TransferPhoneActivity.this, WebActivity.class);
                    httpIntent.putExtra("Url", "https://help.example/faq_transfer.html");
                    httpIntent.putExtra("Title", "呼转模式常见问题");
                    startActivityForResult(httpIntent, 103);
                }
            }
        });

        findViewById(R.id.tvHelp2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent httpIntent = new Intent(TransferPhoneActivity.this, WebActivity.class);
                    httpIntent.putExtra("Url", "https://help.example/faq_transfer.html");
                    httpIntent.putExtra("Title", "呼转模式常见问题");
                    startActivityForResult(httpIntent, 103);
                }
            }
        });

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    setNext();
                }
            }
        });

        // A mode change first undoes forwarding that earlier tests turned on with the old mode
        // (their flags hold that mode), so each test starts from a clean state.
        tbTransferMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @ Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTransferModeView(isChecked);
                setClose();
            }
        });

        // Reacts to the id of the answer the user picks. A and B both count as automatic
        // unconditional forwarding (type 1) and differ only in the saved "green" flag, which later
        // picks the tip image. C saves type 0 and opens the error screen (request 804). D marks
        // the card through isTelecomSim and opens the TransferPhoneTelecomActivity flow (request
        // 805) without changing the type. The empty text set before each test matches no branch.
        tvChoiceId1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvChoiceId1.getText().toString().equals("A")) {
                    tvOk1.setVisibility(View.VISIBLE);
                    setTransferType(1); //1-无条件呼转
                    CallUtil.setTransferGreen(TransferPhoneActivity.this, false);
                }
                else if (tvChoiceId1.getText().toString().equals("B")) {
                    tvOk1.setVisibility(View.VISIBLE);
                    //B选项也认为是自动呼转，保存自动呼转类型
                    setTransferType(1);
                    CallUtil.setTransferGreen(TransferPhoneActivity.this, true);
                }
                else if (tvChoiceId1.getText().toString().equals("C")) {
                    setTransferType(0);  //关闭
                    tvOk1.setVisibility(View.GONE);
                    showFailMessage();
                }
                else if (tvChoiceId1.getText().toString().equals("D")) {
                    isTelecomSim = true;
                    Intent httpIntent = new Intent();
                    httpIntent.setClass(TransferPhoneActivity.this, TransferPhoneTelecomActivity.class);
                    startActivityForResult(httpIntent, 805);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //无条件呼转
        tvCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneActivity.this);
                    builder.setMessage("点击“开始”后，请耐心等待数秒\n再选择您看到的结果！");
                    builder.setPositiveButton("开始", (dialog, which) -> {
                        playSound();
                        // Clearing the id and the text removes the previous answer, so the watcher
                        // only sees the choice made for this run.
                        tvChoiceId1.setText("");
                        tvChoiceText1.setText("");
                        if (tbTransferMode.isChecked()) {
                            check10Click = true;
                        }
                        else {
                            check11Click = true;
                        }
                        Control.DataChoice(TransferPhoneActivity.this, firstChoiceItems, tvChoiceText1, tvChoiceId1, "稍等数秒后，点选您看到的结果：", false, false, false);
                        ThreadUtil.sleepRun(new Runnable() {
                            @Override
                            public void run() {
                                CallUtil.makeTransfer(TransferPhoneActivity.this, "17000000000", 0, tbTransferMode.isChecked());
                            }
                        }, 800);
                    });
                    builder.create().show();
                }
            }
        });

        //测试MMI
        tvCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (switch0.getVisibility() == View.VISIBLE) {
                        MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneActivity.this);
                        builder.setMessage("点“开始”后会显示电话按键，请按下绿色拨打键。如果看到成功提示消息，那么可以开启“手动呼转”的开关。");
                        builder.setPositiveButton("开始", (dialog, which) -> {
                            if (tbTransferMode.isChecked()) {
                                check20Click = true;
                            }
                            else {
                                check21Click = true;
                            }
                            CallUtil.makeTransferByDial(TransferPhoneActivity.this, "17000000000", 0, tbTransferMode.isChecked());
                        });
                        builder.create().show();
                    }
                    else {
                        MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneActivity.this);
                        builder.setMessage("点“开始”后会显示电话按键，请按下绿色拨打键。如果听到语音提示“服务已确认”，那么可以开启“手动呼转”的开关。");
                        builder.setPositiveButton("开始", (dialog, which) -> {
                            if (tbTransferMode.isChecked()) {
                                check40Click = true;
                            }
                            else {
                                check41Click = true;
                            }
                            CallUtil.makeTransferByDial(TransferPhoneActivity.this, "17000000000", 1, tbTransferMode.isChecked());
                        });
                        builder.create().show();
                    }
                }
            }
        });

        //手动无条件呼转
        switch0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        setTransferType(2);
                    }
                    else {
                        if (!switch1.isChecked()) setTransferType(0);
                    }
                }
            }
        });

        //手动遇忙呼转
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        setTransferType(4);
                    }
                    else {
                        if (!switch0.isChecked()) setTransferType(0);
                    }
                }
            }
        });
        
        tvCancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    cancel();
                }
            }
        });

        // Both cancel buttons, one on each step, leave the screen the same way.
        tvCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    cancel();
                }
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

        // Opens the forwarding configuration screen without waiting for a result.
        tvSysCallConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent httpIntent = new Intent();
                    httpIntent.setClass(TransferPhoneActivity.this, TransferPhoneConfigActivity.class);
                    startActivity(httpIntent);
                }
            }
        });
    }

    /**
     * Sets only the explanation text for the chosen mode. Checked means unconditional forwarding;
     * unchecked means forward-when-busy, which the text recommends.
     */
    private void setTransferModeView(boolean CallTransferMode) {
        if (CallTransferMode) {
            tvTransferMode.setText("“无条件呼转”：客户来电时，不会有来电提醒，您将无法接听客户来电");
        }
        else {
            tvTransferMode.setText("“遇忙呼转”：客户来电时，会有来电提醒，您依旧可以接听客户来电\n\n推荐使用“遇忙呼转”");
        }
    }

    /**
     * Persists the type at once with apply(). It doesn't update the transferType field; callers
     * that need it set it themselves or reload it.
     */
    private void setTransferType(int type) {
        SharedPreferences settings = getSharedPreferences("CallConfig", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("CallTransferType", type);
        editor.apply();
    }

    /**
     * Opened when answer C is picked; request code 804 comes back through onActivityResult.
     */
    private void showFailMessage() {
        Intent httpIntent = new Intent();
        httpIntent.setClass(TransferPhoneActivity.this, TransferPhoneSetErrorActivity.class);
        startActivityForResult(httpIntent, 804);
    }

    /**
     * Checks the number before step two. An empty number after trimming only shows a warning. If
     * SIM 1's number is unknown or equal to the input, step two opens directly. If the numbers
     * differ, a dialog that can't be cancelled shows the SIM 1 number; "确认" goes on with the typed
     * number anyway, and "等等" keeps the user on step one.
     */
    private void setNext() {
        String phone = etContent.getText().toString().trim();
        if (phone.length() > 0) {
            if (UserData.getSIM1PhoneNumber(this).isEmpty()) {
                initFirstChoiceData();
            }
            else if (phone.equals(UserData.getSIM1PhoneNumber(this))) {
                initFirstChoiceData();
            }
            else {
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage("本机号码需要填写卡1的手机号码\n" +
                        "您的卡1号码可能是：" + UserData.getSIM1PhoneNumber(this) + "\n" +
                        "请确认是否正确填写？");
                builder.setCancelAble(false);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initFirstChoiceData();
                    }
                });
                builder.setNegativeButton("等等", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
        else {
            Toasty.warning(this, "请填写卡1的手机号码！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Returns the stored number and type unchanged with button 0. Unsaved edits in the form are
     * not written back, and the cleanup runs without the tip screen.
     */
    private void cancel() {
        SharedPreferences settings = getSharedPreferences("CallConfig", 0);
        transferType = settings.getInt("CallTransferType", 0);
        String transferPhone = settings.getString("CallTransferPhone", "");

        Bundle bundle = new Bundle();
        bundle.putString(RESULT_NUMBER, transferPhone);
        bundle.putInt(RESULT_TYPE, transferType);
        bundle.putInt(RESULT_BUTTON, 0);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(803, intent);
        closeBeforeFinish(false);
    }

    /**
     * Decides the final forwarding type. When no test answer or switch has saved a type, the two
     * CallUtil checks are tried in order. If both are true the type ends at 3, because the second
     * check overwrites the first. A type that is still 0 leads to the failure dialog; any other
     * type saves the form and reports success.
     */
    private void submit() {
        SharedPreferences settings = getSharedPreferences("CallConfig", 0);

        transferType = settings.getInt("CallTransferType", 0);
        if (transferType == 0) {  //未明确使用哪种测试出的呼转方式，对几种方式进行判断
            if (CallUtil.getTransferSet1(this)) {
                tvOk1.setVisibility(View.VISIBLE);
                findViewById(R.id.layType2).setVisibility(View.GONE);
                setTransferType(1);
                findViewById(R.id.layType2).setVisibility(View.GONE);
                transferType = 1;
            }
            if (CallUtil.getTransferSet2(this)) {
                tvOk1.setVisibility(View.VISIBLE);
                setTransferType(3);
                transferType = 3;
            }
        }

        if (transferType == 0) {
            //分别验证是否点过，给于不同的提示
            String errorMsg;
            // Chooses the message: one for no test run at all, then one for the isTelecomSim card,
            // then a general one saying this card or phone can't use forwarding.
            if (!check10Click && !check20Click && !check30Click && !check40Click && !check11Click && !check21Click && !check31Click && !check41Click && !check50Click && !check51Click) {
                errorMsg = "您还没有点击蓝色测试按钮，点“确认”后不会开启呼转模式，是否确认？";
            }
            else {
                if (isTelecomSim) {
                    errorMsg = "如果您的是电信卡，前几步测试未能成功，请点击《查看帮助》看下针对电信卡的设置！";
                }
                else {
                    errorMsg = "如果您已经完成了测试，那么在前面几步检测中，您的检测结果时不支持“呼转模式”外呼，请更换卡或者手机试试！";
                }
            }

            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage(errorMsg);
            // Confirming clears the saved number and returns an empty number with type 0 and
            // button 0. The cleanup still turns off anything the tests enabled.
            builder.setPositiveButton("确认", (dialog, which) -> {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("CallTransferPhone", "");
                editor.apply();

                Bundle bundle = new Bundle();
                bundle.putString(RESULT_NUMBER, "");
                bundle.putInt(RESULT_TYPE, transferType);
                bundle.putInt(RESULT_BUTTON, 0);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(803, intent);
                closeBeforeFinish(false);
            });
            // The help button is added only when help display is on; isTelecomSim picks which page
            // it opens.
            if (UserData.getShowHelp(TransferPhoneActivity.this)) {
                builder.setNegativeButton("查看帮助", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent httpIntent = new Intent(TransferPhoneActivity.this, WebActivity.class);
                        if (isTelecomSim) {
                            httpIntent.putExtra("Url", "https://help.example/h-nd-106.html");
                            httpIntent.putExtra("Title", "呼转模式电信卡设置");
                        }
                        else {
                            httpIntent.putExtra("Url", "https://help.example/faq_transfer.html");
                            httpIntent.putExtra("Title", "呼转模式常见问题");
                        }
                        startActivityForResult(httpIntent, 103);
                        dialog.dismiss();
                    }
                });
            }
            builder.create().show();
        }
        else {
            // Saves the trimmed number and the current mode, and returns them with button 1 and
            // the chosen type.
            String phone = etContent.getText().toString().trim();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("CallTransferPhone", phone);
            editor.putBoolean("CallTransferMode", tbTransferMode.isChecked());
            editor.apply();

            Bundle bundle = new Bundle();
            bundle.putString(RESULT_NUMBER, phone);
            bundle.putInt(RESULT_TYPE, transferType);
            bundle.putInt(RESULT_BUTTON, 1);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(803, intent);

            // Sends device info tagged with the chosen type number to the server before the screen
            // closes.
            JSONObject jsonObject = Common.getDeviceInfoTransfer(this, "呼转方式：" + transferType);
            Api.getInstance().handleMobileDevice(jsonObject.toJSONString(), handler, this);

            closeBeforeFinish(true);
        }
    }

    /**
     * Turns off forwarding started by flags 10/11/30/31 (with closeTransfer, index 0 or 1, mode
     * true or false) and 50/51 (with closeTransferByCall). Each flag is cleared before its call,
     * so running this again does nothing for those flags. The dial-based flags 20/21/40/41 are
     * left for closeBeforeFinish.
     */
    private void setClose() {
        //关闭测试时开启的呼转模式
        if (check10Click) {
            check10Click = false;
            CallUtil.closeTransfer(this, 0, true, false);
        }
        if (check11Click) {
            check11Click = false;
            CallUtil.closeTransfer(this, 0, false, false);
        }
        if (check30Click) {
            check30Click = false;
            CallUtil.closeTransfer(this, 1, true, false);
        }
        if (check31Click) {
            check31Click = false;
            CallUtil.closeTransfer(this, 1, false, false);
        }
        if (check50Click) {
            check50Click = false;
            CallUtil.closeTransferByCall(this, 0, true);
        }
        if (check51Click) {
            check51Click = false;
            CallUtil.closeTransferByCall(this, 0, false);
        }
    }

    /**
     * Runs the cleanup only when one of the eight flags 10/11/20/21/30/31/40/41 is set. setClose
     * runs first; then each set dial flag sends its own close by dial, with index 1 for the 40s
     * and 0 for the 20s. The activity always finishes, even when no flag is set.
     */
    private void closeBeforeFinish(boolean isOk) {
        //关闭测试时开启的呼转模式
        if (check10Click || check20Click || check11Click || check21Click || check30Click || check40Click || check31Click || check41Click) {
            setClose();
            if (check40Click) {
                CallUtil.closeTransferByDial(this, 1, true);
            }
            if (check41Click) {
                CallUtil.closeTransferByDial(this, 1, false);
            }
            if (check20Click) {
                CallUtil.closeTransferByDial(this, 0, true);
            }
            if (check21Click) {
                CallUtil.closeTransferByDial(this, 0, false);
            }

            // The tip appears only on a successful submit in which a test ran. Its image is the
            // isTelecomSim one, or else the green or plain image depending on the flag saved by
            // answer A or B.
            if (isOk) {
                //提示用户打开呼转要注意的事项
                Intent httpIntent = new Intent();
                httpIntent.setClass(TransferPhoneActivity.this, ShowTipActivity.class);
                if (isTelecomSim) {
                    httpIntent.putExtra("ImageSrcId", R.mipmap.ic_tip_transfer_telecom);
                }
                else {
                    if (CallUtil.getTransferGreen(this)) {
                        httpIntent.putExtra("ImageSrcId", R.mipmap.ic_tip_transfer_close_green);
                    }
                    else {
                        httpIntent.putExtra("ImageSrcId", R.mipmap.ic_tip_transfer_close);
                    }
                }
                httpIntent.putExtra("Event", "EventWeb");
                httpIntent.putExtra("WebTitle", "《呼转模式用前必读》");
                httpIntent.putExtra("WebUrl", "https://help.example/h-nd-96.html");
                startActivity(httpIntent);
            }
        }
        finish();
    }

    /**
     * Back acts like a cancel button, so the caller always gets result 803 and test forwarding is
     * cleaned up.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The player is released only when the activity is finishing. A pause caused by another
     * screen, such as the dialer during a test, doesn't stop the sound.
     */
    @Override
    protected void onPause() {
        if (isFinishing()) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onPause();
    }

    /**
     * A result whose "DataChanged" extra is "Y" means a screen opened from here changed the
     * settings. setShow reloads the form and transferType. A manual type of 2 or 4 then sets the
     * matching dial flag (21 or 41), so that closeBeforeFinish turns that forwarding off by dial
     * when the screen exits.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Bundle bundle = Common.getIntentExtras(intent);
        if (bundle != null) {
            if (bundle.getString("DataChanged").equals("Y")) {
                setShow();  //重新显示
                //呼转设置已变化，标记需要关闭
                if (transferType == 2) {
                    check21Click = true;
                }
                if (transferType == 4) {
                    check41Click = true;
                }
            }
        }
    }
}
