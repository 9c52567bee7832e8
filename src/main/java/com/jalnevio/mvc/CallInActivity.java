/*
 * Lists incoming calls from the last fifteen days of the device call log that are not yet saved
 * locally, and lets the user save one as a call record and upload it. onCreate either loads at
 * once or goes through checkPermission and getPermission first, and both paths end in getData.
 * getData reads the log through getRecentCallInData into phoneCallList, filters it into
 * resultList, and setupRecyclerView binds a fresh adapter to it. Tapping a row's add button stores
 * that row in the activity fields lastMap, lastAddPhoneId and lastCName, which saveCallData and
 * the adapter's handler then read. A number with phoneId 0 is first sent to
 * handleDialingTaskPhone; a successful message 601 supplies the phoneId and calls saveCallData,
 * and a successful message 624 reloads the list.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SerializableMap;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 来电记录列表
 */
public class CallInActivity extends AppCompatActivity {
    private static final String TAG = "CallInActivity";
    /**
     * Raw incoming calls read from the call log and rebuilt on each load. Each map has the keys
     * number, id, date, duration, type, callStatus and sim.
     */
    private List<HashMap<String, String>> phoneCallList = new ArrayList<>();
    /**
     * Rows shown in the list: the entries of phoneCallList not yet saved by MyCallsService, each
     * with an added phoneId key. The adapter holds this same list object, so clearing it in
     * getData also changes the adapter's data.
     */
    private List<HashMap<String, String>> resultList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    /**
     * Local id, a random UUID, of the call inserted by the latest saveCallData. The handler marks
     * it as uploaded, and a failed update deletes it.
     */
    private String lastAddCallId = "";
    /**
     * Only ever holds an empty string in this class. It is reset on each add click and written as
     * the call's name.
     */
    private String lastCName = "";
    /**
     * phoneId of the row being added. It comes from the row, or from the reply in handler case 601
     * when the row had 0; 0 means no local phone record was found for the number.
     */
    private int lastAddPhoneId = 0;
    private LoadingDialog progressDialog;
    /**
     * Copy of the row whose add button was tapped last; saveCallData reads every call field from
     * it.
     */
    private SerializableMap lastMap = new SerializableMap();
    private TextView tvTitle;
    private TextView tvInfo;
    private View layNoData;
    private View layLoading;
    private TextView tvRecordCount;
    private RefreshLayout mRefreshLayout;
    /**
     * Read once in onCreate from the "CallConfig" preferences. When true, saveCallData asks
     * getSoundFile for a recording path.
     */
    private boolean soundOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_in);

        // Mode 0 is Context.MODE_PRIVATE, and a missing key gives false.
        SharedPreferences mSp = getSharedPreferences("CallConfig", 0);
        soundOpen = mSp.getBoolean("soundOpen",false);

        recyclerView = findViewById(R.id.call_item_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        tvTitle = findViewById(R.id.tvTitle);
        tvInfo = findViewById(R.id.tvInfo);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);

        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));

        tvTitle.setText("添加客户来电记录");
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Pull-to-refresh reloads without the blocking dialog; setupRecyclerView stops the refresh
        // animation when loading ends.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getData(false);
            }
        });

        // Loading needs both storage management and call-log access. If either is missing, the
        // user is asked first and the list loads only after the grant.
        if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)
                && XXPermissions.isGranted(this, Permission.READ_CALL_LOG)) {
            getData(true);
        } else {
            checkPermission();
        }

        // This hint only reports whether the floating call window permission is on; it does not
        // change what gets loaded.
        if (XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW)) {
            tvInfo.setText("您已开启“通话悬浮窗”，当您拨打过的号码有来电时，会自动添加记录到系统中。\n（您未拨打过的号码有来电时，APP不会处理）");
        } else {
            tvInfo.setText("建议您在“外呼设置”里开启“通话悬浮窗”。\n当您拨打过的号码有来电时，会自动添加记录到系统中。\n（您未拨打过的号码有来电时，APP不会处理）");
        }

    }

    /**
     * Builds a prompt that names only the missing permissions; for example, if only call-log
     * access is missing, only that one is named. Choosing the negative button finishes the
     * activity, so the screen never stays open without data.
     */
    private void checkPermission() {
        StringBuilder nPermission = new StringBuilder();
        nPermission.append("请开启：");
        if (!XXPermissions.isGranted(this, Permission.READ_CALL_LOG))
            nPermission.append("通话记录权限 ");
        if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE))
            nPermission.append("存储访问权限 ");

        nPermission.append("，以便APP可以加载来电记录！");

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(nPermission.toString());
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A stored "Never" means an earlier request was denied permanently, so the system
                // prompt would not appear again. In that case the user is sent to MyPermission
                // with the same text and this screen closes; any other stored value leads to a new
                // request.
                if (PermissionCheck.getValue(CallInActivity.this,"Record").equals("Never")) {
                    Intent intent = new Intent(CallInActivity.this, MyPermission.class);
                    intent.putExtra("Message", nPermission.toString());
                    startActivityForResult(intent, 702);
                    finish();
                }else{
                    getPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Requests both permissions in one call. A denial stores "Never" or "False" under the "Record"
     * key, which checkPermission reads next time, then lists the refused permissions in a dialog
     * that closes the screen.
     */
    private void getPermission() {
        XXPermissions.with(this)
                .permission(Permission.READ_CALL_LOG)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Loading starts only when every requested permission was granted; a
                        // partial grant does not load here.
                        if (all) {
                            getData(true);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        //never 有永不再提示选项
                        if (never) {
                            PermissionCheck.setValue(CallInActivity.this,"Record","Never");
                        } else {
                            PermissionCheck.setValue(CallInActivity.this,"Record","False");
                        }
                        StringBuilder nPermission = new StringBuilder();
                        nPermission.append("您未同意：");
                        if (permissions.contains(Permission.READ_CALL_LOG))
                            nPermission.append("通话记录权限 ");
                        if (permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE))
                            nPermission.append("存储访问权限 ");
                        nPermission.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");

                        noPermissionExit(nPermission.toString());
                    }
                });
    }


    /**
     * Shows info in a dialog that cannot be cancelled; its only button finishes the activity.
     */
    private void noPermissionExit(String info) {

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(info);
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();

    }

    /**
     * flag true shows a loading dialog that cannot be cancelled, used on first load and after an
     * upload. false is used by pull-to-refresh, which has its own indicator. The call log is read
     * synchronously on the calling thread, before the rows are filtered.
     */
    private void getData(boolean flag) {

        if (flag) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();//通过create()方法，把这些参数组合起来
            progressDialog.setCancelable(false);//设置是否可以通过点击Back键取消
            progressDialog.show();//显示对话框
        }
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // Fills phoneCallList. If phone-state permission is missing or an exception occurs, the
        // list can stay empty or partly filled, and an empty list ends in the no-data view.
        getRecentCallInData();

        // resultList is cleared in place because the current adapter holds this same list.
        resultList.clear();
        MyCallsService myService = new MyCallsService(CallInActivity.this);
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < phoneCallList.size(); i++) {
            // Rows whose call-log id is already saved are skipped, so a call that was added drops
            // out of the list on the next load.
            if (!myService.hasAdd(phoneCallList.get(i).get("id").toString())) {
                // Looks up the local phone record for this number under the current user. A result
                // of 0 marks the row as a new number: its flag is hidden and its add goes through
                // the server first.
                int pId = myService.getPhoneIdByNumber(phoneCallList.get(i).get("number").toString(), UserData.getUserId(this));
                map = new HashMap<String, String>();
                map.put("number", phoneCallList.get(i).get("number"));
                map.put("id", phoneCallList.get(i).get("id"));
                map.put("date", phoneCallList.get(i).get("date"));
                map.put("duration", phoneCallList.get(i).get("duration"));
                map.put("type", phoneCallList.get(i).get("type"));
                map.put("callStatus", phoneCallList.get(i).get("callStatus"));
                map.put("sim", phoneCallList.get(i).get("sim"));
                map.put("phoneId", String.valueOf(pId));
                resultList.add(map);
            }
        }
        setupRecyclerView();

        // progressDialog keeps the last dialog made with flag true, so a refresh dismisses that
        // one again if it exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads incoming calls newer than a cutoff into phoneCallList, newest first, and stores every
     * value as a string.
     */
    private void getRecentCallInData() {
        try {
            phoneCallList.clear();
            Cursor cursor = null;
            // The cutoff is one second after midnight, fifteen days back. For example, a run at
            // any time on the 20th keeps only calls after 00:00:01 local time on the 5th.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -15);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            // CallUtil.SupportA selects how the SIM is identified: the "simid" column mapped
            // through active subscriptions in this branch, or the "subscription_id" column in the
            // other.
            if (CallUtil.SupportA(this)) {
                // 获取双卡通话记录
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Maps subscription id to SIM slot index, so a row's simid can be turned into a
                // slot.
                Map<Integer, Integer> map = new HashMap<>();
                SubscriptionManager manager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfo = manager.getActiveSubscriptionInfoList();
                for (SubscriptionInfo sub : subscriptionInfo) {
                    int subscriptionId = sub.getSubscriptionId();
                    int simId = sub.getSimSlotIndex();
                    map.put(subscriptionId, simId);
                }

                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                // Selects only calls of the incoming type dated after the cutoff, sorted by date
                // descending.
                cursor = this.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls._ID,
                                CallLog.Calls.DATE, CallLog.Calls.DURATION, "simid", CallLog.Calls.TYPE},
                        CallLog.Calls.TYPE + " = ?  and " + CallLog.Calls.DATE + " > ? "
                        , new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE), String.valueOf(calendar.getTimeInMillis())}
                        , CallLog.Calls.DATE + " DESC");

                HashMap<String, String> callRecord = new HashMap<String, String>();
                if (cursor == null) return;
                while (cursor.moveToNext()) {
                    callRecord = new HashMap<String, String>();
                    int simId = cursor.getInt(cursor.getColumnIndex("simid"));
                    // Stays -1 when simid does not match an active subscription.
                    int i = -1;
                    if (map.containsKey(simId)) {
                        i = map.get(simId);
                    }
                    // Slot index 1 is the second card and gives "2"; slot 0 and unmatched
                    // subscriptions both give "1".
                    String dual = "1";
                    if (1 == i) { //第二张卡.
                        dual = "2";
                    }

                    String iD = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                    String callNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    // The date is stored as "yyyy-MM-dd HH:mm:ss". The adapter displays it through
                    // Common.getDateDistance, and the same string is uploaded as callTime.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
                    String callTime = sdf.format(new Date(callDate));
                    int callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    // "1" when the call lasted more than zero seconds, otherwise "2"; for example,
                    // a call with duration 0 gives "2".
                    String callStatus = "2";
                    if (callDuration > 0) {
                        callStatus = "1";
                    }
                    String phoneType = "";
                    // Only the incoming label is reached here, because the query selects rows of
                    // the incoming type alone.
                    switch (callType) {
                        case CallLog.Calls.INCOMING_TYPE:
                            phoneType = "呼入";  //来电
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            phoneType = "未接";
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            phoneType = "呼出"; //去电
                            break;
                        case CallLog.Calls.REJECTED_TYPE:
                            phoneType = "拒绝";
                            break;
                        default:
                            break;
                    }
                    callRecord.put("number", callNumber);
                    callRecord.put("id", iD);
                    callRecord.put("date", callTime);
                    callRecord.put("duration", String.valueOf(callDuration));
                    callRecord.put("type", phoneType);
                    callRecord.put("callStatus", callStatus);
                    callRecord.put("sim", dual);
                    //增加到列表
                    phoneCallList.add(callRecord);
                }
                cursor.close();
            } else { //非双卡
                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                cursor = this.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls._ID,
                                CallLog.Calls.DATE, CallLog.Calls.DURATION, "subscription_id", CallLog.Calls.TYPE},
                        CallLog.Calls.TYPE + " = ?  and " + CallLog.Calls.DATE + " > ? "
                        , new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE), String.valueOf(calendar.getTimeInMillis())}
                        , CallLog.Calls.DATE + " DESC");

                HashMap<String, String> callRecord = new HashMap<String, String>();
                if (cursor == null) return;
                while (cursor.moveToNext()) {
                    callRecord = new HashMap<String, String>();
                    // "0" when the row has no subscription_id. The string "1" gives "2", and any
                    // other value gives "1".
                    String dual = "0";
                    String subId = cursor.getString(cursor.getColumnIndex("subscription_id"));
                    if (subId != null) {
                        dual = subId.equals("1") ? "2" : "1";
                    }

                    String iD = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                    String callNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
                    String callTime = sdf.format(new Date(callDate));
                    int callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    String callStatus = "2";
                    if (callDuration > 0) {
                        callStatus = "1";
                    }
                    String phoneType = "";
                    switch (callType) {
                        case CallLog.Calls.INCOMING_TYPE:
                            phoneType = "呼入";
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            phoneType = "未接";
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            phoneType = "呼出";
                            break;
                        case CallLog.Calls.REJECTED_TYPE:
                            phoneType = "拒绝";
                            break;
                        default:
                            break;
                    }
                    callRecord.put("number", callNumber);
                    callRecord.put("id", iD);
                    callRecord.put("date", callTime);
                    callRecord.put("duration", String.valueOf(callDuration));
                    callRecord.put("type", phoneType);
                    callRecord.put("callStatus", callStatus);
                    callRecord.put("sim", dual);
                    //增加到列表
                    phoneCallList.add(callRecord);
                }
                cursor.close();

            }
        } catch (Exception ex) {

        }
    }


    //数据列表显示
    private void setupRecyclerView() {
        // Runs on every load, including an empty one, so a pull-to-refresh indicator always stops.
        mRefreshLayout.finishRefresh();
        String recordInfo = "";
        if (resultList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            recordInfo = MessageFormat.format("共{0}条记录", 0);
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            // Each load creates a new adapter, each with its own MyCallsService, submit dialog and
            // handler.
            adapter = new SimpleItemRecyclerViewAdapter(CallInActivity.this, resultList);
            recyclerView.setAdapter(adapter);
            // For example, three rows give the text 共3条记录.
            recordInfo = MessageFormat.format("共{0}条记录", resultList.size());
        }
        tvRecordCount.setText(recordInfo);

    }


    /**
     * Binds resultList rows and runs the add flow. As an inner class, it writes the activity's
     * lastMap, lastAddPhoneId and lastCName and calls the activity's getData and getSoundFile.
     */
    private class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private List<HashMap<String, String>> mValues;
        private Activity mParent;
        private MyCallsService myCallsService;
        /**
         * Shown while a request is out; the handler dismisses it on every message.
         */
        private LoadingDialog progressDialog;

        SimpleItemRecyclerViewAdapter(Activity parent,
                                      List<HashMap<String, String>> values) {
            this.mValues = values;
            mParent = parent;
            myCallsService = new MyCallsService(mParent);

            LoadingDialog.Builder builder = new LoadingDialog.Builder(mParent);
            builder.setTitle("正在提交...");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);//设置是否可以通过点击Back键取消
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_call_in_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,  final int position) {

            holder.tvPhoneNumber.setText((mValues.get(position).get("number")).toString());
            holder.tvDate.setText(Common.getDateDistance(mValues.get(position).get("date").toString()));

            // The call log gives duration in seconds, which is multiplied by 1000 before
            // Common.timeFormat; for example, "65" becomes 65000.
            int times = Common.parseInt(mValues.get(position).get("duration").toString()) * 1000;
            holder.tvCallLength.setText("通话时长 " + Common.timeFormat(times));

            // The flag shows only for numbers that already have a local phone record.
            if (mValues.get(position).get("phoneId").toString().equals("0")) {
                holder.tvCallFlag.setVisibility(View.INVISIBLE);
            } else {
                holder.tvCallFlag.setVisibility(View.VISIBLE);
            }
            holder.itemView.setTag(mValues.get(position));

            holder.tvAddCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap replaces lastMap with the tapped row and resets the name, so
                    // saveCallData and the handler act on the most recent tap.
                    lastMap = new SerializableMap();
                    lastMap.setMap(mValues.get(position));
                    lastAddPhoneId = Integer.parseInt(lastMap.getMap().get("phoneId"));
                    lastCName = "";

                    String phoneNumber = lastMap.getMap().get("number");

                    // phoneId 0 means the number has no local record. After confirmation, only the
                    // number is sent to the server, and the reply goes to this adapter's handler.
                    if (lastAddPhoneId == 0) {//新号码
                        MessageDialog.Builder builder = new MessageDialog.Builder(mParent);
                        builder.setMessage("“" + phoneNumber + "” 尚未拨打过，系统将记录来电到“快拨”中，是否继续？");
                        builder.setShowClose(true);
                        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.show();
                                JSONObject json = new JSONObject();
                                json.put("phoneNumber", phoneNumber);
                                Api.getInstance().handleDialingTaskPhone(json.toJSONString(), handler, mParent);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        MessageDialog.Builder builder = new MessageDialog.Builder(mParent);
                        builder.setMessage("是否在 “" + phoneNumber + "” 之下添加来电记录？");
                        builder.setShowClose(true);
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A known number is saved straight away with the row's phoneId.
                                saveCallData();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }


                }
            });

        }

        /**
         * 保存通话记录
         */
        private void saveCallData() {
            // Does nothing if this call-log id is already saved, so a second tap or a repeated
            // reply adds no duplicate.
            if (!myCallsService.hasAdd(lastMap.getMap().get("id").toString())) {
                progressDialog.show();
                String phoneNumber = lastMap.getMap().get("number");
                String recordFile = "";
                // With soundOpen false, the recording path stays empty.
                if (soundOpen)
                    recordFile = getSoundFile(phoneNumber, lastMap.getMap().get("date"));

                // Writes in two steps. addCall inserts a row keyed by a new UUID, then updateCall
                // fills in end time, length, status, recording and call-log id. If updateCall
                // fails, the row is deleted again by the same UUID.
                lastAddCallId = UUID.randomUUID().toString();
                MyCallsObj obj = new MyCallsObj();
                obj.setCallId(lastAddCallId);
                obj.setPhoneId(lastAddPhoneId);
                obj.setPhoneNumber(phoneNumber);
                obj.setUserId(UserData.getUserId(mParent));
                obj.setCallWay(0);
                obj.setTransferPhoneNumber("");
                obj.setCName(lastCName);
                myCallsService.addCall(obj);

                obj.setCallEnd(lastMap.getMap().get("date"));
                // An empty duration or status stores 0; otherwise the string is parsed as an int.
                obj.setCallLen(lastMap.getMap().get("duration").equals("") ? 0 : Integer.parseInt(lastMap.getMap().get("duration")));
                obj.setCallStatus(lastMap.getMap().get("callStatus").equals("") ? 0 : Integer.parseInt(lastMap.getMap().get("callStatus")));
                obj.setRecordPath(recordFile);
                // Recording size is the file length when the path exists, otherwise 0.
                File mFile = new File(recordFile);
                if (mFile.exists())
                    obj.setRecordSize(mFile.length());
                else
                    obj.setRecordSize(0L);

                obj.setSysCallId(Common.parseInt(lastMap.getMap().get("id")));
                obj.setCallSim(-1);

                boolean rs = myCallsService.updateCall(obj);
                if (rs) {
                    JSONObject paramJson = new JSONObject();
                    paramJson.put("phoneId", lastAddPhoneId);
                    paramJson.put("callLen", lastMap.getMap().get("duration").equals("") ? 0 : Integer.parseInt(lastMap.getMap().get("duration")));
                    paramJson.put("callTime", lastMap.getMap().get("date"));
                    // The uploaded status is the stored status plus one: "1" becomes 2, "2"
                    // becomes 3, and an empty value becomes 1.
                    paramJson.put("callStatus", lastMap.getMap().get("callStatus").equals("") ? 1 : Integer.parseInt(lastMap.getMap().get("callStatus")) + 1);
                    paramJson.put("cardSequence", -1);
                    paramJson.put("transferPhoneNumber", "");
                    paramJson.put("callType", 2); //2-来电
                    paramJson.put("filepath", recordFile);
                    paramJson.put("callWay", 21);

                    // Runs only after the local update succeeded; the outcome arrives through this
                    // adapter's handler, which dismisses the submit dialog.
                    Api.getInstance().handleUploadDialResultDirect(paramJson.toJSONString(), handler, mParent);
                } else {
                    // Removes the row inserted by addCall, so a failed save leaves no partial
                    // record and the call stays in the list.
                    myCallsService.delete(lastAddCallId);
                    progressDialog.dismiss();
                    Toasty.error(CallInActivity.this, "保存失败！", Toast.LENGTH_LONG, true).show();
                }
            }
        }

        /**
         * Handler() binds to the looper of the thread that builds the adapter; setupRecyclerView
         * runs on the UI thread, so messages are handled there. Each message first dismisses the
         * submit dialog. 999 and 998 show connection errors; 624 and 601 parse a ResultBean from
         * the "result" string and treat code 10000 as success.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {

                }
                Bundle data = msg.getData();
                switch (msg.what) {
                    case 999:
                        Toasty.error(CallInActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                        break;
                    case 998:
                        Toasty.error(CallInActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                        break;
                    case 624:
                        ResultBean result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                        if (result.getCode() == 10000) {
                            // Reloads first, so the saved call leaves the list, then marks the
                            // local row lastAddCallId as uploaded. An error while marking is
                            // ignored.
                            getData(true);
                            try {
                                myCallsService.setUpload(lastAddCallId, "Y");
                            } catch (Exception ex) {
                            }

                            // Offers to open RecordDetailActivity for lastAddPhoneId, where a
                            // recording can be added to the record.
                            MessageDialog.Builder builder = new MessageDialog.Builder(CallInActivity.this);
                            builder.setMessage("通话记录添加成功，是否打开该记录？\n\n若需要添加录音，请打开记录后操作");
                            builder.setShowClose(true);
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(mParent, RecordDetailActivity.class);
                                    intent.putExtra("PhoneId", lastAddPhoneId);
                                    intent.putExtra("RecordMode", "SINGLE");
                                    intent.putExtra("FromTask", false);
                                    intent.putExtra("IsSameTAGS", false);
                                    mParent.startActivity(intent);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            Toasty.error(CallInActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
                        }
                        break;
                    case 601:
                        ResultBean result1 = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                        if (result1.getCode() == 10000) {
                            // The reply's phoneId replaces 0, so saveCallData links the call to
                            // that phone record. The cast expects an Integer under "phoneId" in
                            // the result map.
                            lastAddPhoneId = (Integer) result1.getResult().get("phoneId");
                            saveCallData();
                        } else {
                            Toasty.error(CallInActivity.this, result1.getMessage(), Toast.LENGTH_LONG, true).show();
                        }
                        break;
                }
            }
        };

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the row's views once for each inflated item, so binding does not repeat the
         * lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhoneNumber;
            final TextView tvDate;
            final TextView tvCallLength;
            final TextView tvCallFlag;
            final View tvAddCall;

            ViewHolder(View view) {
                super(view);
                tvPhoneNumber = view.findViewById(R.id.tvPhoneNumber);
                tvDate = view.findViewById(R.id.tvDate);
                tvCallLength = view.findViewById(R.id.tvCallLength);
                tvCallFlag = view.findViewById(R.id.tvCallFlag);
                tvAddCall = view.findViewById(R.id.tvAddCall);
            }
        }
    }

    /**
     * Returns an empty path. With soundOpen on, saveCallData still stores and uploads an empty
     * path, and the recording size is 0 because an empty path names no existing file.
     */
    private String getSoundFile(String phoneNumber, String dateTime) {
        return "";
    }
  }
