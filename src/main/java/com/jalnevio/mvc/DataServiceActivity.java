/*
 * Shows a paged list of tasks or, for other users, of clues fetched from the server, and lets the
 * user pick one to open in DataCleanActivity. The role type from UserData decides, wherever it is
 * checked, which adapter, tip, hint, request class and count wording apply; role types 1, 4 and 5
 * take the task side. Startup, pull-to-refresh and each edit of the search box call getData, which
 * resets to page 1 and bumps requestSeq, while load-more only advances page; both then go through
 * getRecordData, which sends the request from a new thread. Replies come back through a
 * main-looper Handler that drops outdated sequence numbers and hands the rest to handler, which
 * appends results to the shared dataList and updates the adapter and the record counter.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务和线索列表展示界面
 */
public class DataServiceActivity extends AppCompatActivity {

    private static final String TAG = DataServiceActivity.class.getSimpleName();

    public static final String RESULT_NAME = "TaskName";
    public static final String RESULT_ID = "TaskId";

    private RecyclerView recyclerView;

    private TextView tvRecordCount;
    private TextView tvTip;
    private ImageView ivRight;
    private EditText etSearch;
    private View layRight;
    private View layNoData;
    private View layLoading;

    private RefreshLayout mRefreshLayout;
    private LoadingDialog progressDialog;

    private TaskRecyclerViewAdapter adapterTask;
    private TrackRecyclerViewAdapter adapterTrack;

    /**
     * Single list shared by reference with whichever adapter initView creates; getData clears it
     * and handler only appends to it, so adapter positions always index into this same list.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Item count reported by the server in the last successful reply; it is compared with
     * dataList.size() to decide whether more pages exist.
     */
    private int total = 0;
    /**
     * 1-based page of the most recent request: getData resets it to 1, load-more raises it, and a
     * failed reply lowers it again unless it is already 1.
     */
    private int page = 1;
    /**
     * Raised by each getData call; a reply is applied only while the value captured for its
     * request still equals this counter.
     */
    private int requestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_service);
        Window window = this.getWindow();
        // Lets the content draw under the status bar, which is then made transparent; the
        // stable-layout flag keeps the content from shifting when system bar visibility changes.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // initView must run first: initEvent attaches listeners to views it looks up, and getData
        // calls recyclerView.getAdapter(), which is null until initView sets an adapter.
        initView();
        initEvent();
        // Only this first load shows the blocking loading dialog; refreshes and searches pass
        // false and show no dialog.
        getData(true);
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("大数据号码清洗服务");
        recyclerView = findViewById(R.id.data_item_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Exactly one adapter is created and the other field stays null; setupRecyclerView repeats
        // this role check and a null check before notifying.
        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 ||
                UserData.getRoleType(this) == 5) {
            adapterTask = new TaskRecyclerViewAdapter(this, dataList);
            recyclerView.setAdapter(adapterTask);
        }else {
            adapterTrack = new TrackRecyclerViewAdapter(this, dataList);
            recyclerView.setAdapter(adapterTrack);
        }

        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);

        tvRecordCount = findViewById(R.id.tvRecordCount);
        tvTip = findViewById(R.id.tvTip);
        etSearch = findViewById(R.id.etSearch);
        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotate);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));

        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 ||
                UserData.getRoleType(this) == 5) {
            tvTip.setText("提示：点击要清洗的任务");
            etSearch.setHint(R.string.task_search);
        }else {
            tvTip.setText("提示：点击要清洗的线索");
            etSearch.setHint(R.string.track_search);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 操作提示
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip screen gets an image resource plus a web title and URL; only the URL
                // depends on the role, using the same 1, 4, 5 split as the list.
                Intent intent = new Intent();
                intent.setClass(DataServiceActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_data_clean_result);
                intent.putExtra("Event", "EventWeb");

                intent.putExtra("WebTitle", "清洗大数据视频讲解");
                if (UserData.getRoleType(DataServiceActivity.this) == 1 ||
                        UserData.getRoleType(DataServiceActivity.this) == 4 ||
                        UserData.getRoleType(DataServiceActivity.this) == 5) {
                    intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-99.html");
                } else {
                    intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-98.html");
                }

                startActivity(intent);
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh started while the list is still scrolling is refused; finishRefresh is
                // still called so the header does not stay in its refreshing state.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    Toasty.info(DataServiceActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();
                    return;
                }
                getData(false);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Advances the page before the request; getRecordData reads page when it is
                // called.
                page += 1;
                getRecordData();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every character change and starts a new page-1 search each time;
                // because each getData bumps requestSeq, typing three letters quickly sends three
                // requests, but only the reply for the third is applied.
                getData(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Starts a new first-page load: optionally shows a non-cancelable dialog, empties the list and
     * the view, then fetches.
     */
    private void getData(boolean showLoading) {
        if (showLoading){
            LoadingDialog.Builder builderLoading = new LoadingDialog.Builder(this);
            builderLoading.setTitle("正在加载");
            progressDialog = builderLoading.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Resetting page and bumping requestSeq before fetching means replies still in flight for
        // earlier pages or queries are ignored, and the new reply fills the list from empty.
        page = 1;
        requestSeq += 1;
        dataList.clear();
        // Telling the adapter right away keeps the view from showing rows that are no longer in
        // dataList while the reply is pending.
        recyclerView.getAdapter().notifyDataSetChanged();
        getRecordData();
    }

    private void getRecordData() {
        // Replies to an earlier search or refresh are dropped, so only the latest request fills
        // the list.
        final int seq = requestSeq;
        // Page and search text are copied on the main thread before the worker starts, so the
        // request uses this call's values even if the field or the search box changes meanwhile.
        final int queryPage = page;
        final String taskName = etSearch.getText().toString();
        // Bound to the main looper, so any message sent to it is handled on the UI thread where
        // handler can touch views.
        final Handler replyHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (seq == requestSeq) {
                    // Calls handleMessage directly instead of re-posting, so an accepted message
                    // is processed once, in this same main-thread pass.
                    handler.handleMessage(msg);
                }
            }
        };
        // Role types 1, 4 and 5 request class 1 items and the rest class 3; otherwise the two
        // requests are the same, with 40 items per page plus the captured page and search text.
        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 ||
                UserData.getRoleType(this) == 5) {
            new Thread() {
                public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("taskName", taskName);
                    map.put("taskClass", 1);// 任务
                    map.put("pageSize", 40);
                    map.put("page", queryPage);
                    Api.getInstance().handleListTask(map, replyHandler, DataServiceActivity.this);
                }
            }.start();
        } else {
            new Thread() {
                public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("taskName", taskName);
                    map.put("taskClass", 3);// 线索
                    map.put("pageSize", 40);
                    map.put("page", queryPage);
                    Api.getInstance().handleListTask(map, replyHandler, DataServiceActivity.this);
                }
            }.start();
        }
    }

    /**
     * Reached only through a replyHandler whose sequence still matches; nothing in this class
     * sends to it directly.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This runs on the main thread for every current reply, success or failure. So the
            // dialog, the refresh header, the load-more footer and the loading layout always close.
            if (progressDialog != null)
                progressDialog.dismiss();
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
            layLoading.setVisibility(View.GONE);

            // For what 607, the JSON string under the bundle's result key is parsed into
            // ListResultBean; a body code of 10000 appends the page, and any other code shows the
            // server's message.
            if (msg.what == 607) {
                String url_result = msg.getData().getString("result");
                ListResultBean responseBean = JSONObject.parseObject(url_result, ListResultBean.class);
                if (responseBean.getCode() == 10000) {
                    dataList.addAll(responseBean.getResult());
                    total = responseBean.getTotal();
                    // Paging ends once the loaded count equals total: with total 85 and 40 per
                    // page, sizes go 40, 80, 85 and the third reply turns load-more off; a later
                    // search whose first page is below its total turns it back on.
                    if (dataList.size() == total) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        mRefreshLayout.resetNoMoreData();
                    }
                    setupRecyclerView();
                } else {
                    // The page is rolled back on failure so the next load-more asks for the same
                    // page again: a failed page 2 leaves page at 1 and the retry requests 2. Page
                    // 1 is never lowered.
                    if (page > 1) page--;
                    Toasty.error(DataServiceActivity.this, responseBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                if (page > 1) page--;
                Toasty.error(DataServiceActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                if (page > 1) page--;
                Toasty.error(DataServiceActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                // This screen finishes and the login screen starts with the new-task and
                // clear-task flags, which remove the existing task stack so back does not lead
                // into it.
                Toasty.error(DataServiceActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent2Login = new Intent();
                intent2Login.setClass(getApplicationContext(), LoginActivity.class);
                intent2Login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent2Login);
            }
        }
    };

    /**
     * Runs only after a successful reply; it sets the empty state and the counter text, using the
     * same role split for the unit word and the noun.
     */
    private void setupRecyclerView() {
        String record;
        String unit;
        if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 ||
                UserData.getRoleType(this) == 5) {
            unit = "个";
            record = "共{0}{1}任务，已加载{2}{3}";
        } else {
            unit = "组";
            record = "共{0}{1}线索，已加载{2}{3}";
        }

        // An empty result hides the list and shows the no-data layout, and the counter gets
        // literal zeros for both counts.
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            record = MessageFormat.format(record, "0", unit, "0", unit);
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 ||
                    UserData.getRoleType(this) == 5) {
                if (adapterTask != null) {
                    adapterTask.notifyDataSetChanged();
                }
            } else {
                if (adapterTrack != null) {
                    adapterTrack.notifyDataSetChanged();
                }
            }

            // MessageFormat groups digits in numbers, so for a task role total 1234 with 40 loaded
            // gives 共1,234个任务，已加载40个.
            record = MessageFormat.format(record, total, unit, dataList.size(), unit);
        }
        tvRecordCount.setText(record);
    }

    /**
     * Binds task rows from the shared list; each row map must hold Integer values under progress,
     * taskStatus, taskPhoneTotal, taskAssignTotal and taskId and a non-null taskName, since the
     * (int) casts unbox and throw on null or other types.
     */
    private static class TaskRecyclerViewAdapter
            extends RecyclerView.Adapter<TaskRecyclerViewAdapter.ViewHolder> {

        private List<Map<String, Object>> mValues;
        private Activity mParent;

        /**
         * Keeps the caller's list reference rather than a copy, so rows the activity adds appear
         * after notifyDataSetChanged.
         */
        TaskRecyclerViewAdapter(Activity parent,
                                List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_task_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Positions are shown 1-based, so the first row reads [ 1 ].
            holder.tvIndex.setText("[ " + (position + 1) + " ]");
            int progress = (int) mValues.get(position).get("progress");
            holder.tvTaskName.setText(mValues.get(position).get("taskName").toString());
            holder.tvDate.setText("任务创建时间：" + mValues.get(position).get("createTime"));
            holder.pbComplete.setProgress(progress);
            holder.tvProgress.setText("外呼进度( " + progress + "% )：");
            int taskStatus = (int) mValues.get(position).get("taskStatus");

            // Only statuses 1 to 5 set an icon; any other value leaves whatever image the recycled
            // holder showed before.
            switch (taskStatus) {
                case 1:// 待导入
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_empty);
                    break;
                case 2:// 未启动
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_notstart);
                    break;
                case 3:// 运行中
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_run);
                    break;
                case 4:// 已暂停
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_stop);
                    break;
                case 5:// 已完成
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_done);
                    break;
            }

            int totals = (int) mValues.get(position).get("taskPhoneTotal");
            int assign = (int) mValues.get(position).get("taskAssignTotal");
            holder.tvTaskTotal.setText("号码总数：" + Common.covertToCash(totals));
            holder.tvTaskAssign.setText("已分配号码数：" + Common.covertToCash(assign));

            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int status = (int) mValues.get(position).get("taskStatus");
                    // Statuses 1 and 5 only show a toast; every other status opens the cleaning
                    // screen with the task id and a title that quotes the task name.
                    if (status == 1) {
                        Toasty.info(mParent, "尚未导入号码！", Toast.LENGTH_LONG, true).show();
                    } else if (status == 5) {
                        Toasty.info(mParent, "任务已完成，无需清洗！", Toast.LENGTH_LONG, true).show();
                    } else {
                        int taskId = (int) mValues.get(position).get("taskId");
                        String taskName = mValues.get(position).get("taskName").toString();

                        // The cleaning screen is started through the parent activity with request
                        // code 208, so any result it returns is delivered to that activity.
                        int REQUEST_CODE = 208;

                        Intent intent = new Intent(mParent, DataCleanActivity.class);
                        intent.putExtra("Title", "清洗任务“" + taskName + "”");
                        intent.putExtra("TaskId", taskId);
                        mParent.startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            });
        }

        /**
         * Reads the live list size, so it drops to 0 as soon as getData clears the list.
         */
        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up each row view once per inflated item so binding does not repeat findViewById
         * for every row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTaskName;
            final TextView tvDate;
            final TextView tvType;
            final ProgressBar pbComplete;
            final ImageView ivTaskStatus;
            final TextView tvProgress;
            final TextView tvTaskTotal;
            final TextView tvTaskAssign;
            final TextView tvIndex;

            ViewHolder(View view) {
                super(view);
                tvTaskName = view.findViewById(R.id.tvTaskName);
                tvDate = view.findViewById(R.id.tvDate);
                tvType = view.findViewById(R.id.tvType);
                pbComplete = view.findViewById(R.id.pbComplete);
                ivTaskStatus = view.findViewById(R.id.ivTaskStatus);
                tvProgress = view.findViewById(R.id.tvProgress);
                tvTaskTotal = view.findViewById(R.id.tvTaskTotal);
                tvTaskAssign = view.findViewById(R.id.tvTaskAssign);
                tvIndex = view.findViewById(R.id.tvIndex);
            }
        }
    }

    /**
     * Binds clue rows like the task adapter, but shows call and connect totals instead of a status
     * icon and an assigned count, and any row opens the cleaning screen without a status check.
     */
    private static class TrackRecyclerViewAdapter
            extends RecyclerView.Adapter<TrackRecyclerViewAdapter.ViewHolder> {

        private List<Map<String, Object>> mValues;
        private Activity mParent;

        TrackRecyclerViewAdapter(Activity parent,
                                 List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            holder.tvIndex.setText("[ " + (position + 1) + " ]");
            int progress = (int) mValues.get(position).get("progress");
            holder.tvTrackName.setText(mValues.get(position).get("taskName").toString());
            holder.tvDate.setText("创建时间：" + mValues.get(position).get("createTime"));
            holder.pbComplete.setProgress(progress);
            holder.tvProgress.setText("外呼进度( " + progress + "% )：");

            int totals = (int) mValues.get(position).get("taskPhoneTotal");
            holder.tvTrackTotal.setText("号码总数：" + Common.covertToCash(totals));
            // Both lines are forced visible on each bind, whatever visibility the inflated layout
            // gives them.
            holder.tvTaskCall.setVisibility(View.VISIBLE);
            holder.tvTaskConnect.setVisibility(View.VISIBLE);

            int calls = (int) mValues.get(position).get("taskEffectiveTotal");
            holder.tvTaskCall.setText("呼出总数：" + Common.covertToCash(calls));

            int connects = (int) mValues.get(position).get("taskConnectedTotal");
            // The rate is shown as the whole number stored in the map, so 37 gives 接通率37%; nothing
            // here derives it from the connect and call totals.
            int connectRate = (int) mValues.get(position).get("taskConnectedRate");
            holder.tvTaskConnect.setText("接通总数：" + Common.covertToCash(connects) + " (接通率" + connectRate + "%)");

            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int taskId = (int) mValues.get(position).get("taskId");
                    String taskName = mValues.get(position).get("taskName").toString();

                    // Uses the same request code 208 as the task adapter, so the parent cannot
                    // tell the two row kinds apart by code alone.
                    int REQUEST_CODE = 208;

                    Intent intent = new Intent(mParent, DataCleanActivity.class);
                    intent.putExtra("Title", "清洗线索“" + taskName + "”");
                    intent.putExtra("TaskId", taskId);
                    mParent.startActivityForResult(intent, REQUEST_CODE);
                }
            });
        }

        /**
         * Like the task adapter, sizes itself from the shared list, so it tracks clears and
         * appends made by the activity.
         */
        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Same one-time lookup as the task holder, keyed to the clue row layout's view ids.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTrackName;
            final TextView tvDate;
            final ProgressBar pbComplete;
            final ImageView ivTrackStatus;
            final TextView tvProgress;
            final TextView tvTrackTotal;
            final TextView tvTaskCall;
            final TextView tvTaskConnect;
            final TextView tvIndex;

            ViewHolder(View view) {
                super(view);
                tvTrackName = view.findViewById(R.id.tvTrackName);
                tvDate = view.findViewById(R.id.tvDate);
                pbComplete = view.findViewById(R.id.pbComplete);
                ivTrackStatus = view.findViewById(R.id.ivTrackStatus);
                tvProgress = view.findViewById(R.id.tvProgress);
                tvTrackTotal = view.findViewById(R.id.tvTrackTotal);
                tvTaskCall = view.findViewById(R.id.tvTaskCall);
                tvTaskConnect = view.findViewById(R.id.tvTaskConnect);
                tvIndex = view.findViewById(R.id.tvIndex);
            }
        }
    }
}
