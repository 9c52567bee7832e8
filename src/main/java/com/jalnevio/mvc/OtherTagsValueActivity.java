/*
 * Lets the user create a new tag in a group or rename an existing one, depending on the Mode extra
 * in the launching Intent. onCreate reads the extras, sets the title and buttons, and in modify
 * mode pre-fills the name field. The OK button runs submit, which validates the name and sends it
 * from a background thread through the Api singleton. The reply reaches the handler field, which
 * shows a toast and, on success, sets the data-changed flag through Common and closes the screen.
 * The mode, valueId and groupId fields are filled in onCreate and are only read later, by submit.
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
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

/**
 * 编辑其他标签的界面
 */
public class OtherTagsValueActivity extends AppCompatActivity {

    private static final String TAG = "OtherTagsValueActivity";

    /**
     * Intent extra keys: a caller sets MODE to MODE_NEW or MODE_MODIFY and sets GROUP_ID; in
     * modify mode it also sets VALUE_ID and VALUE_NAME.
     */
    public static final String MODE = "Mode";

    public static final String MODE_NEW = "ModeNew";

    public static final String MODE_MODIFY = "ModeModify";

    public static final String VALUE_ID = "ValueId";

    public static final String VALUE_NAME = "ValueName";

    public static final String GROUP_ID = "GroupId";

    /**
     * Replaced by the MODE extra in onCreate, then compared with MODE_NEW or MODE_MODIFY in
     * initView, onCreate and submit.
     */
    private String mode = "";

    /**
     * Id of the tag being renamed; it is read from the Intent only in modify mode and sent only
     * with the update request.
     */
    private int valueId;

    private String valueName;

    /**
     * Group the tag belongs to, sent with both the create and the update request; it is 0 if the
     * extra is absent.
     */
    private int groupId;

    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tags_value);

        Intent intent = getIntent();
        // mode has to be set before initView runs, because initView chooses the title from it.
        mode = intent.getStringExtra(MODE);
        initView();
        initEvent();
        // Any mode other than MODE_MODIFY falls into the else branch, which reads only the group
        // id.
        if(mode.equals(MODE_MODIFY)) {
            valueId = intent.getIntExtra(VALUE_ID, 0);
            valueName = intent.getStringExtra(VALUE_NAME);
            groupId = intent.getIntExtra(GROUP_ID, 0);

            etName.setText(valueName);
        } else {
            groupId = intent.getIntExtra(GROUP_ID, 0);
        }
    }

    private void initView() {
        TextView tvTitle = (TextView) this.<View>findViewById(R.id.tvTitle);

        etName = (EditText) this.<View>findViewById(R.id.etName);

        // Only MODE_NEW gets the create title; any other mode value gets the modify title.
        if(mode.equals(MODE_NEW))
            tvTitle.setText("新建标签");
        else
            tvTitle.setText("修改标签");
    }

    private void initEvent() {
        this.<View>findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtherTagsValueActivity.this.finish();
            }
        });
        this.<View>findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fast-double-click check drops repeated quick taps, so one press produces one
                // submit.
                if(Common.isNotFastDoubleClick()) {
                    submit();
                }
            }
        });
    }

    private void submit() {
        // Trims surrounding whitespace and removes every comma, so both the checks and the request
        // use the cleaned name; for example " a,b " becomes "ab".
        final String finalNameStr = etName.getText().toString().trim().replaceAll(",", "");

        if(finalNameStr.isEmpty()) {
            Toasty.warning(this, "请输入标签名称！", 0, true).show();
            return;
        }
        // Length is counted after cleaning, so a 10-character name passes and an 11-character name
        // is rejected.
        if(finalNameStr.length() > 10) {
            Toasty.warning(this, "标签名称不能多于10个字符！", 0, true).show();
            return;
        }
        if(mode.equals(MODE_NEW)) {
            // The request runs on a new thread. The Handler was created with the activity on the
            // main thread, so its replies are handled there.
            new Thread() {
                @Override
                public void run() {
                    // The create request carries the business type from UserData, the group id and
                    // the cleaned name.
                    JSONObject object = new JSONObject();
                    object.put("businessType", UserData.getBusinessTypeValue(OtherTagsValueActivity.this));
                    object.put("businessTagGroupId", groupId);
                    object.put("businessTagName", finalNameStr);
                    Api.getInstance().handleCreateBusinessTag(object.toJSONString(), handler, OtherTagsValueActivity.this);
                }
            }.start();
        } else {
            new Thread() {
                @Override
                public void run() {
                    // The update request identifies the tag by valueId and carries its group id
                    // and new name.
                    JSONObject object = new JSONObject();
                    object.put("businessTagId", valueId);
                    object.put("businessTagGroupId", groupId);
                    object.put("businessTagName", finalNameStr);
                    Api.getInstance().handleUpdateBusinessTag(object.toJSONString(), handler, OtherTagsValueActivity.this);
                }
            }.start();
        }
    }

    /**
     * Handles replies for create (what 408) and update (what 500); in both, the server's JSON sits
     * under the "result" key of the message data.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 408) {
                String str = bundle.getString("result");
                ResultBean resultBean = JSONObject.parseObject(str, ResultBean.class);

                // Code 10000 takes the success branch; any other code shows the server's message
                // and keeps the screen open for another try.
                if (resultBean.getCode() == 10000) {
                    // The data-changed flag is set through Common before the screen finishes.
                    Common.setDataChangedFlag(OtherTagsValueActivity.this);
                    Toasty.success(OtherTagsValueActivity.this, "新标签添加成功！", 1, true).show();
                    OtherTagsValueActivity.this.finish();
                } else
                    Toasty.error(OtherTagsValueActivity.this, resultBean.getMessage(), 1, true).show();
            }
            // For 999 and 998 the bundle is not read; those branches only show a
            // connection-failure or timeout toast.
            if (msg.what == 500) {
                String str = bundle.getString("result");
                ResultBean resultBean = JSONObject.parseObject(str, ResultBean.class);

                if (resultBean.getCode() == 10000) {
                    Common.setDataChangedFlag(OtherTagsValueActivity.this);
                    Toasty.success(OtherTagsValueActivity.this, "标签名称更新成功！", 1, true).show();
                    OtherTagsValueActivity.this.finish();
                } else
                    Toasty.error(OtherTagsValueActivity.this, resultBean.getMessage(), 1, true).show();
            } else if (msg.what == 999) {
                Toasty.error(OtherTagsValueActivity.this, "连接失败！", 1, true).show();
            } else if (msg.what == 998) {
                Toasty.error(OtherTagsValueActivity.this, "连接超时！", 1, true).show();
            }
        }
    };
}
