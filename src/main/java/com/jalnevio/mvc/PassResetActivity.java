/*
 * Final step of password recovery. It takes the phone number from the "phoneNumber" extra and lets
 * the user type and repeat a new password. It then sends the number and both passwords through the
 * Api singleton's forget-password call on a background thread. The handler field receives the
 * reply. Message 155 with code 10000 shows the server message and closes the screen; any other
 * code shows the message as a warning and leaves the screen open.
 */
package com.jalnevio.mvc;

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
 * 重置密码
 */
public class PassResetActivity extends AppCompatActivity {

    private EditText etPassNew;

    private EditText etPassRepeat;

    private TextView btnOk;

    private LoadingDialog progressDialog;

    /**
     * Set once in onCreate from the Intent, and sent as it is with the reset request.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_reset);

        TextView tvTitle = (TextView) this.<View>findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.login_reset_title);

        etPassNew = (EditText) this.<View>findViewById(R.id.etPassNew);
        etPassRepeat = (EditText) this.<View>findViewById(R.id.etPassRepeat);
        btnOk = (TextView) this.<View>findViewById(R.id.btnOk);

        phoneNumber = getIntent().getStringExtra("phoneNumber");

        this.<View>findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassResetActivity.this.finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hideKeyboard(PassResetActivity.this);
                if(Common.isNotFastDoubleClick()){
                    // Only the lower bound is checked here: a 5-character password is rejected and
                    // a 6-character one passes.
                    if(etPassNew.getText().toString().length() < 6) {
                        Toasty.warning(PassResetActivity.this, "请输入密码，长度需要6~18位！", 0, true).show();
                        return;
                    }
                    if(etPassRepeat.getText().toString().length() < 6) {
                        Toasty.warning(PassResetActivity.this, "请重复输入密码，长度需要6~18位！", 0, true).show();
                        return;
                    }
                    // The passwords are compared exactly, without trimming, so a trailing space on
                    // one makes them differ.
                    if(!etPassNew.getText().toString().equals(etPassRepeat.getText().toString())) {
                        Toasty.warning(PassResetActivity.this, "两次输入密码不一致！", 0, true).show();
                        return;
                    }

                    // The field text is read inside the thread, so the request uses what the
                    // fields hold when the thread runs.
                    new Thread() {
                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            object.put("phoneNumber", phoneNumber);
                            object.put("password", etPassNew.getText().toString());
                            object.put("confirmPassword", etPassRepeat.getText().toString());
                            // appVersionType 1 is the same value the forget-password screen sends
                            // with its requests.
                            object.put("appVersionType", 1);

                            Api.getInstance().handleForgetPassword(object.toJSONString(), handler, PassResetActivity.this);
                        }
                    }.start();
                }
            }
        });
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Only what 155 is handled; any other what value is ignored.
            if (msg.what == 155) {
                String str = bundle.getString("result");
                ResultBean resultBean = JSONObject.parseObject(str, ResultBean.class);

                // Code 10000 finishes the screen; any other code keeps it open so the user can
                // retry.
                if (resultBean.getCode() == 10000) {
                    Toasty.success(PassResetActivity.this, resultBean.getMessage(), 0, true).show();
                    PassResetActivity.this.finish();
                } else
                    Toasty.warning(PassResetActivity.this, resultBean.getMessage(), 0, true).show();
            }
        }
    };
}
