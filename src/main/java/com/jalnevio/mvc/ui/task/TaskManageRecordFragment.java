/*
 * Shows one task's phone records in a paged, filterable list, and hosts the menus that import
 * numbers into the task, export the loaded rows, and delete or recall single records. Loading runs
 * as a chain. initData asks for the seat options, then the seat reply starts the record query, and
 * that reply starts the tag-options query. Every network reply comes back through the single
 * handler, keyed by msg.what. The handler appends rows to dataList, which the adapter reads
 * directly, and setupRecyclerView then refreshes the counts, the empty state and the paging
 * footer. Import and assign screens return through onActivityResult by request code, and most of
 * those paths end in loadData or getData to reload the list.
 */
package com.jalnevio.mvc.ui.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.jalnevio.filepicker.FilePicker;
import com.jalnevio.filepicker.utils.Constant;
import com.jalnevio.mvc.DataCleanActivity;
import com.jalnevio.mvc.FileUploadActivity2;
import com.jalnevio.mvc.GoodDataPayActivity;
import com.jalnevio.mvc.ImportAreaActivity;
import com.jalnevio.mvc.ImportInputActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.OtherTagsChoseActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.RecordDetailActivity;
import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.TaskRecordAssignActivity;
import com.jalnevio.mvc.TaskRecordReceiveSetActivity;
import com.jalnevio.mvc.WebActivity;
import com.jalnevio.mvc.data.DataCommon;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.menu.FileFromMenu;
import com.jalnevio.mvc.menu.TaskRecordTopMenu;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters here. onCreate reads the arguments and the shared ViewModel, and
 * initView builds the list and the search popup. initEvent wires the listeners, and initData
 * resets the filters and starts the first load. Each network call runs off the main thread, and
 * its result comes back through handler.
 */
public class TaskManageRecordFragment extends BaseLazyFragment {
    private static final String TAG = "TaskManageRecordFragment";

    /**
     * These are the argument keys written by newInstance and read in onCreate.
     */
    public static final String TASK_ID = "TaskId";
    public static final String UNAME = "UName";

    /**
     * This stays 0 when the fragment was created without arguments. It is sent with every task
     * request and passed to every import and assign screen.
     */
    private int taskId;
    /**
     * This is the task's owner name. It is compared with the signed-in user name to decide whether
     * export, delete and the more-actions button are allowed for roles other than 1.
     */
    private String uname;
    private TaskViewModel taskViewModel;

    private EditText etSearch;
    private TextView tvFilter;

    private TextView tvRecordCount;
    private View tvExcel;

    private TextView tvHelp;
    private View ivSearchTip;
    private View layNoData;
    private View layLoading;
    private RefreshLayout mRefreshLayout;
    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    private FloatingActionButton fabMore;

    private View tvReset;
    private View tvSearch;
    private PopupWindow searchWindow;
    private TextView tvStatus;
    private TextView tvStatusId;
    private TextView tvSeat;
    private TextView tvSeatId;
    private TextView tvTags;
    private TextView tvTagsId;
    private RadioGroup rgIntention;
    private RadioButton rdIntentionAll;
    private RadioGroup rgAssign;
    private RadioButton rdAssignAll;
    private EditText etCustomerNumber;
    private EditText etCustomerName;
    private Switch switchPage;
    private LabelsView labelsOther;
    private View layOtherTags;

    /**
     * Each entry is a map with ListItemImage, ListItemTitle and ListItemId keys.
     * Control.DataChoice shows the entries and writes the chosen title and id into the paired text
     * views, such as tvStatus and tvStatusId.
     */
    private List<Map<String, Object>> statusItems = new ArrayList<>();
    private List<Map<String, Object>> seatItems = new ArrayList<>();
    private List<Map<String, Object>> tagsItems = new ArrayList<>();

    //搜索
    private int filterStatus;
    /**
     * The radio listeners code intention and assign as 0 for all, 1 for yes and 2 for no. The
     * values are sent unchanged as intentionStatus and assignStatus.
     */
    private int filterIntention;
    private int filterAssign;
    private int filterTagsId;
    private int filterSeatId;
    private String filterCustomerName;
    private String filterCustomerNumber;

    /**
     * When true, one page of 40 rows is fetched per request and more rows come from pull-up. When
     * false, the 608 reply keeps requesting pages until dataList reaches total.
     */
    private boolean loadByPage = true;

    private TextView tvPageResult;

    /**
     * The adapter holds this same list instance. It is cleared and appended in place and never
     * replaced, so the adapter sees every change once notifyDataSetChanged runs in
     * setupRecyclerView.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();

    private Context mCtx;
    /**
     * This is the server's row count for the current filter, taken from the latest 608 reply.
     * setupRecyclerView compares it with dataList.size() to decide whether more data can load.
     */
    private int total = 0;

    /**
     * This is the 1-based page sent as "page". getData resets it to 1, load-more adds 1, and a
     * failed 608 reply takes the increment back.
     */
    private int page = 1;

    /**
     * This is static, so every instance of the fragment and the static adapter share it.
     * setupRecyclerView refills it with the phoneId of up to the first 5000 rows, and a row click
     * passes it so the detail screen can step through the list.
     */
    private static ArrayList<Integer> phoneIdList = new ArrayList<>();

    /**
     * The 620 reply sets this value, and the polling TimerTask sends it with every upload-result
     * request.
     */
    private int cloudTaskId; //上传结果task id

    /**
     * The tag picker replaces both lists (request 606), and the reset button clears them.
     * getRecordData joins the ids into businessTagId.
     */
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();

    /**
     * Nothing in this class changes it. It is sent with list, import, delete and upload requests.
     */
    private int taskClass = 1;

    /**
     * The older Activity overload and the Context overload both store the host as mCtx, which all
     * dialogs, API calls and UserData reads use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        mCtx = ctx;
    }

    /**
     * Stops any upload polling before mCtx is cleared, so the TimerTask no longer posts requests
     * for a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        destroyUploadTimer();
        mCtx = null;
    }

    /**
     * Requests the tag options on a background thread. The reply arrives as msg.what 606 and fills
     * tagsItems for the tag chooser in the search popup.
     */
    private void loadTaskTags() {
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("taskId", taskId);

                Api.getInstance().handleListTagOptions(map, handler, mCtx);
            }
        }.start();
    }

    public TaskManageRecordFragment() {
    }

    /**
     * Stores taskId and uname in the argument bundle so that onCreate can read them again after
     * the fragment is recreated.
     */
    public static TaskManageRecordFragment newInstance(int taskId, String uname) {
        TaskManageRecordFragment fragment = new TaskManageRecordFragment();
        Bundle args = new Bundle();
        args.putInt(TASK_ID, taskId);
        args.putString(UNAME, uname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_task_manage_record;
    }

    /**
     * The ViewModel is scoped to the host activity, so task type, task status and the
     * detail-refresh flag are shared with the other screens of that activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            taskId = extras.getInt(TASK_ID, 0);
            uname = extras.getString(UNAME);
        }
        // The fragment reads task type (for the top menu) and task status (in onResume) from this
        // model, and sets the refresh flag after imports and deletions.
        taskViewModel = new ViewModelProvider(getActivity()).get(TaskViewModel.class);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        layNoData = rootView.findViewById(R.id.layNoData);
        tvHelp = rootView.findViewById(R.id.tvHelp);
        tvHelp.setText("您尚未导入任务号码，点击试试");
        tvHelp.setVisibility(View.VISIBLE);
        layLoading = rootView.findViewById(R.id.layLoading);

        etSearch = rootView.findViewById(R.id.etSearch);

        // Set the adapter
        recyclerView = rootView.findViewById(R.id.records_item_list);
        // A cache of 20 views plus the drawing cache keeps rows bound while scrolling.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(mCtx, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Long-pressing a row opens the ViewHolder's context menu. The chosen item then reaches
        // onContextItemSelected of this fragment.
        this.registerForContextMenu(recyclerView);

        adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
        recyclerView.setAdapter(adapter);

        mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);

        tvFilter = rootView.findViewById(R.id.tvFilter);
        ivSearchTip = rootView.findViewById(R.id.ivSearchTip);
        tvRecordCount = rootView.findViewById(R.id.tvRecordCount);

        tvExcel = rootView.findViewById(R.id.tvExcel);

        LayoutInflater inflater;
        inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // There is no parent at inflate time because the view becomes the content of a
        // PopupWindow, not part of the fragment layout.
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_task_search, null);
        searchWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup lets the name and number fields receive keyboard input.
        // Outside-touchable lets a tap outside the popup close it.
        searchWindow.setOutsideTouchable(true);
        searchWindow.setFocusable(true);

        rgIntention = popupView.findViewById(R.id.rgIntention);
        tvReset = popupView.findViewById(R.id.tvReset);
        tvSearch = popupView.findViewById(R.id.tvSearch);
        rdIntentionAll = popupView.findViewById(R.id.rdIntentionAll);

        rgAssign = popupView.findViewById(R.id.rgAssign);
        rdAssignAll = popupView.findViewById(R.id.rdAssignAll);

        tvTags = popupView.findViewById(R.id.tvTags);
        tvTagsId = popupView.findViewById(R.id.tvTagsId);
        labelsOther = popupView.findViewById(R.id.labelsOther);
        layOtherTags = popupView.findViewById(R.id.layOtherTags);

        tvSeat = popupView.findViewById(R.id.tvSeat);
        tvSeatId = popupView.findViewById(R.id.tvSeatId);

        etCustomerNumber = popupView.findViewById(R.id.etCustomerNumber);
        etCustomerName = popupView.findViewById(R.id.etCustomerName);

        fabMore = rootView.findViewById(R.id.fabMore);

        tvStatus = popupView.findViewById(R.id.tvStatus);
        tvStatusId = popupView.findViewById(R.id.tvStatusId);

        switchPage = popupView.findViewById(R.id.switchPage);
        tvPageResult = popupView.findViewById(R.id.tvPageResult);
    }

    @SuppressLint({"RestrictedApi", "NonConstantResourceId"})
    @Override
    protected void initEvent() {
        super.initEvent();

        this.fabMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // The top menu opens only after the double-click guard and Common.checkExpire
                    // both pass. It gets the task type from the ViewModel.
                    if (Common.checkExpire(mCtx)) {
                        TaskRecordTopMenu menu = new TaskRecordTopMenu(view, menuHandler, taskViewModel.getTaskTypeValue().getValue());
                        menu.showLikePopDownMenu();
                    }
                }
            }
        });

        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (Common.checkExpire(mCtx)) {
                        // The help text opens the same menu as the floating button and anchors it
                        // to fabMore, so the menu appears in the same place either way.
                        TaskRecordTopMenu menu = new TaskRecordTopMenu(fabMore, menuHandler, taskViewModel.getTaskTypeValue().getValue());
                        menu.showLikePopDownMenu();
                    }
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke resets the page, clears the list and reloads. getData does the
                // same reset itself before it starts the request thread.
                page = 1;
                //先清空列表数据
                dataList.clear();
                getData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchWindow();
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

        // The visible fields are cleared here, and seat and tag are zeroed directly as well.
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intention and assign values come back to 0 through setChecked below.
                // Checking the "all" button fires the RadioGroup listener, which writes 0 when the
                // selection changes.
                tvTags.setText("");
                tvTagsId.setText("");
                tvSeat.setText("全部");
                tvSeatId.setText("");
                filterSeatId = 0;
                filterTagsId = 0;
                filterStatus = 0;
                filterCustomerName = "";
                filterCustomerNumber = "";
                rdIntentionAll.setChecked(true);
                rdAssignAll.setChecked(true);
                tvStatus.setText("");
                tvStatusId.setText("");

                // Clearing both lists means the next search sends an empty businessTagId. Removing
                // the label views keeps the popup in step with the emptied lists.
                selectedTagIdList.clear();
                selectedTagNameList.clear();
                labelsOther.removeAllViews();

                etCustomerName.setText("");
                etCustomerNumber.setText("");
            }
        });

        tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DataChoice writes the chosen status title and its id, for example "2", into
                // tvStatus and tvStatusId. getData later parses the id into filterStatus.
                Control.DataChoice(getActivity(), statusItems, tvStatus, tvStatusId, "请选择通话状态：", false, true, true);
            }
        });

        rgIntention.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the three known button ids change filterIntention. Any other id leaves the
                // current value unchanged.
                switch (i) {
                    case R.id.rdIntentionYes:
                        filterIntention = 1;
                        break;
                    case R.id.rdIntentionNo:
                        filterIntention = 2;
                        break;
                    case R.id.rdIntentionAll:
                        filterIntention = 0;
                        break;
                    default:
                        break;
                }
            }
        });

        rgAssign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rdAssignYes:
                        filterAssign = 1;
                        break;
                    case R.id.rdAssignNo:
                        filterAssign = 2;
                        break;
                    case R.id.rdAssignAll:
                        filterAssign = 0;
                        break;
                    default:
                        break;
                }
            }
        });

        tvSeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // The first seat entry has an empty id, so choosing it empties tvSeatId and
                    // getData sends seat 0.
                    Control.DataChoice(getActivity(), seatItems, tvSeat, tvSeatId, "请选择外呼坐席：", false, true, true);
                }
            }
        });

        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Control.DataChoice(getActivity(), tagsItems, tvTags, tvTagsId, "请选择意向标签：", false, true, true);
            }
        });

        switchPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only loadByPage and the hint text change here. The new mode takes effect on the
                // next search or reload.
                loadByPage = b;
                if (loadByPage) {
                    tvPageResult.setText("一次性加载40条，下拉加载更多");
                } else {
                    tvPageResult.setText("一次性全部加载（记录多时，速度会慢）");
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // If the list is still scrolling (a state other than idle), the refresh is refused
                // and the header closes at once. Otherwise the list reloads from page 1.
                if (recyclerView.getScrollState() != 0) {
                    Toasty.info(mCtx, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();
                } else {
                    getData();
                }
            }
        });

        //加载更多
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Load-more runs getRecordData on the main thread with the next page. The reply
                // appends to dataList, and a failed reply steps page back.
                page = page + 1;

                getRecordData();
            }
        });

        tvExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    exportExcel();
                }
            }
        });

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
    }

    private void setOtherTags() {
        // The current selection goes to the tag picker as two parallel lists. The reply arrives in
        // onActivityResult under request code 606.
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    @Override
    protected void initData() {
        super.initData();

        filterStatus = 0;
        filterIntention = 0;
        filterAssign = 0;
        filterTagsId = 0;
        filterSeatId = 0;
        filterCustomerName = "";
        filterCustomerNumber = "";

        // The WeChat import path in menuFileHandler stores taskId here. Resetting it to 0 on each
        // initData clears any value left by an earlier visit.
        UserData.setImportTaskId(mCtx, 0);

        initStatusData();
        loadData();
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // The guide label with a show count of 1 makes the library show this highlight of the
        // more-actions button only once per label.
        NewbieGuide.with(Common.getActivityByContext(mCtx))
                .setLabel("guide_task_more")
                .setShowCounts(1)
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(fabMore, HighLight.Shape.CIRCLE, null)
                        .setLayoutRes(R.layout.view_guide_task_more))

                .show();
    }

    private void initStatusData() {
        // The ids are strings because DataChoice writes them into a TextView, and getData parses
        // them back. The list has ids 1, 2, 3, 5, 6, 7 and 8, while the adapter also draws status
        // 4.
        statusItems.clear();
        //添加
        HashMap<String, Object> mapUnDialed = new HashMap<>();
        mapUnDialed.put("ListItemImage", "#9B7EFA");
        mapUnDialed.put("ListItemTitle", "未拨打");
        mapUnDialed.put("ListItemId", "1");
        statusItems.add(mapUnDialed);
        //添加
        HashMap<String, Object> mapDialed = new HashMap<>();
        mapDialed.put("ListItemImage", "#1BC98E");
        mapDialed.put("ListItemTitle", "已接通");
        mapDialed.put("ListItemId", "2");
        statusItems.add(mapDialed);
        //添加
        HashMap<String, Object> mapDial = new HashMap<>();
        mapDial.put("ListItemImage", "#EE8822");
        mapDial.put("ListItemTitle", "未接通");
        mapDial.put("ListItemId", "3");
        statusItems.add(mapDial);
        //添加
        HashMap<String, Object> mapRisk = new HashMap<>();
        mapRisk.put("ListItemImage", "#CC3333");
        mapRisk.put("ListItemTitle", "命中风险");
        mapRisk.put("ListItemId", "5");
        statusItems.add(mapRisk);
        //添加
        HashMap<String, Object> mapBlack = new HashMap<>();
        mapBlack.put("ListItemImage", "#131113");
        mapBlack.put("ListItemTitle", "黑名单");
        mapBlack.put("ListItemId", "6");
        statusItems.add(mapBlack);
        //添加
        HashMap<String, Object> mapDialing = new HashMap<>();
        mapDialing.put("ListItemImage", "#42A9FF");
        mapDialing.put("ListItemTitle", "拨打中");
        mapDialing.put("ListItemId", "7");
        statusItems.add(mapDialing);
        //添加
        HashMap<String, Object> mapCancelDial = new HashMap<>();
        mapCancelDial.put("ListItemImage", "#D9A36D");
        mapCancelDial.put("ListItemTitle", "取消拨打");
        mapCancelDial.put("ListItemId", "8");
        statusItems.add(mapCancelDial);
    }

    private void loadData() {
        // Shows a progress dialog and asks for seat options on a background thread. The 305 reply
        // fills seatItems, then calls getData and loadTaskTags, so loadData also reloads the
        // records.
        showProgressDialog("正在加载");
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleListSeatOptions(handler, mCtx);
            }
        }.start();
    }

    private void doSearch() {
        // The tip icon shows only while at least one filter differs from its empty or "all" state.
        // This makes a filtered list stand out from the full one.
        if (etCustomerNumber.getText().toString().isEmpty() &&
                etCustomerName.getText().toString().isEmpty() &&
                tvSeatId.getText().toString().isEmpty() &&
                tvTagsId.getText().toString().isEmpty() &&
                tvStatusId.getText().toString().isEmpty() &&
                selectedTagIdList.size() <= 0 &&
                rdIntentionAll.isChecked() &&
                rdAssignAll.isChecked()) {
            ivSearchTip.setVisibility(View.GONE);
        } else {
            ivSearchTip.setVisibility(View.VISIBLE);
        }

        // A full load can take many page requests, so a progress dialog covers it. Paged loading
        // relies on the inline loading view that getData shows.
        if (!loadByPage) {
            showProgressDialog("正在搜索，请耐心等待");
        }
        getData();
        searchWindow.dismiss();
    }

    private void showSearchWindow() {
        // Each tap on the filter text toggles the popup. It opens under the search field and is
        // pulled up 40dp so it overlaps that field.
        if (!searchWindow.isShowing()) {
            searchWindow.setAnimationStyle(R.style.GrowFromTop);
            searchWindow.showAsDropDown(etSearch, 0, -Common.getPixelsFromDp(mCtx, 40));
        } else {
            searchWindow.dismiss();
        }
    }

    /**
     * The first entry, "全部", has an empty id, so choosing it leaves tvSeatId empty, which getData
     * takes as seat 0. The other entries use userId as the id and uname as the title.
     */
    private void getSeats(List<Map<String, Object>> items) {
        // Each seat keeps its "photo" value appended to a fixed portrait address as the image.
        // "uname" and "userId" are turned into strings, so a seat map without either key fails
        // here.
        seatItems.clear();
        HashMap<String, Object> mapAll = new HashMap<>();
        mapAll.put("ListItemImage", R.mipmap.ic_main_seat);
        mapAll.put("ListItemTitle", "全部");
        mapAll.put("ListItemId", "");
        seatItems.add(mapAll);
        for (Map<String, Object> item : items) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ListItemImage", "https://cc.callcenter.example/static/portrait/" + item.get("photo"));
            map.put("ListItemTitle", item.get("uname").toString());
            map.put("ListItemId", item.get("userId").toString());
            seatItems.add(map);
        }
    }

    private void setTagsData(List<Map<String, Object>> items) {
        // The tag values are copied as they arrive, without toString, so tagId stays in the type
        // the JSON parser produced. DataChoice shows the entries in server order.
        tagsItems.clear();
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ListItemImage", items.get(i).get("tagColor"));
            map.put("ListItemTitle", items.get(i).get("tagName"));
            map.put("ListItemId", items.get(i).get("tagId"));
            tagsItems.add(map);
        }
    }

    /**
     * The seat, tag and status ids are copied from their text fields, an empty field giving 0 (no
     * filter). Name and number are always copied, so an empty field sends an empty string.
     */
    private void getData() {
        if (!tvSeatId.getText().toString().isEmpty()) {
            filterSeatId = Common.parseInt(tvSeatId.getText().toString());
        } else {
            filterSeatId = 0;
        }
        if (!tvTagsId.getText().toString().isEmpty()) {
            filterTagsId = Common.parseInt(tvTagsId.getText().toString());
        } else {
            filterTagsId = 0;
        }
        filterCustomerName = etCustomerName.getText().toString();
        filterCustomerNumber = etCustomerNumber.getText().toString();
        if (!tvStatusId.getText().toString().isEmpty()) {
            filterStatus = Common.parseInt(tvStatusId.getText().toString());
        } else {
            filterStatus = 0;
        }

        //显示加载进度条
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // Every call restarts at page 1 with an empty list, so a new search never mixes with rows
        // from the previous filter.
        page = 1;
        dataList.clear();

        // The request runs off the main thread. Its reply is delivered to handler as msg.what 608,
        // which appends the rows.
        new Thread() {
            @Override
            public void run() {
                getRecordData();
            }
        }.start();
    }

    private void getRecordData() {
        // The selected tag ids are sent as one comma-joined string, for example [3, 7] gives
        // "3,7", or as "" when none is selected.
        String businessTagIdList = "";
        if (selectedTagIdList.size() > 0) {
            businessTagIdList = TextUtils.join(",", selectedTagIdList);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("taskId", taskId);
        map.put("taskClass", taskClass);
        map.put("callStatus", filterStatus);
        map.put("cname", filterCustomerName);
        map.put("phoneNumber", filterCustomerNumber);
        map.put("tagId", filterTagsId);
        map.put("businessTagId", businessTagIdList);
        map.put("intentionStatus", filterIntention);
        map.put("assignStatus", filterAssign);
        map.put("seatId", filterSeatId);
        // A page size of 40 matches the paging hint text, and the full-load loop in the 608 branch
        // counts against total in steps of this size.
        map.put("pageSize", 40);
        map.put("page", page);

        Api.getInstance().handleListTaskPhone(map, handler, mCtx);
    }

    private void setTaskRun() {
        // Asks whether to start calling for this task. On confirm it sends taskStatus 3 for this
        // taskId and marks the host activity's data as changed.
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("是否安排任务开始外呼？");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject json = new JSONObject();
                json.put("taskId", taskId);
                json.put("taskStatus", 3);

                Api.getInstance().handleUpdateTaskStatus(json.toJSONString(), handler, mCtx);
                //标识数据发生改变
                Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    //导出数据
    @SuppressLint("SimpleDateFormat")
    private void exportExcel() {
        // Export needs all-files access. With it granted the export runs at once. Without it the
        // rationale dialog appears first.
        if (XXPermissions.isGranted(mCtx, Permission.MANAGE_EXTERNAL_STORAGE)) {
            exportExcelFile();
        } else {
            perCheckGrant();
        }
    }

    private void perCheckGrant() {
        //提示用户同意
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelAble(false);

        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Never" is stored when the user chose not to be asked again. In that case the
                // request is sent to the MyPermission screen, because a new system prompt would
                // not appear.
                if (PermissionCheck.getValue(mCtx, "Storage").equals("Never")) {//如果已经提醒过用户，则打开授权页面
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
        // Only a full grant starts the export. A denial records whether it was permanent, so
        // perCheckGrant can choose the settings path next time, then shows the closing notice.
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

    private void exportExcelFile() {
        // Role 1 may always export. Any other role may export only when the signed-in user name
        // equals the task's uname. For example, role 4 with a different name gets the warning
        // toast.
        boolean flag = true;
        if (UserData.getRoleType(mCtx) != 1) {
            if (!UserData.getUserName(mCtx).equals(uname)) {
                flag = false;
            }
        }

        if (flag) {
            MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
            builder.setMessage("是否确认导出当前列表数据？");
            builder.setShowClose(false);

            builder.setPositiveButton("确认", (dialog, which) -> {
                showProgressDialog("正在导出");
                // The file name is the text of the host activity's tvTitle view, which the
                // activity is expected to contain.
                TextView tvTitle = Common.getActivityByContext(mCtx).findViewById(R.id.tvTitle);
                String filename = tvTitle.getText().toString();
                // Only the rows in dataList are written. With paged loading this can be fewer than
                // total, for example 40 of 100.
                Excel2007Utils.exportCallData(getActivity(), filename, dataList, "任务");

                hideProgressDialog();
            });

            builder.setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            });

            builder.create().show();
        } else {
            Toasty.warning(mCtx, "您无法导出别人创建的任务！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * This receives the top-menu choice as msg.what. Codes 1 and 2 open the input screen in two
     * modes, 3 opens the file-source menu, and 4 to 8 open area import, big-data, clean, assign
     * and receive settings.
     */
    public Handler menuHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    importData("TypeInput");
                    break;
                case 2:
                    importData("TypeOcr");
                    break;
                case 3:
                    // The file-source menu is anchored to the export button and reports its choice
                    // to menuFileHandler.
                    FileFromMenu menu = new FileFromMenu(tvExcel, menuFileHandler);
                    menu.showLikeQuickAction();
                    break;
                case 4:
                    dataFromArea();
                    break;
                case 5:
                    dataFromGoodData();
                    break;
                case 6:
                    dataClean();
                    break;
                case 7:
                    setSeatAssign();
                    break;
                case 8:
                    setSeatReceive();
                    break;
                default:
                    break;
            }
        }
    };

    public Handler menuFileHandler = new Handler() {
        // Choice 1 records this taskId through UserData and shows the WeChat tip screen. Choice 2
        // opens the file picker after the permission checks.
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    if (Common.isNotFastDoubleClick()) {
                        UserData.setImportTaskId(mCtx, taskId);
                        Intent in = new Intent();
                        in.setClass(getContext(), ShowTipActivity.class);
                        in.putExtra("ImageSrcId", R.mipmap.tip_weixin);
                        in.putExtra("Event", "EventWechat");
                        startActivity(in);
                    }
                    break;
                case 2:
                    if (Common.isNotFastDoubleClick()) {
                        dataFromFile();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void importData(String type) {
        // Every input mode returns with request code 205. onActivityResult then reads either a
        // phone list or an Excel file from the result.
        Intent intent = new Intent(mCtx, ImportInputActivity.class);
        intent.putExtra("Type", type);
        startActivityForResult(intent, 205);
    }


    private void dataFromFile() {
        // When access is already granted, the local database check runs before the picker opens.
        // The path through the permission prompt opens the picker without that check.
        if (XXPermissions.isGranted(mCtx, Permission.MANAGE_EXTERNAL_STORAGE)) {
            DataCommon.checkDatabase(mCtx);

            dataFromFileImport();
        } else {//没有授权
            perCheckGrantImport();
        }
    }

    private void perCheckGrantImport() {
        //提示用户同意
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
        // This follows the same rationale flow as export, with import wording. A stored "Never"
        // leads to the MyPermission screen, otherwise a fresh request is made.
        builder.setMessage("请开启手机存储访问授权，以便我们可以读取数据文件并导入。");
        builder.setCancelAble(false);

        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionCheck.getValue(mCtx, "Storage").equals("Never")) {//如果已经提醒过用户，则打开授权页面
                    Intent intent = new Intent(getContext(), MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以读取数据文件并导入！");
                    startActivityForResult(intent, 702);
                } else {
                    getPermissionImport();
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

    private void getPermissionImport() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            dataFromFileImport();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            PermissionCheck.setValue(mCtx, "Storage", "Never");
                        } else {
                            PermissionCheck.setValue(mCtx, "Storage", "False");
                        }
                        noPermissionExitImport();
                    }
                });
    }

    private void noPermissionExitImport() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("您未同意存储访问权限，无法读取数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);

        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void dataFromFileImport() {
        // The picker allows one file of txt, csv, xlsx or xls, starts in the WeChat download
        // folder on external storage, and returns under request code 501. The limit of 4 * 1024 *
        // 1024 bytes is 4 MiB.
        new FilePicker()
                .withFragment(this)
                .withRequestCode(501)
                .withTitle("微信文件接收目录")
                .withIconStyle(3)
                .withMutilyMode(false)
                .withStartPath(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download")
                .withIsGreater(false)
                .withFileSize(4 * 1024 * 1024)
                .withChooseMode(true)
                .withFileFilter(new String[]{"txt", "csv", "xlsx", "xls"})
                .withRoleType(UserData.getRoleType(mCtx))
                .start();
    }

    private void dataFromArea() {
        // Area import reports back under request code 207 with a DataChanged extra.
        Intent intent = new Intent(mCtx, ImportAreaActivity.class);
        intent.putExtra("Type", "TypeTask");
        intent.putExtra("TaskId", taskId);
        startActivityForResult(intent, 207);
    }

    private void dataFromGoodData() {
        // With the service enabled, a login request is sent at once and its reply (261) opens the
        // web view. Otherwise a dialog offers to buy the service or to try it, and trying sends
        // the same login request.
        if (UserData.getGoodDataEnabled(mCtx)) {
            Api.getInstance().handleLoginSKB(handler, mCtx);
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
            builder.setMessage("您尚未开通精准大数据服务\n是否现在开通？");
            builder.setShowClose(false);

            builder.setPositiveButton("立刻开通", (dialog, which) -> {
                // Agent accounts see a tip screen, with a service event added for OEM accounts.
                // Other accounts open the payment screen under request code 604, which
                // onActivityResult does not handle.
                if (UserData.getForAgent(mCtx)) {
                    Intent in = new Intent();
                    in.setClass(mCtx, ShowTipActivity.class);
                    in.putExtra("ImageSrcId", R.mipmap.tip_good_data_sale);

                    if (UserData.getIsOEM(mCtx)) {
                        in.putExtra("Event2", "Event2Service");
                    }

                    mCtx.startActivity(in);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mCtx, GoodDataPayActivity.class);
                    startActivityForResult(intent, 604);
                }
            });
            builder.setNegativeButton("体验大数据", (dialog, which) -> {
                Api.getInstance().handleLoginSKB(handler, mCtx);
                dialog.dismiss();
            });


            builder.create().show();
        }
    }

    private void dataClean() {
        // mCtx must be an AppCompatActivity with a tvTitle view. The task title is wrapped in
        // quotes inside the clean screen's title.
        AppCompatActivity act = (AppCompatActivity) mCtx;
        TextView tvTitle = act.findViewById(R.id.tvTitle);
        Intent intent = new Intent(mCtx, DataCleanActivity.class);
        intent.putExtra("TaskId", taskId);
        intent.putExtra("Title", "清洗“" + tvTitle.getText().toString() + "”");
        startActivityForResult(intent, 208);
    }

    private void setSeatAssign() {
        // The assign screen returns under 402. A changed result reloads the list and then offers
        // to start the task through setTaskRun.
        Intent intent = new Intent(mCtx, TaskRecordAssignActivity.class);
        intent.putExtra("TaskId", taskId);
        startActivityForResult(intent, 402);
    }

    private void setSeatReceive() {
        // This is started without a result, so nothing here refreshes after the receive settings
        // change.
        Intent intent = new Intent(mCtx, TaskRecordReceiveSetActivity.class);
        intent.putExtra("TaskId", taskId);
        startActivity(intent);
    }

    private void savePhoneList(String[] phoneNumberList) {
        //确认导入对话框
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
        builder.setMessage("是否确认导入这" + phoneNumberList.length + "个号码到任务中？");
        builder.setShowCheck(true);
        builder.setCheckBoxTitle("全局任务号码去重");

        builder.setPositiveButton("确认", (dialog, which) -> {
            showProgressDialog("正在导入，请稍候...");
            JSONObject json = new JSONObject();
            json.put("taskPhoneArray", phoneNumberList);
            json.put("isGlobalFilter", builder.getIsChecked());
            json.put("taskId", taskId);
            json.put("taskClass", taskClass);

            Api.getInstance().handleEnterTaskPhone(json.toJSONString(), handler, mCtx);
            //标识数据发生改变
            Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
            // The detail refresh flag and the data-changed mark are set as soon as the request is
            // sent, before any reply arrives.
            taskViewModel.setTaskDetailRefresh(true);
        });

        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.create().show();
    }

    /**
     * Both are created together in initUploadTimer and cleared together in destroyUploadTimer. A
     * null timer means no polling is active.
     */
    private Timer timerUpload;
    private TimerTask timerUploadTask;

    private void startUploadTimer() {
        // Polls the upload result every 1000 ms with no initial delay. If the same task is already
        // scheduled or cancelled, Timer.schedule throws IllegalStateException, which the empty
        // catch absorbs.
        try {
            if (timerUpload == null) {
                initUploadTimer();
            }
            timerUpload.schedule(timerUploadTask, 0, 1000);
        } catch (Exception e) {
        }
    }

    public void initUploadTimer() {
        // Each tick sends the current cloudTaskId. The 630 reply decides whether polling goes on
        // or stops.
        timerUploadTask = new TimerTask() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("cloudTaskId", cloudTaskId);

                Api.getInstance().handleUploadResult(map, handler, mCtx);
            }
        };
        timerUpload = new Timer();
    }

    private void destroyUploadTimer() {
        // Cancelling both the Timer and the TimerTask and clearing the fields lets the next
        // startUploadTimer build a fresh pair.
        if (timerUpload != null) {
            timerUpload.cancel();
            timerUpload = null;
        }
        if (timerUploadTask != null) {
            timerUploadTask.cancel();
            timerUploadTask = null;
        }
    }

    private void uploadFile(String fileUrl, boolean randomSwitch) {
        // With randomSwitch true (the file came back from the input screen), a name containing
        // "app_special" gets a generic prompt, and other names are shown without ".xlsx". A picked
        // xls or xlsx file shows its full name.
        String filename = Common.getFileNameWithSuffix(fileUrl);
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        if (randomSwitch) {
            if (filename.contains("app_special")) {
                builder.setMessage("是否确认将号码导入到任务中？");
            } else {
                builder.setMessage("是否确认导入“" + filename.replace(".xlsx", "") + "”中的数据？");
            }
        } else {
            builder.setMessage("是否确认导入“" + filename + "”中的数据？");
        }

        // Both checkboxes are shown. Their values go to the upload screen as UploadCheckRoot and
        // UploadRandom, together with UploadDirect, which is randomSwitch.
        builder.setShowCheck(true);
        builder.setShowRandom(true);
        builder.setCheckBoxTitle("全局任务号码去重");

        builder.setPositiveButton("确认导入", (dialog, which) -> {
            Intent intent = new Intent(mCtx, FileUploadActivity2.class);
            intent.putExtra("FileUrl", fileUrl);
            intent.putExtra("TaskId", taskId);
            intent.putExtra("TaskClass", taskClass);
            intent.putExtra("UploadType", "UploadTypeTask");
            intent.putExtra("UploadCheckRoot", builder.getIsChecked());
            intent.putExtra("UploadRandom", builder.getIsCheckedRandom());
            intent.putExtra("UploadDirect", randomSwitch);
            // The upload screen returns under 206, which always reloads the list whatever the
            // result.
            startActivityForResult(intent, 206);
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * All API replies come here as msg.what plus a "result" JSON string in the data bundle. The
     * handler is created without a Looper argument, so it uses the looper of the thread that
     * builds the fragment.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // A 608 reply carries one page of records. Rows are appended and total is updated. In
            // full-load mode the next page is requested after 200 ms until all rows are loaded.
            if (msg.what == 608) {
                ListResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (bean.getCode() == 10000) {
                    dataList.addAll(bean.getResult());
                    total = bean.getTotal();
                    if (!loadByPage) {
                        // With total 100: page 1 gives 40 rows, then page 2 gives 80, then page 3
                        // gives 100, which is not below total, so setupRecyclerView runs once at
                        // the end.
                        if (dataList.size() < total) {
                            page = page + 1;
                            //延迟200毫秒
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getRecordData();
                                }
                            }, 200);
                        } else {
                            setupRecyclerView();
                        }
                    } else {
                        setupRecyclerView();
                    }
                } else {
                    // A failed page takes back the load-more increment, so the next pull asks for
                    // the same page again. Page 1 is never taken below 1.
                    if (page > 1) page--;
                    setupRecyclerView();
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 305) {
                // A 305 reply carries the seat options. It is the second step of the loadData
                // chain and starts both the record query and the tag query. The local dataList
                // here shadows the field.
                ListResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (bean.getCode() == 10000) {
                    List<Map<String, Object>> dataList = bean.getResult();
                    getSeats(dataList);
                    getData();
                    loadTaskTags();
                } else {
                    setupRecyclerView();
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 620) {
                // A 620 reply returns the cloud task id of a started upload, and polling of its
                // result begins.
                ResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    cloudTaskId = (int) (bean.getResult().get("cloudTaskId"));
                    startUploadTimer();
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 630) {
                ResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    // Status 2 ends polling and reloads everything. Status 3 ends polling with an
                    // error. Any other status leaves the timer running for the next tick.
                    int status = (int) (bean.getResult().get("cloudTaskStatus"));
                    if (status == 2) {
                        destroyUploadTimer();
                        hideProgressDialog();

                        loadData();
                        taskViewModel.setTaskDetailRefresh(true);
                        //标识数据发生改变
                        Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
                        Common.ShowMessage(getActivity(), bean.getMessage());
                    } else if (status == 3) {
                        Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_SHORT, true).show();

                        destroyUploadTimer();
                        hideProgressDialog();
                    }
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_SHORT, true).show();

                    destroyUploadTimer();
                    hideProgressDialog();
                }
            } else if (msg.what == 605) {
                // A 605 reply triggers a full reload through loadData and shows the server
                // message.
                ResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    loadData();

                    Toasty.success(mCtx, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 620) {
                ResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    //重新加载数据
                    loadData();

                    taskViewModel.setTaskDetailRefresh(true);
                    //标识数据发生改变
                    Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
                    Common.ShowMessage(getActivity(), bean.getMessage());
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 606) {
                ListResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                // A 606 reply fills tagsItems for the tag chooser. This msg.what is separate from
                // request code 606 in onActivityResult.
                if (bean.getCode() == 10000) {
                    setTagsData(bean.getResult());
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                // 999 and 998 are handled alike: close the refresh header and the progress dialog,
                // redraw the list from what is loaded, and show a connection toast.
                mRefreshLayout.finishRefresh();
                hideProgressDialog();
                setupRecyclerView();
                Toasty.error(mCtx, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                mRefreshLayout.finishRefresh();
                hideProgressDialog();
                setupRecyclerView();
                Toasty.error(mCtx, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 232) {
                // A 232 reply only shows a toast. The list is not reloaded, and the toast asks the
                // user to pull down to refresh.
                ResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    Toasty.success(mCtx, "号码撤回成功，请下拉刷新！", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 261) {
                ResultBean bean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                // A 261 reply opens the login URL from "skb_login_url" in WebActivity. The help
                // page differs for role 1, and the title depends on whether the service is
                // enabled.
                if (bean.getCode() == 10000) {
                    Intent in = new Intent(mCtx, WebActivity.class);
                    in.putExtra("Url", (String) bean.getResult().get("skb_login_url"));
                    in.putExtra("Title", UserData.getGoodDataEnabled(mCtx) ? "精准大数据" : "体验精准大数据");
                    in.putExtra("ShowHelp", true);
                    in.putExtra("ShowService", true);
                    if (UserData.getRoleType(mCtx) == 1) {
                        in.putExtra("HelpUrl", "https://m.callcenter.example/h-nd-142.html");
                    } else {
                        in.putExtra("HelpUrl", "https://m.callcenter.example/h-nd-141.html");
                    }
                    in.putExtra("HelpTitle", "如何使用精准大数据？");
                    startActivity(in);
                } else {
                    Toasty.error(mCtx, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Common.getIntentExtras can give null, for example when the screen was closed with no
        // result. Each branch checks for that except 501 and 206.
        Bundle extras = Common.getIntentExtras(data);

        if (requestCode == 401) {
            // "DataChanged" is read with getString and compared directly, so the key must be
            // present whenever extras exist.
            if (extras != null && extras.getString("DataChanged").equals("Y")) {
                // Setting the switch on fires its listener, which restores paged loading before
                // getData reloads from page 1.
                switchPage.setChecked(true);
                getData();
            }
        } else if (requestCode == 205) {
            if (extras != null) {
                // A phone list goes to the confirm-and-post dialog. Otherwise an "ExcelFile" path
                // goes to uploadFile with randomSwitch true.
                if (extras.containsKey("PhoneNumberList")) {
                    String[] phoneNumberList = extras.getStringArray("PhoneNumberList");
                    savePhoneList(phoneNumberList);
                } else {
                    if (extras.containsKey("ExcelFile")) {
                        String fileUrl = extras.getString("ExcelFile");
                        boolean randomSwitch = true;
                        uploadFile(fileUrl, randomSwitch);
                    }
                }
            }
        } else if (requestCode == 402) {
            if (extras != null && extras.getString("DataChanged").equals("Y")) {
                taskViewModel.setTaskDetailRefresh(true);
                switchPage.setChecked(true);
                getData();
                //任务改为进行中
                setTaskRun();
            }
        } else if (requestCode == 501) {//导入文件
            // -1 is Activity.RESULT_OK. Only the first picked path is used. Text and CSV files go
            // back through the input screen under 205, and spreadsheet files go straight to
            // uploadFile.
            if (resultCode == -1) {
                List<String> fileList = data.getStringArrayListExtra(Constant.RESULT_INFO);
                if (fileList.size() > 0) {
                    if (fileList.get(0).endsWith(".txt") || fileList.get(0).endsWith(".csv")) {
                        Intent intent = new Intent(mCtx, ImportInputActivity.class);
                        intent.putExtra("FilePath", fileList.get(0));
                        intent.putExtra("Type", "TypeFile");
                        startActivityForResult(intent, 205);
                    } else {
                        uploadFile(fileList.get(0), false);
                    }
                }
            }
        } else if (requestCode == 207) {
            // Area import calls loadData instead of getData, so the seat options are fetched again
            // before the records.
            if (extras != null && extras.getString("DataChanged").equals("Y")) {
                //标识数据发生改变
                Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
                taskViewModel.setTaskDetailRefresh(true);
                switchPage.setChecked(true);
                loadData();
            }
        } else if (requestCode == 206) {
            //标识数据发生改变
            Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
            taskViewModel.setTaskDetailRefresh(true);
            switchPage.setChecked(true);
            loadData();
        }

        // This is a separate if, not part of the chain above. It replaces both selected-tag lists
        // and redraws the popup labels from the returned names.
        if (requestCode == 606) {
            if (extras != null && extras.containsKey("ReturnTagIdList")) {
                selectedTagIdList = extras.getIntegerArrayList("ReturnTagIdList");
                selectedTagNameList = extras.getStringArrayList("ReturnTagNameList");

                labelsOther.setLabels(selectedTagNameList);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task status is unboxed from the ViewModel, so the LiveData must already hold a
        // value. Status 5 hides the more-actions button.
        if ((int) (taskViewModel.getTaskStatusValue().getValue()) == 5) {
            fabMore.setVisibility(View.GONE);
        } else {
            fabMore.setVisibility(View.VISIBLE);
        }

        // For role 4, a task owned by someone else hides both the more-actions button and the help
        // link.
        if (UserData.getRoleType(mCtx) == 4) {
            if (!UserData.getUserName(mCtx).equals(uname)) {
                fabMore.setVisibility(View.GONE);
                tvHelp.setVisibility(View.GONE);
            }
        }
    }

    private void setupRecyclerView() {
        // Equal counts, such as 100 of 100 or 0 of 0, close load-more with "no more data". With 80
        // of 100 the footer is reset so the next page can still load.
        if (dataList.size() == total) {
            mRefreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.finishLoadMore();
        }

        hideProgressDialog();
        mRefreshLayout.finishRefresh();
        String strTitle;
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            tvExcel.setVisibility(View.GONE);
            // Counts go through MessageFormat. With rows present, Common.covertToCash formats both
            // numbers.
            strTitle = MessageFormat.format("共{0}条，已加载{1}条", 0, 0);
        } else {
            strTitle = MessageFormat.format("共{0}条，已加载{1}条", Common.covertToCash(total), Common.covertToCash(dataList.size()));

            tvExcel.setVisibility(View.VISIBLE);

            //一旦有了数据，就显示recycleView,隐藏nodata页面
            layNoData.setVisibility(View.GONE);
            tvHelp.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);

            // The shared id list is rebuilt from the current rows, capped at the first 5000. Row
            // clicks at position 5000 or later use single-record mode instead.
            phoneIdList.clear();
            for (int i = 0; i < dataList.size(); i++) {
                //限制传递的id数量
                if (i < 5000) {
                    phoneIdList.add((Integer) dataList.get(i).get("phoneId"));
                }
            }
        }

        tvRecordCount.setText(strTitle);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * The long-press listener writes these fields, and onContextItemSelected reads them to act
         * on the pressed row.
         */
        private int selectPhoneId;
        private String selectPhoneNumber;
        private String selectAssignSeat;
        private int ownerId;
        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;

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

        public String getAssignSeat() {
            return selectAssignSeat;
        }

        public void setAssignSeat(String assignSeat) {
            selectAssignSeat = assignSeat;
        }

        public void setOwnerId(int ownerId) {
            this.ownerId = ownerId;
        }

        public int getOwnerId() {
            return ownerId;
        }

        /**
         * mValues is the fragment's dataList itself, not a copy, so every change to dataList shows
         * here after notifyDataSetChanged.
         */
        SimpleItemRecyclerViewAdapter(Fragment parent, List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_task_manage_record_list, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

            String flag = "[ " + (position + 1) + " ]";
            holder.tvIndex.setText(flag);

            String name = (String) mValues.get(position).get("cname");
            if (name.isEmpty()) {
                holder.tvName.setText("");
                holder.tvNameLong.setVisibility(View.GONE);
            } else {
                // Names longer than four characters, such as a five-character name, move to the
                // separate "customer name" line. Shorter names appear in brackets after the
                // number.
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

            String keyLen = "通话 " + mValues.get(position).get("callLen") + " 秒";
            holder.tvRecordLength.setText(keyLen);

            String followup = mValues.get(position).get("followupContent").toString();
            String mark = mValues.get(position).get("memo").toString();
            // Common.mergeMarkFollowup combines the memo and the latest follow-up. An empty result
            // hides the remark line.
            mark = Common.mergeMarkFollowup(mark, followup);

            if (mark.isEmpty()) {
                holder.tvLastFollowUp.setVisibility(View.GONE);
            } else {
                holder.tvLastFollowUp.setText("客户备注：" + mark);
                holder.tvLastFollowUp.setVisibility(View.VISIBLE);
            }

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

            // The call-count line appears only for two or more dials, for example "已拨 3 次". A
            // missing value or a single dial keeps its space but hides it.
            if (mValues.get(position).get("dialSequence") == null) {
                holder.tvCallTimes.setVisibility(View.INVISIBLE);
            } else {
                int dialSequence = (int) mValues.get(position).get("dialSequence");
                if (dialSequence <= 1) {
                    holder.tvCallTimes.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvCallTimes.setVisibility(View.VISIBLE);
                    holder.tvCallTimes.setText("已拨 " + dialSequence + " 次");
                }
            }

            String callTime = (String) mValues.get(position).get("callTime");

            // An empty uname means no seat is assigned. It is shown as "未分配" in red, while
            // assigned rows show the seat name in orange.
            if (mValues.get(position).get("uname").toString().equals("")) {
                holder.tvSeatName.setText("未分配");
                holder.tvSeatName.setTextColor(mParent.getContext().getResources().getColor(R.color.redPrimaryDark));
            } else {
                String strSeat = "分配坐席：" + mValues.get(position).get("uname").toString();
                holder.tvSeatName.setText(strSeat);
                holder.tvSeatName.setTextColor(mParent.getContext().getResources().getColor(R.color.orangePrimaryDark));
            }
            holder.tvSeatName.setVisibility(View.VISIBLE);

            String tagName = (String) mValues.get(position).get("tagName");
            if (tagName.isEmpty()) {
                holder.tvRecordFlag.setVisibility(View.GONE);
            } else {
                String tagColor = (String) mValues.get(position).get("tagColor");
                // An empty color clears the label's background and sets only the text.
                if (!tagColor.isEmpty()) {
                    GradientDrawable mGroupDrawable = new GradientDrawable();
                    mGroupDrawable.setColor(Color.parseColor(tagColor));
                    mGroupDrawable.setCornerRadius(20);
                    holder.tvRecordFlag.setBackground(mGroupDrawable);
                } else {
                    holder.tvRecordFlag.setBackground(null);
                }
                holder.tvRecordFlag.setText(tagName);
                holder.tvRecordFlag.setVisibility(View.VISIBLE);
            }

            int callMode = (int) mValues.get(position).get("callMode");
            int callType = Common.getCallTypeByMode(callMode);
            int cardSequence = (int) mValues.get(position).get("cardSequence");

            // A cardSequence of -1 shows the incoming-call icon and labels callTime as an incoming
            // time. Other values label it as an outgoing time. Both fall back to createTime when
            // callTime is empty.
            if (cardSequence == -1) {
                holder.ivCallIn.setVisibility(View.VISIBLE);

                if (callTime == null || callTime.isEmpty()) {
                    String str = "导入时间 " + mValues.get(position).get("createTime").toString();
                    holder.tvDate.setText(str);
                } else {
                    String str = "来电时间 " + callTime;
                    holder.tvDate.setText(str);
                }
            } else {
                holder.ivCallIn.setVisibility(View.GONE);

                if (callTime == null || callTime.isEmpty()) {
                    String str = "导入时间 " + mValues.get(position).get("createTime").toString();
                    holder.tvDate.setText(str);
                } else {
                    String str = "外呼时间 " + callTime;
                    holder.tvDate.setText(str);
                }
            }

            // Each status sets the status badge through a Common helper. Only status 2 shows the
            // call length line. Statuses 2 and 3 also pass the call type from callMode and the
            // cardSequence.
            switch ((int) mValues.get(position).get("callStatus")) {
                case 1:
                    Common.setStatusNew(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 2:
                    Common.setStatusConnected(mParent.getContext(), holder.tvCallStatus, callType, cardSequence);
                    holder.tvRecordLength.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Common.setStatusUnConnected(mParent.getContext(), holder.tvCallStatus, callType, cardSequence);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 4:
                    Common.setStatusFail(mParent.getContext(), holder.tvCallStatus);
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
                case 7:
                    Common.setStatusNone(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 8:
                    Common.setStatusSkip(mParent.getContext(), holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
            }

            // The field must be a fastjson JSONArray. Its items become label text, and an empty
            // array clears any labels left from the recycled row.
            JSONArray businessTagNameArray = (JSONArray) mValues.get(position).get("businessTagNameArray");
            if (businessTagNameArray.size() > 0) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < businessTagNameArray.size(); i++) {
                    list.add(businessTagNameArray.get(i).toString());
                }
                holder.labelsOther.setLabels(list);
            } else {
                holder.labelsOther.removeAllViews();
            }

            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // phoneIdList holds only the first 5000 ids, so rows at or after position 5000
                    // open on their own phoneId. Both paths return under 401, which reloads the
                    // list on change.
                    if (position >= 5000) {
                        Toasty.info(view.getContext(), "超过5000条，只能单条记录查看哦！", Toast.LENGTH_SHORT, true).show();

                        Context context = view.getContext();
                        int PhoneId = (int) mValues.get(position).get("phoneId");

                        Intent intent = new Intent(context, RecordDetailActivity.class);
                        intent.putExtra("PhoneId", PhoneId);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("FromTask", true);
                        mParent.startActivityForResult(intent, 401);
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, RecordDetailActivity.class);
                        intent.putExtra("Index", position);
                        intent.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                        intent.putExtra("RecordMode", "LIST");
                        intent.putExtra("FromTask", true);
                        mParent.startActivityForResult(intent, 401);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The pressed row's id, number, seat name and seat id are stored for the
                    // context menu. Returning false lets the long press go on to open that menu.
                    int PhoneId = (int) mValues.get(position).get("phoneId");
                    String PhoneNumber = mValues.get(position).get("phoneNumber").toString();
                    String AssignSeat = mValues.get(position).get("uname").toString();
                    setPhoneId(PhoneId);
                    setPhoneNumber(PhoneNumber);
                    setAssignSeat(AssignSeat);

                    int OwnerId = (int) mValues.get(position).get("seatId");
                    setOwnerId(OwnerId);
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * The holder registers itself as the row's context-menu creator. The menu ids it adds are
         * handled by the fragment's onContextItemSelected.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView tvPhone;
            final TextView tvName;
            final TextView tvDate;
            final TextView tvRecordLength;
            final TextView tvRecordFlag;
            final TextView tvCallStatus;
            final TextView tvSeatName;
            final TextView tvCallTimes;
            final TextView tvLastFollowUp;
            final TextView tvNameLong;
            final TextView tvCompany;
            final View ivCustomerFlag;
            final View ivAudioFlag;
            final View ivCallIn;

            final LabelsView labelsOther;

            final TextView tvIndex;

            ViewHolder(View view) {
                super(view);
                tvPhone = (TextView) view.findViewById(R.id.tvPhone);
                tvName = (TextView) view.findViewById(R.id.tvName);
                tvDate = (TextView) view.findViewById(R.id.tvDate);
                tvRecordLength = (TextView) view.findViewById(R.id.tvRecordLength);
                tvRecordFlag = view.findViewById(R.id.tvRecordFlag);
                tvCallStatus = (TextView) view.findViewById(R.id.tvCallStatus);
                tvSeatName = (TextView) view.findViewById(R.id.tvSeatName);
                ivCustomerFlag = view.findViewById(R.id.ivCustomerFlag);
                tvCallTimes = (TextView) view.findViewById(R.id.tvCallTimes);
                tvLastFollowUp = (TextView) view.findViewById(R.id.tvLastFollowUp);
                tvNameLong = (TextView) view.findViewById(R.id.tvNameLong);
                tvCompany = (TextView) view.findViewById(R.id.tvCompany);
                ivAudioFlag = view.findViewById(R.id.ivAudioFlag);
                labelsOther = view.findViewById(R.id.labelsOther);
                ivCallIn = view.findViewById(R.id.ivCallIn);
                tvIndex = view.findViewById(R.id.tvIndex);

                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Delete (30) is offered only to roles 1 and 5. Recall (31) is offered to every
                // role.
                if (UserData.getRoleType(mParent.getContext()) == 1 || UserData.getRoleType(mParent.getContext()) == 5) {
                    menu.add(Menu.NONE, 30, Menu.NONE, "删除该号码");
                }
                menu.add(Menu.NONE, 31, Menu.NONE, "撤回该号码");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Context-item selections are offered to the host's fragments in turn, so acting only
        // while this fragment is user-visible keeps a hidden sibling from running it.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case 31:
                    recoverItem(adapter.getPhoneId(), adapter.getPhoneNumber(), adapter.getAssignSeat(), adapter.getOwnerId());
                    break;
                case 30:
                    deleteRecordItem(adapter.getPhoneId(), adapter.getPhoneNumber());
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    //删除记录
    private void deleteRecordItem(int PhoneId, String PhoneNumber) {
        // Same gate as export: role 1 may always delete, and other roles only when the signed-in
        // user name equals the task owner uname.
        boolean flag = true;
        if (UserData.getRoleType(mCtx) != 1) {
            if (!UserData.getUserName(mCtx).equals(uname)) {
                flag = false;
            }
        }

        if (flag) {
            MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
            builder.setMessage("请确认是否删除号码“" + PhoneNumber + "”？");

            builder.setPositiveButton("确认", (dialog, which) -> {
                JSONObject json = new JSONObject();
                json.put("taskId", taskId);
                // The API takes an array of phone ids, and this sends a one-element array with the
                // pressed row's id.
                json.put("phoneIdArray", new int[]{PhoneId});
                json.put("taskClass", taskClass);

                Api.getInstance().handleDeleteTaskPhone(json.toJSONString(), handler, mCtx);

                //标识数据发生改变
                Common.setDataChangedFlag(Common.getActivityByContext(mCtx));

                // The detail refresh flag and the data-changed mark are set as soon as the delete
                // request is sent.
                taskViewModel.setTaskDetailRefresh(true);
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            Toasty.warning(mCtx, "您无法删除别人导入的任务号码！", Toast.LENGTH_SHORT, true).show();
        }
    }

    //撤回记录
    private void recoverItem(int PhoneId, String PhoneNumber, String AssignSeat, int seatId) {
        // An empty seat name means the number is unassigned, so there is nothing to recall and
        // only a notice is shown.
        if (AssignSeat.isEmpty()) {
            Toasty.info(mCtx, "号码尚未分配坐席，无需撤回！", Toast.LENGTH_SHORT, true).show();
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
            builder.setMessage("是否确认从“" + AssignSeat + "”处撤回号码“" + PhoneNumber + "”？");

            builder.setPositiveButton("确认", (dialog, which) -> {
                JSONObject json = new JSONObject();
                json.put("taskId", taskId);
                // The recall request sends taskId and the one phone id. The seat id passed in is
                // not part of the request.
                json.put("phoneIdArray", new int[]{PhoneId});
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
}
