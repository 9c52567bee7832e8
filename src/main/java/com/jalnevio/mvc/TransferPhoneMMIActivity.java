/*
 * Walks the user through a seven-panel troubleshooting wizard for call-forwarding dial codes,
 * where each panel is a layout (layStep1 to layStep7) and buttons move between them by hiding one
 * panel and showing another. Two test steps hand a dial to CallUtil.makeTransferByDial, then ask
 * in a dialog whether an MMI error appeared. The answer leads either to a finishing panel, after
 * calling CallUtil.closeTransfer, or to a fallback panel. Fallback panels let the user pick a
 * carrier from callItems, and the text written into tvCallValue is what places the phone call. The
 * fromTransferPhone flag, read once in onCreate, decides how the two finishing buttons leave the
 * activity.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

public class TransferPhoneMMIActivity extends AppCompatActivity {
    /**
     * Intent extra key read in onCreate; TransferPhoneRunErrorActivity passes false, and a missing
     * extra also reads as false.
     */
    public static final String FROM_TRANSFER_PHONE = "FromTransferPhone";
    private static final String TAG = "TransferPhoneMMIActivity";
    /**
     * True only when the launching intent set FROM_TRANSFER_PHONE to true; the finishing buttons
     * then set the data-changed flag instead of opening CallConfigActivity.
     */
    private boolean fromTransferPhone;
    /**
     * Both views are handed to Control.DataChoice, and a text change on tvCallValue is what
     * triggers a carrier call.
     */
    private TextView tvCallValue, tvCallName;

    /**
     * Carrier choices for the picker, one map per carrier with the keys ListItemImage,
     * ListItemTitle and ListItemId.
     */
    private List<Map<String, Object>> callItems = new ArrayList<>();

    private void initCallData() {
        // Cleared first so a repeated call rebuilds the three entries instead of appending
        // duplicates.
        callItems.clear();

        Map<String, Object> listem = new HashMap<String, Object>();
        listem.put("ListItemImage", R.mipmap.ic_sim_cmcc);
        listem.put("ListItemTitle", "拨打移动客服 10086");
        // The ids A, B and C must match the strings compared by the tvCallValue watcher, which
        // maps A to 10086, B to 10010 and C to 10000; changing one side alone leaves that carrier
        // with no call.
        listem.put("ListItemId", "A");
        callItems.add(listem);

        listem = new HashMap<String, Object>();
        listem.put("ListItemImage", R.mipmap.ic_sim_unicom);
        listem.put("ListItemTitle", "拨打联通客服 10010");
        listem.put("ListItemId", "B");
        callItems.add(listem);

        listem = new HashMap<String, Object>();
        listem.put("ListItemImage", R.mipmap.ic_sim_telecom);
        listem.put("ListItemTitle", "拨打电信客服 10000");
        listem.put("ListItemId", "C");
        callItems.add(listem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_phone_mmi);
        fromTransferPhone = this.getIntent().getBooleanExtra(FROM_TRANSFER_PHONE, false);
        initView();
        initEvent();
        // Running after initEvent is harmless because the listeners read callItems only when
        // tapped, by which time the list is filled.
        initCallData();
    }

    private void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.transfer_mmi_title);
        tvCallValue = (TextView)findViewById(R.id.tvCallValue);
        tvCallName = (TextView)findViewById(R.id.tvCallName);
    }

    private void initEvent() {
        this.findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Panel 1 branches three ways: btnStep1 to the guided test on panel 2, btnStepCall to
        // panel 7 and btnQuick to panel 5; panels 5 and 7 both open the carrier picker.
        this.findViewById(R.id.btnStep1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.isNotFastDoubleClick guards every step button so a rapid second tap does
                // not repeat a transition or stack a second dialog.
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep1).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });

        this.findViewById(R.id.btnStepCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep1).setVisibility(View.GONE);
                    findViewById(R.id.layStep7).setVisibility(View.VISIBLE);
                }
            }
        });

        this.findViewById(R.id.btnQuick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep1).setVisibility(View.GONE);
                    findViewById(R.id.layStep5).setVisibility(View.VISIBLE);
                }
            }
        });

        this.findViewById(R.id.btnStep2_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // The dial does not start on tap; the user must confirm first, and only the
                    // positive button runs MakeFirstCall.
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneMMIActivity.this);
                    builder.setMessage("即将开始进入拨号页面，拨打结束后，请返回本APP");

                    builder.setPositiveButton("开始", (dialog, whichButton) -> {
                        MakeFirstCall();
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Going back from panel 2 returns to panel 1, undoing btnStep1.
        this.findViewById(R.id.btnStep2_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep2).setVisibility(View.GONE);
                    findViewById(R.id.layStep1).setVisibility(View.VISIBLE);
                }
            }
        });

        // Panel 3 retries through MakeSecondCall, which differs from the first test only in
        // passing true to CallUtil.
        this.findViewById(R.id.btnStep3_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneMMIActivity.this);
                    builder.setMessage("即将开始进入拨号页面，拨打结束后，请返回本APP");

                    builder.setPositiveButton("开始", (dialog, whichButton) -> {
                        MakeSecondCall();
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        this.findViewById(R.id.btnStep3_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });

        this.findViewById(R.id.btnStep4_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Finishing from panel 4: without FROM_TRANSFER_PHONE the next screen is
                    // CallConfigActivity, otherwise Common.setDataChangedFlag marks a change;
                    // either way this activity finishes.
                    if (!fromTransferPhone) {
                        Intent intent = new Intent();
                        intent.setClass(TransferPhoneMMIActivity.this, CallConfigActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Common.setDataChangedFlag(TransferPhoneMMIActivity.this);
                    }

                    finish();
                }
            }
        });

        this.findViewById(R.id.btnStep4_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep4).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });

        this.findViewById(R.id.btnStep5_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Opens the carrier picker over callItems with tvCallName and tvCallValue as
                    // targets; the watcher below reacts when tvCallValue becomes A, B or C.
                    Control.DataChoice(TransferPhoneMMIActivity.this, callItems, tvCallName, tvCallValue, "请选择运营商客服：", true, true, false);
                }
            }
        });

        this.findViewById(R.id.btnStep5_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Going back from panel 5 shows panel 3, not panel 1, even when btnQuick was
                    // the way in.
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep5).setVisibility(View.GONE);
                }
            }
        });

        this.findViewById(R.id.btnStep6_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep6).setVisibility(View.GONE);
                }
            }
        });

        // Same exit rule as btnStep4_1, reached after the second test succeeds.
        this.findViewById(R.id.btnStep6_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (!fromTransferPhone) {
                        Intent intent = new Intent();
                        intent.setClass(TransferPhoneMMIActivity.this, CallConfigActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Common.setDataChangedFlag(TransferPhoneMMIActivity.this);
                    }

                    finish();
                }
            }
        });

        this.findViewById(R.id.btnStep7_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Control.DataChoice(TransferPhoneMMIActivity.this, callItems, tvCallName, tvCallValue, "请选择运营商客服：", true, true, false);
                }
            }
        });

        this.findViewById(R.id.btnStep7_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Going back from panel 7 returns to panel 1, the only panel that opens it.
                    findViewById(R.id.layStep1).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep7).setVisibility(View.GONE);
                }
            }
        });

        // Because the call is placed on text change, any setText on tvCallValue to A, B or C dials
        // at once; any other text, including empty, does nothing.
        tvCallValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvCallValue.getText().toString().equals("A")) {
                    MakeCall("10086");
                }
                else if (tvCallValue.getText().toString().equals("B")) {
                    MakeCall("10010");
                }
                else if (tvCallValue.getText().toString().equals("C")) {
                    MakeCall("10000");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Calls num directly with ACTION_CALL, for example tel:10086 for A, but only when CALL_PHONE
     * is already granted; without it the method returns silently and requests nothing.
     */
    private void MakeCall(String num) {
        if (XXPermissions.isGranted(this, Manifest.permission.CALL_PHONE)) {
            Intent i = new Intent(Intent.ACTION_CALL);
            Uri uri = Uri.parse("tel:" + num); //取得输入的电话号码
            i.setData(uri);
            startActivity(i);
        }
    }

    /**
     * Hands the test dial to ThreadUtil.sleepRun with 900, then builds and shows the result dialog
     * on this thread without waiting for the runnable.
     */
    private void MakeFirstCall() {
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                CallUtil.makeTransferByDial(TransferPhoneMMIActivity.this, "17000000000", 0, false);
            }
        },900);

        MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneMMIActivity.this);
        builder.setMessage("在您按引导拨打后，\n请问是否有提示包含“MMI码无效”或有包含“804”？");

        // An MMI error moves the user from panel 2 to panel 3 to try the second method.
        builder.setPositiveButton("有提示MMI码无效", (dialog, whichButton) -> {
            Toasty.warning(this, "接下来换一个方法试下！", Toast.LENGTH_SHORT, true).show();
            findViewById(R.id.layStep2).setVisibility(View.GONE);
            findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
        });

        // No error: CallUtil.closeTransfer gets 0 and false, matching the 0 and false of the test
        // dial, then panel 4 offers to finish.
        builder.setNegativeButton("没有提示", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Toasty.warning(TransferPhoneMMIActivity.this, "呼叫转移服务可以正常使用！", Toast.LENGTH_SHORT, true).show();

                CallUtil.closeTransfer(TransferPhoneMMIActivity.this,0, false ,false);

                findViewById(R.id.layStep2).setVisibility(View.GONE);
                findViewById(R.id.layStep4).setVisibility(View.VISIBLE);

                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second test, same flow as MakeFirstCall but passing true to both CallUtil calls; an MMI
     * error here leads to panel 5 to call carrier service, and success leads to panel 6.
     */
    private void MakeSecondCall() {
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                CallUtil.makeTransferByDial(TransferPhoneMMIActivity.this, "17000000000", 0, true);
            }
        }, 900);

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("在您按引导拨打后，\n请问是否有提示包含“MMI码无效”或有包含“804”？");

        builder.setPositiveButton("有提示MMI码无效", (dialog, whichButton) -> {
            Toasty.warning(this, "请联系运营商客服，开启呼叫转移服务！", Toast.LENGTH_SHORT, true).show();
            findViewById(R.id.layStep3).setVisibility(View.GONE);
            findViewById(R.id.layStep5).setVisibility(View.VISIBLE);
        });

        builder.setNegativeButton("没有提示", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Toasty.warning(TransferPhoneMMIActivity.this, "呼叫转移服务可以正常使用！", Toast.LENGTH_SHORT, true).show();
                CallUtil.closeTransfer(TransferPhoneMMIActivity.this,0, true ,false);

                findViewById(R.id.layStep3).setVisibility(View.GONE);
                findViewById(R.id.layStep6).setVisibility(View.VISIBLE);

                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }


}
