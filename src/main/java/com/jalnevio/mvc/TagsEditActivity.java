/*
 * Edits one tag. onCreate fills the fields from the intent extras. save checks the name, shows a
 * loading dialog that cannot be cancelled, and sends the update from a background thread through
 * Api.handleUpdateTag, passing the handler. The handler closes the dialog and acts on msg.what: on
 * success it sets the data-changed flag and finishes. It shows the server message, a connection
 * failure or a timeout, or on an expired login it clears the task and opens LoginActivity. The
 * willing checkbox is shown and sent only for type 1.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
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

/**
 * 修改标签：名称、是否隐藏，外呼标签(type 1)还可设置是否为“有意向”。
 * extras：TagsId、TagsName、isHide、isWilling、type（1 外呼标签，2 客户标签）；保存成功返回 "DataChanged"="Y"。
 */
public class TagsEditActivity extends AppCompatActivity {

    /**
     * Sent as tagId; 0 when the TagsId extra is missing.
     */
    private int tagsId;
    private int type;
    private EditText etTagsName;
    private CheckBox cbHide;
    private CheckBox cbWilling;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_edit);

        Intent intent = getIntent();
        tagsId = intent.getIntExtra("TagsId", 0);
        // Defaults to 1, so the willing checkbox shows when no type extra is given.
        type = intent.getIntExtra("type", 1);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("修改标签");
        etTagsName = findViewById(R.id.etTagsName);
        etTagsName.setText(intent.getStringExtra("TagsName"));
        cbHide = findViewById(R.id.cbHide);
        cbHide.setChecked(intent.getBooleanExtra("isHide", false));
        cbWilling = findViewById(R.id.cbWilling);
        cbWilling.setChecked(intent.getBooleanExtra("isWilling", false));
        cbWilling.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // The keyboard is hidden before the double-click guard, so it closes even when a fast
            // second tap is ignored.
            Common.hideKeyboard(TagsEditActivity.this);
            if (Common.isNotFastDoubleClick()) {
                save();
            }
        });
    }

    private void save() {
        // The name is trimmed before both checks, so spaces around it neither make it count as
        // non-empty nor count toward the limit of 10. A 12-character name is rejected.
        final String name = etTagsName.getText().toString().trim();
        if (name.isEmpty()) {
            Toasty.warning(this, "请输入标签名称！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (name.length() > 10) {
            Toasty.warning(this, "标签名称不能超过10个字！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在保存...");
        progressDialog = builder.create();
        // The dialog stays until the handler gets a reply and dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                object.put("tagId", tagsId);
                object.put("tagName", name);
                // Checkbox states are read on the worker thread when the request is built. For
                // type 2, tagIsWilling is left out entirely rather than sent as false.
                object.put("tagIsHide", cbHide.isChecked());
                if (type == 1) {
                    object.put("tagIsWilling", cbWilling.isChecked());
                }
                Api.getInstance().handleUpdateTag(object.toJSONString(), handler, TagsEditActivity.this);
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before any branch, so the dialog closes for every message code, including codes
            // not handled below.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // 234 carries the server JSON in the "result" string of the bundle; code 10000 means
            // the save succeeded.
            if (msg.what == 234) {
                ResultBean res = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    Toasty.success(TagsEditActivity.this, "标签已保存！", Toast.LENGTH_SHORT, true).show();
                    // Marks the result so the screen that opened this one knows to reload.
                    Common.setDataChangedFlag(TagsEditActivity.this);
                    finish();
                } else {
                    Toasty.error(TagsEditActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                Toasty.error(TagsEditActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(TagsEditActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(TagsEditActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // cannot return to a screen from the expired session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
}
