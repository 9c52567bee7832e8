/*
 * Shows one customer's follow-up log entries in a list and lets the user add, delete or copy them.
 * loadData switches to a loading view and starts a background request, and the Handler gets the
 * server's JSON reply, copies each record into resultList under log_* keys and calls
 * setupRecyclerView to rebuild the adapter and the count label. A long press on a row stores that
 * row's id and content in the adapter. The row's context menu, built by ViewHolder, then routes
 * through onContextItemSelected to a confirm-then-delete request or a clipboard copy. The add
 * button opens CustomerLogEditActivity with request code 406, and onActivityResult reloads the
 * list and sets the activity-scoped view model's refresh flag.
 */
package com.jalnevio.mvc.ui.customer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.CustomerLogEditActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerLogFragment extends BaseLazyFragment {

    /**
     * Bundle key under which newInstance stores the customer id and from which onCreate reads it
     * back.
     */
    public static final String CUSTOMER_ID = "CustomerId";
    private static final String TAG = CustomerLogFragment.class.getSimpleName();
    private CustomerViewModel customerViewModel;
    /**
     * Static, so all instances of this fragment share it; initData resets it to 0 and
     * setupRecyclerView passes it into each new adapter.
     */
    private static int selectedItem = 0;

    /**
     * Set in both onAttach overloads and cleared in onDetach; the handler returns early while it
     * is null, so replies that arrive after detach are dropped.
     */
    private Context mCtx;

    private RecyclerView recyclerView;
    private TextView tvRecordCount;
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * The same list object is cleared and refilled on each successful load, and each adapter is
     * given this reference rather than a copy.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();

    // 当前客户ID
    private int customerId;
    private View layAdd;
    private View btnAdd;
    private View layNoData;
    private View layLoading;

    /**
     * Receives the replies that Api posts and dispatches on msg.what; each reply branch parses the
     * JSON string stored under the "result" key of the message's bundle.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCtx == null) {
                return;
            }
            // 加载客户跟进列表
            if (msg.what == 223) {
                ListResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                // Only code 10000 counts as success; any other code shows the server message and
                // leaves the loading state.
                if (resultBean.getCode() == 10000) {
                    // 更新客户跟进数据列表
                    resultList.clear();
                    // Server field names are renamed to the log_* keys that the adapter reads, for
                    // example followupId becomes log_id, which a long press later reads as an int.
                    List<Map<String, Object>> listResult = resultBean.getResult();
                    for (Map<String, Object> map : listResult) {
                        Map<String, Object> log = new HashMap<>();
                        log.put("log_time", map.get("followupDatetime"));
                        log.put("log_content", map.get("followupContent"));
                        log.put("uname", map.get("uname"));
                        log.put("log_type", map.get("followupType"));
                        log.put("log_id", map.get("followupId"));
                        resultList.add(log);
                    }
                    // On a non-success code the else branch does not clear resultList, so
                    // setupRecyclerView shows the previously loaded rows again and only hides the
                    // loading view.
                    setupRecyclerView();
                } else {
                    setupRecyclerView();
                    Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
                // 删除跟进记录
            } else if (msg.what == 228) {
                // Reply to a delete request from deleteLogItem; on success the list is reloaded
                // from the server instead of removing the row locally.
                ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    // 删除跟进记录成功
                    Toasty.success(mCtx, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                    // 更新列表数据
                    loadData();
                } else {
                    Toasty.error(mCtx, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
                // 无法连接服务器！
            } else if (msg.what == 999) {
                // On a connection failure or timeout, setupRecyclerView redisplays whatever
                // resultList already holds, so the loading view does not stay up.
                setupRecyclerView();
                Toasty.error(mCtx, "连接失败！", Toast.LENGTH_LONG, true).show();
                // 连接服务器超时！
            } else if (msg.what == 998) {
                setupRecyclerView();
                Toasty.error(mCtx, "连接超时！", Toast.LENGTH_LONG, true).show();
            }

        }
    };

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }

    public CustomerLogFragment() {
    }

    /**
     * Use this factory so that the customer id survives fragment re-creation through the arguments
     * bundle.
     */
    public static CustomerLogFragment newInstance(int customerId) {
        CustomerLogFragment fragment = new CustomerLogFragment();
        Bundle args = new Bundle();
        args.putInt(CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments customerId stays 0, and that 0 is then sent as phoneId in list and
        // delete requests.
        if (getArguments() != null) {
            customerId = getArguments().getInt(CUSTOMER_ID);
        }
        // The view model is scoped to the host activity. The static adapter's context menu reads
        // it through its parent fragment, so it must be set before any row is bound.
        customerViewModel = new ViewModelProvider(getActivity()).get(CustomerViewModel.class);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_customer_log;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        layNoData = rootView.findViewById(R.id.layNoData);
        layLoading = rootView.findViewById(R.id.layLoading);
        recyclerView = rootView.findViewById(R.id.log_item_list);
        recyclerView.setItemViewCacheSize(20); //设置itemView缓存数目为20
        recyclerView.setDrawingCacheEnabled(true); //开启/检测RecycleView绘图缓存
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH); //设置RecycleView绘图缓存的渲染分辨率
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(mCtx, RecyclerView.VERTICAL, false));
        // Lets a long press on a row open a context menu; each row's ViewHolder supplies the menu
        // items.
        registerForContextMenu(recyclerView);

        tvRecordCount = rootView.findViewById(R.id.tvRecordCount);

        layAdd = rootView.findViewById(R.id.layAdd);
        btnAdd = rootView.findViewById(R.id.btnAdd);

        // 角色1、4、5以外的用户在到期或只读时隐藏新增入口
        if (UserData.getRoleType(mCtx) != 1
                && UserData.getRoleType(mCtx) != 4
                && UserData.getRoleType(mCtx) != 5) {
            // Only users outside roles 1, 4 and 5 can lose the add entry, and only when the
            // account has expired or the view model marks the customer read-only.
            if (UserData.getHasExpire(mCtx)
                    || customerViewModel.getIsReadOnly().getValue()) {
                layAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // The request runs asynchronously, so selectedItem is reset before the reply reaches
        // setupRecyclerView.
        loadData();
        selectedItem = 0;
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 防止多次点击
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(mCtx, CustomerLogEditActivity.class);
                    // The LogMode and CustomerId extras tell the edit screen to create a new entry
                    // for this customer; request code 406 is the code that onActivityResult
                    // checks.
                    intent.putExtra("LogMode", "NewLog");
                    intent.putExtra("CustomerId", customerId);
                    startActivityForResult(intent, 406);
                }
            }
        });
    }

    /**
     * Shows only the loading view before the request, then runs the Api call on a new thread; the
     * result comes back through the handler, which switches the visible view.
     */
    private void loadData() {
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                // 加载跟进数据列表
                HashMap<String, Object> params = new HashMap<>();
                params.put("phoneId", customerId);
                Api.getInstance().handleListCustomerFollowup(params, handler, mCtx);
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read but not cleared here, so every resume reloads the list for as long as
        // the view model holds true.
        boolean refresh = customerViewModel.getDataRefresh().getValue();
        if (refresh) {
            loadData();
        }
    }

    /**
     * Lets code holding this fragment force a reload without waiting for a resume.
     */
    public void refreshData() {
        loadData();
    }

    /**
     * 获取Activity返回值。
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        传递参数
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 获取返回值
        Bundle bundle = Common.getIntentExtras(data);
        // 客户跟进
        if (requestCode == 406 && bundle != null) {
            // Runs only for request 406 with non-null extras; a "Y" value reloads the list, marks
            // the host activity as changed and raises the shared refresh flag.
            String dataChanged = bundle.getString("DataChanged");
            // 数据有修改
            if (dataChanged.equals("Y")) {
                loadData();
                // 设置父窗口的修改标志位为true
                Common.setDataChangedFlag(Common.getActivityByContext(mCtx));
                customerViewModel.setDataRefresh(true);
            }
        }

    }

    /**
     * Chooses between the no-data view and the list and always hides the loading view, for example
     * three records give the label "共有 3 条记录".
     */
    private void setupRecyclerView() {

        String recordCountDesc;
        if (resultList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            recordCountDesc = MessageFormat.format("共有 {0} 条记录", 0);
        } else {
            // A new adapter is created on every non-empty refresh, so the id and content stored by
            // an earlier long press are discarded.
            adapter = new SimpleItemRecyclerViewAdapter(this, resultList, selectedItem);
            recyclerView.setAdapter(adapter);
            recordCountDesc = MessageFormat.format("共有 {0} 条记录", resultList.size());
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
        // 总记录数
        tvRecordCount.setText(recordCountDesc);
    }

    /**
     * Static nested adapter that keeps the parent fragment so it can reach a Context for role
     * checks and the fragment's view model for the context menu.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Fragment mParent;
        /**
         * Written by a row's long-press listener and read by onContextItemSelected; they hold the
         * most recently long-pressed row, not the row a menu was opened for in any other way.
         */
        private int selectLogId;
        private String selectLogContent;

        SimpleItemRecyclerViewAdapter(Fragment parent,
                                      List<Map<String, Object>> items,
                                      int position) {
            mValues = items;
            mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_log_list, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // log_time and log_content are cast to String, so the server must send them as
            // strings.
            holder.tvDate.setText("记录时间：" + (String) mValues.get(position).get("log_time"));
            holder.tvContent.setText((String) mValues.get(position).get("log_content"));
            // 角色1、4、5显示坐席名称
            if (UserData.getRoleType(mParent.getContext()) == 1
                    || UserData.getRoleType(mParent.getContext()) == 4
                    || UserData.getRoleType(mParent.getContext()) == 5) {
                holder.tvSeatName.setText("坐席：" + mValues.get(position).get("uname"));
                holder.tvSeatName.setVisibility(View.VISIBLE);
            } else {
                holder.tvSeatName.setVisibility(View.GONE);
            }
            // 沟通方式图标
            int logType = (Integer) mValues.get(position).get("log_type");
            // A log type outside 1 to 5 leaves the image view holding whatever icon it was last
            // given.
            switch (logType) {
                // 电话沟通
                case 1:
                    holder.ivLogType.setImageResource(R.mipmap.ic_note_phone);
                    break;
                // 短信跟进
                case 2:
                    holder.ivLogType.setImageResource(R.mipmap.ic_note_sms);
                    break;
                // 微信联系
                case 3:
                    holder.ivLogType.setImageResource(R.mipmap.ic_note_wechat);
                    break;
                // 面谈
                case 4:
                    holder.ivLogType.setImageResource(R.mipmap.ic_note_face);
                    break;
                // 其他
                case 5:
                    holder.ivLogType.setImageResource(R.mipmap.ic_note_other);
                    break;
            }

            // Tags the row view with its whole data map.
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // log_id is unboxed to int, so each record needs a numeric followupId.
                    int logId = (int) mValues.get(position).get("log_id");
                    setLogId(logId);
                    String logContent = (String) mValues.get(position).get("log_content");
                    setLogContent(logContent);
                    // Returning false leaves the long click unconsumed, so the context menu still
                    // opens after the id and content have been stored.
                    return false;
                }
            });
        }

        public int getLogId() {
            return selectLogId;
        }

        public void setLogId(int logId) {
            this.selectLogId = logId;
        }

        public String getLogContent() {
            return selectLogContent;
        }

        public void setLogContent(String logContent) {
            this.selectLogContent = logContent;
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Registers itself as each row's context-menu creator, so the menu is rebuilt for each
         * long press using the current permissions.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView tvDate;
            final TextView tvContent;
            final ImageView ivLogType;
            final TextView tvSeatName;

            ViewHolder(View view) {
                super(view);

                tvDate = view.findViewById(R.id.tvDate);
                tvContent = view.findViewById(R.id.tvContent);
                ivLogType = view.findViewById(R.id.ivLogType);
                tvSeatName = view.findViewById(R.id.tvSeatName);

                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Delete and copy are offered only when the role is not 1, the account has not
                // expired and the customer is not read-only; ids 10 and 11 match the cases in
                // onContextItemSelected.
                int roleType = UserData.getRoleType(mParent.getContext());
                if (roleType != 1
                        && !UserData.getHasExpire(mParent.getContext())
                        && !((CustomerLogFragment) mParent).customerViewModel.getIsReadOnly().getValue()) {
                    // Casting mParent means this adapter works only when its parent is a
                    // CustomerLogFragment.
                    menu.add(0, 10, 0, "删除此日志");
                    menu.add(0, 11, 0, "复制此日志");
                }
            }
        }

    }

    /**
     * Asks for confirmation first; the confirm button sends followupId and phoneId to the delete
     * call, whose reply arrives in the handler as code 228.
     */
    private void deleteLogItem(int logId) {
        MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
        builder.setMessage("请确认是否删除该日志？");
        builder.setPositiveButton("确认", (dialog, which) -> {
            // 删除跟进记录
            JSONObject json = new JSONObject();
            json.put("followupId", logId);
            json.put("phoneId", customerId);
            // Unlike loadData, this request is issued from the dialog callback without starting a
            // new thread.
            Api.getInstance().handleDeleteCustomerFollowup(json.toJSONString(), handler, mCtx);
        });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 复制日志内容到剪贴板
     *
     * @param content 日志内容
     */
    private void copyLogItem(String content) {
        // Any exception from the clipboard service is swallowed, so the user sees no success toast
        // and no error message.
        try {
            ClipboardManager cmb = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("进度内容", content);
            cmb.setPrimaryClip(clipData);
            Toasty.success(mCtx, "内容已复制！", Toast.LENGTH_SHORT, true).show();
        } catch (Exception ignored) {

        }
    }

    /**
     * 上下文菜单处理
     *
     * @param item 菜单项
     * @return 处理结果
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // 仅处理当前可见页面的菜单事件
        if (!getUserVisibleHint()) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            // 10：删除此条记录
            case 10:
                // Uses the id stored by the latest long press on the current adapter.
                int logId = adapter.getLogId();
                this.deleteLogItem(logId);
                break;
            // 复制此日志
            case 11:
                String logContent = adapter.getLogContent();
                this.copyLogItem(logContent);
                break;
            default:
        }
        // The super result is returned on every path, including after this fragment has handled
        // the item.
        return super.onContextItemSelected(item);
    }

}
