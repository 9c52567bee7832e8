/*
 * Shows the callback numbers bound on the server for call type 3 or 6 and marks the one currently
 * selected in UserData. The user can tap a row to select it locally, or add a number through
 * CBPhoneCheckActivity. A long press opens a context menu that unbinds that number on the server.
 * Lists load on a background thread, and the replies come back to the handler, which rebuilds the
 * adapter. A long press records the row's id and number in the adapter so that the context-menu
 * handler knows which number to unbind.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class CBPhoneManageActivity extends AppCompatActivity {
    private static final String TAG = "CBPhoneManageActivity";

    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    private RefreshLayout mRefreshLayout;
    private LoadingDialog progressDialog;
    private TextView tvRecordCount;
    private View layNoData, layLoading;
    private FloatingActionButton fabAdd;

    /**
     * Stays null until the first successful list reply, then each later reply replaces it whole.
     */
    private List<Map<String, Object>> dataList;
    /**
     * Cached copy of the selected number in UserData, refreshed by setShowNumber. The adapter
     * compares rows against it to draw the checked icon.
     */
    private String cbPhone;
    private TextView tvCBPhoneNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cb_phone_manage);

        initView();
        initEvent();
        // The first load shows the blocking dialog, whereas pull-to-refresh passes false because
        // the refresh header already shows progress.
        loadData(true);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.cb_manage);

        recyclerView = (RecyclerView)findViewById(R.id.phone_item_list);
        tvCBPhoneNow = (TextView) findViewById(R.id.tvCBPhoneNow);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        tvRecordCount = (TextView)findViewById(R.id.tvRecordCount);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Pairs with each ViewHolder's context-menu listener, which adds item 10 on long press.
        registerForContextMenu(recyclerView);
        fabAdd = (FloatingActionButton)findViewById(R.id.fabAdd);

        setShowNumber();
    }

    private void setShowNumber() {
        cbPhone = UserData.getCBPhone(this);
        // getCBPhone must not return null here, since isEmpty is called on it directly.
        if (cbPhone.isEmpty()) tvCBPhoneNow.setText("未设置");
        else {
            tvCBPhoneNow.setText("当前使用号码：" + cbPhone);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    addPhone();
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadData(false);
            }
        });
    }

    /**
     * With showLoading true, a non-cancelable dialog is shown, and the handler dismisses it on any
     * message. The list and no-data views are hidden while loading. Call types other than 3 and 6
     * send no request, so the loading view remains.
     */
    private void loadData(boolean showLoading) {
        if (showLoading) {
            LoadingDialog.Builder loadBuilder=new LoadingDialog.Builder(this);
            loadBuilder.setTitle("正在加载");
            progressDialog = loadBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // The Api call runs off the main thread, and its result returns through the handler built
        // on the main thread.
        new Thread() {
            public void run() {
                if (UserData.getCallType(CBPhoneManageActivity.this) == 3) {
                    Api.getInstance().handleListCallbackSystemCallingNumber(handler, CBPhoneManageActivity.this);
                }
                else if (UserData.getCallType(CBPhoneManageActivity.this) == 6) {
                    Api.getInstance().handleListCallbackTelecomCallingNumber(handler, CBPhoneManageActivity.this);
                }
            }
        }.start();
    }

    private void addPhone() {
        Intent intent = new Intent(this, CBPhoneCheckActivity.class);
        // Request code 307 is passed, but onActivityResult does not check the request code.
        startActivityForResult(intent, 307);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A reload happens only when the returned extras carry DataChanged equal to "Y". The shown
        // number is refreshed and the list reloaded, and this screen marks its own data as changed
        // too.
        Bundle bundle = Common.getIntentExtras(data);

        if (bundle != null) {
            if (bundle.getString("DataChanged").equals("Y")) {
                setShowNumber();
                loadData(true);
                Common.setDataChangedFlag(this);
            }
        }
    }

    /**
     * If the number being unbound is the current selection, it is cleared in UserData first,
     * before the server request is sent. The list itself refreshes only when the handler gets a
     * successful 249 or 254 reply.
     */
    private void deleteItem(int id, final String number) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否确认解绑“" + number + "”？");

        builder.setPositiveButton("确认", (dialog, which) -> {
            // 如果当前删除的号码是自己设置的，则要清空自身的设置
            if (cbPhone.equals(number)) {
                UserData.setCBPhone(this, "");
                Common.setDataChangedFlag(this);
                setShowNumber();
            }

            JSONObject json = new JSONObject();
            json.put("caller_id", id);
            if (UserData.getCallType(CBPhoneManageActivity.this) == 3) {
                Api.getInstance().handleDeleteCallbackSystemCallingNumber(json.toJSONString(), handler, CBPhoneManageActivity.this);
            }
            else if (UserData.getCallType(CBPhoneManageActivity.this) == 6) {
                Api.getInstance().handleDeleteCallbackTelecomCallingNumber(json.toJSONString(), handler, CBPhoneManageActivity.this);
            }
        });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 10 is the one added in ViewHolder.onCreateContextMenu. The id and number come from
        // the most recent long press on a row.
        switch (item.getItemId()) {
            case 10: {
                deleteItem(adapter.getId(), adapter.getNumber());
                break;
            }
            default: {
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a new adapter over dataList on every successful load. The count text comes from
     * MessageFormat, so three rows give "共有 3 个号码". On an empty list the old adapter is left in
     * place but hidden, and the count shows 0.
     */
    private void setupRecyclerView() {
        // 关闭刷新动画
        mRefreshLayout.finishRefresh();
        String strRecordCount;

        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            strRecordCount = MessageFormat.format("共有 {0} 个号码", 0);
        } else {
            adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
            recyclerView.setAdapter(adapter);
            strRecordCount = MessageFormat.format("共有 {0} 个号码", dataList.size());

            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }

        tvRecordCount.setText(strRecordCount);
    }

    /**
     * Error path: whatever list was loaded before is shown again. If nothing has loaded yet,
     * dataList is null and the no-data view appears.
     */
    private void stopLoading() {
        mRefreshLayout.finishRefresh();
        layLoading.setVisibility(View.GONE);
        boolean empty = dataList == null || dataList.isEmpty();
        layNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply, success or failure, dismisses the loading dialog stored in the field.
            if (CBPhoneManageActivity.this.progressDialog != null) CBPhoneManageActivity.this.progressDialog.dismiss();
            Bundle bundle = msg.getData();
            // 248 and 252 carry a list reply, while 249 and 254 carry an unbind reply. In both
            // pairs, code 10000 is success.
            if (msg.what == 248 || msg.what == 252) {
                ListResultBean listResult = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                if (listResult.getCode() == 10000) {
                    dataList = listResult.getResult();
                    setupRecyclerView();
                }
                else {
                    Toasty.error(CBPhoneManageActivity.this, listResult.getMessage(), Toast.LENGTH_LONG, true).show();
                    stopLoading();
                }
            }
            else if (msg.what == 249 || msg.what == 254) {
                ResultBean listResult = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (listResult.getCode() == 10000) {
                    // A successful unbind reloads the whole list with the dialog, rather than
                    // removing the row locally.
                    loadData(true);
                    Toasty.success(CBPhoneManageActivity.this, listResult.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
                else Toasty.error(CBPhoneManageActivity.this, listResult.getMessage(), Toast.LENGTH_LONG, true).show();
            }
            else if (msg.what == 999) {
                Toasty.error(CBPhoneManageActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                stopLoading();
            }
            else if (msg.what == 998) {
                Toasty.error(CBPhoneManageActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                stopLoading();
            }
            else if (msg.what == 997) {
                Toasty.error(CBPhoneManageActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                // This screen finishes, and LoginActivity starts in a new task that clears the
                // existing one.
                CBPhoneManageActivity.this.finish();

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Activity mParent;
        /**
         * Written by the row long-click listener and read back by onContextItemSelected when item
         * 10 is chosen.
         */
        private int selectId;
        private String selectNumber;

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        public int getId() {
            return selectId;
        }

        public void setId(int id) {
            this.selectId = id;
        }

        public String getNumber() {
            return selectNumber;
        }

        public void setNumber(String number) {this.selectNumber = number;}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cb_phone_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Each row map must hold a "caller" value, and the row is checked when that value
            // equals cbPhone.
            final String phoneNumber = mValues.get(position).get("caller").toString();
            holder.tvPhoneNumber.setText(phoneNumber);
            if (phoneNumber.equals(cbPhone)) holder.ivCheck.setImageResource(R.mipmap.radio_normal_press);
            else holder.ivCheck.setImageResource(R.mipmap.radio_normal);
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already-selected row does nothing. Otherwise the number is
                    // stored, cbPhone is refreshed, and notifyDataSetChanged rebinds every row so
                    // the old check mark clears.
                    if (!phoneNumber.equals(cbPhone)) {
                        // 选择该号码
                        UserData.setCBPhone(CBPhoneManageActivity.this, phoneNumber);
                        setShowNumber();
                        Common.setDataChangedFlag(CBPhoneManageActivity.this);
                        holder.ivCheck.setImageResource(R.mipmap.radio_normal_press);
                        notifyDataSetChanged();
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The "id" value is cast to int, so it must hold an Integer. Returning false
                    // leaves the long press unconsumed, which lets the view go on to open its
                    // context menu.
                    setId((int)mValues.get(position).get("id"));
                    setNumber((String)mValues.get(position).get("caller"));
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView tvPhoneNumber;
            final ImageView ivCheck;

            ViewHolder(View view) {
                super(view);
                tvPhoneNumber = (TextView)view.findViewById(R.id.tvPhoneNumber);
                ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The item id 10 must match the case in onContextItemSelected.
                menu.add(Menu.NONE, 10, Menu.NONE, "解除此绑定号码");
            }
        }
    }
}
