/*
 * Lets the user create a tag group or rename an existing one, depending on the Mode extra it was
 * started with. onCreate reads the extras, builds the view and click listeners, then fills the
 * name field when renaming. Tapping OK checks the trimmed name and sends a create or update
 * request from a background thread. The Api call answers through the handler field, which shows
 * the outcome and, on success, records the data change and closes the screen.
 */
package com.jalnevio.mvc;

import android.content.Intent;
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
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

public class OtherTagsGroupActivity extends AppCompatActivity {

    private static final String TAG = "OtherTagsGroupActivity";
    /**
     * Extra keys shared with callers: OtherTagsManageActivity passes GROUP_ID and GROUP_NAME for a
     * rename and SHOW_INDEX for a new group.
     */
    public static final String GROUP_ID = "GroupId";
    public static final String GROUP_NAME = "GroupName";
    public static final String SHOW_INDEX = "ShowIndex";

    public static final String MODE = "Mode";
    public static final String MODE_NEW = "ModeNew";
    public static final String MODE_MODIFY = "ModeModify";

    private EditText etName;
    private String mode = "";
    private int groupId, showIndex;
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tags_group);

        Intent intent = getIntent();
        // Read before initView runs, because initView picks the title text from mode; the shown
        // callers pass either MODE_NEW or MODE_MODIFY.
        mode = intent.getStringExtra(MODE);

        initView();
        initEvent();

        // A rename prefills the field with the current name so the user edits it in place; a new
        // group instead records SHOW_INDEX, which defaults to 1 when the extra is absent.
        if (mode.equals(MODE_MODIFY)) {
            groupId = intent.getIntExtra(GROUP_ID, 0);
            groupName = intent.getStringExtra(GROUP_NAME);

            etName.setText(groupName);
        } else {
            showIndex = intent.getIntExtra(SHOW_INDEX, 1);
        }
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        etName = (EditText) findViewById(R.id.etName);

        if (mode.equals(MODE_NEW)) {
            tvTitle.setText("新建标签组");
        } else {
            tvTitle.setText("修改标签组名");
        }
    }

    private void initEvent() {
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // submit runs only when Common.isNotFastDoubleClick returns true, so a tap it
                // rejects sends no request.
                if (Common.isNotFastDoubleClick()) {
                    submit();
                }
            }
        });
    }

    private void submit() {
        // Trimmed, and final so the background threads below can capture it; "  abc  " is checked
        // and sent as "abc".
        final String finalNameStr = etName.getText().toString().trim();

        if (finalNameStr.isEmpty()) {
            Toasty.warning(this, "请输入标签组名称！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Length counts Java chars: a ten-character name passes, while an eleven-character one
        // stops here with a warning and no request.
        if (finalNameStr.length() > 10) {
            Toasty.warning(this, "标签组名称不能多于10个字符！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (mode.equals(MODE_NEW)) {
            // The create request carries the stored business type plus the name, and the rename
            // request carries groupId plus the name; both run off the main thread and answer
            // through handler.
            new Thread() {
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("businessType", UserData.getBusinessTypeValue(OtherTagsGroupActivity.this));
                    jsonObject.put("businessTagGroupName", finalNameStr);

                    Api.getInstance().handleCreateBusinessTagGroup(jsonObject.toJSONString(), handler, OtherTagsGroupActivity.this);
                }
            }.start();
        } else {
            new Thread() {
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("businessTagGroupId", groupId);
                    jsonObject.put("businessTagGroupName", finalNameStr);

                    Api.getInstance().handleUpdateBusinessTagGroup(jsonObject.toJSONString(), handler, OtherTagsGroupActivity.this);
                }
            }.start();
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so this no-argument Handler is
     * bound to the main looper and may touch toasts and call finish().
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // 407 is handled as the create reply and 405 as the rename reply. Only result code
            // 10000 counts as success; any other code shows the server's message and keeps the
            // screen open for another try.
            if (msg.what == 407) {
                String jsonString = bundle.getString("result");
                ResultBean result = JSONObject.parseObject(jsonString, ResultBean.class);

                if (result.getCode() == 10000) {
                    // Set before finish() so the change is recorded while this activity is still
                    // running.
                    Common.setDataChangedFlag(OtherTagsGroupActivity.this);

                    Toasty.success(OtherTagsGroupActivity.this, "新标签组添加成功！", Toast
                            .LENGTH_LONG, true).show();

                    finish();
                } else {
                    Toasty.error(OtherTagsGroupActivity.this, result.getMessage(), Toast.LENGTH_LONG, true)
                            .show();
                }
            }

            if (msg.what == 405) {
                String jsonString = bundle.getString("result");
                ResultBean result = JSONObject.parseObject(jsonString, ResultBean.class);

                if (result.getCode() == 10000) {
                    Common.setDataChangedFlag(OtherTagsGroupActivity.this);

                    Toasty.success(OtherTagsGroupActivity.this, "标签组名称更新成功！", Toast
                            .LENGTH_LONG, true).show();

                    finish();
                } else {
                    Toasty.error(OtherTagsGroupActivity.this, result.getMessage(), Toast.LENGTH_LONG, true)
                            .show();
                }
            } else if (msg.what == 999) {
                // 999 and 998 carry no result to parse, so only a fixed error toast is shown and
                // the screen stays open.
                Toasty.error(OtherTagsGroupActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(OtherTagsGroupActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };
}
