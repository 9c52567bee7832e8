/*
 * Shows a paged, searchable list of tracks loaded from the server. Tapping a row returns that
 * track to the caller, and long-pressing a row offers to delete it. getData resets paging and the
 * list, then calls getRecordData, which sends the query on a worker thread. Replies pass through a
 * per-request handler that drops stale ones and forwards the rest to handler, which appends rows,
 * updates paging state and redraws. dataList is shared by reference with the adapter, so each
 * change to it is followed by a notify on the UI thread.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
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

public class TrackListActivity extends AppCompatActivity {
    private static final String TAG="TrackListActivity";
    /**
     * Extra read in onCreate; it defaults to 0 when absent, and 0 means no current track was
     * passed in.
     */
    public static final String OLD_TRACK_ID = "OldTrackId";
    /**
     * Key for the track id in the result bundle set when a row is tapped.
     */
    public static final String RESULT_TRACK_ID = "TrackId";
    public static final String RESULT_TRACK_NAME = "TrackName";
    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    private List<Map<String,Object>> dataList = new ArrayList<>();
    private int oldTrackId;
    private EditText etSearch;
    private View layNoData;
    private View layLoading;
    private TextView tvRecordCount;
    private LoadingDialog progressDialog;
    private RefreshLayout mRefreshLayout;
    /**
     * Row count reported by the last successful list reply; compared with dataList.size() to
     * decide whether more pages exist.
     */
    private int total = 0;
    private int page = 1;
    /**
     * requestSeq grows with each getData call so replies to older loads can be recognised.
     * replyPage holds the page of the reply being handled and is 1 otherwise, which turns the page
     * rollback off.
     */
    private int requestSeq = 0, replyPage = 1;
    private ImageView ivHelp;
    /**
     * Created on the main thread, so replies that Api posts from worker threads are handled here
     * on the UI thread. Every reply first dismisses the dialog, ends the refresh and the load-more
     * and hides the loading view, and only then is dispatched by msg.what.
     */
    private final Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog!=null) progressDialog.dismiss();
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
            layLoading.setVisibility(View.GONE);
            // Each reply ends with exactly one of these branches; an unknown code only gets the
            // shared cleanup above.
            if (msg.what==607) {
                ListResultBean resultBean= JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (resultBean.getCode()==10000){
                    dataList.addAll(resultBean.getResult());
                    total = resultBean.getTotal();
                    // Example with total 85 and 40 rows per page: pages 1 and 2 give 80 rows and
                    // keep load-more on, and page 3 brings the count to 85 and turns it off.
                    if (dataList.size() == total) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                    }else {
                        mRefreshLayout.resetNoMoreData();
                    }
                    setupRecyclerView();
                }else{
                    // Rolls back the increment made in onLoadMore. If page 3 fails, page returns
                    // to 2, so the next load-more asks for page 3 again. A first-page load has
                    // replyPage 1 and changes nothing.
                    if (replyPage > 1) page = replyPage - 1;
                    Toasty.error(TrackListActivity.this,resultBean.getMessage(), Toast.LENGTH_LONG,true).show();
                }
            }else if (msg.what==999){
                if (replyPage > 1) page = replyPage - 1;
                Toasty.error(TrackListActivity.this,"连接失败！", Toast.LENGTH_LONG,true).show();
            }else if (msg.what==998){
                if (replyPage > 1) page = replyPage - 1;
                Toasty.error(TrackListActivity.this,"连接超时！", Toast.LENGTH_LONG,true).show();
            }else if (msg.what==997){
                // Clears the task and starts LoginActivity, so this screen and the ones beneath it
                // are gone.
                Toasty.error(TrackListActivity.this, "请重新登录！", Toast.LENGTH_LONG,true).show();
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }else if (msg.what==194){
                // Delete replies arrive here directly from deleteTrackItem, not through a
                // per-request handler, so no sequence check applies.
                ResultBean resultBean= JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (resultBean.getCode()==10000){
                    Toasty.success(TrackListActivity.this,resultBean.getMessage(), Toast.LENGTH_SHORT,true).show();
                    // After a successful delete the list is reloaded from page 1, with the loading
                    // dialog, so the removed row disappears and the totals update.
                    getData(true);
                }else{
                    Toasty.error(TrackListActivity.this,resultBean.getMessage(), Toast.LENGTH_LONG,true).show();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_list);
        oldTrackId = getIntent().getIntExtra(OLD_TRACK_ID, 0);
        recyclerView = findViewById(R.id.track_item_list);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The context menu entries themselves come from each ViewHolder, which registers itself as
        // the menu creator for its row.
        registerForContextMenu(recyclerView);
        adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
        recyclerView.setAdapter(adapter);
        etSearch = findViewById(R.id.etSearch);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        tvRecordCount = (TextView) findViewById(R.id.tvRecordCount);
        ivHelp = findViewById(R.id.ivHelp);
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivHelp.startAnimation(rotateAnim);
        // The rotation starts either way; hiding the icon only depends on the stored help
        // preference.
        if (!UserData.getShowHelp(this))
            ivHelp.setVisibility(View.GONE);
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick()){
                    Intent intent=new Intent(TrackListActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://help.example/h-nd-64.html");
                    intent.putExtra("Title", "如何删除线索？");
                    startActivityForResult(intent, 103);
                }
            }
        });
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh is refused while the list is still scrolling. finishRefresh stops the
                // pull header, which would otherwise keep spinning with no request running.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    Toasty.info(TrackListActivity.this,"请慢一点！", Toast.LENGTH_SHORT,true).show();
                    mRefreshLayout.finishRefresh();
                }else{
                    getData(false);
                }
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page is advanced before the fetch because getRecordData reads the field when
                // it is called.
                page++;
                getRecordData();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke restarts from page 1 without a dialog. Replies to earlier
                // keystrokes are then ignored because requestSeq has moved on.
                getData(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The first load shows the blocking dialog, and the first reply dismisses it.
        getData(true);
    }
    /**
     * Restarts loading from page 1. isShowDialog chooses whether a non-cancelable loading dialog
     * covers the screen until a reply arrives.
     */
    private void getData(boolean isShowDialog){
        if (isShowDialog) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(TrackListActivity.this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        page = 1;
        // Bumping the sequence makes any reply still in flight for an older load get dropped in
        // getRecordData.
        requestSeq++;
        dataList.clear();
        // The adapter shares this list, so it must be told at once, before any reply is processed.
        adapter.notifyDataSetChanged();
        getRecordData();
    }

    /**
     * Sends the request on a new thread. The search text and page are read when the thread is
     * started. The query asks for taskClass 3, 40 rows per page, and the reply arrives at handler
     * unless a newer list load has started since.
     */
    private void getRecordData(){
        // These values are captured on the UI thread so the worker thread never touches the
        // EditText or the changing fields.
        final String taskName = etSearch.getText().toString();
        final int queryPage = page;
        final int seq = requestSeq;
        // Created on the calling thread, so its messages run on the UI thread as well.
        final Handler replyHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Example: typing "a" and then "ab" gives sequences 1 and 2. The reply for "a"
                // then sees 1 != 2 and is discarded, so its rows are never appended.
                if (seq != requestSeq) return;
                // A failed load-more gives its page back; replies to a delete keep replyPage 1.
                replyPage = queryPage;
                // Called directly rather than posted, so replyPage holds queryPage only for the
                // length of this call.
                handler.handleMessage(msg);
                replyPage = 1;
            }
        };
        new Thread(){
            @Override
            public void run() {
                Map<String,Object> map= new HashMap<>();
                map.put("taskName",taskName);
                map.put("taskClass", 3);
                map.put("pageSize", 40);
                map.put("page", queryPage);
                Api.getInstance().handleListTask(map,replyHandler,TrackListActivity.this);
            }
        }.start();
    }

    /**
     * Switches between the empty view and the list and writes the count line. It runs after each
     * successful list reply.
     */
    private void setupRecyclerView(){
        String tvShowCount;
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            Integer page = 0, pageTotal = 0;
            // With no rows the count line always shows zero for both numbers.
            tvShowCount = MessageFormat.format("共{0}组线索，已加载{1}组", page, pageTotal);
        }else{
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Example: total 85 with 40 rows loaded gives "共85组线索，已加载40组".
            tvShowCount = MessageFormat.format("共{0}组线索，已加载{1}组", total, dataList.size());
        }
        tvRecordCount.setText(tvShowCount);
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }
    /**
     * Asks for confirmation and only sends the delete when the positive button is pressed;
     * cancelling just closes the dialog.
     */
    private void deleteTrackItem(int trackId, String trackName){
        MessageDialog.Builder messageDialog = new MessageDialog.Builder(this);
        messageDialog.setMessage("请确认是否删除线索“"+ trackName +"”？");
        messageDialog.setPositiveButton("确认", (dialog, which) -> {
            JSONObject json=new JSONObject();
            json.put("taskId",trackId);
            // The reply comes to handler with code 194, where success triggers a reload.
            Api.getInstance().handleDeleteTask(json.toJSONString(),handler,TrackListActivity.this);
            // If the deleted track is the one the caller passed in, a data-changed flag is set.
            // This happens as soon as the request is sent, without waiting for the reply.
            if (oldTrackId!=0 && oldTrackId==trackId)
                Common.setDataChangedFlag(TrackListActivity.this);
        });
        messageDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        messageDialog.create().show();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id 10 is the delete entry added in ViewHolder.onCreateContextMenu. The track comes
        // from the row last long-pressed.
        if (item.getItemId() == 10) {
            deleteTrackItem(adapter.getTrackId(), adapter.getTrackName());
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Binds each row map to a card. A tap returns the row to the caller, and a long-press records
     * the row for the context menu.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private List<Map<String,Object>> mValues;
        /**
         * Selection written by the long-press listener and read by onContextItemSelected. It keeps
         * the last value until another row is long-pressed.
         */
        private int selectTrackId;
        private String selectTrackName;
        private Activity mParent;
        SimpleItemRecyclerViewAdapter(Activity parent,List<Map<String,Object>> items) {
            mValues = items;
            mParent = parent;
        }
        public int getTrackId() {
            return selectTrackId;
        }
        public void setTrackId(int trackId) {
            this.selectTrackId = trackId;
        }

        public String getTrackName() {
            return selectTrackName;
        }

        public void setTrackName(String trackName) {
            this.selectTrackName = trackName;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            // The index is 1-based, so position 0 shows "[ 1 ]".
            holder.tvIndex.setText("[ "+(position+1)+" ]");
            // These fields are unboxed from Integer, so a missing value throws
            // NullPointerException and a value of another type throws ClassCastException.
            int taskProgress = (Integer)mValues.get(position).get("progress");
            holder.tvTrackName.setText(mValues.get(position).get("taskName").toString());
            holder.tvDate.setText("创建时间："+ mValues.get(position).get("createTime"));
            holder.pbComplete.setProgress(taskProgress);
            holder.tvProgress.setText("外呼进度( "+taskProgress+"% )：");
            int taskPhoneTotal = (Integer)mValues.get(position).get("taskPhoneTotal");
            holder.tvTrackTotal.setText("号码总数："+ Common.covertToCash(taskPhoneTotal));
            holder.tvTaskCall.setVisibility(View.VISIBLE);
            holder.tvTaskConnect.setVisibility(View.VISIBLE);
            int taskEffectiveTotal = (Integer)mValues.get(position).get("taskEffectiveTotal");
            holder.tvTaskCall.setText("呼出总数："+ Common.covertToCash(taskEffectiveTotal));
            int taskConnectedTotal = (Integer)mValues.get(position).get("taskConnectedTotal");
            int taskConnectedRate = (Integer)mValues.get(position).get("taskConnectedRate");
            holder.tvTaskConnect.setText("接通总数："+ Common.covertToCash(taskConnectedTotal)+" (接通率"+taskConnectedRate+"%)");
            holder.itemView.setTag( mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int trackId = (int)mValues.get(position).get("taskId");
                    String trackName = mValues.get(position).get("taskName").toString();
                    Bundle bundle = new Bundle();
                    bundle.putInt(RESULT_TRACK_ID, trackId);
                    bundle.putString(RESULT_TRACK_NAME, trackName);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // Result code 403 carries the track id and name under RESULT_TRACK_ID and
                    // RESULT_TRACK_NAME, then the screen closes.
                    mParent.setResult(403, intent);
                    mParent.finish();
                }
            });
            // Remember the long-pressed track so the context menu can delete it
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int trackId = (int)mValues.get(position).get("taskId");
                    String trackName = mValues.get(position).get("taskName").toString();
                    setTrackId(trackId);
                    setTrackName(trackName);
                    // Returning false leaves the long-press unconsumed, so the view goes on to
                    // show the context menu with the selection already set.
                    return false;
                }
            });
        }
        @Override
        public int getItemCount() {
            return mValues.size();
        }

         class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView tvTrackName;
            final TextView tvDate;
            final ProgressBar pbComplete;
            final ImageView ivTrackStatus;
            final TextView tvProgress, tvTrackTotal, tvIndex;
             final TextView tvTaskCall;
             final TextView tvTaskConnect;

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
                view.setOnCreateContextMenuListener(this);
            }

             @Override
             public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Group 0, item id 10, order 0. The id must match the check in
                // onContextItemSelected.
                menu.add(0, 10, 0, "删除线索");
            }
        }
    }
}
