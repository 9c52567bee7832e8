/*
 * Shows the signed-in user's notice messages as a pull-to-refresh list and opens a dialog when a
 * row is tapped. On creation it binds the views and listeners, then loadData either requests the
 * list on a worker thread or, when nobody is logged in, shows an empty list. The request receives
 * the activity's Handler, and handleMessage reacts to result codes 204, 999, 998 and 997 by
 * updating the screen. setupRecyclerView switches between the list, the no-data layout and the
 * loading layout.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.CustomDialog;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageActivity extends AppCompatActivity {
    private static final String TAG = "MessageActivity";

    private RecyclerView recyclerView;
    private View layNoData;
    private View layLoading;
    private RefreshLayout mRefreshLayout;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initView();
        initEvent();
        loadData(true);
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_message);
        layNoData = this.findViewById(R.id.layNoData);
        layLoading = this.findViewById(R.id.layLoading);
        recyclerView = this.findViewById(R.id.message_item_list);
        mRefreshLayout = this.findViewById(R.id.refreshLayout);
        // The list scrolls vertically in normal order, not reversed.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    private void initEvent() {
        this.findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Each pull reloads the whole list; the handler or setupRecyclerView ends the refresh
        // animation once a result or an error code arrives.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadData(false);
            }
        });
    }

    /**
     * When the user is not logged in, no request is made, and the empty list goes straight to the
     * no-data layout.
     */
    private void loadData(boolean isFirst) {
        boolean hasLogin = UserData.getHasLogin(this);
        if(hasLogin){
            // The API call runs off the main thread; the Handler passed to it is what touches the
            // views.
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListNoticeMessage(handler, MessageActivity.this);
                }
            }.start();
        }else {
            setupRecyclerView(new ArrayList<>());
        }
    }

    /**
     * Any exception thrown while building or showing the dialog is caught and shown as an error
     * toast with its message, so a bad layout or view id does not crash the screen.
     */
    private void showContent(String title, String message, String createTime) {
        try {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 加载布局
            View lay = inflater.inflate(R.layout.ui_message, null);
            TextView tvTitle = lay.findViewById(R.id.tvTitle);
            TextView tvContent = lay.findViewById(R.id.tvContent);
            TextView tvTime = lay.findViewById(R.id.tvTime);
            tvTitle.setText(title);
            tvContent.setText(message);
            tvTime.setText(createTime);
            builder.setView(lay);
            builder.setShowClose(true);
            CustomDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so
     * handleMessage runs on that thread and may update views directly.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Code 204 carries the JSON response under the "result" key of the message data.
            if (msg.what == 204) {
                String result = msg.getData().getString("result");
                ListResultBean resultBean = JSONObject.parseObject(result, ListResultBean.class);
                // Only the server code 10000 counts as success. Any other code stops the refresh,
                // hides the loading layout and shows the server's own message.
                if (resultBean.getCode() == 10000)
                    setupRecyclerView(resultBean.getResult());
                else {
                    mRefreshLayout.finishRefresh();
                    layLoading.setVisibility(View.GONE);
                    Toasty.error(MessageActivity.this,
                            resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }else if (msg.what == 999) {
                mRefreshLayout.finishRefresh();
                layLoading.setVisibility(View.GONE);
                Toasty.error(MessageActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            }else if (msg.what == 998) {
                mRefreshLayout.finishRefresh();
                layLoading.setVisibility(View.GONE);
                Toasty.error(MessageActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }else if (msg.what == 997) {
                // Code 997 does not finish the refresh, because the activity closes and login
                // starts over.
                Toasty.error(MessageActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                //跳到登录界面
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK starts the login screen in a fresh task, so
                // the back button cannot return to the screens left behind.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Expects a non-null list, since isEmpty is called on it. Both branches end the refresh and
     * hide the loading layout. A new adapter is built on every call rather than updating the old
     * one.
     */
    private void setupRecyclerView( List<Map<String, Object>> mValues) {
        mRefreshLayout.finishRefresh();

        if (mValues.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
        } else {
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this,
                    mValues));
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Each item is a map read by the keys "message" and "createTime". Both values are cast to
     * String, so a value of another type throws ClassCastException when bound.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final MessageActivity mParent;

        SimpleItemRecyclerViewAdapter(MessageActivity parent,
                                      List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvTitle.setText(
                    (String) mValues.get(position).get("message"));
            holder.tvTime.setText(
                    (String) mValues.get(position).get("createTime"));
            // The row's tag holds its whole item map.
            holder.itemView.setTag(this.mValues.get(position));
            // The click listener captures the position at bind time. The dialog shows "message" as
            // its title, an empty body and the creation time.
            holder.itemView.setOnClickListener(view -> {
                String title = (String) mValues.get(position).get("message");
                String createTime = (String) mValues.get(position).get("createTime");
                showContent(title, "", createTime);
            });

        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the two text views once per inflated row, so rebinding a recycled row skips
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvTime;

            ViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvTime = view.findViewById(R.id.tvTime);
            }
        }
    }
}
