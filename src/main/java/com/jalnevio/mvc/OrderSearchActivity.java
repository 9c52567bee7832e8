/*
 * Looks up call records for a phone number that the user types in, and lists them. The search
 * button and pull-to-refresh both call searchData, which sends the request from a background
 * thread and hands Api the handler field. The handler receives the reply on the main thread and
 * branches on msg.what. Every message code it handles dismisses the loading dialog, if one exists,
 * and ends the refresh animation. A successful reply reaches setupRecyclerView, which switches
 * between the empty view and the list, sets the count label and installs a fresh
 * SimpleItemRecyclerViewAdapter over the returned record maps.
 */
package com.jalnevio.mvc;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderSearchActivity extends AppCompatActivity {

    /**
     * Created only by button searches (isFirst true). A pull-to-refresh search leaves the last
     * dialog in place, which is why every dismiss is guarded by a null check.
     */
    private LoadingDialog progressDialog;
    private RefreshLayout mRefreshLayout;
    private EditText etSearch;

    /**
     * Shows the number of records from the latest successful search.
     */
    private TextView tvRecordCount;

    /**
     * Right-hand header slot, made visible here as a help button with an animated icon.
     */
    private View layRight;
    private ImageView ivRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_search);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tool_order_search);

        tvRecordCount = findViewById(R.id.tvRecordCount);

        mRefreshLayout = findViewById(R.id.refreshLayout);

        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);

        // The rotate animation runs on the help icon from the moment the screen opens.
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotateAnimation);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opens the help page in WebActivity under request code 103.
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderSearchActivity.this, WebActivity.class);//跳转到新的界面
                intent.putExtra("Url", "https://m.vendor.example/h-nd-60.html");
                intent.putExtra("Title", "什么是“防撞单查询”？");
                startActivityForResult(intent, 103);
            }
        });

        etSearch = findViewById(R.id.etSearch);

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Common.isNotFastDoubleClick filters rapid repeat taps, so one tap sends at most
                // one request.
                if (Common.isNotFastDoubleClick()) {
                    // Input containing only spaces counts as empty. Any other text is sent exactly
                    // as typed, spaces included.
                    if (etSearch.getText().toString().trim().isEmpty()) {
                        Toasty.info(OrderSearchActivity.this, "请输入完整的电话号码！", Toast.LENGTH_SHORT, true).show();
                    }
                    else {
                        // A button search passes true so that a blocking loading dialog is shown.
                        searchData(true);
                    }
                }
            }
        });

        //刷新
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            // With an empty field there is nothing to query, so the refresh animation is stopped
            // at once. Otherwise the search runs without the dialog, because the refresh header
            // already shows progress.
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                //查询数据
                if (etSearch.getText().toString().trim().isEmpty()) {
                    mRefreshLayout.finishRefresh();
                }
                else {
                    searchData(false);
                }
            }
        });
    }

    //查询数据
    private void searchData(boolean isFirst) {
        //弹框
        if (isFirst) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(OrderSearchActivity.this);
            builder.setTitle("正在查询");

            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // The text is read on the main thread before the worker starts, because views must only be
        // touched from the UI thread. It is final so the anonymous Thread can capture it.
        final String phoneNumber = etSearch.getText().toString();
        new Thread() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();

                map.put("phoneNumber", phoneNumber);

                // Api does the network call on this worker thread and reports back through the
                // handler as a Message carrying the JSON string under "result".
                Api.getInstance().handleListClashPhone(map, handler, OrderSearchActivity.this);
            }
        }.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds it. As a field
     * initialiser that is the activity's main thread, so handleMessage may update views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 107 carries the record query reply, parsed into ListResultBean. The code 10000 marks
            // success, and any other code shows the server's message as an error toast.
            if (msg.what == 107) {      //查询外呼记录
                Bundle data = msg.getData();
                String val = data.getString("result");
                ListResultBean result = JSONObject.parseObject(val, ListResultBean.class);
                if (result.getCode() == 10000) {
                    List<Map<String, Object>> orderList = result.getResult();
                    // The layout manager is set again on every successful reply, before the
                    // adapter is replaced.
                    RecyclerView recyclerView = findViewById(R.id.orders_item_list);
                    recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(OrderSearchActivity.this, RecyclerView.VERTICAL, false));
                    setupRecyclerView(recyclerView, orderList); //显示外呼详情
                }
                else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    mRefreshLayout.finishRefresh();

                    //错误提示
                    Toasty.error(OrderSearchActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
            else if (msg.what == 999) {     //连接失败
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                mRefreshLayout.finishRefresh();

                Toasty.error(OrderSearchActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            }
            else if (msg.what == 998) {     //连接超时
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                mRefreshLayout.finishRefresh();

                Toasty.error(OrderSearchActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
            else if (msg.what == 997) {     //需要重新登录
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                mRefreshLayout.finishRefresh();

                Toasty.error(OrderSearchActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();

                OrderSearchActivity.this.finish();
                Intent intent = new Intent(); //启动到登录界面
                intent.setClass(getApplicationContext(), com.jalnevio.mvc.LoginActivity.class);
                //在新任务中启动，并清空原有任务栈中的所有Activity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Only the success path reaches this method, so it also does the cleanup that the error
     * branches do inline: dismissing the dialog and stopping the refresh.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, List<Map<String, Object>> orderList) {
        View layNoData = findViewById(R.id.layNoData);
        String matchStr = getResources().getString(R.string.record_count);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        mRefreshLayout.finishRefresh();

        String tvRecordLab;

        if (orderList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            // With no records, the list is hidden and the label's pattern is formatted with
            // argument 0.
            tvRecordLab = MessageFormat.format(matchStr, 0);
        }
        else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this, orderList));

            // The list size is passed through Common.covertToCash before MessageFormat substitutes
            // it into the record_count pattern.
            tvRecordLab = MessageFormat.format(matchStr, Common.covertToCash(orderList.size()));
        }

        tvRecordCount.setText(tvRecordLab); //设置数量
    }

    /**
     * Static nested adapter, so it holds no hidden reference to the outer activity. It keeps the
     * activity explicitly because the Common status stylers need it.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final Activity mParentActivity;
        private final List<Map<String, Object>> mValues;

        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> orders) {
            mValues = orders;
            mParentActivity = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_orders_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A non-empty customer name is wrapped in full-width parentheses, so "abc" becomes
            // "（abc）". An empty name stays empty.
            String cname = (String) mValues.get(position).get("cname");
            if (cname.isEmpty()) {
                cname = "";
            } else {
                cname = "（" + cname + "）";
            }

            // phoneNumber, taskName, uname and callTime are read with toString(), so each row map
            // is expected to contain all four keys.
            final String phoneNumber = mValues.get(position).get("phoneNumber").toString();

            holder.tvPhone.setText(phoneNumber);
            holder.tvName.setText(cname);
            holder.tvTaskName.setText("任务名称：" + mValues.get(position).get("taskName").toString());
            holder.tvSeatName.setText("坐席：" + mValues.get(position).get("uname").toString());
            holder.tvDate.setText("外呼时间：" + mValues.get(position).get("callTime").toString());

            // callStatus is unboxed to an int. Codes 1 to 8 each select one Common styler for the
            // status label, and no other value is handled.
            int statusValue = (int) mValues.get(position).get("callStatus");

            switch (statusValue) {
                case 1: //新增
                    Common.setStatusNew(this.mParentActivity, holder.tvCallStatus);
                    break;
                case 2: //已接通
                    Common.setStatusConnected(this.mParentActivity, holder.tvCallStatus, 0, 0);
                    break;
                case 3: //未接通
                    Common.setStatusUnConnected(this.mParentActivity, holder.tvCallStatus, 0, 0);
                    break;
                case 4: //失败
                    Common.setStatusFail(this.mParentActivity, holder.tvCallStatus);
                    break;
                case 5: //风险
                    Common.setStatusRisk(this.mParentActivity, holder.tvCallStatus);
                    break;
                case 6: //黑名单
                    Common.setStatusBlack(this.mParentActivity, holder.tvCallStatus);
                    break;
                case 7: //无标签
                    Common.setStatusNone(this.mParentActivity, holder.tvCallStatus);
                    break;
                case 8: //跳过
                    Common.setStatusSkip(this.mParentActivity, holder.tvCallStatus);
                    break;
            }

            // The whole record map is stored on the row view as its tag.
            holder.itemView.setTag(mValues.get(position));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the six row TextViews once per inflated row, so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhone;
            final TextView tvName;
            final TextView tvDate;
            final TextView tvTaskName;
            final TextView tvSeatName;
            final TextView tvCallStatus;

            ViewHolder(View view) {
                super(view);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvName = view.findViewById(R.id.tvName);
                tvDate = view.findViewById(R.id.tvDate);
                tvTaskName = view.findViewById(R.id.tvTaskName);
                tvSeatName = view.findViewById(R.id.tvSeatName);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
            }
        }
    }
}
