/*
 * Changes the signed-in user's password. onCreate wires the back area and the OK button.
 * changePass validates the three fields, shows a loading dialog, and sends the old, new and
 * repeated passwords on a background thread through the Api singleton. The handler field receives
 * the reply, dismisses that dialog first, then shows a toast. On success, or on message 997, the
 * screen closes; 997 also starts LoginActivity in a cleared task. progressDialog is shared between
 * changePass and the handler.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

/**
 * 修改密码界面
 */
public class PassChangeActivity extends AppCompatActivity {

    private EditText etPassOld;

    private EditText etPassNew;

    private EditText etPassRepeat;

    private TextView btnOk;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_change);

        TextView tvTitle = (TextView) this.<View>findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_pass);

        etPassOld = (EditText) this.<View>findViewById(R.id.etPassOld);
        etPassNew = (EditText) this.<View>findViewById(R.id.etPassNew);
        etPassRepeat = (EditText) this.<View>findViewById(R.id.etPassRepeat);
        btnOk = (TextView) this.<View>findViewById(R.id.btnOk);

        this.<View>findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassChangeActivity.this.finish();
            }
        });

        this.<View>findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden even when the fast-double-click check then drops the tap.
                Common.hideKeyboard(PassChangeActivity.this);
                if(Common.isNotFastDoubleClick()){
                    changePass();
                }
            }
        });
    }

    private void changePass() {
        // Every space character is removed, not just leading and trailing ones, so "ab c" is sent
        // as "abc"; tabs and other whitespace stay.
        final String passOld = etPassOld.getText().toString().replaceAll(" ", "");
        final String passNew = etPassNew.getText().toString().replaceAll(" ", "");
        final String passRepeat = etPassRepeat.getText().toString().replaceAll(" ", "");

        // Checks run in field order and stop at the first failure, so each tap shows at most one
        // warning.
        if(passOld.isEmpty()) {
            Toasty.warning(this, "请输入原登录密码！", 0, true).show();
            return;
        }
        if(passNew.isEmpty()) {
            Toasty.warning(this, "请输入需要设置的新密码！", 0, true).show();
            return;
        }
        if(passRepeat.isEmpty()) {
            Toasty.warning(this, "请再次输入需要设置的新密码！", 0, true).show();
            return;
        }
        // The two new passwords are compared after spaces are removed, so "abc" and "a bc" count
        // as matching.
        if(!passRepeat.equals(passNew)) {
            Toasty.warning(this, "两次输入的新密码需要一致！", 0, true).show();
            return;
        }

        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
        loadBuilder.setTitle("正在修改密码");
        progressDialog = loadBuilder.create();
        // A non-cancelable dialog stays up until the handler dismisses it when a reply arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                object.put("oldPassword", passOld);
                object.put("newPassword", passNew);
                object.put("confirmPassword", passRepeat);

                Api.getInstance().handleUpdatePassword(object.toJSONString(), handler, PassChangeActivity.this);
            }
        }.start();
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before msg.what is checked, so any reply, including a
            // failure, closes it.
            progressDialog.dismiss();

            if (msg.what == 114) {
                String str = msg.getData().getString("result");
                ResultBean resultBean = JSONObject.parseObject(str, ResultBean.class);

                // Code 10000 takes the success branch, which shows the server's own message and
                // then finishes.
                if (resultBean.getCode() == 10000) {
                    Toasty.success(PassChangeActivity.this, resultBean.getMessage(), 0, true).show();
                    PassChangeActivity.this.finish();
                } else
                    Toasty.error(PassChangeActivity.this, resultBean.getMessage(), 0, true).show();
            } else if (msg.what == 999) {
                Toasty.error(PassChangeActivity.this, "连接失败！", 1, true).show();
            } else if (msg.what == 998) {
                Toasty.error(PassChangeActivity.this, "连接超时！", 1, true).show();
            } else if (msg.what == 997) {
                Toasty.error(PassChangeActivity.this, "请重新登录！", 1, true).show();
                PassChangeActivity.this.finish();
                Intent intent = new Intent();
                intent.setClass(PassChangeActivity.this.getApplicationContext(), LoginActivity.class);
                // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so
                // pressing back on the login screen cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PassChangeActivity.this.startActivity(intent);
            }
        }
    };
}
