/*
 * Lets the user enter a callback phone number and handles it according to the stored call type.
 * Type 3 shows a verification-code row and submits the number with that code. Type 6 creates the
 * number on the server. Every other type saves the number locally and finishes. Tapping the
 * countdown view requests a code for the typed number. Server replies arrive on the handler keyed
 * by msg.what, and successful replies for 210 and 253 store the returned caller through UserData
 * before finishing.
 */
package com.jalnevio.mvc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.InputTextHelper;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.CountdownView;

import java.util.HashMap;
import java.util.Map;

public class CBPhoneCheckActivity extends AppCompatActivity {

    private static final String TAG = "CBPhoneCheckActivity";


    /**
     * Tapping it requests a verification code for the typed number; it is reset whenever that
     * number fails validation.
     */
    private CountdownView countdown;
    private EditText etPhoneNumber, etCode;
    private View layCode, lineCode, btnSave;
    private TextView tvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cb_phone_check);

        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.cb_phone_add);
        layCode = findViewById(R.id.layCode);
        lineCode = findViewById(R.id.lineCode);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etCode = (EditText) findViewById(R.id.etCode);
        countdown = (CountdownView) findViewById(R.id.countdown);
        btnSave = findViewById(R.id.btnSave);
        tvTip = (TextView) findViewById(R.id.tvTip);

        // The call type is read again for each comparison. Only type 3 keeps the code row visible.
        // Type 6 adds the tip text, and type 7 pre-fills the phone field with the number already
        // saved in UserData.
        if (UserData.getCallType(this) == 3) {
            // 验证码填写
        }
        else {
            // 不用输入验证码，隐藏掉
            layCode.setVisibility(View.GONE);
            lineCode.setVisibility(View.GONE);
            if (UserData.getCallType(this) == 6){
                tvTip.setVisibility(View.VISIBLE);
            }
            else if (UserData.getCallType(this) == 7) {
                etPhoneNumber.setText(UserData.getCBPhone(this));
            }
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.isNotFastDoubleClick filters repeated taps, so a quick double tap on back
                // finishes only once.
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Common.isNotFastDoubleClick()) {
                    // The 11-character check that enables Save is only a length check, so the
                    // number is validated again here. A failed check sends nothing and only shows
                    // a warning toast.
                    if (Common.isMobileNumber(etPhoneNumber.getText().toString())) {
                        JSONObject json = new JSONObject();
                        json.put("caller", etPhoneNumber.getText().toString());
                        // Type 6 sends just the caller, while type 3 also adds valid_code from the
                        // code field. Both then wait for the handler; neither finishes here.
                        if (UserData.getCallType(CBPhoneCheckActivity.this) == 6) {
                            Api.getInstance().handleCreateCallbackTelecomCallingNumber(json.toJSONString(), handler, CBPhoneCheckActivity.this);
                        }
                        else if (UserData.getCallType(CBPhoneCheckActivity.this) == 3) {
                            json.put("valid_code", etCode.getText().toString());
                            Api.getInstance().handleSubmitCallbackSystemValidCode(json.toJSONString(), handler, CBPhoneCheckActivity.this);
                        }
                        else {
                            // Local-only path for every type except 3 and 6: the typed number is
                            // stored and marked as changed, and the screen closes without a server
                            // call.
                            UserData.setCBPhone(CBPhoneCheckActivity.this, etPhoneNumber.getText().toString());
                            Common.setDataChangedFlag(CBPhoneCheckActivity.this);
                            finish();
                        }
                    }
                    else {
                        Toasty.warning(CBPhoneCheckActivity.this, "手机号码输入不正确！", Toast.LENGTH_SHORT, true).show();
                    }
                }
            }
        });

        countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same phone validation guards the code request, so an invalid number never
                // reaches handleGetCallbackSystemValidCode.
                if (Common.isMobileNumber(etPhoneNumber.getText().toString())) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("caller", etPhoneNumber.getText().toString());
                    Api.getInstance().handleGetCallbackSystemValidCode(params, handler, CBPhoneCheckActivity.this);
                }
                else {
                    // The countdown view is reset before the warning, since no request was made
                    // for it to count down after.
                    countdown.resetState();
                    Toasty.warning(CBPhoneCheckActivity.this, "手机号码输入不正确！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        // Every type except 3 enables Save at exactly 11 characters in the phone field. Type 3
        // also needs exactly 6 characters in the code field.
        if (UserData.getCallType(this) != 3) {
            InputTextHelper.with(this)
                    .addView(etPhoneNumber)
                    .setMain(btnSave)
                    .setListener(new InputTextHelper.OnInputTextListener() {
                        @Override
                        public boolean onInputChange(InputTextHelper inputHelper) {
                            return etPhoneNumber.getText().toString().length() == 11;
                        }
                    })
                    .build();
        }
        else {
            InputTextHelper.with(this)
                    .addView(etPhoneNumber)
                    .addView(etCode)
                    .setMain(btnSave)
                    .setListener(new InputTextHelper.OnInputTextListener() {
                        @Override
                        public boolean onInputChange(InputTextHelper inputHelper) {
                            return (etPhoneNumber.getText().toString().length() == 11)
                                    && (etCode.getText().toString().length() == 6);
                        }
                    })
                    .build();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this activity, so
     * handleMessage can touch views. Each message carries a JSON string under "result", parsed
     * into ResultBean, and a code of 10000 counts as success.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Message 209 only reports the server message as a toast. It changes no stored data
            // and keeps the screen open.
            if (msg.what == 209) {
                ResultBean bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    Toasty.success(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
                else {
                    Toasty.error(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
            else if (msg.what == 210) {
                ResultBean bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    try {
                        // A second status sits inside the result map under "code", and 0 means
                        // accepted. If "code" is missing or not an Integer, this line throws and
                        // the catch below shows a warning asking the user to save again.
                        if (((Integer) bean.getResult().get("code")).intValue() == 0) {
                            // The number stored is the caller echoed back by the server, not the
                            // text still in the field.
                            UserData.setCBPhone(CBPhoneCheckActivity.this, (String)bean.getResult().get("caller"));
                            Common.setDataChangedFlag(CBPhoneCheckActivity.this);
                            Toasty.success(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                            finish();
                        }
                        else {
                            Toasty.warning(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    }
                    catch (Exception e) {
                        Toasty.warning(CBPhoneCheckActivity.this, "提交遇到问题，请重新保存！", Toast.LENGTH_SHORT, true).show();
                    }
                }
                else {
                    Toasty.error(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
            else if (msg.what == 253) {
                // Unlike 210, this reply has no inner code to check, so an outer code of 10000
                // alone stores the returned caller and finishes.
                ResultBean bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    UserData.setCBPhone(CBPhoneCheckActivity.this, (String)bean.getResult().get("caller"));
                    Common.setDataChangedFlag(CBPhoneCheckActivity.this);
                    Toasty.success(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    finish();
                }
                else {
                    Toasty.warning(CBPhoneCheckActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };
}
