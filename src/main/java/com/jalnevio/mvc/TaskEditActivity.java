/*
 * Lets a user create a new task or edit an existing one, depending on the mode extra in the
 * launching intent. onCreate reads the intent, builds the views, wires the clicks and loads tag
 * groups, and in modify mode it then fills the fields from further extras. Tag-group loads and
 * saves run on background threads through Api, which replies through the shared handler. The
 * handler closes the loading dialog and parses each JSON reply according to its message code.
 * Without a login, two placeholder tag groups fill the picker, saving only shows a demo-mode
 * notice, and logged-in users see a one-time guide over the tag selector.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskEditActivity extends AppCompatActivity {

    private static final String TAG = "TaskEditActivity";

    /**
     * Holds MODE_MODIFY or MODE_NEW from the TASK_MODE extra. A missing extra leaves it null, and
     * onCreate then stops before any view setup that compares it.
     */
    private String mode = ""; // MODIFY_TASK | NEW_TASK

    public static final String TASK_MODE = "TaskMode";
    public static final String TASK_ID = "TaskId";
    public static final String MODE_MODIFY = "MODIFY_TASK";
    public static final String MODE_NEW = "NEW_TASK";

    /**
     * Comes from the TASK_ID extra and defaults to 0. In modify mode, 0 is treated as missing
     * data, and any other value is sent as taskId in the update request.
     */
    private int taskId;
    private EditText etName;
    private EditText etContent;
    private TextView tvTags;
    /**
     * Holds the chosen tag group id as text. saveData refuses to save while it is empty and parses
     * it to an integer for the request.
     */
    private TextView tvTagsId;
    private View layRight;
    private ImageView ivRight;
    /**
     * Options for the tag group picker. Each map carries the keys ListItemImage, ListItemTitle and
     * ListItemId, and it is filled either by the demo branch of loadData or by setTagsData from a
     * server reply.
     */
    private List<Map<String,Object>> tagsItems = new ArrayList<>();

    private LoadingDialog progressDialog;

    /**
     * The handler is built when the activity is constructed, so it uses that thread's looper.
     * Messages posted by Api from worker threads are therefore handled on the thread that owns the
     * views and toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissing first means every reply, including a timeout or a connection failure,
            // clears the loading dialog.
            progressDialog.dismiss();
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 173: // create/update task
                    String contentM =bundle.getString("result");
                    ResultBean result = JSONObject.parseObject(contentM, ResultBean.class);
                    // A code of 10000 counts as success: the server message is toasted and the
                    // screen closes. Any other code shows the message as a long error and keeps
                    // the form open so the input can be changed.
                    if (result.getCode() == 10000) {
                        Toasty.success(TaskEditActivity.this,result.getMessage(),Toast.LENGTH_SHORT,true).show();
                        finish();
                    }
                    else {
                        Toasty.error(TaskEditActivity.this,result.getMessage(),Toast.LENGTH_LONG,true).show();
                    }
                    break;
                case 171: // create/update task
                    String contentX =bundle.getString("result");
                    ResultBean resultX = JSONObject.parseObject(contentX, ResultBean.class);
                    if (resultX.getCode() == 10000) {
                        Toasty.success(TaskEditActivity.this,resultX.getMessage(),Toast.LENGTH_SHORT,true).show();
                        finish();

                        //第一次增加任务,弹出提示
                        if (FirstRunUtil.getValue(TaskEditActivity.this,"FirstAddTask")) {
                           Intent intent = new Intent();
                           intent.setClass(TaskEditActivity.this, ShowTipActivity.class);
                           intent.putExtra("ImageSrcId",R.mipmap.tip_after_task_add);
                           startActivity(intent);
                           FirstRunUtil.setValue(TaskEditActivity.this,"FirstAddTask",false);
                        }
                    }
                    else {
                        Toasty.error(TaskEditActivity.this,resultX.getMessage(),Toast.LENGTH_LONG,true).show();
                    }
                    break;
                case 307: // load tag list
                    String content =bundle.getString("result");
                    ListResultBean result1 = JSONObject.parseObject(content, ListResultBean.class);
                    if (result1.getCode() == 10000) {
                        // Replaces the picker options with the groups the server returned.
                        setTagsData(result1.getResult());
                    }
                    else {
                        Toasty.error(TaskEditActivity.this,result1.getMessage(),Toast.LENGTH_LONG,true).show();
                    }
                    break;
                case 998: //超时
                    Toasty.error(TaskEditActivity.this,"连接超时！",Toast.LENGTH_LONG,true).show();
                    break;
                case 999: //连接失败
                    Toasty.error(TaskEditActivity.this,"连接失败！",Toast.LENGTH_LONG,true).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_edit);

        Intent _intent = getIntent();
        mode = _intent.getStringExtra(TASK_MODE);
        taskId  = _intent.getIntExtra(TASK_ID,0);
        // Without a mode, nothing can be set up, so the user gets the error dialog instead.
        if (mode == null) {
            noDataExit();
            return;
        }
        initView();
        initEvent();
        loadData();

        // In modify mode the fields are filled from the memo, tagsGroupId, tagsGroupName and
        // taskName extras. The taskId check runs after that, so a bad id still shows the prefilled
        // form behind the error dialog.
        if (mode.equals(MODE_MODIFY)) {
            etContent.setText(_intent.getStringExtra("memo"));
            tvTagsId.setText(_intent.getStringExtra("tagsGroupId"));
            tvTags.setText(_intent.getStringExtra("tagsGroupName"));
            etName.setText(_intent.getStringExtra("taskName"));
            if (taskId == 0) {
                noDataExit();
                return;
            }
        }

        //已登录用户显示一次新手指引
        if (UserData.getHasLogin(this))
            NewbieGuide.with(this)
                .setLabel("guide_task_create")
                .setShowCounts(1)
                .addGuidePage(GuidePage.newInstance()
                        .addHighLightWithOptions(tvTags, HighLight.Shape.RECTANGLE,null)
                        .setLayoutRes(R.layout.view_guide_task_create)
                ).show();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The id extra is removed only when the activity is really closing; an ordinary pause
        // keeps it.
        if (isFinishing()) {
            //退出时清除传入的任务id
            getIntent().removeExtra(TASK_ID);
        }
        super.onPause();
    }

    /**
     * The screen stays open behind the dialog until its single button is pressed, which then
     * dismisses the dialog and finishes the activity.
     */
    private void noDataExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        etName = (EditText)findViewById(R.id.etName);
        etContent = (EditText)findViewById(R.id.etContent);
        tvTags = (TextView)findViewById(R.id.tvTags);
        tvTagsId =(TextView)findViewById(R.id.tvTagsId);
        layRight = findViewById(R.id.layRight);
        ivRight = (ImageView)findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        // Makes the help icon rotate, drawing attention to the help entry.
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotateAnimation);
        //通过帮助开关，控制相关元素是否显示
        if (UserData.getShowHelp(this)) {
            // The help text and the help button become visible only when the help switch is on;
            // otherwise they keep the visibility set in the layout.
            findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
            layRight.setVisibility(View.VISIBLE);
        }

        if (mode.equals(MODE_NEW)) {
            tvTitle.setText(R.string.task_mode_new);
        } else {
            // In modify mode the tag selector is disabled, so the prefilled group id is what gets
            // sent in the update.
            tvTags.setEnabled(false);
            tvTitle.setText(R.string.task_mode_modify);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Common.isNotFastDoubleClick filters rapid repeated taps, so a burst of clicks starts at
        // most one save thread.
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) //防抖
                    saveData();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskEditActivity.this, WebActivity.class);
                intent.putExtra("Url", "https://help.example/h-nd-50.html");
                intent.putExtra("Title", "如何创建外呼任务？");
                // Opens the help page in WebActivity with request code 103.
                startActivityForResult(intent,103);
            }
        });
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets the current options together with both text views; tvTagsId is
                // the value that saveData later checks and parses.
                Control.DataChoice(TaskEditActivity.this,tagsItems,tvTags,tvTagsId,"请选择任务标签组：");
            }
        });
    }

    private void loadData() {

        //如果没有登录，就不能获取标签组的实际数据，只做演示用
        if (UserData.getHasLogin(this))
        {
            // The dialog cannot be cancelled by the user; it closes only when the handler receives
            // Api's reply.
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The network request runs off the main thread, and its result arrives back through
            // the handler.
            new Thread() {
                public void run() {
                    Api.getInstance().handleListTagGroupOptions(handler,TaskEditActivity.this);
                }
            }.start();
        }
        else {
            //演示用的两个标签组
            Map<String,Object> map = new HashMap<>();
            // Both placeholders use id "0". They only populate the picker, because saveData sends
            // nothing without a login.
            map.put("ListItemImage", R.mipmap.ic_tags);
            map.put("ListItemTitle","满意度标签组");
            map.put("ListItemId","0");
            tagsItems.add(map);
            map = new HashMap<>();
            map.put("ListItemImage", R.mipmap.ic_tags);
            map.put("ListItemTitle","意向度标签组");
            map.put("ListItemId","0");
            tagsItems.add(map);
        }
    }

    private void setTagsData(List<Map<String, Object>> list) {
        //装载标签组
        tagsItems.clear();

        // Each server entry is mapped to the picker keys. For example, {tagGroupName: A,
        // tagGroupId: 5} becomes title A with id 5. Because the list is cleared first, a reload
        // does not duplicate entries, and an empty result leaves the picker empty.
        for (int i = 0; i < list.size(); i++) {
            Map<String,Object> item = new HashMap<>();
            Map<String, Object> objectMap = list.get(i);
            item.put("ListItemImage", R.mipmap.ic_tags);
            item.put("ListItemTitle", objectMap.get("tagGroupName"));
            item.put("ListItemId",objectMap.get("tagGroupId"));
            tagsItems.add(item);
        }
    }

    private void saveData() {
        // The checks run in order: name empty, tag id empty, name over 50 characters, description
        // over 200 characters. The first one that fails shows a warning and stops the save; for
        // example, a 51-character name with a group chosen fails the third check.
        if (etName.getText().toString().isEmpty()) {
            Toasty.warning(this,"请输入任务名称！",Toast.LENGTH_SHORT,true).show();
            return;
        }
        if (tvTagsId.getText().toString().isEmpty()) {
            Toasty.warning(this,"请选择标签组！",Toast.LENGTH_SHORT,true).show();
            return;
        }

        //检查字符长度
        if (etName.getText().toString().length()>50) {
            Toasty.warning(this,"任务名称不能超过50个字！",Toast.LENGTH_SHORT,true).show();
            return;
        }
        if (etContent.getText().toString().length()>200) {
            Toasty.warning(this,"任务描述不能超过200个字！",Toast.LENGTH_SHORT,true).show();
            return;
        }

        if (UserData.getHasLogin(this)) {
            // The data-changed flag is set as soon as a logged-in save starts, before the reply is
            // known.
            Common.setDataChangedFlag(this);
            if (mode.equals(MODE_MODIFY)) {
                //修改
                new Thread(){
                    public void run(){
                        // The update body carries taskName, tagGroupId as an integer, memo and
                        // taskId, and its reply is handled by the shared handler.
                        JSONObject requstBean = new JSONObject();
                        requstBean.put("taskName",etName.getText().toString());
                        requstBean.put("tagGroupId", Integer.parseInt((String) tvTagsId.getText()));
                        requstBean.put("memo", etContent.getText().toString());
                        requstBean.put("taskId",taskId);
                        Api.getInstance().handleUpdateTask(requstBean.toString(),handler, TaskEditActivity.this);
                    }}.start();
            }
            else {
                //新建
                new Thread(){
                    public void run(){
                        // The create body is the same as the update body but without taskId, and
                        // the group id is converted with Common.parseInt.
                        JSONObject requstBean = new JSONObject();
                        requstBean.put("taskName",etName.getText().toString());
                        requstBean.put("tagGroupId", Common.parseInt(tvTagsId.getText().toString()));
                        requstBean.put("memo", etContent.getText().toString());
                        Api.getInstance().handleCreateTask(requstBean.toString(),handler, TaskEditActivity.this);
                    }}.start();
            }
        }
        else {
            //演示模式
            Toasty.info(this,"演示模式，无法编辑任务！",Toast.LENGTH_SHORT,true).show();
        }
    }
}
