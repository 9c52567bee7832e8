/*
 * Shows up to 30 recent call-log entries for one number and sends the row the user taps back to
 * the activity that opened it: incoming calls from the last five days, or outgoing calls placed
 * around a given time. onCreate reads the number, the match string, the time and the direction
 * from the intent. It then loads at once if call-log and all-files storage access are both
 * granted; otherwise it goes through checkPermission, getPermission and, on refusal,
 * noPermissionExit. getData chooses getRecentCallInData or getRecentCallOutData, which clear and
 * refill the shared resultList from the CallLog provider, and setupRecyclerView hands that same
 * list to SimpleItemRecyclerViewAdapter. Each row is a string map with number, id, date, duration,
 * type, callStatus and sim keys, and a tap returns it with result code 408. The static
 * getRecentCallMap applies a similar outgoing-call filter without any UI and returns only the
 * first match.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SerializableMap;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chosen row is delivered through setResult followed by finish, so callers get it only when
 * they start this activity for a result.
 */
public class RecentCallActivity extends AppCompatActivity {

    private static final String TAG = "RecentCallActivity";

    /**
     * Intent extra keys read in onCreate. PHONE_NUMBER only feeds the incoming-mode title.
     * REAL_PHONE_NUMBER is the substring a logged number must contain, though outgoing mode 4
     * waives it. CALL_TIME is parsed by Common.getTimeMillisFromString and anchors the outgoing
     * search window.
     */
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String REAL_PHONE_NUMBER = "RealPhoneNumber";
    public static final String CALL_TIME = "CallTime";
    public static final String IS_CALL_IN = "IsCallIn";

    /**
     * Keys of the result bundle built in the adapter's click handler. RESULT_RECENT carries the
     * tapped row wrapped in a SerializableMap, and RESULT_IS_CALL_IN repeats the mode so the
     * caller can tell incoming from outgoing picks.
     */
    public static final String RESULT_IS_CALL_IN = "ResultIsCallIn";
    public static final String RESULT_RECENT = "ResultRecent";

    /**
     * These initial values are overwritten in onCreate by whatever getStringExtra returns, which
     * is null for an extra the caller did not put.
     */
    private String phoneNumber = "";
    private String realPhoneNumber = "";
    private String callTime = "";
    private boolean isCallIn = false;

    private RecyclerView recyclerView;
    private SimpleItemRecyclerViewAdapter adapter;
    private TextView tvTitle;
    private TextView tvListTip;
    private View layNoData;
    private View layLoading;
    private TextView tvRecordCount;
    private RefreshLayout mRefreshLayout;

    /**
     * One list reused for every load. The query methods clear and refill it, and the adapter keeps
     * a reference to this same instance rather than its own copy.
     */
    private List<HashMap<String, String>> resultList = new ArrayList<>();

    /**
     * Created only when getData is called with true. Later refreshes keep the old reference, and
     * getData dismisses it after each load once it has ever been created.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_call);

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra(PHONE_NUMBER);
        realPhoneNumber = intent.getStringExtra(REAL_PHONE_NUMBER);
        callTime = intent.getStringExtra(CALL_TIME);
        // getBooleanExtra falls back to false, so a caller that omits IS_CALL_IN gets the
        // outgoing-call mode.
        isCallIn = intent.getBooleanExtra(IS_CALL_IN, false);

        recyclerView = (RecyclerView) findViewById(R.id.recent_item_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvListTip = (TextView) findViewById(R.id.tvListTip);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        tvRecordCount = (TextView) findViewById(R.id.tvRecordCount);
        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));

        // Only incoming mode rewrites the title and the tip; outgoing mode keeps the texts set in
        // the layout.
        if (isCallIn) {
            tvTitle.setText(phoneNumber + "的最近来电记录");
            tvListTip.setText("点击您需要添加的来电记录");
        }

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Pull-to-refresh reruns the same query without the modal dialog, because the refresh
        // header already shows progress; setupRecyclerView ends the header animation through
        // finishRefresh.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getData(false);
            }
        });

        // Both grants are required. If either is missing, nothing loads until getPermission's
        // onGranted callback reports a full grant.
        if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)&&XXPermissions.isGranted(this, Permission.READ_CALL_LOG)) {
            getData(true);
        } else {
            checkPermission();
        }
    }

    /**
     * Builds a non-cancellable prompt that names only the missing permissions. For example, with
     * call-log access granted but storage access missing, only the storage label is added between
     * the fixed prefix and suffix. Confirming either sends the user to MyPermission or asks again
     * through getPermission; declining closes the activity.
     */
    private void checkPermission() {
        final StringBuilder denied = new StringBuilder();
        denied.append("请开启：");

        if (!XXPermissions.isGranted(this, Permission.READ_CALL_LOG)) {
            denied.append("通话记录权限 ");
        }
        if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            denied.append("存储访问权限 ");
        }
        denied.append("，以便APP可以加载来电记录！");

        MessageDialog.Builder build = new MessageDialog.Builder(this);
        build.setMessage(denied.toString());
        build.setCancelAble(false);
        build.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The "Record" value is written by getPermission's onDenied, and "Never" marks a
                // denial that XXPermissions reported as permanent. In that case the same message
                // goes to MyPermission, and this activity finishes straight after starting it
                // instead of requesting again.
                if (PermissionCheck.getValue(RecentCallActivity.this, "Record").equals("Never")) {
                    Intent intent = new Intent(RecentCallActivity.this, MyPermission.class);
                    intent.putExtra("Message", denied.toString());
                    startActivityForResult(intent, 702);
                    finish();
                } else {
                    getPermission();
                }
            }
        });
        build.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        build.create().show();
    }

    /**
     * Requests both permissions in a single XXPermissions call. A full grant starts loading with
     * the modal dialog. A denial stores whether it was permanent under "Record", which
     * checkPermission reads on the next visit, and ends in noPermissionExit.
     */
    private void getPermission() {
        XXPermissions.with(this)
                .permission(Permission.READ_CALL_LOG)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // all is false when only part of the request was granted; no load starts from this
                // branch then.
                if (all) {
                    getData(true);
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // The stored value decides the route checkPermission takes next time: "Never" goes
                // to MyPermission, anything else asks again.
                if (never) {
                    PermissionCheck.setValue(RecentCallActivity.this, "Record", "Never");
                } else {
                    PermissionCheck.setValue(RecentCallActivity.this, "Record", "False");
                }
                // Lists only the permissions in the denied list, so a partial refusal names just
                // the permission that was refused.
                StringBuilder builder = new StringBuilder("您未同意：");
                if (permissions.contains(Permission.READ_CALL_LOG))
                    builder.append("通话记录权限 ");
                if (permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE))
                    builder.append("存储访问权限 ");
                builder.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                noPermissionExit(builder.toString());
            }
        });
    }

    /**
     * Its only button closes the activity, and the dialog cannot be cancelled, so without the
     * permissions the screen ends here.
     */
    private void noPermissionExit(String message) {
        MessageDialog.Builder build = new MessageDialog.Builder(this);
        build.setMessage(message);
        build.setCancelAble(false);
        build.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        build.create().show();
    }

    /**
     * Runs the whole query on the calling thread before returning. The loading layout is shown and
     * the list and no-data views are hidden first; setupRecyclerView then switches to whichever
     * view fits the result. isOpenLoading is true for the first load, from onCreate or the
     * permission grant, and false for pull-to-refresh.
     */
    private void getData(boolean isOpenLoading) {
        if (isOpenLoading) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle("正在加载");
            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // The mode read from the intent fixes which query fills resultList; both leave their rows
        // in the same shared list.
        if (isCallIn) {
            getRecentCallInData();
        } else {
            getRecentCallOutData();
        }

        setupRecyclerView();
        // Null only while no modal load has been started in this activity instance.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Refills resultList with at most 30 incoming calls whose number contains realPhoneNumber and
     * whose date lies within five days of now. The two branches differ in how the SIM is read.
     * When CallUtil.SupportA is true, the "simid" column is mapped to a slot through the active
     * subscriptions; otherwise the "subscription_id" column is read as text. An exception ends the
     * method and keeps whatever rows had been added by then.
     */
    private void getRecentCallInData() {
        try {
            // Clearing first means an early return, such as a missing phone-state grant, leaves an
            // empty list and never the previous load's rows; setupRecyclerView then shows the
            // no-data view.
            resultList.clear();

            if (CallUtil.SupportA(this)) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                // Keys are active subscription ids and values are the zero-based SIM slot indexes,
                // so a call-log row's id can be turned into a slot.
                Map<Integer, Integer> subIdMap = new HashMap<>();
                for (SubscriptionInfo info : subscriptionInfoList) {
                    int subscriptionId = info.getSubscriptionId();
                    int simSlotIndex = info.getSimSlotIndex();
                    subIdMap.put(subscriptionId, simSlotIndex);
                }
                ContentResolver contentResolver = this.getContentResolver();
                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                Cursor cursor;

                // No selection is passed, so every call type is scanned, and the type filter is
                // applied row by row below.
                cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME + "", CallLog.Calls.NUMBER + "", CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION, "simid", CallLog.Calls.TYPE},
                        null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                Map<String, String> record = new HashMap<>();
                int count = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            // count grows only when a row is added, and this check comes before
                            // the filters. The scan therefore stops right after the 30th match,
                            // not after 30 scanned rows.
                            if (count >= 30)
                                break;
                            HashMap<String, String> item = new HashMap<>();
                            int subId = cursor.getInt(cursor.getColumnIndex("simid"));
                            String subIndex;
                            // SIM in slot 1 is reported as "2", everything else as "1"
                            int simIndex = subIdMap.containsKey(subId) ? subIdMap.get(subId) : -1;
                            if (1 == simIndex) {
                                subIndex = "2";
                            } else {
                                subIndex = "1";
                            }
                            String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                            int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                            if (callType != CallLog.Calls.INCOMING_TYPE) continue;
                            // Substring test: a realPhoneNumber of "5551234" accepts a logged
                            // "+15551234" as well as "5551234".
                            if (!number.contains(realPhoneNumber))
                                continue;
                            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                            java.util.Calendar ca = Calendar.getInstance();
                            // The cutoff is recomputed from the current time for each row. Opened
                            // at 10:00 on the 20th, calls logged before 10:00 on the 15th are
                            // skipped.
                            ca.add(Calendar.DATE, -5);
                            if (date < ca.getTimeInMillis())
                                continue;
                            // The date string uses the device's default time zone; the adapter
                            // later passes it to Common.getDateDistance.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dateString = df.format(new java.util.Date(date));
                            int durationSecond = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                            // A logged duration above zero gives "1", and zero gives "2". For
                            // example, a row with duration 0 is stored with callStatus "2".
                            String callStatus = durationSecond > 0 ? "1" : "2";
                            String typeString = "";
                            // Only incoming rows get this far in this method, so only the incoming
                            // label is ever set here; the other cases keep the labels identical to
                            // the other queries.
                            switch (callType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    typeString = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    typeString = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    typeString = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    typeString = "拒绝";
                                    break;
                            }
                            item.put("number", number);
                            item.put("id", id);
                            item.put("date", dateString);
                            item.put("duration", String.valueOf(durationSecond));
                            item.put("type", typeString);
                            item.put("callStatus", callStatus);
                            item.put("sim", subIndex);
                            resultList.add(item);
                            count += 1;
                        } catch (Exception e) {
                            cursor.close();
                            return;
                        }
                    }
                }
                cursor.close();
            } else {
                // Same filters as above, but the SIM comes from the "subscription_id" column as
                // text instead of going through the subscription map.
                ContentResolver contentResolver = this.getContentResolver();
                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME + "", CallLog.Calls.NUMBER + "", CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION, "subscription_id", CallLog.Calls.TYPE},
                        null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                Map<String, String> record = new HashMap<>();
                int count = 0;
                if (cursor != null) {
                    try {
                    while (cursor.moveToNext()) {
                        if (count >= 30)
                            break;
                        HashMap<String, String> item = new HashMap<>();
                        String subId = cursor.getString(cursor.getColumnIndex("subscription_id"));
                        // A null column gives "0", a stored id equal to "1" gives "2", and any
                        // other value gives "1". Here the raw subscription id is compared, not a
                        // slot index.
                        String subIndex = "0";
                        if (subId != null) {
                            if (subId.equals("1")) {
                                subIndex = "2";
                            } else {
                                subIndex = "1";
                            }
                        }
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        if (callType != CallLog.Calls.INCOMING_TYPE) continue;
                        if (!number.contains(realPhoneNumber))
                            continue;
                        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        java.util.Calendar ca = Calendar.getInstance();
                        ca.add(Calendar.DATE, -5);
                        if (date < ca.getTimeInMillis())
                            continue;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = df.format(new java.util.Date(date));
                        int durationSecond = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String callStatus = durationSecond > 0 ? "1" : "2";
                        String typeString = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                typeString = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                typeString = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                typeString = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                typeString = "拒绝";
                                break;
                        }
                        item.put("number", number);
                        item.put("id", id);
                        item.put("date", dateString);
                        item.put("duration", String.valueOf(durationSecond));
                        item.put("type", typeString);
                        item.put("callStatus", callStatus);
                        item.put("sim", subIndex);
                        resultList.add(item);
                        count += 1;
                    }
                    } finally {
                        cursor.close();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refills resultList with at most 30 outgoing calls placed around callTime.
     * UserData.getCallType sets the number rule: mode 4 accepts any outgoing number, and every
     * other mode requires the number to contain realPhoneNumber. The length of the time window
     * also depends on whether the number matched. SIM handling, the 30-row cap and exception
     * behaviour match getRecentCallInData.
     */
    private void getRecentCallOutData() {
        try {
            resultList.clear();
            // Read once per load; a change to this setting takes effect on the next refresh.
            int callOutMode = UserData.getCallType(this);

            if (CallUtil.SupportA(this)) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                Map<Integer, Integer> subIdMap = new HashMap<>();
                for (SubscriptionInfo info : subscriptionInfoList) {
                    int subscriptionId = info.getSubscriptionId();
                    int simSlotIndex = info.getSimSlotIndex();
                    subIdMap.put(subscriptionId, simSlotIndex);
                }

                ContentResolver contentResolver = this.getContentResolver();
                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                Cursor cursor;

                cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME + "", CallLog.Calls.NUMBER + "", CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION, "simid", CallLog.Calls.TYPE},
                        null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                Map<String, String> record = new HashMap<>();
                int count = 0;
                if (cursor != null) {
                    try {
                    while (cursor.moveToNext()) {
                        if (count >= 30)
                            break;
                        HashMap<String, String> item = new HashMap<>();
                        int subId = cursor.getInt(cursor.getColumnIndex("simid"));
                        String subIndex;
                        // A subscription id that is not active maps to -1 and is reported as "1",
                        // just like slot 0; only slot 1 gives "2".
                        int simIndex = subIdMap.containsKey(subId) ? subIdMap.get(subId) : -1;
                        if (1 == simIndex) {
                            subIndex = "2";
                        } else {
                            subIndex = "1";
                        }

                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        if (callType != CallLog.Calls.OUTGOING_TYPE) continue;
                        // With mode 4 the number test is skipped here, but the later window choice
                        // still checks the number.
                        if (!(callOutMode == 4 || number.contains(realPhoneNumber)))
                            continue;
                        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        // The window is 4 hours (14,400,000 ms) for any accepted call, and 30
                        // times that (432,000,000 ms, five days) when the number contains
                        // realPhoneNumber. diffTime is a long, so the multiplication cannot
                        // overflow int.
                        long diffTime = 1000 * 60 * 60 * 4;
                        if (number.contains(realPhoneNumber)) {
                            diffTime = diffTime * 30;
                        }
                        // With callTime parsed to T, the lower bound allows one minute before it:
                        // a call at T-30s is kept and one at T-90s is skipped. The upper test
                        // keeps a call exactly diffTime after T. So a matching number at T+3 days
                        // stays, while another number accepted by mode 4 at T+5h is dropped.
                        if (date < Common.getTimeMillisFromString(callTime) - 60000)
                            continue;
                        if ((date - Common.getTimeMillisFromString(callTime) > diffTime))
                            continue;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = df.format(new java.util.Date(date));
                        int durationSecond = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String callStatus = durationSecond > 0 ? "1" : "2";
                        String typeString = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                typeString = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                typeString = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                typeString = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                typeString = "拒绝";
                                break;
                        }
                        item.put("number", number);
                        item.put("id", id);
                        item.put("date", dateString);
                        item.put("duration", String.valueOf(durationSecond));
                        item.put("type", typeString);
                        item.put("callStatus", callStatus);
                        item.put("sim", subIndex);
                        resultList.add(item);
                        count += 1;
                    }
                    } finally {
                        cursor.close();
                    }
                }
                cursor.close();
            } else {
                // Fallback path reading "subscription_id" as text, with the same number rule and
                // time window as the branch above.
                ContentResolver contentResolver = this.getContentResolver();
                PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME + "", CallLog.Calls.NUMBER + "", CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION, "subscription_id", CallLog.Calls.TYPE},
                        null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                Map<String, String> record = new HashMap<>();
                int count = 0;
                if (cursor != null) {
                    try {
                    while (cursor.moveToNext()) {
                        if (count >= 30)
                            break;
                        HashMap<String, String> item = new HashMap<>();
                        String subId = cursor.getString(cursor.getColumnIndex("subscription_id"));
                        // Same mapping as the fallback branch of getRecentCallInData: null gives
                        // "0", "1" gives "2", and anything else gives "1".
                        String subIndex = "0";
                        if (subId != null) {
                            if (subId.equals("1")) {
                                subIndex = "2";
                            } else {
                                subIndex = "1";
                            }
                        }

                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        if (callType != CallLog.Calls.OUTGOING_TYPE) continue;
                        if (!(callOutMode == 4 || number.contains(realPhoneNumber)))
                            continue;
                        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        long diffTime = 1000 * 60 * 60 * 4;
                        if (number.contains(realPhoneNumber)) {
                            diffTime = diffTime * 30;
                        }
                        if (date < Common.getTimeMillisFromString(callTime) - 60000)
                            continue;
                        if ((date - Common.getTimeMillisFromString(callTime) > diffTime))
                            continue;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = df.format(new java.util.Date(date));
                        int durationSecond = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String callStatus = durationSecond > 0 ? "1" : "2";
                        String typeString = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                typeString = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                typeString = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                typeString = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                typeString = "拒绝";
                                break;
                        }
                        item.put("number", number);
                        item.put("id", id);
                        item.put("date", dateString);
                        item.put("duration", String.valueOf(durationSecond));
                        item.put("type", typeString);
                        item.put("callStatus", callStatus);
                        item.put("sim", subIndex);
                        resultList.add(item);
                        count += 1;
                    }
                    } finally {
                        cursor.close();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the single outgoing call that follows callTime, for callers without this screen. It
     * returns a map with the same keys as the list rows. The map is empty when no row passes the
     * filters. The result is null when READ_PHONE_STATE is missing on the SupportA path or when
     * any exception is thrown. Unlike getRecentCallOutData, the match string is the phoneNumber
     * argument, the window for other numbers is 3 hours, and the upper bound is exclusive.
     */
    public static Map<String, String> getRecentCallMap(Context context, String phoneNumber, String callTime) {
        try {
            if (CallUtil.SupportA(context)) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                Map<Integer, Integer> subIdMap = new HashMap<>();
                for (SubscriptionInfo info : subscriptionInfoList) {
                    int subscriptionId = info.getSubscriptionId();
                    int simSlotIndex = info.getSimSlotIndex();
                    subIdMap.put(subscriptionId, simSlotIndex);
                }

                int callOutMode = UserData.getCallType(context);

                ContentResolver contentResolver = context.getContentResolver();
                PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor;

                cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME + "", CallLog.Calls._ID, CallLog.Calls.NUMBER + "", CallLog.Calls.DATE, CallLog.Calls.DURATION, "simid", CallLog.Calls.TYPE},
                        CallLog.Calls.TYPE + " = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DEFAULT_SORT_ORDER);
                Map<String, String> record = new HashMap<>();
                if (cursor != null) {
                    try {
                    while (cursor.moveToNext()) {
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        if (callType != CallLog.Calls.OUTGOING_TYPE)
                            continue;
                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        // Mode 4 from UserData.getCallType accepts any number; other modes need
                        // phoneNumber to appear inside the logged number.
                        if (!(number.contains(phoneNumber) || callOutMode == 4))
                            continue;
                        int subId = cursor.getInt(cursor.getColumnIndex("simid"));
                        String subIndex;
                        int simIndex = subIdMap.containsKey(subId) ? subIdMap.get(subId) : -1;
                        if (1 == simIndex) {
                            subIndex = "2";
                        } else {
                            subIndex = "1";
                        }
                        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = df.format(new java.util.Date(date));
                        // 3 hours for any number, 5 days when the number matches
                        long diffTime = 1000 * 60 * 60 * 3;
                        if (number.contains(phoneNumber)) {
                            diffTime = 1000L * 60 * 60 * 24 * 5;
                        }
                        // With callTime parsed to T, a matching number placed at T+4 days is
                        // returned. A different number accepted by mode 4 at exactly T+3h is
                        // rejected, because the upper test is strict (10,800,000 ms is not less
                        // than 10,800,000).
                        if (date < Common.getTimeMillisFromString(callTime) - 60000)
                            continue;
                        if (!(date - Common.getTimeMillisFromString(callTime) < diffTime))
                            continue;
                        int durationSecond = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String callStatus = durationSecond > 0 ? "1" : "2";
                        String typeString = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                typeString = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                typeString = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                typeString = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                typeString = "拒绝";
                                break;
                        }
                        record.put("number", number);
                        record.put("id", id);
                        record.put("date", dateString);
                        record.put("duration", String.valueOf(durationSecond));
                        record.put("type", typeString);
                        record.put("callStatus", callStatus);
                        record.put("sim", subIndex);
                        // Only the first passing row is kept. CallLog's default order lists newest
                        // calls first, so this is the most recent call inside the window.
                        break;
                    }
                    } finally {
                        cursor.close();
                    }
                }
                cursor.close();
                // An empty map means no match, while null means the lookup could not run, so
                // callers must check both.
                return record;
            } else {
                // Same filters and first-match rule, reading the SIM from "subscription_id" as
                // text, with "0" when it is null.
                int callOutMode = UserData.getCallType(context);

                ContentResolver contentResolver = context.getContentResolver();
                PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME + "", CallLog.Calls._ID, CallLog.Calls.NUMBER + "", CallLog.Calls.DATE, CallLog.Calls.DURATION, "subscription_id", CallLog.Calls.TYPE},
                        CallLog.Calls.TYPE + " = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DEFAULT_SORT_ORDER);
                Map<String, String> record = new HashMap<>();
                if (cursor != null) {
                    try {
                    while (cursor.moveToNext()) {
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        if (callType != CallLog.Calls.OUTGOING_TYPE)
                            continue;
                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        if (!(number.contains(phoneNumber) || callOutMode == 4))
                            continue;
                        String subId = cursor.getString(cursor.getColumnIndex("subscription_id"));
                        String subIndex = "0";
                        if (subId != null) {
                            if (subId.equals("1")) {
                                subIndex = "2";
                            } else {
                                subIndex = "1";
                            }
                        }
                        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = df.format(new java.util.Date(date));
                        long diffTime = 1000 * 60 * 60 * 3;
                        if (number.contains(phoneNumber)) {
                            diffTime = 1000L * 60 * 60 * 24 * 5;
                        }
                        if (date < Common.getTimeMillisFromString(callTime) - 60000)
                            continue;
                        if (!(date - Common.getTimeMillisFromString(callTime) < diffTime))
                            continue;
                        int durationSecond = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String callStatus = durationSecond > 0 ? "1" : "2";
                        String typeString = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                typeString = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                typeString = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                typeString = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                typeString = "拒绝";
                                break;
                        }
                        record.put("number", number);
                        record.put("id", id);
                        record.put("date", dateString);
                        record.put("duration", String.valueOf(durationSecond));
                        record.put("type", typeString);
                        record.put("callStatus", callStatus);
                        record.put("sim", subIndex);
                        break;
                    }
                    } finally {
                        cursor.close();
                    }
                }
                cursor.close();
                return record;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Called after every load, including a failed or empty one, so the refresh header and loading
     * layout are always cleared. A new adapter is built for each non-empty result. The count shown
     * is resultList.size(), which the 30-row cap in both queries bounds.
     */
    private void setupRecyclerView() {
        mRefreshLayout.finishRefresh();
        String recordCountString = "";
        if (resultList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            recordCountString = MessageFormat.format("最近{0}条通话记录", 0);
        } else {
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            adapter = new SimpleItemRecyclerViewAdapter(this, resultList, isCallIn);
            recyclerView.setAdapter(adapter);
            recordCountString = MessageFormat.format("最近{0}条通话记录", resultList.size());
        }
        tvRecordCount.setText(recordCountString);
    }

    /**
     * Renders the shared list of row maps. The mode flag chooses the icon for every row and is
     * sent back with the result. The parent Activity is held so a tap can set the result and close
     * the screen.
     */
    public static class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private List<HashMap<String, String>> mValues;
        private Activity mParent;
        private boolean mIsCallIn;

        SimpleItemRecyclerViewAdapter(Activity parent,
                                      List<HashMap<String, String>> items, boolean isCallIn) {
            mValues = items;
            mParent = parent;
            mIsCallIn = isCallIn;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The icon follows the screen's mode, not each row's type field.
            if (mIsCallIn) {
                holder.ivCall.setImageResource(R.mipmap.ic_call_in);
            } else {
                holder.ivCall.setImageResource(R.mipmap.ic_call_out);
            }
            holder.tvPhoneNumber.setText(mValues.get(position).get("number").toString());

            String dateShow = mValues.get(position).get("date").toString();
            // Common.getDateDistance receives the "yyyy-MM-dd HH:mm:ss" string stored by the
            // queries and returns the text shown.
            dateShow = Common.getDateDistance(dateShow);
            holder.tvDate.setText(dateShow);

            // Durations are stored in seconds and converted to milliseconds for Common.timeFormat;
            // a stored "75" becomes 75,000.
            String callLength = mValues.get(position).get("duration").toString();
            int callLengthMillis = Common.parseInt(callLength) * 1000;
            holder.tvCallLength.setText("通话时长 " + Common.timeFormat(callLengthMillis));
            // The row map is attached as the view's tag, so code holding the view can reach its
            // data.
            holder.itemView.setTag(mValues.get(position));

            // The tapped map is wrapped in a SerializableMap so it can go into a Bundle. It is
            // returned with code 408 together with the mode flag, and the parent then finishes so
            // the caller receives it in onActivityResult.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SerializableMap map = new SerializableMap();
                    // position is the value captured when this holder was bound, so it selects the
                    // row shown at that time.
                    map.setMap(mValues.get(position));
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(RESULT_RECENT, map);
                    bundle.putBoolean(RESULT_IS_CALL_IN, mIsCallIn);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    mParent.setResult(408, intent);
                    mParent.finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the four child views once per inflated item, so each bind only sets their
         * contents.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhoneNumber;
            final TextView tvDate;
            final TextView tvCallLength;
            final ImageView ivCall;

            ViewHolder(View view) {
                super(view);
                tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
                tvDate = (TextView) view.findViewById(R.id.tvDate);
                tvCallLength = (TextView) view.findViewById(R.id.tvCallLength);
                ivCall = (ImageView) view.findViewById(R.id.ivCall);
            }
        }
    }
}
