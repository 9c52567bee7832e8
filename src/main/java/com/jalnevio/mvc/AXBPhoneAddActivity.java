/*
 * Validates the entered number on the main thread, sends it from a worker thread through Api, and
 * receives the reply on a Handler tied to the main thread. The Handler closes the loading dialog
 * and branches on the message code. A reply whose result code is 10000 saves the number and closes
 * the screen. Codes 999, 998 and 997 show the matching error toast, and 997 also restarts the app
 * at the login screen.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

/**
 * 设置AXB外呼的主叫手机号（CallConfigActivity 在服务器上还没有主叫号码时以 808 打开）：
 * 提交到服务器，成功后保存到 UserData.setAXBPhone，调用方返回后重新读取。
 */
public class AXBPhoneAddActivity extends AppCompatActivity {

    private EditText etPhone;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_axb_phone_add);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("设置AXB主叫号码");
        etPhone = findViewById(R.id.etPhone);
        // Prefilled with the login phone number.
        etPhone.setText(UserData.getPhoneNumber(this));

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            Common.hideKeyboard(AXBPhoneAddActivity.this);
            // A tap rejected by Common.isNotFastDoubleClick sends nothing; the keyboard is hidden
            // either way.
            if (Common.isNotFastDoubleClick()) {
                save();
            }
        });
    }

    private void save() {
        // Spaces are removed before the check, so "138 0013 8000" is sent as "13800138000".
        final String phone = etPhone.getText().toString().replaceAll(" ", "");
        if (phone.isEmpty() || !Common.isMobileNumber(phone)) {
            Toasty.warning(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在保存...");
        progressDialog = builder.create();
        // Not cancelable, so the dialog stays until a reply message dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                object.put("caller", phone);
                // The network call runs off the main thread, and Api reports back through handler.
                Api.getInstance().handleCreateAXBCallingNumber(object.toJSONString(), handler, AXBPhoneAddActivity.this);
            }
        }.start();
    }

    /**
     * Created on the main thread with no Looper argument, so handleMessage runs there and may
     * touch views.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first for every message, so no reply code leaves the dialog on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (msg.what == 246) {
                // The reply JSON arrives in the message bundle under "result".
                ResultBean res = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    // Reads the field again, with the same space stripping as save.
                    UserData.setAXBPhone(AXBPhoneAddActivity.this, etPhone.getText().toString().replaceAll(" ", ""));
                    Toasty.success(AXBPhoneAddActivity.this, "AXB主叫号码已设置！", Toast.LENGTH_SHORT, true).show();
                    finish();
                } else {
                    Toasty.error(AXBPhoneAddActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                Toasty.error(AXBPhoneAddActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(AXBPhoneAddActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(AXBPhoneAddActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so pressing back
                // cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
}
