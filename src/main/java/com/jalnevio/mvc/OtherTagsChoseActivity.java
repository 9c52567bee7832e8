/*
 * Lets the user pick information tags, shown grouped, and returns the picks to the calling screen.
 * onCreate takes the already-selected ids and names from the intent, then initData loads data. If
 * the locally stored business type is 0, it first fetches the organisation's business type (reply
 * 402); otherwise it goes straight to the tag options (reply 610). The 402 reply either stores the
 * type and loads the tags, or sends an administrator to BusinessTypeActivity. The 610 reply fills
 * groupList and tagsGroupList index by index. setBusinessTags draws one row per group and tags its
 * views so that saveData can find them again and return the chosen ids and names with result code
 * 606.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.data.obj.TagBean;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.LabelsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信息标签选择页面
 */
public class OtherTagsChoseActivity extends AppCompatActivity {
    /**
     * 弹框
     */
    private LoadingDialog progressDialog;

    /**
     * Container that holds one inflated item_other_tags row for each tag group.
     */
    private LinearLayout layMain;

    private static final String TAG = "OtherTagsChoseActivity";

    /**
     * Intent extra keys the caller uses to pass in the current selection.
     */
    public static final String SELECTED_TAG_ID_LIST = "SelectedTagIdList";
    public static final String SELECTED_TAG_NAME_LIST = "SelectedTagNameList";

    /**
     * Bundle keys under which saveData returns the new selection.
     */
    public static final String RETURN_TAG_ID_LIST = "ReturnTagIdList";
    public static final String RETURN_TAG_NAME_LIST = "ReturnTagNameList";

    /**
     * One map per group holding only "name". Index i here matches index i in tagsGroupList.
     */
    private List<Map<String, Object>> groupList = new ArrayList<>();

    private List<List<TagBean>> tagsGroupList = new ArrayList<>();

    /**
     * The caller's extras replace these lists in onCreate. The lists are used to preselect labels,
     * then cleared and refilled as the result in saveData.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tags_chose);

        Intent intent = getIntent();
        selectedTagIdList = intent.getIntegerArrayListExtra(SELECTED_TAG_ID_LIST);
        selectedTagNameList = intent.getStringArrayListExtra(SELECTED_TAG_NAME_LIST);

        initView();
        initEvent();
        initData();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("信息标签选择");

        layMain = findViewById(R.id.layMain);

        // For role type 2 the tag configuration entry is hidden. INVISIBLE keeps the space it
        // takes in the layout.
        if (UserData.getRoleType(this) == 2) {
            findViewById(R.id.layConfig).setVisibility(View.INVISIBLE);
        }
    }

    private void initEvent() {
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtherTagsChoseActivity.this.finish();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });

        findViewById(R.id.layConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    ConfigOtherTags();
                }
            }
        });
    }

    /**
     * Opens tag management under request code 607. onActivityResult reloads the tags when it
     * reports a change.
     */
    private void ConfigOtherTags() {
        Intent intent = new Intent(this, OtherTagsManageActivity.class);
        startActivityForResult(intent, 607);
    }

    /**
     * Collects the selection from every group row in group order. For example, with two groups it
     * reads row tag 100 and then its LabelsView tag 0, followed by row tag 101 and LabelsView tag
     * 1, appending each selected TagBean's id and name.
     */
    private void saveData() {
        selectedTagIdList.clear();
        selectedTagNameList.clear();

        for (int i=0;i<groupList.size();i++) {
            // The int tags are autoboxed, and findViewWithTag compares them with equals. This
            // matches the Integer tags set in setBusinessTags.
            View lay = this.layMain.findViewWithTag(i + 100);
            LabelsView labelsView = (LabelsView) lay.findViewWithTag(i);
            List<TagBean> selectDataList = labelsView.getSelectLabelDatas();
            for (int j=0;j<selectDataList.size();j++) {
                selectedTagIdList.add(selectDataList.get(j).getId());
                selectedTagNameList.add(selectDataList.get(j).getName());
            }
        }

        Bundle bundle = new Bundle();

        bundle.putIntegerArrayList(RETURN_TAG_ID_LIST, selectedTagIdList);
        bundle.putStringArrayList(RETURN_TAG_NAME_LIST, selectedTagNameList);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The custom result code 606 is used instead of RESULT_OK, so the caller has to check for
        // 606.
        setResult(606, intent); //设置返回码

        OtherTagsChoseActivity.this.finish();
    }

    /**
     * The dialog is built once here and shown again by getBusinessTags on each reload. The handler
     * dismisses it for every message.
     */
    private void initData() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(OtherTagsChoseActivity.this);
        builder.setTitle("正在加载");

        progressDialog = builder.create();
        progressDialog.setCancelable(false);

        // A stored business type of 0 means it is not known yet, so it is fetched before any tags
        // are requested.
        if (UserData.getBusinessTypeValue(this) == 0) {
            progressDialog.show();
            new Thread() {
                public void run() {
                    Api.getInstance().handleGetOrganizationBusiness(handler, OtherTagsChoseActivity.this);
                }
            }.start();
        } else {
            getBusinessTags();
        }
    }

    private void getBusinessTags() {
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleListBusinessTagOptions(handler, OtherTagsChoseActivity.this);
            }
        }.start();
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Bundle data = msg.getData();
            if (msg.what == 402) {      //业务类型
                String val = data.getString("result");
                ResultBean result = JSONObject.parseObject(val, ResultBean.class);
                if (result.getCode() == 10000) {
                    // businessType is cast to Integer and unboxed, so it must be present in the
                    // reply. The value 0 means the organisation has not set a type.
                    int bType = (Integer) result.getResult().get("businessType");
                    if (bType == 0) { //未设置
                        // Role type 2 only gets a message. Other roles are sent to
                        // BusinessTypeActivity under request code 700, and a change there triggers
                        // getBusinessTags.
                        if (UserData.getRoleType(OtherTagsChoseActivity.this) == 2) { //普通员工
                            Common.ShowMessage(OtherTagsChoseActivity.this, "需要管理员先完成信息标签的设置哦！");
                        }
                        else {
                            Intent intent = new Intent();       //跳转到新的界面
                            intent.setClass(OtherTagsChoseActivity.this, BusinessTypeActivity.class);
                            startActivityForResult(intent, 700);
                        }
                    }
                    else {
                        String businessName = "";
                        // Codes 1 to 8 each map to a display name. Any other code leaves the name
                        // as an empty string but still stores the code.
                        switch (bType) {
                            case 1:
                                businessName = "金融";
                                break;
                            case 2:
                                businessName = "地产";
                                break;
                            case 3:
                                businessName = "装修";
                                break;
                            case 4:
                                businessName = "企业管理";
                                break;
                            case 5:
                                businessName = "电商";
                                break;
                            case 6:
                                businessName = "教育";
                                break;
                            case 7:
                                businessName = "游戏";
                                break;
                            case 8:
                                businessName = "其他";
                                break;
                        }

                        // The name and value are stored before the tags are loaded, so the next
                        // initData skips the 402 fetch.
                        UserData.setBusinessTypeName(OtherTagsChoseActivity.this, businessName);

                        UserData.setBusinessTypeValue(OtherTagsChoseActivity.this, bType);
                        getBusinessTags();
                    }
                }
                else {
                    //错误提示
                    Toasty.error(OtherTagsChoseActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
            else if (msg.what == 610) {      //查询信息标签
                String val1 = data.getString("result");
                ListResultBean result1 = JSONObject.parseObject(val1, ListResultBean.class);
                if (result1.getCode() == 10000) {
                    // Both lists are cleared together and filled in the same loop, so their
                    // indexes stay aligned for setBusinessTags and saveData.
                    groupList.clear();
                    tagsGroupList.clear();

                    List<Map<String, Object>> ls = result1.getResult();
                    for (Map<String, Object> p : ls) {
                        Map<String, Object> map1 = new HashMap<>();
                        map1.put("name", p.get("businessTagGroupName"));
                        groupList.add(map1);

                        List<TagBean> subList = new ArrayList<>();
                        // Each group's "options" is a fastjson JSONArray. Every option becomes a
                        // TagBean built from its name, its tag id and the enclosing group's id.
                        JSONArray tagList = (JSONArray) p.get("options");
                        for (int i=0;i<tagList.size();i++) {
                            JSONObject pp = (JSONObject) tagList.get(i);
                            subList.add(new TagBean((String) pp.get("businessTagName"), (Integer) pp.get("businessTagId"), (Integer) p.get("businessTagGroupId")));
                        }

                        tagsGroupList.add(subList);
                    }

                    setBusinessTags();
                }
                else {
                    //错误提示
                    Toasty.error(OtherTagsChoseActivity.this, result1.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
            else if (msg.what == 999) {     //连接失败
                Toasty.error(OtherTagsChoseActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            }
            else if (msg.what == 998) {     //连接超时
                Toasty.error(OtherTagsChoseActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };

    /**
     * Rebuilds every group row from scratch. layMain is emptied first, so a reload after
     * configuration changes does not duplicate rows.
     */
    private void setBusinessTags() {
        layMain.removeAllViews();
        try {
            if (groupList.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

                for (int i=0;i<groupList.size();i++) {
                    // Inflating with a null parent means the root's layout params from XML are not
                    // applied. The lint warning is suppressed for that reason.
                    @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.item_other_tags, null);
                    TextView tvTagTitle = view.findViewById(R.id.tvTagTitle);
                    LabelsView labelsView = view.findViewById(R.id.labels);

                    tvTagTitle.setText(groupList.get(i).get("name").toString());
                    // The LabelsView is tagged with its group index, from 0 to n−1, and the row is
                    // tagged with index + 100. While there are at most 100 groups, a row tag never
                    // equals a LabelsView tag inside layMain.
                    labelsView.setTag(i);

                    List<TagBean> itemList = tagsGroupList.get(i);
                    labelsView.setLabels(itemList, new LabelsView.LabelTextProvider<TagBean>() {
                        @Override
                        public CharSequence getLabelText(TextView label, int position, TagBean data) {
                            return data.getName();
                        }
                    });

                    // Converts selected ids into label positions. For example, with
                    // selectedTagIdList [5, 9] and a group with ids [3, 5, 7], the positions are
                    // [1].
                    List<Integer> selectedIdList = new ArrayList<>();
                    for (int j=0;j<itemList.size();j++) {
                        if (selectedTagIdList.contains(itemList.get(j).getId())) {
                            selectedIdList.add(j);
                        }
                    }

                    labelsView.setSelects(selectedIdList);

                    view.setTag(i + 100);

                    layMain.addView(view);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extras come from Common.getIntentExtras, and the branches below act only when that
        // bundle is non-null.
        Bundle bundle = Common.getIntentExtras(data);

        // Request codes 700 (business type) and 607 (tag management) are handled the same way: a
        // "DataChanged" value of "Y" reloads the tag options.
        if (requestCode == 700) { //业务类型
            if (bundle != null) {
                String dataChanged = bundle.getString("DataChanged");
                if (dataChanged.equals("Y")) { //调整成功
                    getBusinessTags();
                }
            }
        }
        else if (requestCode == 607) {
            if (bundle != null) {
                String dataChanged = bundle.getString("DataChanged");
                if (dataChanged.equals("Y")) { //调整成功
                    getBusinessTags();
                }
            }
        }
    }
}
