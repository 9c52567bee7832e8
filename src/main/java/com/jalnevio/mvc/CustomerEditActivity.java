/*
 * Edits one customer, either creating a new record or modifying an existing one, and in modify
 * mode also edits a server-defined list of extra attributes. onCreate reads the intent extras into
 * fields, builds the views and, when modifying, prefills the fields and calls loadData, which
 * fetches the attribute definitions on a worker thread. Every reply comes back through the single
 * handler on the main thread. A 609 reply stores the response and lets setUserInfo build one row
 * per attribute. Saving runs saveData, and a 230 success reply chains to saveVariablesData, which
 * reads the rows back by their view tags and posts them. The result and resultArray fields link
 * setUserInfo to saveVariablesData, and progressDialog links loadData to the handler.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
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
import com.jalnevio.mvc.util.snake.TopSnackbar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerEditActivity extends AppCompatActivity {

    private static final String TAG = "CustomerEditActivity";

    /**
     * These are the intent extra keys and mode values. Only MODE_MODIFY changes behaviour in this
     * class; any other mode value, including both new-customer modes, takes the create path.
     */
    public static final String EDIT_MODE = "EditMode";
    public static final String MODE_NEW_SEA = "NewCustomerSea";
    public static final String MODE_NEW_MINE = "NewCustomerMine";
    public static final String MODE_MODIFY = "ModifyCustomer";
    public static final String CUSTOMER_ID = "CustomerId";
    public static final String CUSTOMER_NAME = "CustomerName";
    public static final String CUSTOMER_PHONE = "CustomerPhone";
    public static final String CUSTOMER_COMPANY = "CustomerCompany";
    public static final String CUSTOMER_MEMO = "CustomerMemo";

    private String mode;    //新建客户(公海)/新建客户(私海)/修改客户
    private int customerId;
    private String customerName;
    private String customerPhone;
    private String customerCompany;
    private String customerMemo;

    private TextView tvTitle;

    private EditText etName; //客户姓名
    private EditText etCompany; //公司名称
    private EditText etPhone; //联系电话
    private EditText etMark; //客户描述
    private TextView tvCount;
    private LinearLayout layUserInfo;

    /**
     * result holds the response map from the 609 reply. resultArray is its variableArray list. An
     * entry's index i in resultArray is also the index used in that row's view tags, so
     * setUserInfo and saveVariablesData must see the same list.
     */
    private Map<String, Object> result = new HashMap<>();
    private List<Map<String, Object>> resultArray = new ArrayList<>();

    private View layRight;
    private ImageView ivRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_edit);

        Intent intent = getIntent();
        this.mode = intent.getStringExtra(EDIT_MODE);
        // If the extra is missing this defaults to 0, and the value is later sent as phoneId.
        this.customerId = intent.getIntExtra(CUSTOMER_ID, 0);
        this.customerName = intent.getStringExtra(CUSTOMER_NAME);
        this.customerPhone = intent.getStringExtra(CUSTOMER_PHONE);
        this.customerMemo = intent.getStringExtra(CUSTOMER_MEMO);
        this.customerCompany = intent.getStringExtra(CUSTOMER_COMPANY);

        initView();
        initEvent();

        // Only modify mode prefills the fields and loads extra attributes; otherwise just the
        // title changes.
        if (mode.equals(MODE_MODIFY)) {
            this.tvTitle.setText(R.string.customer_modify);

            this.etName.setText(this.customerName);
            this.etCompany.setText(this.customerCompany);
            this.etPhone.setText(this.customerPhone);
            this.etMark.setText(this.customerMemo);

            // This runs after initView, because the 609 reply appends rows to layUserInfo and must
            // find that view already looked up.
            loadData();

            if (UserData.getRoleType(this) == 2) {
                //角色类型为2时，无权修改电话
                this.etPhone.setEnabled(false);
            }
        } else {
            this.tvTitle.setText(R.string.customer_new);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // The extras are removed only when the activity is really closing, not when another screen
        // such as the tip activity only covers it.
        if (isFinishing()) {

            //当活动将要关闭时，清除掉Intent中的数据
            Intent intent = getIntent();
            intent.removeExtra(CUSTOMER_ID);
            intent.removeExtra(CUSTOMER_NAME);
            intent.removeExtra(CUSTOMER_PHONE);
            intent.removeExtra(CUSTOMER_COMPANY);
            intent.removeExtra(CUSTOMER_MEMO);
            intent.removeExtra(EDIT_MODE);
        }

        super.onPause();
    }



    /**
     * Only loadData sets this dialog. The handler checks it for null because save replies can
     * arrive when no dialog was ever created.
     */
    private LoadingDialog progressDialog;

    private void initView() {

        //获取控件
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.etName = (EditText) findViewById(R.id.etName);
        this.etCompany = (EditText) findViewById(R.id.etCompany);
        this.etPhone = (EditText) findViewById(R.id.etPhone);
        this.etMark = (EditText) findViewById(R.id.etMark);
        this.tvCount = (TextView) findViewById(R.id.tvCount);

        this.layRight = findViewById(R.id.layRight);
        // Shows the header's right button with a spinning tip icon; a click on it opens the tip
        // screen.
        this.layRight.setVisibility(View.VISIBLE);
        this.ivRight = (ImageView) findViewById(R.id.ivRight);
        this.ivRight.setImageResource(R.mipmap.ic_tip);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        this.ivRight.startAnimation(anim);

        View tvRight = findViewById(R.id.tvOther);
        tvRight.setVisibility(View.VISIBLE);

        this.layUserInfo = (LinearLayout) findViewById(R.id.layUserInfo);
    }

    private void initEvent() {

        findViewById(R.id.layLeft).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CustomerEditActivity.this.finish();
            }
        });

        this.layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(CustomerEditActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_variables);

                // The web help extras are added only when the user's help setting is on; otherwise
                // the tip screen gets just the image.
                if (UserData.getShowHelp(CustomerEditActivity.this)) {
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "如何导入更多资料");
                    intent.putExtra("WebUrl", "https://docs.example/h-nd-71.html");
                }

                startActivity(intent);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //保存客户信息
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });

        this.etMark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Uses the whole field's length rather than the callback's count arguments. For
                // example, typing "你好" shows "已输入 2 字（最多 200 字）", and clearing the field empties
                // the counter.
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
     * Shows a loading dialog that cannot be cancelled; the first message reaching the handler
     * dismisses it.
     */
    private void loadData() {
        //显示等待对话框
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在加载");
        this.progressDialog = builder.create();
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();

        // The network call runs off the main thread; Api reports back by sending a message to
        // handler.
        new Thread() {
            @Override
            public void run() {

                Map<String, Object> data = new HashMap<>();
                data.put("phoneId", customerId);
                Api.getInstance().handleGetTaskPhoneVariables(data,
                        handler, CustomerEditActivity.this);

            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            //等待对话框消失
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Bundle bundle = msg.getData();

            // On a 225 reply with code 10000, the server's message is shown and the screen closes;
            // other codes show the message as an error.
            if (msg.what == 225) {
                ResultBean resultBean = JSONObject.parseObject(
                        bundle.getString("result"), ResultBean.class);

                assert resultBean != null;
                if (resultBean.getCode() == 10000) {
                    // Save Data Success
                    Toasty.success(CustomerEditActivity.this,
                            resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    CustomerEditActivity.this.finish();
                } else {
                    Toasty.error(CustomerEditActivity.this, resultBean.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 230) {
                //保存成功后继续保存扩展属性
                ResultBean resultBean = JSONObject.parseObject(
                        bundle.getString("result"), ResultBean.class);

                assert resultBean != null;
                // On success the base record is kept and the extra attributes are sent next; on
                // failure nothing further is sent.
                if (resultBean.getCode() == 10000) {
                    saveVariablesData();
                } else {
                    Toasty.error(CustomerEditActivity.this, resultBean.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                //提示，网络断开，请检查网络
                TopSnackbar snackbar = TopSnackbar.make(CustomerEditActivity.this.getWindow().getDecorView(),
                        "\n网络连接失败，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (msg.what == 998) {
                //提示，网络连接超时，请检查网络
                TopSnackbar snackbar = TopSnackbar.make(CustomerEditActivity.this.getWindow().getDecorView(),
                        "\n网络连接超时，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (msg.what == 609) {
                //自定义变量加载成功后显示
                ResultBean resultBean = JSONObject.parseObject(
                        bundle.getString("result"), ResultBean.class);

                assert resultBean != null;
                if (resultBean.getCode() == 10000) {
                    // The whole response replaces result, and setUserInfo then pulls variableArray
                    // from it to build the rows.
                    result = resultBean.getResult();
                    setUserInfo();
                } else {
                    Toasty.error(CustomerEditActivity.this, resultBean.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 621) {
                ResultBean resultBean = JSONObject.parseObject(
                        bundle.getString("result"), ResultBean.class);

                assert resultBean != null;
                // On success the data-changed flag is set again and the screen closes.
                if (resultBean.getCode() == 10000) {
                    //数据保存成功
                    Common.setDataChangedFlag(CustomerEditActivity.this);
                    Toasty.success(CustomerEditActivity.this, "客户信息修改成功！",
                            Toast.LENGTH_SHORT, true).show();
                    CustomerEditActivity.this.finish();
                } else {
                    Toasty.error(CustomerEditActivity.this, "个人信息修改失败！",
                            Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };

    @SuppressLint("SetTextI18n")
    private void setUserInfo() {

        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Unchecked cast. If variableArray is missing or has another shape, the outer catch
            // ends the method quietly and no rows appear.
            this.resultArray = (List<Map<String, Object>>)this.result.get("variableArray");

            //添加配置信息
            assert resultArray != null;
            for (int i=0; i< resultArray.size(); i++) {
                // Each row has its own try. An entry missing attributeName, attributeType or
                // attributeValue throws on toString, so that row is skipped while the other rows
                // are still built; saveVariablesData later finds no row for that index and leaves
                // it out.
                try {

                String keyName = resultArray.get(i).get("attributeName").toString();
                int type = Common.parseInt(resultArray.get(i).get("attributeType").toString());
                // A missing isRequired counts as not required.
                boolean required = (resultArray.get(i).get("isRequired") != null) && (boolean)resultArray.get(i).get("isRequired");

                View layItem;
                // The title is counted in characters. For example, a 5-character name such as
                // "客户来源地" uses ui_row_edit1, while a 4-character name uses ui_row_edit2.
                if (keyName.length() > 4) {
                    //行标题超过4个字时使用另一种行布局
                    layItem = inflater.inflate(R.layout.ui_row_edit1, null);
                } else {
                    layItem = inflater.inflate(R.layout.ui_row_edit2, null);
                }

                TextView tvName = (TextView) layItem.findViewById(R.id.tvName);
                TextView tvHide = (TextView) layItem.findViewById(R.id.tvHide);
                TextView tvNull = (TextView) layItem.findViewById(R.id.tvNull);
                TextView btnValue = (TextView) layItem.findViewById(R.id.btnValue);
                TextView btnClear = (TextView) layItem.findViewById(R.id.btnClear);
                View layValue = layItem.findViewById(R.id.layValue);
                EditText etValue = (EditText) layItem.findViewById(R.id.etValue);

                // Tag scheme, where i is the entry index: row i+1000, button i, edit box i+100,
                // hidden text i+10000, title i+2000, required mark i+3000. For example, entry 2
                // gets tags 1002, 2, 102, 10002, 2002 and 3002. saveVariablesData uses the same
                // offsets to find the views.
                layItem.setTag(i + 1000);
                btnValue.setTag(i);
                etValue.setTag(i + 100);
                tvHide.setTag(i + 10000);
                tvName.setTag(i + 2000);   //行标题
                tvNull.setTag(i + 3000);   //必填标志

                tvName.setText(keyName + "：");

                if (required) {
                    tvNull.setVisibility(View.VISIBLE);
                } else {
                    tvNull.setVisibility(View.GONE);
                }

                // Types 1 to 3 are typed into the edit box; every other type shows a tappable
                // value button with a clear button.
                if ((type == 1) || (type == 2) || (type == 3)) {
                    //文本、多行文本、数值

                    layValue.setVisibility(View.GONE);
                    etValue.setVisibility(View.VISIBLE);
                } else {
                    //显示内容为按钮，隐藏编辑框
                    layValue.setVisibility(View.VISIBLE);
                    etValue.setVisibility(View.GONE);

                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the button text fires the watcher below, which then hides
                            // the clear button.
                            btnValue.setText("");
                        }
                    });

                    btnValue.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // The clear button is shown only while the button holds text, both
                            // after picking a value and after prefilling.
                            if (btnValue.getText().toString().length() > 0) {
                                btnClear.setVisibility(View.VISIBLE);
                            } else {
                                btnClear.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                //填充控件
                btnValue.setText(resultArray.get(i).get("attributeValue").toString());
                etValue.setText(resultArray.get(i).get("attributeValue").toString());

                // Types other than 1 to 5 fall through with no click listener, so their value
                // button shows the stored value but cannot be changed.
                switch (type) {
                    case 1: // 文本
                        etValue.setHint("请输入" + keyName);
                        etValue.setSingleLine(true);
                        break;
                    case 2: // 多行文本
                        etValue.setMinLines(5);
                        etValue.setSingleLine(false);
                        etValue.setGravity(Gravity.START);
                        etValue.setHint("请输入" + keyName);
                        break;
                    case 3: // 数值
                        etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        etValue.setHint("请输入" + keyName);
                        etValue.setSingleLine(true);
                        break;
                    case 4: // 下拉列表
                        // Type 4 entries must carry isMultiple. If it is missing, unboxing throws
                        // and the row's catch drops the row.
                        if ((boolean) resultArray.get(i).get("isMultiple")) {

                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    List<Map<String, Object>> list = new ArrayList<>();
                                    // The options are rebuilt on every tap by matching this row's
                                    // title text to attributeName plus "：". Each label/value pair
                                    // becomes a map with the cross icon, the label as title and
                                    // the value as id.
                                    for (int id=0; id<resultArray.size(); id++) {
                                        String temp = resultArray.get(id).get("attributeName").toString();

                                        if (tvName.getText().toString().equals(temp + "：")) {
                                            JSONArray array = (JSONArray) resultArray.get(id).get("attributeValueArray");
                                            if (array != null) {
                                                for (JSONObject item : (Iterable<JSONObject>) (Iterable) array) {
                                                    Map<String, Object> map = new HashMap<>();
                                                    map.put("ListItemImage", R.mipmap.cross);
                                                    map.put("ListItemTitle", item.get("label").toString());
                                                    map.put("ListItemId", item.get("value").toString());
                                                    list.add(map);
                                                }
                                            }
                                        }
                                    }

                                    // Multi-select chooser; it gets the option list, this row's
                                    // value button and a prompt built from the attribute name.
                                    Control.MultiChoice(CustomerEditActivity.this, list,
                                            btnValue, "请选择" + keyName);
                                }
                            });
                        } else {
                            btnValue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    List<Map<String, Object>> list = new ArrayList<>();
                                    for (int id=0; id<resultArray.size(); id++) {
                                        String temp = resultArray.get(id).get("attributeName").toString();

                                        if (tvName.getText().toString().equals(temp + "：")) {
                                            JSONArray array = (JSONArray) resultArray.get(id).get("attributeValueArray");
                                            if (array != null) {
                                                for (JSONObject item : (Iterable<JSONObject>) (Iterable) array) {
                                                    Map<String, Object> map = new HashMap<>();
                                                    map.put("ListItemImage", R.mipmap.cross);
                                                    map.put("ListItemTitle", item.get("label").toString());
                                                    map.put("ListItemId", item.get("value").toString());
                                                    list.add(map);
                                                }
                                            }
                                        }
                                    }

                                    // Single-select version of the same chooser, with the same
                                    // options and prompt.
                                    Control.DataChoice(CustomerEditActivity.this, list,
                                            btnValue, "请选择" + keyName);
                                }
                            });
                        }
                        break;
                    case 5: // 日期
                        //添加事件监听
                        btnValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Date chooser for type 5, given this row's value button and the
                                // prompt.
                                Control.DateChoice(CustomerEditActivity.this,
                                        btnValue, "请选择" + keyName);
                            }
                        });
                        break;
                }

                //添加到页面
                this.layUserInfo.addView(layItem);
                } catch (Exception ignored) {

                }
            }
        } catch (Exception ignored) {

        }
    }

    /* ① 新建或修改客户
    *  ② 保存用户扩展属性
    */
    private void saveData() {
        //新建客户(公海客户/私海客户)或修改客户信息
        String strName = etName.getText().toString();
        // Checks run in this order, and the first failure shows a warning and stops with no
        // request: phone not blank, phone valid, name at most 50 characters, company at most 50,
        // memo at most 200.
        String strCompany = etCompany.getText().toString();
        String strPhone = etPhone.getText().toString();
        final String strMark = etMark.getText().toString();

        //Judge Phone Number and company
        if (strPhone.trim().isEmpty()) {
            Toasty.warning(this, "请输入客户的电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Validation uses the trimmed phone text, but the untrimmed text is what goes into the
        // request.
        if (!Common.isPhoneNumberValid(strPhone.trim())) {
            Toasty.warning(this, "请输入正确的电话号码！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (strName.length() > 50) {
            Toasty.warning(this, "客户名称不能超过50个字！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (strCompany.length() > 50) {
            Toasty.warning(this, "公司名称不能超过50个字！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (strMark.length() > 200) {
            Toasty.warning(this, "描述不能超过200个字！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                // Values are taken from the strings checked above rather than read again from the
                // fields.
                data.put("cname", strName);
                data.put("company", strCompany);
                data.put("phoneNumber", strPhone);
                data.put("memo", strMark);

                // Only modify mode includes phoneId and calls the update API; the other modes call
                // create without an id.
                if (mode.equals(MODE_MODIFY)) {
                    data.put("phoneId", customerId);

                    Api.getInstance().handleUpdateCustomer(data.toJSONString(), handler,
                            CustomerEditActivity.this);

                } else {
                    Api.getInstance().handleCreateCustomer(data.toJSONString(), handler,
                            CustomerEditActivity.this);
                }

                //数据发生了变化
                Common.setDataChangedFlag(CustomerEditActivity.this);
            }
        }.start();
    }

    /**
     * Called only from the 230 success branch. It rebuilds the attribute list from the on-screen
     * rows and posts it together with the current name, company and memo.
     */
    private void saveVariablesData() {

        try {
            JSONObject data= new JSONObject();
            JSONArray array = new JSONArray();

            for (int i=0; i< resultArray.size(); i++) {

                JSONObject item = new JSONObject();

                String keyName = resultArray.get(i).get("attributeName").toString();
                // Rows are looked up by index through their tag; for example, entry 0 is row tag
                // 1000. Entries whose row was skipped during building return null and are left
                // out.
                View layItem = this.layUserInfo.findViewWithTag(i + 1000);

                if (layItem != null) {
                    TextView btnValue = layItem.findViewWithTag(i);
                    TextView tvName = layItem.findViewWithTag(i + 2000);
                    TextView tvNull = layItem.findViewWithTag(i + 3000);
                    EditText etValue = layItem.findViewWithTag(i + 100);

                    // Only a row whose title matches the entry's attributeName plus "：" is sent,
                    // so a row is never matched to the wrong entry.
                    if (tvName.getText().toString().equals(keyName + "：")) {

                        String attributeValue;
                        // The value comes from whichever widget setUserInfo made visible: the edit
                        // box for types 1 to 3, the button for the others.
                        if (etValue.getVisibility() == View.VISIBLE) {
                            //显示编辑框
                            attributeValue = etValue.getText().toString();
                        } else {
                            attributeValue = btnValue.getText().toString();
                        }

                        // An empty required attribute stops the whole attribute save with a
                        // warning and sends nothing, although the base customer record was already
                        // saved by then.
                        if (attributeValue.isEmpty() && tvNull.getVisibility() == View.VISIBLE) {
                            Toasty.warning(this, MessageFormat.format("“{0}”不允许为空！", keyName),
                                    Toast.LENGTH_SHORT, true).show();
                            return;
                        }

                        item.put("attributeName", keyName);
                        item.put("attributeValue", attributeValue);

                        array.add(item);
                    }
                }
            }

            // The payload repeats phoneId, name, company and memo, read fresh from the fields,
            // next to variableArray.
            final JSONObject json = new JSONObject();
            json.put("phoneId", customerId);
            json.put("cname", etName.getText().toString());
            json.put("company", etCompany.getText().toString());
            json.put("memo", etMark.getText().toString());
            json.put("variableArray", array);

            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleUpdateTaskPhoneVariables(json.toJSONString(),
                            handler, CustomerEditActivity.this);
                }
            }.start();
        } catch (Exception e) {
            // Any exception while reading the rows, such as a row missing one of its tagged views,
            // ends here without sending a request.
            Toasty.error(this, "扩展属性赋值出现错误！", Toast.LENGTH_LONG, true).show();
        }
    }
}
