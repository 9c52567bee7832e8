/*
 * Shows a ranked list of today's per-seat call statistics. loadData fetches the list on a worker
 * thread through Api, which reports back to the handler with a message code. A successful result
 * replaces resultList and goes to setReport, which sorts the list in place by the metric in
 * selectSortBy, saves that choice through UserData and passes the list to setupRecyclerView.
 * setupRecyclerView rebuilds the adapter and switches between the empty, loading and list views.
 * The filter menu only re-sorts the data already held, while pull-to-refresh and a changed seat
 * edit fetch it again; export writes the current sorted list to a spreadsheet once storage
 * permission is granted.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MenuDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Excel2007Utils;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeatReportActivity extends AppCompatActivity {
    private static final String TAG = "SeatReportActivity";
    /**
     * Holds one map per seat. setReport sorts this same list in place and the adapter keeps a
     * reference to it, so the rows appear on screen in the sort order.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;
    private RefreshLayout mRefreshLayout;
    private RecyclerView recyclerView;
    private View layNoData, layLoading, layRight, tvExcel;
    private TextView tvHelp, tvRecordCount, tvFilter;
    /**
     * Shared by loadData and exportExcel, which each create a new one when they start. The code
     * that dismisses it checks for null first.
     */
    private LoadingDialog progressDialog;
    private ImageView ivRight;
    /**
     * Index of the ranking metric, 0 to 6, in the same order as the menu items in showSearchWindow
     * and the branches in setReport. onCreate restores it from UserData.
     */
    private int selectSortBy;

    // 900: result received, 999: connection failed, 998: timeout, 997: login required
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // Runs on the main thread, because the no-argument Handler binds to the looper of the
        // thread that creates the activity. The worker thread in loadData therefore never touches
        // views itself. Each failure branch dismisses the dialog, stops the refresh header and
        // hides the loading layout, so the screen is not left showing progress.
        public void handleMessage(Message msg) {
            Bundle bs = msg.getData();
            if (msg.what == 900) {
                String jsonStr = bs.getString("result");
                ListResultBean resultBean = JSONObject.parseObject(jsonStr, ListResultBean.class);
                // Only result code 10000 counts as success. Any other code shows the server's
                // message and leaves the previous resultList and rows as they were.
                if (resultBean.getCode() == 10000) {
                    // setReport dismisses the dialog itself, and its call to setupRecyclerView
                    // ends the refresh and hides the loading layout.
                    resultList = resultBean.getResult();
                    setReport();
                } else {
                    if (progressDialog != null) progressDialog.dismiss();
                    mRefreshLayout.finishRefresh();
                    layLoading.setVisibility(View.GONE);
                    Toasty.error(SeatReportActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                if (progressDialog != null) progressDialog.dismiss();
                mRefreshLayout.finishRefresh();
                layLoading.setVisibility(View.GONE);
                Toasty.error(SeatReportActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                if (progressDialog != null) progressDialog.dismiss();
                mRefreshLayout.finishRefresh();
                layLoading.setVisibility(View.GONE);
                Toasty.error(SeatReportActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                if (progressDialog != null) progressDialog.dismiss();
                Toasty.error(SeatReportActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                // The new-task and clear-task flags clear the existing task, so pressing Back on
                // the login screen cannot return here.
                finish();
                Intent intentLogin = new Intent();
                intentLogin.setClass(getApplicationContext(), LoginActivity.class);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentLogin);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seat_report);
        // initView must run before initEvent, because initEvent attaches listeners to the views
        // that initView looks up. The saved sort is read before loadData, so the first result is
        // ranked by the last chosen metric.
        initView();
        initEvent();
        selectSortBy = UserData.getSeatReportSort(this);
        loadData(true);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("今日外呼统计数据");
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        recyclerView = findViewById(R.id.report_item_list);
        layNoData = findViewById(R.id.layNoData);
        tvHelp = findViewById(R.id.tvHelp);
        // The help link starts out visible, and setupRecyclerView hides it once a non-empty list
        // arrives.
        tvHelp.setText("您尚未创建员工坐席账号，点击去创建");
        tvHelp.setVisibility(View.VISIBLE);
        layLoading = findViewById(R.id.layLoading);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        tvExcel = findViewById(R.id.tvExcel);
        tvFilter = findViewById(R.id.tvFilter);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(operatingAnim);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(SeatReportActivity.this, ShowTipActivity.class);
                // Passes ShowTipActivity the resource id of the tip image it should display.
                intent.putExtra("ImageSrcId", R.mipmap.tip_seat_stat);
                startActivity(intent);
            }
        });
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh also requests from the server, but without the modal dialog; the
                // refresh header shows progress instead.
                loadData(false);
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
        tvExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    exportExcel();
                }
            }
        });
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    // Opening the seat editor also requires Common.checkExpire to return true.
                    if (Common.checkExpire(SeatReportActivity.this)) {
                        addSeat();
                    }
                }
            }
        });
    }

    /**
     * bGetServerData only decides whether a modal, non-cancelable dialog is shown; both values
     * send the same server request. The list and empty views are hidden while the loading layout
     * shows. setupRecyclerView or one of the handler's failure branches restores them.
     */
    private void loadData(boolean bGetServerData) {
        if (bGetServerData) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                // Sends the request with an empty parameter map. Api posts its outcome to handler
                // using the message codes listed above the handler.
                HashMap<String, Object> params = new HashMap<>();
                Api.getInstance().handleListDailyStatistics(params, handler, SeatReportActivity.this);
            }
        }.start();
    }

    private void addSeat() {
        Intent intent = new Intent(this, SeatEditActivity.class);
        intent.putExtra("SeatMode", "NEW_SEAT");
        // onActivityResult matches request code 204 and reloads the list if the editor reports a
        // change.
        startActivityForResult(intent, 204);
    }

    /**
     * Sorts in descending order by one metric. Each comparator parses the field's string form and
     * compares the second row to the first. For example, with effectiveTotal values 12 and 30, the
     * row with 30 comes first. Fields ranked as Integer must parse as whole numbers, while the
     * rate, minutes and average fields are parsed as doubles. A selectSortBy outside 0 to 6 leaves
     * both the order and the filter label unchanged.
     */
    private void setReport() {
        // Saves the choice before sorting, so the next visit opens with the same ranking.
        UserData.setSeatReportSort(SeatReportActivity.this, selectSortBy);
        if (selectSortBy == 0) {
            Collections.sort(resultList, (o1, o2) -> {
                Integer lastKey = Integer.valueOf(o1.get("effectiveTotal").toString());
                Integer nextKey = Integer.valueOf(o2.get("effectiveTotal").toString());
                return nextKey.compareTo(lastKey);
            });
            // The filter label is also used in the export file name built in exportExcel.
            tvFilter.setText("呼出总数排名");
        } else if (selectSortBy == 1) {
            Collections.sort(resultList, (o1, o2) -> {
                Integer lastKey = Integer.valueOf(o1.get("connectedTotal").toString());
                Integer nextKey = Integer.valueOf(o2.get("connectedTotal").toString());
                return nextKey.compareTo(lastKey);
            });
            tvFilter.setText("已接通数排名");
        } else if (selectSortBy == 2) {
            Collections.sort(resultList, (o1, o2) -> {
                Double lastKey = Double.valueOf(o1.get("connectRate").toString());
                Double nextKey = Double.valueOf(o2.get("connectRate").toString());
                return nextKey.compareTo(lastKey);
            });
            tvFilter.setText("接通率排名");
        } else if (selectSortBy == 3) {
            Collections.sort(resultList, (o1, o2) -> {
                Integer lastKey = Integer.valueOf(o1.get("willingTotal").toString());
                Integer nextKey = Integer.valueOf(o2.get("willingTotal").toString());
                return nextKey.compareTo(lastKey);
            });
            tvFilter.setText("意向数排名");
        } else if (selectSortBy == 4) {
            Collections.sort(resultList, (o1, o2) -> {
                Double lastKey = Double.valueOf(o1.get("calledMinutesTotal").toString());
                Double nextKey = Double.valueOf(o2.get("calledMinutesTotal").toString());
                return nextKey.compareTo(lastKey);
            });
            tvFilter.setText("通话时长排名");
        } else if (selectSortBy == 5) {
            Collections.sort(resultList, (o1, o2) -> {
                Integer lastKey = Integer.valueOf(o1.get("chargedDurationTotal").toString());
                Integer nextKey = Integer.valueOf(o2.get("chargedDurationTotal").toString());
                return nextKey.compareTo(lastKey);
            });
            tvFilter.setText("计费时长排名");
        } else if (selectSortBy == 6) {
            Collections.sort(resultList, (o1, o2) -> {
                Double lastKey = Double.valueOf(o1.get("callLenAvg").toString());
                Double nextKey = Double.valueOf(o2.get("callLenAvg").toString());
                return nextKey.compareTo(lastKey);
            });
            tvFilter.setText("平均通话时长排名");
        }
        // setupRecyclerView builds a new adapter each time, and that adapter rebuilds its name, id
        // and photo lists in the new order.
        setupRecyclerView();
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void showSearchWindow() {
        final String[] items = {"按呼出总数排名", "按已接通总数排名", "按拨打接通率排名", "按获得意向数排名", "按总通话时长排名", "按总计费时长排名", "按平均通话时长排名"};
        // The tapped index becomes selectSortBy directly, so the item order here must match the
        // branch order in setReport. Choosing an item re-sorts the data already held, without a
        // server request.
        MenuDialog.Builder builder = new MenuDialog.Builder(this).setItems(items, (dialog, index) -> {
            selectSortBy = index;
            setReport();
        }).setCancelButton(R.string.dialog_cancel, (dialog, which) -> {
        });
        MenuDialog menuDialog = builder.create();
        menuDialog.show();
    }

    private void exportExcel() {
        // Only the all-files access permission is checked. Without it, MyPermission opens with
        // request code 702, which onActivityResult does not react to, so the user has to tap
        // export again.
        if (XXPermissions.isGranted(SeatReportActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            MessageDialog.Builder builder = new MessageDialog.Builder(SeatReportActivity.this);
            builder.setMessage("是否确认今日外呼统计数据？");
            builder.setShowClose(false);
            builder.setPositiveButton("确认", (dialog, which) -> {
                LoadingDialog.Builder builderL = new LoadingDialog.Builder(SeatReportActivity.this);
                builderL.setTitle("正在加载");
                progressDialog = builderL.create();
                progressDialog.setCancelable(false);
                progressDialog.setTitle("正在导出...");
                progressDialog.show();
                // The file name is today's date as a two-digit month and day with their date
                // characters, then the current ranking label, then a fixed suffix. The export runs
                // inside this click callback, between showing and dismissing the dialog.
                SimpleDateFormat sFormat = new SimpleDateFormat("MM月dd日");
                Excel2007Utils.exportSeatStatData(SeatReportActivity.this, sFormat.format(new Date()) + tvFilter.getText() + "数据", resultList);
                progressDialog.dismiss();
            });
            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        } else {
            Intent intent = new Intent(this, MyPermission.class);
            intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
            startActivityForResult(intent, 702);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b = Common.getIntentExtras(data);
        // Only request 204 is handled. The list reloads with the modal dialog when the seat editor
        // returns DataChanged set to "Y".
        if (requestCode == 204) {
            if (b != null) {
                String bDataChanged = b.getString("DataChanged");
                if (bDataChanged.equals("Y")) {
                    loadData(true);
                }
            }
        }
    }

    /**
     * An empty list shows the no-data layout and a staff count of 0, and hides the export button.
     * Otherwise the list is shown with its size as the count. In both cases finishRefresh ends any
     * running pull-to-refresh.
     */
    private void setupRecyclerView() {
        String sCount = "";
        if (resultList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            sCount = MessageFormat.format("共有 " + "{0}" + " 位员工", 0);
            tvExcel.setVisibility(View.GONE);
        } else {
            adapter = new SimpleItemRecyclerViewAdapter(this, resultList);
            recyclerView.setAdapter(adapter);
            sCount = MessageFormat.format("共有 " + "{0}" + " 位员工", Common.covertToCash(resultList.size()));
            layNoData.setVisibility(View.GONE);
            tvHelp.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            tvExcel.setVisibility(View.VISIBLE);
        }
        mRefreshLayout.finishRefresh();
        tvRecordCount.setText(sCount);
    }

    /**
     * Reads values straight from the row maps. Each row needs seatId, effectiveTotal,
     * connectedTotal, calledMinutesTotal, chargedDurationTotal and willingTotal as Integer, and
     * non-null uname and photo values; otherwise construction or binding throws.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private final Activity mParent;
        private final List<Map<String, Object>> mValues;
        /**
         * Parallel lists built once in the constructor in list order, so index i in each matches
         * adapter position i. They are passed to StatReportActivity together with the tapped
         * position.
         */
        private ArrayList<String> nameList = new ArrayList<>();
        private ArrayList<Integer> idList = new ArrayList<>();
        private ArrayList<String> photoList = new ArrayList<>();

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> items) {
            this.mValues = items;
            this.mParent = parent;
            for (int i = 0; i < mValues.size(); i++) {
                nameList.add(mValues.get(i).get("uname").toString());
                idList.add((Integer) mValues.get(i).get("seatId"));
                photoList.add(mValues.get(i).get("photo").toString());
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching it lets the row take the
            // RecyclerView's layout parameters.
            @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_seat_stat_list, parent, false);
            return new ViewHolder(view);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvSeatNumber, tvName, tvTotal, tvConnected, tvMinutes, tvAverage, tvRate, tvWillingCount, tvIndex;
            final ImageView ivHeader;
            final CircleImageView civUser1, civUser2;

            ViewHolder(View view) {
                super(view);
                ivHeader = view.findViewById(R.id.ivHeader);
                tvSeatNumber = view.findViewById(R.id.tvSeatNumber);
                tvName = view.findViewById(R.id.tvName);
                tvTotal = view.findViewById(R.id.tvTotal);
                tvConnected = view.findViewById(R.id.tvConnected);
                tvMinutes = view.findViewById(R.id.tvMinutes);
                tvAverage = view.findViewById(R.id.tvAverage);
                tvRate = view.findViewById(R.id.tvRate);
                tvWillingCount = view.findViewById(R.id.tvWillingCount);
                tvIndex = view.findViewById(R.id.tvIndex);
                civUser1 = view.findViewById(R.id.civUser1);
                civUser2 = view.findViewById(R.id.civUser2);
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Positions start at 0, so the displayed rank is position plus one. The rank number
            // stays hidden for the top three rows.
            holder.tvIndex.setText(String.valueOf(position + 1));
            holder.tvSeatNumber.setText("【 " + (String) mValues.get(position).get("seatNum") + " 】");
            holder.tvName.setText((String) mValues.get(position).get("uname"));
            holder.tvTotal.setText(Common.covertToCash((Integer) mValues.get(position).get("effectiveTotal")));
            holder.tvConnected.setText(Common.covertToCash((Integer) mValues.get(position).get("connectedTotal")));
            int calledMinutesTotal = (Integer) mValues.get(position).get("calledMinutesTotal");
            holder.tvMinutes.setText(Common.covertToCash(calledMinutesTotal) + "/" + Common.covertToCash((Integer) mValues.get(position).get("chargedDurationTotal")));
            holder.tvAverage.setText(mValues.get(position).get("callLenAvg").toString());
            // connectRate is shown as received, followed by a percent sign, with whatever
            // precision the server sent.
            holder.tvRate.setText(mValues.get(position).get("connectRate") + "%");
            int willingCount = (Integer) mValues.get(position).get("willingTotal");
            // Both branches set the visibility because rows are recycled. A row reused from a seat
            // with intents would otherwise keep showing its count.
            if (willingCount > 0) {
                holder.tvWillingCount.setText(willingCount + " 个意向");
                holder.tvWillingCount.setVisibility(View.VISIBLE);
            } else {
                holder.tvWillingCount.setVisibility(View.GONE);
            }
            // Both avatar views load the same photo, from a fixed base path joined with the row's
            // photo value. The branch below decides which of the two is visible.
            Glide.with(mParent).load("https://cdn.example/static/portrait/" + mValues.get(position).get("photo")).into(holder.civUser1);
            Glide.with(mParent).load("https://cdn.example/static/portrait/" + mValues.get(position).get("photo")).into(holder.civUser2);
            // the first three places show a medal header instead of the index
            if (position == 0) {
                holder.civUser1.setVisibility(View.GONE);
                holder.civUser2.setVisibility(View.VISIBLE);
                holder.ivHeader.setVisibility(View.VISIBLE);
                holder.ivHeader.setImageResource(R.mipmap.iv_header1);
                holder.tvIndex.setVisibility(View.GONE);
            } else if (position == 1) {
                holder.civUser1.setVisibility(View.GONE);
                holder.civUser2.setVisibility(View.VISIBLE);
                holder.ivHeader.setVisibility(View.VISIBLE);
                holder.ivHeader.setImageResource(R.mipmap.iv_header2);
                holder.tvIndex.setVisibility(View.GONE);
            } else if (position == 2) {
                holder.civUser1.setVisibility(View.GONE);
                holder.civUser2.setVisibility(View.VISIBLE);
                holder.ivHeader.setVisibility(View.VISIBLE);
                holder.ivHeader.setImageResource(R.mipmap.iv_header3);
                holder.tvIndex.setVisibility(View.GONE);
            } else {
                holder.civUser1.setVisibility(View.VISIBLE);
                holder.civUser2.setVisibility(View.GONE);
                holder.ivHeader.setVisibility(View.INVISIBLE);
                holder.tvIndex.setVisibility(View.VISIBLE);
            }
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        // Passes the tapped seat's id and name, the full name, id and photo lists,
                        // and the position, so StatReportActivity receives the whole ranked list
                        // and the tapped seat's index in it.
                        int id = (Integer) mValues.get(position).get("seatId");
                        String name = mValues.get(position).get("uname").toString();
                        Intent intent = new Intent(mParent, StatReportActivity.class);
                        intent.putExtra("SeatId", id);
                        intent.putExtra("SeatName", name);
                        intent.putStringArrayListExtra("NameList", nameList);
                        intent.putIntegerArrayListExtra("IdList", idList);
                        intent.putStringArrayListExtra("PhotoList", photoList);
                        intent.putExtra("Index", position);
                        mParent.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }
}
