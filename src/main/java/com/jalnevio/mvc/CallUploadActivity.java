/*
 * Lists locally stored call records that still need to reach the server, lets the user repair them
 * from the phone's call log, and uploads them one at a time. Storage permission is checked first.
 * loadData then queries the records on a worker thread, and setupRecyclerView fills resultList,
 * the parallel phoneIdList, the counters and the buttons on the UI thread. repairAll works through
 * records needing repair on a worker thread and then reloads. uploadAll sends records one by one,
 * with each next request started from the Handler reply to the previous one; the steps share
 * uploadIndex, uploadCallId and progressDialog, and the list reloads once every row has been
 * passed. The CallUploading flag is Y while the screen is open and N once it finishes.
 */
package com.jalnevio.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.DataCommon;
import com.jalnevio.mvc.data.DatabaseConstant;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SoundFile;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ShareUtils;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallUploadActivity extends AppCompatActivity {
    private static final String TAG = "CallUploadActivity";

    private RefreshLayout mRefreshLayout;
    /**
     * Rows from MyCallsService.queryAllNeedUpload. The adapter holds this same list object, so it
     * is only refilled in place (clear then addAll) on the UI thread. Later code casts row values
     * directly, so call_status and call_has_upload must be String, phone_id and call_sim Integer,
     * and call_get an int.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    /**
     * Phone ids in the same order as resultList, rebuilt by every setupRecyclerView, so a row's
     * adapter position also indexes its phone id when the detail screen is opened.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView tvRecordCount,btnUpload,btnRepair,btnSound;
    private View layLoading, layNoData,ivShare,layRight;
    private ImageView ivRight;

    /**
     * One dialog field reused by loading, repair and upload; each of those replaces it, and
     * whichever step finishes dismisses the current one.
     */
    private LoadingDialog progressDialog;

    private MyCallsService myCallsService;

    /**
     * Position in resultList of the record being uploaded; the Handler advances it after each
     * successful reply.
     */
    private int uploadIndex;
    /**
     * call_id of the last record sent, which the Handler marks as uploaded when the server reports
     * success.
     */
    private String uploadCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_upload);

        // Marks the upload screen as open; onPause sets it back to N when the activity is
        // finishing.
        CallUtil.setValue(this, "CallUploading", "Y");
        initView();
        initEvent();
        // Only on this already-granted path are the local database checked and the share icon
        // shown; a grant obtained later through loadLocalData only loads the data.
        if(XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")){
            DataCommon.checkDatabase(this);
            loadData();
            ivShare.setVisibility(View.VISIBLE);
        }else{
            perCheckGrant();
        }
    }
    //权限检测和授权
    private void perCheckGrant() {
        MessageDialog.Builder mdlog = new MessageDialog.Builder(this);
        mdlog.setMessage("请开启手机存储访问授权，以便我们可以加载通话数据。");
        mdlog.setCancelAble(false);
        mdlog.setPositiveButton("去授权", (dialogInterface, i) -> {
            // PermissionCheck holds the outcome of the last request. The value Never, stored after
            // a permanent denial, opens MyPermission with request code 702; any other value
            // requests the permission again through loadLocalData.
            if(PermissionCheck.getValue(this,"Storage").equals("Never")) {
                Intent intent = new Intent(CallUploadActivity.this, MyPermission.class);
                intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以加载通话数据！");
                startActivityForResult(intent, 702);
            }
            else loadLocalData();
        });
        mdlog.setNegativeButton("不用了", (dialogInterface, i) -> dialogInterface.dismiss());
        mdlog.create().show();
    }
    //申请存储权限后加载本地数据
    private void loadLocalData() {
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Data loads only when every requested permission was granted; a partial
                        // grant leaves the screen as it is.
                        if (all) {
                            loadData();
                        }
                    }
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never is true after a permanent denial; storing Never makes the next
                        // grant dialog route to MyPermission instead of asking again.
                        if (never) { PermissionCheck.setValue(CallUploadActivity.this, "Storage", "Never"); }
                        else PermissionCheck.setValue(CallUploadActivity.this, "Storage", "False");
                        noPermissionExit();
                    }
                });
    }
    //拒绝权限提示
    private void noPermissionExit() {
        MessageDialog.Builder mdlog = new MessageDialog.Builder(this);
        mdlog.setMessage("您未同意存储访问权限，无法加载通话数据。\n您可以在 个人中心\\授权管理 中重新开启授权");
        mdlog.setCancelAble(false);
        mdlog.setPositiveButton("关闭", (dialogInterface, i) -> dialogInterface.dismiss());
        mdlog.create().show();
    }

    private void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.upload_title);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        recyclerView = findViewById(R.id.call_item_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(CallUploadActivity.this, RecyclerView.VERTICAL, false));
        mRefreshLayout = findViewById(R.id.refreshLayout);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        btnUpload = findViewById(R.id.btnUpload);
        btnSound = findViewById(R.id.btnSound);
        btnRepair = findViewById(R.id.btnRepair);
        ivShare = findViewById(R.id.ivShare);
        layRight = findViewById(R.id.layRight);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(rotateAnimation);
        if(UserData.getShowHelp(this)){
            layRight.setVisibility(View.VISIBLE);
            findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
        }

        // btnSound is shown only when recording is on and automatic recording upload is on; with
        // the defaults (false, true) it stays hidden.
        SharedPreferences share = getSharedPreferences("CallConfig", MODE_PRIVATE);
        boolean soundOpen = share.getBoolean("soundOpen",false);
        boolean soundAutoUpload = share.getBoolean("soundAutoUpload",true);
        if(soundOpen && soundAutoUpload) btnSound.setVisibility(View.VISIBLE);
        else btnSound.setVisibility(View.GONE);
        // Both start hidden: setupRecyclerView shows the repair button when a record can be fixed,
        // and onCreate shows the share icon when storage permission is already held.
        btnRepair.setVisibility(View.GONE);
        ivShare.setVisibility(View.GONE);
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
            public void onClick(View v) {
                // Guards against a quick second tap opening the tip screen twice.
                if(Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallUploadActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_call_upload);
                    startActivity(intent);
                }
            }
        });
        //刷新
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadData();
            }
        });
        //修复
        btnRepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repairAll();
            }
        });
        //上传
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadAll();
            }
        });
        //录音程序
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CallUploadActivity.this, SoundManageActivity.class);
                startActivity(intent);
            }
        });
        //分享数据缓存文件
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on each tap from DatabaseConstant.DATABASE_PATH plus data_file and passed
                // unchanged to ShareUtils.shareAudioWechat if the user confirms.
                File cacheFile = new File(DatabaseConstant.DATABASE_PATH+"data_file");
                MessageDialog.Builder mdlg = new MessageDialog.Builder(CallUploadActivity.this);
                mdlg.setMessage("是否发送本地缓存文件？");
                mdlg.setPositiveButton("发送微信", (dialog, which) -> {
                    ShareUtils.shareAudioWechat(CallUploadActivity.this,cacheFile);
                });
                mdlg.setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
                mdlg.create().show();
            }
        });
    }

    //加载数据
    private void loadData() {
        //进度条
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(this);
        loadingBuilder.setTitle("正在加载");
        progressDialog = loadingBuilder.create();
        // Cancelable, unlike the repair and upload dialogs, so the user can close it while the
        // query runs.
        progressDialog.setCancelable(true);
        progressDialog.show();
        // A fresh service on each load. Repair, upload and setupRecyclerView all use the instance
        // the latest load created, so loadData must have run before any of them.
        myCallsService = new MyCallsService(CallUploadActivity.this);
        // The query runs off the UI thread into a separate list. resultList and the list views are
        // only touched afterwards, on the UI thread.
        new Thread (() -> {
            List<Map<String, Object>> tmpList = new ArrayList<>();
            myCallsService.queryAllNeedUpload(tmpList);
            runOnUiThread(() -> {
                resultList.clear();
                resultList.addAll(tmpList);
                setupRecyclerView();
            });
        }).start();
    }

    private void setupRecyclerView() {
        // Runs on the UI thread after the query, so getTodayNeed is also called there rather than
        // on the worker thread.
        int todayCount = myCallsService.getTodayNeed();
        //进度条
        if (progressDialog != null) { progressDialog.dismiss(); }
        mRefreshLayout.finishRefresh();
        // Cleared before refilling so it stays aligned index by index with resultList.
        phoneIdList.clear();
        if (resultList.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            String msg = MessageFormat.format("共{0}条记录，其中今天{1}条", 0, 0, 0);
            tvRecordCount.setText(msg);
            btnUpload.setEnabled(false);
            btnRepair.setVisibility(View.GONE);
        } else {
            boolean canUpload = false;
            int canMakeup = 0;
            int tmpGet;
            // Worked example: rows with call_status 1, 6 (call_get 1) and 6 (call_get 3) give
            // canUpload true and canMakeup 1, so upload is enabled and the repair button shows.
            // Status 6 rows with call_get of 3 or more no longer count as repairable, which
            // matches the adapter's auto-repair-failed label for call_get above 2.
            for (int i = 0; i < resultList.size(); i++) {
                phoneIdList.add((Integer) resultList.get(i).get("phone_id"));
                HashMap<String, Object> callMap = (HashMap<String, Object>) resultList.get(i);
                if(!callMap.get("call_status").equals("6")){
                    canUpload = true;
                }else{
                    tmpGet = ((int) callMap.get("call_get") );
                    if(tmpGet < 3){
                        canMakeup++;
                    }
                }
            }
            // Upload stays disabled when every row has status 6, since uploadCallIndex skips those
            // rows.
            btnUpload.setEnabled(canUpload);
            layNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            // A new adapter on each load, holding resultList itself rather than a copy.
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(this, resultList));
            if(canMakeup > 0) {
                String msg = MessageFormat.format("共{0}条，其中今天{1}条。({2}条要修复后才能上传)",
                        Common.covertToCash(resultList.size()),
                        todayCount, canMakeup);
                tvRecordCount.setText(msg);
                btnRepair.setVisibility(View.VISIBLE);
            }else{
                String msg = MessageFormat.format("共{0}条记录，其中今天{1}条", Common.covertToCash(resultList.size()), todayCount);
                tvRecordCount.setText(msg);
                btnRepair.setVisibility(View.GONE);
            }

            // Shown on every load that finds repairable records, including the reload that follows
            // a repair or upload run.
            if(canMakeup > 0) {
                Common.ShowMessage(CallUploadActivity.this,
                        "请确保通话记录读取权限开启后，再使用批量修复功能" +
                                "\n\n" +
                                "通话记录修复后，才可以同步上传");
            }
        }
    }

    /**
     * The dialog cannot be cancelled; repairIndex dismisses it and reloads on the UI thread once
     * it runs out of records.
     */
    private void repairAll() {
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(this);
        loadingBuilder.setTitle("正在修复通话记录...");
        progressDialog = loadingBuilder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(this::repairIndex).start();
    }


    /**
     * Runs on the worker thread started by repairAll and calls itself once per record, so all
     * repairs happen on that one thread. Each pass takes the record returned by
     * getLastNeedRepairCallObj, refreshes it from the system call log, adds one to call_get and
     * saves it. The recursion stops only when the service returns null or a record with an empty
     * call id, and then the UI thread dismisses the dialog and reloads.
     */
    private void repairIndex() {
        SharedPreferences share = getSharedPreferences("CallConfig", MODE_PRIVATE);
        String soundStorage = share.getString("soundStorage","");
        String soundEnd = share.getString("soundEnd","");
        boolean soundOpen = share.getBoolean("soundOpen",false);

        MyCallsObj callObj = myCallsService.getLastNeedRepairCallObj();
        if(callObj == null) myCallsService.getLastNeedRepairCallObj();
        if(callObj != null) {
            if(!callObj.getCallId().isEmpty()){
                String callBegin = callObj.getCallBegin();
                // Looks up the system call-log entry by phone number and call begin time. A null
                // result changes no fields, an empty map only clears the CallUtil Status value,
                // and a filled map copies end time, duration, status, call-log id, SIM and
                // recording into the record.
                HashMap<String, String> resObj = (HashMap<String, String>) RecentCallActivity.getRecentCallMap(
                        CallUploadActivity.this, callObj.getPhoneNumber(), callBegin);
                if (resObj != null) {
                    if (resObj.isEmpty()) {
                        CallUtil.setValue(CallUploadActivity.this, "Status", "");
                    } else {
                        String filePath = "";
                        // A recording is searched for only when recording is on and the call-log
                        // status is 1. Otherwise filePath stays empty, the File check below finds
                        // nothing and the size is stored as 0.
                        if (soundOpen && resObj.get("callStatus").equals("1")) {
                            filePath = SoundFile.getLastCallRecordFile(soundStorage, soundEnd, resObj.get("date"), resObj.get("number"));
                        }
                        callObj.setCallEnd(resObj.get("date"));
                        // Empty strings become 0 instead of being parsed; for example, duration ""
                        // gives a call length of 0 and "37" gives 37.
                        callObj.setCallLen(resObj.get("duration").equals("") ? 0 : Integer.parseInt(resObj.get("duration")));
                        callObj.setCallStatus(resObj.get("callStatus").equals("") ? 0 : Integer.parseInt(resObj.get("callStatus")));
                        callObj.setRecordPath(filePath);
                        File recordFile = new File(filePath);
                        if(recordFile.exists()){
                            long fileSize = recordFile.length();
                            callObj.setRecordSize(fileSize);
                        }else{
                            callObj.setRecordSize(0L);
                        }
                        callObj.setSysCallId(Common.parseInt(resObj.get("id")));
                        callObj.setCallSim(Common.parseInt(resObj.get("sim")));
                    }
                }
                // call_get goes up on every pass whatever the lookup found. A record that never
                // matches therefore reaches 3 after three attempts, and setupRecyclerView then
                // stops counting it as repairable.
                callObj.setCallGet(callObj.getCallGet() + 1);
                myCallsService.updateCall(callObj);
                repairIndex();
            }else{
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    loadData();
                });
            }
        }else{
            runOnUiThread(() -> {
                progressDialog.dismiss();
                loadData();
            });
        }
    }

    private void uploadAll(){
        // With an empty list nothing happens and no dialog is shown.
        if(resultList.size() > 0){
            LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(this);
            loadingBuilder.setTitle("正在同步通话记录...");
            progressDialog = loadingBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Each run starts again from the first row of the current list.
            uploadIndex = 0;
            uploadCallIndex();
        }
    }
    /**
     * Sends the record at uploadIndex and returns; the next call comes from the Handler once the
     * server answers with success. Status 6 rows are skipped at once by recursion, one call per
     * skipped row. Reaching the end dismisses the dialog and reloads the list.
     */
    private void uploadCallIndex(){
        if (uploadIndex < resultList.size()) {
            HashMap<String, Object> resObj = (HashMap<String, Object>) resultList.get(uploadIndex);
            if(!resObj.get("call_status").equals("6")){//6表示未修复成功
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("taskId", resObj.get("s_task_id"));
                jsonObject.put("phoneId", resObj.get("phone_id"));
                jsonObject.put("callId", resObj.get("s_call_id"));
                // The status sent is the local value plus one; for example, a local 1 is sent as
                // 2.
                jsonObject.put("callStatus", Integer.parseInt(resObj.get("call_status").toString()) + 1);
                jsonObject.put("callLen", resObj.get("call_len"));
                jsonObject.put("callTime", resObj.get("call_end"));
                jsonObject.put("callType", resObj.get("call_type"));
                jsonObject.put("cardSequence", resObj.get("call_sim"));
                jsonObject.put("filepath", resObj.get("record_path"));
                jsonObject.put("transferPhoneNumber", resObj.get("transfer_phone_number"));
                // The reply is delivered to handler, which uses uploadCallId set on the next line
                // to mark this record.
                Api.getInstance().handleUploadDialResult(jsonObject.toJSONString(), handler, CallUploadActivity.this);
                uploadCallId = resObj.get("call_id").toString();
            }else{
                uploadIndex++;
                uploadCallIndex();
            }
        } else {
            progressDialog.dismiss();
            loadData();
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the activity, the main thread, and every branch runs there. Codes 999 and 998 end an
     * upload run with a connection-failed or timeout toast. Code 604 carries the server's JSON in
     * the result entry of the bundle.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what == 999){
                if (progressDialog!= null) { progressDialog.dismiss(); }
                Toasty.error(CallUploadActivity.this, "连接失败！", Toast.LENGTH_LONG,true).show();
            }
            else if(msg.what == 998){
                if (progressDialog!= null) { progressDialog.dismiss(); }
                Toasty.error(CallUploadActivity.this, "连接超时！", Toast.LENGTH_LONG,true).show();
            }
            else if(msg.what == 604){
                Bundle data = msg.getData();
                String value = data.getString("result");
                ResultBean rs1 = JSONObject.parseObject(value,ResultBean.class);
                // Only code 10000 marks the record uploaded and moves on to the next. Any other
                // code just closes the dialog, so the later rows stay unsent and the list is not
                // reloaded.
                if(rs1.getCode() == 10000) {
                    myCallsService.setUpload(uploadCallId, "Y");
                    uploadIndex++;
                    uploadCallIndex();
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared only when the activity is really finishing, not on every pause such as opening
        // the detail or tip screen.
        if(isFinishing()) CallUtil.setValue(CallUploadActivity.this, "CallUploading", "N");
        super.onPause();
    }

    @Override//权限修改返回
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds rows of the list it is given, which is the activity's own resultList. Clicks also use
     * the enclosing activity's phoneIdList.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        private final Activity mParentActivity;
        private final List<Map<String, Object>> mValues;

        SimpleItemRecyclerViewAdapter(Activity parent, List<Map<String, Object>> items) {
            mValues = items;
            mParentActivity = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_call_upload_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.tvPhone.setText(mValues.get(position).get("phone_number").toString());
            // call_begin must be a String; Common.getDateDistance turns it into the shown time
            // text.
            String tmpStr = (String) mValues.get(position).get("call_begin");
            holder.tvDate.setText("外呼时间 "+ Common.getDateDistance(tmpStr) );

            holder.tvRecordLength.setText("通话 "+mValues.get(position).get("call_len")+" 秒");

            String tmpCallSt = (String)mValues.get(position).get("call_status");
            String tmpCallHa = (String)mValues.get(position).get("call_has_upload");
            // Rows not in status 6 show pending sync when call_has_upload is N and auto-sync
            // failed otherwise. Status 6 rows show the repair-attempt count until call_get exceeds
            // 2, and after that they show auto repair failed.
            if(!tmpCallSt.equals("6")){
                if(tmpCallHa.equals("N")){
                    holder.tvStatus.setText("待同步");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_stage_0);
                }else{
                    holder.tvStatus.setText("自动同步失败");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_stage_2);
                }
                holder.tvRepairTimes.setVisibility(View.INVISIBLE);
            }else{//通话记录未被修复的
                int tmpCallGet = Common.parseInt(mValues.get(position).get("call_get").toString());
                if(tmpCallGet > 2){
                    holder.tvStatus.setText("自动修复失败");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_stage_5);
                    holder.tvRepairTimes.setVisibility(View.INVISIBLE);
                }else{
                    holder.tvRepairTimes.setText("已尝试修复 "+tmpCallGet+" 次");
                    holder.tvRepairTimes.setVisibility(View.VISIBLE);
                    holder.tvStatus.setText("待修复");
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_stage_3);
                }
            }
            // Text colour and compound drawables are reset on every bind because holders are
            // reused across rows.
            holder.tvStatus.setTextColor(mParentActivity.getResources().getColor(R.color.colorBackgroud));
            holder.tvStatus.setCompoundDrawables(null, null, null, null);

            // call_sim must be an Integer in the row map; it is passed to the connected and
            // unconnected status helpers.
            int tmpCallSim = (Integer) mValues.get(position).get("call_sim");
            // Of the listed statuses, only status 1 shows the call length; the others hide it.
            switch (tmpCallSt) {
                case "2"://未接通
                    Common.setStatusUnConnected(mParentActivity, holder.tvCallStatus, 2, tmpCallSim);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case "1"://已接通
                    Common.setStatusConnected(mParentActivity, holder.tvCallStatus, 2, tmpCallSim);
                    holder.tvRecordLength.setVisibility(View.VISIBLE);
                    break;
                case "4"://风险号码
                    Common.setStatusRisk(mParentActivity, holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case "0"://新号码
                    Common.setStatusNew(mParentActivity, holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case "5"://黑名单
                    Common.setStatusBlack(mParentActivity, holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case "6"://未修复
                    Common.setStatusNone(mParentActivity, holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
                case "7"://空号
                    Common.setStatusSkip(mParentActivity, holder.tvCallStatus);
                    holder.tvRecordLength.setVisibility(View.GONE);
                    break;
            }
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Common.isNotFastDoubleClick()) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, RecordDetailActivity.class);
                        // The position is the one captured at bind time. Because phoneIdList has
                        // the same order, RecordDetailActivity can find this row's phone id at
                        // that index. The result goes to the activity under request code 401.
                        intent.putExtra("Index", position);
                        intent.putIntegerArrayListExtra("PhoneIdList", phoneIdList);
                        intent.putExtra("RecordMode", "LIST");
                        intent.putExtra("FromTask",false);
                        intent.putExtra("IsSameTAGS",false);
                        mParentActivity.startActivityForResult(intent, 401);
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Caches the six row views once per holder so binding does not search the layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhone,tvDate,tvRecordLength,tvCallStatus,tvRepairTimes,tvStatus;
            ViewHolder(View view) {
                super(view);
                tvPhone = view.findViewById(R.id.tvPhone);
                tvDate = view.findViewById(R.id.tvDate);
                tvRecordLength = view.findViewById(R.id.tvRecordLength);
                tvCallStatus = view.findViewById(R.id.tvCallStatus);
                tvRepairTimes = view.findViewById(R.id.tvRepairTimes);
                tvStatus = view.findViewById(R.id.tvStatus);
            }
        }
    }
}
