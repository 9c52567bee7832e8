/*
 * Composes and sends a text message to one phone number, optionally built from a server-side
 * template whose {placeholders} become input rows. onCreate reads the number, phone id and name
 * extras, then getData runs two Api requests on a background thread, and their results come back
 * as Message codes to handler on the main thread. The template list fills the picker and selects
 * the first entry by writing its id into tvTemplateId, whose TextWatcher calls setData to rebuild
 * the body and parameter rows. Phone variables fill userInfoItems, which setData uses to prefill
 * rows, so the variables reply re-triggers that watcher when templates are already loaded.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendSMSActivity extends AppCompatActivity {
    private final static String TAG = "SendSMSActivity";
    public final static String PHONE_NUMBER = "PhoneNumber";
    public final static String PHONE_ID = "PhoneId";
    public final static String NAME = "Name";
    private View layRight;
    private ImageView ivRight;
    private TextView tvTemplate,tvTemplateId,tvCount;
    private EditText etContent;
    private LinearLayout layParameter;
    /**
     * Raw template maps from the server, read by the tvTemplateId watcher to find a template body
     * by its templateId.
     */
    private List<Map<String, Object>> templateList;
    /**
     * Picker rows built by setTemplateData, with ListItemImage, ListItemTitle and ListItemId keys.
     */
    private List<Map<String, Object>> templateItems=new ArrayList<>();
    /**
     * Name/value pairs from the phone variables reply, matched by name against placeholders in
     * setData.
     */
    private List<Map<String, Object>> userInfoItems=new ArrayList<>();

    private LoadingDialog progressDialog;
    private String phoneNumber,name;
    private int phoneId;

    //专用于收集系统返回的信息消息的
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both requests post here, so the first reply of either kind closes the loading
            // dialog; code 10000 means success for both result types.
            if(progressDialog!=null)
                progressDialog.dismiss();
            //在子线程的run()内部，处理完相关工作后可以给主线程发送消息，使主线程有相应的工作去做。
            Bundle bundle = msg.getData();//通过get方法将消息拿出来
            //在这儿进行ui操作,将结果显示到界面上
            if(msg.what==212){
                //短信模板列表
                String strResult = bundle.getString("result");
                ListResultBean resultBean= JSONObject.parseObject(strResult, ListResultBean.class);
                if(resultBean.getCode()== 10000){
                    templateList=resultBean.getResult();
                    setTemplateData();
                }else{
                    Toasty.error(SendSMSActivity.this,resultBean.getMessage(), Toast.LENGTH_LONG,true).show();
                }
            }else  if(msg.what==609){
                //获取任务项目变量信息
                String strResult = bundle.getString("result");
                ResultBean resultBean= JSONObject.parseObject(strResult, ResultBean.class);
                if(resultBean.getCode()== 10000){
                    Map<String, Object> content=resultBean.getResult();
                    setVariable(content);
                    // Setting the id text to its current value fires the watcher again, so setData
                    // rebuilds the rows and prefills them with the variables just stored; this
                    // matters when the template list arrived first. It is skipped when no
                    // templates are loaded yet, since the 212 reply triggers setData itself when
                    // it arrives.
                    if(templateList!=null)
                        tvTemplateId.setText(tvTemplateId.getText());
                }else {
                    Toasty.error(SendSMSActivity.this,resultBean.getMessage(), Toast.LENGTH_LONG,true).show();
                }
            }else if(msg.what==999) {
                //链接失败
                Toasty.error(SendSMSActivity.this,"连接失败！", Toast.LENGTH_LONG,true).show();
            }else if(msg.what==998) {
                //链接超时
                Toasty.error(SendSMSActivity.this,"连接超时！", Toast.LENGTH_LONG,true).show();
            }

        }
    };
    /**
     * 设置相关参数值
     * */
    private void setVariable(Map<String, Object> content) {
        // Appends one name/value map per variableArray entry without clearing, so after a reload
        // the list also holds earlier entries; in setData a later match overwrites an earlier
        // prefill.
        List<Map<String, Object>> variables=(List<Map<String, Object>>)content.get("variableArray");
        for(int i=0;i<variables.size();i++) {
            Map<String, Object> map=new HashMap<>();
            map.put("name",variables.get(i).get("attributeName"));
            map.put("value",variables.get(i).get("attributeValue"));
            userInfoItems.add(map);

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        //取出传递过来的电话号码
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra(PHONE_NUMBER);
        // phoneId falls back to 0 when the extra is absent; phoneNumber and name stay null in that
        // case.
        phoneId=intent.getIntExtra(PHONE_ID,0);
        name=intent.getStringExtra(NAME);
        initView();
        initEvent();
        getData(true);
    }
    /*
    初始化界面
     */
    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.sms_title);
        tvTemplate=(TextView) findViewById(R.id.tvTemplate);
        tvTemplateId=(TextView) findViewById(R.id.tvTemplateId);
        layParameter=(LinearLayout)findViewById(R.id.layParameter);
        etContent=(EditText) findViewById(R.id.etContent);
        tvCount=(TextView)findViewById(R.id.tvCount);

        layRight=findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight=(ImageView)findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotate);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
    }
    /*
    绑定相关事件
     */
    private void initEvent() {
        //返回事件监听
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(SendSMSActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId",R.mipmap.tip_sms_send);
                // The web help link is added only when the user's show-help setting is on;
                // otherwise ShowTipActivity gets just the image.
                if(UserData.getShowHelp(SendSMSActivity.this)){
                    intent.putExtra("Event","EventWeb");
                    intent.putExtra("WebTitle","查看详细帮助");
                    intent.putExtra("WebUrl","https://app.example/h-nd-145.html");
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    //非快速连点，才可以执行相关操作。
                    if (phoneNumber == null) {
                        // Without a number there is nowhere to send, so the click is ignored
                        // without a message.
                        return;
                    }
                    if(etContent.getText().toString().isEmpty()){
                        Toasty.warning(SendSMSActivity.this, "请输入短信内容！", Toast.LENGTH_SHORT,true).show();
                        return;
                    }
                    Common.sendSMS(SendSMSActivity.this,phoneNumber,etContent.getText().toString());
                }
            }
        });
        findViewById(R.id.btnTemplate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()) {
                    // Request code 502 makes onActivityResult reload both lists when the template
                    // manager returns.
                    if(UserData.getHasLogin(SendSMSActivity.this)) {
                        //只有登录状态才可以管理
                        Intent intent = new Intent();
                        intent.setClass(SendSMSActivity.this, SMSTemplateActivity.class);
                        startActivityForResult(intent, 502);
                    }else {
                        Toasty.info(SendSMSActivity.this, "游客模式下，无法管理短信模板！", Toast.LENGTH_SHORT,true).show();
                    }
                }
            }
        });
        tvTemplate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker gets the list and both views; a chosen template only takes effect
                // through the tvTemplateId watcher below, when that view's text changes.
                Control.DataChoice(SendSMSActivity.this, templateItems, tvTemplate, tvTemplateId, "请选择短信模板：");
            }
        });
        tvTemplateId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Looks up the template whose templateId, compared as a string, equals the new id
                // text and applies its body; an id with no match leaves the current content.
                for(int i=0;i<templateList.size();i++) {
                    Map<String, Object> map = templateList.get(i);
                    if (String.valueOf(map.get("templateId")).equals(tvTemplateId.getText().toString())) {
                        setData(map.get("template").toString());
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts characters of the whole body, so the label clears once the field is
                // empty.
                int cd=etContent.getText().toString().length();
                if(cd>0)
                    tvCount.setText("共输入 "+cd+" 字");
                else
                    tvCount.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /*
    获取相关数据
     */
    private void getData(boolean isShow){
        // The dialog cannot be cancelled by the user; it stays until handler receives the first
        // reply.
        if(isShow){
            LoadingDialog.Builder builder = new LoadingDialog.Builder(SendSMSActivity.this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);//加上这行，表示用户无法取消
            progressDialog.show();
        }

        // Both calls run one after the other on this thread, variables first; their replies reach
        // the UI only through handler.
        new Thread(){
            public void run(){
                /**
                 * 网络请求需要在后台线程中进行
                 */
                Map<String, Object> map=new HashMap<>();
                map.put("phoneId",phoneId);
                Api.getInstance().handleGetTaskPhoneVariables(map, handler, SendSMSActivity.this);
                Api.getInstance().handleListSmsTemplate(handler, SendSMSActivity.this);
            }
        }.start();

    }
    /**
     * 设置内容
     * templateDetails--模板内容
     * */
    private void setData(String templateDetails){

        // Shows the raw template first; the parameter rows below then overwrite it as they are
        // filled.
        etContent.setText(templateDetails);
        layParameter.removeAllViews();
        Map<String, String> mapSms=new HashMap<>();
        Map<String, String> mapNumber=new HashMap<>();
        //试图加载
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Lazy match, so "Hi {a}, {b}" yields a and b separately instead of one group spanning
        // from the first brace to the last.
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(templateDetails);
        int typeId=0;
        while (matcher.find()) {
            String value=matcher.group(1);//这里得到的是{}里面的内容
            // mapSms keeps the current text per placeholder name, and mapNumber keeps names by
            // index in order of appearance, so the rebuild walks them in template order; a
            // repeated name gets two rows sharing one mapSms entry.
            mapSms.put(value,"");
            mapNumber.put(String.valueOf(typeId),value);
            typeId++;
            //创建视图
            View layType = layoutInflater.inflate(R.layout.ui_row_parameter, null);
            TextView tvName = layType.findViewById(R.id.tvTitle);
            EditText etValue = layType.findViewById(R.id.etValue);
            tvName.setText(value+"：");
            etValue.setHint("请输入"+value);
            // The listener is attached before the prefill below, so a prefilled value already
            // flows into the body.
            etValue.addTextChangedListener(new TextWatcher() {//添加文本监听器
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    //文字改变时
                    //首先保存当前项的内容
                    mapSms.put(value,etValue.getText().toString());
                    //然后按顺序显示内容
                    String content=templateDetails;
                    // Rebuilds from the original template each time, so manual edits to the body
                    // are replaced when a parameter changes. Only non-empty values replace every
                    // {name} occurrence, and empty ones keep their braces: "Hi {a}, due {b}" with
                    // a = X and b empty gives "Hi X, due {b}". During setup mapNumber holds only
                    // the placeholders found so far.
                    for(int j=0;j<mapNumber.size();j++){
                        String typeItem=mapNumber.get(String.valueOf(j));
                        if(!mapSms.get(typeItem).isEmpty()){
                            content=content.replace("{"+typeItem+"}",mapSms.get(typeItem));
                        }
                    }
                    etContent.setText(content);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // The customer-name placeholder is filled from the NAME extra; any other name is
            // filled from a matching phone variable with a non-null value, the last match winning.
            if(value.equals("客户名称")){
                etValue.setText(name);
            }else {
                //非客户名称，自动赋值，
                if(userInfoItems.size()>0){
                    for(int j=0;j<userInfoItems.size();j++){
                        if(userInfoItems.get(j).get("name").equals(value)){
                            if(userInfoItems.get(j).get("value")!=null){
                                etValue.setText(userInfoItems.get(j).get("value").toString());
                            }
                        }
                    }
                }
            }
            layParameter.addView(layType);
        }
    }
    /*
    设置模板列表数据
     */
     private void  setTemplateData(){
         // Cleared first so a reload after the template manager does not duplicate picker rows.
         templateItems.clear();
         for(int i = 0; i<this.templateList.size(); i++) {
             HashMap<String, Object> map = new HashMap<String, Object> ();
             Map<String, Object> mapContent=templateList.get(i);
             // isPublic picks the public or personal icon for the row.
             Boolean isPublic=(Boolean) mapContent.get("isPublic");
             if(isPublic) {
                 map.put("ListItemImage", R.mipmap.ic_template_public);
             }else {
                 map.put("ListItemImage", R.mipmap.ic_template_mine);
             }
             map.put("ListItemTitle", mapContent.get("templateName"));
             map.put("ListItemId", mapContent.get("templateId"));
             templateItems.add(map);
             // The first template is preselected; writing its id fires the tvTemplateId watcher,
             // which builds the body and parameter rows.
             if(i==0){
                 tvTemplate.setText(mapContent.get("templateName").toString());
                 tvTemplateId.setText(mapContent.get("templateId").toString());
             }
         }
     }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads after the template manager closes, whatever its result code.
        if (requestCode == 502) {
            //重新刷新模板数据
            getData(true);
        }
    }
}
