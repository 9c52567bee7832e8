/*
 * Lets the user write a customer follow-up log and save it to the server. onCreate reads the mode,
 * customer id, call flag and optional speech text from the launching Intent, builds the views,
 * wires the listeners and picks a default log type. The user types text, which updates a live
 * counter, or pulls a phrase from ChoiceQuickActivity. On save, saveData checks the text and sends
 * a JSON request on a background thread. The Api answers through handler with message code 227,
 * 999 or 998, and only a result code of 10000 marks the data as changed and closes the screen.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.snake.TopSnackbar;

public class CustomerLogEditActivity extends AppCompatActivity {
    private static final String TAG = "CustomerLogEditActivity";

    /**
     * Allowed values of the LOG_MODE extra; the other constants are the Intent extra keys this
     * screen reads and clears.
     */
    public static final String MODE_NEW = "NewLog";
    public static final String MODE_MODIFY = "ModifyLog";
    public static final String LOG_MODE = "LogMode";
    public static final String LOG_ID = "LogId";
    public static final String CUSTOMER_ID = "CustomerId";
    public static final String FROM_CALL = "FromCall";
    public static final String SPEECH_RESULT = "SpeechResult";

    /**
     * Filled from the LOG_MODE extra; initView shows the add title only for MODE_NEW and treats
     * any other value as modify.
     */
    private String mode = "";
    private int logId;
    private int customerId;
    private boolean fromCall;
    /**
     * Sent as followupType: 1 when launched from a call, otherwise 3 at start and then 2, 3, 4 or
     * 5 as the radio choice changes.
     */
    private int logType;
    private RadioGroup rgLogType;
    private String speechResult;

    private EditText etContent;
    private TextView tvCount;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, here the main
     * thread, so results posted by the Api from worker threads update the UI safely.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 227) {
                Bundle bundle = msg.getData();
                // The response JSON arrives as the "result" string in the message bundle; any code
                // other than 10000 shows the server message and keeps the screen open so the user
                // can retry.
                ResultBean rb = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if(rb.getCode() == 10000) {
                    Toasty.success(
                            CustomerLogEditActivity.this,
                            "日志记录成功",
                            Toast.LENGTH_SHORT, true).show();
                    // The changed flag is set before finish so it is recorded whenever a save
                    // succeeds.
                    Common.setDataChangedFlag(CustomerLogEditActivity.this);
                    finish();
                } else {
                    Toasty.error(CustomerLogEditActivity.this, rb.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                // Connection failure (999) and timeout (998) only show a top snackbar; the screen
                // stays open and the text is kept.
                TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if(msg.what == 998) {
                TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_log_edit);

        Intent myIntent = getIntent();
        // Extras are read before initView because initView depends on mode and speechResult.
        mode = myIntent.getStringExtra(LOG_MODE);
        logId = myIntent.getIntExtra(LOG_ID, 0);
        customerId = myIntent.getIntExtra(CUSTOMER_ID, 0);
        fromCall = myIntent.getBooleanExtra(FROM_CALL, false);
        speechResult = myIntent.getStringExtra(SPEECH_RESULT);

        initView();
        initEvent();

        // Runs after initEvent, so a call log keeps type 1: hiding the radio group means its
        // listener can no longer change logType.
        if(fromCall) {
            logType = 1;
            rgLogType.setVisibility(View.GONE);
        } else {
            logType = 3;
        }
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);

        etContent = findViewById(R.id.etContent);
        rgLogType = findViewById(R.id.rgLogType);
        tvCount = findViewById(R.id.tvCount);

        if(mode.equals(MODE_NEW)) {
            tvTitle.setText(R.string.customer_add_log);
            // Speech text pre-fills the editor only for new logs.
            etContent.setText(speechResult);
        } else {
            tvTitle.setText(R.string.customer_modify_log);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Removes the launch extras from this Activity's own Intent only when it is finishing; a
        // plain pause keeps them.
        if(isFinishing()) {
            Intent intent = getIntent();
            intent.removeExtra(CUSTOMER_ID);
            intent.removeExtra(LOG_MODE);
            intent.removeExtra(LOG_ID);
            intent.removeExtra(FROM_CALL);
            intent.removeExtra(SPEECH_RESULT);
        }
        super.onPause();
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // Each radio id maps to a fixed type (WeChat 3, SMS 2, face 4, other 5); any other
                // id leaves logType unchanged.
                switch (checkId) {
                    case R.id.rdTypeWeChat:
                        logType = 3;
                        break;
                    case R.id.rdTypeSms:
                        logType = 2;
                        break;
                    case R.id.rdTypeFace:
                        logType = 4;
                        break;
                    case R.id.rdTypeOther:
                        logType = 5;
                        break;
                }
            }
        });

        findViewById(R.id.tvQuickList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(CustomerLogEditActivity.this, ChoiceQuickActivity.class);
                    intent.putExtra("Type", "TypeCustomer");
                    // Request code 300 is the one onActivityResult checks before applying the
                    // chosen phrase.
                    startActivityForResult(intent, 300);
                }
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

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s,int  start, int before, int count){
                // Counts the whole current text rather than the callback arguments; 12 characters
                // shows a count of 12, and empty text clears the label. Input is not capped here;
                // the 200 limit is enforced in saveData.
                int len = etContent.getText().toString().length();
                if(len > 0) {
                    tvCount.setText("已输入 " + len + " 字（最多 200 字）");
                } else {
                    tvCount.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void saveData() {
        // Empty text is rejected, but whitespace-only text passes because nothing is trimmed; text
        // of 201 characters fails the next check.
        if(etContent.getText().toString().isEmpty()) {
            Toasty.warning(CustomerLogEditActivity.this,"请输入跟进日志内容！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        if(etContent.getText().toString().length() > 200) {
            Toasty.warning(CustomerLogEditActivity.this,"日志内容不能超过200个字哦！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // The network call runs off the main thread, and its result comes back only through
        // handler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject req = new JSONObject();
                // customerId is sent under the key phoneId; it is 0 when the extra was missing.
                req.put("phoneId", customerId);
                req.put("followupContent", etContent.getText().toString());
                req.put("followupType", logType);
                Api.getInstance().handleCreateCustomerFollowup(req.toJSONString(), handler, CustomerLogEditActivity.this);
            }
        };
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 300) {
            Bundle bundle = Common.getIntentExtras(data);
            // resultCode is not checked; a phrase is applied only when extras exist and contain
            // ResultChoice.
            if(bundle != null && bundle.containsKey("ResultChoice")) {
                // Blank or whitespace-only text is replaced; otherwise the phrase is appended
                // after a full-width comma, so "A" plus "B" becomes "A，B".
                if(etContent.getText().toString().trim().isEmpty()) {
                    etContent.setText(bundle.getString("ResultChoice"));
                } else {
                    etContent.append("，" + bundle.getString("ResultChoice"));
                }
            }
        }
    }
}
