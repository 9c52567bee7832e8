/*
 * Shows call statistics for one seat or for all seats: a summary of today's totals, a list of
 * per-day history rows, and an Excel export of those rows. onCreate reads the seat list and
 * starting seat from the Intent, initView builds the seat picker and stepping bar, and initEvent
 * wires the listeners before loadData sends the first request. loadData asks Api for the report on
 * a worker thread, and the reply comes back as a Message on handler, which passes a good result to
 * setReport. setReport fills the summary views, builds forExportResult and hands historyResult to
 * setupRecyclerView. The picker and the back/next buttons change tvSeatId, whose watcher updates
 * selectSeatId and reloads; every request reads selectSeatId.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Excel2007Utils;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatReportActivity extends AppCompatActivity {

    private static final String TAG = "StatReportActivity";

    /**
     * Intent extra keys read in onCreate. The three list extras are parallel: index i of each
     * describes the same seat, and initView reads them by that shared index.
     */
    public static final String ID_LIST = "IdList";
    public static final String NAME_LIST = "NameList";
    public static final String PHOTO_LIST = "PhotoList";
    public static final String SEAT_NAME = "SeatName";
    public static final String SEAT_INDEX = "Index";
    public static final String SEAT_ID = "SeatId";

    private TextView tvConnected, tvMinutes, tvListIndex, tvOther, tvTotal, tvWilling, tvRate, tvAverage, tvSeatLabel, tvSeat, tvSeatId;
    private View layLoading, btnBack, btnNext, layTool, layNoData;
    private ImageView ivRight;

    /**
     * These start empty, but onCreate replaces them with the Intent's lists.
     */
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<Integer> idList = new ArrayList<>();
    private ArrayList<String> photoList = new ArrayList<>();

    private String seatName;

    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    private View layRight;

    /**
     * Picker entries in the key shape passed to Control.DataChoice (ListItemImage, ListItemTitle,
     * ListItemId). The "all seats" entry with id "0" is always first.
     */
    private List<Map<String, Object>> seatItems = new ArrayList<>();
    /**
     * One map per seat in Intent order, with keys uname, user_id and photo. indexValue is a
     * position in this list.
     */
    private List<Map<String, Object>> seatResult = new ArrayList<>();

    /**
     * selectSeatId is sent as seatId with each request, and 0 stands for the all-seats choice.
     * indexValue is the current seat's position in seatResult and is shown 1-based in tvListIndex.
     */
    private int selectSeatId = 0, indexValue;

    private RefreshLayout mRefreshLayout;
    /**
     * historyResult holds the per-day rows shown in the list. After a server load, forExportResult
     * is a clone of those rows with today's summary put first, so the export has one row more than
     * the list.
     */
    private JSONArray forExportResult, historyResult;
    /**
     * Shared by loadData and the export confirm action. It stays null until one of them first
     * shows a dialog.
     */
    private LoadingDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_report);

        Intent intent = getIntent();

        // Both int extras default to 0 when missing.
        indexValue = intent.getIntExtra(SEAT_INDEX, 0);
        selectSeatId = intent.getIntExtra(SEAT_ID, 0);
        seatName = intent.getStringExtra(SEAT_NAME);
        nameList = intent.getStringArrayListExtra(NAME_LIST);
        idList = intent.getIntegerArrayListExtra(ID_LIST);
        photoList = intent.getStringArrayListExtra(PHOTO_LIST);

        // initView must run first because initEvent attaches listeners to the views it finds.
        // initView may also replace selectSeatId with the user's own id before loadData uses it.
        // Because the tvSeatId watcher is added only after initView sets that text, startup loads
        // once rather than twice.
        initView();
        initEvent();
        loadData(true);
    }


    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("统计报表[更多统计见电脑网页版]");
        tvTotal = findViewById(R.id.tvTotal);
        tvConnected = findViewById(R.id.tvConnected);
        tvWilling = findViewById(R.id.tvWilling);
        tvRate = findViewById(R.id.tvRate);
        tvMinutes = findViewById(R.id.tvMinutes);
        tvAverage = findViewById(R.id.tvAverage);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        recyclerView = findViewById(R.id.report_item_list);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);

        tvSeatLabel = findViewById(R.id.tvSeatLabel);
        tvSeat = findViewById(R.id.tvSeat);
        tvSeatId = findViewById(R.id.tvSeatId);
        layTool = findViewById(R.id.layTool);
        tvListIndex = findViewById(R.id.tvListIndex);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);

        // The stepping bar stays hidden unless more than one seat is known.
        layTool.setVisibility(View.INVISIBLE);
        layRight = findViewById(R.id.layRight);
        tvOther = findViewById(R.id.tvOther);
        ivRight = findViewById(R.id.ivRight);
        //母版设置
        layRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.mipmap.ic_tool_excel);
        tvOther.setText("导出");
        tvOther.setVisibility(View.VISIBLE);

        // Keeps up to 20 off-screen row views ready for reuse.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Only role types 1, 4 and 5 get the seat picker built from the Intent lists. Every other
        // role sees only its own data, with selectSeatId set to its user id.
        if (UserData.getRoleType(StatReportActivity.this) == 1 || UserData.getRoleType(StatReportActivity.this) == 4 || UserData.getRoleType(StatReportActivity.this) == 5) {
            tvSeat.setText(seatName);
            tvSeatId.setText(String.valueOf(selectSeatId));
            tvSeat.setVisibility(View.VISIBLE);
            tvSeatLabel.setVisibility(View.VISIBLE);

            // The loop is bounded by nameList, so idList and photoList need at least as many
            // entries.
            for (int i = 0; i < nameList.size(); i++) {
                Map<String, Object> seat = new HashMap<>();

                seat.put("uname", nameList.get(i));
                seat.put("user_id", idList.get(i));
                seat.put("photo", photoList.get(i));

                seatResult.add(seat);
            }

            getSeats(seatResult);

            // With two or more seats the bar shows a 1-based counter, e.g. indexValue 0 with 3
            // seats shows "1/3".
            if (seatResult.size() > 1) {
                layTool.setVisibility(View.VISIBLE);
                tvListIndex.setText((indexValue + 1) + "/" + (seatResult.size()));
            }

        } else {
            tvSeat.setVisibility(View.INVISIBLE);
            tvSeatLabel.setVisibility(View.INVISIBLE);
            selectSeatId = UserData.getUserId(StatReportActivity.this);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignores taps that follow too soon after the previous one.
                if (Common.isNotFastDoubleClick()) {
                    exportExcel();
                }
            }
        });

        tvSeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // tvSeat and tvSeatId are handed to the picker. A change to tvSeatId's text
                    // reaches the watcher below, which does the reload.
                    Control.DataChoice(StatReportActivity.this, seatItems, tvSeat, tvSeatId, "请选择需要查看的坐席：");
                }
            }
        });

        // This watcher is the single point where a seat change becomes a reload. Each text change
        // ends in loadData(true), whether it came from the picker or the back/next buttons.
        tvSeatId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // "0" is the id of the all-seats entry. It clears selectSeatId and hides the
                // stepping bar, since there is no single seat to step from.
                if (tvSeatId.getText().toString().equals("0")) {
                    selectSeatId = 0;
                    layTool.setVisibility(View.INVISIBLE);
                } else {
                    // Finds the new seat's position so the counter matches. For example, id 12 at
                    // position 2 of 4 seats shows "3/4". If no seat matches, indexValue keeps its
                    // old value.
                    selectSeatId = Integer.parseInt(tvSeatId.getText().toString());
                    if (seatResult.size() > 1) {
                        layTool.setVisibility(View.VISIBLE);
                        for (int i = 0; i < seatResult.size(); i++) {
                            if ((int) seatResult.get(i).get("user_id") == selectSeatId) {
                                indexValue = i;
                            }
                        }
                        tvListIndex.setText((indexValue + 1) + "/" + (seatResult.size()));
                    }
                }
                loadData(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Wraps from the first seat to the last. For example, with 3 seats, index 0
                    // becomes 2 and shows "3/3". tvSeat is set before tvSeatId so the name is
                    // already updated when the watcher reloads.
                    if (indexValue == 0) {
                        indexValue = seatResult.size() - 1;
                    } else {
                        indexValue = indexValue - 1;
                    }
                    tvListIndex.setText((indexValue + 1) + "/" + (seatResult.size()));

                    tvSeat.setText(seatResult.get(indexValue).get("uname").toString());
                    tvSeatId.setText(seatResult.get(indexValue).get("user_id").toString());
                } else {
                    Toasty.info(StatReportActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Wraps from the last seat back to the first. For example, with 3 seats, index
                    // 2 becomes 0 and shows "1/3".
                    if (indexValue == seatResult.size() - 1) {
                        indexValue = 0;
                    } else {
                        indexValue = indexValue + 1;
                    }
                    tvListIndex.setText((indexValue + 1) + "/" + (seatResult.size()));

                    tvSeat.setText(seatResult.get(indexValue).get("uname").toString());
                    tvSeatId.setText(seatResult.get(indexValue).get("user_id").toString());
                } else {
                    Toasty.info(StatReportActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        // Pull-to-refresh reloads without the blocking dialog. setupRecyclerView or
        // endLoadingWithError later ends the refresh animation.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadData(false);
            }
        });
    }


    /**
     * When the user is logged in, the report is requested from the server. Otherwise fixed figures
     * are shown directly, with no request.
     */
    private void loadData(boolean isShowDialog) {
        if (UserData.getHasLogin(StatReportActivity.this)) {
            if (isShowDialog) {
                LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
                builder.setTitle("正在加载");
                //防止用户在进度条显示时按返回键取消
                progressDialog = builder.create();
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            //恢复/隐藏
            layLoading.setVisibility(View.VISIBLE);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            // The network call runs off the main thread. handler is passed along so the reply
            // comes back as a Message.
            new Thread() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<>();
                    // selectSeatId is read when the thread runs, so it uses the seat chosen at
                    // that moment.
                    params.put("seatId", selectSeatId);
                    Api.getInstance().handleListSeatReport(params, handler, StatReportActivity.this);
                }
            }.start();
        } else {
            // Not logged in: the summary and two history rows get fixed numbers. The calendar
            // moves back one day before each row, so the rows are dated yesterday and the day
            // before.
            tvTotal.setText(Common.covertToCash(568));
            tvConnected.setText(Common.covertToCash(396));
            tvWilling.setText(Common.covertToCash(64));
            tvRate.setText("70%");
            tvMinutes.setText(String.valueOf(297));
            tvAverage.setText(String.valueOf(45));

            historyResult = new JSONArray();
            Calendar calendar = Calendar.getInstance();
            JSONObject seatHistoryReportData1 = new JSONObject();
            seatHistoryReportData1.put("effectiveTotal", 566);
            seatHistoryReportData1.put("connectedTotal", 411);
            seatHistoryReportData1.put("total_lost_call_number", 155);
            seatHistoryReportData1.put("connectRate", 73);
            seatHistoryReportData1.put("calledMinutesTotal", 259);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            seatHistoryReportData1.put("statisticsDate", Common.getDateSqlString(calendar));
            seatHistoryReportData1.put("year", calendar.get(Calendar.YEAR));
            seatHistoryReportData1.put("month", calendar.get(Calendar.MONTH) + 1);
            seatHistoryReportData1.put("user_id", 11);
            seatHistoryReportData1.put("phone_number_count", 566);
            seatHistoryReportData1.put("willingTotal", 69);
            historyResult.add(seatHistoryReportData1);

            JSONObject seatHistoryReportData2 = new JSONObject();
            seatHistoryReportData2.put("effectiveTotal", 579);
            seatHistoryReportData2.put("connectedTotal", 409);
            seatHistoryReportData2.put("total_lost_call_number", 170);
            seatHistoryReportData2.put("connectRate", 71);
            seatHistoryReportData2.put("calledMinutesTotal", 238);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            seatHistoryReportData2.put("statisticsDate", Common.getDateSqlString(calendar));
            seatHistoryReportData2.put("year", calendar.get(Calendar.YEAR));
            seatHistoryReportData2.put("month", calendar.get(Calendar.MONTH) + 1);
            seatHistoryReportData2.put("user_id", 11);
            seatHistoryReportData2.put("phone_number_count", 579);
            seatHistoryReportData2.put("willingTotal", 59);
            historyResult.add(seatHistoryReportData2);

            // No summary row is put first here, so in this branch the export has the same rows as
            // the list.
            forExportResult = (JSONArray) historyResult.clone();
            setupRecyclerView(historyResult);
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * update views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // The reply's JSON text is read from the Bundle under the key "result".
            if (msg.what == 242) { //接口返回
                ResultBean result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                // Code 10000 leads to setReport. Any other code shows the server's message and the
                // no-data view.
                if (result.getCode() == 10000) {
                    setReport(result.getResult());
                } else {
                    endLoadingWithError();
                    Toasty.error(StatReportActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {//连接失败
                endLoadingWithError();
                Toasty.error(StatReportActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {//连接超时
                endLoadingWithError();
                Toasty.error(StatReportActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) { //令牌过期，需要重新登录
                Toasty.error(StatReportActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();

                Intent intent = new Intent();
                //将目标对象设置为LoginActivity
                intent.setClass(getApplicationContext(), LoginActivity.class);
                //在新任务中启动并清空原有任务栈
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                //开始跳转
                startActivity(intent);
            }
        }
    };

    private void setReport(Map<String, Object> result) {
        try {
            //设置列表数据
            historyResult = (JSONArray) result.get("seatHistoryReportArray");
            // Starts the export rows from a clone of the history. Today's summary is then inserted
            // at index 0, so the export runs from today back through the history.
            forExportResult = (JSONArray) historyResult.clone();
            //设置当前统计汇总
            String currentDate = Common.getDateSqlString(Calendar.getInstance());
            // A missing key or a non-Integer value throws here. The catch below then leaves the
            // previous figures on screen and shows the no-data view.
            int totalNumber = (int) result.get("effectiveTotal"), totalConnect = (int) result.get("connectedTotal"), totalWilling = (int) result.get("willingTotal");
            JSONObject currentReport = new JSONObject();
            currentReport.put("statisticsDate", currentDate); //日期
            currentReport.put("effectiveTotal", totalNumber);
            currentReport.put("connectedTotal", totalConnect);
            currentReport.put("calledMinutesTotal", result.get("calledMinutesTotal"));
            currentReport.put("willingTotal", totalWilling);
            currentReport.put("connectRate", result.get("connectRate"));
            // For example, 2 history rows from the server give 3 export rows.
            forExportResult.add(0, currentReport);

            tvTotal.setText(Common.covertToCash(totalNumber));
            tvConnected.setText(Common.covertToCash(totalConnect));
            tvWilling.setText(Common.covertToCash(totalWilling));

            // The rate is shown with a percent sign, e.g. 73 shows "73%".
            tvRate.setText(result.get("connectRate").toString() + "%");
            tvMinutes.setText(result.get("calledMinutesTotal").toString());
            // callLenAvg is parsed from its string form. A missing value or a non-numeric one
            // throws, and the catch below handles it.
            BigDecimal b = new BigDecimal(result.get("callLenAvg").toString());
            tvAverage.setText(b.toString());

            // Ends the refresh and picks between the list and the no-data view.
            setupRecyclerView(historyResult);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            endLoadingWithError();
            Toasty.error(StatReportActivity.this, "数据解析失败！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Shared by the handler's error branches and setReport's catch. It stops the refresh, swaps
     * loading for no-data and dismisses any dialog, while the list stays hidden as loadData left
     * it.
     */
    private void endLoadingWithError() {
        mRefreshLayout.finishRefresh();
        layLoading.setVisibility(View.GONE);
        layNoData.setVisibility(View.VISIBLE);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Builds the picker entries from seatResult, putting the all-seats entry first. That entry's
     * id "0" matches the watcher's check.
     */
    private void getSeats(List<Map<String, Object>> result) {
        //区分全部
        Map<String, Object> seat0 = new HashMap<>();
        seat0.put("ListItemImage", R.mipmap.ic_main_seat);
        seat0.put("ListItemTitle", "全部坐席");
        seat0.put("ListItemId", "0");
        seatItems.add(seat0);

        //处理数据
        for (Map<String, Object> seat : result) {
            Map<String, Object> seatItem = new HashMap<>();
            // Each seat's image is a remote address ending with its photo value, while the
            // all-seats entry uses a local drawable resource id.
            seatItem.put("ListItemImage", "https://media.example/static/portrait/" + seat.get("photo"));
            seatItem.put("ListItemTitle", seat.get("uname").toString());
            // Ids are stored as strings because the picker's choice reaches tvSeatId as text,
            // which the watcher then parses.
            seatItem.put("ListItemId", seat.get("user_id").toString());
            seatItems.add(seatItem);
        }
    }


    private void exportExcel() {

        // Export needs MANAGE_EXTERNAL_STORAGE. Without it, MyPermission is opened with request
        // code 702 and a message asking for storage access.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage("是否确认导出列表显示数据？");
            builder.setShowClose(false);
            // 确定按钮文本
            builder.setPositiveButton("确认", (dialog, which) -> {
                LoadingDialog.Builder builderLocal = new LoadingDialog.Builder(StatReportActivity.this);
                builderLocal.setTitle("正在加载");
                //防止用户在进度条显示时按返回键取消
                progressDialog = builderLocal.create();
                progressDialog.setCancelable(false);
                progressDialog.setTitle("正在导出...");
                progressDialog.show();

                // The file name starts with month and day, e.g. March 5 gives "0305". When the
                // seat picker is visible, the name shown in tvSeat is added to the file name.
                SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
                Date curDate = new Date();
                String currentTime = sdf.format(curDate);

                String fileName = currentTime + "_统计报表";

                if (tvSeat.getVisibility() == View.VISIBLE) {
                    fileName = currentTime + "_" + tvSeat.getText() + "的统计报表";
                }

                // Exports forExportResult, which after a server load includes today's summary as
                // its first row.
                Excel2007Utils.exportStatData(StatReportActivity.this, fileName, forExportResult);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            });
            // 设置取消按钮
            builder.setNegativeButton("取消", (dialog, which) -> {
                // 关闭dialog
                dialog.dismiss();
            });
            builder.create().show();
        } else {
            Intent ite = new Intent(StatReportActivity.this, MyPermission.class);
            ite.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
            startActivityForResult(ite, 702);
        }
    }

    /**
     * Always ends the refresh animation. An empty array shows the no-data view; otherwise a new
     * adapter is set on the list each time.
     */
    private void setupRecyclerView(JSONArray result) {
        mRefreshLayout.finishRefresh();
        if (result.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
        } else {
            adapter = new SimpleItemRecyclerViewAdapter(StatReportActivity.this, result);
            recyclerView.setAdapter(adapter);

            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
    }


    /**
     * Binds each JSONObject of the given array to one item_report_list row. The adapter keeps the
     * array it was given and does not copy it.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final Activity mParent;
        private final JSONArray mValues;

        SimpleItemRecyclerViewAdapter(Activity parent, JSONArray items) {
            this.mValues = items;
            this.mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            JSONObject item = (JSONObject) mValues.get(position);

            // The counts must be Integer values, or the cast throws. They are widened to double
            // before being passed to covertToCash.
            double totalNumber = (int) item.get("effectiveTotal"), totalConnect = (int) item.get("connectedTotal");
            String currentDate = (String) item.get("statisticsDate");
            // statisticsDate must have at least three dash-separated parts in year-month-day
            // order. Part 2 becomes the day and part 1 the month, followed by "月".
            String[] dates = currentDate.split("-");

            holder.tvDateDay.setText(dates[2]);
            holder.tvDateMonth.setText(dates[1] + "月");

            holder.tvTotal.setText(Common.covertToCash(totalNumber));
            holder.tvConnected.setText(Common.covertToCash(totalConnect));
            holder.tvRate.setText(item.get("connectRate").toString() + "%");
            holder.tvMinutes.setText(item.get("calledMinutesTotal").toString());

            // willingTotal is passed as an int, unlike the two double counts above.
            holder.tvWilling.setText(Common.covertToCash((int) item.get("willingTotal")));
            // Store a reference of the item in its holder's tag
            holder.itemView.setTag(item);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the row's seven text views, found once when the holder is created, so each bind
         * only sets their text.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            final TextView tvTotal, tvConnected, tvMinutes, tvRate, tvWilling, tvDateDay, tvDateMonth;

            ViewHolder(View view) {
                super(view);

                tvDateDay = view.findViewById(R.id.tvDateDay);
                tvDateMonth = view.findViewById(R.id.tvDateMonth);
                tvTotal = view.findViewById(R.id.tvTotal);
                tvConnected = view.findViewById(R.id.tvConnected);
                tvMinutes = view.findViewById(R.id.tvMinutes);
                tvRate = view.findViewById(R.id.tvRate);
                tvWilling = view.findViewById(R.id.tvWilling);

            }
        }
    }

}
