/*
 * Shows the phone numbers of the user's current calling task as a filterable, pageable list and
 * starts single or batch calls on them. A reload runs as a chain. loadData resets paging and asks
 * for the task summary. The handler's 612 branch fills the header through setTaskTipData, which
 * calls getRecordData and loadTaskTags, and the 608 branch appends each 40-row page before
 * setupListView redraws. Most requests start on new threads and the handler's branches apply their
 * replies to the shared list state (dataList, page, total and the filter fields). callType, reread
 * in onResume, picks the call screen. Returning from any call screen reloads with backFromCall
 * set, which can click fabCall again to dial the next batch, while the inner adapter binds rows
 * and remembers the long-pressed row for the context menu.
 */
package com.jalnevio.mvc.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.AXBCallActivity;
import com.jalnevio.mvc.AXBDCallActivity;
import com.jalnevio.mvc.CBCallActivity;
import com.jalnevio.mvc.CBDCallActivity;
import com.jalnevio.mvc.CBTCallActivity;
import com.jalnevio.mvc.OtherTagsChoseActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.RecordDetailActivity;
import com.jalnevio.mvc.SimCallActivity;
import com.jalnevio.mvc.SipCallActivity;
import com.jalnevio.mvc.TaskListActivity;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.net.LineStatusManager;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;
import com.jalnevio.mvc.widget.CircularProgressView;
import com.jalnevio.mvc.widget.LabelsView;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TaskFragment extends BaseLazyFragment {
    private static final String TAG = "TaskFragment";
    /**
     * Set by either onAttach overload and cleared to null in onDetach; nearly all toasts,
     * requests, dialogs and intents in this class are built from it.
     */
    private Context mCtx;
    private View layNoData, layLoading, tvSearch, layOtherTags, tvReset, tvFilter, ivSearchTip, layData, layAssign,
            btnGetNumber, layReturn, btnReturn, btnCancel, btnSelectAll, btnUnSelectAll;
    private FloatingActionButton fabCall, fabOthers, fabSort;
    private TextView tvRecordCount, tvTags, tvTagsId, tvStatus, tvStatusId, tvPageResult, tvHelp;
    private EditText etCustomerName, etCustomerNumber;
    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    private RadioGroup rgStatus, rgIntention;
    private RadioButton rdStatusNew, rdStatusConnected, rdStatusUnConnected, rdStatusAll, rdIntentionAll;
    private RefreshLayout mRefreshLayout;
    private Switch switchPage;
    private PopupWindow searchWindow;
    /**
     * True loads one 40-row page per request and relies on load-more; false makes the 608 branch
     * keep requesting pages until every row is in. Bound to switchPage, and onActivityResult turns
     * it back on before each reload.
     */
    private boolean loadByPage = true;
    /**
     * Choices for the popup status picker, filled by initStatusData; each map uses the
     * ListItemImage, ListItemTitle and ListItemId keys that are handed to Control.DataChoice.
     */
    private List<Map<String, Object>> statusItems = new ArrayList<>();
    /**
     * Same map shape as statusItems, rebuilt from the task's tag options by setTagsData.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    /**
     * Rows loaded so far for the current filter. The adapter holds this same list object, so it is
     * cleared and refilled in place and never reassigned, and each change needs an adapter notify
     * before the next layout.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Static, so shared by every instance. setupListView rebuilds it with up to 5000 ids for the
     * detail screen, and each batch-call method rebuilds it with up to 2000 ids before handing it
     * to a call screen.
     */
    private static ArrayList<Integer> phoneIdShowList = new ArrayList<>();

    /**
     * Filter values that dataFromAPI sends. getRecordData copies the name and number from the
     * popup's EditTexts before each request.
     */
    private String filterCustomerName, filterCustomerNumber;
    /**
     * filterStatus holds the rgStatus codes (0 all, 1, 2, 3, 4) or a picker id from statusItems;
     * filterIntention is 0, 1 or 2 as set by rgIntention; filterTagsId 0 means no tag.
     */
    private int filterIntention, filterStatus, filterTagsId;
    private TextView tvTaskName, tvTaskTotal, tvTaskMyTotal, tvNeedAssign, tvAssignTime;
    private ImageView ivTaskStatus;
    private CircularProgressView progressComplete;
    /**
     * Whether layData and layAssign are expanded; ivShow toggles it and opening the search window
     * forces it false.
     */
    private boolean headShow;
    private ImageView ivShow;

    /**
     * Row count the server reports for the current filter; compared with dataList.size() to decide
     * whether more pages exist and whether fabCall asks for auto-load.
     */
    private int total = 0;
    /**
     * 1-based number of the page being requested. It is incremented before a next-page request and
     * stepped back when that request fails.
     */
    private int page = 1;
    /**
     * phoneIds ticked in batch-return mode, held as Integer objects so that remove(Object) drops
     * the id value rather than an index.
     */
    private List<Integer> returnList = new ArrayList<>();
    /**
     * When true, rows show check marks and a tap toggles selection instead of opening the detail
     * screen.
     */
    private boolean isBatchReturn = false;
    /**
     * callType is reread from UserData in onResume and picks the call screen; its start value 2
     * falls to the default branches. taskId comes from the task summary or the task picker, and 0
     * means no task.
     */
    private int callType = 2, taskId;


    private LabelsView labelsOther;
    /**
     * Parallel id and name lists returned by OtherTagsChoseActivity. dataFromAPI joins the ids
     * into businessTagId and labelsOther shows the names.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();
    /**
     * Time in milliseconds of the last successful task-summary reply; also stamped in initData and
     * read by the timer task.
     */
    private long lastGetMyTask = 0;

    /**
     * Fixed at 1 here; sent with the summary and list requests and to every call screen.
     */
    private int taskClass = 1;

    /**
     * Direction of the list order; fabSort flips it and dataFromAPI turns it into descend or
     * ascend.
     */
    private boolean sortByDesc = true;
    /**
     * Set true only by onActivityResult after a call screen, so that setupListView can auto-dial.
     * Sorting, pull-to-refresh, task choice, the help text and a number return clear it before
     * reloading.
     */
    private boolean backFromCall = false;
    /**
     * One-second ticker created in initEvent and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Receives the timer's tick and enables fabCall only when rows are loaded. For callType 1 the
     * line must also be online and registered in LineStatusManager. Example: callType 1 with 12
     * rows while registered but offline leaves it disabled.
     */
    Handler handleStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (callType == 1) {
                if (LineStatusManager.getInstance().getOnlineStatus() && LineStatusManager.getInstance().getRegStatus()) {
                    if (dataList == null || dataList.isEmpty()) {
                        fabCall.setEnabled(false);
                    } else {
                        fabCall.setEnabled(true);
                    }
                } else {
                    fabCall.setEnabled(false);
                }
            } else {
                if (dataList == null || dataList.isEmpty()) {
                    fabCall.setEnabled(false);
                } else {
                    fabCall.setEnabled(true);
                }
            }
        }
    };


    /**
     * Older Activity overload kept next to the Context one; both store the same host in mCtx.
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

    /**
     * Cancels the timer and drops queued ticks so that handleStatus no longer touches fabCall once
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handleStatus.removeCallbacksAndMessages(null);
    }

    /**
     * Dispatches server replies by msg.what, each parsing the JSON string stored under the bundle
     * key result. Code 10000 in the parsed bean is the success case, and any other code shows the
     * server's message. 998 and 999 carry the timeout and connection-failure notices and reset
     * loading state the same way.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            ListResultBean lBean;
            ResultBean bean;
            switch (msg.what) {
                case 606: //获取任务标签选项
                    lBean = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    // Success replaces tagsItems with the task's tag options for the popup picker.
                    if (lBean.getCode() == 10000) {
                        setTagsData(lBean.getResult());
                    } else {
                        Toasty.error(mCtx, lBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 619: //处理领取任务的号码
                    bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        Toasty.success(mCtx, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                        // After a successful claim the rows are emptied and the whole chain
                        // restarts from the task summary, so the header counts are fetched again
                        // before the list.
                        page = 1;
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                        getAssignTaskTip();
                    } else {
                        Toasty.warning(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 612: //成功获取任务提示+任务开始时间
                    bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        // Stamped only on success and before setTaskTipData, which may go on to
                        // request the list.
                        lastGetMyTask = System.currentTimeMillis();
                        setTaskTipData(bean.getResult());
                    } else {
                        Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 608: //成功获取任务所属的号码列表数据
                    lBean = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    if (lBean.getCode() == 10000) {
                        // Rows are appended, not replaced: every caller clears dataList before
                        // asking for page 1, and load-more depends on appending.
                        dataList.addAll(lBean.getResult());
                        total = lBean.getTotal();
                        // Full loading example: total 95 gives pages 1, 2 and 3 holding 40, 80 and
                        // 95 rows, and the third reply calls setupListView. Paged mode always
                        // redraws after one page.
                        if (!loadByPage) {
                            if (dataList.size() < total) {//继续加载
                                page++;
                                // The 200 ms gap spaces the requests. dataFromAPI is called
                                // directly rather than through getRecordData, so the filter values
                                // captured for page 1 stay in force and the loading view stays up.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dataFromAPI();
                                    }
                                }, 200);
                            } else {
                                setupListView();
                            }
                        } else {
                            setupListView();
                        }
                    } else {
                        Toasty.error(mCtx, lBean.getMessage(), Toast.LENGTH_LONG, true).show();
                        // A failed next page is stepped back so the next load-more asks for it
                        // again; page 1 never drops below 1.
                        if (page > 1) page--;
                        mRefreshLayout.finishRefresh();
                        hideProgressDialog();
                        showLoadFailed();
                    }
                    break;
                case 624: //处理取消拨打业务返回
                    bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        // Reloads without the progress dialog and leaves backFromCall as it was.
                        loadData(false);
                        Toasty.success(mCtx, "号码已设置为”取消拨打“状态！", Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 232: //处理任务退回返回
                    bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (bean.getCode() == 10000) {
                        Toasty.success(mCtx, "号码退回任务成功！", Toast.LENGTH_SHORT, true).show();
                        // The number is gone from the task, so the list is reloaded from the
                        // summary without auto-dial.
                        backFromCall = false;
                        loadData(false);
                    } else {
                        Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 998:
                    // The loading view is up only while a page is requested; other replies fail here too.
                    if (page > 1 && layLoading.getVisibility() == View.VISIBLE) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    showLoadFailed();
                    try {
                        // Any exception while finding the host window or building the snackbar is
                        // swallowed; the loading state above has already been reset.
                        TopSnackbar snackbar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.show();
                    } catch (Exception e) {
                    }
                    break;
                case 999:
                    // Same reset as 998; only the snackbar text differs.
                    if (page > 1 && layLoading.getVisibility() == View.VISIBLE) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    showLoadFailed();
                    try {
                        TopSnackbar snackbar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        snackbar.show();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    /**
     * Ends the footer and loading view and shows the empty view or the list, whichever fits the
     * rows already loaded, so a failed load-more keeps earlier pages visible.
     */
    private void showLoadFailed() {
        mRefreshLayout.finishLoadMore();
        layLoading.setVisibility(View.GONE);
        layNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_task;
    }


    /**
     * Starts on status 1 with all intentions and empty text filters, then runs the full load with
     * a progress dialog. loadData needs the adapter that initView creates.
     */
    @Override
    protected void initData() {
        super.initData();
        filterStatus = 1;
        filterIntention = 0;
        filterCustomerName = "";
        filterCustomerNumber = "";
        headShow = true;
        initStatusData();
        lastGetMyTask = System.currentTimeMillis();
        backFromCall = false;
        loadData(true);
    }

    /**
     * Builds the status picker choices in display order. Ids 1, 2, 3, 5, 6, 7 and 8 are callStatus
     * codes that onBindViewHolder also switches on, and 4 is not offered. Ids are strings, and
     * getRecordData parses tvStatusId back with Common.parseInt.
     */
    private void initStatusData() {
        statusItems.clear();
        HashMap<String, Object> item = new HashMap<>();
        item.put("ListItemImage", "#9B7EFA");
        item.put("ListItemTitle", "未拨打");
        item.put("ListItemId", "1");
        statusItems.add(item);
        HashMap<String, Object> item1 = new HashMap<>();
        item1.put("ListItemImage", "#1BC98E");
        item1.put("ListItemTitle", "已接通");
        item1.put("ListItemId", "2");
        statusItems.add(item1);
        HashMap<String, Object> item2 = new HashMap<>();
        item2.put("ListItemImage", "#EE8822");
        item2.put("ListItemTitle", "未接通");
        item2.put("ListItemId", "3");
        statusItems.add(item2);
        HashMap<String, Object> item3 = new HashMap<>();
        item3.put("ListItemImage", "#CC3333");
        item3.put("ListItemTitle", "命中风险");
        item3.put("ListItemId", "5");
        statusItems.add(item3);
        HashMap<String, Object> item4 = new HashMap<>();
        item4.put("ListItemImage", "#131113");
        item4.put("ListItemTitle", "黑名单");
        item4.put("ListItemId", "6");
        statusItems.add(item4);
        HashMap<String, Object> item5 = new HashMap<>();
        item5.put("ListItemImage", "#42A9FF");
        item5.put("ListItemTitle", "拨打中");
        item5.put("ListItemId", "7");
        statusItems.add(item5);
        HashMap<String, Object> item6 = new HashMap<>();
        item6.put("ListItemImage", "#D9A36D");
        item6.put("ListItemTitle", "取消拨打");
        item6.put("ListItemId", "8");
        statusItems.add(item6);
    }

    /**
     * callType is reread every time the fragment resumes, so a mode changed on another screen
     * applies to the next call and to the next timer tick.
     */
    @Override
    public void onResume() {
        super.onResume();
        callType = UserData.getCallType(mCtx);
    }

    /**
     * Binds the list screen and builds the search popup once. The popup's views belong to a
     * separately inflated layout, so they are looked up on container rather than on view.
     */
    @Override
    protected void initView(View view) {
        super.initView(view);
        ivShow = view.findViewById(R.id.ivShow);
        layNoData = view.findViewById(R.id.layNoData);
        tvHelp = view.findViewById(R.id.tvHelp);
        tvHelp.setText("管理员尚未为您分配任务\n若刚刚分配了，请点击此处");
        tvHelp.setVisibility(View.GONE);
        layLoading = view.findViewById(R.id.layLoading);
        recyclerView = view.findViewById(R.id.records_item_list);
        tvRecordCount = view.findViewById(R.id.tvRecordCount);

        rgStatus = view.findViewById(R.id.rgStatus);
        rdStatusNew = view.findViewById(R.id.rdStatusNew);
        rdStatusConnected = view.findViewById(R.id.rdStatusConnected);
        rdStatusUnConnected = view.findViewById(R.id.rdStatusUnConnected);
        rdStatusAll = view.findViewById(R.id.rdStatusAll);

        tvTaskName = view.findViewById(R.id.tvTaskName);
        tvTaskMyTotal = view.findViewById(R.id.tvTaskMyTotal);
        tvTaskTotal = view.findViewById(R.id.tvTaskTotal);
        tvNeedAssign = view.findViewById(R.id.tvNeedAssign);
        progressComplete = view.findViewById(R.id.progressComplete);
        tvAssignTime = view.findViewById(R.id.tvAssignTime);
        ivTaskStatus = view.findViewById(R.id.ivTaskStatus);
        fabCall = view.findViewById(R.id.fabCall);

        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);//设置拖动Header时是否同时拖动内容(默认会拖动)

        //单列
        recyclerView.setItemViewCacheSize(20);
        // A 20-item view cache plus a high-quality drawing cache spend memory to keep scrolling
        // smooth through long lists.
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(mCtx, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(manager);
        // Together with each ViewHolder's own listener, this lets a long press open the menu built
        // in onCreateContextMenu.
        registerForContextMenu(recyclerView);
        // The adapter wraps dataList itself, so every clear or append elsewhere must be followed
        // by a notify before the RecyclerView lays out again.
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
        recyclerView.setAdapter(adapter);

        layData = view.findViewById(R.id.layData);
        layAssign = view.findViewById(R.id.layAssign);
        btnGetNumber = view.findViewById(R.id.btnGetNumber);
        fabOthers = view.findViewById(R.id.fabOthers);
        fabSort = view.findViewById(R.id.fabSort);
        // Hidden until getRecordData knows the status; it is shown for any single status and
        // hidden for status 0.
        fabSort.setVisibility(View.GONE);
        tvFilter = view.findViewById(R.id.tvFilter);
        ivSearchTip = view.findViewById(R.id.ivSearchTip);

        layReturn = view.findViewById(R.id.layReturn);
        btnReturn = view.findViewById(R.id.btnReturn);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnUnSelectAll = view.findViewById(R.id.btnUnSelectAll);
        layReturn.setVisibility(View.GONE);

        LayoutInflater inflater =
                (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View container = inflater.inflate(R.layout.popup_mytask_search, null);
        // Full width and content height. Outside touches close it, and focusability lets the
        // popup's EditTexts take typing.
        searchWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchWindow.setOutsideTouchable(true);
        searchWindow.setFocusable(true);
        etCustomerNumber = container.findViewById(R.id.etCustomerNumber);
        etCustomerName = container.findViewById(R.id.etCustomerName);
        tvTags = container.findViewById(R.id.tvTags);
        tvTagsId = container.findViewById(R.id.tvTagsId);
        labelsOther = container.findViewById(R.id.labelsOther);
        layOtherTags = container.findViewById(R.id.layOtherTags);
        rgIntention = container.findViewById(R.id.rgIntention);
        tvReset = container.findViewById(R.id.tvReset);
        tvSearch = container.findViewById(R.id.tvSearch);
        rdIntentionAll = container.findViewById(R.id.rdIntentionAll);
        tvStatus = container.findViewById(R.id.tvStatus);
        tvStatusId = container.findViewById(R.id.tvStatusId);
        switchPage = container.findViewById(R.id.switchPage);
        tvPageResult = container.findViewById(R.id.tvPageResult);
    }

    /**
     * Starts the status timer and then wires the listeners, including those on the popup's
     * widgets, so initView must already have run.
     */
    @Override
    protected void initEvent() {
        super.initEvent();
        createTimer();

        ivShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses or expands the header panels and swaps the arrow icon to match.
                if (headShow) {
                    layData.setVisibility(View.GONE);
                    layAssign.setVisibility(View.GONE);
                    ivShow.setImageResource(R.mipmap.ic_tool_out);
                    headShow = false;
                } else {
                    layData.setVisibility(View.VISIBLE);
                    layAssign.setVisibility(View.VISIBLE);
                    ivShow.setImageResource(R.mipmap.ic_tool_in);
                    headShow = true;
                }
            }
        });

        btnGetNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Claims more numbers for the current task on a new thread; the 619 branch reloads
                // on success. The debounce keeps a quick double tap from sending two claims.
                if (Common.isNotFastDoubleClick()) {
                    new Thread() {
                        @Override
                        public void run() {
                            JSONObject json = new JSONObject();
                            json.put("taskId", taskId);
                            Api.getInstance().handleReceiveTaskPhone(json.toJSONString(), handler, mCtx);
                        }
                    }.start();
                }
            }
        });

        fabOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    selectOthers();
                }
            }
        });

        fabSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // When checkExpire returns false nothing else happens here.
                    if (!Common.checkExpire(mCtx)) {

                    } else {
                        // Flips the order and its icon, then reloads from the summary so page 1
                        // comes back in the new order.
                        if (sortByDesc) {
                            //由倒序 切换到 顺序
                            sortByDesc = false;
                            fabSort.setImageResource(R.mipmap.ic_tool_asc);
                        } else {
                            //由顺序 切换到 倒序
                            sortByDesc = true;
                            fabSort.setImageResource(R.mipmap.ic_tool_desc);
                        }
                        backFromCall = false;
                        loadData(false);
                    }
                }
            }
        });

        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Batch-call entry. It runs only when checkExpire passes and checkOverLimit
                // returns true, stores whether the call screen should auto-load, and always starts
                // at index 0 of the loaded rows.
                if (Common.isNotFastDoubleClick()) {
                    if (!Common.checkExpire(mCtx)) {

                    } else if (Common.checkOverLimit(mCtx)) {
                        //判断是否需要自动加载
                        if (total > 40 && dataList.size() == 40) {
                            UserData.setCallNeedAutoLoad(mCtx, true);
                        } else {
                            UserData.setCallNeedAutoLoad(mCtx, false);
                        }
                        // callType mapping: 1 goes to makeSipCall, 3 and 7 to makePhoneCBCall, 6
                        // to makePhoneCBTCall, 5 to makePhoneAXBCall, 8, 11, 13 and 14 to
                        // makePhoneCBDCall, and 9 to makePhoneAXBDCall. Any other value, including
                        // 2 and 4, goes to makePhoneCall, and onContextItemSelected and doCall use
                        // the same mapping.
                        if (callType == 1) {
                            makeSipCall(0);
                        } else if (callType == 3 || callType == 7) {
                            makePhoneCBCall(0);
                        } else if (callType == 6) {
                            makePhoneCBTCall(0);
                        } else if (callType == 5) {
                            makePhoneAXBCall(0);
                        } else if (callType == 8 || callType == 11
                                || callType == 13 || callType == 14) {
                            makePhoneCBDCall(0);
                        } else if (callType == 9) {
                            makePhoneAXBDCall(0);
                        } else {
                            makePhoneCall(0);
                        }
                    }
                }
            }
        });

        rgStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = group.findViewById(checkedId);
                // setChecked calls made from code also fire this listener; isPressed lets only a
                // real tap through.
                if (!btn.isPressed()) {
                    return;
                }
                // A new tab is taken only while the list is idle, since doSearch clears dataList.
                // Otherwise the radio matching filterStatus is checked again, and that recheck is
                // not pressed, so it returns at the guard above.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    // A tab clears the tag filter, intention and picked status so the tab alone
                    // sets callStatus. Otherwise getRecordData would let a leftover tvStatusId
                    // override filterStatus.
                    filterTagsId = 0;
                    tvTags.setText("");
                    tvTagsId.setText("");
                    switch (checkedId) {
                        case R.id.rdStatusConnected:
                            filterStatus = 2;
                            rdIntentionAll.setChecked(true);
                            tvStatus.setText("");
                            tvStatusId.setText("");
                            break;
                        case R.id.rdStatusUnConnected:
                            filterStatus = 3;
                            rdIntentionAll.setChecked(true);
                            tvStatus.setText("");
                            tvStatusId.setText("");
                            break;
                        case R.id.rdStatusAll:
                            filterStatus = 0;
                            rdIntentionAll.setChecked(true);
                            tvStatus.setText("");
                            tvStatusId.setText("");
                            break;
                        case R.id.rdStatusNew:
                            filterStatus = 1;
                            rdIntentionAll.setChecked(true);
                            tvStatus.setText("");
                            tvStatusId.setText("");
                            break;
                        case R.id.rdStatusFail:
                            filterStatus = 4;
                            rdIntentionAll.setChecked(true);
                            tvStatus.setText("");
                            tvStatusId.setText("");
                            break;
                    }
                    doSearch();
                } else {
                    Toasty.info(mCtx, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    // For filterStatus 4 or a picker-only status no radio is rechecked.
                    if (filterStatus == 1) {
                        rdStatusNew.setChecked(true);
                    } else if (filterStatus == 2) {
                        rdStatusConnected.setChecked((true));
                    } else if (filterStatus == 3) {
                        rdStatusUnConnected.setChecked(true);
                    } else if (filterStatus == 0) {
                        rdStatusAll.setChecked(true);
                    }
                }
            }
        });

        // Only stores the choice; it takes effect on the next doSearch.
        rgIntention.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rdIntentionAll:
                        filterIntention = 0;
                        break;
                    case R.id.rdIntentionYes:
                        filterIntention = 1;
                        break;
                    case R.id.rdIntentionNo:
                        filterIntention = 2;
                        break;
                }
            }
        });

        // Takes effect on the next search. onActivityResult checks the switch again before
        // reloading, which runs this listener and restores paging.
        switchPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                loadByPage = checked;
                if (checked) {
                    tvPageResult.setText("一次性加载40条，下拉加载更多");
                } else {
                    tvPageResult.setText("一次性全部加载（记录多时，速度会慢）");
                }

            }
        });

        // Pull-to-refresh restarts from the task summary. While the list is moving it is refused
        // and the header is closed at once.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    backFromCall = false;
                    loadData(false);
                } else {
                    Toasty.info(mCtx, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();

                }
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The footer stays until the reply: setupListView or showLoadFailed ends it.
                page++;
                getRecordData();
            }
        });

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    showSearchWindow();
                }
            }
        });

        // Clears every search input and the picked tags but does not reload; the next doSearch
        // applies the reset. A status other than 1, 2 or 3, including 0 from the all tab, falls
        // back to 1.
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etCustomerName.setText("");
                etCustomerNumber.setText("");
                tvTags.setText("");
                tvTagsId.setText("");
                filterCustomerName = "";
                filterCustomerNumber = "";
                filterTagsId = 0;
                rdIntentionAll.setChecked(true);
                tvStatus.setText("");
                tvStatusId.setText("");

                selectedTagIdList.clear();
                selectedTagNameList.clear();
                labelsOther.removeAllViews();
                if (filterStatus != 1 && filterStatus != 2 && filterStatus != 3) {
                    filterStatus = 1;
                    rdStatusNew.setChecked(true);
                }
            }
        });

        // tvStatus and tvStatusId are handed to the picker; getRecordData reads tvStatusId back on
        // the next search.
        tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Control.DataChoice(getActivity(), statusItems, tvStatus, tvStatusId, "请选择通话状态：", false, true, true);
            }
        });

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    doSearch();
                }
            }
        });

        // tvTags and tvTagsId are handed to the picker; getRecordData copies tvTagsId into
        // filterTagsId.
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Control.DataChoice(getActivity(), tagsItems, tvTags, tvTagsId, "请选择意向标签：", false, true, true);
            }
        });

        // Leaves batch-return mode, drops the selection and rebinds rows so the check marks
        // disappear.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    isBatchReturn = false;
                    layReturn.setVisibility(View.GONE);
                    returnList.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    batchReturn();
                }
            }
        });

        // Selects only the rows loaded so far, not every row the server holds for the filter.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    returnList.clear();
                    for (int i = 0; i < dataList.size(); i++) {
                        returnList.add((Integer) dataList.get(i).get("phoneId"));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        btnUnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    returnList.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Both the tag area and any shown label open the tag chooser with the current picks.
        layOtherTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // The help text is shown only when no task is assigned; tapping it reruns the full load
        // with a progress dialog.
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    backFromCall = false;
                    loadData(true);
                }
            }
        });
    }

    /**
     * Passes the current picks so the chooser starts from them. The result returns to
     * onActivityResult under request 606, a number the handler also uses for tag options, but on a
     * separate path.
     */
    private void setOtherTags() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    /**
     * Marks ivSearchTip when any filter is set, then restarts the list at page 1 from the popup's
     * current inputs. It skips the task summary and closes the popup.
     */
    private void doSearch() {
        if (etCustomerNumber.getText().toString().isEmpty()
                && etCustomerName.getText().toString().isEmpty()
                && tvTagsId.getText().toString().isEmpty()
                && tvStatusId.getText().toString().isEmpty()
                && selectedTagIdList.size() <= 0
                && rdIntentionAll.isChecked()
        ) {
            ivSearchTip.setVisibility(View.GONE);
        } else {
            ivSearchTip.setVisibility(View.VISIBLE);
        }
        // Full loading can take many page requests, so a blocking dialog is shown; paged mode
        // relies on the loading view alone.
        if (!loadByPage) {
            showProgressDialog("正在搜索，请耐心等待");
        }
        page = 1;
        dataList.clear();
        getRecordData();
        searchWindow.dismiss();
    }

    /**
     * Toggles the popup. Before showing, it collapses the header so the popup is placed just under
     * ivShow: y is ivShow's top on screen plus the value Common.getPixelsFromDp returns for 23.
     */
    private void showSearchWindow() {
        if (!searchWindow.isShowing()) {
            layData.setVisibility(View.GONE);
            layAssign.setVisibility(View.GONE);
            ivShow.setImageResource(R.mipmap.ic_tool_out);
            headShow = false;
            int[] location = new int[2];
            ivShow.getLocationOnScreen(location);
            searchWindow.setAnimationStyle(R.style.GrowFromTop);
            searchWindow.showAtLocation(rgStatus, Gravity.TOP | Gravity.CENTER, 0, location[1] + Common.getPixelsFromDp(mCtx, 23));
        } else {
            searchWindow.dismiss();
        }
    }

    /**
     * Ticks every 1000 ms from no delay on the Timer's own thread. It only posts an empty message,
     * so fabCall is changed on handleStatus's thread rather than the timer thread.
     */
    private void createTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleStatus.sendEmptyMessage(0);
                try{
                    long currentTime =System.currentTimeMillis();
                    long myTaskTime = lastGetMyTask;
                }catch(Exception ignore){
                }
            }
        }, 0, 1000);
    }


    /**
     * Builds one list request from the filter fields and the current page. Page size is fixed at
     * 40, the figure fabCall's auto-load check assumes. Status 1 lists sort by phoneId and every
     * other status by callTime, in the direction sortByDesc gives.
     */
    private void dataFromAPI() {
        String taskAttrListValue = "";
        // Extra tags go as one comma-joined string; ids 3 and 17 give "3,17", and none gives an
        // empty string.
        if (selectedTagIdList.size() > 0) {
            taskAttrListValue = TextUtils.join(",", selectedTagIdList);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("taskClass", taskClass);
        params.put("callStatus", filterStatus);
        params.put("cname", filterCustomerName);
        params.put("phoneNumber", filterCustomerNumber);
        params.put("tagId", filterTagsId);
        params.put("businessTagId", taskAttrListValue);
        params.put("intentionStatus", filterIntention);
        params.put("pageSize", 40);
        params.put("page", page);
        if (sortByDesc) {
            params.put("order", "descend");
        } else {
            params.put("order", "ascend");
        }
        if (filterStatus == 1) {
            params.put("field", "phoneId");
        } else {
            params.put("field", "callTime");
        }
        Api.getInstance().handleListTaskPhone(params, handler, mCtx);
    }

    /**
     * Shows the loading view, copies the popup inputs into the filter fields, then sends the
     * request on a new thread. It reads and changes views, so it must be called on the main
     * thread.
     */
    private void getRecordData() {
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // An empty tag id leaves filterTagsId as it was; the status tabs and reset set it to 0.
        if (!tvTagsId.getText().toString().isEmpty()) {
            filterTagsId = Common.parseInt(tvTagsId.getText().toString());
        }
        filterCustomerName = etCustomerName.getText().toString();
        filterCustomerNumber = etCustomerNumber.getText().toString();
        // A status picked in the popup overrides the tab. It becomes filterStatus and the matching
        // tab is checked, while ids with no tab (5 to 8) uncheck all four.
        if (!tvStatusId.getText().toString().isEmpty()) {
            filterStatus = Common.parseInt(tvStatusId.getText().toString());
            if (filterStatus == 1) {
                rdStatusNew.setChecked(true);
            } else if (filterStatus == 2) {
                rdStatusConnected.setChecked((true));
            } else if (filterStatus == 3) {
                rdStatusUnConnected.setChecked(true);
            } else {
                rdStatusNew.setChecked(false);
                rdStatusConnected.setChecked(false);
                rdStatusUnConnected.setChecked(false);
                rdStatusAll.setChecked(false);
            }
        }

        if (filterStatus == 0) {
            fabSort.setVisibility(View.GONE);
        } else {
            fabSort.setVisibility(View.VISIBLE);
        }

        new Thread() {
            @Override
            public void run() {
                dataFromAPI();
            }
        }.start();
    }

    /**
     * First step of every reload; the 612 branch handles the summary and goes on to request the
     * list.
     */
    private void getAssignTaskTip() {
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("taskId", taskId);
                params.put("taskClass", taskClass);
                Api.getInstance().handleAssignTaskDataInfo(params, handler, mCtx);
            }
        }.start();
    }

    /**
     * Clears rows and notifies the adapter at once so the RecyclerView never holds stale
     * positions, then refetches the summary, which in turn requests page 1. refresh true adds the
     * blocking progress dialog.
     */
    private void loadData(boolean refresh) {
        if (refresh) {
            showProgressDialog("正在加载");
        }
        page = 1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        getAssignTaskTip();
    }

    /**
     * Tag options need a task, so nothing is requested while taskId is 0.
     */
    private void loadTaskTags() {
        new Thread() {
            @Override
            public void run() {
                if (taskId != 0) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("taskId", taskId);
                    Api.getInstance().handleListTagOptions(params, handler, mCtx);
                }
            }
        }.start();
    }

    /**
     * A null summary means no task. taskId is reset to 0 and the help text is offered, and since
     * the list is not requested dataList stays as loadData left it.
     */
    private void setTaskTipData(Map<String, Object> dataSet) {
        if (dataSet == null) {
            taskId = 0;
            Toasty.info(mCtx, "当前尚未分配任务！", Toast.LENGTH_LONG, true).show();
            tvHelp.setVisibility(View.VISIBLE);
            mRefreshLayout.finishRefresh();
            hideProgressDialog();
            return;
        }

        // An empty map shows the notice and closes the loading indicators. Unlike the null case,
        // the list and tags are not reloaded and the last task's views stay as they were.
        if (dataSet.isEmpty()) {
            Toasty.info(mCtx, "当前尚未分配任务！", Toast.LENGTH_LONG, true).show();
            mRefreshLayout.finishRefresh();
            hideProgressDialog();
        } else {
            tvHelp.setVisibility(View.GONE);
            // The summary must carry these keys; toString and the int casts below throw on a
            // missing key or on a value that is not an Integer.
            tvTaskName.setText(dataSet.get("taskName").toString());
            tvTaskTotal.setText(Common.covertToCash(dataSet.get("phoneTotal").toString()));//所有的手机数
            tvTaskMyTotal.setText(Common.covertToCash(dataSet.get("assignPhoneTotal").toString()));//有安排到的手机数
            tvNeedAssign.setText(Common.covertToCash(dataSet.get("unassignedTotal").toString()));//所有的手机数-已安排的手机数
            // calledRate is a percentage: 57 fills 0.57 of the ring and anything over 100 fills it
            // completely.
            int call = (int) dataSet.get("calledRate");
            if (call > 100) {
                progressComplete.startAnim(1.0f, true);
            } else {
                progressComplete.startAnim(call / 100.0f, true);
            }
            tvAssignTime.setText("安排时间：" + dataSet.get("assignTime"));
            // The summary's taskId replaces the one in use, and later list, tag, claim and return
            // requests send it.
            taskId = (int) dataSet.get("taskId");

            // Task statuses 4 and 5 hide fabCall. onCreateContextMenu and the detail screen's
            // TaskCanCall flag both follow fabCall's visibility, so these statuses also remove the
            // row menu and calling from details.
            if ((int) dataSet.get("taskStatus") == 5 || (int) dataSet.get("taskStatus") == 4) {
                fabCall.setVisibility(View.INVISIBLE);
            } else {
                fabCall.setVisibility(View.VISIBLE);
            }

            // Only statuses 3, 4 and 5 have icons; any other status keeps whatever image was
            // there.
            switch ((int) dataSet.get("taskStatus")) {
                case 3:
                    ivTaskStatus.setImageResource(R.mipmap.ic_task_run);
                    break;
                case 4:
                    ivTaskStatus.setImageResource(R.mipmap.ic_task_stop);
                    break;
                case 5:
                    ivTaskStatus.setImageResource(R.mipmap.ic_task_done);
                    break;
            }

            // Claiming is offered only while the task is not status 5 and unassigned numbers
            // remain.
            if ((int) dataSet.get("taskStatus") == 5 || (int) dataSet.get("unassignedTotal") == 0) {
                btnGetNumber.setVisibility(View.GONE);
            } else {
                btnGetNumber.setVisibility(View.VISIBLE);
            }

            // The list and tag requests each start their own thread, so their replies can arrive
            // in either order.
            getRecordData();
            loadTaskTags();
        }
    }

    /**
     * Maps each server tag's tagColor, tagName and tagId into the picker's map shape; an empty
     * result leaves no tag choices.
     */
    private void setTagsData(List<Map<String, Object>> dataSet) {
        tagsItems.clear();
        for (int i = 0; i < dataSet.size(); i++) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("ListItemImage", dataSet.get(i).get("tagColor"));
            item.put("ListItemTitle", dataSet.get(i).get("tagName"));
            item.put("ListItemId", dataSet.get(i).get("tagId"));
            tagsItems.add(item);
        }
    }

    /**
     * Opens the task picker in change mode; a chosen TaskId comes back under request 201 and
     * triggers a full reload.
     */
    private void selectOthers() {
        Intent intent = new Intent(mCtx, TaskListActivity.class);
        intent.putExtra("OpenMode", "ModeChange");
        startActivityForResult(intent, 201);
    }

    /**
     * Batch call through SipCallActivity. It builds parallel number, name and id lists from the
     * loaded rows and asks for confirmation before starting at idx. The prompt depends on
     * filterStatus, and statuses 5 to 8 get an empty message.
     */
    private void makeSipCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            // Ids, names and numbers passed to the call screen are capped at the first 2000 rows.
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // phoneIdShowList is rebuilt above from the current rows, capped at 2000 like the names
        // and numbers; an empty list means nothing to dial.
        if (idx < phoneIdShowList.size()) {
            String message = "";
            if (filterStatus == 0 || filterStatus == 1) {
                message = "是否开始用网络电话外呼？";
            } else if (filterStatus == 2) {
                message = "这批线索已接通，是否用网络电话重拨？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                message = "是否用网络电话重拨这批线索？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request 301 sends onActivityResult down the call-return path, which
                            // reloads with backFromCall set.
                            Intent intent = new Intent(mCtx, SipCallActivity.class);
                            intent.putExtra("Index", idx);
                            intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskClass", taskClass);
                            intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            intent.putExtra("FromTask", true);
                            intent.putStringArrayListExtra("NameList", nameList);
                            intent.putExtra("CallWay", 3);
                            startActivityForResult(intent, 301);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Default batch call through SimCallActivity. It also sends companies and the starting
     * phoneId, and right after a call return it skips the confirmation so auto-dial goes straight
     * on; callType 4 only changes the prompt wording.
     */
    private void makePhoneCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> companyList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            // Rows past 2000 are left out of all four lists, so their indexes match for the first
            // 2000 rows only.
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                companyList.add(dataList.get(i).get("company").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // With no rows, idx 0 is not below size 0, so the nothing-to-call notice is shown instead.
        if (idx < phoneIdShowList.size()) {
            // backFromCall is true only for a reload after a call screen, which is when
            // setupListView may click fabCall automatically.
            if (backFromCall == false) {
                String message = "";
                if (filterStatus == 0 || filterStatus == 1) {
                    if (callType == 4) {
                        message = "是否开始用呼转模式外呼？";
                    } else {
                        message = "是否开始外呼？";
                    }

                } else if (filterStatus == 2) {
                    if (callType == 4) {
                        message = "这批号码已接通，是否用呼转模式重拨？";
                    } else {
                        message = "这批号码已接通，是否重拨？";
                    }
                } else if (filterStatus == 3 || filterStatus == 4) {
                    if (callType == 4) {
                        message = "是否用呼转模式重拨这批号码?";
                    } else {
                        message = "是否重拨这批号码？";
                    }
                }

                new MessageDialog.Builder(mCtx)
                        .setMessage(message)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(mCtx, SimCallActivity.class);
                                intent.putExtra("Index", idx);
                                intent.putStringArrayListExtra("NameList", nameList);
                                intent.putStringArrayListExtra("CompanyList", companyList);
                                intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                                intent.putExtra("RecordMode", "LIST");
                                intent.putExtra("TaskClass", taskClass);
                                // phoneIdShowList.get(idx) is within range because idx was checked
                                // against its size above.
                                intent.putExtra("PhoneId", phoneIdShowList.get(idx));
                                intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                                intent.putExtra("FromTask", true);
                                intent.putExtra("CallWay", 3);
                                startActivityForResult(intent, 303);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                Intent intent = new Intent(mCtx, SimCallActivity.class);
                intent.putExtra("Index", idx);
                intent.putStringArrayListExtra("NameList", nameList);
                intent.putStringArrayListExtra("CompanyList", companyList);
                intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                intent.putExtra("RecordMode", "LIST");
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("PhoneId", phoneIdShowList.get(idx));
                intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 3);
                startActivityForResult(intent, 303);
            }
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Batch call through AXBCallActivity with request 305. It follows makeSipCall's shape and
     * always shows its own prompt.
     */
    private void makePhoneAXBCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // phoneIdShowList is rebuilt above from the current rows, capped at 2000 like the names
        // and numbers, so the three lists line up by index.
        if (idx < phoneIdShowList.size()) {
            String message = "";
            if (filterStatus == 0 || filterStatus == 1) {
                message = "是否开始用AXB方式外呼？";
            } else if (filterStatus == 2) {
                message = "这批号码已接通，是否用AXB方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                message = "是否用AXB方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mCtx, AXBCallActivity.class);
                            intent.putExtra("Index", idx);
                            intent.putStringArrayListExtra("NameList", nameList);
                            intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskClass", taskClass);
                            intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            intent.putExtra("FromTask", true);
                            intent.putExtra("CallWay", 3);
                            startActivityForResult(intent, 305);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Batch call through CBCallActivity with request 304, for callType 3 and 7. It always shows
     * the confirmation, even when backFromCall is set.
     */
    private void makePhoneCBCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // phoneIdShowList is rebuilt above from the current rows, capped at 2000 like the names
        // and numbers, so the three lists line up by index.
        if (idx < phoneIdShowList.size()) {
            String message = "";
            if (filterStatus == 0 || filterStatus == 1) {
                message = "是否开始用回拨方式外呼？";
            } else if (filterStatus == 2) {
                message = "这批号码已接通，是否用回拨方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                message = "是否用回拨方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mCtx, CBCallActivity.class);
                            intent.putExtra("Index", idx);
                            intent.putStringArrayListExtra("NameList", nameList);
                            intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskClass", taskClass);
                            intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            intent.putExtra("FromTask", true);
                            intent.putExtra("CallWay", 3);
                            startActivityForResult(intent, 304);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Batch call through AXBDCallActivity with request 705, for callType 9. The prompts are the
     * same as makePhoneAXBCall's.
     */
    private void makePhoneAXBDCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // phoneIdShowList is rebuilt above from the current rows, capped at 2000 like the names
        // and numbers, so the three lists line up by index.
        if (idx < phoneIdShowList.size()) {
            String message = "";
            if (filterStatus == 0 || filterStatus == 1) {
                message = "是否开始用AXB方式外呼？";
            } else if (filterStatus == 2) {
                message = "这批号码已接通，是否用AXB方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                message = "是否用AXB方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mCtx, AXBDCallActivity.class);
                            intent.putExtra("Index", idx);
                            intent.putStringArrayListExtra("NameList", nameList);
                            intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskClass", taskClass);
                            intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            intent.putExtra("FromTask", true);
                            intent.putExtra("CallWay", 3);
                            startActivityForResult(intent, 705);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Batch call through CBDCallActivity with request 706, for callType 8, 11, 13 and 14.
     */
    private void makePhoneCBDCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // phoneIdShowList is rebuilt above from the current rows, capped at 2000 like the names
        // and numbers, so the three lists line up by index.
        if (idx < phoneIdShowList.size()) {
            String message = "";
            if (filterStatus == 0 || filterStatus == 1) {
                message = "是否开始用回拨方式外呼？";
            } else if (filterStatus == 2) {
                message = "这批号码已接通，是否用回拨方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                message = "是否用回拨方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mCtx, CBDCallActivity.class);
                            intent.putExtra("Index", idx);
                            intent.putStringArrayListExtra("NameList", nameList);
                            intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskClass", taskClass);
                            intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            intent.putExtra("FromTask", true);
                            intent.putExtra("CallWay", 3);
                            startActivityForResult(intent, 706);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Batch call through CBTCallActivity with request 306, for callType 6.
     */
    private void makePhoneCBTCall(int idx) {
        ArrayList<String> phoneNumberList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        phoneIdShowList.clear();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        // phoneIdShowList is rebuilt above from the current rows, capped at 2000 like the names
        // and numbers, so the three lists line up by index.
        if (idx < phoneIdShowList.size()) {
            String message = "";
            if (filterStatus == 0 || filterStatus == 1) {
                message = "是否开始用回拨方式外呼？";
            } else if (filterStatus == 2) {
                message = "这批号码已接通，是否用回拨方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                message = "是否用回拨方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mCtx, CBTCallActivity.class);
                            intent.putExtra("Index", idx);
                            intent.putStringArrayListExtra("NameList", nameList);
                            intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskClass", taskClass);
                            intent.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            intent.putExtra("FromTask", true);
                            intent.putExtra("CallWay", 3);
                            startActivityForResult(intent, 306);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * 201 (task picker) and 401 (detail screen) reload only when the result carries the expected
     * extra, while every call-screen request reloads in any case with backFromCall true. Each
     * reload path turns paging back on first, so the reload fetches a single 40-row page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        if (requestCode == 201) {
            Bundle bundle = Common.getIntentExtras(resultIntent);
            if (bundle != null && bundle.containsKey("TaskId")) {
                taskId = bundle.getInt("TaskId", 0);
                switchPage.setChecked(true);
                backFromCall = false;
                loadData(true);
            }
        } else if (requestCode == 401) {
            Bundle bundle = Common.getIntentExtras(resultIntent);
            if (bundle != null) {
                if (bundle.getString("DataChanged").equals("Y")) {
                    switchPage.setChecked(true);
                    backFromCall = false;
                    loadData(true);
                }
            }
        } else if (requestCode == 303 || requestCode == 304 || requestCode == 306 || requestCode == 301 || requestCode == 305 || requestCode == 706 || requestCode == 705) {
            // 301, 303 to 306, 705 and 706 are the request codes of every call screen started in
            // this class, both batch and single.
            switchPage.setChecked(true);
            backFromCall = true;
            loadData(true);
        }

        // Checked apart from the chain above: the chooser's result replaces both tag lists and
        // redraws labelsOther, and the filter applies on the next search.
        if (requestCode == 606) {
            Bundle bundle = Common.getIntentExtras(resultIntent);
            if (bundle != null) {
                if (bundle.containsKey("ReturnTagIdList")) {
                    selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
                    selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");
                    labelsOther.setLabels(selectedTagNameList);
                }
            }
        }
    }

    /**
     * Final step of a successful load. It closes the refresh header, footer and dialog, may
     * schedule auto-dial, then rebuilds phoneIdShowList, redraws and leaves batch-return mode.
     */
    private void setupListView() {
        // Equal counts mean the server has no more rows, so load-more is switched off. Otherwise
        // it is re-armed, which matters after a reload that follows a fully loaded list.
        if (dataList.size() == total) {
            mRefreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.finishLoadMore();
        }

        mRefreshLayout.finishRefresh();
        hideProgressDialog();
        // After returning from a call screen with auto-load enabled, the list is still rebound,
        // and fabCall is also clicked again one second later to dial the next batch. callAuto
        // defaults to true when the preference was never written.
        if (backFromCall && UserData.getCallNeedAutoLoad(mCtx)) {
            //外呼回来后设置自动拨打功能
            if (dataList.size() > 0) {
                SharedPreferences config = mCtx.getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                boolean callAuto = config.getBoolean("callAuto", true);
                if (callAuto) {
                    Toasty.info(mCtx, "即将自动拨打下一批号码...", Toast.LENGTH_SHORT, true).show();
                    // Runs 1 s after this load. performClick goes through fabCall's listener, so
                    // the expiry, limit, auto-load and callType choices all run again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fabCall.performClick();
                        }
                    }, 1000);
                }
            }

        }
        {
            // Rebuilt for the detail screen with up to 5000 ids, which is why rows at position
            // 5000 or later open details by phoneId alone. A posted auto-dial click rebuilds it
            // again later with its 2000 cap.
            phoneIdShowList.clear();
            if (dataList.isEmpty()) {
                layNoData.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                layLoading.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < dataList.size(); i++) {
                    if (i < 5000) {
                        phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
                    }
                }
                // Notifying while the list scrolls or computes a layout can throw, so the notify
                // is put off by 900 ms in that case; any exception only shows a slow-down toast.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toasty.info(mCtx, "请慢一点...", Toast.LENGTH_SHORT, true).show();
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                adapter.notifyDataSetChanged();
                            }catch(Exception e) {
                                Toasty.info(mCtx, "请慢一点...", Toast.LENGTH_SHORT, true).show();
                            }
                        }
                    }, 900);
                }
                layNoData.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                layLoading.setVisibility(View.GONE);
            }
            // Shows the total and the loaded count, for example 95 and 40 after the first page in
            // paged mode.
            String recordCount = MessageFormat.format("共{0}条，已加载{1}条",
                    Common.covertToCash(total), Common.covertToCash(dataList.size()));
            tvRecordCount.setText(recordCount);

            // Each finished load ends batch-return mode and drops the selection, since the
            // selected ids may no longer be in the list.
            isBatchReturn = false;
            layReturn.setVisibility(View.GONE);
            returnList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Confirms, then releases one number back to the task from the dialog callback; the 232 branch
     * handles the reply and reloads.
     */
    private void turnBackItem(int phoneId, String phoneNumber) {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请确认是否将号码“" + phoneNumber + "”退回任务？");
        builder.setPositiveButton("确认", (dialogInterface, i) -> {
            JSONObject json = new JSONObject();
            // phoneIdArray is sent as a one-element array, the same field that batchReturn fills
            // with several ids.
            json.put("phoneIdArray", new int[]{phoneId});
            json.put("taskId", taskId);
            Api.getInstance().handleReleaseTaskPhone(json.toJSONString(), handler, mCtx);
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Single-number call from the row menu. The confirmation appears until the user confirms once,
     * after which hasCallRemind is stored as true and later calls go straight to doCall. The
     * prompt wording follows callType.
     */
    private void makeCall(int selectPhoneId, String selectPhoneNumber, String selectName, String selectCompany) {
        boolean hasCallRemind = UserData.getHasCallRemind(mCtx);
        if (hasCallRemind) {
            doCall(selectPhoneId, selectPhoneNumber, selectName, selectCompany);
        } else {
            String message = "";
            if (callType == 1) {
                message = "是否开始用网络电话拨打“" + selectPhoneNumber + "”？";
            } else if (callType == 3 || callType == 6 || callType == 7 || callType == 8 || callType == 11 || callType == 13 || callType == 14) {
                message = "是否开始用回拨模式拨打“" + selectPhoneNumber + "”？";
            } else if (callType == 4) {
                message = "是否开始用呼转模式拨打“" + selectPhoneNumber + "”？";
            } else if (callType == 5 || callType == 9) {
                message = "是否开始用AXB模式拨打“" + selectPhoneNumber + "”？";
            } else {
                message = "是否开始拨打“" + selectPhoneNumber + "”？";
            }
            new MessageDialog.Builder(mCtx)
                    .setMessage(message)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserData.setHasCallRemind(mCtx, true);
                            doCall(selectPhoneId, selectPhoneNumber, selectName, selectCompany);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Starts a call screen for one number in SINGLE mode with CallWay 2, using the same callType
     * mapping and request codes as the batch methods. Only the default screen receives the
     * company.
     */
    private void doCall(int selectPhoneId, String selectPhoneNumber, String selectName, String selectCompany) {
        if (callType == 1) {
            Intent intent = new Intent(mCtx, SipCallActivity.class);
            intent.putExtra("RecordMode", "SINGLE");
            intent.putExtra("PhoneNumber", selectPhoneNumber);
            intent.putExtra("PhoneId", selectPhoneId);
            intent.putExtra("Name", selectName);
            intent.putExtra("TaskClass", taskClass);
            intent.putExtra("FromTask", true);
            intent.putExtra("CallWay", 2);
            startActivityForResult(intent, 301);
        } else {
            if (callType == 3 || callType == 7) {
                Intent intent = new Intent(mCtx, CBCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", selectPhoneNumber);
                intent.putExtra("PhoneId", selectPhoneId);
                intent.putExtra("Name", selectName);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 2);
                startActivityForResult(intent, 304);
            } else if (callType == 6) {
                Intent intent = new Intent(mCtx, CBTCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", selectPhoneNumber);
                intent.putExtra("PhoneId", selectPhoneId);
                intent.putExtra("Name", selectName);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 2);
                startActivityForResult(intent, 306);
            } else if (callType == 5) {
                Intent intent = new Intent(mCtx, AXBCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", selectPhoneNumber);
                intent.putExtra("PhoneId", selectPhoneId);
                intent.putExtra("Name", selectName);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 2);
                startActivityForResult(intent, 305);
            } else if (callType == 8 || callType == 11 || callType == 13 || callType == 14) {
                Intent intent = new Intent(mCtx, CBDCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", selectPhoneNumber);
                intent.putExtra("PhoneId", selectPhoneId);
                intent.putExtra("Name", selectName);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 2);
                startActivityForResult(intent, 706);
            } else if (callType == 9) {
                Intent intent = new Intent(mCtx, AXBDCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", selectPhoneNumber);
                intent.putExtra("PhoneId", selectPhoneId);
                intent.putExtra("Name", selectName);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 2);
                startActivityForResult(intent, 705);
            } else {
                Intent intent = new Intent(mCtx, SimCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", selectPhoneNumber);
                intent.putExtra("PhoneId", selectPhoneId);
                intent.putExtra("Name", selectName);
                intent.putExtra("Company", selectCompany);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", true);
                intent.putExtra("CallWay", 2);
                startActivityForResult(intent, 303);
            }
        }
    }

    /**
     * Confirms, then releases every id in returnList; an empty selection only warns.
     * returnList.toArray gives an Object[] of Integers, which fastjson writes as a JSON array.
     */
    private void batchReturn() {
        int returnCount = returnList.size();
        if (returnCount == 0) {
            Toasty.warning(mCtx, "请选中要退回的号码！", Toast.LENGTH_LONG, true).show();
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
            builder.setMessage("是否退回选中的" + returnCount + "个号码？");
            builder.setPositiveButton("确认", (dialogInterface, i) -> {
                JSONObject json = new JSONObject();
                json.put("taskId", taskId);
                json.put("phoneIdArray", returnList.toArray());
                Api.getInstance().handleReleaseTaskPhone(json.toJSONString(), handler, mCtx);
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Toggles batch-return mode and rebinds so every row shows or hides its check mark. Leaving
     * the mode here keeps returnList, which btnCancel and setupListView clear.
     */
    private void setBatchReturn() {
        if (isBatchReturn) {
            layReturn.setVisibility(View.GONE);
            isBatchReturn = false;
        } else {
            layReturn.setVisibility(View.VISIBLE);
            isBatchReturn = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks one number with callStatus 8, the picker's cancelled-dial id, by uploading a
     * zero-length dial result stamped with the current time; the 624 branch reloads on success.
     */
    private void setCancelCall(int phoneId) {
        new Thread(() -> {
            JSONObject json = new JSONObject();
            json.put("phoneId", phoneId);
            json.put("callLen", 0);
            json.put("callTime", Common.getSysNowTime());
            json.put("callStatus", 8);
            json.put("cardSequence", 0);
            json.put("filepath", "");
            json.put("callType", 2);
            json.put("transferPhoneNumber", "");//转接的手机号
            json.put("callWay", 0);
            Api.getInstance().handleUploadDialResultDirect(json.toJSONString(), handler, mCtx);
        }).start();
    }

    /**
     * Fragment context-item callbacks can reach every fragment in the activity, so
     * getUserVisibleHint limits handling to the visible one. Items 20 to 24 act on the row the
     * adapter stored on long press, and 22 starts a batch call from that row's index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case 20:
                    turnBackItem(adapter.getPhoneId(), adapter.getPhoneNumber());
                    break;
                case 21:
                    if (!Common.checkExpire(mCtx)) {

                    } else if (Common.checkOverLimit(mCtx)) {
                        makeCall(adapter.getPhoneId(), adapter.getPhoneNumber(), adapter.getName(), adapter.getCompany());
                    }
                    break;
                case 22:
                    if (!Common.checkExpire(mCtx)) {

                    } else if (Common.checkOverLimit(mCtx)) {
                        if (callType == 1) {
                            makeSipCall(adapter.getSelectIndex());
                        } else if (callType == 3 || callType == 7) {
                            makePhoneCBCall(adapter.getSelectIndex());
                        } else if (callType == 6) {
                            makePhoneCBTCall(adapter.getSelectIndex());
                        } else if (callType == 5) {
                            makePhoneAXBCall(adapter.getSelectIndex());
                        } else if (callType == 8 || callType == 11
                                || callType == 13 || callType == 14) {
                            makePhoneCBDCall(adapter.getSelectIndex());
                        } else if (callType == 9) {
                            makePhoneAXBDCall(adapter.getSelectIndex());
                        } else {
                            makePhoneCall(adapter.getSelectIndex());
                        }
                    }
                    break;
                case 23:
                    setBatchReturn();
                    break;
                case 24:
                    setCancelCall(adapter.getPhoneId());
                    break;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Binds task rows from the shared list and records the long-pressed row for the fragment's
     * context menu. It reads fragment state directly (isBatchReturn, returnList, phoneIdShowList,
     * fabCall), so it relies on being an inner class of this fragment.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;
        /**
         * Written only by the long-click listener and read by onContextItemSelected; they keep the
         * last pressed row until another long press.
         */
        private int selectIndex;
        private int selectPhoneId;
        private String selectPhoneNumber, selectName, selectCompany;

        SimpleItemRecyclerViewAdapter(Fragment parent,
                                      List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        public int getSelectIndex() {
            return selectIndex;
        }

        public void setSelectIndex(int pos) {
            selectIndex = pos;
        }

        public int getPhoneId() {
            return selectPhoneId;
        }

        public void setPhoneId(int phoneId) {
            selectPhoneId = phoneId;
        }

        public String getPhoneNumber() {
            return selectPhoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            selectPhoneNumber = phoneNumber;
        }

        public String getName() {
            return selectName;
        }

        public void setName(String name) {
            selectName = name;
        }

        public String getCompany() {
            return selectCompany;
        }

        public void setCompany(String company) {
            selectCompany = company;
        }

        @Override
        public SimpleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_task_record_list, parent, false);
            return new SimpleItemRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SimpleItemRecyclerViewAdapter.ViewHolder holder, final int position) {

            // Shown 1-based, so position 0 reads [ 1 ].
            holder.tvIndex.setText("[ " + (position + 1) + " ]");

            if (isBatchReturn) {
                holder.ivItemCheck.setVisibility(View.VISIBLE);
                // The int cast boxes to Integer, so contains compares by value against the ids
                // stored in returnList.
                if (returnList.contains((int) mValues.get(position).get("phoneId"))) {
                    holder.ivItemCheck.setImageResource(R.mipmap.radio_normal_press);
                } else {
                    holder.ivItemCheck.setImageResource(R.mipmap.radio_normal);
                }
            } else {
                holder.ivItemCheck.setVisibility(View.GONE);
            }

            // cname must be a non-null String. A name of up to 4 characters shows in brackets next
            // to the number, while a longer one, say 6 characters, moves to tvNameLong.
            String name = (String) mValues.get(position).get("cname");
            if (name.isEmpty()) {
                holder.tvName.setText("");
                holder.tvNameLong.setVisibility(View.GONE);
            } else {
                if (name.length() > 4) {
                    holder.tvName.setText("");
                    holder.tvNameLong.setText("客户姓名：" + name);
                    holder.tvNameLong.setVisibility(View.VISIBLE);
                } else {
                    holder.tvName.setText("（" + name + "）");
                    holder.tvNameLong.setVisibility(View.GONE);
                }
            }

            String company = (String) mValues.get(position).get("company");
            if (company == null || company.isEmpty()) {
                holder.tvCompany.setVisibility(View.GONE);
            } else {
                holder.tvCompany.setVisibility(View.VISIBLE);
                holder.tvCompany.setText("公司名称：" + company);
            }

            holder.tvPhone.setText(mValues.get(position).get("phoneNumber").toString());
            holder.tvRecordLength.setText("通话 " + mValues.get(position).get("callLen") + " 秒");
            // isCustomer and isExistAudio must be Boolean values in the row map; unboxing a
            // missing key throws.
            if ((boolean) mValues.get(position).get("isCustomer")) {
                holder.ivCustomerFlag.setVisibility(View.VISIBLE);
            } else {
                holder.ivCustomerFlag.setVisibility(View.GONE);
            }
            if ((boolean) mValues.get(position).get("isExistAudio")) {
                holder.ivAudioFlag.setVisibility(View.VISIBLE);
            } else {
                holder.ivAudioFlag.setVisibility(View.GONE);
            }

            // Repeat count appears only from the second dial on: null, 0 or 1 hides it, and 3
            // shows that the number was dialled 3 times.
            if (mValues.get(position).get("dialSequence") == null) {
                holder.tvCallTimes.setVisibility(View.INVISIBLE);
            } else {
                int dialSeqence = (int) mValues.get(position).get("dialSequence");
                if (dialSeqence <= 1) {
                    holder.tvCallTimes.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvCallTimes.setVisibility(View.VISIBLE);
                    holder.tvCallTimes.setText("已拨 " + dialSeqence + " 次");
                }
            }

            // callTime may be null, but followupContent and memo must be present because toString
            // is called on them.
            String callTime = (String) mValues.get(position).get("callTime");
            String followupContent = mValues.get(position).get("followupContent").toString();
            String markName = Common.mergeMarkFollowup(mValues.get(position).get("memo").toString(),
                    followupContent);

            if (markName.isEmpty()) {
                holder.tvLastFollowUp.setVisibility(View.GONE);
            } else {
                holder.tvLastFollowUp.setText("客户备注：" + markName);
                holder.tvLastFollowUp.setVisibility(View.VISIBLE);
            }

            // A tag without a colour keeps the chip and clears its background. Colours go through
            // Color.parseColor, so they must be #RRGGBB, #AARRGGBB or a colour name it accepts.
            String tagName = (String) mValues.get(position).get("tagName");
            if (tagName.isEmpty()) {
                holder.tvRecordFlag.setVisibility(View.GONE);
            } else {
                String tagColor = (String) mValues.get(position).get("tagColor");
                if (!tagColor.isEmpty()) {
                    GradientDrawable myGrad = new GradientDrawable();
                    myGrad.setColor(Color.parseColor(tagColor));
                    myGrad.setCornerRadius(20f);
                    holder.tvRecordFlag.setBackground(myGrad);
                } else {
                    holder.tvRecordFlag.setBackground(null);
                }
                holder.tvRecordFlag.setText(tagName);
                holder.tvRecordFlag.setVisibility(View.VISIBLE);
            }

            // cardSequence -1 marks an incoming call. It shows the in-call icon and the
            // incoming-time label, and when callTime is empty createTime is shown as the import
            // time instead.
            int tempCallMode = Common.getCallTypeByMode((int) mValues.get(position).get("callMode"));
            int sequence = (int) mValues.get(position).get("cardSequence");
            if (sequence == -1) {
                holder.ivCallIn.setVisibility(View.VISIBLE);
                if (callTime == null || callTime.isEmpty()) {
                    holder.tvDate.setText("导入时间 " + mValues.get(position).get("createTime").toString());
                } else {
                    holder.tvDate.setText("来电时间 " + callTime);
                }
            } else {
                holder.ivCallIn.setVisibility(View.GONE);
                if (callTime == null || callTime.isEmpty()) {
                    holder.tvDate.setText("导入时间 " + mValues.get(position).get("createTime").toString());
                } else {
                    holder.tvDate.setText("外呼时间 " + callTime);
                }
            }


            // Codes match the status picker ids plus 4; only 2 (connected) shows the call length.
            // An unknown code leaves a recycled holder's previous status text.
            switch ((int) mValues.get(position).get("callStatus")) {
                case 1:
                    Common.setStatusNew(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 2:
                    Common.setStatusConnected(mParent.getContext(), holder.tvCallStatus, tempCallMode, sequence);
                    holder.tvRecordLength.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Common.setStatusUnConnected(mParent.getContext(), holder.tvCallStatus, tempCallMode, sequence);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 7:
                    Common.setStatusNone(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 5:
                    Common.setStatusRisk(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 6:
                    Common.setStatusBlack(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 4:
                    Common.setStatusFail(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 8:
                    Common.setStatusSkip(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
            }

            // businessTagNameArray must be a JSONArray; an empty array clears the labels left by a
            // recycled holder.
            JSONArray objArray = (JSONArray) mValues.get(position).get("businessTagNameArray");
            if (objArray.size() > 0) {
                ArrayList<String> tempList = new ArrayList<>();
                for (int i = 0; i < objArray.size(); i++) {
                    tempList.add(objArray.get(i).toString());
                }
                holder.labelsOther.setLabels(tempList);
            } else {
                holder.labelsOther.removeAllViews();
            }

            holder.itemView.setTag(mValues.get(position));
            // In batch mode a tap toggles the row's id in returnList and swaps the check icon
            // directly without a notify; otherwise it opens the detail screen under request 401.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (isBatchReturn) {
                            Integer phoneId = (Integer) mValues.get(position).get("phoneId");
                            if (returnList.contains(phoneId)) {
                                // phoneId is an Integer, so remove(Object) removes the id value
                                // rather than the element at that index.
                                returnList.remove(phoneId);
                                holder.ivItemCheck.setImageResource(R.mipmap.radio_normal);
                            } else {
                                returnList.add(phoneId);
                                holder.ivItemCheck.setImageResource(R.mipmap.radio_normal_press);
                            }
                        } else {
                            if (Common.isNotFastDoubleClick()) {
                                Context context = v.getContext();
                                // phoneIdShowList holds at most 5000 ids, so rows from position
                                // 5000 open the detail screen alone by phoneId instead of in list
                                // mode.
                                if (position >= 5000) {
                                    Toasty.info(v.getContext(), "超过5000条，只能单条记录查看哦！", Toast.LENGTH_SHORT, true).show();
                                    int phoneId = (int) mValues.get(position).get("phoneId");
                                    Intent intent = new Intent(context, RecordDetailActivity.class);
                                    intent.putExtra("PhoneId", phoneId);
                                    intent.putExtra("RecordMode", "SINGLE");
                                    intent.putExtra("FromTask", true);
                                    // TaskCanCall mirrors fabCall's visibility, which
                                    // setTaskTipData hides for task statuses 4 and 5.
                                    if (fabCall.getVisibility() == View.VISIBLE) {
                                        intent.putExtra("TaskCanCall", true);
                                    } else {
                                        intent.putExtra("TaskCanCall", false);
                                    }
                                    mParent.startActivityForResult(intent, 401);
                                } else {
                                    Intent intent = new Intent(context, RecordDetailActivity.class);
                                    intent.putExtra("Index", position);
                                    intent.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                                    intent.putExtra("RecordMode", "LIST");
                                    intent.putExtra("FromTask", true);
                                    if (fabCall.getVisibility() == View.VISIBLE) {
                                        intent.putExtra("TaskCanCall", true);
                                    } else {
                                        intent.putExtra("TaskCanCall", false);
                                    }
                                    mParent.startActivityForResult(intent, 401);
                                }
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            });

            // Returns false so the long press goes on to open the context menu. If reading the row
            // throws, the previous selection stays in place.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //记录长按的条目，供上下文菜单使用
                    try {
                        int _phoneId = (int) mValues.get(position).get("phoneId");
                        String _phoneNumber = mValues.get(position).get("phoneNumber").toString();
                        String _name = mValues.get(position).get("cname").toString();
                        String _company = mValues.get(position).get("company").toString();
                        setPhoneId(_phoneId);
                        setPhoneNumber(_phoneNumber);
                        setSelectIndex(position);
                        setName(_name);
                        setCompany(_company);
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds one row's views and builds that row's context menu, registering itself on the item
         * view in the constructor.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView tvPhone, tvName, tvDate, tvRecordLength, tvRecordFlag, tvCallStatus, tvLastFollowUp, tvCallTimes, tvNameLong, tvCompany, tvIndex;
            final View ivCustomerFlag, ivAudioFlag;
            final ImageView ivItemCheck;
            final View ivCallIn;
            final LabelsView labelsOther;

            ViewHolder(View view) {
                super(view);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvName = view.findViewById(R.id.tvName);
                tvDate = view.findViewById(R.id.tvDate);
                tvRecordLength = view.findViewById(R.id.tvRecordLength);
                tvRecordFlag = view.findViewById(R.id.tvRecordFlag);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
                ivCustomerFlag = view.findViewById(R.id.ivCustomerFlag);
                tvLastFollowUp = view.findViewById(R.id.tvLastFollowUp);
                tvCallTimes = view.findViewById(R.id.tvCallTimes);
                tvNameLong = view.findViewById(R.id.tvNameLong);
                tvCompany = view.findViewById(R.id.tvCompany);
                ivItemCheck = view.findViewById(R.id.ivItemCheck);
                ivAudioFlag = view.findViewById(R.id.ivAudioFlag);
                labelsOther = view.findViewById(R.id.labelsOther);
                ivCallIn = view.findViewById(R.id.ivCallIn);
                tvIndex = view.findViewById(R.id.tvIndex);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The menu appears only while fabCall is visible, and item 24 only on the status 1
                // list. Ids 20 to 24 are the ones onContextItemSelected switches on.
                if (fabCall.getVisibility() == View.VISIBLE) {
                    menu.add(0, 20, 0, "号码退回任务");
                    menu.add(0, 21, 0, "拨打此号码");
                    menu.add(0, 22, 0, "开始批量拨打");
                    menu.add(0, 23, 0, "批量退回号码");
                    if (filterStatus == 1) {
                        menu.add(0, 24, 0, "号码取消拨打");
                    }
                }
            }
        }
    }


}
