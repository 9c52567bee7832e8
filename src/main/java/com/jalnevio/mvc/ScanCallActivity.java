/*
 * Shows a list of phone numbers passed in through the launching Intent and lets the user dial each
 * one or hand it to Common.addWeChat. Tapping dial records the number in calledList, then sends it
 * to Api.handleDialingTaskPhone on a worker thread. The reply comes back to handlerCall, which
 * picks a call screen from the stored call type and starts it for a result. When that screen
 * returns with one of the request codes used there, onActivityResult redraws the list so the
 * called rows show their status.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanCallActivity extends AppCompatActivity {
    private static final String TAG = "ScanCallActivity";
    /**
     * Intent extra key under which callers put the String array of numbers; onCreate reads it and
     * initData iterates it.
     */
    public static final String PHONE_LIST = "PhoneNumberList";

    private String[] phoneList;

    private RecyclerView recyclerView;
    private TextView tvListTitle;
    private View layNoData;
    private View layLoading;
    private SimpleItemRecyclerViewAdapter adapter;

    /**
     * One map per non-blank input number, in input order; the adapter reads the "phoneNumber" key
     * of each map.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Numbers the user has started to dial. It is filled on the worker thread in makeCall and read
     * in onBindViewHolder to mark rows. The match is by string, so duplicate numbers in the list
     * are all marked once any of them is dialed.
     */
    private List<String> calledList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_call);
        Intent intent = getIntent();
        // Read before initView and initData, because initData walks this array to build the rows.
        phoneList = intent.getStringArrayExtra(ScanCallActivity.PHONE_LIST);
        initView();
        initEvent();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("逐个拨打扫描结果");
        recyclerView = findViewById(R.id.call_item_list);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        tvListTitle = findViewById(R.id.tvListTitle);
        // Vertical list that is not reversed.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Clears both lists, so calling this again rebuilds the rows from phoneList and forgets
     * earlier dial marks.
     */
    private void initData() {
        dataList.clear();
        calledList.clear();
        for (String phoneNumber : phoneList) {
            // Blank or whitespace-only entries are dropped. For example, {"123", "  ", ""} yields
            // one row, and the title then reports 1.
            if (phoneNumber.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> phoneMap = new HashMap<>();
            phoneMap.put("phoneNumber", phoneNumber);
            phoneMap.put("haCalled", false);
            phoneMap.put("callTime", "");
            dataList.add(phoneMap);
        }
        // With no usable numbers no adapter is created, the empty view is shown and the title has
        // no count.
        if (dataList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            tvListTitle.setText("本次扫码识别号码清单：");
        } else {
            adapter = new SimpleItemRecyclerViewAdapter(this, dataList);
            recyclerView.setAdapter(adapter);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            tvListTitle.setText("本次扫码识别号码清单：" + dataList.size() + " 个号码");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These are exactly the request codes handlerCall passes to startActivityForResult, one
        // per call screen. Any result from a call screen redraws every row, so numbers added to
        // calledList show their status. resultCode and data are not inspected.
        if (requestCode == 301 || requestCode == 303 || requestCode == 304 ||
                requestCode == 305 || requestCode == 306 || requestCode == 705 ||
                requestCode == 706
        ) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each row map to a ViewHolder and starts the dial request from the row's call button.
     * It shares calledList with the enclosing activity.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Used as the Context for launching call screens, showing toasts and reading the stored
         * call type, and as the target of startActivityForResult, so results arrive in the
         * enclosing onActivityResult.
         */
        private final Activity mParent;
        private final List<Map<String, Object>> mValues;

        SimpleItemRecyclerViewAdapter(Activity parent,
                                      List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_scan_call_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvPhoneNumber.setText(mValues.get(position).get("phoneNumber").toString());
            // Status is recomputed on every bind, so a recycled holder never keeps an earlier
            // row's mark.
            if (calledList.contains(mValues.get(position).get("phoneNumber").toString())) {
                holder.tvStatus.setText("已拨");
            } else {
                holder.tvStatus.setText("");
            }
            holder.itemView.setTag(mValues.get(position));
            holder.tvCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Common.isNotFastDoubleClick gates the tap, so a quick second tap does not
                    // send a second dial request.
                    if (Common.isNotFastDoubleClick()) {
                        String phoneNumber = mValues.get(position).get("phoneNumber").toString();
                        makeCall(phoneNumber);
                    }
                }
            });
            holder.tvWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        String phoneNumber = mValues.get(position).get("phoneNumber").toString();
                        Common.addWeChat(mParent, phoneNumber);
                    }
                }
            });
        }

        /**
         * The network call runs on a new thread, off the UI thread. The number is added to
         * calledList before the request is sent, so it counts as dialed even when the server later
         * rejects it.
         */
        private void makeCall(final String p) {
            new Thread() {
                @Override
                public void run() {
                    calledList.add(p);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phoneNumber", p);
                    Api.getInstance().handleDialingTaskPhone(jsonObject.toJSONString(), handlerCall, mParent);
                }
            }.start();
        }

        /**
         * Created with the no-argument Handler constructor while the adapter is built during
         * onCreate, so it is bound to the main thread's Looper. That is why the worker thread's
         * reply can start activities and show toasts from here.
         */
        private final Handler handlerCall = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // Only what == 601 is handled, and other message codes are ignored. The reply is
                // read from the Bundle's "result" string and parsed into ResultBean.
                if (msg.what == 601) {
                    ResultBean resultBean = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                    // Code 10000 leads to a call screen, and any other code shows the server's
                    // message as an error toast.
                    if (resultBean.getCode() == 10000) {
                        // The stored call type selects the screen and request code: 1 gives
                        // SipCallActivity/301, 3 or 7 gives CBCallActivity/304, 6 gives
                        // CBTCallActivity/306, 5 gives AXBCallActivity/305, 8, 11, 13 or 14 gives
                        // CBDCallActivity/706, 9 gives AXBDCallActivity/705, and any other value
                        // gives SimCallActivity/303.
                        if (UserData.getCallType(mParent) == 1) {
                            Intent intent = new Intent(mParent, SipCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            // The number sent on is the one in the server reply, not the tapped
                            // string. phoneId and taskClass are cast to Integer and unboxed, so
                            // the reply must hold non-null integer values for both keys.
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            // Every branch passes the same extras: RecordMode "SINGLE", FromTask
                            // false and CallWay 3. Only the target class and request code differ.
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 301);

                        } else if (UserData.getCallType(mParent) == 3 ||
                                UserData.getCallType(mParent) == 7) {
                            Intent intent = new Intent(mParent, CBCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 304);

                        } else if (UserData.getCallType(mParent) == 6) {
                            Intent intent = new Intent(mParent, CBTCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 306);

                        } else if (UserData.getCallType(mParent) == 5) {
                            Intent intent = new Intent(mParent, AXBCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 305);

                        } else if (UserData.getCallType(mParent) == 8 ||
                                UserData.getCallType(mParent) == 11 ||
                                UserData.getCallType(mParent) == 13 ||
                                UserData.getCallType(mParent) == 14
                        ) {
                            Intent intent = new Intent(mParent, CBDCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 706);

                        } else if (UserData.getCallType(mParent) == 9) {
                            Intent intent = new Intent(mParent, AXBDCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 705);

                        } else {
                            Intent intent = new Intent(mParent, SimCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", (String) resultBean.getResult().get("phoneNumber"));
                            intent.putExtra("PhoneId", ((Integer) resultBean.getResult().get("phoneId")).intValue());
                            intent.putExtra("TaskClass", ((Integer) resultBean.getResult().get("taskClass")).intValue());
                            intent.putExtra("FromTask", false);
                            intent.putExtra("CallWay", 3);
                            mParent.startActivityForResult(intent, 303);
                        }
                    } else {
                        Toasty.error(mParent, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        };

        @Override
        public int getItemCount() {
            // The count comes from the shared dataList, so changes to that list only show up after
            // a notify call.
            return mValues.size();
        }

        /**
         * Holds the four views of item_scan_call_list, looked up once when the holder is created
         * and reused when the row is bound again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhoneNumber;
            final TextView tvStatus;
            final TextView tvCall;
            final TextView tvWeChat;

            ViewHolder(View view) {
                super(view);
                tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber);
                tvStatus = view.findViewById(R.id.tvStatus);
                tvCall = view.findViewById(R.id.tvCall);
                tvWeChat = view.findViewById(R.id.tvWeChat);
            }
        }
    }
}
