/*
 * Shows a paged, searchable list of tasks loaded from a remote API and lets the user pick one,
 * handing its id and name back to the caller with result code 201. onCreate reads the open mode,
 * wires the refresh layout, search box and help icon, then calls getData(true), which resets
 * paging and starts getRecordData. getRecordData runs the API call on a background thread and
 * gives it a per-request Handler that drops stale replies before passing them to the shared
 * handler. That handler fills dataList, which the adapter reads directly, and redraws through
 * setupRecyclerView. A long press stores a task id in the adapter so the context menu can open a
 * TaskGuideDialog for it.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalnevio.mvc.dialog.TaskGuideDialog;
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

public class TaskListActivity extends AppCompatActivity {

    private static final String TAG = "TaskListActivity";
    private RecyclerView recyclerView;
    private TextView tvRecordCount;
    private ImageView ivHelp;
    private EditText etSearch;
    private View layNoData, layLoading;
    /**
     * The adapter holds this same list object, so clearing or filling it here changes what the
     * RecyclerView shows once it is notified; it is changed only from getData and from handler,
     * both on the main thread.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;
    public static final String OPEN_MODE = "OpenMode";
    public static final String MODE_SELECT = "ModeSelect";
    public static final String MODE_CHANGE = "ModeChange";
    public static final String MODE_IMPORT = "ModeImport";
    /**
     * Set once in onCreate from the intent and read again in onBindViewHolder, so each row is laid
     * out for the same mode for the life of the activity.
     */
    private String openMode = "";
    public static final String RESULT_TASK_ID = "TaskId";
    public static final String RESULT_TASK_NAME = "TaskName";
    private RefreshLayout mRefreshLayout;
    /**
     * total is the count reported by the server; page is the page number the next getRecordData
     * call will request, starting at 1.
     */
    private int total = 0, page = 1;
    /**
     * requestSeq goes up on each getData call so older replies can be recognised; replyPage is the
     * page of the reply being handled, set by replyHandler just before it calls handler.
     */
    private int requestSeq = 0, replyPage = 1;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every reply, success or not, first dismisses the loading dialog and stops both
            // refresh and load-more animations, so no spinner is left running.
            if (progressDialog != null) progressDialog.dismiss();
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
            layLoading.setVisibility(View.GONE);
            if (msg.what == 607) {
                Bundle bundle = msg.getData();
                String jString = bundle.getString("result");
                ListResultBean dataBean = JSONObject.parseObject(jString, ListResultBean.class);
                if (dataBean.getCode() == 10000) {
                    // Later pages are appended; a page-1 reply replaces the list, so the replies
                    // of quick keystrokes in the search box do not pile up.
                    if (replyPage == 1) dataList.clear();
                    dataList.addAll(dataBean.getResult());
                    total = dataBean.getTotal();
                    // Load-more stops once the loaded count equals total; with a page size of 40
                    // and total 85, pages 1 and 2 give 80 rows, and page 3 brings 85 and turns
                    // load-more off.
                    if (dataList.size() == total) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        mRefreshLayout.resetNoMoreData();
                    }
                    setupRecyclerView();
                } else {
                    // A failed later page rolls page back, so the next load-more asks for the same
                    // page again: if page 3 fails, page becomes 2 and onLoadMore raises it to 3. A
                    // failed page 1 leaves page at 1.
                    if (replyPage > 1) page = replyPage - 1;
                    Toasty.error(TaskListActivity.this, dataBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                if (replyPage > 1) page = replyPage - 1;
                Toasty.error(TaskListActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                if (replyPage > 1) page = replyPage - 1;
                Toasty.error(TaskListActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                // Closes this screen and starts LoginActivity with NEW_TASK and CLEAR_TASK, which
                // clears the back stack.
                Toasty.error(TaskListActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

        // The caller must pass OPEN_MODE, because each branch below calls equals on this value; it
        // picks the title here and the row layout in the adapter.
        openMode = getIntent().getStringExtra(OPEN_MODE);
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (openMode.equals(MODE_CHANGE)) {
            tvTitle.setText(R.string.task_list_title2);
        } else if (openMode.equals(MODE_IMPORT)) {
            tvTitle.setText("选择要导入数据的任务");
        } else if (openMode.equals(MODE_SELECT)) {
            tvTitle.setText("选择要查询的任务");
        }

        recyclerView = findViewById(R.id.task_item_list);
        // Keeps up to 20 off-screen rows cached and enables their drawing cache, so scrolling back
        // does not rebind them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Lets rows open a context menu; each ViewHolder registers its own menu builder on its
        // item view.
        registerForContextMenu(recyclerView);
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
        recyclerView.setAdapter(adapter);
        etSearch = findViewById(R.id.etSearch);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        ivHelp = findViewById(R.id.ivHelp);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivHelp.startAnimation(animation);
        // The rotate animation starts either way; the icon is only hidden when the user setting
        // turns help off.
        if (!UserData.getShowHelp(this)) ivHelp.setVisibility(View.GONE);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        MaterialHeader header = new MaterialHeader(this);
        header.setShowBezierWave(false);
        mRefreshLayout.setRefreshHeader(header);

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ivHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that comes too soon after the previous one, so the tip screen is
                // not opened twice.
                if (!Common.isNotFastDoubleClick()) return;
                Intent intent = new Intent();
                intent.setClass(TaskListActivity.this,ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_task_list);
                startActivity(intent);
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull-to-refresh while the list is still scrolling is refused, and
                // finishRefresh is called so the header does not stay open.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    Toasty.info(TaskListActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                    mRefreshLayout.finishRefresh();
                    return;
                }
                getData(false);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page number goes up before the request; the request takes page when it
                // starts.
                page++;
                getRecordData();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change restarts the query from page 1 without the dialog; requestSeq
                // makes only the reply to the latest text count.
                getData(false);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // The first load shows a dialog that cannot be cancelled; handler dismisses it on the
        // first reply of any kind.
        getData(true);
    }

    /**
     * Starts a new query from page 1. isFirst only decides whether the blocking loading dialog is
     * shown.
     */
    private void getData(boolean isFirst) {
        if (isFirst) {
            LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(this);
            loadBuilder.setTitle("正在加载");
            progressDialog = loadBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        page = 1;
        // Raising requestSeq makes replyHandler drop every reply to requests started before this
        // call.
        requestSeq++;
        // Clears the rows and notifies right away, so old results are gone while the new first
        // page loads.
        dataList.clear();
        adapter.notifyDataSetChanged();
        getRecordData();
    }

    /**
     * Fetches the page held in page for the current search text and sends the reply to handler
     * unless a newer query has started.
     */
    private void getRecordData() {
        // seq, the page number and the search text are read on the main thread before the thread
        // starts, so later changes to page or etSearch do not affect this request.
        final int seq = requestSeq;
        final int requestPage = page;
        final String taskName = etSearch.getText().toString();
        @SuppressLint("HandlerLeak")
        final Handler replyHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Replies to a query that has since been restarted are dropped.
                if (seq != requestSeq) return;
                replyPage = requestPage;
                handler.handleMessage(msg);
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("taskName", taskName);
                params.put("taskClass", 1);
                // The page size of 40 sets how many rows each load-more adds.
                params.put("pageSize", 40);
                params.put("page", requestPage);
                // Runs on the background thread; replyHandler is passed as the reply target for
                // this request.
                Api.getInstance().handleListTask(params, replyHandler, TaskListActivity.this);
            }
        };
        t.start();
    }

    /**
     * Switches between the empty view and the list and updates the count line, which reads "total
     * N tasks, M loaded"; with no rows it shows 0 and 0 whatever total says.
     */
    private void setupRecyclerView() {
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            tvRecordCount.setText(MessageFormat.format("共{0}个任务，已加载{1}个", 0, 0));
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            tvRecordCount.setText(MessageFormat.format("共{0}个任务，已加载{1}个", total, dataList.size()));
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Id 10 is the menu item added in ViewHolder.onCreateContextMenu; the task id comes from
        // the long press that opened the menu.
        if (itemId == 10) {
            //查看知识库
            TaskGuideDialog taskGuideDialog = new TaskGuideDialog(this, adapter.getTaskId());
            taskGuideDialog.build();
            taskGuideDialog.popOutShadow(tvRecordCount);
        }
        return super.onContextItemSelected(item);
    }

    // 我的任务
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Task id of the row last long-pressed; 0 until a long press stores one.
         */
        private int selectTaskId;
        private List<Map<String, Object>> mValues;
        private Activity mParent;

        /**
         * Keeps a reference to the activity's list, not a copy, and uses parent to set the result
         * and finish.
         */
        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        public int getTaskId() {
            return selectTaskId;
        }

        public void setTaskId(int taskId) {
            selectTaskId = taskId;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_task_list, parent, false);

            return new ViewHolder(view);
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView tvTaskName, tvDate, tvProgress, tvCheck, tvIndex;
            final ImageView ivTaskStatus;
            final TextView tvTaskTotal, tvTaskAssign, tvTaskConnect, tvTaskCall;
            final ProgressBar pbComplete;

            ViewHolder(View view) {
                super(view);
                tvTaskName = view.findViewById(R.id.tvTaskName);
                tvDate = view.findViewById(R.id.tvDate);
                pbComplete = view.findViewById(R.id.pbComplete);
                ivTaskStatus = view.findViewById(R.id.ivTaskStatus);
                tvProgress = view.findViewById(R.id.tvProgress);
                tvTaskTotal = view.findViewById(R.id.tvTaskTotal);
                tvTaskAssign = view.findViewById(R.id.tvTaskAssign);
                tvTaskCall = view.findViewById(R.id.tvTaskCall);
                tvTaskConnect = view.findViewById(R.id.tvTaskConnect);
                tvCheck = view.findViewById(R.id.tvCheck);
                tvIndex = view.findViewById(R.id.tvIndex);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, final View view, ContextMenu.ContextMenuInfo info) {
                // Group 0, item id 10, order 0; onContextItemSelected matches on id 10.
                menu.add(0, 10, 0, "查看任务知识库");
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows are numbered from 1 for display, so position 0 shows "[ 1 ]".
            holder.tvIndex.setText("[ " + (position + 1) + " ]");
            // Each mode shows a different set of row fields; import mode also relabels tvCheck and
            // hides the status icon. A mode outside these three leaves the inflated layout
            // unchanged.
            if (openMode.equals(MODE_CHANGE)) {
                holder.tvCheck.setVisibility(View.GONE);
                holder.tvTaskCall.setVisibility(View.VISIBLE);
                holder.tvTaskConnect.setVisibility(View.VISIBLE);
            } else if (openMode.equals(MODE_IMPORT)) {
                holder.ivTaskStatus.setVisibility(View.GONE);
                holder.tvCheck.setText("导入到此任务");
                holder.tvTaskCall.setVisibility(View.GONE);
                holder.tvTaskConnect.setVisibility(View.GONE);
                holder.tvTaskTotal.setVisibility(View.GONE);
                holder.tvTaskAssign.setVisibility(View.GONE);
            } else if (openMode.equals(MODE_SELECT)) {
                holder.tvCheck.setVisibility(View.GONE);
                holder.tvTaskCall.setVisibility(View.GONE);
                holder.tvTaskConnect.setVisibility(View.GONE);
                holder.tvTaskTotal.setVisibility(View.GONE);
                holder.tvTaskAssign.setVisibility(View.GONE);
            }

            // Each numeric field is cast straight to int, so the row maps must hold Integer values
            // under these keys or binding throws.
            int progress = (int) mValues.get(position).get("progress");
            holder.tvTaskName.setText(mValues.get(position).get("taskName").toString());
            holder.tvDate.setText("任务创建时间：" + mValues.get(position).get("createTime"));
            holder.pbComplete.setProgress(progress);
            holder.tvProgress.setText("外呼进度( " + progress + "% )：");
            int totalCount = (int) mValues.get(position).get("taskPhoneTotal");
            int acquireCount = (int) mValues.get(position).get("taskUnassignedTotal");
            holder.tvTaskTotal.setText("我领取号码数：" + Common.covertToCash(totalCount));
            holder.tvTaskAssign.setText("可领取号码数：" + Common.covertToCash(acquireCount));
            int callCount = (int) mValues.get(position).get("taskEffectiveTotal");
            holder.tvTaskCall.setText("呼出总数：" + Common.covertToCash(callCount));
            int connectTotal = (int) mValues.get(position).get("taskConnectedTotal");
            int connectRate = (int) mValues.get(position).get("taskConnectedRate");
            holder.tvTaskConnect.setText("接通总数：" + Common.covertToCash(connectTotal) + " (接通率" + connectRate + "%)");
            int taskStatus = (int) mValues.get(position).get("taskStatus");
            // 1、空 2、等待开启 3、开启 4、暂停 5、完结
            switch (taskStatus) {
                case 1:
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_empty);
                    break;
                case 2:
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_notstart);
                    break;
                case 3:
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_run);
                    break;
                case 4:
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_stop);
                    break;
                case 5:
                    holder.ivTaskStatus.setImageResource(R.mipmap.ic_task_done);
                    break;
            }
            // The tag carries the row's map for code that reads it from the view.
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Uses the position captured at bind time to return the task id and name
                        // to the caller with result code 201 and close the list; if reading the
                        // row throws, the click does nothing.
                        int taskId = (int) mValues.get(position).get("taskId");
                        String taskName = mValues.get(position).get("taskName").toString();
                        Bundle result = new Bundle();
                        result.putInt(RESULT_TASK_ID, taskId);
                        result.putString(RESULT_TASK_NAME, taskName);
                        Intent intent = new Intent();
                        intent.putExtras(result);
                        mParent.setResult(201, intent);
                        mParent.finish();
                    } catch (Exception ex) {
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // Stores the id for onContextItemSelected. Returning false leaves the long
                        // press unhandled, so the context menu still opens after the id is set; if
                        // reading the row throws, true is returned.
                        int taskId = (int) mValues.get(position).get("taskId");
                        setTaskId(taskId);
                    } catch (Exception ex) {
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, which is why every change to dataList is followed
            // by notifyDataSetChanged.
            return mValues.size();
        }
    }
}
