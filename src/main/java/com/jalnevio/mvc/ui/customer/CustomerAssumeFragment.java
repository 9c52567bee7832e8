/*
 * Shows a paged, filterable list of customers, and lets the user export it, release a customer
 * from its current seat, or open a customer's details. Loading happens in two steps. loadData
 * requests seat options on a worker thread. The fragment's handler turns that reply into seatItems
 * and then calls getRecordData, whose thread builds the filter map from the search panel's views
 * and asks for one page of 40 records. Each page reply comes back through the same handler, which
 * appends rows to dataList, keeps page and total in step, and ends in setupListView to update the
 * refresh layout, visibility and counters. The adapter shares dataList with the fragment by
 * reference, and after a release it sets a stored refresh flag that makes onResume reload the
 * list.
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
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.CustomerDetailActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.OtherTagsChoseActivity;
import com.jalnevio.mvc.R;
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
 * initEvent and initData both use fields that initView looks up, so initView has to run before
 * either of them.
 */
public class CustomerAssumeFragment extends BaseLazyFragment {
    private static final String TAG="CustomerAssumeFragment";
    /**
     * Side panel that holds the search filters. It is built once, and its views are read again on
     * every page request, so the filter state persists between searches.
     */
    private PopupWindow searchWindow;

    /**
     * Seat choices for the picker, rebuilt on every successful seat reply. The first entry is a 全部
     * item with an empty id.
     */
    private List<Map<String, Object>> seatItems = new ArrayList<>();
    /**
     * Customer tag choices for the tag picker, filled from the tag list reply with hidden tags
     * left out.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    private View tvSearch, tvReset, layNoData, layLoading,
            tvExcel;
    private EditText etCustomerNumber, etCustomerName;
    private CheckBox checkBoxStage0, checkBoxStage1, checkBoxStage2, checkBoxStage3, checkBoxStage4, checkBoxStage5;
    /**
     * Order matters here: a box's index in this list is the stage number sent as visitProgress.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>() {};

    private TextView tvSeat, tvSeatId, tvTags, tvTagsId, tvRecordCount, tvFilter;
    /**
     * Rows shown by the adapter. The adapter holds this same list object, so it is always cleared
     * and appended in place, never replaced.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();

    private RecyclerView recyclerView;
    private RefreshLayout mRefreshLayout;
    private LabelsView labelsOther;
    private View layOtherTags, ivSearchTip;

    /**
     * Ids and names of the extra business tags picked in OtherTagsChoseActivity. Both lists are
     * replaced together when that activity returns with a result.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;

    /**
     * Set by either onAttach overload and set to null in onDetach. Worker threads and handler
     * callbacks all read it.
     */
    private Context mCtx;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx=null;
    }

    public static CustomerAssumeFragment newInstance() {
        return new CustomerAssumeFragment();
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        recyclerView = view.findViewById(R.id.customer_item_list);
        layNoData = view.findViewById(R.id.layNoData);
        layLoading = view.findViewById(R.id.layLoading);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        tvRecordCount = view.findViewById(R.id.tvRecordCount);
        tvFilter = view.findViewById(R.id.tvFilter);
        ivSearchTip = view.findViewById(R.id.ivSearchTip);

        // The adapter receives tvRecordCount so that a release can mark the count as stale without
        // going through the fragment.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mCtx, LinearLayoutManager.VERTICAL, false));
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList, tvRecordCount);
        recyclerView.setAdapter(adapter);

        tvExcel = view.findViewById(R.id.tvExcel);

        // The popup layout is inflated once here and reused every time the panel opens.
        LayoutInflater layoutInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_customer_search, null);
        searchWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Focusable, with the input method needed, so the two EditTexts in the panel can receive
        // the soft keyboard. The resize mode shrinks the window instead of letting the keyboard
        // cover it.
        searchWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        searchWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        searchWindow.setFocusable(true);
        // Removes the gray overlay that showSearchWindow applies when the panel opens.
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
        tvSeat = popupView.findViewById(R.id.tvSeat);
        tvSeatId = popupView.findViewById(R.id.tvSeatId);
        labelsOther = popupView.findViewById(R.id.labelsOther);
        layOtherTags = popupView.findViewById(R.id.layOtherTags);
        etCustomerNumber = popupView.findViewById(R.id.etCustomerNumber);
        etCustomerName = popupView.findViewById(R.id.etCustomerName);

        checkBoxes.add(checkBoxStage0);
        checkBoxes.add(checkBoxStage1);
        checkBoxes.add(checkBoxStage2);
        checkBoxes.add(checkBoxStage3);
        checkBoxes.add(checkBoxStage4);
        checkBoxes.add(checkBoxStage5);
    }

    @Override
    protected void initData() {
        super.initData();

        // The two requests run independently. Only the seat reply goes on to request the customer
        // records.
        loadCustomerTags();
        loadData();
    }

    /**
     * Requests the non-default customer tags. The reply reaches handler as message 233, which
     * fills tagsItems.
     */
    private void loadCustomerTags() {
        Thread t = new Thread() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("isDefault", false);
                map.put("isCustomer", true);

                Api.getInstance().handleListTag(
                        map,
                        handler,
                        mCtx
                );
            }
        };
        t.start();
    }

    /**
     * Full reload. It resets to page 1 and empties the list at once so stale rows disappear, then
     * requests seat options. On a successful seat reply (305), the handler rebuilds seatItems
     * before calling getRecordData, so records are fetched only after the seat choices are in
     * place.
     */
    private void loadData() {
        showProgressDialog("正在加载");
        page=1;
        dataList.clear();
        adapter.notifyDataSetChanged();

        new Thread() {
            public void run() {
                //重置，只作一次
                UserData.setCustomerRefresh(mCtx,false);

                Api.getInstance().handleListSeatOptions(
                        handler,
                        mCtx
                );
            }
        }.start();
    }

    @Override
    protected void initEvent() {
        super.initEvent();

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchWindow();
            }
        });

        // The search button is debounced so a double tap does not start two first-page requests.
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    doSearch();
                }
            }
        });

        // Restores the default filter: all tags and seats, stages 0 to 4 on, stage 5 off, no
        // business tags and empty text. doSearch treats exactly this state as unfiltered.
        // Resetting does not search by itself; the list changes only on the next tap of tvSearch.
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTags.setText("全部");
                tvTagsId.setText("");
                tvSeat.setText("全部");
                tvSeatId.setText("");
                checkBoxStage0.setChecked(true);
                checkBoxStage1.setChecked(true);
                checkBoxStage2.setChecked(true);
                checkBoxStage3.setChecked(true);
                checkBoxStage4.setChecked(true);
                checkBoxStage5.setChecked(false);
                selectedTagIdList.clear();
                selectedTagNameList.clear();
                labelsOther.removeAllViews();
                etCustomerName.setText("");
                etCustomerNumber.setText("");
            }
        });

        // Both the label view and the id view are passed to the picker. dataFromAPI reads only the
        // id view, never the label.
        tvSeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Control.DataChoice(mCtx, seatItems, tvSeat, tvSeatId, "请选择领用坐席：");
                }
            }
        });

        // A refresh is refused while the list is still scrolling, and the refresh is ended at once
        // so the header does not stay open. Otherwise page 1 is fetched again with the current
        // filters, without reloading the seat options.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    Toasty.info(mCtx, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();
                    return;
                }
                page = 1;
                dataList.clear();
                getRecordData();
            }
        });
        // Asks for the next page. If that request fails, the handler steps page back so the same
        // page is requested again next time.
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                page++;
                getRecordData();
            }
        });
        tvExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    exportExcel();
                }
            }
        });

        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Control.DataChoice(mCtx, tagsItems, tvTags, tvTagsId, "请选择客户标签：");
                }
            }
        });

        // The tag area and each label in it open the same chooser.
        layOtherTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    setOtherTags();
                }
            }
        });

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
     * Passes the current selection so the chooser starts from it. The result returns to
     * onActivityResult under request code 606.
     */
    private void setOtherTags() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    /**
     * Export needs MANAGE_EXTERNAL_STORAGE. Without it, the user is first asked through
     * perCheckGrant.
     */
    private void exportExcel() {
        if (XXPermissions.isGranted(mCtx,Permission.MANAGE_EXTERNAL_STORAGE)) {
            exportExcelFile();
        }else{
            perCheckGrant();
        }
    }

    /**
     * The stored value Never is written by getPermission's doNotAskAgain branch. In that case the
     * MyPermission screen is opened with request 702 instead of requesting the permission again;
     * otherwise the runtime request is made.
     */
    private void perCheckGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionCheck.getValue(mCtx,"Storage").equals("Never")) {
                    Intent perIntent = new Intent(mCtx, MyPermission.class);
                    perIntent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(perIntent, 702);
                }else{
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

    /**
     * Only a full grant starts the export. A denial records whether the user chose not to be asked
     * again, which perCheckGrant reads next time, and then shows noPermissionExit.
     */
    private void getPermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            exportExcelFile();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            PermissionCheck.setValue(mCtx,"Storage","Never");
                        }else{
                            PermissionCheck.setValue(mCtx,"Storage","False");
                        }
                        noPermissionExit();
                    }
                });
    }

    private void noPermissionExit() {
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
     * Exports dataList as it stands, which is only the pages already loaded and not every record
     * counted in total. The file name is 已领取 followed by today's date in yyyyMMdd form.
     */
    private void exportExcelFile() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("是否确认导出当前列表显示的客户数据？");
        builder.setShowClose(false);
        builder.setPositiveButton("确认", (dialog, i) -> {

            showProgressDialog("正在导出");
            SimpleDateFormat fileFormatter = new SimpleDateFormat("yyyyMMdd");
            String date = fileFormatter.format(new Date());

            // The export runs on the main thread, between showing and hiding the progress dialog.
            Excel2007Utils.exportCustomerData(
                    getActivity(),
                    "已领取" + date,
                    dataList,
                    "已领取"
            );

            hideProgressDialog();
        });
        builder.setNegativeButton("取消", (dialog, i) -> {
            dialog.dismiss();
        });

        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is set after a release in the adapter. loadData clears it again on its worker
        // thread, so one release causes one reload.
        if (UserData.getCustomerRefresh(mCtx)){
            loadData();
        }
    }

    /**
     * Shows the loading view and hides both the list and the empty view until setupListView
     * decides which to show. The request itself runs on a new thread.
     */
    private void getRecordData() {
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                dataFromAPI();
            }
        }.start();
    }

    /**
     * One-based page index sent with each request. The handler decrements it, but never below 1,
     * when a page fails, so load more retries the same page.
     */
    private int page = 1;
    private void dataFromAPI() {
        // An empty id view means no filter and is sent as 0.
        int seatId = tvSeatId.getText().toString().isEmpty() ? 0 : Common.parseInt(tvSeatId.getText().toString());
        int tagId = tvTagsId.getText().toString().isEmpty() ? 0 : Common.parseInt(tvTagsId.getText().toString());

        List<Integer> data = new ArrayList<>();
        // Collects the indexes of the checked boxes. Example: with stages 0, 1 and 3 checked,
        // visitProgress is "0,1,3"; with none checked it is an empty string.
        for (CheckBox cb :
                checkBoxes) {
            if (cb.isChecked()) {
                data.add(checkBoxes.indexOf(cb));
            }
        }
        String stage = data.size() > 0 ? TextUtils.join(",", data) : "";
        // Business tag ids are joined the same way; for example, ids 12 and 7 give "12,7".
        String businessTagIds = selectedTagIdList.size() > 0 ? TextUtils.join(",", selectedTagIdList) : "";
        String cname = etCustomerName.getText().toString();
        String phoneNumber = etCustomerNumber.getText().toString();

        Map<String, Object> map = new HashMap<>();
        map.put("cname", cname);
        map.put("phoneNumber", phoneNumber);
        map.put("visitProgress", stage);
        map.put("tagId", tagId);
        map.put("seatId", seatId);
        map.put("businessTagId", businessTagIds);
        // Fixed page size of 40. setupListView compares the number of loaded rows with total to
        // decide when load more stops.
        map.put("pageSize", 40);
        map.put("page", page);

        // The reply comes back to handler: message 214 carries the page, while 999 and 998 are
        // shown as connection failure and timeout notices.
        Api.getInstance().handleListCustomerPrivateSea(
                map,
                handler,
                mCtx
        );
    }

    /**
     * Built with the no-argument constructor, so messages are handled on the thread that created
     * the fragment. Each reply branch parses the result JSON into ListResultBean and treats code
     * 10000 as success.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Rows are appended because refresh, search and loadData have already cleared dataList
            // for page 1. Example: with total 85 and pages of 40, the loaded count goes 40, 80,
            // 85, and only at 85 does setupListView turn off load more.
            if (msg.what == 214) {
                Bundle data = msg.getData();
                String result = data.getString("result");
                ListResultBean resultBean = JSONObject.parseObject(result, ListResultBean.class);

                if (resultBean.getCode() == 10000) {
                    dataList.addAll(resultBean.getResult());
                    total = resultBean.getTotal();
                    setupListView();
                }
                else {
                    // Steps the page back so the next load more asks for the page that just
                    // failed. For example, a failed page 3 leaves page at 2, and the next load
                    // more asks for 3 again.
                    if (page > 1) page--;
                    setupListView();
                    Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
            else if (msg.what == 305) {
                Bundle data = msg.getData();
                String result = data.getString("result");
                ListResultBean resultBean = JSONObject.parseObject(result, ListResultBean.class);

                if (resultBean.getCode() == 10000) {
                    List<Map<String, Object>> seats = resultBean.getResult();
                    getSeats(seats);
                    getRecordData();
                }
                else {
                    setupListView();
                    Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
            else if (msg.what == 999) {
                // Connection failure: the same page rollback as a failed page, then a notice at
                // the top of the activity window. Any exception raised while doing this is caught
                // and dropped.
                try {
                    if (page > 1) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    setupListView();

                    TopSnackbar snack = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                    snack.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snack.show();
                }
                catch (Exception e) {}
            }
            else if (msg.what == 998) {
                try {
                    if (page > 1) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    setupListView();

                    TopSnackbar snack = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                    snack.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snack.show();
                }
                catch (Exception e) {}
            }
            else if (msg.what == 233) {
                Bundle data = msg.getData();
                String result = data.getString("result");
                ListResultBean resultBean = JSONObject.parseObject(result, ListResultBean.class);

                // On success the tag choices are replaced. On failure the old tagsItems stay in
                // place.
                if (resultBean.getCode() == 10000) {
                    setTagsData(resultBean.getResult());

                }
                else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /**
     * Rebuilds tagsItems with only the tags whose tagIsHide is false. Color, name and id are
     * copied into the ListItemImage, ListItemTitle and ListItemId keys that seatItems also uses.
     */
    private void setTagsData(List<Map<String, Object>> resultBean) {
        tagsItems.clear();

        for (int i = 0; i < resultBean.size(); i++) {
            if (!(boolean)resultBean.get(i).get("tagIsHide")){
                Map<String, Object> map = new HashMap<>();
                map.put("ListItemImage", resultBean.get(i).get("tagColor"));
                map.put("ListItemTitle", resultBean.get(i).get("tagName"));
                map.put("ListItemId", resultBean.get(i).get("tagId"));
                tagsItems.add(map);
            }
        }
    }

    /**
     * The first entry is a 全部 item with an empty id and a local icon. Each seat then adds its
     * photo path, uname and userId, the last two as strings. An empty reply still yields the
     * single 全部 entry.
     */
    private void getSeats(List<Map<String, Object>> resultBean) {
        seatItems.clear();
        Map<String, Object> map = new HashMap<>();
        map.put("ListItemImage", R.mipmap.ic_main_seat);
        map.put("ListItemTitle", "全部");
        map.put("ListItemId", "");
        seatItems.add(map);

        for (Map<String, Object> value : resultBean) {
            map = new HashMap<>();
            map.put("ListItemImage", "https://portal.example/static/portrait/" + value.get("photo"));
            map.put("ListItemTitle", value.get("uname").toString());
            map.put("ListItemId", value.get("userId").toString());
            seatItems.add(map);
        }

    }

    /**
     * Request 606 takes the tags returned by OtherTagsChoseActivity and shows their names in
     * labelsOther; without ReturnTagIdList the selection stays unchanged. Any other request code,
     * such as 702 or the detail screen's 405, reloads the list when the result carries DataChanged
     * set to Y.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = Common.getIntentExtras(data);

        if (requestCode == 606) {
            if (bundle != null && bundle.containsKey("ReturnTagIdList")) {
                selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
                selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");
                labelsOther.setLabels(selectedTagNameList);
            }
        }else {
            if (bundle != null) {
                if (bundle.getString("DataChanged").equals("Y")) {
                    loadData();
                }
            }
        }
    }

    /**
     * Record count from the last successful page reply. A failed reply leaves the old value in
     * place.
     */
    private int total=0;

    /**
     * The tip image marks that some filter differs from the defaults tvReset restores; this check
     * mirrors those values. Either way the search restarts at page 1 with an empty list and closes
     * the panel.
     */
    private void doSearch() {
        if (etCustomerNumber.getText().toString().isEmpty()
                && etCustomerName.getText().toString().isEmpty()
                && tvTagsId.getText().toString().isEmpty()
                && tvSeatId.getText().toString().isEmpty()
                && selectedTagIdList.size() <= 0
                && checkBoxStage0.isChecked()
                && checkBoxStage1.isChecked()
                && checkBoxStage2.isChecked()
                && checkBoxStage3.isChecked()
                && checkBoxStage4.isChecked()
                && !checkBoxStage5.isChecked()) {
            ivSearchTip.setVisibility(View.GONE);
        }
        else {
            ivSearchTip.setVisibility(View.VISIBLE);
        }

        page = 1;
        dataList.clear();
        getRecordData();
        searchWindow.dismiss();
    }

    /**
     * Toggles the panel. It is anchored to the top end of the window, and the activity is grayed
     * while it is open.
     */
    private void showSearchWindow() {
        if (!searchWindow.isShowing()) {
            searchWindow.setAnimationStyle(R.style.GrowFromRight);
            searchWindow.showAtLocation(tvFilter, Gravity.TOP | Gravity.END, 0, 0);
            Common.setGray(Common.getActivityByContext(mCtx));
        } else {
            searchWindow.dismiss();
        }
    }

    /**
     * Called after every reply, successful or not. Load more is closed for good once all total
     * rows are loaded, and reopened otherwise. Both the refresh and load-more animations end here.
     */
    private void setupListView() {

        //如果取完所有记录，则执行此代码
        if (dataList.size() == total) {
            mRefreshLayout.finishLoadMoreWithNoMoreData();
        }else {
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.finishLoadMore();
        }
        mRefreshLayout.finishRefresh();

        hideProgressDialog();

        // An empty list shows the no-data view and hides export. When there are rows, export is
        // shown only for role type 1.
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);

            tvExcel.setVisibility(View.GONE);
        }
        else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);

            if (UserData.getRoleType(mCtx) == 1) {
                tvExcel.setVisibility(View.VISIBLE);
            }
        }

        // Both counts go through Common.covertToCash before being placed in the text.
        String strText = MessageFormat.format("共有 {0} 位客户，已加载 {1} 位", Common.covertToCash(total), Common.covertToCash(dataList.size()));
        tvRecordCount.setText(strText);

        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Binds the fragment's dataList directly and removes rows from it on release, so the fragment
     * sees the removal too. The parent fragment is kept as the context source and to start
     * activities for a result.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;
        private final TextView mTvRecordCount;
        /**
         * Colors from Common.getColorArray for the name circles. It may be null, in which case one
         * fixed color is used.
         */
        private String[] colorArray;
        SimpleItemRecyclerViewAdapter(Fragment parent, List<Map<String, Object>> items, TextView tvRecordCount) {
            mValues = items;
            mParent = parent;
            mTvRecordCount = tvRecordCount;

            colorArray = Common.getColorArray(parent.getContext());
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_assume_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // The displayed index is one-based, so position 0 shows "[ 1 ]".
            holder.tvIndex.setText("[ " + (position + 1) + " ]");

            // An empty name shows iconImage. Otherwise the first character is drawn on a circle
            // whose color cycles through colorArray by position.
            String cname = (String) mValues.get(position).get("cname");
            if (cname.isEmpty()) {
                holder.iconText.setText("");
                holder.iconText.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.iconText.setText(cname.substring(0, 1));
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);

                int color;
                if (colorArray == null) {
                    color = Color.parseColor("#3198F2");
                }else {
                    // Both branches pick the same entry. For example, with 5 colors, position 7
                    // uses index 7 % 5 = 2.
                    if (position < colorArray.length) {
                        color = Common.parseInt(colorArray[position]);
                    }else {
                        color = Common.parseInt(colorArray[position % colorArray.length]);
                    }
                }

                // The item layout must give iconText a GradientDrawable background, because that
                // drawable is cast and tinted in place.
                GradientDrawable iconTextBackground = (GradientDrawable) holder.iconText.getBackground();
                iconTextBackground.setColor(color);
            }

            String strText = "姓名：" + cname;
            holder.tvName.setText(strText);

            strText = "公司：" + (String) mValues.get(position).get("company");
            holder.tvCompany.setText(strText);

            strText = "号码：" + mValues.get(position).get("phoneNumber");
            holder.tvPhone.setText(strText);

            strText = "客户备注：" + (mValues.get(position).get("memo")).toString();
            holder.tvMemo.setText(strText);

            strText = "最近日志：" + (mValues.get(position).get("lastFollowupContent")).toString();
            holder.tvLastLog.setText(strText);

            // The source text is looked up in Common.phoneSourceMap using the row's phoneSource
            // value.
            strText = "来源：" + Common.phoneSourceMap.get(mValues.get(position).get("phoneSource"));
            holder.tvCustomerFrom.setText(strText);

            // A missing follow-up time leaves only the label.
            if (mValues.get(position).get("lastFollowupDatetime") == null) {
                strText = "最后跟进时间：";
            }
            else {
                strText = "最后跟进时间：" + (mValues.get(position).get("lastFollowupDatetime")).toString();
            }
            holder.tvLastLogDate.setText(strText);

            strText = "当前跟进人：" + mValues.get(position).get("uname");
            holder.tvLastBySeat.setText(strText);

            // visitProgress is cast to int, so the row map must hold an Integer under that key.
            Common.setStage(holder.tvStage, (int) mValues.get(position).get("visitProgress"));

            String v = (String) mValues.get(position).get("tagName");
            if (v.isEmpty()) {
                holder.tvCustomerTag.setVisibility(View.GONE);
            }
            else {
                // tagColor must be a string Color.parseColor accepts, such as "#3198F2". An empty
                // value clears the background a recycled row may still carry.
                strText = (String) mValues.get(position).get("tagColor");
                if (!strText.isEmpty()) {
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.parseColor(strText));
                    background.setCornerRadius(20);
                    holder.tvCustomerTag.setBackground(background);
                } else {
                    holder.tvCustomerTag.setBackground(null);
                }
                holder.tvCustomerTag.setText(v);
                holder.tvCustomerTag.setVisibility(View.VISIBLE);
            }

            // Recycled rows keep their old labels, so an empty array must remove them and hide the
            // divider.
            JSONArray businessTags = (JSONArray)mValues.get(position).get("businessTagNameArray");
            if (businessTags.size() > 0) {
                ArrayList<String> tags = new ArrayList<>();
                for (int i = 0; i < businessTags.size(); i++) {
                    tags.add(businessTags.get(i).toString());
                }
                holder.labelsOther.setLabels(tags);

                holder.lineOther.setVisibility(View.VISIBLE);
            }
            else {
                holder.labelsOther.removeAllViews();
                holder.lineOther.setVisibility(View.GONE);
            }

            // Release flow: the user confirms, the row is dropped locally, and the release request
            // runs on a new thread.
            holder.layCustomerReturnBack.setOnClickListener(view -> {
                if (Common.isNotFastDoubleClick()) {

                    String uName = mValues.get(position).get("uname").toString();
                    String phoneNumber = mValues.get(position).get("phoneNumber").toString();
                    int phoneId = (int) mValues.get(position).get("phoneId");

                    //提示弹框
                    MessageDialog.Builder builder = new MessageDialog.Builder(mParent.getContext());
                    builder.setMessage("是否确认从“" + uName + "”处撤回客户“" + phoneNumber + "”？");
                    builder.setPositiveButton("确认", (dialog, which) -> {
                        //刷新列表
                        mValues.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mValues.size() - position);
                        mTvRecordCount.setText("数据待刷新...");
                        //执行撤回
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                JSONObject json = new JSONObject();
                                json.put("phoneId", phoneId);
                                Api.getInstance().handleReleaseCustomer(
                                        json.toJSONString(),
                                        handler,
                                        mParent.getContext()
                                );
                                //设置需要刷新的状态
                                UserData.setCustomerRefresh(mParent.getContext(), true);
                            }
                        };
                        t.start();
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });

            // Opens the detail screen read-only through the parent, so the result reaches the
            // fragment's onActivityResult under request 405.
            holder.itemView.setOnClickListener((View view) -> {
                if (Common.isNotFastDoubleClick()) { //防抖
                    int customerId = (int) mValues.get(position).get("phoneId");
                    Context m = view.getContext();
                    Intent intent = new Intent(m, CustomerDetailActivity.class);
                    intent.putExtra("Readonly", true);
                    intent.putExtra("CustomerId", customerId);
                    mParent.startActivityForResult(intent, 405);
                }
            });

            // The row's map is attached to the item view as its tag.
            holder.itemView.setTag(mValues.get(position));
        }

        /**
         * Handles replies to release requests only. It shows the server message on 208 and
         * connection notices on 999 and 998, and never reloads the list itself.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 208) {
                    Bundle data = msg.getData();
                    String result = data.getString("result");
                    ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);

                    if (resultBean.getCode() == 10000) {
                        //接口调用成功
                        Toasty.success(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                    else {
                        Toasty.error(mParent.getContext(), resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                }
                else if (msg.what == 999) {
                    //由API调用触发
                    Toasty.error(mParent.getContext(),
                            "连接失败！",
                            Toast.LENGTH_LONG, true).show();
                }
                else if (msg.what == 998) {
                    //由接口调用触发
                    Toasty.error(mParent.getContext(),
                            "连接超时！",
                            Toast.LENGTH_LONG, true).show();
                }
            }
        };

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up every row view once, so binding never searches the item layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvStage, tvName, tvPhone, tvCompany, tvMemo, tvLastLog, tvCustomerFrom, tvLastLogDate, iconText, tvLastBySeat, tvCustomerTag, tvIndex;
            final View layCustomerReturnBack;
            final ImageView iconImage;
            final LabelsView labelsOther;
            final View lineOther;

            ViewHolder(View view) {
                super(view);

                tvStage = view.findViewById(R.id.tvStage);
                tvName = view.findViewById(R.id.tvName);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvCompany = view.findViewById(R.id.tvCompany);
                tvMemo = view.findViewById(R.id.tvMemo);
                tvLastLog = view.findViewById(R.id.tvLastLog);
                tvCustomerFrom = view.findViewById(R.id.tvCustomerFrom);
                tvLastLogDate = view.findViewById(R.id.tvLastLogDate);
                iconImage = view.findViewById(R.id.iconImage);
                iconText = view.findViewById(R.id.iconText);
                tvLastBySeat = view.findViewById(R.id.tvLastBySeat);
                layCustomerReturnBack = view.findViewById(R.id.layCustomerReturnBack);
                tvCustomerTag = view.findViewById(R.id.tvCustomerTag);
                labelsOther = view.findViewById(R.id.labelsOther);
                lineOther = view.findViewById(R.id.lineOther);
                tvIndex = view.findViewById(R.id.tvIndex);
            }
        }
    }

    /**
     * The layout resource whose views initView looks up.
     */
    @Override
    protected int getContentViewId() {
        return R.layout.fragment_customer_assume;
    }
}
