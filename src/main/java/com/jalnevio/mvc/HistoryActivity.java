/*
 * Loads every call record for one number and shows them in a list. onCreate reads PhoneNumber and
 * PhoneId, sets up the RecyclerView with an adapter backed by dataList, and starts a worker thread
 * that asks Api for the history. On the 131 reply with code 10000, handler replaces dataList and
 * refreshes the adapter, the record count and the empty view. The adapter maps each record's
 * callStatus to one of Common's status styles and shows the call length only for connected calls.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史外呼：列出某个号码的全部通话记录（含其他任务、其他坐席的外呼）。
 * extras：PhoneNumber（号码），PhoneId（任务号码id）。
 */
public class HistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private View layNoData;
    private TextView tvRecordCount;
    /**
     * Shared by handler and the adapter. It is changed only in handler on the main thread, and
     * each change is followed by notifyDataSetChanged.
     */
    private final List<Map<String, Object>> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Is null when the extra is absent. The title then shows no number, and params carries the
        // null value.
        final String phoneNumber = getIntent().getStringExtra("PhoneNumber");
        // Is 0 when PhoneId is absent.
        final int phoneId = getIntent().getIntExtra("PhoneId", 0);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("历史外呼 " + (phoneNumber == null ? "" : phoneNumber));
        tvRecordCount = findViewById(R.id.tvRecordCount);
        layNoData = findViewById(R.id.layNoData);
        recyclerView = findViewById(R.id.history_item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Attached before the data arrives; getItemCount returns 0 until handler fills dataList.
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter());

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());

        new Thread() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("phoneId", phoneId);
                params.put("phoneNumber", phoneNumber);
                Api.getInstance().handleListHistoryTaskCall(params, handler, HistoryActivity.this);
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The list is cleared before adding, so the reply replaces the rows instead of
            // appending to them.
            if (msg.what == 131) {
                ListResultBean res = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (res.getCode() == 10000) {
                    dataList.clear();
                    dataList.addAll(res.getResult());
                    recyclerView.getAdapter().notifyDataSetChanged();
                    tvRecordCount.setText("共有 " + dataList.size() + " 条记录");
                    // Shows the no-data view only when the reply holds zero records.
                    layNoData.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    Toasty.error(HistoryActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                Toasty.error(HistoryActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(HistoryActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                Toasty.error(HistoryActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                finish();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Reads dataList directly by position and formats each record's time, seat name, status and
     * call length.
     */
    private class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Map<String, Object> item = dataList.get(position);
            // String.valueOf shows a missing callTime as the text "null", while a missing uname is
            // shown as empty.
            holder.tvDate.setText(String.valueOf(item.get("callTime")));
            Object uname = item.get("uname");
            holder.tvSeatName.setText(uname == null ? "" : uname.toString());
            // Values go through String.valueOf, so numeric and string fields parse the same way
            // before Common.parseInt.
            int callType = Common.parseInt(String.valueOf(item.get("callType")));
            int cardSequence = Common.parseInt(String.valueOf(item.get("cardSequence")));
            // Reset on every bind because recycled holders may still show a previous row's call
            // length; only status 2 makes it visible again.
            holder.tvRecordLength.setVisibility(View.GONE);
            // Status 2 uses the connected style and shows callLen in seconds, for example 通话 35 秒.
            // Statuses 3 to 6 and 8 pick other Common styles, and any other value, including 7,
            // falls to setStatusNone.
            switch (Common.parseInt(String.valueOf(item.get("callStatus")))) {
                case 2:
                    // Only the connected and unconnected styles take callType and cardSequence;
                    // the others depend on the status alone.
                    Common.setStatusConnected(HistoryActivity.this, holder.tvCallStatus, callType, cardSequence);
                    holder.tvRecordLength.setText("通话 " + item.get("callLen") + " 秒");
                    holder.tvRecordLength.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Common.setStatusUnConnected(HistoryActivity.this, holder.tvCallStatus, callType, cardSequence);
                    break;
                case 4:
                    Common.setStatusFail(HistoryActivity.this, holder.tvCallStatus);
                    break;
                case 5:
                    Common.setStatusRisk(HistoryActivity.this, holder.tvCallStatus);
                    break;
                case 6:
                    Common.setStatusBlack(HistoryActivity.this, holder.tvCallStatus);
                    break;
                case 8:
                    Common.setStatusSkip(HistoryActivity.this, holder.tvCallStatus);
                    break;
                default:
                    Common.setStatusNone(HistoryActivity.this, holder.tvCallStatus);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder and reused on every bind.
             */
            final TextView tvDate, tvSeatName, tvCallStatus, tvRecordLength;

            ViewHolder(View view) {
                super(view);
                tvDate = view.findViewById(R.id.tvDate);
                tvSeatName = view.findViewById(R.id.tvSeatName);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
                tvRecordLength = view.findViewById(R.id.tvRecordLength);
            }
        }
    }
}
