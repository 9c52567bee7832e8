/*
 * Edits one contact record, identified by the integer extra under RECORD_PHONE_ID, in a form with
 * fixed name, company and memo fields plus one dynamic row per extended attribute. onCreate wires
 * the views, then loadData shows a non-cancelable dialog and asks Api on a worker thread; the
 * reply comes back through handler, which calls setUserInfo to fill the fields and build the rows.
 * saveData later reads those rows back by their view tags, validates them, and sends the edited
 * record on another worker thread. The result and resultArray fields, the dataLoaded flag and the
 * tag numbering are the state shared between loading and saving.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonInfoActivity extends AppCompatActivity {

    private static final String TAG = "PersonInfoActivity";
    /**
     * Replaced by the server payload in the 609 branch of handler; setUserInfo reads cname, memo,
     * company and variableArray from it.
     */
    private Map<String, Object> result = new HashMap<>();
    /**
     * Starts empty, so saveData sends an empty variableArray if setUserInfo never assigned it;
     * index i here matches the i used to tag row i's views.
     */
    private List<Map<String, Object>> resultArray = new ArrayList<>();
    private LoadingDialog progressDialog;
    private LinearLayout layUserInfo;
    private View layRight;
    private ImageView ivRight;
    private EditText etUserName;
    private EditText etCompany;
    private EditText etMark;
    private int phoneId;
    /**
     * Set only after the three fixed fields are filled, and saveData refuses to save until then.
     */
    private boolean dataLoaded = false;
    private TextView tvCount;
    public static final String RECORD_PHONE_ID = "PhoneId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_person_info);

        // Falls back to 0 when the launching intent has no such extra.
        phoneId = getIntent().getIntExtra(RECORD_PHONE_ID, 0);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.detail_user_info);
        etUserName = (EditText) findViewById(R.id.etUserName);
        etCompany = (EditText) findViewById(R.id.etCompany);
        etMark = (EditText) findViewById(R.id.etMark);
        tvCount = (TextView) findViewById(R.id.tvCount);
        // The right header button is hidden by default in the shared title bar layout only as far
        // as this code re-shows it; it opens the tip screen with a rotating icon.
        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
        layUserInfo = (LinearLayout) findViewById(R.id.layUserInfo);

        // Listeners are attached before the load starts, so the form is already interactive once
        // the dialog closes.
        initEvent();
        loadData();
    }


    /**
     * The dialog is dismissed at the top of handler.handleMessage, so it stays up until any reply
     * message arrives.
     */
    private void loadData() {
        LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
        loadBuilder.setTitle("正在加载");
        progressDialog = loadBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The request runs off the main thread; its outcome reaches the UI only as a message to
        // handler.
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("phoneId", phoneId);
                Api.getInstance().handleGetTaskPhoneVariables(
                        params,
                        handler,
                        PersonInfoActivity.this
                );
            }
        }.start();

    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonInfoActivity.this.finish();
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PersonInfoActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_variables);
                // The web title and address extras are added only when UserData.getShowHelp is
                // true; otherwise ShowTipActivity gets just the image.
                if (UserData.getShowHelp(PersonInfoActivity.this)) {
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "如何导入更多资料");
                    intent.putExtra("WebUrl", "https://help.example/h-nd-71.html");
                }
                PersonInfoActivity.this.startActivity(intent);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveData runs only when Common.isNotFastDoubleClick() returns true, so a
                // rejected tap does nothing.
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });

        etMark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s; an empty field clears the counter label
                // instead of showing zero, and 200 is the same limit saveData enforces.
                int len = etMark.getText().toString().length();
                if (len > 0) {
                    tvCount.setText("已输入 " + len + " 字（最多 200 字）");
                } else {
                    tvCount.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }


    /**
     * Fills the fixed fields and adds one row per variableArray entry. Any exception ends the loop
     * with an error toast, and rows already added stay on screen.
     */
    private void setUserInfo() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            String cname, memo, company;
            // Any of these keys missing makes toString throw, which skips straight to the catch
            // and leaves dataLoaded false.
            cname = result.get("cname").toString();
            memo = result.get("memo").toString();
            company = result.get("company").toString();

            etUserName.setText(cname);
            etCompany.setText(company);
            etMark.setText(memo);
            dataLoaded = true;

            // Assigned before the loop so saveData iterates the server list even when building
            // stops part way; rows never added are skipped there because their tag lookup returns
            // null.
            resultArray = (List<Map<String, Object>>) result.get("variableArray");
            for (int i = 0; i < resultArray.size(); i++) {
                final String keyName = resultArray.get(i).get("attributeName").toString();
                int attributeType = Common.parseInt(resultArray.get(i).get("attributeType").toString());
                // Defaults to not required when the entry has no isRequired key.
                boolean isRequired = false;
                if (resultArray.get(i).get("isRequired") != null)
                    isRequired = (boolean) resultArray.get(i).get("isRequired");

                View itemView;
                // Chooses between two row layouts by label length, e.g. a four-character name uses
                // ui_row_edit2 and a five-character one uses ui_row_edit1.
                if (keyName.length() > 4) {
                    itemView = inflater.inflate(R.layout.ui_row_edit1, null);
                } else {
                    itemView = inflater.inflate(R.layout.ui_row_edit2, null);
                }

                final TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
                final TextView tvHide = (TextView) itemView.findViewById(R.id.tvHide);
                final TextView tvNull = (TextView) itemView.findViewById(R.id.tvNull);
                final TextView btnValue = (TextView) itemView.findViewById(R.id.btnValue);
                final TextView btnClear = (TextView) itemView.findViewById(R.id.btnClear);
                View layValue = itemView.findViewById(R.id.layValue);
                final EditText etValue = (EditText) itemView.findViewById(R.id.etValue);

                //各控件绑定Tag值方便后续检索对应值
                itemView.setTag(1000 + i);
                // Tags are Integer objects matched by equals in findViewWithTag; for row 2 the
                // tags are item 1002, btnValue 2, etValue 102, tvHide 10002, tvName 2002 and
                // tvNull 3002, and saveData rebuilds these same numbers.
                btnValue.setTag(i);
                etValue.setTag(100 + i);
                tvHide.setTag(10000 + i);
                tvName.setTag(2000 + i);
                tvNull.setTag(3000 + i);

                tvName.setText(keyName + "：");
                // saveData treats a visible tvNull as the required flag, so this visibility is
                // what enforces required fields.
                if (isRequired) {
                    tvNull.setVisibility(View.VISIBLE);
                } else {
                    tvNull.setVisibility(View.GONE);
                }

                // Types 1 to 3 are edited inline in etValue; every other type shows the btnValue
                // picker row, and saveData picks the source by whichever of the two is visible.
                if (attributeType == 1 || attributeType == 2 || attributeType == 3) {
                    layValue.setVisibility(View.GONE);
                    etValue.setVisibility(View.VISIBLE);
                } else {
                    layValue.setVisibility(View.VISIBLE);
                    etValue.setVisibility(View.GONE);

                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnValue.setText("");
                        }
                    });

                    // Shows the clear button only while the picked value is non-empty, including
                    // right after the initial setText below.
                    btnValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (btnValue.getText().toString().length() > 0) {
                                btnClear.setVisibility(View.VISIBLE);
                            } else {
                                btnClear.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // Both widgets receive the stored value so either can be read back, whichever is
                // visible.
                btnValue.setText(resultArray.get(i).get("attributeValue").toString());
                etValue.setText(resultArray.get(i).get("attributeValue").toString());

                switch (attributeType) {
                    case 1://文本
                        etValue.setHint("请输入" + keyName);
                        etValue.setSingleLine(true);
                        break;
                    case 2://富文本
                        etValue.setMinLines(5);
                        etValue.setSingleLine(false);
                        etValue.setGravity(Gravity.START);
                        etValue.setHint("请输入" + keyName);
                        break;
                    case 3://数字
                        etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        etValue.setHint("请输入" + keyName);
                        etValue.setSingleLine(true);
                        break;
                    case 4: //下拉菜单
                        // The Boolean cast needs isMultiple present for type 4 entries; an
                        // exception here is caught at the end of the method.
                        if ((Boolean) resultArray.get(i).get("isMultiple")) {//多选
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The option list is rebuilt on every tap by finding entries
                                    // whose name plus the full-width colon matches this row's
                                    // label; if several entries share a name, their options are
                                    // merged.
                                    List<Map<String, Object>> dataList = new ArrayList<>();
                                    for (int j = 0; j < resultArray.size(); j++) {
                                        String name = resultArray.get(j).get("attributeName").toString();
                                        if (tvName.getText().toString().equals(name + "：")) {
                                            JSONArray itemArr = (JSONArray) resultArray.get(j).get("attributeValueArray");
                                            if (itemArr != null) {
                                                // Each option becomes a map with a cross icon, its
                                                // label as title and its value as id, the shape
                                                // Control.MultiChoice receives along with btnValue
                                                // as the target.
                                                for (JSONObject rst : (Iterable<JSONObject>) (Iterable) itemArr) {
                                                    Map<String, Object> map = new HashMap<>();
                                                    map.put("ListItemImage", R.mipmap.cross);
                                                    map.put("ListItemTitle", rst.get("label").toString());
                                                    map.put("ListItemId", rst.get("value").toString());
                                                    dataList.add(map);
                                                }
                                            }
                                        }
                                    }
                                    Control.MultiChoice(PersonInfoActivity.this, dataList, btnValue, "请选择" + keyName);
                                }
                            });
                        } else {//单选
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same option lookup as the multi-select branch, handed to
                                    // Control.DataChoice for a single pick.
                                    List<Map<String, Object>> dataList = new ArrayList<>();
                                    for (int j = 0; j < resultArray.size(); j++) {
                                        String name = resultArray.get(j).get("attributeName").toString();
                                        if (tvName.getText().toString().equals(name + "：")) {
                                            JSONArray itemArr = (JSONArray) resultArray.get(j).get("attributeValueArray");
                                            if (itemArr != null) {
                                                for (JSONObject rst : (Iterable<JSONObject>) (Iterable) itemArr) {
                                                    Map<String, Object> map = new HashMap<>();
                                                    map.put("ListItemImage", R.mipmap.cross);
                                                    map.put("ListItemTitle", rst.get("label").toString());
                                                    map.put("ListItemId", rst.get("value").toString());
                                                    dataList.add(map);
                                                }
                                            }
                                        }
                                    }
                                    Control.DataChoice(PersonInfoActivity.this, dataList, btnValue, "请选择" + keyName);
                                }
                            });
                        }
                        break;
                    case 5: //日期
                        // Date rows get only a picker; the chosen date is written into btnValue by
                        // Control.DateChoice.
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Control.DateChoice(PersonInfoActivity.this, btnValue, "请选择" + keyName);
                            }
                        });
                        break;
                    default:
                        break;
                }

                // Rows are appended in resultArray order, so on-screen position matches index i.
                layUserInfo.addView(itemView);
            }
        } catch (Exception ex) {
            Toasty.error(PersonInfoActivity.this, "扩展属性加载出现错误！", Toast.LENGTH_LONG, true).show();
        }
    }


    private void saveData() {
        try {
            // Blocks saving when loading failed or has not finished, since the form would not
            // reflect the server record.
            if (!dataLoaded) {
                Toasty.warning(PersonInfoActivity.this, "资料未加载完整，无法保存！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            // The limits are checked in order, so only the first exceeded field is reported.
            if (etUserName.getText().toString().length() > 50) {
                Toasty.warning(PersonInfoActivity.this, "客户名称不能超过50个字！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            if (etCompany.getText().toString().length() > 50) {
                Toasty.warning(PersonInfoActivity.this, "公司名称不能超过50个字！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            if (etMark.getText().toString().length() > 200) {
                Toasty.warning(PersonInfoActivity.this, "描述不能超过200个字！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            JSONObject params = new JSONObject();
            JSONArray detailArr = new JSONArray();
            // Walks the server entries by index and reads back the view tagged for each, as
            // numbered in setUserInfo.
            for (int i = 0; i < resultArray.size(); i++) {
                JSONObject saveObj = new JSONObject();
                String name = resultArray.get(i).get("attributeName").toString();
                View itemView = layUserInfo.findViewWithTag(1000 + i);
                if (itemView != null) {
                    TextView btnValue = (TextView) itemView.findViewWithTag(i);
                    TextView tvName = (TextView) itemView.findViewWithTag(2000 + i);
                    TextView tvNull = (TextView) itemView.findViewWithTag(3000 + i);
                    EditText etValue = (EditText) itemView.findViewWithTag(100 + i);
                    // Entries whose row label does not match are left out of variableArray rather
                    // than failing the save.
                    if (tvName.getText().toString().equals(name + "：")) {
                        String value;
                        if (etValue.getVisibility() == View.VISIBLE)
                            value = etValue.getText().toString();
                        else
                            value = btnValue.getText().toString();
                        // The first empty required row aborts the whole save with a warning naming
                        // that attribute; nothing is sent.
                        if (value.isEmpty() && tvNull.getVisibility() == View.VISIBLE) {
                            Toasty.warning(PersonInfoActivity.this,
                                    MessageFormat.format("“{0}”不允许为空！", name), Toast.LENGTH_SHORT, true).show();
                            return;
                        }
                        saveObj.put("attributeName", name);
                        saveObj.put("attributeValue", value);
                        detailArr.add(saveObj);
                    }
                }
            }

            final JSONObject finalParams = new JSONObject();
            finalParams.put("phoneId", phoneId);
            finalParams.put("cname", etUserName.getText().toString());
            finalParams.put("company", etCompany.getText().toString());
            finalParams.put("memo", etMark.getText().toString());
            finalParams.put("variableArray", detailArr);
            // Sent as a JSON string on a worker thread; the reply arrives at handler like the load
            // reply.
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleUpdateTaskPhoneVariables(
                            finalParams.toJSONString(),
                            handler,
                            PersonInfoActivity.this
                    );
                }
            }.start();
        } catch (Exception ex) {
            Toasty.error(PersonInfoActivity.this, "扩展属性赋值出现错误！", Toast.LENGTH_LONG, true).show();
        }
    }


    /**
     * Created during construction on the main thread, so its messages are handled on that looper
     * and may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismisses the loading dialog for every message type, so each reply or error path
            // ends the wait.
            progressDialog.dismiss();
            Bundle data = msg.getData();
            if (msg.what == 609) {
                ResultBean remoteBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                // Only code 10000 counts as success; any other code shows the server's own
                // message.
                if (remoteBean.getCode() == 10000) {
                    result = remoteBean.getResult();
                    setUserInfo();
                } else {
                    Toasty.error(PersonInfoActivity.this, remoteBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                Toasty.error(PersonInfoActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(PersonInfoActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(PersonInfoActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                // Closes this screen and opens login with NEW_TASK and CLEAR_TASK, which empties
                // the back stack first.
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (msg.what == 621) {
                ResultBean remoteBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (remoteBean.getCode() == 10000) {
                    // Marks data as changed through Common before finishing, so the change can be
                    // noticed after this screen closes.
                    Common.setDataChangedFlag(PersonInfoActivity.this);
                    Toasty.success(PersonInfoActivity.this, "个人信息修改成功！", Toast.LENGTH_SHORT, true).show();
                    finish();
                } else {
                    Toasty.error(PersonInfoActivity.this, "个人信息修改失败！", Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };

}
