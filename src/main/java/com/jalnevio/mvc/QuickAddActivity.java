/*
 * Records a call summary for one phone contact inside a task, showing existing values and saving
 * changes. onCreate reads the task and phone ids from the launching Intent and stops with an error
 * dialog if either is zero. Otherwise it wires the views and starts two background requests, for
 * the tag options and the existing summary, whose replies come back through the Handler and fill
 * the form. The selected-tag lists are shared state: the summary reply and the tag chooser's
 * result both replace them, and saveData sends them in a JSON body. A successful save finishes the
 * activity.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.LabelsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 客户快速记录
 * */
public class QuickAddActivity extends AppCompatActivity {
    private static final String TAG = "QuickAddActivity";

    /**
     * Extra keys for the launching Intent: read in onCreate and removed in onPause once the
     * activity is finishing.
     */
    public static final String RECORD_TASK_ID = "TaskId";
    public static final String RECORD_TASK_CLASS = "TaskClass";
    public static final String RECORD_PHONE_ID = "PhoneId";
    public static final String RECORD_PHONE_NUMBER = "PhoneNumber";
    /**
     * Hidden holder for the chosen intent tag id as text. The summary reply sets it and saveData
     * parses it, treating an empty string as id 0.
     */
    private TextView tvTagsId;

    /**
     * Chooser rows built by setTagsData. The same list instance is cleared and refilled rather
     * than replaced, and it stays empty until the tag-options reply has been handled.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<Map<String, Object>>();
    /**
     * These lists run parallel: ids and names of the extra business tags. Each is replaced
     * wholesale, never edited in place, by the summary reply or by the chooser result.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<Integer>();
    private ArrayList<String> selectedTagNameList = new ArrayList<String>();

    private EditText etName;
    private EditText etContent;
    private TextView tvCount;
    private TextView tvTags;

    private int taskId;
    private int taskClass;
    private int phoneId;
    private String phoneNumber;


    private LabelsView labelsOther;
    private View layOtherTags;

    /**
     * Created and shown by loadData and dismissed by the Handler on any incoming message.
     */
    private LoadingDialog progressDialog;

    /**
     * Built while the activity is constructed on the main thread, so replies posted from the
     * worker threads are handled on that thread, where touching views is allowed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Dismisses on every message, so with the two requests from loadData the dialog closes
            // at the first reply, whichever arrives first.
            if (progressDialog != null)
                progressDialog.dismiss();
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Reply to the summary request: with code 10000 the form is filled from the result
                // map; any other code shows the server's message.
                case 622:
                    String resultsData = bundle.getString("result");
                    ResultBean resultBean = JSONObject.parseObject(resultsData, ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Map<String, Object> data = resultBean.getResult();
                        etName.setText(data.get("cname").toString());

                        String followupContent = data.get("followupContent").toString();
                        String content = data.get("memo").toString();
                        // The editor shows the memo merged with the follow-up text by
                        // Common.mergeMarkFollowup, and saveData sends that merged text back as
                        // memo.
                        content = Common.mergeMarkFollowup(content, followupContent);
                        etContent.setText(content);
                        tvTags.setText((String) data.get("tagName"));
                        // The id is cast to int and stored as a string in tvTagsId, where saveData
                        // reads it back.
                        tvTagsId.setText(String.valueOf((int) data.get("tagId")));


                        // A non-empty array rebuilds the name list and the label views. An empty
                        // one resets the list and removes all labels, so a reload never keeps
                        // stale tags.
                        JSONArray list = (JSONArray) data.get("businessTagNameArray");
                        if (list.size() > 0) {
                            selectedTagNameList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                selectedTagNameList.add(list.get(i).toString());
                            }
                            labelsOther.setLabels(selectedTagNameList);
                        } else {
                            selectedTagNameList = new ArrayList<>();
                            labelsOther.removeAllViews();
                        }

                        JSONArray ids = (JSONArray) data.get("businessTagIdArray");
                        if (ids.size() > 0) {
                            selectedTagIdList = new ArrayList<>();
                            for (int i = 0; i < ids.size(); i++) {
                                // Each element is cast to int, so the ids must come back as
                                // integers.
                                selectedTagIdList.add((int) ids.get(i));
                            }
                        } else {
                            selectedTagIdList = new ArrayList<>();
                        }
                    } else {
                        // 其他错误
                        Toasty.error(QuickAddActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }

                    break;
                // Reply to the save request: success marks the customer list for refresh through
                // UserData, shows a toast and closes this screen.
                case 623:
                    String ResultData = bundle.getString("result");
                    ResultBean result = JSONObject.parseObject(ResultData, ResultBean.class);
                    if (result.getCode() == 10000) {
                        // 完成所有操作
                        UserData.setCustomerRefresh(QuickAddActivity.this, true);
                        Toasty.success(QuickAddActivity.this, "电话小结保存成功！", Toast.LENGTH_SHORT, true).show();
                        finish();
                    } else
                        Toasty.error(QuickAddActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
                    break;
                // Tag-options reply. This message code lives in the Handler's own space and does
                // not meet the request code 606 used in onActivityResult.
                case 606:
                    ListResultBean res = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    if (res.getCode() == 10000)
                        setTagsData(res.getResult());
                    else
                        Toasty.error(QuickAddActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                    break;
                // Connection failure and timeout give fixed toasts. Any other message code is
                // ignored apart from closing the dialog.
                case 999:
                    Toasty.error(QuickAddActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;
                case 998:
                    Toasty.error(QuickAddActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_add);

        Intent intent = getIntent();
        // Missing extras default to 0, which the check below rejects.
        taskId = intent.getIntExtra(RECORD_TASK_ID, 0);
        taskClass = intent.getIntExtra(RECORD_TASK_CLASS, 0);
        phoneId = intent.getIntExtra(RECORD_PHONE_ID, 0);
        phoneNumber = intent.getStringExtra(RECORD_PHONE_NUMBER);


        // Returning here skips initView, initEvent and loadData, so only the error dialog is
        // usable.
        if (phoneId == 0 || taskId == 0) {
            noDataExit();
            return;
        }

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
        // Extras are stripped only when the activity is really finishing, not on an ordinary
        // pause, so a paused screen keeps its ids.
        if (isFinishing()) {
            Intent intent = getIntent();
            intent.removeExtra(RECORD_PHONE_ID);
            intent.removeExtra(RECORD_PHONE_NUMBER);
            intent.removeExtra(RECORD_TASK_ID);
            intent.removeExtra(RECORD_TASK_CLASS);
        }
        super.onPause();
    }


    /**
     * Modal error dialog whose only button closes both the dialog and the activity.
     */
    private void noDataExit() {
        final MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.call_add_record);

        etName = findViewById(R.id.etName);
        etContent = findViewById(R.id.etContent);
        tvCount = findViewById(R.id.tvCount);
        tvTags = findViewById(R.id.tvTags);
        tvTagsId = findViewById(R.id.tvTagsId);

        labelsOther = findViewById(R.id.labelsOther);
        layOtherTags = findViewById(R.id.layOtherTags);


        // A phone number containing four asterisks hides the WeChat and SMS buttons. Their click
        // handlers are still attached but cannot be reached.
        if (phoneNumber.contains("****")) {
            (findViewById(R.id.btnAddWechat)).setVisibility(View.GONE);
            (findViewById(R.id.btnSendSMS)).setVisibility(View.GONE);
        }

        // The OEM flag from UserData also hides SMS and the quick-phrase list.
        if (UserData.getIsOEM(this)) {
            findViewById(R.id.btnSendSMS).setVisibility(View.GONE);
            findViewById(R.id.tvQuickList).setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ivPersonInfoEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every click handler is gated by Common.isNotFastDoubleClick, so rapid repeat
                // taps do not start a screen twice.
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(QuickAddActivity.this, PersonInfoActivity.class);
                    intent.putExtra("PhoneId", phoneId);
                    // Request code 302: when the contact editor returns any extras,
                    // onActivityResult reloads both requests.
                    startActivityForResult(intent, 302);
                }
            }
        });

        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick())
                    Control.DataChoice(QuickAddActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：", false, true, true);

            }
        });

        findViewById(R.id.tvQuickList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(QuickAddActivity.this, ChoiceQuickActivity.class);
                    intent.putExtra("Type", "TypeCall");
                    // Request code 300: the chosen phrase is merged into the content in
                    // onActivityResult.
                    startActivityForResult(intent, 300);
                }
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick())
                    saveData();
            }
        });

        findViewById(R.id.btnAddWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Common.addWeChat(QuickAddActivity.this, phoneNumber);
                }
            }
        });

        findViewById(R.id.btnSendSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(QuickAddActivity.this, SendSMSActivity.class);
                    intent.putExtra("PhoneNumber", phoneNumber);
                    // Sends the name as it currently stands in the field, including any unsaved
                    // edits.
                    intent.putExtra("Name", etName.getText().toString());
                    intent.putExtra("PhoneId", phoneId);
                    startActivity(intent);
                }
            }
        });

        layOtherTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    setOtherTags();
                }
            }
        });

        // Tapping any shown label opens the same chooser as tapping the tag area.
        labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                if (Common.isNotFastDoubleClick()) {
                    setOtherTags();
                }
            }
        });

        etContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Example: 5 characters show "已输入 5 字（最多 200 字）" and 0 clears the counter. The 200
                // limit is only enforced in saveData.
                int num = etContent.getText().toString().length();
                if (num > 0)
                    tvCount.setText("已输入 " + num + " 字（最多 200 字）");
                else
                    tvCount.setText("");
            }
        });
    }

    /**
     * Passes the current selection so the chooser starts from it; the result comes back under
     * request code 606.
     */
    private void setOtherTags() {
        Intent intent = new Intent(QuickAddActivity.this, OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    private void loadData() {
        final LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在加载");

        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Both requests run in turn on one worker thread and report to the Handler, which is the
        // only place their results touch the UI.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();

                map.put("taskId", taskId);
                Api.getInstance().handleListTagOptions(map, handler, QuickAddActivity.this);

                // The same map is reused, so the summary request carries taskId as well as
                // phoneId, while the tag request is made before phoneId is added.
                map.put("phoneId", phoneId);
                Api.getInstance().handleGetDialSummary(map, handler, QuickAddActivity.this);
            }
        };
        thread.start();
    }

    /**
     * Maps each record's tagColor, tagName and tagId onto the ListItemImage, ListItemTitle and
     * ListItemId keys given to the chooser.
     */
    private void setTagsData(List<Map<String, Object>> records) {
        tagsItems.clear();

        for (int i = 0; i < records.size(); i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("ListItemImage", records.get(i).get("tagColor"));
            listItem.put("ListItemTitle", records.get(i).get("tagName"));
            listItem.put("ListItemId", records.get(i).get("tagId"));
            tagsItems.add(listItem);
        }
    }

    private void saveData() {
        int lengthContent = etContent.getText().toString().length();
        // Length is checked before trimming, so 201 characters are rejected even if some are
        // spaces, while the memo sent below is trimmed.
        if (lengthContent > 200) {
            Toasty.warning(QuickAddActivity.this, "客户备注内容不能超过200个字哦！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        int tagId = 0;
        // An empty tvTagsId means no tag and sends 0; "7" sends 7.
        if (tvTagsId.getText().toString().length() > 0)
            tagId = Integer.valueOf(tvTagsId.getText().toString());

        JSONObject obj = new JSONObject();
        obj.put("phoneId", phoneId);
        obj.put("taskId", taskId);
        obj.put("taskClass", taskClass);
        obj.put("tagId", tagId);
        obj.put("memo", etContent.getText().toString().trim());
        // The id list is converted to an Integer array for the JSON body, and an empty selection
        // sends an empty array.
        obj.put("businessTagIdArray", selectedTagIdList.toArray(new Integer[selectedTagIdList.size()]));

        final String json = obj.toJSONString();
        // The request runs off the main thread and its reply comes back through the Handler. No
        // loading dialog is shown for the save.
        new Thread(() -> Api.getInstance().handleUpdateDialSummary(json, handler, QuickAddActivity.this)).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch checks for a null bundle before use, covering results that carry no data.
        Bundle bundle = Common.getIntentExtras(data);

        // 快速记录，合并已有
        if (requestCode == 300) {
            // An empty or blank field is replaced by the phrase; otherwise it is appended after a
            // full-width comma, so "a" plus "b" gives "a，b".
            if (bundle != null && bundle.containsKey("ResultChoice")) {
                if (etContent.getText().toString().trim().isEmpty()) {
                    etContent.setText(bundle.getString("ResultChoice"));
                } else {
                    etContent.append("，" + bundle.getString("ResultChoice"));
                }
            }
        } else if (requestCode == 606) {
            if (bundle != null && bundle.containsKey("ReturnTagIdList")) {
                // Both lists are replaced by those returned from the chooser, and the labels are
                // redrawn from the new names.
                selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
                selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");

                labelsOther.setLabels(selectedTagNameList);
            }
        } else if (requestCode == 302) {
            // Any returned bundle triggers a full reload, showing the loading dialog and
            // refetching tags and summary.
            if (bundle != null) {
                loadData();
            }
        }
    }
}
