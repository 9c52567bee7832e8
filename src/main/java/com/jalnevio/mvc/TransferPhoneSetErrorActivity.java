/*
 * Shows a help screen of common failures in call-forwarding mode detection, where each row opens a
 * further page: the MMI screen, two bundled FAQ pages and one remote FAQ page shown through
 * WebActivity, or the configuration screen. onCreate inflates the layout, sets the title and then
 * wires the click listeners. When a child started for a result returns extras whose DataChanged is
 * "Y", this screen sets the shared data-changed flag and closes.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;

public class TransferPhoneSetErrorActivity extends AppCompatActivity {
    private final static String TAG = "TransferPhoneSetErrorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView and initEvent run, because every
        // findViewById in them looks up views in this layout.
        setContentView(R.layout.activity_transfer_phone_set_error);
        initView();
        initEvent();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("呼转模式检测失败常见问题");
    }

    private void initEvent() {

        View layLeft = findViewById(R.id.layLeft);
        // The back area closes the screen without setting a result for the caller.
        layLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View layErrorMMI = findViewById(R.id.layErrorMMI);
        layErrorMMI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Request code 901 differs from the 103 used by the FAQ rows, but onActivityResult
                // never reads the request code, so both are handled the same way.
                intent.setClass(TransferPhoneSetErrorActivity.this, TransferPhoneMMIActivity.class);
                intent.putExtra("FromTransferPhone", true);
                startActivityForResult(intent, 901);
            }
        });

        View layError1 = findViewById(R.id.layError1);
        layError1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each FAQ row passes a Url and a Title to WebActivity. The first two rows load
                // pages bundled under android_asset, and the last row loads a remote page.
                Intent intent = new Intent(TransferPhoneSetErrorActivity.this, WebActivity.class);
                intent.putExtra("Url", "file:///android_asset/faq_transfer_1.html");
                intent.putExtra("Title", "提示“IMS UT exception...”");
                startActivityForResult(intent, 103);
            }
        });

        View layError2 = findViewById(R.id.layError2);
        layError2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransferPhoneSetErrorActivity.this, WebActivity.class);
                intent.putExtra("Url", "file:///android_asset/faq_transfer_2.html");
                intent.putExtra("Title", "提示“请先开启SIM card slot”");
                startActivityForResult(intent, 103);
            }
        });

        View layErrorOther = findViewById(R.id.layErrorOther);
        layErrorOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransferPhoneSetErrorActivity.this, WebActivity.class);
                intent.putExtra("Url", "https://m.vendor.example/faq_transfer.html");
                intent.putExtra("Title", "呼转模式常见问题");
                startActivityForResult(intent, 103);
            }
        });

        View laySysSet = findViewById(R.id.laySysSet);
        laySysSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The configuration screen is started without requesting a result, so returning
                // from it never reaches the finish logic in onActivityResult.
                intent.setClass(TransferPhoneSetErrorActivity.this, TransferPhoneConfigActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 接收回调结果
        Bundle bundle = Common.getIntentExtras(data);
        // Neither the request code nor the result code is checked. A child that returns no extras
        // leaves this screen open, while a DataChanged of "Y" records the flag first and then
        // finishes.
        if (bundle != null) {
            if (bundle.getString("DataChanged").equals("Y")) {
                Common.setDataChangedFlag(this);
                finish();
            }
        }
    }
}
