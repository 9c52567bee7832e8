/*
 * First step of password recovery. The user enters a phone number, taps the countdown view to
 * request an SMS code, and then submits the code for checking. Both requests go through the Api
 * singleton and reply to the handler field. A successful check reply (what 154) calls getNext,
 * which opens PassResetActivity with the phone number and closes this screen. The number is read
 * from the field at each step, so the one passed on is whatever the field holds when the check
 * reply arrives.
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
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.DeviceInfoModel;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.widget.CountdownView;

/**
 * 忘记密码界面
 */
public class PassForgetActivity extends AppCompatActivity {

    private static final String TAG = "PassForgetActivity";

    private EditText etPhoneNumber;

    private EditText etCode;

    private CountdownView countdown;

    private TextView btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_forget);

        TextView tvTitle = (TextView) this.<View>findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.login_forget_title);

        etPhoneNumber = (EditText) this.<View>findViewById(R.id.etPhoneNumber);
        etCode = (EditText) this.<View>findViewById(R.id.etCode);
        countdown = (CountdownView) this.<View>findViewById(R.id.countdown);
        btnNext = (TextView) this.<View>findViewById(R.id.btnNext);

        this.<View>findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PassForgetActivity.this.finish();
            }
        });

        // A valid number sends a code request with the number, the device MAC from
        // DeviceInfoModel, validCodeType 2 and appVersionType 1.
        countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Common.isMobileNumber(etPhoneNumber.getText().toString())) {
                    JSONObject object = new JSONObject();
                    object.put("phoneNumber", etPhoneNumber.getText().toString());
                    object.put("macAddress", DeviceInfoModel.getMacAddress(PassForgetActivity.this));
                    object.put("validCodeType", 2);
                    object.put("appVersionType", 1);
                    Api.getInstance().handleValidCode(object.toJSONString(), handler, PassForgetActivity.this);
                } else {
                    // No code was requested, so the countdown view's state is reset before the
                    // warning is shown.
                    countdown.resetState();
                    Toasty.warning(PassForgetActivity.this, "手机号码输入不正确！", 0, true).show();
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hideKeyboard(PassForgetActivity.this);
                if(Common.isNotFastDoubleClick()){
                    // Validation order is phone format first, then a code of exactly 6 characters;
                    // for example, a 5-character code is rejected before any request is made.
                    if(!Common.isMobileNumber(etPhoneNumber.getText().toString())) {
                        Toasty.warning(PassForgetActivity.this, "请输入正确的手机号码！", 0, true).show();
                        return;
                    }

                    if(etCode.getText().toString().length() != 6) {
                        Toasty.warning(PassForgetActivity.this, "请输入验证码！", 0, true).show();
                        return;
                    }

                    // 提交前先校验短信验证码
                    new Thread() {
                        @Override
                        public void run() {
                            // The check request sends the number, the typed code and
                            // appVersionType 1, reading both fields when the thread runs.
                            JSONObject object = new JSONObject();
                            object.put("phoneNumber", etPhoneNumber.getText().toString());
                            object.put("validCode",etCode.getText().toString());
                            object.put("appVersionType", 1);
                            Api.getInstance().handleCheckSmsValidCode(object.toJSONString(), handler, PassForgetActivity.this);
                        }
                    }.start();

                }
            }
        });
    }

    /**
     * The field is read again here, so a number edited after the code check must still be a valid
     * mobile number to move on.
     */
    private void getNext() {
        if(Common.isMobileNumber(etPhoneNumber.getText().toString())) {
            Intent intent = new Intent(this, PassResetActivity.class);
            // The number is passed under the "phoneNumber" extra, which PassResetActivity reads in
            // its onCreate.
            intent.putExtra("phoneNumber", etPhoneNumber.getText().toString());
            startActivity(intent);
            // Finishing here means that pressing back on the reset screen does not return to this
            // one.
            this.finish();
        } else {
            Toasty.warning(PassForgetActivity.this, "手机号码输入不正确！", 0, true).show();
        }
    }

    /**
     * Only what 152 and 154 are handled, and each parses a ResultBean from the "result" string;
     * any other what value is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String str;
            ResultBean resultBean;
            if (msg.what == 152) {
                str = bundle.getString("result");
                resultBean = JSONObject.parseObject(str, ResultBean.class);

                // Code 10000 counts as success. Either way the server's message is shown, as a
                // success toast or as an error toast.
                if (resultBean.getCode() == 10000) {
                    Toasty.success(PassForgetActivity.this, resultBean.getMessage(), 0, true).show();
                } else
                    Toasty.error(PassForgetActivity.this, resultBean.getMessage(), 1, true).show();
            }
            else if (msg.what == 154) {
                str = bundle.getString("result");
                resultBean = JSONObject.parseObject(str, ResultBean.class);

                if (resultBean.getCode() == 10000) {//验证成功跳转到下一页
                    new Intent(PassForgetActivity.this, PassResetActivity.class)
                            .putExtra("phoneNumber", etPhoneNumber.getText().toString());
                    // getNext does the navigation and also runs its own phone-number check.
                    getNext();
                } else
                    Toasty.warning(PassForgetActivity.this, resultBean.getMessage(), 0, true).show();
            }
        }
    };
}
