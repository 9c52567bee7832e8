/*
 * Drives a two-step sign-up screen: the user picks a company or personal account type, then enters
 * a phone number, an SMS code and a password twice. A code request first runs a per-install device
 * check (checkMac) and a request-count check, then hands the JSON request to Api. Registration
 * runs on a worker thread. Replies come back to the shared handler, which tells the two request
 * kinds apart by message code and reads a JSON ResultBean from the "result" key of the message
 * data. The chosen type in reigsterType shapes the titles, the server's organizationType and the
 * tip screen shown after success.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.data.service.SysPassService;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.DeviceInfoModel;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.CountdownView;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";

    private EditText etPhoneNumber, etCode, etPassNew, etPassRepeat;
    private CountdownView countdown;
    private TextView btnOk, tvContent, btnNext;
    private RadioGroup rgType;
    private CheckBox checkBox;
    private ImageView ivShow;

    private static final String COMPANY = "Company";
    private static final String PERSONAL = "Personal";
    /**
     * Set to COMPANY in onCreate and switched by the radio group; read by the step-two title, the
     * organizationType sent to the server and the success branch that chooses the tip screen.
     */
    private String reigsterType;

    /**
     * Set by checkMac when this install has already seen more than three distinct MAC addresses;
     * while true, the code button only shows the over-limit dialog.
     */
    private boolean errorHappen = false;

    /**
     * Receives replies from Api; in both branches a ResultBean code of 10000 counts as success and
     * anything else shows the server message as an error toast.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 152) {//获取验证码
                ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                // The per-user code counter is updated only on success, so failed requests do not
                // use up the allowance checked in the countdown click.
                if (resultBean.getCode() == 10000) {
                    UserData.updateTotalValidCode(RegisterActivity.this);
                    Toasty.success(RegisterActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                } else {
                    // Stops the running countdown so the user can ask for a new code straight away
                    // after a refused request.
                    countdown.resetState();
                    Toasty.error(RegisterActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }

            } else if (msg.what == 153) {//注册

                ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    Toasty.success(RegisterActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();

                    // The screen is closed first so that going back from the tip screen does not
                    // return to the registration form.
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, ShowTipActivity.class);

                   // The "userInfo" preference isPersonal records the account type chosen at
                   // registration; apply() below writes it in the background.
                   SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("userInfo", MODE_PRIVATE).edit();


                    // Both branches send the same events and title and differ only in the image,
                    // the help page and the isPersonal flag.
                    if(reigsterType.equals(COMPANY)){
                        intent.putExtra("ImageSrcId", R.mipmap.tip_register_company);
                        intent.putExtra("Event", "EventWeb");
                        intent.putExtra("Event2", "Event2Service");
                        intent.putExtra("WebTitle", "如何开展外呼？");
                        intent.putExtra("WebUrl","https://m.vendor.example/h-nd-57.html");
                        editor.putBoolean("isPersonal",false);
                    }else{
                        intent.putExtra("ImageSrcId", R.mipmap.tip_register_personal);
                        intent.putExtra("Event", "EventWeb");
                        intent.putExtra("Event2", "Event2Service");
                        intent.putExtra("WebTitle", "如何开展外呼？");
                        intent.putExtra("WebUrl","https://m.vendor.example/h-nd-149.html");
                        editor.putBoolean("isPersonal",true);
                    }
                    editor.apply();

                    startActivity(intent);

                } else {
                    Toasty.error(RegisterActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }


            }
        }
    };

    /**
     * 防止页面频繁点击
     */
    private Handler handleShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-enables the register button that doRegister disables, once the delayed empty
            // message arrives three seconds later.
            btnOk.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.register_title_step1);

        // The type starts as COMPANY, so pressing Next without touching the radio group follows
        // the company path.
        reigsterType = COMPANY;

        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etCode = (EditText) findViewById(R.id.etCode);
        countdown = (CountdownView) findViewById(R.id.countdown);
        etPassNew = (EditText) findViewById(R.id.etPassNew);
        etPassRepeat = (EditText) findViewById(R.id.etPassRepeat);
        btnOk = (TextView) findViewById(R.id.btnOk);
        tvContent = (TextView) findViewById(R.id.tvContent);
        btnNext = (TextView)findViewById(R.id.btnNext);
        rgType = (RadioGroup)findViewById(R.id.rgType);
        ivShow = (ImageView)findViewById(R.id.ivShow);
        checkBox = (CheckBox) findViewById(R.id.checkBox);

        // Runs the device check once at start-up, so errorHappen is already set if the device
        // limit has been passed.
        checkMac();

        // 返回
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the check again before each request, so a device recorded since start-up is
                // also counted.
                checkMac();
                if (Common.isMobileNumber(etPhoneNumber.getText().toString())) {
                   // A code is requested only while UserData's stored count is 4 or less and the
                   // device check passed; for example, a count of 5 goes to the error dialog.
                   if(UserData.getTotalValidCode(RegisterActivity.this)<=4 && !errorHappen) {
                        JSONObject param = new JSONObject();
                        param.put("phoneNumber", etPhoneNumber.getText().toString());
                        param.put("macAddress", DeviceInfoModel.getMacAddress(RegisterActivity.this));
                        // validCodeType 1 is sent for this screen's code request; appVersionType 1
                        // is also sent with registration.
                        param.put("validCodeType", 1);
                        param.put("appVersionType", 1);
                        Api.getInstance().handleValidCode(param.toJSONString(), handler, RegisterActivity.this);
                    }else{
                        // Resets the countdown that the click started, because no request is sent
                        // on this path.
                        countdown.resetState();
                        showError();
                    }
                }else{
                    countdown.resetState();
                    Toasty.warning(RegisterActivity.this, "手机号码输入不正确！", Toast.LENGTH_SHORT, true).show();
                }

            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Common.hideKeyboard(RegisterActivity.this);
                if (Common.isNotFastDoubleClick()) {
                    doRegister();
                }
            }
        });

        findViewById(R.id.tvService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.vendor.example/service.html");
                    intent.putExtra("Title", getResources().getString(R.string.mine_service));
                    startActivityForResult(intent, 103);
                }
            }
        });

        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.vendor.example/privacy.html");
                    intent.putExtra("Title", getResources().getString(R.string.mine_privacy));
                    startActivityForResult(intent, 103);
                }
            }
        });

        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Cases are matched by radio-button id; any other id leaves the type and
                // description unchanged.
                switch (i){
                    case R.id.rdTypeCompany:
                       reigsterType =  COMPANY;
                       tvContent.setText(R.string.register_type_company_des);
                       ivShow.setImageResource(R.mipmap.ic_reg_company);
                        break;
                    case R.id.rdTypePersonal:
                        reigsterType = PERSONAL;
                        tvContent.setText(R.string.register_type_personal_des);
                        ivShow.setImageResource(R.mipmap.ic_reg_persional);
                        break;
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideKeyboard(RegisterActivity.this);
                if (Common.isNotFastDoubleClick()) {
                    // Moves from the type-choice step to the form step by swapping which layout is
                    // visible; the title then shows the step-two text for the chosen type.
                    findViewById(R.id.layType).setVisibility(View.GONE);
                    findViewById(R.id.layRegister).setVisibility(View.VISIBLE);
                    if(reigsterType.equals(COMPANY)){
                        tvTitle.setText(R.string.register_title_step20);
                    }else{
                        tvTitle.setText(R.string.register_title_step21);
                    }
                }
            }
        });



    }

    /**
     * 校验设备
     */
    private void checkMac(){
        // Cleared on each call so that only the current state of the stored slots decides the
        // result.
        errorHappen = false;
        SysPassService service = new SysPassService(this);

        // 检查前4个值和当前mac是否一致
        // 最多只能有3个，否则给出错误提示

        if(!service.getValue("MAC4").isEmpty()){
            errorHappen = true;
            return;
        }

        String mac1 = service.getValue("MAC1");
        String mac2 = service.getValue("MAC2");
        String mac3 = service.getValue("MAC3");
        String macHere = DeviceInfoModel.getMacAddress(this);

        // The three slots fill in order with distinct addresses, and an address already stored
        // matches without changing anything. For example, with MAC1=A, MAC2=B and MAC3 empty,
        // device C is stored in MAC3; a later device D matches none, so the error is raised.
        if(mac1.isEmpty()){
            service.add("MAC1",macHere);
        }else if(!mac1.equals(macHere)) {
            if(mac2.isEmpty()){
                service.add("MAC2",macHere);
            }else if(!mac2.equals(macHere)){
                if(mac3.isEmpty()){
                    service.add("MAC3",macHere);
                }else if(!mac3.equals(macHere)){
                    errorHappen = true;
                }
            }
        }

        // The address that passed the limit is stored in MAC4, which makes the block permanent
        // through the early return above.
        if(errorHappen){
            service.add("MAC4",macHere);
        }
    }

    /** 获取验证码太频繁**/
    private void showError(){
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("短信验证码获取超频\n" +
                "您没有收到短信吗？如果没有收到，请联系我们客服帮您处理");
        builder.setCancelAble(false);
        // The positive button opens the dialer with the support number already filled in and does
        // not place the call.
        builder.setPositiveButton("打电话", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent1 = new Intent(Intent.ACTION_DIAL);
                intent1.setData(Uri.parse("tel:" + "0000-00000000"));
                startActivity(intent1);
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a warning toast. The
     * agreement checkbox must be ticked. The phone number must pass Common.isMobileNumber, and the
     * code must be exactly 6 characters. Both password fields must be at least 6 characters and
     * equal.
     */
    private void doRegister() {
        if (!checkBox.isChecked()) {
            Toasty.warning(this, "请阅读用户协议和隐私政策并勾选！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!Common.isMobileNumber(etPhoneNumber.getText().toString())) {
            Toasty.warning(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (etCode.getText().toString().length() != 6) {
            Toasty.warning(this, "请输入验证码！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (etPassNew.getText().toString().length() < 6) {
            Toasty.warning(this, "请输入密码，长度需要6~18位！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (etPassRepeat.getText().toString().length() < 6) {
            Toasty.warning(this, "请重复输入密码，长度需要6~18位！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (!etPassNew.getText().toString().equals(etPassRepeat.getText().toString())) {
            Toasty.warning(this, "两次输入密码不一致！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // The button stays disabled for 3000 ms, and then handleShow enables it again. This holds
        // whether or not the request has finished.
        btnOk.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                handleShow.sendEmptyMessage(0);
            }

        }, 3000);

        final JSONObject json = new JSONObject();
        json.put("phoneNumber",etPhoneNumber.getText().toString());
        json.put("password",etPassNew.getText().toString());
        json.put("validCode",etCode.getText().toString());
        json.put("appVersionType",1);
        // organizationType is 5 for a personal account and 3 for any other type.
        json.put("organizationType",reigsterType.equals(PERSONAL)?5:3);//3公司 5为个人


        // The register call runs off the UI thread; its result goes back through handler, which
        // shows the toasts and starts the next screen.
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleRegister(json.toJSONString(), handler, RegisterActivity.this);
            }
        }.start();

    }

}
