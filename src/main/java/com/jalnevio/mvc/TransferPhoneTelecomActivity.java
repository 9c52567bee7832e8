/*
 * Walks the user through a manual call-forwarding check for a telecom card. Method A dials through
 * CallUtil and then asks whether a voice confirmation was heard: yes offers to save type 4, and no
 * hides the A rows and shows the B rows. Method B dials with a different argument and asks whether
 * a success notice appeared: yes offers to save type 2, and no falls through to makeCall. Each
 * choice is written to the CallConfig preferences under CallTransferType. Enabling a type also
 * sets the shared data-changed flag and closes the screen.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.hjq.permissions.XXPermissions;

public class TransferPhoneTelecomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_phone_telecom);
        initView();
        initEvent();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("电信卡手动呼转检测");
    }

    private void initEvent() {

        View layLeft = findViewById(R.id.layLeft);
        layLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvCallA = findViewById(R.id.tvCallA);
        tvCallA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialing starts only after the dialog's 开始 button is pressed, and only when
                // Common.isNotFastDoubleClick lets the tap through.
                if (Common.isNotFastDoubleClick()) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneTelecomActivity.this);
                    builder.setMessage("即将开始进入拨号页面，拨打结束后，请返回本APP");
                    builder.setPositiveButton("开始", (dialog, which) -> {
                        MakeCallA();
                    });
                    builder.create().show();
                }
            }
        });

        TextView tvCallB = findViewById(R.id.tvCallB);
        tvCallB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(TransferPhoneTelecomActivity.this);
                    builder.setMessage("即将开始进入拨号页面，拨打结束后，请返回本APP");
                    builder.setPositiveButton("开始", (dialog, which) -> {
                        MakeCallB();
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * 最后手段测试：拨打10000
     */
    private void makeCall() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("您的电信卡尚未开通呼叫转移服务，请联系电信客服。\n是否拨打电话？");
        builder.setPositiveButton("立刻拨打", (dialog, which) -> {
            // ACTION_CALL places the call directly instead of opening the dialer, and it needs the
            // CALL_PHONE permission. Without that permission, pressing the button starts no call.
            if (XXPermissions.isGranted(this, "android.permission.CALL_PHONE")) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:10000");
                intent.setData(data);
                startActivity(intent);
            }
        });
        // Dismissing the dialog stores nothing, so the previously saved transfer type is kept.
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 设置呼转方式为A
     */
    private void setTransferTypeA() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("经检测，您的手机支持手动呼转，即每次给打客户电话时，需要先拨打一次电话实现呼叫转移，听到语音提示后，再拨打客户电话。\n是否开启手动呼转？");
        builder.setPositiveButton("开启手动呼转", (dialog, which) -> {
            // A confirmed method A stores 4, sets the data-changed flag and then closes this
            // screen.
            setTransferType(4);
            Common.setDataChangedFlag(this);
            finish();
        });
        builder.setNegativeButton("先不要开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining stores 0, which overwrites any earlier type, and the screen stays open
                // so the user can try again.
                setTransferType(0);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 设置呼转方式为B
     */
    private void setTransferTypeB() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("经检测，您的手机支持手动呼转，即每次给打客户电话时，需要先拨打一次电话实现呼叫转移，看到成功提示后，再拨打客户电话。\n是否开启手动呼转？");
        builder.setPositiveButton("开启手动呼转", (dialog, which) -> {
            // A confirmed method B stores the type as 2, whereas method A stores 4.
            setTransferType(2);
            Common.setDataChangedFlag(this);
            finish();
        });
        builder.setNegativeButton("先不要开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setTransferType(0);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void setTransferType(int iType) {
        // 将呼转方式保存至CallConfig
        SharedPreferences.Editor editor = getSharedPreferences("CallConfig", Context.MODE_PRIVATE).edit();
        editor.putInt("CallTransferType", iType);
        editor.apply();
    }

    /**
     * 方法A：拨打呼转号码，希望有语音提示
     */
    private void MakeCallA() {
        // Method A passes 1 as the third argument, and method B passes 0. The question dialog is
        // built as soon as this call returns, so it is already waiting when the user comes back to
        // the app.
        CallUtil.makeTransferByDial(this, "17012345678", 1, false);

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否有语音提示“您申请的服务已确认”或其他类似提示成功的语音？");
        builder.setPositiveButton("有提示", (dialog, which) -> {
            setTransferTypeA();
        });
        builder.setNegativeButton("没有提示", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toasty.warning(TransferPhoneTelecomActivity.this, "接下来换个方法试一下！", Toast.LENGTH_SHORT, true).show();
                // Swapping visibility hides the method A rows and shows the method B rows, which
                // moves the user on to the second attempt.
                findViewById(R.id.layA1).setVisibility(View.GONE);
                findViewById(R.id.layA2).setVisibility(View.GONE);
                findViewById(R.id.layB1).setVisibility(View.VISIBLE);
                findViewById(R.id.layB2).setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 方法B：拨打呼转号码，希望看到成功提示
     */
    private void MakeCallB() {
        CallUtil.makeTransferByDial(this, "17012345678", 0, false);
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否有看到“已注册”、“注册成功”或其他类似的成功提示？");
        builder.setPositiveButton("有提示", (dialog, which) -> {
            setTransferTypeB();
        });
        builder.setNegativeButton("没有提示", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // When method B also shows no success, the flow ends at makeCall, the last option,
                // which offers to phone customer service.
                makeCall();
            }
        });
        builder.create().show();
    }
}
