/*
 * Lets the user create a new SMS template or change an existing one; the Mode extra set by
 * SMSTemplateActivity decides which. In modify mode, the id, name and content arrive as string
 * extras and fill the two fields. Saving checks the lengths, calls Common.setDataChangedFlag and
 * sends JSON to the create or update API. Replies come back to handler, which closes the screen on
 * success. Two buttons insert placeholder text at the cursor, and a watcher shows the running
 * character count.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

public class SMSTemplateEditActivity extends AppCompatActivity {
    private final static String TAG = "SMSTemplateEditActivity";
    /**
     * Intent extra keys shared with SMSTemplateActivity; MODE holds MODE_NEW or MODE_MODIFY.
     */
    public static final String MODE = "Mode";
    public static final String MODE_NEW = "ModeNew"; // 新增模式
    public static final String MODE_MODIFY = "ModeModify"; // 修改模式
    public static final String TEMPLATE_ID = "TemplateId";
    public static final String TEMPLATE_NAME = "TemplateName";
    public static final String TEMPLATE_CONTENT = "TemplateContent";
    private EditText etName;
    private EditText etContent;
    private ImageView ivRight;
    private View layRight;
    private TextView tvCount;
    private String mode = "";
    /**
     * Kept as the string from the intent and converted with Integer.valueOf only when an update is
     * sent.
     */
    private String templateId;
    private String templateName;
    private String templateContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_template_edit);
        Intent intent = getIntent();
        // Read before initView, because initView picks the title from mode.
        mode = intent.getStringExtra(MODE);
        // 初始化页面
        initView();
        // 初始化事件
        initEvent();
        // The fields are filled after initEvent, so setting the content also runs the text watcher
        // and shows the count for existing content.
        if(mode.equals(MODE_MODIFY)){
            templateId = intent.getStringExtra(TEMPLATE_ID);
            templateName = intent.getStringExtra(TEMPLATE_NAME);
            templateContent = intent.getStringExtra(TEMPLATE_CONTENT);
            etContent.setText(templateContent);
            etName.setText(templateName);
        }
    }

    private void initView(){
        TextView tvTitle = findViewById(R.id.tvTitle);
        etName = findViewById(R.id.etName);
        etContent = findViewById(R.id.etContent);
        if(mode.equals(MODE_NEW)){
            tvTitle.setText(R.string.sms_mode_new);
        }else {
            tvTitle.setText(R.string.sms_mode_modify);
        }
        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotate);
        TextView tvRight = findViewById(R.id.tvOther); //将"Tip"设为可见。
        tvRight.setVisibility(View.VISIBLE);
        tvCount = findViewById(R.id.tvCount);//模版字数显示
    }

    private void initEvent(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SMSTemplateEditActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_sms_template_edit);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });
        findViewById(R.id.tvParameterName).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    // Inserts the customer-name placeholder at the cursor, so the user need not
                    // type the braces.
                    insertParameter("{客户名称}");
                }
            }
        });
        findViewById(R.id.tvParameterOther).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    insertParameter("{}");
                }
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the characters of the whole text, so an existing 120-character template
                // shows "共输入 120 字"; emptying the field clears the label.
                int wordCount = etContent.getText().toString().length();
                if(wordCount > 0){
                    tvCount.setText("共输入 " + wordCount + " 字");
                }else {
                    tvCount.setText("");
                }

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Inserts at the selection start when that position lies inside the text. At the end of the
     * text, or with no selection (-1), it appends instead, which gives the same result as
     * inserting at the end. For example, with "ab" and the cursor after "a", "{}" gives "a{}b".
     */
    private void insertParameter(String str) {
        int curPos = etContent.getSelectionStart();
        Editable edit = etContent.getEditableText();
        if (curPos >= 0 && curPos < edit.length()) {
            edit.insert(curPos, str);
        } else {
            edit.append(str);
        }
    }

    /**
     * Checks, in this order, for an empty name, a name over 50 characters, empty content and
     * content over 600 characters, and stops with a warning at the first that fails. A name of
     * exactly 50 characters passes.
     */
    private void saveData(){
        if(etName.getText().toString().isEmpty()){
            Toasty.warning(this, "请输入模板名称！", 0, true).show();
            return;
        }
        if(etName.getText().toString().length()>50){
            Toasty.warning(this, "模板名称不能多于50个字符！", 0, true).show();
            return;
        }
        if(etContent.getText().toString().isEmpty()){
            Toasty.warning(this, "请输入模板内容！", 0, true).show();
            return;
        }
        if(etContent.getText().toString().length()>600){
            Toasty.warning(this, "模板内容不能多于600个字符！", 0, true).show();
            return;
        }
        // Called before the request is sent, so it runs whatever the server later replies.
        Common.setDataChangedFlag(this);

        if(mode.equals(MODE_MODIFY)){
            JSONObject json = new JSONObject();
            // The id is sent as a number, although it arrived as a string from the list's map.
            json.put("templateId", Integer.valueOf(templateId));
            json.put("templateName", etName.getText().toString());
            json.put("template", etContent.getText().toString());
            Api.getInstance().handleUpdateSmsTemplate(json.toString(), handler, this);
        }else {
            // True exactly when the role type is 1, 4 or 5; for example, a user with role type 2
            // creates a personal template.
            boolean isPublic = !(UserData.getRoleType(this) != 1 && UserData.getRoleType(this) != 4 && UserData.getRoleType(this) != 5);
            JSONObject json = new JSONObject();
            json.put("template", etContent.getText().toString());
            json.put("templateName", etName.getText().toString());
            json.put("isPublic", isPublic);
            Api.getInstance().handleCreateSmsTemplate(json.toString(), handler, this);
        }
    }

    /**
     * Replies 213 and 217 each carry a ResultBean. On code 10000 the screen closes; otherwise it
     * stays open with the server's message so the user can retry. Connection errors only show a
     * toast and keep the input.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if(msg.what == 213){
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if(resultBean.getCode() == 10000){
                    Toasty.success(SMSTemplateEditActivity.this, resultBean.getMessage(), 0, true).show();
                    finish();
                }else {
                    Toasty.error(SMSTemplateEditActivity.this, resultBean.getMessage(), 1, true).show();
                }
            }else if(msg.what == 217){
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if(resultBean.getCode() == 10000){
                    Toasty.success(SMSTemplateEditActivity.this, resultBean.getMessage(), 0, true).show();
                    finish();
                }else {
                    Toasty.error(SMSTemplateEditActivity.this, resultBean.getMessage(), 1, true).show();
                }
            }else if(msg.what == 999){
                Toasty.error(SMSTemplateEditActivity.this, "连接失败！", 1, true).show();
            }else if(msg.what == 998){
                Toasty.error(SMSTemplateEditActivity.this, "连接超时！", 1, true).show();
            }
        }
    };
}
