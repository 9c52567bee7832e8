/*
 * Shows a paged, filterable list of customers from the 客户公海 list and lets the user add, export,
 * receive, delete and assign them. initView builds the list and a side search popup, initData
 * starts the tag, seat and first-page requests, and initEvent wires the controls. Each network
 * call runs on a new thread and reports back through a Handler, which appends rows to dataList and
 * calls setupListView to bring the refresh layout, empty state and count text back in line. The
 * inner adapter works on the same dataList and seatAllItems objects, removes rows locally before
 * sending its own requests, and reports their outcome through its own Handler.
 */
package com.jalnevio.mvc.ui.customer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.CustomerDetailActivity;
import com.jalnevio.mvc.CustomerEditActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.OtherTagsChoseActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.adapter.CommonChoiceListViewAdapter;
import com.jalnevio.mvc.dialog.CustomDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Excel2007Utils;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;
import com.jalnevio.mvc.widget.LabelsView;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户列表
 */
public class CustomerSeaFragment extends BaseLazyFragment {
    private static final String TAG = "CustomerSeaFragment";

    /**
     * Rows of the current query, appended page by page by the handler. The adapter holds this same
     * list object, so clearing or removing entries here changes what the list shows and what
     * export writes.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Seat choices for the assign dialog, requested only for role types 1, 4 and 5. The adapter
     * shares this list object, so rows bound before the seat reply arrives still see the later
     * entries.
     */
    private List<Map<String, Object>> seatAllItems = new ArrayList<>(); //座席
    /**
     * Visible customer tags in the ListItemTitle/ListItemId shape passed to Control.DataChoice;
     * setTagsData rebuilds it and leaves out hidden tags.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>(); //标签数据
    /**
     * Set by both onAttach overloads and cleared in onDetach; every dialog, toast and request in
     * this class takes its context from here.
     */
    private Context mCtx;
    /**
     * Holds the six stage boxes in stage order. dataFromAPI sends each checked box's index in this
     * list as a visit-progress value, so the add order in initView defines that mapping.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>() {
    };

    private RecyclerView recyclerView;
    private View layNoData, layLoading;

    private RefreshLayout mRefreshLayout;
    private SimpleItemRecyclerViewAdapter adapter;

    private TextView tvRecordCount, tvFilter, tvTags, tvTagsId;
    private LabelsView labelsOther;
    private PopupWindow searchWindow;
    private FloatingActionButton fabAdd;
    private View tvExcel, ivSearchTip;
    private View tvReset, tvSearch, layOtherTags;
    private CheckBox checkBoxStage0, checkBoxStage1, checkBoxStage2, checkBoxStage3, checkBoxStage4, checkBoxStage5;
    private EditText etCustomerName, etCustomerNumber;
    /**
     * Ids and names of the extra business tags picked in OtherTagsChoseActivity. onActivityResult
     * replaces both lists together and reset clears both, so their entries stay paired; the ids go
     * out as businessTagId.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();
    /**
     * Cached in initData; the adapter reads it to decide whether phone numbers are masked.
     */
    private int roleType;
    /**
     * Row count reported by the server for the current query; setupListView compares it with
     * dataList's size to decide whether more pages remain.
     */
    private int total = 0;
    /**
     * 1-based page number sent with each request. Load-more increments it before asking, and a
     * failed reply steps it back, so the next load-more asks for the same page again.
     */
    private int page = 1;

    public CustomerSeaFragment() {
        // Required empty public constructor
    }

    /**
     * Both attach overloads store the context, so mCtx is set whichever one the framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }

    public static CustomerSeaFragment newInstance() {
        return new CustomerSeaFragment();
    }

    /**
     * Looks up the list, the status views and the popup controls and builds the adapter. initData
     * and initEvent read these fields, so this must have run before them.
     */
    protected void initView(View rootView) {
        super.initView(rootView);
        recyclerView = rootView.findViewById(R.id.customer_item_list);
        layNoData = rootView.findViewById(R.id.layNoData);
        layLoading = rootView.findViewById(R.id.layLoading);
        mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        tvRecordCount = rootView.findViewById(R.id.tvRecordCount);
        tvFilter = rootView.findViewById(R.id.tvFilter);
        ivSearchTip = rootView.findViewById(R.id.ivSearchTip);
        // Keeps up to 20 off-screen rows bound so scrolling back rebinds fewer rows.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mCtx, RecyclerView.VERTICAL, false));
        // The adapter gets tvRecordCount so it can mark the count stale after it removes a row
        // locally.
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList, seatAllItems, tvRecordCount);
        recyclerView.setAdapter(adapter);
        tvExcel = rootView.findViewById(R.id.tvExcel);
        fabAdd = rootView.findViewById(R.id.fabAdd);
        // Role types 2 and 3 get no add button; these are also the only roles that see the receive
        // button in the adapter.
        if ((UserData.getRoleType(mCtx) == 2) || (UserData.getRoleType(mCtx) == 3)) {
            fabAdd.setVisibility(View.GONE);
        }

        LayoutInflater layoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_customer_search, null);

        // A full-height panel as wide as its content. Focusable with the input method needed lets
        // the name and number fields take the keyboard, and resize mode keeps them above it.
        searchWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        searchWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        searchWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        searchWindow.setFocusable(true);
        // Runs on every dismiss, whether from an outside tap, a search or the filter toggle, and
        // undoes the dimming that showSearchWindow applies with setGray.
        searchWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Common.setNormal(Common.getActivityByContext(mCtx));
            }
        });

        tvReset = popupView.findViewById(R.id.tvReset);
        tvSearch = popupView.findViewById(R.id.tvSearch);
        checkBoxStage0 = popupView.findViewById(R.id.checkBoxStage0);
        checkBoxStage1 = popupView.findViewById(R.id.checkBoxStage1);
        checkBoxStage2 = popupView.findViewById(R.id.checkBoxStage2);
        checkBoxStage3 = popupView.findViewById(R.id.checkBoxStage3);
        checkBoxStage4 = popupView.findViewById(R.id.checkBoxStage4);
        checkBoxStage5 = popupView.findViewById(R.id.checkBoxStage5);
        tvTags = popupView.findViewById(R.id.tvTags);
        tvTagsId = popupView.findViewById(R.id.tvTagsId);
        labelsOther = popupView.findViewById(R.id.labelsOther);
        layOtherTags = popupView.findViewById(R.id.layOtherTags);
        etCustomerNumber = popupView.findViewById(R.id.etCustomerNumber);
        etCustomerName = popupView.findViewById(R.id.etCustomerName);
        popupView.findViewById(R.id.laySeat).setVisibility(View.GONE); // 隐藏座席选择
        // The divider is hidden along with the seat row so no stray line is left.
        popupView.findViewById(R.id.lineSeat).setVisibility(View.GONE);
        // Index order here is the stage value: box 0 is stage 0 up to box 5 as stage 5.
        checkBoxes.add(checkBoxStage0);
        checkBoxes.add(checkBoxStage1);
        checkBoxes.add(checkBoxStage2);
        checkBoxes.add(checkBoxStage3);
        checkBoxes.add(checkBoxStage4);
        checkBoxes.add(checkBoxStage5);
    }

    /**
     * The tag, seat and first-page requests run on separate threads, so their replies may reach
     * the handler in any order. The first page is loaded with a progress dialog.
     */
    protected void initData() {
        super.initData();
        roleType = UserData.getRoleType(mCtx);
        loadCustomerTags();

        if (UserData.getRoleType(mCtx) == 1 || UserData.getRoleType(mCtx) == 4 || UserData.getRoleType(mCtx) == 5) { // 需要座席列表
            loadSeat();
        }
        loadData(true);
    }

    // 加载非系统标签
    private void loadCustomerTags() {
        // Asks only for non-default customer tags; the reply is handled by handler, which fills
        // tagsItems through setTagsData.
        new Thread() {
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("isDefault", false);
                param.put("isCustomer", true); // 客户标签
                Api.getInstance().handleListTag(param, handler, mCtx);
            }
        }.start();
    }

    private void loadSeat() {
        // The reply comes back through handler and fills seatAllItems through setAllSeatData.
        new Thread() {
            public void run() {
                Api.getInstance().handleListSeatOptions(handler, mCtx);
            }
        }.start();
    }

    /**
     * Wires the filter panel, add button, pull-to-refresh, load-more, export and tag pickers; it
     * uses views found in initView.
     */
    protected void initEvent() {
        super.initEvent();
        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchWindow();
            }
        });
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    doSearch();
                }
            }
        });
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the default filter: no customer tag, stages 0 to 4 checked and 5
                // unchecked, no extra tags, empty name and number. It changes only the panel; the
                // list reloads when search is pressed, and doSearch treats exactly this state as
                // unfiltered.
                tvTags.setText("全部");
                tvTagsId.setText("");
                checkBoxStage0.setChecked(true);
                checkBoxStage1.setChecked(true);
                checkBoxStage2.setChecked(true);
                checkBoxStage3.setChecked(true);
                checkBoxStage4.setChecked(true);
                checkBoxStage5.setChecked(false); // 默认不勾选
                selectedTagIdList.clear();
                selectedTagNameList.clear();
                labelsOther.removeAllViews();
                etCustomerName.setText("");
                etCustomerNumber.setText("");
            }
        });
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Adding is allowed only when Common.checkExpire passes; the editor returns
                    // under request code 407, and onActivityResult reloads the list when it
                    // reports DataChanged as Y.
                    if (Common.checkExpire(mCtx)) {
                        addCustomer();
                    }
                }
            }
        });
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A refresh requested while the list is still scrolling is refused and the header
                // is closed at once, so no query starts mid-scroll.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) { // 滚动中不刷新
                    Toasty.info(mCtx, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();
                } else {
                    // false skips the blocking progress dialog because the pull header already
                    // shows progress.
                    loadData(false);
                }
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                // Asks for the next page without clearing dataList, so the handler appends to the
                // rows already shown; on failure the handler steps page back.
                page++;
                getRecordData();
            }
        });

        // 导出数据按钮
        tvExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    exportExcel();
                }
            }
        });

        // 选择客户标签
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Offers the entries of tagsItems, so nothing is listed until the tag reply
                    // has arrived. tvTagsId is what dataFromAPI reads as the tag filter, and an
                    // empty value there means no tag filter.
                    Control.DataChoice(mCtx, tagsItems, tvTags, tvTagsId, "请选择客户标签：");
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

        // Tapping any shown label reopens the picker with the current selection instead of
        // removing that one label.
        labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                if (Common.isNotFastDoubleClick()) {
                    setOtherTags();
                }
            }
        });
    }

    /**
     * Passes the current selection so the picker opens with it; the answer comes back under
     * request code 606 and replaces both lists in onActivityResult.
     */
    private void setOtherTags() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    /**
     * Export needs MANAGE_EXTERNAL_STORAGE; without it the user first sees an explanation dialog
     * instead of a bare system prompt.
     */
    private void exportExcel() {
        if (XXPermissions.isGranted(mCtx, Permission.MANAGE_EXTERNAL_STORAGE)) { // 判断是否有权限
            exportExcelFile();
        } else { // 没有权限，提示开通权限
            perCheckGrant();
        }
    }

    private void perCheckGrant() {
        // 提示开启存储访问权限
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A stored Never, written by getPermission after a permanent denial, sends the
                // user to MyPermission under request code 702 instead of asking again; any other
                // stored value asks again through getPermission.
                if (PermissionCheck.getValue(mCtx, "Storage").equals("Never")) { // 已永久拒绝
                    Intent intent = new Intent(mCtx, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    getPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void getPermission() {
        // Export starts only when every requested permission was granted. A denial records Never
        // or False under the Storage key, which perCheckGrant reads on the next attempt, and then
        // explains that export is unavailable.
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            exportExcelFile();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            PermissionCheck.setValue(mCtx, "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(mCtx, "Storage", "False");
                        }
                        noPermissionExit();
                    }
                });
    }

    /**
     * Shown after any denial; closing it only dismisses the dialog, and export is not retried.
     */
    private void noPermissionExit() {
        // 提示不给开权限，无法使用该功能
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * After confirmation, writes dataList to a workbook named 客户公海 followed by today's date in
     * yyyyMMdd form. Only the rows loaded so far are exported, not all total rows, and the export
     * runs inside the click between showing and hiding the progress dialog.
     */
    private void exportExcelFile() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("是否确认导出当前列表显示的客户数据？");
        builder.setShowClose(false);
        builder.setPositiveButton("确认", (dialog, which) -> {
            showProgressDialog("正在导出");
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");//年月日
            String intputDate = fmt.format(new Date());
            Excel2007Utils.exportCustomerData(getActivity(), "客户公海" + intputDate, dataList, "客户公海");
            // 隐藏获取进度条对话框
            hideProgressDialog();
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Reloads when another screen has raised the customer refresh flag, as assignSeat does.
     * loadData clears the flag, so one raise causes one reload.
     */
    public void onResume() {
        super.onResume();
        if (UserData.getCustomerRefresh(mCtx)) {
            loadData(true);
        }
    }

    /**
     * Starts a fresh query from page 1. isAddFun true shows a blocking progress dialog; false
     * leaves progress to the pull header. Clearing dataList here while the handler only appends
     * means the list holds the rows of just one query.
     */
    private void loadData(boolean isAddFun) {
        if (isAddFun) {
            showProgressDialog("正在加载");
        }
        page = 1;
        dataList.clear();
        UserData.setCustomerRefresh(mCtx, false);
        getRecordData();
    }

    /**
     * Switches the screen to the loading state and fetches off the main thread; setupListView,
     * called from the handler, switches the views back whether the reply succeeded or failed.
     */
    private void getRecordData() {
        // 显示加载，隐藏无数据提示
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // 加载数据
        new Thread() {
            public void run() {
                dataFromAPI();
            }
        }.start();
    }

    /**
     * Builds the query from the search panel's current state and requests 40 rows of the current
     * page. For example, stages 0 to 4 checked give visitProgress "0,1,2,3,4", an empty tvTagsId
     * gives tagId 0, and no extra tags sends businessTagId as an empty string.
     */
    private void dataFromAPI() {
        int customerTag = 0;
        if (!tvTagsId.getText().toString().isEmpty()) {
            customerTag = Common.parseInt(tvTagsId.getText().toString());
        }
        String customerNumber = "";
        String customerName = "";
        ArrayList<Integer> visitProgressList = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                // The index of the box in checkBoxes is the stage number sent, so box 3 checked
                // contributes 3.
                visitProgressList.add(checkBoxes.indexOf(checkBox));
            }
        }

        String visitProgressArr = "";
        String otherTagArr = "";
        if (visitProgressList.size() > 0) {
            visitProgressArr = TextUtils.join(",", visitProgressList);
        }
        if (selectedTagIdList.size() > 0) {
            otherTagArr = TextUtils.join(",", selectedTagIdList);
        }
        customerName = etCustomerName.getText().toString();
        customerNumber = etCustomerNumber.getText().toString();

        Map<String, Object> param = new HashMap<>();
        param.put("cname", customerName);
        param.put("phoneNumber", customerNumber);
        param.put("visitProgress", visitProgressArr);
        param.put("tagId", customerTag);
        param.put("businessTagId", otherTagArr);
        param.put("pageSize", 40);
        param.put("page", page);
        Api.getInstance().handleListCustomerHighSea(param, handler, mCtx);
    }

    // 标签信息
    private void setTagsData(List<Map<String, Object>> result) {
        tagsItems.clear();
        for (int i = 0; i < result.size(); i++) {
            if (!((Boolean) result.get(i).get("tagIsHide"))) { // 不显示隐藏的标签
                HashMap<String, Object> item = new HashMap<>();
                item.put("ListItemImage", result.get(i).get("tagColor"));
                item.put("ListItemImage", result.get(i).get("tagColor"));
                item.put("ListItemTitle", result.get(i).get("tagName"));
                item.put("ListItemId", result.get(i).get("tagId"));
                tagsItems.add(item);
            }
        }
    }

    /**
     * Request code 606 replaces both selected-tag lists and redraws the labels. Every other
     * request code (407 from add, 405 from detail, 702 from the permission screen) reloads the
     * list only when the returned DataChanged is Y.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = Common.getIntentExtras(data);
        if (requestCode == 606) { // 其他标签
            if (bundle != null && bundle.containsKey("ReturnTagIdList")) {
                selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
                selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");
                labelsOther.setLabels(selectedTagNameList);
            }
        } else {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                loadData(true);
            }
        }
    }

    /**
     * Opens the editor in NewCustomerSea mode under request code 407, which onActivityResult
     * handles in its reload branch.
     */
    private void addCustomer() {
        Intent intent = new Intent(mCtx, CustomerEditActivity.class);
        intent.putExtra("EditMode", "NewCustomerSea");
        startActivityForResult(intent, 407);
    }

    /**
     * ivSearchTip marks an active filter: it is hidden only when the panel matches the reset
     * defaults. Unlike loadData, no progress dialog is shown and the refresh flag is left
     * unchanged; the popup is dismissed after the request has started.
     */
    private void doSearch() {
        if (etCustomerNumber.getText().toString().isEmpty()
                && etCustomerName.getText().toString().isEmpty()
                && tvTagsId.getText().toString().isEmpty()
                && selectedTagIdList.size() <= 0
                && checkBoxStage0.isChecked()
                && checkBoxStage1.isChecked()
                && checkBoxStage2.isChecked()
                && checkBoxStage3.isChecked()
                && checkBoxStage4.isChecked()
                && !checkBoxStage5.isChecked()
        ) {
            ivSearchTip.setVisibility(View.GONE);
        } else {
            ivSearchTip.setVisibility(View.VISIBLE);
        }
        page = 1;
        dataList.clear();
        getRecordData();
        searchWindow.dismiss();
    }

    /**
     * Works as a toggle: a tap opens the panel from the top end corner and dims the activity, and
     * a second tap closes it, which lets the dismiss listener undo the dimming.
     */
    private void showSearchWindow() {
        if (!searchWindow.isShowing()) {
            searchWindow.setAnimationStyle(R.style.GrowFromRight);//设置 windows弹出和退出的动画
            searchWindow.showAtLocation(tvFilter, Gravity.TOP | Gravity.END, 0, 0);
            Common.setGray(Common.getActivityByContext(mCtx));
        } else {
            searchWindow.dismiss();
        }
    }

    // 座席信息
    private void setAllSeatData(List<Map<String, Object>> result) {
        seatAllItems.clear();
        for (Map<String, Object> mapObject : result) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("ListItemImage", "https://assets.example/static/portrait/" + mapObject.get("photo"));
            item.put("ListItemTitle", mapObject.get("uname"));
            item.put("ListItemId", mapObject.get("userId"));
            seatAllItems.add(item);
        }
    }

    /**
     * Called after every reply to a list request. For example, with total 95 and a page size of
     * 40, pages 1 and 2 leave 80 rows, so load-more stays enabled; page 3 adds 15, 95 equals
     * total, and load-more is switched to no more data.
     */
    private void setupListView() {
        // 数据加载后，设置
        if (dataList.size() == total) {
            mRefreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.finishLoadMore();
        }
        mRefreshLayout.finishRefresh();
        // 隐藏获取进度条对话框
        hideProgressDialog();
        // An empty result also hides the export button, so there is nothing to export.
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            tvExcel.setVisibility(View.GONE);
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            // Only role type 1 ever sees export; once shown, it stays visible until an empty
            // result hides it again.
            if (UserData.getRoleType(mCtx) == 1) {
                tvExcel.setVisibility(View.VISIBLE); // 导出按钮
            }
        }
        // Both counts go through Common.covertToCash before being placed into the 共有/已加载 message.
        String recordStr = MessageFormat.format("共有 {0} 位客户，已加载 {1} 位", Common.covertToCash(total), Common.covertToCash(dataList.size()));
        tvRecordCount.setText(recordStr);
        // 适配器数据刷新
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Built with the no-argument constructor while the fragment is created, so it uses that
     * thread's looper, the main one, and may update views. List replies append rows and refresh
     * the view; seat and tag replies fill their choice lists.
     */
    private final Handler handler = new Handler() { // 主界面网络状态处理
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 215) { // 查询公海客户
                ListResultBean listResultBean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                // Only code 10000 counts as success; any other code keeps the rows already loaded
                // and shows the server's message.
                if (listResultBean.getCode() == 10000) {
                    List<Map<String, Object>> result = listResultBean.getResult();
                    // Appends rather than replaces; loadData and doSearch clear the list before
                    // page 1, so load-more pages stack under earlier ones.
                    dataList.addAll(result);
                    total = listResultBean.getTotal();
                    setupListView();
                } else {
                    // Undoes the increment made by load-more, so the next load-more asks for the
                    // page that failed instead of skipping it.
                    if (page > 1) page--;
                    setupListView();
                    Toasty.error(mCtx, listResultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 305) { // 查询座席
                ListResultBean listResultBean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (listResultBean.getCode() == 10000) {
                    //获取座席数据
                    setAllSeatData(listResultBean.getResult());
                } else {
                    Toasty.error(mCtx, listResultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) { //连接失败
                // Both connection failures undo a load-more step, close the refresh header and the
                // dialog, and call setupListView so the loading view does not stay on screen.
                if (page > 1) page--;
                mRefreshLayout.finishRefresh();
                hideProgressDialog();
                setupListView();
                // Any exception while building or showing the top notice is swallowed, so a failed
                // notice cannot break the handler.
                try {
                    TopSnackbar tsbar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(),
                            "\n网络连接失败，请检查手机网络...", 0);
                    tsbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    tsbar.show();
                } catch (Exception ignore) {
                }
            } else if (msg.what == 998) { //连接超时
                if (page > 1) page--;
                mRefreshLayout.finishRefresh();
                hideProgressDialog();
                setupListView();
                try {
                    TopSnackbar tsbar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(),
                            "\n网络连接超时，请检查手机网络...", 0);
                    tsbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    tsbar.show();
                } catch (Exception ignore) {
                }

            } else if (msg.what == 233) { // 查询标签
                ListResultBean listResultBean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (listResultBean.getCode() == 10000) {
                    setTagsData(listResultBean.getResult());
                } else {
                    Toasty.error(mCtx, listResultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /**
     * Gives the base fragment the layout that initView searches.
     */
    protected int getContentViewId() {
        return R.layout.fragment_customer_sea;
    }

    /**
     * Binds each customer map to a row and handles the row actions. mValues is dataList itself, so
     * a local removal also shrinks the fragment's list and what export writes. Its own handler
     * field shadows the fragment's, so replies to delete, receive and assign end up in toasts here
     * and never touch paging.
     */
    private class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private final List<Map<String, Object>> mValues;
        private final List<Map<String, Object>> seatAllItems;
        private final Fragment mParent;
        private final TextView mTvRecordCount;
        private String[] colorArray;

        SimpleItemRecyclerViewAdapter(Fragment parent, List<Map<String, Object>> items, List<Map<String, Object>> seatAllItems, TextView tvRecordCount) {
            mValues = items;
            mParent = parent;
            mTvRecordCount = tvRecordCount;
            this.seatAllItems = seatAllItems;
            // Read once per adapter; when it is null, every icon uses the fixed blue.
            colorArray = Common.getColorArray(mParent.getContext());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_sea_list, parent, false);
            return new ViewHolder(view);
        }

        /*
         * 处理列表子项
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // 1-based display index: position 0 shows "[ 1 ]". Rows after a removal are renumbered
            // because removals also fire notifyItemRangeChanged.
            holder.tvIndex.setText("[ " + (position + 1) + " ]");
            // 构造数据
            String customerName = (String) mValues.get(position).get("cname");
            // An empty name shows the image icon; otherwise the first character of the name is
            // drawn on a coloured circle.
            if (customerName.isEmpty()) {
                holder.iconText.setText("");
                holder.iconText.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
            } else {
                holder.iconText.setText(customerName.substring(0, 1));
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                // 头像背景色
                int color;
                // Both array branches come down to position % length: with 8 colours, position 5
                // uses index 5 and position 19 uses index 3, so colours repeat every 8 rows.
                if (colorArray == null) {
                    color = Color.parseColor("#3198F2");
                } else if (position < colorArray.length) {
                    color = Common.parseInt(colorArray[position]);
                } else {
                    color = Common.parseInt(colorArray[position % colorArray.length]);
                }

                GradientDrawable gd = (GradientDrawable) holder.iconText.getBackground();
                gd.setColor(color);
                holder.tvName.setVisibility(View.VISIBLE);
            }

            String customerNameStr = "姓名：" + customerName;
            holder.tvName.setText(customerNameStr);
            String customerPhone = (String) mValues.get(position).get("phoneNumber");
            // Only role type 2 sees masked numbers; other roles see the full number.
            if (roleType == 2) {// 电话号码掩码显示
                customerPhone = Common.getPhoneMask(customerPhone);
            }

            String customerPhoneStr = "号码：" + customerPhone;
            holder.tvPhone.setText(customerPhoneStr);
            String company = (String) mValues.get(position).get("company");
            String companyStr = "公司：" + company;
            holder.tvCompany.setText(companyStr);
            String clientMemoStr = "客户备注：" + mValues.get(position).get("memo").toString();
            holder.tvMemo.setText(clientMemoStr);
            String lastFollowupContentStr = "最近日志：" + mValues.get(position).get("lastFollowupContent").toString();
            holder.tvLastLog.setText(lastFollowupContentStr);
            String customerFromStr = "来源：" + Common.phoneSourceMap.get(mValues.get(position).get("phoneSource"));
            holder.tvCustomerFrom.setText(customerFromStr);
            // A missing follow-up time leaves the label without a value instead of appending
            // anything.
            if (mValues.get(position).get("lastFollowupDatetime") == null) {
                String lastVisitTimeStr = "最后跟进时间：";
                holder.tvLastLogDate.setText(lastVisitTimeStr);
            } else {
                String lastVisitTimeStr = "最后跟进时间：" + mValues.get(position).get("lastFollowupDatetime").toString();
                holder.tvLastLogDate.setText(lastVisitTimeStr);
            }

            String transferNumberStr = "流传次数：" + mValues.get(position).get("transferNumber").toString();
            holder.tvTransferCount.setText(transferNumberStr);
            String lastFollowupUserName = "最后跟进人：" + mValues.get(position).get("uname");
            holder.tvLastBySeat.setText(lastFollowupUserName);
            // The stage badge is drawn by Common.setStage from the numeric visitProgress.
            Common.setStage(holder.tvStage, (Integer) mValues.get(position).get("visitProgress"));

            String tagName = (String) mValues.get(position).get("tagName");
            // An empty tag name hides the tag badge; otherwise it is coloured from tagColor and
            // shown.
            if (tagName.isEmpty()) {
                holder.tvCustomerTag.setVisibility(View.GONE);
            } else {
                String tagColor = (String) mValues.get(position).get("tagColor");
                if (!tagColor.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    // tagColor must be in a form Color.parseColor accepts, such as "#RRGGBB" or
                    // "#AARRGGBB", or it throws IllegalArgumentException. An empty colour clears
                    // the background a recycled row may still carry.
                    drawable.setColor(Color.parseColor(tagColor));
                    drawable.setCornerRadius(20);
                    holder.tvCustomerTag.setBackground(drawable);
                } else {
                    holder.tvCustomerTag.setBackground(null);
                }
                holder.tvCustomerTag.setText(tagName);
                holder.tvCustomerTag.setVisibility(View.VISIBLE);
            }

            // Role types 2 and 3 keep only receive. Role types 4 and 5 keep only assign. Every
            // other role keeps delete and assign.
            if (UserData.getRoleType(mParent.getContext()) != 2 && UserData.getRoleType(mParent.getContext()) != 3) {
                holder.layCustomerGet.setVisibility(View.GONE);
                if (UserData.getRoleType(mParent.getContext()) == 4 || UserData.getRoleType(mParent.getContext()) == 5) {
                    holder.layCustomerDelete.setVisibility(View.GONE); // 删除客户
                }
            } else {
                holder.layCustomerDelete.setVisibility(View.GONE);
                holder.layCustomerAssign.setVisibility(View.GONE);
            }

            // businessTagNameArray is read as a fastjson JSONArray. An empty array clears the
            // labels and hides the divider, which a recycled row would otherwise keep from an
            // earlier customer.
            JSONArray otherTagArray = (JSONArray) (mValues.get(position).get("businessTagNameArray"));
            if (otherTagArray.size() > 0) {
                ArrayList<String> stringList = new ArrayList<String>();
                for (int i = 0; i < otherTagArray.size(); i++) {
                    stringList.add(otherTagArray.get(i).toString());
                }
                holder.labelsOther.setLabels(stringList);
                holder.lineOther.setVisibility(View.VISIBLE);
            } else {
                holder.labelsOther.removeAllViews();
                holder.lineOther.setVisibility(View.GONE);
            }

            // 删除客户
            holder.layCustomerDelete.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    String phoneNumber = mValues.get(position).get("phoneNumber").toString();
                    int phoneId = (int) mValues.get(position).get("phoneId");
                    int taskId = (int) mValues.get(position).get("taskId");

                    MessageDialog.Builder builder = new MessageDialog.Builder(mParent.getContext());
                    builder.setMessage("是否确认删除该客户“" + phoneNumber + "”？");
                    builder.setPositiveButton("确认删除", (dialog, which) -> {
                        // Removing and then rebinding the rows that follow keeps their indexes and
                        // captured positions in line: removing position 2 of 10 rebinds positions
                        // 2 to 8.
                        mValues.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mValues.size() - position);
                        // The shown counts no longer match after a local removal, so the text says
                        // it is waiting for a refresh instead of showing a stale number.
                        mTvRecordCount.setText("数据待刷新...");
                        // 后端删除
                        new Thread() {
                            public void run() {
                                JSONObject obj = new JSONObject();
                                obj.put("phoneId", phoneId);
                                obj.put("taskId", taskId);
                                Api.getInstance().handleDeleteCustomer(obj.toJSONString(), handler, mParent.getContext());
                            }
                        }.start();
                    });
                    builder.setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.create().show();
                }
            });

            // 领取客户
            holder.layCustomerGet.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    String maskedPhone = Common.getPhoneMask(mValues.get(position).get("phoneNumber").toString());
                    int phoneId = (int) mValues.get(position).get("phoneId");

                    MessageDialog.Builder builder = new MessageDialog.Builder(mParent.getContext());
                    builder.setMessage("是否确认领取客户“" + maskedPhone + "”？");
                    builder.setPositiveButton("确认", (dialog, which) -> {
                        mValues.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mValues.size() - position);
                        mTvRecordCount.setText("数据待刷新...");

                        // 后端领取
                        new Thread() {
                            public void run() {
                                JSONObject obj = new JSONObject();
                                obj.put("phoneId", phoneId);
                                obj.put("taskClass", 4);
                                Api.getInstance().handleReceiveCustomer(obj.toJSONString(), handler, mParent.getContext());
                                Common.setDataChangedFlag(Common.getActivityByContext(mParent.getContext()));
                            }
                        }.start();

                    });
                    builder.setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builder.create().show();
                }
            });

            //设置指派坐席
            holder.layCustomerAssign.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    String phoneNumber = mValues.get(position).get("phoneNumber").toString();
                    int phoneId = (int) mValues.get(position).get("phoneId");
                    setSeat(phoneNumber, phoneId, position);
                }
            });

            // Opens the detail screen read-only under request code 405 through the fragment, so
            // its result reaches the fragment's onActivityResult, which reloads when DataChanged
            // is Y.
            holder.itemView.setOnClickListener(v -> {
                if (Common.isNotFastDoubleClick()) {
                    int customerId = (int) mValues.get(position).get("phoneId");
                    Context context = v.getContext();
                    Intent intent = new Intent(context, CustomerDetailActivity.class);
                    intent.putExtra("Readonly", true); // 只读模式
                    intent.putExtra("CustomerId", customerId);
                    mParent.startActivityForResult(intent, 405);
                }
            });
            holder.itemView.setTag(mValues.get(position));
        }

        // 设置坐席
        private void setSeat(String customerPhone, int phoneId, int position) {
            CustomDialog.Builder builder = new CustomDialog.Builder(mParent.getContext());
            builder.setTitle("选择指派的坐席：");
            LayoutInflater inflater = (LayoutInflater) mParent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_view_select, null);
            builder.setView(view);
            // 坐席超过6个时限制列表高度
            if (seatAllItems.size() > 6) {
                builder.setListHight(Common.getPixelsFromDp(mParent.getActivity(), 340));
            }
            ListView listview = (ListView) view.findViewById(R.id.lvSelect);
            // values数据填充
            listview.setAdapter(new CommonChoiceListViewAdapter(mParent.getActivity(), seatAllItems));
            // 创建对话框
            final CustomDialog dialog = builder.create();
            // 对值列表进行点击的操作方法
            listview.setOnItemClickListener((parent, v, select, id) -> {
                // Items have the shape built in setAllSeatData: ListItemTitle is the user name and
                // ListItemId the userId.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(select);
                String seatName = (String) item.get("ListItemTitle");
                int seatId = (Integer) item.get("ListItemId");
                assignSeat(customerPhone, phoneId, seatName, seatId, position);

                dialog.dismiss();
            });
            dialog.show();
        }

        /**
         * On confirmation the row is removed locally and the request is sent on a new thread.
         * After that call the customer refresh flag is raised, so the fragment's onResume reloads
         * the list the next time it resumes.
         */
        private void assignSeat(String customerPhone, int phoneId, String seatName, int seatId, int position) {
            MessageDialog.Builder builder = new MessageDialog.Builder(mParent.getContext());
            builder.setMessage("是否确认将客户“" + customerPhone + "”指派给“" + seatName + "”？");
            builder.setPositiveButton("确认", (dialog, which) -> {
                mValues.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mValues.size() - position);
                mTvRecordCount.setText("数据待刷新...");
                new Thread() {
                    public void run() {
                        JSONObject obj = new JSONObject();
                        obj.put("phoneId", phoneId);
                        obj.put("seatId", seatId);
                        Api.getInstance().handleAssignCustomer(obj.toJSONString(), handler, mParent.getContext());
                        UserData.setCustomerRefresh(mParent.getContext(), true);
                    }
                }.start();
            });
            builder.setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the view lookups made once per inflated row, so binding does not search the layout
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName, tvPhone, tvCompany, tvMemo,
                    tvLastLog, tvCustomerFrom, tvLastLogDate, tvTransferCount, tvLastBySeat, tvStage; // 除客户标签外的普通文本
            final ImageView iconImage;  // 图像显示
            final TextView iconText;    // 文字显示名称
            final View layCustomerDelete, layCustomerGet, layCustomerAssign; // button 容器
            final TextView tvCustomerTag;   // 单选标签
            final LabelsView labelsOther; // 其他标签
            final View lineOther;
            final TextView tvIndex;

            ViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvName);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvCompany = view.findViewById(R.id.tvCompany);
                tvMemo = view.findViewById(R.id.tvMemo);
                tvLastLog = view.findViewById(R.id.tvLastLog);
                tvCustomerFrom = view.findViewById(R.id.tvCustomerFrom);
                tvLastLogDate = view.findViewById(R.id.tvLastLogDate);
                iconImage = view.findViewById(R.id.iconImage);
                iconText = view.findViewById(R.id.iconText);
                tvTransferCount = view.findViewById(R.id.tvTransferCount);
                tvLastBySeat = view.findViewById(R.id.tvLastBySeat);
                tvStage = view.findViewById(R.id.tvStage);
                layCustomerDelete = view.findViewById(R.id.layCustomerDelete);
                layCustomerGet = view.findViewById(R.id.layCustomerGet);
                layCustomerAssign = view.findViewById(R.id.layCustomerAssign);
                tvCustomerTag = view.findViewById(R.id.tvCustomerTag);
                labelsOther = view.findViewById(R.id.labelsOther);
                lineOther = view.findViewById(R.id.lineOther);
                tvIndex = view.findViewById(R.id.tvIndex);
            }
        }

        /**
         * Result codes 221, 701 and 207 share one rule: code 10000 shows the server message as a
         * success toast, anything else as an error toast. 999 and 998 show fixed failure and
         * timeout toasts.
         */
        private final Handler handler = new Handler() { // 操作结果处理
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 221) {
                    ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    } else {
                        Toasty.error(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                } else if (msg.what == 701) {
                    ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    } else {
                        Toasty.error(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                } else if (msg.what == 207) {
                    ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    } else {
                        Toasty.error(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                } else if (msg.what == 999) {
                    Toasty.error(mParent.getContext(), "连接失败！", Toast.LENGTH_LONG, true).show();
                } else if (msg.what == 998) {
                    Toasty.error(mParent.getContext(), "连接超时！", Toast.LENGTH_LONG, true).show();
                }
            }
        };

    }
}
