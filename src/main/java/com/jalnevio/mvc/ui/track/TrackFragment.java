/*
 * Shows the phone numbers of the current lead task in a filterable, paged list, and starts single
 * or batch calls, imports, exports and deletes from it. A full load runs loadData, then
 * getAssignTaskTip, whose 611 reply reaches setTaskTipData, which calls getData; getData runs
 * dataFromAPI on a worker thread, and each 608 reply appends rows to dataList before setupListView
 * redraws. Every server reply comes back through the one Handler field named handler, keyed by
 * message.what. The fields dataList, page, total, taskId, the filter values and callType are
 * shared across all of these steps. Screens opened with startActivityForResult come back through
 * onActivityResult, which picks a reload by request code. initEvent and initData use the views
 * bound in initView, so initView has to run first.
 */
package com.jalnevio.mvc.ui.track;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.jalnevio.filepicker.FilePicker;
import com.jalnevio.filepicker.utils.Constant;
import com.jalnevio.mvc.AXBCallActivity;
import com.jalnevio.mvc.AXBDCallActivity;
import com.jalnevio.mvc.CBCallActivity;
import com.jalnevio.mvc.CBDCallActivity;
import com.jalnevio.mvc.CBTCallActivity;
import com.jalnevio.mvc.DataCleanActivity;
import com.jalnevio.mvc.FileUploadActivity2;
import com.jalnevio.mvc.ImportAreaActivity;
import com.jalnevio.mvc.ImportInputActivity;
import com.jalnevio.mvc.LoginActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.OtherTagsChoseActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.RecordDetailActivity;
import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.SimCallActivity;
import com.jalnevio.mvc.SipCallActivity;
import com.jalnevio.mvc.TrackEditActivity;
import com.jalnevio.mvc.TrackListActivity;
import com.jalnevio.mvc.data.DataCommon;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.menu.FileFromMenu;
import com.jalnevio.mvc.menu.TrackTopMenu;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.net.LineStatusManager;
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
import com.jalnevio.mvc.widget.CircularProgressView;
import com.jalnevio.mvc.widget.LabelsView;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Overrides the BaseLazyFragment hooks getContentViewId, initView, initEvent, initData and
 * onVisible. The Handlers declared as fields are created with the no-argument constructor, so they
 * deliver on the looper of the thread that built the fragment. The worker threads and Timer
 * threads started here only post messages or make Api calls, and leave changes to the views to
 * those handlers.
 */
public class TrackFragment extends BaseLazyFragment {

    private static final String TAG = "TrackFragment";

    /**
     * Options for the intention-tag picker. Each map holds ListItemImage (a colour string),
     * ListItemTitle and ListItemId. setTagsData fills it from the server's tag list, or
     * getAssignTaskTip fills it with six built-in entries while logged out. Control.DataChoice
     * writes the picked title into tvTags and the picked id into tvTagsId.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    /**
     * Options for the call-status picker, built by initStatusData. Each ListItemId is a string
     * holding the same callStatus code that onBindViewHolder switches on. getData parses the id
     * back to an int from tvStatusId.
     */
    private List<Map<String, Object>> statusItems = new ArrayList<>();
    private LabelsView labelsOther;
    /**
     * Static, so every instance of this fragment shares it. setupListView rebuilds it from the
     * phoneIds of the first 5000 rows, and makePhoneCall refills it with the first 2000 rows
     * before a SIM batch. Row clicks pass it to RecordDetailActivity, where the clicked position
     * is used as an index into it.
     */
    private static ArrayList<Integer> phoneIdShowList = new ArrayList<>();

    private RecyclerView recyclerView;
    private View layData, layDelete, layLoading, layNoData;
    private RefreshLayout mRefreshLayout;
    /**
     * Popup holding the search controls. Its content is inflated in initView from
     * popup_track_search, so those controls must be looked up on the popup view rather than on the
     * fragment root. It is outside-touchable and focusable, so a tap outside or the back key
     * closes it.
     */
    private PopupWindow searchWindow;

    private View btnDelete, btnCancel, btnSelectAll, btnUnSelectAll;

    private FloatingActionButton fabMore, fabSort, fabOthers, fabCall;

    private View ivSearchTip;

    private TextView tvFilter;

    private ImageView ivShow;
    private TextView tvTrackName, tvTrackTotal, tvDataIntention, tvRecordCount, tvHelp;
    private CircularProgressView progressComplete, progressIntention;
    private RadioGroup rgStatus;
    private RadioButton rdStatusAll, rdStatusNew, rdStatusConnected, rdStatusUnConnected;

    private RadioGroup rgIntention;
    private RadioButton rdIntentionAll;

    private View tvReset, tvSearch, tvExcel;
    private TextView tvTags, tvTagsId;
    private EditText etCustomerNumber, etCustomerName;
    private TextView tvStatus, tvStatusId;

    private Switch switchPage;
    private TextView tvPageResult;

    /**
     * True asks for one 40-row page per request and leaves later pages to load-more. False makes
     * the 608 reply branch chain requests until every row is loaded. switchPage sets it, and most
     * reload paths in onActivityResult turn it back on by checking switchPage.
     */
    private boolean loadByPage = true;

    /**
     * The same list object is handed to the adapter as mValues, so clearing or appending here
     * changes what the adapter shows once it is notified. Only the logged-out demo branch of
     * getData replaces the object, and that branch builds a new adapter to match.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * page is the 1-based page sent to the server. total is the server's row count for the current
     * filter, set from each 608 reply. setupListView compares dataList.size() with total to decide
     * whether load-more stays open. The failure branches step page back by one so that a retried
     * load-more asks for the same page again.
     */
    private int page = 1, total = 0;
    /**
     * phoneIds selected in batch-delete mode. It holds Integer objects, so the row click removes
     * with Integer.valueOf to remove by value; remove(int) would remove by index instead.
     */
    private List<Integer> deleteList = new ArrayList<>();
    private boolean isBatchDelete = false;
    /**
     * Picks which call screen fabCall and the context menu open. It is re-read from UserData on
     * every onResume. Until then the value 2 falls through to the SIM branches.
     */
    private int callType = 2;
    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();
    /**
     * Fixed at 3 and sent with every list, delete, import and call request.
     */
    private int taskClass = 3;
    private boolean sortByDesc = true;
    // 定时检查上传状态
    private Timer timerUpload;
    private TimerTask timerUploadTask;
    /**
     * One-second timer that keeps fabCall's enabled state current; it is created in initEvent and
     * cancelled in onDestroy.
     */
    private Timer timerStatus;
    /**
     * Id of a server-side import job. It comes from the 620 reply and is sent on every upload poll
     * until the job reports status 2 or 3.
     */
    private int cloudTaskId;
    /**
     * True only for the reload that follows a return from a call screen. setupListView reads it to
     * continue to the next batch automatically, and makePhoneCall reads it to skip the
     * confirmation dialog. Every other reload path sets it back to false before calling loadData.
     */
    private boolean backFromCall = false;

    /**
     * Id of the task being shown, where 0 means none. It is sent with the task-info request and
     * replaced by the taskId in the 611 reply.
     */
    private int taskId;
    /**
     * filterStatus is sent as callStatus: 0 all, 1 not yet dialled, 2 connected, 3 not connected,
     * 4 from the rdStatusFail radio, and other codes from the status picker. filterIntention is 0
     * all, 1 yes, 2 no. filterTagsId is the picked intention tag, where 0 means none.
     */
    private int filterStatus, filterIntention, filterTagsId;
    private String filterCustomerName, filterCustomerNumber;

    /**
     * Set by both onAttach overloads and cleared in onDetach. Code that runs after detach, such as
     * a late server reply or a timer tick, sees null here.
     */
    private Context mCtx;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mCtx = context;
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

    @Override
    public void onDestroy() {
        if (timerStatus != null) {
            timerStatus.cancel();
            timerStatus = null;
        }
        handleStatus.removeMessages(0);
        destroyUploadTimer();
        super.onDestroy();
    }

    /**
     * Starts a Timer thread that fires at once and then every 1000 ms. The task only sends message
     * 0, so fabCall is changed on the handler's thread and not on the Timer thread. Each call
     * makes a new Timer and overwrites timerStatus, and initEvent calls it once.
     */
    private void createTimer() {
        Timer timer = new Timer();
        timerStatus = timer;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handleStatus.sendEmptyMessage(0);
            }
        };
        timer.schedule(timerTask, 0, 1000);//延迟时间，循环间隔
    }


    // 检测并显示拨打状态
    Handler handleStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(callType == 1){
                //网络电话：整个线路登录成功后才能拨打电话
                if(LineStatusManager.getInstance().getOnlineStatus() && LineStatusManager.getInstance().getRegStatus()){
                    // 有数据才设置可以点击
                    if (dataList ==null || dataList.isEmpty()) {
                        fabCall.setEnabled(false);
                    } else {
                        fabCall.setEnabled(true);
                    }
                } else {
                    //不在拨打状态，不可拨打
                    fabCall.setEnabled(false);
                }
            } else {
                if (dataList ==null || dataList.isEmpty()) {
                    fabCall.setEnabled(false);
                } else {
                    fabCall.setEnabled(true);
                }
            }
        }
    };

    // 顶部菜单
    public Handler menuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    importData("TypeInput");
                    break;
                case 2:
                    importData("TypeOcr");
                    break;
                case 3:
                    // The file-source menu is anchored on tvExcel, and its choices come back as
                    // msg.what 1 or 2 to menuFileHandler.
                    new FileFromMenu(tvExcel, menuFileHandler).showLikeQuickAction();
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
                    modifyTrack();
                    break;
                default:
                    break;
            }
        }
    };

    // 文件来源菜单
    public Handler menuFileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (Common.isNotFastDoubleClick()) {
                    Intent i = new Intent();
                    i.setClass(getContext(), ShowTipActivity.class);
                    i.putExtra("ImageSrcId", R.mipmap.tip_weixin);
                    i.putExtra("Event", "EventWechat");
                    startActivity(i);
                }
            } else if (msg.what == 2) {
                if (Common.isNotFastDoubleClick()) {
                    dataFromFile();
                }
            }
        }
    };

    public static TrackFragment newInstance() {
        return new TrackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the views of the fragment layout and of the search popup. registerForContextMenu lets
     * a long press on a row build the menu in ViewHolder.onCreateContextMenu, and
     * onContextItemSelected then acts on the pick.
     */
    @Override
    protected void initView(View root) {
        super.initView(root);

        layNoData = root.findViewById(R.id.layNoData);
        tvHelp = root.findViewById(R.id.tvHelp);
        tvHelp.setText("您尚未导入线索号码，点击试试");
        tvHelp.setVisibility(View.GONE);
        layLoading = root.findViewById(R.id.layLoading);

        recyclerView = root.findViewById(R.id.records_item_list);
        // Keeps up to 20 off-screen item views before recycling, which cuts rebinds when scrolling
        // back and forth over a short list.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mCtx, RecyclerView.VERTICAL, false));
        registerForContextMenu(recyclerView);

        // The adapter receives the dataList reference and not a copy, so later changes to dataList
        // reach it.
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
        recyclerView.setAdapter(adapter);

        mRefreshLayout = root.findViewById(R.id.refreshLayout);
        // Moves the list content down with the refresh header while it is pulled.
        mRefreshLayout.setEnableHeaderTranslationContent(true);

        tvFilter = root.findViewById(R.id.tvFilter);
        ivSearchTip = root.findViewById(R.id.ivSearchTip);
        tvRecordCount = root.findViewById(R.id.tvRecordCount);

        rgStatus = root.findViewById(R.id.rgStatus);
        rdStatusNew = root.findViewById(R.id.rdStatusNew);
        rdStatusConnected = root.findViewById(R.id.rdStatusConnected);
        rdStatusUnConnected = root.findViewById(R.id.rdStatusUnConnected);
        rdStatusAll = root.findViewById(R.id.rdStatusAll);

        fabMore = root.findViewById(R.id.fabMore);
        fabSort = root.findViewById(R.id.fabSort);
        // Stays hidden until getData shows it for any filter other than "all".
        fabSort.setVisibility(View.GONE);
        fabOthers = root.findViewById(R.id.fabOthers);
        fabCall = root.findViewById(R.id.fabCall);

        ivShow = root.findViewById(R.id.ivShow);
        tvTrackName = root.findViewById(R.id.tvTrackName);
        tvTrackTotal = root.findViewById(R.id.tvTrackTotal);
        tvDataIntention = root.findViewById(R.id.tvDataIntention);
        progressComplete = root.findViewById(R.id.progressComplete);
        progressIntention = root.findViewById(R.id.progressIntention);

        layData = root.findViewById(R.id.layData);

        tvExcel = root.findViewById(R.id.tvExcel);

        layDelete = root.findViewById(R.id.layDelete);

        btnDelete = root.findViewById(R.id.btnDelete);
        btnCancel = root.findViewById(R.id.btnCancel);
        btnSelectAll = root.findViewById(R.id.btnSelectAll);
        btnUnSelectAll = root.findViewById(R.id.btnUnSelectAll);

        layDelete.setVisibility(View.GONE);

        // Inflated with no parent, so the popup's layout params come from the PopupWindow below.
        // Every control inside it must be looked up on this view.
        LayoutInflater layoutInflater
                = (LayoutInflater) mCtx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.popup_track_search, null);
        // Full width, with height fitting the content. The popup is later shown under the header
        // by showSearchWindow.
        searchWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchWindow.setOutsideTouchable(true);
        searchWindow.setFocusable(true);
        rgIntention = view.findViewById(R.id.rgIntention);
        rdIntentionAll = root.findViewById(R.id.rdIntentionAll);

        tvReset = view.findViewById(R.id.tvReset);
        tvSearch = view.findViewById(R.id.tvSearch);

        rdIntentionAll = view.findViewById(R.id.rdIntentionAll);

        tvTags = view.findViewById(R.id.tvTags);
        tvTagsId = view.findViewById(R.id.tvTagsId);
        labelsOther = view.findViewById(R.id.labelsOther);
        // layOtherTags is declared further down, next to onActivityResult.
        layOtherTags = view.findViewById(R.id.layOtherTags);
        etCustomerNumber = view.findViewById(R.id.etCustomerNumber);
        etCustomerName = view.findViewById(R.id.etCustomerName);

        tvStatus = view.findViewById(R.id.tvStatus);
        tvStatusId = view.findViewById(R.id.tvStatusId);

        switchPage = view.findViewById(R.id.switchPage);
        tvPageResult = view.findViewById(R.id.tvPageResult);


    }

    /**
     * Starts the status timer and then wires every listener. Filter controls only store values;
     * doSearch or getData reads them back from the views when the next request is made.
     */
    @Override
    protected void initEvent() {
        super.initEvent();

        createTimer();

        // Toggles the header panel layData and keeps headShow and the arrow icon in step with it.
        // showSearchWindow also collapses the panel and sets headShow to false.
        ivShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headShow) {
                    layData.setVisibility(View.GONE);
                    ivShow.setImageResource(R.mipmap.ic_tool_out);
                    headShow = false;
                } else {
                    layData.setVisibility(View.VISIBLE);
                    ivShow.setImageResource(R.mipmap.ic_tool_in);
                    headShow = true;
                }
            }
        });

        // Opens the top menu, which reports choices to menuHandler. It needs both the double-click
        // guard and Common.checkExpire to pass, and receives taskId.
        fabMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick() && Common.checkExpire(mCtx)) {
                    TrackTopMenu menu = new TrackTopMenu(v, menuHandler, taskId);
                    menu.setViewVisible();
                    menu.showLikePopDownMenu();
                }
            }
        });

        // Flips the sort order and restarts from page 1 through loadData, so the header is fetched
        // again as well. The order goes to dataFromAPI as "descend" or "ascend".
        fabSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick() && Common.checkExpire(mCtx)) {
                    if (sortByDesc) {
                        sortByDesc = false;
                        fabSort.setImageResource(R.mipmap.ic_tool_asc);
                    } else {
                        sortByDesc = true;
                        fabSort.setImageResource(R.mipmap.ic_tool_desc);
                    }
                    backFromCall = false;
                    loadData();
                }
            }
        });

        // tvHelp is only visible when there is no task. It opens the same top menu, anchored on
        // fabMore so it drops from the same place.
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick() && Common.checkExpire(mCtx)) {
                    TrackTopMenu menu = new TrackTopMenu(fabMore, menuHandler, taskId);
                    menu.setViewVisible();
                    menu.showLikePopDownMenu();
                }
            }
        });

        fabOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    TrackFragment.this.selectOthers();
                }
            }
        });

        // Toggles the search popup; see showSearchWindow.
        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackFragment.this.showSearchWindow();
            }
        });

        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    TrackFragment.this.doSearch();
                }
            }
        });

        // reset
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvTags.setText("");
                tvTagsId.setText("");
                filterTagsId = 0;
                filterCustomerName = "";
                filterCustomerNumber = "";
                etCustomerName.setText("");
                etCustomerNumber.setText("");
                rdIntentionAll.setChecked(true);
                tvStatus.setText("");
                tvStatusId.setText("");

                selectedTagIdList.clear();
                selectedTagNameList.clear();
                labelsOther.removeAllViews();

                // 恢复状态
                if (filterStatus != 1 && filterStatus != 2 && filterStatus != 3) {
                    filterStatus = 1;
                    rdStatusNew.setChecked(true);
                }
            }
        });

        // 点击选择状态
        tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes the status title into tvStatus and its id into tvStatusId.
                // getData parses tvStatusId, and that value then takes priority over the radio
                // status.
                Control.DataChoice(getActivity(), statusItems, tvStatus, tvStatusId, "请选择通话状态：", false, true, true);
            }
        });

        // Reacts only when the radio button is being pressed, so the setChecked calls made by
        // getData, reset and the restore below do not start a search of their own. If the list is
        // still scrolling, the tap is refused and the radio matching the old filterStatus is
        // checked again.
        rgStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                if(rb.isPressed()){
                    if (recyclerView.getScrollState() !=RecyclerView.SCROLL_STATE_IDLE) {
                        Toasty.info(mCtx, "请慢一点！",Toasty.LENGTH_SHORT, true).show();
                        // 恢复状态
                        if (filterStatus == 1) {
                            rdStatusNew.setChecked(true);
                        } else if (filterStatus == 2) {
                            rdStatusConnected.setChecked(true);
                        } else if (filterStatus == 3) {
                            rdStatusUnConnected.setChecked(true);
                        } else if (filterStatus == 0) {
                            rdStatusAll.setChecked(true);
                        }
                        return;
                    }
                    // A new status clears the intention-tag filter, the intention choice and the
                    // status picker before searching, so only the status and the text and
                    // business-tag filters remain.
                    filterTagsId = 0;
                    tvTags.setText("");
                    tvTagsId.setText("");
                    switch (checkedId) {
                        case R.id.rdStatusNew:
                            filterStatus = 1;
                            rdIntentionAll.setChecked(true);
                            tvStatus.setText("");
                            tvStatusId.setText("");
                            break;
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
                        case R.id.rdStatusFail:
                            filterStatus = 4;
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
                        default:
                            break;
                    }
                    doSearch();
                }
            }
        });

        // Only stores the intention value, which is sent with the next request.
        rgIntention.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                    default:
                        break;
                }
            }
        });

        // tags
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker as the status one, but over tagsItems. getData parses the id from
                // tvTagsId into filterTagsId.
                Control.DataChoice(getActivity(), tagsItems, tvTags, tvTagsId, "请选择意向标签：", false, true, true);
            }
        });

        // Switches between paged loading and loading every row at once, and updates the hint text.
        // The new mode applies from the next request.
        switchPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadByPage = isChecked;
                if (isChecked) tvPageResult.setText("一次性加载40条，下拉加载更多");
                else tvPageResult.setText("一次性全部加载（记录多时，速度会慢）");
            }
        });


        // Pull-to-refresh is refused while the list is scrolling, and finishRefresh is called so
        // the header does not stay open. Otherwise it runs a full reload.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (recyclerView.getScrollState() !=RecyclerView.SCROLL_STATE_IDLE) {
                    Toasty.info(mCtx, "请慢一点！",Toasty.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();
                    return;
                }
                backFromCall = false;
                loadData();
            }
        });

        // Requests the next page. If the request fails, the 608 error branch or the 998 and 999
        // branches step page back.
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                page++;
                getData();
            }
        });

        // Before dialling, the user must be logged in and pass Common.checkExpire and
        // Common.checkOverLimit. The auto-load flag is set only when exactly one 40-row page is
        // loaded out of more than 40. Example: total 95 with 40 rows sets it; after load-more
        // brings 80 rows it is cleared. The callType then picks the batch method, which always
        // starts at row 0.
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (UserData.getHasLogin(mCtx)) {
                        if (Common.checkExpire(mCtx) && Common.checkOverLimit(mCtx)) {
                            // 第一批40条拨完后自动加载下一批
                            if (total > 40 && dataList.size() == 40) {
                                UserData.setCallNeedAutoLoad(mCtx, true);
                            } else UserData.setCallNeedAutoLoad(mCtx, false);
                            if (callType == 1) { //网络电话
                                makeSipCall(0);
                            } else if (callType == 3 || callType == 7) { // call back
                                makePhoneCBCall(0);
                            } else if (callType == 6) { // call back temp
                                makePhoneCBTCall(0);
                            } else if (callType == 5) { // axb
                                makePhoneAXBCall(0);
                            } else if (callType == 8 || callType == 11 || callType == 13 || callType == 14) { // idc call back
                                makePhoneCBDCall(0);
                            } else if (callType == 9) { // idc axb
                                makePhoneAXBDCall(0);
                            } else {
                                makePhoneCall(0);
                            }
                        }
                    } else Common.AlertLogin(mCtx);
                }
            }
        });

        tvExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    TrackFragment.this.exportExcel();
                }
            }
        });

        // Leaves batch-delete mode, drops the selection and rebinds the rows so the check icons
        // disappear.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    isBatchDelete = false;
                    layDelete.setVisibility(View.GONE);
                    deleteList.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    TrackFragment.this.batchDelete();
                }
            }
        });

        // Selects every loaded row, not the server total. Example: with 80 of 95 rows loaded, 80
        // ids are selected.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    deleteList.clear();
                    for (int i = 0; i < dataList.size(); i++) {
                        deleteList.add((Integer) dataList.get(i).get("phoneId"));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        btnUnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    deleteList.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Both the tag area and a tap on any shown label open the business-tag chooser.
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

    /**
     * Sends the current business-tag ids and names, so the chooser opens with them checked. The
     * result, request code 606, replaces both lists in onActivityResult.
     */
    private void setOtherTags() {
        if (UserData.getHasLogin(mCtx)) {
            Intent i = new Intent(getContext(), OtherTagsChoseActivity.class);
            i.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
            i.putStringArrayListExtra("SelectedTagNameList",selectedTagNameList);
            startActivityForResult(i, 606);
        } else Common.AlertLogin(mCtx);
    }

    /**
     * When logged in, a worker thread asks the server for the task summary; the reply comes to the
     * 611 branch of handler and then to setTaskTipData. When logged out, the six built-in
     * intention tags, with ids "0" to "5", are loaded and getData shows the demo rows.
     */
    private void getAssignTaskTip() {
        if (UserData.getHasLogin(mCtx)) {
            new Thread() {
                @Override
                public void run() {
                    // 获取线索详细信息
                    Map<String, Object> params = new HashMap<>();
                    params.put("taskId", taskId);
                    params.put("taskClass", taskClass);
                    Api.getInstance().handleTaskDataInfo(params,
                            handler, mCtx);
                }
            }.start();
        } else {
            // 意向标签
            tagsItems.clear();
            HashMap<String, Object> map = new HashMap<>();
            map.put("ListItemImage", "#8BC34A");
            map.put("ListItemTitle", "A（意向强烈）");
            map.put("ListItemId", "0");
            tagsItems.add(map);

            map = new HashMap<>();
            map.put("ListItemImage", "#03A9F3");
            map.put("ListItemTitle", "B（意向一般）");
            map.put("ListItemId", "1");
            tagsItems.add(map);

            map = new HashMap<>();
            map.put("ListItemImage", "#FF8761");
            map.put("ListItemTitle", "C（待筛选）");
            map.put("ListItemId", "2");
            tagsItems.add(map);

            map = new HashMap<>();
            map.put("ListItemImage", "#F4B802");
            map.put("ListItemTitle", "D（意向较弱）");
            map.put("ListItemId", "3");
            tagsItems.add(map);

            map = new HashMap<>();
            map.put("ListItemImage", "#6666CC");
            map.put("ListItemTitle", "E（需再跟进）");
            map.put("ListItemId", "4");
            tagsItems.add(map);

            map = new HashMap<>();
            map.put("ListItemImage", "#373E4E");
            map.put("ListItemTitle", "F（无需跟进）");
            map.put("ListItemId", "5");
            tagsItems.add(map);
            getData();
        }

    }

    /**
     * A null summary means there is no task. taskId is set to 0, the header and list are emptied,
     * setupListView shows the no-data view, and a guide highlights fabMore. A non-empty summary
     * fills the header, takes taskId from the reply, and then loads rows and business tags. An
     * empty map changes nothing.
     */
    private void setTaskTipData(Map<String, Object> data) {

        if (data == null) {
            taskId = 0;
            Toasty.info(mCtx, "您尚未导入线索！", Toasty.LENGTH_LONG, true).show();
            tvHelp.setVisibility(View.VISIBLE);
            tvTrackName.setText("");
            tvTrackTotal.setText("");
            tvDataIntention.setText("");
            progressComplete.startAnim(0, true);
            progressIntention.startAnim(0, true);
            tagsItems.clear();
            dataList.clear();
            TrackFragment.this.setupListView();

            // alwaysShow(true) makes the guide appear each time there is no task, even though the
            // count is 1.
            NewbieGuide.with(Common.getActivityByContext(mCtx))
                    .setLabel("guide_track_more")
                    .setShowCounts(1)
                    .alwaysShow(true)
                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                        @Override
                        public void onShowed(Controller controller) {
                        }

                        @Override
                        public void onRemoved(Controller controller) {

                        }
                    })
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLightWithOptions(fabMore, HighLight.Shape.CIRCLE, null)
                            .setLayoutRes(R.layout.view_guide_track_more)
                    ).show();

        } else {
            if (!data.isEmpty()) {
                tvHelp.setVisibility(View.GONE);
                tvTrackName.setText(data.get("taskName").toString());
                tvTrackTotal.setText(data.get("phoneTotal").toString());
                tvDataIntention.setText(data.get("willingTotal").toString());
                // The casts need calledRate, willingRate and taskId to arrive as Integer values;
                // any other type throws ClassCastException.
                taskId = (int) data.get("taskId");
                float p;
                int iRate = (int) data.get("calledRate") ;
                // The completion ring is capped at full: calledRate 73 gives 0.73, and 130 gives
                // 1.0. willingRate is divided by 100 without a cap.
                if (iRate > 100) p = 1F;
                else p = iRate / 100F;
                progressComplete.startAnim(p, true);
                iRate = (int) data.get("willingRate") ;
                p = iRate / 100F;
                progressIntention.startAnim(p, true);

                getData();
                loadTaskTags();
            }
        }
    }

    /**
     * Starts with the "not yet dialled" status and no other filters, builds the status options,
     * then runs the first full load.
     */
    @Override
    protected void initData() {
        super.initData();
        filterStatus = 1;
        filterIntention = 0;
        filterTagsId = 0;
        filterCustomerName = "";
        filterCustomerNumber = "";
        headShow = true;
        initStatusData();
        backFromCall = false;
        loadData();
    }

    /**
     * Logged-in users see three guides in a chain, for fabMore, then fabOthers, then fabCall. Each
     * one is started from onRemoved of the one before. Each label is limited to one showing by
     * setShowCounts(1). When the last guide closes and there is still no task, fabMore is clicked
     * to open the import menu.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        if (UserData.getHasLogin(mCtx)) {
            NewbieGuide.with(Common.getActivityByContext(mCtx))
                    .setLabel("guide_track_more")
                    .setShowCounts(1)
                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                        @Override
                        public void onShowed(Controller controller) {
                        }

                        @Override
                        public void onRemoved(Controller controller) {
                            NewbieGuide.with(Common.getActivityByContext(mCtx))
                                    .setLabel("guide_track_others")
                                    .setShowCounts(1)
                                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                                        @Override
                                        public void onShowed(Controller controller) {

                                        }

                                        @Override
                                        public void onRemoved(Controller controller) {
                                            NewbieGuide.with(Common.getActivityByContext(mCtx))
                                                    .setLabel("guide_track_call")
                                                    .setShowCounts(1)
                                                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                                                        @Override
                                                        public void onShowed(Controller controller) {

                                                        }

                                                        @Override
                                                        public void onRemoved(Controller controller) {
                                                            if (taskId == 0) {
                                                                Toasty.info(mCtx, "您点击右侧蓝色按钮，导入您要的号码！", Toasty.LENGTH_LONG, true).show();
                                                                fabMore.performClick();
                                                            }
                                                        }
                                                    })
                                                    .addGuidePage(GuidePage.newInstance()
                                                            .addHighLightWithOptions(fabCall, HighLight.Shape.CIRCLE, null)
                                                            .setLayoutRes(R.layout.view_guide_track_call)
                                                    ).show();
                                        }
                                    })
                                    .addGuidePage(GuidePage.newInstance()
                                            .addHighLightWithOptions(fabOthers, HighLight.Shape.CIRCLE, null)
                                            .setLayoutRes(R.layout.view_guide_track_others)
                                    ).show();
                        }
                    })
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLightWithOptions(fabMore, HighLight.Shape.CIRCLE, null)
                            .setLayoutRes(R.layout.view_guide_track_more)
                    ).show();
        }
    }

    // 初始化状态数据
    private void initStatusData() {
        statusItems.clear();
        HashMap<String, Object> map = new HashMap<>();
        map.put("ListItemImage", "#9B7EFA");
        map.put("ListItemTitle", "未拨打");
        map.put("ListItemId", "1");
        statusItems.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", "#1BC98E");
        map.put("ListItemTitle", "已接通");
        map.put("ListItemId", "2");
        statusItems.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", "#EE8822");
        map.put("ListItemTitle", "未接通");
        map.put("ListItemId", "3");
        statusItems.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", "#CC3333");
        map.put("ListItemTitle", "命中风险");
        map.put("ListItemId", "5");
        statusItems.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", "#131113");
        map.put("ListItemTitle", "黑名单");
        map.put("ListItemId", "6");
        statusItems.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", "#42A9FF");
        map.put("ListItemTitle", "拨打中");
        map.put("ListItemId", "7");
        statusItems.add(map);

        map = new HashMap<>();
        map.put("ListItemImage", "#D9A36D");
        map.put("ListItemTitle", "取消拨打");
        map.put("ListItemId", "8");
        statusItems.add(map);

    }

    // 读取业务标签
    private void loadTaskTags() {
        if (taskId != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("taskId", taskId);
            Api.getInstance().handleListTagOptions(params,
                    handler, mCtx);
        }
    }

    // 加载数据
    private void loadData() {
        showProgressDialog("正在加载");
        page = 1;
        dataList.clear();
        adapter.notifyDataSetChanged();
        getAssignTaskTip();
    }

    /**
     * Shows the search marker when any popup filter is set: number, name, intention tag, status
     * picker, business tags, or an intention other than "all". Only the load-everything mode shows
     * a progress dialog, since that mode chains several requests. page is reset to 1 and the rows
     * are cleared before fetching.
     */
    private void doSearch() {
        if ((etCustomerNumber.getText().toString().isEmpty()
                && etCustomerName.getText().toString().isEmpty()
                && tvTagsId.getText().toString().isEmpty()
                && tvStatusId.getText().toString().isEmpty()
                && selectedTagIdList.size()<=0)
                && rdIntentionAll.isChecked()
        ) {
            ivSearchTip.setVisibility(View.GONE);
        } else {
            ivSearchTip.setVisibility(View.VISIBLE);
        }
        if (!loadByPage) showProgressDialog("正在搜索，请耐心等待");
        page = 1;
        dataList.clear();
        getData();
        searchWindow.dismiss();
    }

    /**
     * Opens the popup just below the header: the y offset is ivShow's on-screen top plus 25 dp,
     * centred horizontally, with rgStatus giving the window to show in. The header panel is
     * collapsed first. A second tap while it is showing closes it.
     */
    private void showSearchWindow() {
        if (!searchWindow.isShowing()) {
            layData.setVisibility(View.GONE);
            ivShow.setImageResource(R.mipmap.ic_tool_out);
            headShow = false;

            int[] location = new int[2];
            ivShow.getLocationOnScreen(location);
            searchWindow.setAnimationStyle(R.style.GrowFromTop);
            searchWindow.showAtLocation(rgStatus, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + Common.getPixelsFromDp(mCtx, 25));
        } else {
            searchWindow.dismiss();
        }
    }

    /**
     * Whether the header panel layData is expanded; set to true in initData.
     */
    private boolean headShow;

    // 点击选择线索
    private void selectOthers() {
        Intent i = new Intent(mCtx, TrackListActivity.class);
        i.putExtra("OldTrackId", taskId);
        startActivityForResult(i, 403);
    }

    // 导出xls
    private void exportExcel() {
        if (XXPermissions.isGranted(mCtx, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            exportExcelFile();
        } else {
            perCheckGrant();
        }
    }

    /**
     * The stored "Storage" value picks the route. After a permanent denial ("Never"), the
     * MyPermission screen is opened instead of asking again; otherwise the permission is requested
     * directly.
     */
    private void perCheckGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String res = PermissionCheck.getValue(mCtx, "Storage");
                if (res.equals("Never")) {
                    Intent i = new Intent(mCtx, MyPermission.class);
                    i.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(i, 702);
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


    /**
     * Exports only when all requested permissions were granted. A denial is recorded as "Never" or
     * "False", so that the next attempt in perCheckGrant chooses the right route.
     */
    private void getPermission() {
        XXPermissions.with(this)
                // 申请单个权限
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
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

    /**
     * After confirmation, exports only the rows loaded in dataList, under the current task name.
     * Example: 80 of 95 rows loaded gives 80 exported rows. The progress dialog is shown and
     * hidden around one call made on the dialog's click thread.
     */
    private void exportExcelFile() {
        MessageDialog.Builder builder1 = new MessageDialog.Builder(mCtx);
        builder1.setMessage("是否确认导出当前列表数据？");
        builder1.setShowClose(false);
        builder1.setPositiveButton("确认", (dialog, which) -> {
            showProgressDialog("正在导出");
            Excel2007Utils.exportCallData(getActivity(), tvTrackName.getText().toString(), dataList, "线索");
            hideProgressDialog();
        });
        builder1.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder1.create().show();
    }

    /**
     * Chooses a reload by request code. A task switch or a changed task (403, 207, 404) runs a
     * full reload, and 206, the upload screen, always reloads. A changed record detail (401)
     * refetches only the rows. Call screens (301, 303 to 306, 705, 706) reload with backFromCall
     * set. Imports (205, 501) and business tags (606) are passed on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras Bundle may be null, for example when a screen closes without a result, so
        // each branch checks res before reading it.
        Bundle res = Common.getIntentExtras(data);
        if (requestCode == 403) {
            if (res != null) {
                if (res.containsKey("TrackId")) {
                    taskId = res.getInt("TrackId", 0);
                    // Turning the switch on makes its listener set loadByPage to true, so the
                    // reload that follows is paged.
                    switchPage.setChecked(true);
                    backFromCall = false;
                    loadData();
                } else {
                    String changed = res.getString("DataChanged");
                    if (changed.equals("Y")) {
                        taskId = 0;
                        switchPage.setChecked(true);
                        backFromCall = false;
                        loadData();
                    }
                }
            }

        } else if (requestCode == 401) { // record detail
            if (res != null) {
                String changed = res.getString("DataChanged");
                if (changed.equals("Y")) {
                    // Only the rows are refetched from page 1. The header counts are not
                    // re-requested, because getAssignTaskTip is not called here.
                    page = 1;

                    dataList.clear();
                    switchPage.setChecked(true);
                    getData();
                }
            }
        }
        else if (requestCode == 205) {
            if (res != null) {
                // The input screen returns either typed numbers, saved through savePhoneList, or
                // an Excel file, uploaded with originDirect set to true.
                if (res.containsKey("PhoneNumberList")) {
                    String[] numberArray = res.getStringArray("PhoneNumberList");
                    savePhoneList(numberArray);
                } else if (res.containsKey("ExcelFile")) {
                    String fileUrl = res.getString("ExcelFile");
                    uploadFile(fileUrl, true);
                }
            }
        }
        // 文件导入
        else if (requestCode == 501) {
            // The picker's result is read from data itself, and only when resultCode is RESULT_OK.
            // Only the first path is used, since the picker runs in single-choice mode.
            if (resultCode == Activity.RESULT_OK) {
                //得到路径
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);
                if (list.size() > 0) {
                    // Text and CSV files go back through ImportInputActivity with type TypeFile,
                    // whose 205 result returns here. Other files are uploaded directly, but only
                    // when logged in.
                    if (list.get(0).endsWith(".txt") || list.get(0).endsWith(".csv")) {
                        Intent i = new Intent(mCtx, ImportInputActivity.class);
                        i.putExtra("FilePath", list.get(0));
                        i.putExtra("Type", "TypeFile");
                        startActivityForResult(i, 205);
                    } else {
                        if (UserData.getHasLogin(mCtx)) {
                            uploadFile(list.get(0), false);
                        } else Common.AlertLogin(mCtx);
                    }
                }
            }
        } else if (requestCode == 207) {
            if (res != null) {
                String changed = res.getString("DataChanged");
                if (changed.equals("Y")) {
                    taskId = 0;
                    switchPage.setChecked(true);
                    backFromCall = false;
                    loadData();
                }
            }
        } else if (requestCode == 206) {
            switchPage.setChecked(true);
            backFromCall = false;
            loadData();
        } else if (requestCode == 303 || requestCode == 304 || requestCode == 306 || requestCode == 306 || requestCode == 301 || requestCode == 305 || requestCode == 706 || requestCode == 705) {
            // 拨号界面返回
            switchPage.setChecked(true);
            // Marks this reload as a return from dialling, so setupListView may start the next
            // batch and makePhoneCall skips its confirmation.
            backFromCall = true;
            loadData();
        } else if (requestCode == 404) { // 线索编辑
            if (res !=null) {
                String changed = res.getString("DataChanged");
                if (changed.equals("Y")) {
                    switchPage.setChecked(true);
                    backFromCall = false;
                    loadData();
                }
            }
        } else if (requestCode == 606 && res !=null) { // 选择标签
            // Both lists are replaced by the chooser's result and shown as labels. They are sent
            // as businessTagId on the next search.
            if (res.containsKey("ReturnTagIdList")) {
                selectedTagIdList = res.getIntegerArrayList("ReturnTagIdList");
                selectedTagNameList = res.getStringArrayList("ReturnTagNameList");
                labelsOther.setLabels(selectedTagNameList);
            }

        }
    }
    /**
     * Row in the search popup that opens the business-tag chooser.
     */
    private View layOtherTags;

    @Override
    public void onResume() {
        super.onResume();
        callType = UserData.getCallType(mCtx);
    }

    /**
     * Runs after a successful load, which in load-everything mode is the last chained page, and
     * also when there is no task. Load-more is closed when every row is in. Example: total 95 with
     * 95 rows closes it, while 80 rows resets it. Then it rebuilds phoneIdShowList, switches
     * between list and no-data views, updates the counter and leaves batch-delete mode.
     */
    private void setupListView() {
        mRefreshLayout.finishRefresh();
        hideProgressDialog();
        mRefreshLayout.finishLoadMore();
        if (dataList.size() == total) mRefreshLayout.finishLoadMoreWithNoMoreData();
        else mRefreshLayout.resetNoMoreData();
        // After returning from a batch call screen, when the first 40-row batch was flagged for
        // auto-load, the next batch is dialled by clicking fabCall again after 1 s. The list,
        // counter and phoneIdShowList are still rebuilt below.
        if (backFromCall && UserData.getCallNeedAutoLoad(mCtx)) {
            // 自动完成本批次外呼
            if (dataList.size() > 0) {
                // 获取配置决定是否继续自动外呼
                SharedPreferences sharedPref = mCtx.getSharedPreferences(SPREFKEY_CALL_CONFIG, Activity.MODE_PRIVATE);
                boolean bolAuto = sharedPref.getBoolean("callAuto", true);
                if (bolAuto) {
                    Toasty.info(mCtx, "即将自动拨打下一批号码...", Toasty.LENGTH_SHORT, true).show();
                    // The delayed click goes through fabCall's own login, expiry, limit and
                    // auto-load checks again. With backFromCall still set, makePhoneCall opens the
                    // SIM screen without asking.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TrackFragment.this.fabCall.performClick();
                        }
                    }, 1000);
                }
            }
        }
        {
            phoneIdShowList.clear();
            if (dataList.isEmpty()) {
                layNoData.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                layLoading.setVisibility(View.GONE);
                tvExcel.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < dataList.size(); i++) {
                    // Only the first 5000 phoneIds are kept; a row click at position 5000 or later
                    // opens the detail in single mode because of this.
                    if (i < 5000) phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
                }
                // Notifying while the RecyclerView is scrolling or laying out can throw, so the
                // refresh waits 900 ms in that case. Any exception from the notify becomes a "slow
                // down" toast.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE ||
                        recyclerView.isComputingLayout()) {
                    // 列表滚动或布局中，延迟刷新
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception err) {
                                Toasty.info(mCtx, "请慢一点...", Toasty.LENGTH_SHORT, true).show();
                            }
                        }
                    }, 900);
                } else {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception err) {
                        Toasty.info(mCtx, "请慢一点...", Toasty.LENGTH_SHORT, true).show();
                    }
                }
                layNoData.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                layLoading.setVisibility(View.GONE);
                tvExcel.setVisibility(View.VISIBLE);
            }
            // Example: total 1234 with 40 rows loaded gives the counter 共…条，已加载…条 with both
            // numbers passed through Common.covertToCash.
            String msg = MessageFormat.format("共{0}条，已加载{1}条", Common.covertToCash(total), Common.covertToCash(dataList.size()));
            tvRecordCount.setText(msg);
            isBatchDelete = false;
            layDelete.setVisibility(View.GONE);
            deleteList.clear();

            if (adapter !=null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps rows already loaded on screen after a failed request; the no-data view appears only
     * when the list is empty.
     */
    private void showLoadFailed() {
        mRefreshLayout.finishLoadMore();
        layLoading.setVisibility(View.GONE);
        layNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends a one-element phoneIdArray for the current task. A successful reply reaches the 605
     * branch, which reloads.
     */
    private void deleteTrackItem(final int phoneId, final String phoneNumber) {
        if (UserData.getHasLogin(mCtx)) {
            MessageDialog.Builder builder1 = new MessageDialog.Builder(mCtx);
            builder1.setMessage("请确认是否删除号码“" + phoneNumber + "”？");
            builder1.setPositiveButton("确认", (dialog, which) -> {
                JSONObject tracksToPost = new JSONObject();
                tracksToPost.put("taskId", taskId);
                int[] ids = {phoneId};
                tracksToPost.put("phoneIdArray", ids);
                tracksToPost.put("taskClass", taskClass);
                Api.getInstance().handleDeleteTaskPhone(tracksToPost.toJSONString(),
                        handler, mCtx);
            });
            builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder1.create().show();
        } else Common.AlertLogin(mCtx);
    }

    // 单个号码拨号
    private void makeCall(final int selectPhoneId, final String selectPhoneNumber, final String selectName, final String selectCompany){
        if (UserData.getHasLogin(mCtx)) {
            if (UserData.getHasCallRemind(mCtx)) {
                doCall(selectPhoneId, selectPhoneNumber, selectName, selectCompany);
            } else {
                String msg = "";
                if (callType == 1) { //网络电话
                    msg = "是否开始用网络电话拨打“" + selectPhoneNumber + "”？";
                } else if (callType == 3 || callType == 6 || callType == 7 || callType == 8 || callType == 11 || callType == 13 || callType == 14) { // call back
                    msg = "是否开始用回拨模式拨打“" + selectPhoneNumber + "”？";
                } else if (callType == 4) {
                    msg = "是否开始用呼转模式拨打“" + selectPhoneNumber + "”？";
                } else if (callType == 5 || callType == 9) { // axb
                    msg = "是否开始用AXB模式拨打“" + selectPhoneNumber + "”？";
                } else msg = "是否开始拨打“" + selectPhoneNumber + "”？";
                new MessageDialog.Builder(mCtx)
                        .setMessage(msg)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserData.setHasCallRemind(mCtx, true);
                                doCall(selectPhoneId, selectPhoneNumber, selectName, selectCompany);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        } else Common.AlertLogin(mCtx);
    }

    /**
     * Opens the call screen for callType in SINGLE mode with CallWay 2. Each request code is one
     * the call-return branch of onActivityResult reloads on. Only the SIM screen also receives the
     * company name.
     */
    private void doCall(final int selectPhoneId, final String selectPhoneNumber, final String selectName, final String selectCompany) {
        if (callType == 1) {
            Intent i = new Intent(mCtx, SipCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("Name", selectName);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 301);
        } else if (callType == 3 || callType == 7) {
            Intent i = new Intent(mCtx, CBCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("Name", selectName);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 304);
        } else if (callType == 6) {
            Intent i = new Intent(mCtx, CBTCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("Name", selectName);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 306);
        } else if (callType == 5) {
            Intent i = new Intent(mCtx, AXBCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("Name", selectName);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 305);
        } else if (callType == 8 || callType == 11 || callType == 13 || callType == 14) {
            Intent i = new Intent(mCtx, CBDCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("Name", selectName);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 706);
        } else  if (callType == 9) {
            Intent i = new Intent(mCtx, AXBDCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("Name", selectName);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 705);
        } else  {
            Intent i = new Intent(mCtx, SimCallActivity.class);
            i.putExtra("RecordMode", "SINGLE");
            i.putExtra("PhoneNumber", selectPhoneNumber);
            i.putExtra("Name", selectName);
            i.putExtra("Company", selectCompany);
            i.putExtra("PhoneId", selectPhoneId);
            i.putExtra("TaskClass", taskClass);
            i.putExtra("FromTask", false);
            i.putExtra("CallWay", 2);
            startActivityForResult(i, 303);
        }
    }

    // 批量拨号
    private static final String SPREFKEY_CALL_CONFIG = "CallConfig";
    /**
     * Builds parallel number, name and id lists from the first 2000 rows. index must fall inside
     * them, or the "no numbers" toast is shown. The question depends on filterStatus; for codes
     * without a case, such as 5 to 8, the message stays empty. On confirmation the SIP screen
     * opens in LIST mode with CallWay 3 at row index.
     */
    private void makeSipCall(int index) {
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        if (index < phoneIdList.size()) {
            String msg = "";
            if (filterStatus == 1 || filterStatus == 0) {
                msg = "是否开始用网络电话外呼？";
            } else if (filterStatus == 2) {
                msg = "这批号码已接通，是否用网络电话重拨？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                msg = "是否用网络电话重拨这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(msg)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(mCtx, SipCallActivity.class);
                            i.putExtra("Index", index);
                            i.putExtra("PhoneIdList", phoneIdList);
                            i.putExtra("RecordMode", "LIST");
                            i.putStringArrayListExtra("NameList", nameList);
                            i.putExtra("TaskClass", taskClass);

                            i.putExtra("PhoneNumberList", phoneNumberList);
                            i.putExtra("FromTask", false);
                            i.putExtra("CallWay", 3);
                            startActivityForResult(i, 301);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else Toasty.info(mCtx, "当前无号码数据需要外呼！",Toasty.LENGTH_SHORT, true).show();
    }

    /**
     * Same batch flow for the SIM screen, but the ids go into the shared phoneIdShowList, now cut
     * to the first 2000, and a missing company becomes "". After a call-screen return it opens the
     * screen at once, so an automatic next batch needs no tap. callType 4 only changes the wording
     * of the question.
     */
    private void makePhoneCall(int index) {
        if (UserData.getHasLogin(mCtx)) {
            ArrayList<String> phoneNumberList = new ArrayList<String>();
            ArrayList<String> nameList = new ArrayList<String>();
            ArrayList<String> companyList = new ArrayList<String>();
            phoneIdShowList.clear();
            for (int i = 0; i < dataList.size(); i++) {
                if (i < 2000) {
                    phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                    nameList.add(dataList.get(i).get("cname").toString());
                    companyList.add(dataList.get(i).get("company") == null ? "" : dataList.get(i).get("company").toString());
                    phoneIdShowList.add((int) dataList.get(i).get("phoneId"));
                }
            }
            if (index < phoneIdShowList.size()) {
                if (backFromCall) { // 外呼返回不询问
                    Intent i = new Intent(mCtx, SimCallActivity.class);
                    i.putExtra("Index", index);
                    i.putStringArrayListExtra("NameList", nameList);
                    i.putStringArrayListExtra("CompanyList", companyList);
                    i.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                    i.putExtra("RecordMode", "LIST");

                    i.putExtra("TaskClass", taskClass);
                    i.putExtra("PhoneId", phoneIdShowList.get(index));
                    i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                    i.putExtra("FromTask", false);
                    i.putExtra("CallWay", 3);
                    startActivityForResult(i, 303);
                } else {
                    String msg = "";
                    if (filterStatus == 1 || filterStatus == 0) {
                        if (callType == 4) { // 呼转模式
                            msg = "是否开始用呼转模式外呼？";
                        } else msg = "是否开始外呼？";
                    } else if (filterStatus == 2) {
                        if (callType == 4) { // 呼转模式
                            msg = "这批号码已接通，是否用呼转模式重拨？";
                        } else msg = "这批号码已接通，是否重拨？";
                    } else if (filterStatus == 3 || filterStatus == 4) {
                        if (callType == 4) { // 呼转模式
                            msg = "是否用呼转模式重拨这批号码?";
                        } else msg = "是否重拨这批号码？";
                    }

                    new MessageDialog.Builder(mCtx)
                            .setMessage(msg)
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(mCtx, SimCallActivity.class);
                                    i.putExtra("Index", index);
                                    i.putStringArrayListExtra("NameList", nameList);
                                    i.putStringArrayListExtra("CompanyList", companyList);
                                    i.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                                    i.putExtra("RecordMode", "LIST");

                                    i.putExtra("TaskClass", taskClass);
                                    i.putExtra("PhoneId", phoneIdShowList.get(index));
                                    i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                                    i.putExtra("FromTask", false);
                                    i.putExtra("CallWay", 3);
                                    startActivityForResult(i, 303);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }

            } else Toasty.info(mCtx, "当前无号码数据需要外呼！",Toasty.LENGTH_SHORT, true).show();
        } else Common.AlertLogin(mCtx);
    }

    /**
     * Batch flow for the AXBCallActivity screen, request code 305. Lists are cut at 2000 rows and
     * the question follows filterStatus as in makeSipCall.
     */
    private void makePhoneAXBCall(int index) {
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        if (index < phoneIdList.size()) {
            String msg = "";
            if (filterStatus == 0 || filterStatus == 1) {
                msg = "是否开始用AXB模式外呼？";
            } else if (filterStatus == 2) {
                msg = "这批号码已接通，是否用AXB模式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                msg = "是否用AXB模式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(msg)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(mCtx, AXBCallActivity.class);
                            i.putExtra("Index", index);
                            i.putStringArrayListExtra("NameList", nameList);
                            i.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                            i.putExtra("RecordMode", "LIST");
                            i.putExtra("TaskClass", taskClass);

                            i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            i.putExtra("FromTask", false);
                            i.putExtra("CallWay", 3);
                            startActivityForResult(i, 305);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else Toasty.info(mCtx, "当前无号码数据需要外呼！",Toasty.LENGTH_SHORT, true).show();
    }

    /**
     * Batch flow for the CBCallActivity screen, used for callType 3 and 7, with request code 304.
     * Lists are cut at 2000 rows as in the other batch methods.
     */
    private void makePhoneCBCall(int index) {
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        if (index < phoneIdList.size()) {
            String msg = "";
            if (filterStatus == 0 || filterStatus == 1) {
                msg = "是否开始用回拨方式外呼？";
            } else if (filterStatus == 2) {
                msg = "这批号码已接通，是否用回拨方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                msg = "是否用回拨方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(msg)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(mCtx, CBCallActivity.class);
                            i.putExtra("Index", index);
                            i.putStringArrayListExtra("NameList", nameList);
                            i.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                            i.putExtra("RecordMode", "LIST");

                            i.putExtra("TaskClass", taskClass);
                            i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            i.putExtra("FromTask", false);
                            i.putExtra("CallWay", 3);
                            startActivityForResult(i, 304);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else Toasty.info(mCtx, "当前无号码数据需要外呼！",Toasty.LENGTH_SHORT, true).show();
    }

    /**
     * Batch flow for the AXBDCallActivity screen, callType 9, request code 705. Lists are cut at
     * 2000 rows and the question depends on filterStatus.
     */
    private void makePhoneAXBDCall(int index) {
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        if (index < phoneIdList.size()) {
            String msg = "";
            if (filterStatus == 0 || filterStatus == 1) {
                msg = "是否开始用AXB方式外呼？";
            } else if (filterStatus == 2) {
                msg = "这批号码已接通，是否用AXB方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                msg = "是否用AXB方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(msg)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(mCtx, AXBDCallActivity.class);
                            i.putExtra("Index", index);
                            i.putStringArrayListExtra("NameList", nameList);
                            i.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                            i.putExtra("RecordMode", "LIST");

                            i.putExtra("TaskClass", taskClass);
                            i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            i.putExtra("FromTask", false);
                            i.putExtra("CallWay", 3);
                            startActivityForResult(i, 705);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else Toasty.info(mCtx, "当前无号码数据需要外呼！",Toasty.LENGTH_SHORT, true).show();
    }

    /**
     * Batch flow for the CBDCallActivity screen, used for callType 8, 11, 13 and 14, with request
     * code 706.
     */
    private void makePhoneCBDCall(int index) {
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        if (index < phoneIdList.size()) {
            String msg = "";
            if (filterStatus == 0 || filterStatus == 1) {
                msg = "是否开始用回拨方式外呼？";
            } else if (filterStatus == 2) {
                msg = "这批号码已接通，是否用回拨方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                msg = "是否用回拨方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(msg)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(mCtx, CBDCallActivity.class);
                            i.putExtra("Index", index);
                            i.putStringArrayListExtra("NameList", nameList);
                            i.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                            i.putExtra("RecordMode", "LIST");

                            i.putExtra("TaskClass", taskClass);

                            i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            i.putExtra("FromTask", false);
                            i.putExtra("CallWay", 3);
                            startActivityForResult(i, 706);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else
            Toasty.info(mCtx, "当前无号码数据需要外呼！", Toasty.LENGTH_SHORT, true).show();
    }

    /**
     * Batch flow for the CBTCallActivity screen, callType 6, request code 306. It shares the
     * wording of the CB flows.
     */
    private void makePhoneCBTCall(int index) {
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for (int i = 0; i < dataList.size(); i++) {
            if (i < 2000) {
                phoneNumberList.add(dataList.get(i).get("phoneNumber").toString());
                nameList.add(dataList.get(i).get("cname").toString());
                phoneIdList.add((int) dataList.get(i).get("phoneId"));
            }
        }
        if (index < phoneIdList.size()) {
            String msg = "";
            if (filterStatus == 0 || filterStatus == 1) {
                msg = "是否开始用回拨方式外呼？";
            } else if (filterStatus == 2) {
                msg = "这批号码已接通，是否用回拨方式重呼？";
            } else if (filterStatus == 3 || filterStatus == 4) {
                msg = "是否用回拨方式重呼这批号码？";
            }

            new MessageDialog.Builder(mCtx)
                    .setMessage(msg)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(mCtx, CBTCallActivity.class);
                            i.putExtra("Index", index);
                            i.putStringArrayListExtra("NameList", nameList);
                            i.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                            i.putExtra("RecordMode", "LIST");

                            i.putExtra("TaskClass", taskClass);

                            i.putStringArrayListExtra("PhoneNumberList", phoneNumberList);
                            i.putExtra("FromTask", false);
                            i.putExtra("CallWay", 3);
                            startActivityForResult(i, 306);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else Toasty.info(mCtx, "当前无号码数据需要外呼！",Toasty.LENGTH_SHORT, true).show();
    }

    // 意向标签转为选择列表数据
    private void setTagsData(List<Map<String, Object>> list) {
        tagsItems.clear();
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ListItemImage", list.get(i).get("tagColor"));
            map.put("ListItemTitle", list.get(i).get("tagName"));
            map.put("ListItemId", list.get(i).get("tagId"));
            tagsItems.add(map);
        }
    }

    /**
     * Binds each map in mValues to a row. It also keeps the fields of the last long-pressed row,
     * which onContextItemSelected reads after the menu closes. Screens are started through
     * mParent, so their results reach the fragment's onActivityResult.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        /**
         * Filled by the long-click listener just before the context menu appears, and read back
         * through the getters when an item is picked.
         */
        private int selectIndex, selectPhoneId;
        private String selectPhoneNumber, selectName, selectCompany;
        private final Fragment mParent;

        SimpleItemRecyclerViewAdapter(Fragment parent,
                                      List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        public int getSelectIndex() {
            return selectIndex;
        }

        public void setSelectIndex(int selectIndex) {
            this.selectIndex = selectIndex;
        }

        public int getPhoneId() {
            return selectPhoneId;
        }

        public void setPhoneId(int index) {
            this.selectPhoneId = index;
        }

        public String getPhoneNumber() {
            return selectPhoneNumber;
        }

        public void setPhoneNumber(String number) {
            this.selectPhoneNumber = number;
        }

        public String getName() {
            return selectName;
        }

        public void setName(String name) {
            this.selectName = name;
        }

        public String getCompany() {
            return selectCompany;
        }

        public void setCompany(String company) {
            this.selectCompany = company;
        }

        /**
         * Builds the row context menu with item ids 10 to 14, which onContextItemSelected handles.
         * Id 14 is added only while the status filter is 1, since cancelling a call applies to
         * numbers not yet dialled.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
            final TextView tvIndex;
            final TextView tvName;
            final TextView tvNameLong;
            final TextView tvPhone;
            final TextView tvCompany;
            final TextView tvDate;
            final TextView tvRecordLength;
            final TextView tvRecordFlag;
            final TextView tvLastFollowUp;
            final TextView tvCallTimes;
            final TextView tvCallStatus;
            final ImageView ivItemCheck;
            final View ivCustomerFlag;
            final View ivAudioFlag;
            final LabelsView labelsOther;
            final View ivCallIn;

            ViewHolder(View view) {
                super(view);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvName = view.findViewById(R.id.tvName);
                tvDate = view.findViewById(R.id.tvDate);
                tvRecordLength = view.findViewById(R.id.tvRecordLength);
                tvRecordFlag = view.findViewById(R.id.tvRecordFlag);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
                ivCustomerFlag = view.findViewById(R.id.ivCustomerFlag);
                tvCallTimes = view.findViewById(R.id.tvCallTimes);
                tvLastFollowUp = view.findViewById(R.id.tvLastFollowUp);
                tvNameLong = view.findViewById(R.id.tvNameLong);
                tvCompany = view.findViewById(R.id.tvCompany);
                ivItemCheck = view.findViewById(R.id.ivItemCheck);
                ivAudioFlag = view.findViewById(R.id.ivAudioFlag);
                ivCallIn = view.findViewById(R.id.ivCallIn);
                labelsOther = view.findViewById(R.id.labelsOther);
                tvIndex = view.findViewById(R.id.tvIndex);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, 10, 0, "删除此号码");
                menu.add(0, 11, 0, "拨打此号码");
                menu.add(0, 12, 0, "开始批量拨打");
                menu.add(0, 13, 0, "批量删除号码");
                if (filterStatus == 1) {
                    menu.add(0, 14, 0, "号码取消拨打");
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track_record_list, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Reads each field by key with casts or toString, so a row missing cname, phoneNumber,
         * followupContent, memo, isCustomer, isExistAudio, tagName, callMode, cardSequence,
         * callStatus or businessTagNameArray, or holding another type there, throws. The demo rows
         * in getData carry every one of these keys.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            holder.tvIndex.setText("[ " + String.valueOf(position+1) + " ]");
            // In batch-delete mode each row shows a check icon that reflects whether its phoneId
            // is in deleteList.
            if (isBatchDelete) {
                holder.ivItemCheck.setVisibility(View.VISIBLE);
                int phoneId = (int) mValues.get(position).get("phoneId");
                if (deleteList.contains(phoneId)) {
                    holder.ivItemCheck.setImageResource(R.mipmap.radio_normal_press);
                } else {
                    holder.ivItemCheck.setImageResource(R.mipmap.radio_normal);
                }
            } else holder.ivItemCheck.setVisibility(View.GONE);

            String name = (String) mValues.get(position).get("cname");
            // Names longer than four characters get their own line; shorter ones are shown in
            // brackets next to the number. Example: a five-character name goes to tvNameLong, and
            // a three-character one appears inline.
            if (name.isEmpty()) {
                holder.tvName.setText("");
                holder.tvNameLong.setVisibility(View.GONE);
            } else if (name.length() > 4) {
                holder.tvName.setText("");
                holder.tvNameLong.setText("客户姓名：" + name);
                holder.tvNameLong.setVisibility(View.VISIBLE);
            } else {
                holder.tvName.setText("（" + name + "）");
                holder.tvNameLong.setVisibility(View.GONE);
            }
            String company = (String) mValues.get(position).get("company");
            if (company == null || company.isEmpty()) {
                holder.tvCompany.setVisibility(View.GONE);
            } else {
                holder.tvCompany.setVisibility(View.VISIBLE);
                holder.tvCompany.setText("公司名称：" + company);
            }
            holder.tvPhone.setText(mValues.get(position).get("phoneNumber").toString());

            String callTime = (String) mValues.get(position).get("callTime");
            holder.tvRecordLength.setText("通话 " + mValues.get(position).get("callLen") + " 秒");

            String memo, memo0, memo1;
            memo0 = mValues.get(position).get("followupContent").toString();
            memo1 = mValues.get(position).get("memo").toString();
            // The memo and the latest follow-up text are combined by Common.mergeMarkFollowup; an
            // empty result hides the line.
            memo = Common.mergeMarkFollowup(memo1, memo0);

            if (memo.isEmpty()) holder.tvLastFollowUp.setVisibility(View.GONE);
            else {
                holder.tvLastFollowUp.setText("客户备注：" + memo);
                holder.tvLastFollowUp.setVisibility(View.VISIBLE);
            }

            // INVISIBLE rather than GONE keeps the layout steady. The count only shows from 2
            // dials up: 1 is hidden and 3 shows as 已拨 3 次.
            if (mValues.get(position).get("dialSequence") == null) {
                holder.tvCallTimes.setVisibility(View.INVISIBLE);
            } else {
                int callTimes = (int) mValues.get(position).get("dialSequence");
                if (callTimes <= 1) holder.tvCallTimes.setVisibility(View.INVISIBLE);
                else {
                    holder.tvCallTimes.setVisibility(View.VISIBLE);
                    holder.tvCallTimes.setText("已拨 " + callTimes + " 次");
                }
            }

            boolean bolCustomer = (boolean) mValues.get(position).get("isCustomer");
            if (bolCustomer) holder.ivCustomerFlag.setVisibility(View.VISIBLE);
            else holder.ivCustomerFlag.setVisibility(View.GONE);

            boolean isExistAudio = (boolean) mValues.get(position).get("isExistAudio");
            if (isExistAudio) holder.ivAudioFlag.setVisibility(View.VISIBLE);
            else holder.ivAudioFlag.setVisibility(View.GONE);

            String tagStr = (String) mValues.get(position).get("tagName");
            if (tagStr.isEmpty()) holder.tvRecordFlag.setVisibility(View.GONE);
            else {
                String tagColor = (String) mValues.get(position).get("tagColor");
                if (!tagColor.isEmpty()) {
                    GradientDrawable shape = new GradientDrawable();
                    // tagColor must be a colour string Color.parseColor accepts, such as
                    // "#8BC34A". An empty string clears the background.
                    shape.setColor(Color.parseColor(tagColor));
                    shape.setCornerRadius(20);
                    holder.tvRecordFlag.setBackground(shape);
                } else {
                    holder.tvRecordFlag.setBackground(null);
                }
                holder.tvRecordFlag.setText(tagStr);
                holder.tvRecordFlag.setVisibility(View.VISIBLE);
            }

            int call_mode = (int) mValues.get(position).get("callMode");
            // This local callType is worked out from the row's own callMode and hides the fragment
            // field, so the status badge follows how that row was dialled rather than the current
            // setting.
            int callType = Common.getCallTypeByMode(call_mode);

            int call_cardSequence = (int) mValues.get(position).get("cardSequence");
            // A cardSequence of -1 marks an incoming call: the icon is shown and the time is
            // labelled 来电时间, while other values are labelled 外呼时间. Without a callTime, both show
            // the import time from createTime.
            if (call_cardSequence == -1) {
                holder.ivCallIn.setVisibility(View.VISIBLE);
                if (callTime == null || callTime.isEmpty()){
                    holder.tvDate.setText("导入时间 " + mValues.get(position).get("createTime"));
                } else holder.tvDate.setText("来电时间 " + callTime);
            } else {
                holder.ivCallIn.setVisibility(View.GONE);
                if (callTime == null || callTime.isEmpty()){
                    holder.tvDate.setText("导入时间 " + mValues.get(position).get("createTime"));
                } else holder.tvDate.setText("外呼时间 " + callTime);
            }
            int callStatus = (int) mValues.get(position).get("callStatus");
            // Call length is shown only for connected calls (2). Codes outside 1 to 8 leave the
            // badge as it was bound last.
            switch (callStatus) {
                case 1:
                    Common.setStatusNew(mParent.getContext(),holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 2:
                    Common.setStatusConnected(mParent.getContext(),holder.tvCallStatus, callType, call_cardSequence);
                    holder.tvRecordLength.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Common.setStatusUnConnected(mParent.getContext(),holder.tvCallStatus, callType, call_cardSequence);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 5:
                    Common.setStatusRisk(mParent.getContext(),holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 6:
                    Common.setStatusBlack(mParent.getContext(),holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 4:
                    Common.setStatusFail(mParent.getContext(),holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 7:
                    Common.setStatusNone(mParent.getContext(),holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case 8:
                    Common.setStatusSkip(mParent.getContext(),holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // businessTagNameArray must be a fastjson JSONArray; its items become the labels, and
            // an empty array clears the labels a recycled view may still hold.
            JSONArray jArray = (JSONArray) mValues.get(position).get("businessTagNameArray");
            if (jArray.size() > 0) {
                ArrayList<String> otherTags = new ArrayList<String>();
                for (int k = 0; k < jArray.size(); k++){
                    otherTags.add(jArray.get(k).toString());
                }
                holder.labelsOther.setLabels(otherTags);
            } else {
                holder.labelsOther.removeAllViews();
            }

            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // In batch-delete mode a tap toggles the row's id and updates only its
                        // icon, without a full rebind.
                        if (isBatchDelete) {
                            int phoneId = (int) mValues.get(position).get("phoneId");
                            if (deleteList.contains(phoneId)){
                                deleteList.remove(Integer.valueOf(phoneId));
                                holder.ivItemCheck.setImageResource(R.mipmap.radio_normal);
                            } else {
                                deleteList.add(phoneId);
                                holder.ivItemCheck.setImageResource(R.mipmap.radio_normal_press);
                            }
                        } else {
                            if (Common.isNotFastDoubleClick()) {
                                // phoneIdShowList stops at 5000 entries, so from position 5000 on
                                // the detail opens in single mode by phoneId. Below that it opens
                                // in LIST mode, with the position indexing phoneIdShowList.
                                if (position >= 5000) {
                                    Toasty.info(v.getContext(), "超过5000条，只能单条记录查看哦！",Toasty.LENGTH_SHORT, true).show();
                                    Context context = v.getContext();
                                    int phoneId = (int) mValues.get(position).get("phoneId");
                                    Intent i = new Intent(context, RecordDetailActivity.class);
                                    i.putExtra("PhoneId", phoneId);
                                    i.putExtra("RecordMode", "SINGLE");
                                    mParent.startActivityForResult(i, 401);
                                } else {
                                    Context context = v.getContext();
                                    Intent i = new Intent(context, RecordDetailActivity.class);
                                    i.putExtra("Index", position);
                                    i.putIntegerArrayListExtra("PhoneIdList", phoneIdShowList);
                                    i.putExtra("RecordMode", "LIST");
                                    i.putExtra("FromTask", false);
                                    mParent.startActivityForResult(i, 401);
                                }
                            }
                        }
                    } catch (Exception err) {

                    }
                }
            });
            // Stores the row before the context menu is built. Returning false leaves the long
            // press unconsumed, so the view goes on to show the context menu.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {
                    try{
                        int phoneId = (int) mValues.get(position).get("phoneId");
                        String phoneNumber = mValues.get(position).get("phoneNumber").toString();
                        String name = mValues.get(position).get("cname").toString();
                        String company = mValues.get(position).get("company") == null ? "" : mValues.get(position).get("company").toString();
                        setPhoneId(phoneId);
                        setPhoneNumber(phoneNumber);
                        setSelectIndex(position);
                        setName(name);
                        setCompany(company);
                    } catch (Exception err) {

                    }
                    return false;
                }
            });

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }


    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case 10:
                    deleteTrackItem(adapter.getPhoneId(), adapter.getPhoneNumber());
                    break;
                case 11:
                    if (Common.checkExpire(mCtx) && Common.checkOverLimit(mCtx)) {
                        makeCall(adapter.getPhoneId(), adapter.getPhoneNumber(), adapter.getName(), adapter.getCompany());
                    }
                    break;
                case 12:
                    if (Common.checkExpire(mCtx) && Common.checkOverLimit(mCtx)) {
                        if (callType == 1) { //网络电话
                            makeSipCall(adapter.getSelectIndex());
                        } else if (callType == 3 || callType == 7) { // call back
                            makePhoneCBCall(adapter.getSelectIndex());
                        } else if (callType == 6) { // call back temp
                            makePhoneCBTCall(adapter.getSelectIndex());
                        } else if (callType == 5) { // axb
                            makePhoneAXBCall(adapter.getSelectIndex());
                        } else if (callType == 8 || callType == 11 || callType == 13 || callType == 14) { // idc call back
                            makePhoneCBDCall(adapter.getSelectIndex());
                        } else if (callType == 9) { // idc axb
                            makePhoneAXBDCall(adapter.getSelectIndex());
                        } else {
                            makePhoneCall(adapter.getSelectIndex());
                        }
                    }
                    break;
                case 13:
                    TrackFragment.this.setBatchDelete();
                    break;
                case 14:
                    TrackFragment.this.setCancelCall(adapter.getPhoneId());
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Posts a dial result with callStatus 8, which is the "取消拨打" status in initStatusData, a
     * length of 0 and the current time, from a worker thread. The 624 reply reloads the list.
     */
    private void setCancelCall(int phoneId) { // 号码取消拨打
        new Thread(() -> {
            JSONObject tracksToPost = new JSONObject();
            tracksToPost.put("phoneId", phoneId);
            tracksToPost.put("callLen", 0);
            tracksToPost.put("callTime", Common.getSysNowTime());
            tracksToPost.put("callStatus", 8);
            tracksToPost.put("cardSequence", 0);
            tracksToPost.put("filepath", "");
            tracksToPost.put("callType", 2);
            tracksToPost.put("transferPhoneNumber", ""); // 转接电话
            tracksToPost.put("callWay", 0);
            Api.getInstance().handleUploadDialResultDirect(tracksToPost.toJSONString(), handler, mCtx);
        }).start();
    }

    // 批量删除
    private void batchDelete() {
        if (UserData.getHasLogin(mCtx)) {
            if (deleteList.size() == 0) {
                Toasty.warning(mCtx, "请选中要删除的记录！",Toasty.LENGTH_LONG, true).show();
                return;
            }
            MessageDialog.Builder builder1 = new MessageDialog.Builder(mCtx);
            builder1.setMessage("是否删除选中的" + deleteList.size()+ "个号码？");
            builder1.setPositiveButton("确认", (dialog, which) -> {
                JSONObject tracksToPost = new JSONObject();
                tracksToPost.put("taskId", taskId);
                tracksToPost.put("phoneIdArray", deleteList.toArray());
                tracksToPost.put("taskClass", taskClass);
                Api.getInstance().handleDeleteTaskPhone(tracksToPost.toJSONString(),
                        handler, mCtx);
            });
            builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder1.create().show();
        } else Common.AlertLogin(mCtx);
    }

    /**
     * Toggles batch-delete mode and rebinds every row so the check icons appear or disappear.
     */
    private void setBatchDelete() {
        if (isBatchDelete) {
            layDelete.setVisibility(View.GONE);
            isBatchDelete = false;
        } else {
            layDelete.setVisibility(View.VISIBLE);
            isBatchDelete = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives every server reply as message.what plus a JSON string stored under "result". A code
     * of 10000 means success, and any other code shows the server's message. 997, 998 and 999
     * carry login-expired, timeout and connection failures.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Appends the page and updates total. In load-everything mode the next page is
            // requested 200 ms later until every row is in. Example: total 130 is fetched in four
            // pages, giving 40, 80, 120 and then 130 rows, before setupListView runs.
            if (message.what == 608) { // 获取数据列表
                Bundle data = message.getData();
                String val = data.getString("result");
                ListResultBean resultBean = JSONObject.parseObject(val, ListResultBean.class);
                if (resultBean.getCode() == 10000) {
                    dataList.addAll(resultBean.getResult());
                    total = resultBean.getTotal();
                    if (!loadByPage) {
                        if (dataList.size() < total) {
                            page = page + 1;
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    TrackFragment.this.dataFromAPI();
                                }
                            }, 200);
                        } else TrackFragment.this.setupListView();
                    } else TrackFragment.this.setupListView();
                } else {
                    // A failed load-more steps page back so that the next attempt asks for the
                    // same page.
                    if (page > 1) page--;
                    mRefreshLayout.finishRefresh();
                    hideProgressDialog();
                    showLoadFailed();
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_LONG, true).show();
                }
            } else if (message.what == 606) { // 获取意向标签
                Bundle data = message.getData();
                String val = data.getString("result");
                ListResultBean resultBean = JSONObject.parseObject(val, ListResultBean.class);
                if (resultBean.getCode() == 10000) {
                    TrackFragment.this.setTagsData(resultBean.getResult());
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_LONG, true).show();
                }
            } else if (message.what == 611) { // 获取线索简介信息
                Bundle data = message.getData();
                String val = data.getString("result");
                ResultBean resultBean = JSONObject.parseObject(val, ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    TrackFragment.this.setTaskTipData(resultBean.getResult());
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_LONG, true).show();
                }
            } else if (message.what == 605) {
                Bundle data = message.getData();
                String val = data.getString("result");
                ResultBean resultBean = JSONObject.parseObject(val, ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    deleteList.clear();
                    backFromCall = false;
                    loadData();
                    Toasty.success(mCtx, resultBean.getMessage(),Toasty.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_LONG, true).show();
                }
            } else if (message.what == 620) {
                Bundle data = message.getData();
                String val = data.getString("result");
                ResultBean resultBean = JSONObject.parseObject(val, ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    // The returned job id is polled every second by the upload timer, with replies
                    // coming to the 630 branch.
                    cloudTaskId = (int) resultBean.getResult().get("cloudTaskId");
                    startUploadTimer();
                } else {
                    TrackFragment.this.hideProgressDialog();
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_LONG, true).show();
                }
            } else if (message.what == 630) { // 获取上传结果
                Bundle data = message.getData();
                String val = data.getString("result");
                ResultBean resultBean = JSONObject.parseObject(val, ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    // Status 2 ends polling, shows the server message and reloads. Status 3 ends
                    // polling with an error. Any other status leaves the timer polling.
                    if ((int) resultBean.getResult().get("cloudTaskStatus") ==2) {
                        TrackFragment.this.destroyUploadTimer();
                        TrackFragment.this.hideProgressDialog();
                        Common.ShowMessage(TrackFragment.this.getActivity(), resultBean.getMessage());
                        backFromCall = false;
                        loadData();
                    } else if ((int) resultBean.getResult().get("cloudTaskStatus") ==3) {
                        Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_SHORT, true).show();
                        TrackFragment.this.destroyUploadTimer();
                        TrackFragment.this.hideProgressDialog();
                    }
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_SHORT, true).show();
                    TrackFragment.this.destroyUploadTimer();
                    TrackFragment.this.hideProgressDialog();
                }
            } else if (message.what == 999){
                // A failed request must still close the refresh header and progress dialog, or
                // they stay up. The snackbar is wrapped in try because the host activity may
                // already be gone. The loading view is up only while a page is requested; other
                // replies fail here too.
                if (page > 1 && layLoading.getVisibility() == View.VISIBLE) page--;
                mRefreshLayout.finishRefresh();
                hideProgressDialog();
                showLoadFailed();
                try {
                    TopSnackbar snackBar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(),
                            "\n网络连接失败，请检查手机网络...",
                            0);
                    View snackBarView = snackBar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackBar.show();
                } catch (Exception err){
                }
            } else if (message.what == 998){
                // Same recovery as the 999 branch, with a timeout message.
                if (page > 1 && layLoading.getVisibility() == View.VISIBLE) page--;
                mRefreshLayout.finishRefresh();
                hideProgressDialog();
                showLoadFailed();
                try {
                    TopSnackbar snackBar = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(),
                            "\n网络连接超时，请检查手机网络...",
                            0);
                    View snackBarView = snackBar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackBar.show();
                } catch (Exception err){
                }
            } else if (message.what == 997){
                // 用户登录失效，跳转到登录页面
                try {
                    // An expired login closes the host activity and opens LoginActivity. NEW_TASK
                    // together with CLEAR_TASK clears the back stack, so the back key cannot
                    // return to the old screens.
                    Toasty.error(mCtx, "请重新登录！", Toasty.LENGTH_LONG, true).show();
                    Common.getActivityByContext(mCtx).finish();
                    Intent i = new Intent();
                    i.setClass(mCtx, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } catch (Exception err) {

                }
            } else if (message.what == 624) { // 号码取消拨打
                Bundle data = message.getData();
                String val = data.getString("result");
                ResultBean resultBean = JSONObject.parseObject(val, ResultBean.class);
                // On success the list is reloaded so that the number shows its new status.
                if (resultBean.getCode() == 10000) {
                    loadData();
                    Toasty.success(mCtx, "号码已设置为”取消拨打“状态！",Toasty.LENGTH_LONG, true).show();
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toasty.LENGTH_LONG, true).show();
                }
            }

        }
    };

    /**
     * Builds the list request from the filter fields and page, asking for 40 rows per page.
     * Business-tag ids are joined with commas, so [3, 7] becomes "3,7", and none gives "". The
     * not-yet-dialled filter sorts by phoneId, and every other filter sorts by callTime. It runs
     * on the getData worker thread, or on the handler thread when called from a chained page.
     */
    private void dataFromAPI(){
        String businessTags = "";
        if (selectedTagIdList.size() > 0) {
            businessTags = TextUtils.join(",", selectedTagIdList);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("taskClass", taskClass);
        params.put("callStatus", filterStatus);
        params.put("cname", filterCustomerName);
        params.put("phoneNumber", filterCustomerNumber);
        params.put("tagId", filterTagsId);
        params.put("businessTagId", businessTags);
        params.put("intentionStatus", filterIntention);
        params.put("pageSize", 40);
        params.put("page", page);
        if (sortByDesc) {
            params.put("order", "descend");
        } else {
            params.put("order", "ascend");
        }
        if (filterStatus == 1) { // 未呼叫按ID排序
            params.put("field", "phoneId");
        } else {
            params.put("field", "callTime");
        }

        Api.getInstance().handleListTaskPhone(params,
                handler, mCtx);

    }

    /**
     * Copies the popup inputs into the filter fields and requests a page on a new thread. The tag
     * and status ids are copied only when their text is not empty, so a cleared picker keeps its
     * last value until reset or a radio change sets it. A status from the picker moves the radios
     * to match it, or unchecks them all for codes other than 1 to 3.
     */
    private void getData() {
        boolean hasLogin = UserData.getHasLogin(mCtx);
        if (hasLogin) {
            layLoading.setVisibility(View.VISIBLE);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (!tvTagsId.getText().toString().isEmpty()) {
                filterTagsId = Common.parseInt(tvTagsId.getText().toString());
            }
            filterCustomerName = etCustomerName.getText().toString();
            filterCustomerNumber = etCustomerNumber.getText().toString();
            if (!tvStatusId.getText().toString().isEmpty()) {
                filterStatus = Common.parseInt(tvStatusId.getText().toString());
                if (filterStatus == 1) {
                    rdStatusNew.setChecked(true);
                } else if (filterStatus == 2) {
                    rdStatusConnected.setChecked(true);
                } else if (filterStatus == 3) {
                    rdStatusUnConnected.setChecked(true);
                } else { // 其它状态
                    rdStatusNew.setChecked(false);
                    rdStatusConnected.setChecked(false);
                    rdStatusUnConnected.setChecked(false);
                    rdStatusAll.setChecked(false);
                }
            }
            // Sorting is offered for every filter except "all".
            if (filterStatus == 0) fabSort.setVisibility(View.GONE);
            else fabSort.setVisibility(View.VISIBLE);
            Thread t = new Thread() {
                public void run() {
                    TrackFragment.this.dataFromAPI();
                }
            };
            t.start();
        } else {
            // 未登录时显示演示数据
            hideProgressDialog();
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
            tvTrackName.setText("线索演示数据");
            tvTrackTotal.setText("6");
            tvDataIntention.setText("2");
            progressComplete.startAnim(0.86f, true);
            progressIntention.startAnim(0.29f, true);
            // dataList is replaced with a new list, so a new adapter is built further down; the
            // old one still points at the previous list.
            dataList = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            HashMap<String, Object> item;
            if (filterStatus == 1 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 10);
                item.put("cname", "王二");
                item.put("phoneNumber", "13812345677");
                // The calendar is moved back cumulatively, so each demo row is older than the one
                // before. Example: the first row is 10 minutes old and the second 17 minutes old.
                calendar.add(Calendar.MINUTE, -10);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 0);
                item.put("followupContent", "");
                item.put("memo", "");
                item.put("dialSequence", 0);
                item.put("isCustomer", false);
                item.put("isExistAudio", false);
                item.put("tagName", "");
                item.put("tagColor", "");
                item.put("callMode", 2);
                item.put("cardSequence", 0);
                item.put("callStatus", 1);
                item.put("businessTagNameArray", new JSONArray());
                dataList.add(item);
            }
            if (filterStatus == 2 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 11);
                item.put("cname", "张三");
                item.put("phoneNumber", "13812345678");
                calendar.add(Calendar.MINUTE, -7);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 115);
                item.put("followupContent", "已加微信");
                item.put("memo", "");
                item.put("dialSequence", 2);
                item.put("isCustomer", true);
                item.put("isExistAudio", true);
                item.put("tagName", "A（意向强烈）");
                item.put("tagColor", "#8BC34A");
                item.put("callMode", 2);
                item.put("cardSequence", 1);
                item.put("callStatus", 2);
                item.put("businessTagNameArray", JSONArray.parseArray("[\"用过类似产品\",\"沟通议价\"]"));
                dataList.add(item);
            }
            if (filterStatus == 3 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 12);
                item.put("cname", "李四");
                item.put("phoneNumber", "13812345679");
                calendar.add(Calendar.MINUTE, -2);
                calendar.add(Calendar.SECOND, -14);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 0);
                item.put("followupContent", "");
                item.put("memo", "");
                item.put("dialSequence", 1);
                item.put("isCustomer", false);
                item.put("isExistAudio", false);
                item.put("tagName", "");
                item.put("tagColor", "");
                item.put("callMode", 2);
                item.put("cardSequence", 1);
                item.put("callStatus", 3);
                item.put("businessTagNameArray", new JSONArray());
                dataList.add(item);
            }
            if (filterStatus == 5 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 13);
                item.put("cname", "王五");
                item.put("phoneNumber", "13812345998");
                calendar.add(Calendar.MINUTE, -2);
                calendar.add(Calendar.SECOND, -22);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 0);
                item.put("followupContent", "");
                item.put("memo", "");
                item.put("dialSequence", 1);
                item.put("isCustomer", false);
                item.put("isExistAudio", false);
                item.put("tagName", "");
                item.put("tagColor", "");
                item.put("callMode", 2);
                item.put("cardSequence", 1);
                item.put("callStatus", 5);
                item.put("businessTagNameArray", new JSONArray());
                dataList.add(item);
            }
            if (filterStatus == 2 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 14);
                item.put("cname", "赵六");
                item.put("phoneNumber", "13812341128");
                calendar.add(Calendar.MINUTE, -1);
                calendar.add(Calendar.SECOND, -2);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 10);
                item.put("followupContent", "");
                item.put("memo", "");
                item.put("dialSequence", 1);
                item.put("isCustomer", false);
                item.put("isExistAudio", true);
                item.put("tagName", "F（无需跟进）");
                item.put("tagColor", "#373E4E");
                item.put("callMode", 2);
                item.put("cardSequence", 1);
                item.put("callStatus", 2);
                item.put("businessTagNameArray", new JSONArray());
                dataList.add(item);
            }
            if (filterStatus == 2 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 15);
                item.put("cname", "赵六");
                item.put("phoneNumber", "13812322221");
                calendar.add(Calendar.MINUTE, -2);
                calendar.add(Calendar.SECOND, -32);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 46);
                item.put("followupContent", "预约下周1回访");
                item.put("memo", "");
                item.put("dialSequence", 1);
                item.put("isCustomer", false);
                item.put("isExistAudio", true);
                item.put("tagName", "B（意向一般）");
                item.put("tagColor", "#03A9F3");
                item.put("callMode", 2);
                item.put("cardSequence", 1);
                item.put("callStatus", 2);
                item.put("businessTagNameArray", JSONArray.parseArray("[\"倾向A套餐\",\"已加微信\"]"));
                dataList.add(item);
            }
            if (filterStatus == 6 || filterStatus == 0) {
                item = new HashMap<>();
                item.put("phoneId", 16);
                item.put("cname", "王五");
                item.put("phoneNumber", "13812366666");
                calendar.add(Calendar.MINUTE, -1);
                calendar.add(Calendar.SECOND, -42);
                item.put("createTime", Common.getDateSqlLongString(calendar));
                item.put("callTime", Common.getDateSqlLongString(calendar));
                item.put("callLen", 0);
                item.put("followupContent", "");
                item.put("memo", "");
                item.put("dialSequence", 1);
                item.put("isCustomer", false);
                item.put("isExistAudio", false);
                item.put("tagName", "");
                item.put("tagColor", "");
                item.put("callMode", 2);
                item.put("cardSequence", 1);
                item.put("callStatus", 6);
                item.put("businessTagNameArray", new JSONArray());
                dataList.add(item);
            }

            total = 7;
            adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
            recyclerView.setAdapter(adapter);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            tvExcel.setVisibility(View.VISIBLE);
            String msg = MessageFormat.format("共{0}条，已加载{1}条", Common.covertToCash(total), Common.covertToCash(dataList.size()));
            tvRecordCount.setText(msg);
            isBatchDelete = false;
            layDelete.setVisibility(View.GONE);
            deleteList.clear();
        }


    }

    /**
     * Editing needs a login and a current task. Request 404 reloads when it comes back with
     * DataChanged set to Y.
     */
    private void modifyTrack() {
        if (UserData.getHasLogin(mCtx)) {
            if (taskId != 0) {
                Intent i = new Intent(mCtx, TrackEditActivity.class);
                i.putExtra("TaskId", taskId);
                i.putExtra("TaskName", tvTrackName.getText());
                startActivityForResult(i, 404);
            } else Toasty.info(mCtx, "请先创建线索！",Toasty.LENGTH_SHORT, true).show();
        } else Common.AlertLogin(mCtx);
    }

    /**
     * type is "TypeInput" or "TypeOcr" from the top menu. The result comes back as request 205
     * with numbers or an Excel file.
     */
    private void importData(String type) {
        Intent i = new Intent(mCtx, ImportInputActivity.class);
        i.putExtra("Type", type);
        startActivityForResult(i, 205);
    }

    /**
     * With storage access, DataCommon.checkDatabase runs before the file picker opens; without it,
     * the permission dialog is shown first.
     */
    private void dataFromFile() {
        if (XXPermissions.isGranted(mCtx, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            DataCommon.checkDatabase(mCtx);
            dataFromFileImport();
        } else {
            perCheckGrantImport();
        }
    }

    /**
     * Same permission route as perCheckGrant, but it continues to the file picker instead of the
     * export.
     */
    private void perCheckGrantImport() {
        MessageDialog.Builder builder = new MessageDialog.Builder(getContext());
        builder.setMessage("请开启手机存储访问授权，以便我们可以读取数据文件并导入。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String res = PermissionCheck.getValue(mCtx, "Storage");
                if (res.equals("Never")) {
                    Intent i = new Intent(mCtx, MyPermission.class);
                    i.putExtra("Message", "请开启手机存储访问授权，以便我们可以读取数据文件并导入！");
                    startActivityForResult(i, 702);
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

    /**
     * All permissions granted opens the picker. A denial is recorded as "Never" or "False" so that
     * perCheckGrantImport chooses the MyPermission screen or a new request next time.
     */
    private void getPermissionImport() {
        XXPermissions.with(this)
                // 申请单个权限
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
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

    /**
     * Opens a single-choice file picker limited to txt, csv, xlsx and xls files and started in a
     * folder under external storage. The 4 * 1024 * 1024 value is passed as the file-size setting.
     * The chosen path returns as request 501.
     */
    private void dataFromFileImport() {
        //权限已经有了，那就直接打开文件选择器
        new FilePicker()
                .withFragment(TrackFragment.this)
                .withRequestCode(501)
                .withTitle("微信导入")
                .withIconStyle(3)
                .withMutilyMode(false)
                .withStartPath(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download")//指定初始显示路径
                .withIsGreater(false)
                .withFileSize(4 * 1024 * 1024)
                .withChooseMode(true)
                .withFileFilter(new String[]{"txt", "csv", "xlsx", "xls"})
                .withRoleType(UserData.getRoleType(mCtx))
                .start();
    }

    private void dataFromGoodData() {
    }

    /**
     * Request 207 triggers a full reload with taskId 0 when it comes back with DataChanged set to
     * Y.
     */
    private void dataFromArea() {
        Intent i = new Intent(mCtx, ImportAreaActivity.class);
        i.putExtra("Type", "TypeTrack");
        startActivityForResult(i, 207);
    }

    // 数据清洗
    private void dataClean(){
        // Opens the cleaning screen for the current task, with its name in the title.
        if (UserData.getHasLogin(mCtx)) {
            Intent i = new Intent(mCtx, DataCleanActivity.class);
            i.putExtra("TaskId", taskId);
            i.putExtra("Title", "清洗“" + tvTrackName.getText().toString() + "”");
            startActivityForResult(i, 208);
        } else Common.AlertLogin(mCtx);
    }

    /**
     * Without a task, one confirmation sends the numbers to a new task. With a task, the positive
     * button creates a new task and the negative button adds to the current one by sending taskId.
     * The checkbox is sent as isGlobalFilter. After choosing a new task, taskId is cleared so that
     * the next task-info request asks with 0.
     */
    private void savePhoneList(String[] phoneList) { // 手动输入
        if (taskId == 0) {
            MessageDialog.Builder builder1 = new MessageDialog.Builder(mCtx);
            builder1.setMessage("是否确认导入这" + phoneList.length + "个号码到线索中？");
            builder1.setCheckBoxTitle("全局线索号码去重");
            builder1.setShowCheck(true);
            builder1.setPositiveButton("确认", (dialog, which) -> {
                showProgressDialog("正在导入，请稍候...");
                JSONObject tracksToPost = new JSONObject();
                tracksToPost.put("taskPhoneArray", phoneList);
                tracksToPost.put("isGlobalFilter", builder1.getIsChecked());
                tracksToPost.put("taskClass", taskClass);
                Api.getInstance().handleEnterTaskPhone(tracksToPost.toJSONString(),
                        handler, mCtx);

            });
            builder1.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder1.create().show();
        } else {
            MessageDialog.Builder builder1 = new MessageDialog.Builder(mCtx);
            builder1.setMessage("是否确认导入这" + phoneList.length + "个号码到线索中？");
            builder1.setShowClose(true);
            builder1.setCheckBoxTitle("全局线索号码去重");
            builder1.setShowCheck(true);
            builder1.setPositiveButton("另建新线索", (dialog, which) -> {
                showProgressDialog("正在导入，请稍候...");
                JSONObject tracksToPost = new JSONObject();
                tracksToPost.put("taskPhoneArray", phoneList);
                tracksToPost.put("isGlobalFilter", builder1.getIsChecked());
                tracksToPost.put("taskClass", taskClass);
                Api.getInstance().handleEnterTaskPhone(tracksToPost.toJSONString(),
                        handler, mCtx);
                taskId = 0;

            });
            builder1.setNegativeButton("导入当前线索", (dialog, which) -> {
                showProgressDialog("正在导入，请稍候...");
                JSONObject tracksToPost = new JSONObject();
                tracksToPost.put("taskPhoneArray", phoneList);
                tracksToPost.put("isGlobalFilter", builder1.getIsChecked());
                tracksToPost.put("taskId", taskId); // 已存在线索
                tracksToPost.put("taskClass", taskClass);
                Api.getInstance().handleEnterTaskPhone(tracksToPost.toJSONString(),
                        handler, mCtx);
                dialog.dismiss();

            });
            builder1.create().show();
        }
    }

    /**
     * Creates the Timer and task when there is none, then polls once a second starting at once.
     * Scheduling a TimerTask that was scheduled before throws IllegalStateException, which the
     * catch absorbs.
     */
    private void startUploadTimer(){
        try{
            if (timerUpload == null) {
                initUploadTimer();
            }
            timerUpload.schedule(timerUploadTask,0,1000 * 1);// 每秒查询一次
        } catch (Exception err){

        }
    }

    /**
     * The task sends cloudTaskId to the upload-result request on the Timer thread, and the replies
     * come to the 630 branch of handler.
     */
    public void initUploadTimer(){
        timerUploadTask =new TimerTask() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("cloudTaskId", cloudTaskId);
                Api.getInstance().handleUploadResult(params,
                        handler, mCtx);
            }
        };

        timerUpload = new Timer();
    }


    /**
     * Cancels both objects and clears the fields, so that the next startUploadTimer builds a fresh
     * Timer and task.
     */
    private void destroyUploadTimer(){
        if (timerUpload !=null) {
            timerUpload.cancel();
            timerUpload = null;
        }
        if (timerUploadTask !=null) {
            timerUploadTask.cancel();
            timerUploadTask = null;
        }
    }


    /**
     * originDirect is true for an Excel file returned by ImportInputActivity, and false for a file
     * picked directly. For a direct file whose name contains "app_special", a generic question is
     * shown; otherwise ".xlsx" is removed from the shown name. Each choice opens
     * FileUploadActivity2 with the checkbox values, and its 206 result always reloads.
     */
    private void uploadFile(String filePath, boolean originDirect) {
        // 获取文件名称
        if (taskId == 0) {
            String fileName = Common.getFileNameWithSuffix(filePath);
            MessageDialog.Builder builder1 = new MessageDialog.Builder(mCtx);
            if (originDirect) { // 是否直接导入
                if (fileName.contains("app_special")) {
                    builder1.setMessage("是否确认将号码导入到新的线索中？");
                } else {
                    fileName = fileName.replace(".xlsx", "");
                    builder1.setMessage("将文件“" + fileName + "”导入新的线索？");
                }
            } else builder1.setMessage("将文件“" + fileName + "”导入新的线索？");

            builder1.setCheckBoxTitle("全局线索号码去重");
            builder1.setShowCheck(true);
            builder1.setShowRandom(true);
            builder1.setPositiveButton("确认", (dialog, which) -> {
                Intent i = new Intent(mCtx, FileUploadActivity2.class);
                i.putExtra("FileUrl", filePath);
                i.putExtra("TaskId", 0);
                i.putExtra("TaskClass", 3);
                i.putExtra("UploadType", "UploadTypeTrack");
                i.putExtra("UploadCheckRoot", builder1.getIsChecked());
                i.putExtra("UploadRandom", builder1.getIsCheckedRandom());
                i.putExtra("UploadDirect", originDirect);
                startActivityForResult(i, 206);


            });
            builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder1.create().show();
        } else {
            String fileName = Common.getFileNameWithSuffix(filePath);
            MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
            if (originDirect) {
                if (fileName.contains("app_special")) {
                    builder.setMessage("将号码导入到当前线索，还是另建一个新线索？");
                } else {
                    fileName = fileName.replace(".xlsx", "");
                    builder.setMessage("将文件“" + fileName + "”导入到当前线索，还是另建一个新线索？");
                }
            } else builder.setMessage("将文件“" + fileName + "”导入到当前线索，还是另建一个新线索？");
            builder.setShowClose(true);
            builder.setCheckBoxTitle("全局线索号码去重");
            builder.setShowCheck(true);
            builder.setShowRandom(true);
            // A new task is made by sending TaskId 0. The field is also cleared so that the reload
            // after 206 asks for the task summary with 0.
            builder.setPositiveButton("另建新线索", (dialog, which) -> {
                Intent i = new Intent(mCtx, FileUploadActivity2.class);
                i.putExtra("FileUrl", filePath);
                i.putExtra("TaskId", 0);
                i.putExtra("TaskClass", 3);
                i.putExtra("UploadType", "UploadTypeTrack");
                i.putExtra("UploadCheckRoot", builder.getIsChecked());
                i.putExtra("UploadRandom", builder.getIsCheckedRandom());
                i.putExtra("UploadDirect", originDirect);
                startActivityForResult(i, 206);
                taskId = 0;
            });
            builder.setNegativeButton("导入当前线索", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(mCtx, FileUploadActivity2.class);
                    i.putExtra("FileUrl", filePath);
                    i.putExtra("TaskId", taskId); // 已存在线索
                    i.putExtra("TaskClass", 3);
                    i.putExtra("UploadType", "UploadTypeTrack");
                    i.putExtra("UploadCheckRoot", builder.getIsChecked());
                    i.putExtra("UploadRandom", builder.getIsCheckedRandom());
                    i.putExtra("UploadDirect", originDirect);
                    startActivityForResult(i, 206);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_track;
    }

}
