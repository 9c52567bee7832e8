/*
 * Walks the user through a step-by-step check of call forwarding for calls that report the callee
 * as powered off, an empty number or busy. Each step is a layout panel (layStep1 to layStep5), and
 * the button handlers move between steps by hiding one panel and showing another. The stored
 * forwarding number is read once in onCreate, and step 1 refuses to advance while it is empty.
 * Step 2 dials the forwarding setup for the typed mobile number and then asks whether it worked.
 * Step 3 branches to a test call (step 4) or to carrier support (step 5), where choosing a carrier
 * writes an ID into tvCallValue and its text watcher places the call.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferPhoneErrorRepeatActivity extends AppCompatActivity {

    /**
     * Holds the mobile number the user types in step 2.
     */
    private EditText etContent;
    /**
     * Set from etContent when the step 2 button passes validation, and later read by the delayed
     * runnable in MakeTransferCall.
     */
    private String phoneNumber;
    /**
     * The text of tvCallValue is compared with the IDs "A", "B" and "C" by the watcher in
     * initEvent, so a change to it can place a call.
     */
    private TextView tvCallValue,tvCallName;

    /**
     * Options for the carrier picker in step 5, one map per carrier with the keys ListItemImage,
     * ListItemTitle and ListItemId.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Loaded only in onCreate, so a change made in TransferPhoneConfigActivity is not seen here
     * until this activity is created again; it is also the number dialed in step 4.
     */
    private String transferPhoneNumber;
    /**
     * Clears the list first so a repeated call does not duplicate entries; the IDs A, B and C must
     * match the watcher, which maps them to 10086, 10010 and 10000.
     */
    private void initCallData() {
        items.clear();

        // 参数1表示对应项的图标，参数2表示图标下面的文字，参数3表示对应项的ID。
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("ListItemImage", R.mipmap.ic_sim_cmcc);
        map1.put("ListItemTitle", "拨打移动客服 10086");
        map1.put("ListItemId", "A");
        items.add(map1);

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("ListItemImage", R.mipmap.ic_sim_unicom);
        map2.put("ListItemTitle", "拨打联通客服 10010");
        map2.put("ListItemId", "B");
        items.add(map2);

        Map<String, Object> map3 = new HashMap<String, Object>();
        map3.put("ListItemImage", R.mipmap.ic_sim_telecom);
        map3.put("ListItemTitle", "拨打电信客服 10000");
        map3.put("ListItemId", "C");
        items.add(map3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initEvent, because initEvent attaches listeners to tvCallValue
        // and the step views, and tvCallValue would still be null otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_phone_error_repeat);

        initView();
        initEvent();
        initCallData();

        //查询呼叫转移的号码
        SharedPreferences mySharedPreferences = getSharedPreferences("CallConfig", Activity.MODE_PRIVATE);
        // The default "" means the field is never null, which lets step 1 call isEmpty() directly.
        transferPhoneNumber = mySharedPreferences.getString("CallTransferPhone", "");
    }

    private void initView() {
        TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText("拨打电话，提示关机、空号或者同一人在接");

        etContent = (EditText) findViewById(R.id.etContent);
        tvCallValue = (TextView) findViewById(R.id.tvCallValue);
        tvCallName = (TextView) findViewById(R.id.tvCallName);

    }

    /**
     * Every handler is gated by Common.isNotFastDoubleClick, so a fast second tap is ignored
     * instead of switching steps twice or opening two dialogs.
     */
    private void initEvent() {

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransferPhoneErrorRepeatActivity.this.finish();
            }
        });
        findViewById(R.id.btnStep1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    // An empty stored number is treated as forwarding not yet turned on, and the
                    // user stays on step 1.
                    if (transferPhoneNumber.isEmpty()) {
                        Toasty.warning(TransferPhoneErrorRepeatActivity.this, "请先开启呼转模式！", Toast.LENGTH_LONG, true).show();
                        return;
                    }

                    // Step 1 is hidden and step 2 shown; step 2's back button reverses this pair.
                    findViewById(R.id.layStep1).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep2_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击

                    // Surrounding spaces are trimmed so " 13800000000 " is checked and dialed as
                    // "13800000000".
                    phoneNumber = etContent.getText().toString().trim();
                    if (!Common.isMobileNumber(phoneNumber)) {
                        Toasty.warning(TransferPhoneErrorRepeatActivity.this, "填写的手机号码格式不正确！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }


                    // The dialog only warns before leaving the app; nothing is dialed until its
                    // positive button runs MakeTransferCall.
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneErrorRepeatActivity.this);
                    // 设置Tips内容
                    builder.setMessage("即将开始进入拨号页面，拨打结束后，请返回本APP");
                    // 设置确定按钮文本
                    builder.setPositiveButton("开始", (dialog, which) -> MakeTransferCall());
                    // 创建 Dialog
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        findViewById(R.id.btnStep2_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    findViewById(R.id.layStep2).setVisibility(View.GONE);
                    findViewById(R.id.layStep1).setVisibility(View.VISIBLE);
                }
            }
        });
        // Opens the forwarding settings screen; the stored number read here in onCreate is not
        // refreshed on return.
        findViewById(R.id.tvSysCallConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    Intent intent = new Intent();
                    intent.setClass(TransferPhoneErrorRepeatActivity.this, TransferPhoneConfigActivity.class);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.btnStep3_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });
        // From step 3, this button leads to the test call in step 4, and btnStep3_3 leads straight
        // to carrier support in step 5.
        findViewById(R.id.btnStep3_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                    findViewById(R.id.layStep4).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep3_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                    findViewById(R.id.layStep5).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.btnStep4_success).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击

                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneErrorRepeatActivity.this);
                    // 设置Tips内容
                    builder.setMessage("经过检测，当前呼叫转移是正常的，您可以返回用APP再拨打试试！");
                    // 设置确定按钮文本
                    builder.setPositiveButton("关闭", (dialog, which) -> CallUtil.closeTransfer(TransferPhoneErrorRepeatActivity.this, 0, false, false));
                    // 创建 Dialog
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        findViewById(R.id.btnStep4_fail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    // A failed test call sends the user on to the carrier support step.
                    findViewById(R.id.layStep4).setVisibility(View.GONE);
                    findViewById(R.id.layStep5).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep4_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneErrorRepeatActivity.this);
                    // 设置Tips内容
                    builder.setMessage("即将开始拨打本机号码，拨打结束后，请返回本APP");
                    // 设置确定按钮文本
                    builder.setPositiveButton("开始", (dialog, which) -> MakeCall(transferPhoneNumber));
                    // 创建 Dialog
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        findViewById(R.id.btnStep4_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep4).setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.btnStep5_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    // The choice is expected to update tvCallName and tvCallValue; the call itself
                    // is placed by the tvCallValue watcher below, not here.
                    Control.DataChoice(
                            TransferPhoneErrorRepeatActivity.this,
                            items, tvCallName, tvCallValue,
                            "请选择运营商客服：",
                            true, true, false);   //数据选择器对话框
                }
            }
        });
        findViewById(R.id.btnStep5_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {//双击筛选，避免多次点击
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep5).setVisibility(View.GONE);
                }
            }
        });

        // Reacts to any change of the selected ID, for example choosing the second option sets "B"
        // and dials 10010; any text other than A, B or C places no call.
        tvCallValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvCallValue.getText().toString().equals("A")) {//移动
                    MakeCall("10086");
                } else if (tvCallValue.getText().toString().equals("B")) {//联通
                    MakeCall("10010");
                } else if (tvCallValue.getText().toString().equals("C")) {//电信
                    MakeCall("10000");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Uses ACTION_CALL, so the call starts without the dialer asking for confirmation; if
     * CALL_PHONE has not been granted the method does nothing and shows no message.
     */
    private void MakeCall(String phoneNumber) {
        if (XXPermissions.isGranted(this, Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * The forwarding dial is scheduled 800 ms later through ThreadUtil.sleepRun, while the result
     * dialog below is shown at once, so it is already waiting when the user comes back from the
     * dialer.
     */
    private void MakeTransferCall() {
        //延时拨打呼叫转移
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                // Reads the phoneNumber field when the runnable runs, which is the value validated
                // by the step 2 handler.
                CallUtil.makeTransferByDial(TransferPhoneErrorRepeatActivity.this, phoneNumber, 0, false);
            }
        }, 800);

        //提示结果
        MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneErrorRepeatActivity.this);
        // 设置Tips内容
        builder.setMessage("请问是否有看到呼叫转移成功的提示（包括“注册成功”、“已注册”等）？");
        // 设置确定按钮文本
        builder.setPositiveButton("呼叫转移成功", (dialog, which) -> {
            // A reported success moves the wizard from step 2 to step 3.
            findViewById(R.id.layStep2).setVisibility(View.GONE);
            findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
        });
        builder.setNegativeButton("呼叫转移失败", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A reported failure keeps the user on step 2 and only closes the dialog, so the
                // setup can be retried.
                Toasty.warning(TransferPhoneErrorRepeatActivity.this, "请先解决呼叫转移的异常问题！", Toast.LENGTH_SHORT, true).show();
                dialog.dismiss();
            }
        });
        // 创建 Dialog
        Dialog dialog = builder.create();
        dialog.show();
    }
}
