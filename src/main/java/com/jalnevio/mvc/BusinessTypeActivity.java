/*
 * Lets the user pick an industry, saves it to the server and then mirrors it locally. onCreate
 * adds one radio button per TYPE_NAMES entry and checks the locally stored value. save puts the
 * checked id in businessType and posts it from a worker thread. handler writes the value, the name
 * and the has-type flag to UserData only after code 10000, then marks the data as changed and
 * closes.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * 所属行业（业务类型）设置：选择后保存到服务器与本地，信息标签按行业加载。保存成功返回 "DataChanged"="Y"。
 */
public class BusinessTypeActivity extends AppCompatActivity {

    /**
     * 行业名称，业务类型值为下标+1（与 OtherTagsManageActivity 中的对应一致）
     */
    private static final String[] TYPE_NAMES = {"金融", "地产", "装修", "企业管理", "电商", "教育", "游戏", "其他"};

    private RadioGroup rgType;
    private LoadingDialog progressDialog;
    /**
     * The value being saved. It is set in save and read again by handler when the reply arrives,
     * to pick the name stored locally.
     */
    private int businessType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_type);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("选择所属行业");

        rgType = findViewById(R.id.rgType);
        int pad = Common.getPixelsFromDp(this, 10);
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Button ids start at 1 so that each id equals its business type value. For example,
            // 电商 at index 4 gets id 5.
            rb.setId(i + 1);
            rb.setText(TYPE_NAMES[i]);
            rb.setPadding(pad, pad, pad, pad);
            rgType.addView(rb);
        }
        // A stored value outside 1..8, such as 0 when none has been saved, leaves every button
        // unchecked.
        int current = UserData.getBusinessTypeValue(this);
        if (current >= 1 && current <= TYPE_NAMES.length) {
            rgType.check(current);
        }

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                save();
            }
        });
    }

    private void save() {
        // The checked id is the business type value itself. It is -1 when nothing is checked,
        // which fails the range test.
        businessType = rgType.getCheckedRadioButtonId();
        if (businessType < 1 || businessType > TYPE_NAMES.length) {
            Toasty.warning(this, "请选择所属行业！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // Not cancelable; it is dismissed by handler on any reply.
        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(BusinessTypeActivity.this);
        loadBuilder.setTitle("正在保存...");
        progressDialog = loadBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                object.put("businessType", businessType);
                Api.getInstance().handleUpdateOrganizationBusiness(object.toJSONString(), handler, BusinessTypeActivity.this);
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // 403 is the save reply. Local data is only updated once the server accepts the value.
            if (msg.what == 403) {
                ResultBean res = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    UserData.setBusinessTypeValue(BusinessTypeActivity.this, businessType);
                    // businessType - 1 turns the value back into the array index. For example, 5
                    // gives TYPE_NAMES[4], 电商.
                    UserData.setBusinessTypeName(BusinessTypeActivity.this, TYPE_NAMES[businessType - 1]);
                    UserData.setHasBusinessType(BusinessTypeActivity.this, true);
                    Toasty.success(BusinessTypeActivity.this, "所属行业已保存！", Toast.LENGTH_SHORT, true).show();
                    // Marks the data as changed before finishing, so the caller can reload.
                    Common.setDataChangedFlag(BusinessTypeActivity.this);
                    finish();
                } else {
                    Toasty.error(BusinessTypeActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                Toasty.error(BusinessTypeActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(BusinessTypeActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(BusinessTypeActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                // Clears the back stack and opens login as a new task.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
}
