/*
 * Edits one task's name and tag group. onCreate takes the task id and name from the intent, fills
 * in the name, and starts two worker-thread requests: one for the tag group options and one for
 * the task's current tag group. The Handler gets both replies on the main thread. It stores the
 * options in tagsItems for the picker and writes the current group's id and name into tvTagsId and
 * tvTags. The text of tvTagsId is the id that saveData later parses and sends. A successful update
 * reply closes the screen.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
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
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackEditActivity extends AppCompatActivity {

    private final static String TAG = "TrackEditActivity";

    private EditText etName;
    private EditText etContent;
    private TextView tvTags;
    private TextView tvTagsId;

    private LoadingDialog progressDialog;

    private int taskId;
    private String taskName;

    public static final String TASK_ID = "TaskId";
    public static final String TASK_NAME = "TaskName";

    /**
     * The picker rows. The same list object is cleared and refilled by setTagsData, and the tvTags
     * click always passes this object.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>();

    private Handler handler = new Handler() {

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {

            // Both loads share one dialog, so whichever reply comes first closes it. A save does
            // not show a new dialog.
            progressDialog.dismiss();

            Bundle data = msg.getData();

            // Any other message code only closes the dialog.
            switch (msg.what) {
                case 999:
                    Toasty.error(TrackEditActivity.this, "连接失败！", 1, true).show();
                    break;
                case 998:
                    Toasty.error(TrackEditActivity.this, "连接超时！", 1, true).show();
                    break;
                case 307:
                    // tag group options loaded
                    ListResultBean resultBeanLTGO = JSONObject.parseObject(data.getString("result"), ListResultBean.class);
                    if (resultBeanLTGO.getCode() == 10000) {
                        setTagsData(resultBeanLTGO.getResult());
                    } else {
                        Toasty.error(TrackEditActivity.this, resultBeanLTGO.getMessage(), 1, true).show();
                    }
                    break;
                case 172:
                    // task info loaded
                    ResultBean resultBeanI = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (resultBeanI.getCode() == 10000) {

                        // The id is stored as text because saveData reads it back with
                        // Integer.parseInt. The cast requires tagGroupId to be an Integer.
                        tvTagsId.setText(Integer.toString((Integer) resultBeanI.getResult().get("tagGroupId")));
                        tvTags.setText((String) resultBeanI.getResult().get("tagGroupName"));

                    } else {
                        Toasty.error(TrackEditActivity.this, resultBeanI.getMessage(), 1, true).show();
                    }
                    break;
                case 173:
                    // task updated
                    ResultBean resultBeanS = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    // On success the server's own message is shown and the screen closes; on
                    // failure the screen stays open.
                    if (resultBeanS.getCode() == 10000) {
                        Toasty.success(TrackEditActivity.this, resultBeanS.getMessage(), 0, true).show();
                        finish();
                    } else {
                        Toasty.error(TrackEditActivity.this, resultBeanS.getMessage(), 1, true).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track_edit);

        Intent intent = getIntent();
        taskId = intent.getIntExtra(TASK_ID, 0);
        taskName = intent.getStringExtra(TASK_NAME);

        initView();
        initEvent();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Clears both extras only when the screen is really closing.
        if (isFinishing()) {
            Intent intent = getIntent();
            intent.removeExtra(TASK_ID);
            intent.removeExtra(TASK_NAME);
        }

        super.onPause();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        etName = findViewById(R.id.etName);
        etContent = findViewById(R.id.etContent);
        tvTags = findViewById(R.id.tvTags);
        tvTagsId = findViewById(R.id.tvTagsId);

        tvTitle.setText(R.string.track_edit);

        etName.setText(taskName);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });

        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes tagsItems and both text views; saveData later reads the chosen id from
                // tvTagsId.
                Control.DataChoice(TrackEditActivity.this, tagsItems, tvTags, tvTagsId, "请选择线索标签组：");
            }
        });
    }

    private void loadData() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在加载");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Two separate threads, so the replies may come in either order; the handler tells them
        // apart by message code.
        new Thread() {
            @Override
            public void run() {

                Api.getInstance().handleListTagGroupOptions(handler, TrackEditActivity.this);
            }
        }.start();

        new Thread() {
            @Override
            public void run() {

                Map<String, Object> params = new HashMap<>();
                params.put("taskId", taskId);

                Api.getInstance().handleGetTaskInfo(params, handler, TrackEditActivity.this);
            }
        }.start();
    }

    private void setTagsData(List<Map<String, Object>> items) {

        // Clearing first stops a repeated load from adding the same rows twice. An empty items
        // list leaves the picker with no rows.
        tagsItems.clear();

        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> map = new HashMap<>();

            Map<String, Object> item = items.get(i);

            // Each row uses the keys ListItemImage, ListItemTitle and ListItemId, which is the row
            // shape given to Control.DataChoice.
            map.put("ListItemImage", R.mipmap.ic_tags);//图标
            map.put("ListItemTitle", item.get("tagGroupName"));//标签组的名字
            map.put("ListItemId", item.get("tagGroupId"));//标签组id

            tagsItems.add(map);
        }
    }

    private void saveData() {
        // The checks run in order: an empty name, then no group, then a name over 50 chars. The
        // first one that fails shows a warning and stops; a 51-character name is rejected and a
        // 50-character one passes. length() counts UTF-16 units.
        if (etName.getText().toString().isEmpty()) {
            Toasty.warning(this, "请输入线索名称！", 0, true).show();
            return;
        }

        if (tvTagsId.getText().toString().isEmpty()) {
            Toasty.warning(this, "请选择标签组！", 0, true).show();
            return;
        }

        if (etName.getText().toString().length() > 50) {
            Toasty.warning(this, "线索名称不能超过50个字！", 0, true).show();
            return;
        }

        new Thread() {
            @Override
            public void run() {

                JSONObject parameter = new JSONObject();
                parameter.put("taskName", etName.getText());
                // Turns the id text that the load reply or the picker wrote back into an int.
                parameter.put("tagGroupId", Integer.parseInt((String) tvTagsId.getText()));
                parameter.put("taskId", taskId);

                Api.getInstance().handleUpdateTask(parameter.toString(), handler, TrackEditActivity.this);

                // Runs right after handleUpdateTask returns, whatever code the server replies
                // with.
                Common.setDataChangedFlag(TrackEditActivity.this);
            }
        }.start();
    }
}
