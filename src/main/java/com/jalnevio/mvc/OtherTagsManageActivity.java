/*
 * Shows the organisation's custom tag groups with their tags, and lets the user add, rename and
 * delete both groups and tags. onCreate builds the view and listeners, then calls initData, which
 * first fetches the business type when none is stored and otherwise goes straight to
 * getBusinessTags. Every request runs on a background thread and answers through handler. On the
 * tag list reply, handler rebuilds groupList and tagsGroupList and hands them to setBusinessTags
 * to redraw. Edit screens open under request codes 608, 609 and 700; a DataChanged = Y result from
 * any of them, or a successful delete, triggers a fresh getBusinessTags.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.DialogInterface;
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
import com.jalnevio.mvc.dialog.MenuDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.LabelsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherTagsManageActivity extends AppCompatActivity {

    private static final String TAG = "OtherTagsManageActivity";

    /**
     * One map per group with keys id, name and show_index, in reply order. tagsGroupList holds
     * that group's tags at the same index, so the two lists must be cleared and filled together.
     */
    private List<Map<String, Object>> groupList = new ArrayList<>();
    private List<List<TagBean>> tagsGroupList = new ArrayList<>();

    private RefreshLayout mRefreshLayout;
    private LinearLayout layMain;
    private FloatingActionButton fabAdd;
    private TextView tvChange;

    private LoadingDialog progressDialog;
    /**
     * Ends up as the show_index of the last drawn group (three groups give 0, 1, 2, so 2) and is
     * passed as SHOW_INDEX when a new group is created. With no groups it keeps its previous
     * value.
     */
    private int lastIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_tags_manage);

        // Reset to 0 so that a group created before any list arrives is sent SHOW_INDEX 0.
        lastIndex = 0;

        initView();
        initEvent();
        // initData must run before any getBusinessTags call, because it creates the progressDialog
        // that getBusinessTags shows.
        initData();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("自定义标签设置");

        tvChange = (TextView) findViewById(R.id.tvChange);
        layMain = (LinearLayout) findViewById(R.id.layMain);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);

        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(OtherTagsManageActivity.this, BusinessTypeActivity.class);
                    // Request 700 picks the business type; onActivityResult reloads the tags when
                    // that screen reports a change.
                    startActivityForResult(intent, 700);
                }
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(OtherTagsManageActivity.this, OtherTagsGroupActivity.class);
                    intent.putExtra(OtherTagsGroupActivity.MODE, OtherTagsGroupActivity.MODE_NEW);
                    intent.putExtra(OtherTagsGroupActivity.SHOW_INDEX, lastIndex);
                    // Group create and group rename both use 608, so a single onActivityResult
                    // branch covers both.
                    startActivityForResult(intent, 608);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh reruns the whole initData path; handler calls finishRefresh on
                // every reply, failures included.
                initData();
            }
        });
    }

    private void initData() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在加载");

        // Each call builds a new non-cancelable dialog and replaces the field; handler dismisses
        // whichever dialog the field holds when a reply arrives.
        progressDialog = builder.create();
        progressDialog.setCancelable(false);

        // A stored value of 0 is treated as unset. In that case the organisation's type is fetched
        // first (reply 402) and the tag list follows from the handler; otherwise the tag list
        // (reply 610) is requested at once.
        if (UserData.getBusinessTypeValue(this) == 0) {
            progressDialog.show();

            new Thread() {
                public void run() {
                    // No tags are requested here; the handler's 402 branch calls getBusinessTags
                    // once a nonzero type is known.
                    Api.getInstance().handleGetOrganizationBusiness(handler, OtherTagsManageActivity.this);
                }
            }.start();
        } else {
            getBusinessTags();
        }
    }

    private void getBusinessTags() {
        // The header shows the stored type name, so it is updated before the request; the list
        // itself is redrawn only after reply 610.
        tvChange.setText("所属行业：" + UserData.getBusinessTypeName(this));

        progressDialog.show();

        new Thread() {
            public void run() {
                Api.getInstance().handleListBusinessTagOptions(handler, OtherTagsManageActivity.this);
            }
        }.start();
    }

    private void setBusinessTags() {
        // Stops any pull-to-refresh animation and clears the old rows, so each call redraws every
        // group from groupList and tagsGroupList.
        mRefreshLayout.finishRefresh();

        layMain.removeAllViews();

        // Any exception thrown while rows are built is caught and dropped; rows already added stay
        // on screen and the remaining groups are not drawn.
        try {
            // With an empty groupList the screen is left blank and lastIndex is not touched.
            if (groupList.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int i = 0; i < groupList.size(); i++) {
                    // One row per group. The title TextView keeps the group id as a String tag,
                    // which the menu and add button parse back with Common.parseInt when they open
                    // editors or delete.
                    View layBody = inflater.inflate(R.layout.item_other_tags_edit, null);

                    TextView tvTagTitle = (TextView) layBody.findViewById(R.id.tvTagTitle);
                    View ivAdd = layBody.findViewById(R.id.ivAdd);
                    LabelsView labels = (LabelsView) layBody.findViewById(R.id.labels);

                    tvTagTitle.setText(groupList.get(i).get("name").toString());
                    tvTagTitle.setTag(groupList.get(i).get("id").toString());
                    lastIndex = Common.parseInt(groupList.get(i).get("show_index").toString());

                    labels.setTag(i);

                    // Tags for row i come from tagsGroupList at the same index, and each label
                    // shows TagBean.getName.
                    labels.setLabels(tagsGroupList.get(i), new LabelsView.LabelTextProvider<TagBean>() {
                        @Override
                        public CharSequence getLabelText(TextView label, int position, TagBean data) {
                            return data.getName();
                        }
                    });

                    labels.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
                        @Override
                        public void onLabelClick(TextView label, Object data, int position) {
                            if (Common.isNotFastDoubleClick()) {
                                final TagBean tagBean = (TagBean) data;

                                // Menu item 0 opens OtherTagsValueActivity in ModeModify with the
                                // tag's group id, tag id and name under request 609; item 1 asks
                                // for delete confirmation through deleteValue.
                                new MenuDialog.Builder(OtherTagsManageActivity.this).setItems(new String[]{
                                            "修改标签“" + tagBean.getName() + "”",
                                            "删除标签“" + tagBean.getName() + "”"},
                                        (dialog, which) -> {
                                            if (which == 0) {
                                                Intent intent = new Intent();
                                                intent.setClass(OtherTagsManageActivity.this,
                                                        OtherTagsValueActivity.class);
                                                intent.putExtra("Mode", "ModeModify");
                                                intent.putExtra("GroupId", tagBean.getGroupId());
                                                intent.putExtra("ValueId", tagBean.getId());
                                                intent.putExtra("ValueName", tagBean.getName());
                                                startActivityForResult(intent, 609);
                                            } else if (which == 1) {
                                                deleteValue(tagBean.getId(), tagBean.getName());
                                            }
                                        })
                                        .setCancelButton(R.string.dialog_cancel, (dialog, which) -> {
                                        }).create().show();
                            }
                        }
                    });

                    tvTagTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Common.isNotFastDoubleClick()) {
                                // tvTagTitle is captured per row, so this menu acts on this row's
                                // group. Item 0 reopens OtherTagsGroupActivity in MODE_MODIFY with
                                // the group's id and current title under request 608; item 1 goes
                                // to deleteGroup.
                                new MenuDialog.Builder(OtherTagsManageActivity.this)
                                        .setItems(new String[]{
                                                        "修改标签组“" + tvTagTitle.getText().toString() + "”",
                                                        "删除标签组“" + tvTagTitle.getText().toString() + "”"},
                                                (dialog, which) -> {
                                                    if (which == 0) {
                                                        Intent intent = new Intent();
                                                        intent.setClass(OtherTagsManageActivity.this,
                                                                OtherTagsGroupActivity.class);
                                                        intent.putExtra(OtherTagsGroupActivity.MODE,
                                                                OtherTagsGroupActivity.MODE_MODIFY);
                                                        intent.putExtra(OtherTagsGroupActivity.GROUP_ID,
                                                                Common.parseInt(tvTagTitle.getTag().toString()));
                                                        intent.putExtra(OtherTagsGroupActivity.GROUP_NAME,
                                                                tvTagTitle.getText().toString());
                                                        startActivityForResult(intent, 608);
                                                    } else if (which == 1) {
                                                        deleteGroup(tvTagTitle.getTag().toString(),
                                                                tvTagTitle.getText().toString());
                                                    }
                                                })
                                        .setCancelButton(R.string.dialog_cancel, (dialog, which) -> {
                                        }).create().show();
                            }
                        }
                    });

                    ivAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Common.isNotFastDoubleClick()) {
                                // Adds a tag to this row's group through OtherTagsValueActivity in
                                // ModeNew; its result comes back as request 609.
                                Intent intent = new Intent();
                                intent.setClass(OtherTagsManageActivity.this, OtherTagsValueActivity.class);
                                intent.putExtra("Mode", "ModeNew");
                                intent.putExtra("GroupId",
                                        Common.parseInt(tvTagTitle.getTag().toString()));
                                startActivityForResult(intent, 609);
                            }
                        }
                    });

                    // Row views are tagged i + 100 while labels carry the plain index i, so row
                    // 0's view is tagged 100.
                    layBody.setTag(i + 100);
                    layMain.addView(layBody);
                }
            }
        } catch (Exception e) {
        }
    }

    private void deleteGroup(String groupId, String groupName) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        // Nothing is sent until the user confirms. The group id arrives as the title's String tag
        // and is parsed to int for the request body; the reply is handled as 406.
        builder.setMessage("请确认是否删除标签组“" + groupName + "”？\n确认后，" +
                "该标签组下所有内容均会删除\n删除后，数据将无法恢复");

        builder.setPositiveButton("确认", (dialog, which) -> {
            new Thread() {
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("businessTagGroupId", Common.parseInt(groupId));
                    Api.getInstance().handleDeleteBusinessTagGroup(jsonObject.toJSONString(), handler,
                            OtherTagsManageActivity.this);
                }
            }.start();
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void deleteValue(Integer valueId, String valueName) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        // Same confirm-then-send pattern as deleteGroup: the tag id is sent as businessTagId and
        // the reply is handled as 409.
        builder.setMessage("请确认是否删除标签“" + valueName + "”？\n删除后，数据将无法恢复");

        builder.setPositiveButton("确认", (dialog, which) -> {
            new Thread() {
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("businessTagId", valueId);
                    Api.getInstance().handleDeleteBusinessTag(jsonObject.toJSONString(), handler,
                            OtherTagsManageActivity.this);
                }
            }.start();
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All three request codes are handled the same way: when the child returns DataChanged =
        // Y, the flag is passed on through Common.setDataChangedFlag and the tag list is reloaded.
        // A null bundle skips both steps.
        Bundle bundle = Common.getIntentExtras(data);

        if (requestCode == 700) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                Common.setDataChangedFlag(this);
                getBusinessTags();
            }
        } else if (requestCode == 608) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                Common.setDataChangedFlag(this);
                getBusinessTags();
            }
        } else if (requestCode == 609) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                Common.setDataChangedFlag(this);
                getBusinessTags();
            }
        }
    }

    /**
     * Bound to the main looper because it is built while the activity is constructed. Every reply
     * first dismisses the loading dialog and ends any refresh, so a failed request leaves neither
     * running.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String jsonString;
            ResultBean result;
            ListResultBean listResult;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            mRefreshLayout.finishRefresh();

            if (msg.what == 402) {
                jsonString = bundle.getString("result");
                result = JSONObject.parseObject(jsonString, ResultBean.class);

                if (result.getCode() == 10000) {
                    // The business type arrives as an Integer in the result map. A value of 0
                    // leads to the type picker, or only to a message for role type 2, and no tags
                    // are loaded.
                    Integer businessValue = (Integer) result.getResult().get("businessType");
                    String businessName = "";

                    if (businessValue == 0) {
                        if (UserData.getRoleType(OtherTagsManageActivity.this) == 2) {
                            Common.ShowMessage(OtherTagsManageActivity.this,
                                    "需要管理员先完成信息标签的设置哦！");
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(OtherTagsManageActivity.this, BusinessTypeActivity.class);
                            startActivityForResult(intent, 700);
                        }
                    } else {
                        // Codes 1 to 8 map to display names. Any other nonzero value stores an
                        // empty name, but the value is still saved and the tags are still loaded.
                        switch (businessValue) {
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

                        // Both name and value are stored, so the next initData skips this fetch
                        // and getBusinessTags can show the name in the header.
                        UserData.setBusinessTypeName(OtherTagsManageActivity.this, businessName);
                        UserData.setBusinessTypeValue(OtherTagsManageActivity.this, businessValue);

                        getBusinessTags();
                    }
                } else {
                    Toasty.error(OtherTagsManageActivity.this, result.getMessage(), Toast.LENGTH_LONG,
                            true).show();
                }
            } else if (msg.what == 610) {
                jsonString = bundle.getString("result");
                listResult = JSONObject.parseObject(jsonString, ListResultBean.class);

                if (listResult.getCode() == 10000) {
                    // Both lists are rebuilt from scratch so their indexes stay aligned: group n
                    // in the reply becomes groupList entry n with show_index n, and its options
                    // array becomes tagsGroupList entry n.
                    groupList.clear();
                    tagsGroupList.clear();

                    int index = 0;

                    for (Map<String, Object> temp : listResult.getResult()) {

                        Map<String, Object> tempGroup = new HashMap<>();

                        tempGroup.put("id", temp.get("businessTagGroupId"));
                        tempGroup.put("name", temp.get("businessTagGroupName"));
                        tempGroup.put("show_index", index);

                        groupList.add(tempGroup);
                        index++;

                        ArrayList<TagBean> mValues = new ArrayList<>();
                        // Each option becomes a TagBean holding the name, tag id and parent group
                        // id, so a label click knows both the tag and the group it belongs to.
                        JSONArray jsonArray = (JSONArray) temp.get("options");

                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonTemp = (JSONObject) jsonArray.get(i);
                            mValues.add(new TagBean((String) jsonTemp.get("businessTagName"),
                                    (Integer) jsonTemp.get("businessTagId"),
                                    (Integer) temp.get("businessTagGroupId")));
                        }

                        tagsGroupList.add(mValues);
                    }

                    setBusinessTags();
                } else {
                    Toasty.error(OtherTagsManageActivity.this, listResult.getMessage(), Toast.LENGTH_LONG,
                            true).show();
                }
            } else if (msg.what == 406) {
                jsonString = bundle.getString("result");
                result = JSONObject.parseObject(jsonString, ResultBean.class);

                // Successful deletes of a group (406) or a tag (409) set the changed flag and
                // reload the list; failures show the server's message and leave the screen as it
                // was.
                if (result.getCode() == 10000) {
                    Toasty.success(OtherTagsManageActivity.this, "标签组删除成功！", Toast
                            .LENGTH_LONG, true).show();

                    Common.setDataChangedFlag(OtherTagsManageActivity.this);
                    getBusinessTags();
                } else {
                    Toasty.error(OtherTagsManageActivity.this, result.getMessage(), Toast.LENGTH_LONG,
                            true).show();
                }
            } else if (msg.what == 409) {
                jsonString = bundle.getString("result");
                result = JSONObject.parseObject(jsonString, ResultBean.class);

                if (result.getCode() == 10000) {
                    Toasty.success(OtherTagsManageActivity.this, "标签值删除成功！", Toast
                            .LENGTH_LONG, true).show();

                    Common.setDataChangedFlag(OtherTagsManageActivity.this);
                    getBusinessTags();
                } else {
                    Toasty.error(OtherTagsManageActivity.this, result.getMessage(), Toast.LENGTH_LONG,
                            true).show();
                }
            } else if (msg.what == 999) {
                // 999 and 998 carry no payload; the dialog and refresh were already stopped above,
                // so only a toast is needed.
                Toasty.error(OtherTagsManageActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(OtherTagsManageActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };
}
