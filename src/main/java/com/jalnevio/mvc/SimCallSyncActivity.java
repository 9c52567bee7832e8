/*
 * Runs after an outbound call to read the newest call-log entry, attach a recording to it, and
 * report the call to a server. onCreate reads two intent flags, hides the close, error and upload
 * controls, and calls doData. doData branches on the stored call "Type": SIM calls can go on to
 * uploadData, while CBT and AXB/AXBDF calls can only save a local record before ending. State is
 * shared through CallUtil keys such as PhoneId, CallDate, LastSoundFile, LocalCallId and Status,
 * and through the "CallConfig" preferences. uploadData updates the local record and today's
 * counters and posts JSON through Api; the handler then resets the task keys in closeActivity and
 * finishes.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.SoundFile;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class SimCallSyncActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate: FROM_RECEIVER is stored in fromReceiver, and NEED_CLOSE
     * decides whether an early exit in doData writes Status "Cancel".
     */
    public static final String FROM_RECEIVER = "FromReceiver";
    public static final String NEED_CLOSE = "NeedClose";

    private static final String TAG = "SimCallSyncActivity";

    private boolean fromReceiver;
    private boolean needClose;
    /**
     * Stays empty unless the SIM branch reads CallUtil "CallPrefix"; in uploadData, when the
     * global call type is not 4, an empty prefix makes the transfer number fall back to the stored
     * number of the SIM used, otherwise the prefix itself is sent.
     */
    private String callPrefix = "";

    /**
     * Read from CallConfig "CallTransferPhone" in the SIM branch and emptied unless the global
     * call type is 4; uploadData sends it as transferPhoneNumber only for type 4.
     */
    private String callTransferPhone;// 某一次对接的一键对接号

    /**
     * Newest call-log entry from CallUtil.getRecentData, read with keys date, duration, sim,
     * callStatus, number, id and myNumber. uploadData reads it with no null check, so it relies on
     * doData having set it.
     */
    private Map<String, String> map;

    /**
     * Local call store: doData adds records with addOther, and uploadData loads one with getObj
     * and writes it back with updateCall.
     */
    private MyCallsService mycallsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_call_sync);

        Intent intent = getIntent();
        fromReceiver = intent.getBooleanExtra(FROM_RECEIVER, false);
        needClose = intent.getBooleanExtra(NEED_CLOSE, false);

        mycallsService = new MyCallsService(this);

        // The three controls start hidden while the sync runs; the upload button's handler hides
        // them again before each retry.
        findViewById(R.id.ivClose).setVisibility(View.GONE);
        findViewById(R.id.ivError).setVisibility(View.GONE);
        findViewById(R.id.tvUpload).setVisibility(View.GONE);

        // doData can call finish() or start an upload before the listeners below are attached;
        // finish() only schedules the close, so the setup below still runs.
        doData();

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    int phone_id = CallUtil.getIntValue(SimCallSyncActivity.this, "PhoneId");
                    // A PhoneId of 0 means closeActivity already reset the task, so closing only
                    // marks Status End. Otherwise the upload is retried at once, and a dialog
                    // offers another retry or a forced close that marks End without waiting for
                    // the server.
                    if (phone_id == 0) {
                        CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
                        finish();
                    } else {
                        uploadData();
                        final MessageDialog.Builder builder = new MessageDialog.Builder(SimCallSyncActivity.this);
                        builder.setMessage("关闭后，本次通话记录缺失，会影响您的外呼数据统计。\n当前手机网络是否不流畅，建议切换下网络再重新试试“点击同步通话记录”。");
                        builder.setShowClose(false);
                        builder.setPositiveButton("试试同步", (dialog1, which) -> uploadData());
                        builder.setNegativeButton("强制关闭", (dialog1, which) -> {
                            CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
                            finish();
                            dialog1.dismiss();
                        });
                        builder.create().show();
                    }
                }
            }
        });

        findViewById(R.id.tvUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    ((TextView) findViewById(R.id.tvMessage)).setText(R.string.dialog_call_sync);
                    findViewById(R.id.ivClose).setVisibility(View.GONE);
                    findViewById(R.id.ivError).setVisibility(View.GONE);
                    findViewById(R.id.tvUpload).setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    uploadData();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        //重写onBackPressed()方法禁用返回按钮
    }

    /**
     * Picks the newest call-log entry and, if it is new, finds a recording for it and either
     * uploads it (SIM) or saves a local record (CBT, AXB, AXBDF). Every path ends in finish(), a
     * dialog, or an upload whose result closes the screen.
     */
    private void doData() {
        // PhoneId为0时不读取通话记录
        String call_type = CallUtil.getValue(this, "Type");//是什么类型的对接

        // The editor is only applied when a recording's file extension is learned for the first
        // time.
        SharedPreferences sharedPreferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int phone_id = CallUtil.getIntValue(this, "PhoneId");//任务的序列号
        // PhoneId 0 is the value closeActivity leaves behind, so there is no task to sync; Status
        // becomes Cancel only when NEED_CLOSE was passed.
        if (phone_id == 0) {
            if (needClose) {
                CallUtil.setValue(SimCallSyncActivity.this, "Status", "Cancel");
            }
            finish();
            return;
        }

        // SIM is the only type that uploads to the server; the other types stop after saving a
        // local record.
        if (call_type.equals("SIM")) {
            // 模拟插卡外呼
            map = CallUtil.getRecentData(SimCallSyncActivity.this);
            // A missing entry, or one without a date, ends the screen without touching CallDate,
            // so a later launch can still try again.
            if (map == null || map.get("date") == null) {
                if (needClose) {
                    CallUtil.setValue(SimCallSyncActivity.this, "Status", "Cancel");
                }
                finish();
                return;
            }

            String callDate = CallUtil.getValue(SimCallSyncActivity.this, "CallDate");
            // CallDate holds the date of the last entry handled, so an entry with an equal date
            // was already synced and the else branch only marks End. The new date is stored first
            // so a second launch skips this call.
            if (!map.get("date").equals(callDate)) {

                CallUtil.setValue(SimCallSyncActivity.this, "CallDate", map.get("date"));
                CallUtil.setValue(SimCallSyncActivity.this, "Duration", map.get("duration"));
                // Here a sim value of "2" counts as Sim2 and any other value as Sim1.
                if (Common.parseInt(map.get("sim")) != 2) {
                    CallUtil.updateSimToday(SimCallSyncActivity.this, "Sim1");
                } else {
                    CallUtil.updateSimToday(SimCallSyncActivity.this, "Sim2");
                }

                // 先清空，然后查看是否有新的录音
                CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", "");
                // Both keys are cleared before the lookups so a recording found for an earlier
                // call is never attached to this one.
                CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "");
                if (UserData.getSoundStatus(SimCallSyncActivity.this)) {
                    // 查询APP自己的临时录音文件
                    try {
                        // The app's own recording is used only for calls over 10 seconds, when the
                        // file passes SoundFile.checkFileTime against now and is larger than 1000
                        // bytes; for example, an 8-second call leaves LastSoundFile empty. Any
                        // exception here, such as a missing file, just leaves both keys empty.
                        int duration = Common.parseInt(map.get("duration").toString());
                        if (duration > 10) {
                            String mySoundFile = SplashActivity.APP_PATH + "/2054FA1D7DC9.tmp";
                            File f = new File(mySoundFile);
                            if (SoundFile.checkFileTime(f, System.currentTimeMillis()) && f.length() > 1000) {
                                CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", mySoundFile);
                                CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "YES");
                            }
                        }
                    } catch (Exception e) {
                        // 没有这个文件，出异常
                    }
                }

                String phone_tansfer = sharedPreferences.getString("CallTransferPhone", "");//一键对接号
                callTransferPhone = phone_tansfer;
                callPrefix = CallUtil.getValue(SimCallSyncActivity.this, "CallPrefix");

                // Global call type 4 is the only one that keeps the transfer number read above.
                int call_type_global = UserData.getCallType(SimCallSyncActivity.this);
                if (call_type_global != 4) {
                    callTransferPhone = "";
                }

                // 查询录音
                boolean status = true;
                // A stored soundEnd of "*" means the extension of the system's recordings is not
                // yet known.
                String soundStorage = sharedPreferences.getString("soundStorage", "");
                String soundEndFilePart = sharedPreferences.getString("soundEnd", "");
                // The system recording is searched only when soundOpen is set and the call was
                // answered (callStatus "1"); a file found there replaces the app's own file and
                // clears IsMineRecord.
                if (sharedPreferences.getBoolean("soundOpen", false) && map.get("callStatus").equals("1")) {//接通了才找录音
                    String sRecordfile = SoundFile.getLastCallRecordFile(soundStorage, soundEndFilePart, map.get("date"), map.get("number"));
                    if (sRecordfile.isEmpty()) {// 找不到录音文件，则弹出提示
                        // Setting status to false stops the upload here; notFoundFile's dialog
                        // resumes the flow on retry or ends it on close.
                        status = false;
                        notFoundFile(soundStorage, soundEndFilePart, map.get("date"), map.get("number"));
                    } else {
                        if (soundEndFilePart.equals("*")) {// 第一次查询录音文件，记下文件后缀
                            // For "/rec/call.amr" the text after the last dot, "amr", is saved, so
                            // later searches pass that extension instead of "*". A path with no
                            // dot gives lastIndexOf -1, and the whole path is saved.
                            String fileEnd = sRecordfile.substring(sRecordfile.lastIndexOf(".") + 1);
                            editor.putString("soundEnd", fileEnd);//第一次查到了就直接存起来
                            editor.apply();
                        }
                        CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", sRecordfile);
                        CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "");
                    }
                }

                if (status) {
                    // PhoneId 0 already returned above, so the else branch is reached only for a
                    // negative id.
                    if (phone_id > 0) {
                        CallUtil.updateCallToday(SimCallSyncActivity.this);
                        uploadData();
                    } else {
                        CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
                        finish();
                    }
                }
            } else {
                // The entry was already synced, so the flow only marks the call ended.
                CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
                finish();
            }
        } else {
            // Follows the same lookup steps as SIM, but a missing recording only shows a warning,
            // and nothing is sent to the server; a found recording is saved as a new local record.
            if (call_type.equals("CBT")) {
                map = CallUtil.getRecentData(SimCallSyncActivity.this);
                if (map == null || map.get("date") == null) {
                    if (needClose) {
                        CallUtil.setValue(SimCallSyncActivity.this, "Status", "Cancel");
                    }
                    finish();
                    return;
                }

                String callDate = CallUtil.getValue(SimCallSyncActivity.this, "CallDate");
                if (!map.get("date").equals(callDate)) {

                    CallUtil.setValue(SimCallSyncActivity.this, "CallDate", map.get("date"));
                    CallUtil.setValue(SimCallSyncActivity.this, "Duration", map.get("duration"));

                    // 先清空，然后查看是否有新的录音
                    CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", "");
                    CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "");
                    if (UserData.getSoundStatus(SimCallSyncActivity.this)) {
                        // 查询APP自己的临时录音文件
                        try {
                            int duration = Common.parseInt(map.get("duration").toString());
                            if (duration > 10) {
                                String mySoundFile = SplashActivity.APP_PATH + "/2054FA1D7DC9.tmp";
                                File f = new File(mySoundFile);
                                if (SoundFile.checkFileTime(f, System.currentTimeMillis()) && f.length() > 1000) {
                                    CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", mySoundFile);
                                    CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "YES");
                                }
                            }
                        } catch (Exception e) {
                            // 没有这个文件，出异常
                        }
                    }

                    // 查询录音
                    String soundStorage = sharedPreferences.getString("soundStorage", "");
                    String soundEndFilePart = sharedPreferences.getString("soundEnd", "");
                    if (sharedPreferences.getBoolean("soundOpen", false) && map.get("callStatus").equals("1")) {
                        String sRecordfile = SoundFile.getLastCallRecordFile(soundStorage, soundEndFilePart, map.get("date"), map.get("number"));
                        if (sRecordfile.isEmpty()) {// 找不到录音文件，则弹出提示
                            Toasty.warning(SimCallSyncActivity.this, "没发现录音，您是不是忘记开通话录音了呢？", Toast.LENGTH_LONG, true).show();
                        } else {
                            if (soundEndFilePart.equals("*")) {// 第一次查询录音文件，记下文件后缀
                                String fileEnd = sRecordfile.substring(sRecordfile.lastIndexOf(".") + 1);
                                editor.putString("soundEnd", fileEnd);//第一次查到了就直接存起来
                                editor.apply();
                            }
                            CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", sRecordfile);

                            // 保存到本地通话记录
                            MyCallsObj callsObj = new MyCallsObj();

                            // A random UUID is the local key; this branch does not store it in
                            // LocalCallId.
                            callsObj.setCallId(UUID.randomUUID().toString());
                            callsObj.setPhoneId(CallUtil.getIntValue(SimCallSyncActivity.this, "PhoneId"));
                            callsObj.setSTaskId(CallUtil.getIntValue(SimCallSyncActivity.this, "TaskId"));
                            callsObj.setSCallId(CallUtil.getIntValue(SimCallSyncActivity.this, "CallId"));
                            callsObj.setCallType(UserData.getCallType(SimCallSyncActivity.this));
                            callsObj.setCallEnd(Common.getSysNowTime());
                            // An empty duration or status becomes 0; any other non-numeric text
                            // makes Integer.parseInt throw NumberFormatException.
                            callsObj.setCallLen(map.get("duration").equals("") ? 0 : Integer.parseInt(map.get("duration")));
                            callsObj.setCallStatus(map.get("callStatus").equals("") ? 0 : Integer.parseInt(map.get("callStatus")));

                            callsObj.setRecordPath(sRecordfile);
                            File f = new File(sRecordfile);
                            // A recording path that no longer exists is saved with size 0.
                            if (f.exists()) {
                                callsObj.setRecordSize(f.length());
                            } else {
                                callsObj.setRecordSize(0);
                            }
                            callsObj.setSysCallId(Common.parseInt(map.get("id")));
                            callsObj.setCallSim(Common.parseInt(map.get("sim")));
                            callsObj.setPhoneNumber(CallUtil.getValue(SimCallSyncActivity.this, "Number"));
                            callsObj.setUserId(UserData.getUserId(SimCallSyncActivity.this));

                            mycallsService.addOther(callsObj);
                        }
                    }
                }
            } else if (call_type.equals("AXB") || call_type.equals("AXBDF")) {
                map = CallUtil.getRecentData(SimCallSyncActivity.this);
                if (map == null || map.get("date") == null) {
                    if (needClose) {
                        CallUtil.setValue(SimCallSyncActivity.this, "Status", "Cancel");
                    }
                    finish();
                    return;
                }

                String callDate = CallUtil.getValue(SimCallSyncActivity.this, "CallDate");
                if (!map.get("date").equals(callDate)) {

                    CallUtil.setValue(SimCallSyncActivity.this, "CallDate", map.get("date"));
                    CallUtil.setValue(SimCallSyncActivity.this, "Duration", map.get("duration"));

                    // 先清空，然后查看是否有新的录音
                    CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", "");
                    CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "");
                    if (UserData.getSoundStatus(SimCallSyncActivity.this)) {
                        // 查询APP自己的临时录音文件
                        try {
                            int duration = Common.parseInt(map.get("duration").toString());
                            if (duration > 10) {
                                String mySoundFile = SplashActivity.APP_PATH + "/2054FA1D7DC9.tmp";
                                File f = new File(mySoundFile);
                                if (SoundFile.checkFileTime(f, System.currentTimeMillis()) && f.length() > 1000) {
                                    CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", mySoundFile);
                                    CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "YES");
                                }
                            }
                        } catch (Exception e) {
                            // 没有这个文件，出异常
                        }
                    }

                    // 查询录音
                    String soundStorage = sharedPreferences.getString("soundStorage", "");
                    String soundEndFilePart = sharedPreferences.getString("soundEnd", "");
                    if (sharedPreferences.getBoolean("soundOpen", false) && map.get("callStatus").equals("1")) {
                        String sRecordfile = SoundFile.getLastCallRecordFile(soundStorage, soundEndFilePart, map.get("date"), map.get("number"));
                        if (sRecordfile.isEmpty()) {// 找不到录音文件，则弹出提示
                            Toasty.warning(SimCallSyncActivity.this, "没发现录音，您是不是忘记开通话录音了呢？", Toast.LENGTH_LONG, true).show();
                        } else {
                            if (soundEndFilePart.equals("*")) {// 第一次查询录音文件，记下文件后缀
                                String fileEnd = sRecordfile.substring(sRecordfile.lastIndexOf(".") + 1);
                                editor.putString("soundEnd", fileEnd);//第一次查到了就直接存起来
                                editor.apply();
                            }
                            CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", sRecordfile);

                            // 保存到本地通话记录，并记下本地记录的ID
                            MyCallsObj callsObj = new MyCallsObj();

                            String id = UUID.randomUUID().toString();
                            // LocalCallId is the key uploadData passes to getObj, linking this
                            // saved record to the update made later.
                            CallUtil.setValue(SimCallSyncActivity.this, "LocalCallId", id);
                            callsObj.setCallId(id);
                            callsObj.setPhoneId(CallUtil.getIntValue(SimCallSyncActivity.this, "PhoneId"));
                            callsObj.setSTaskId(CallUtil.getIntValue(SimCallSyncActivity.this, "TaskId"));
                            callsObj.setSCallId(CallUtil.getIntValue(SimCallSyncActivity.this, "CallId"));
                            callsObj.setCallType(UserData.getCallType(SimCallSyncActivity.this));
                            callsObj.setCallEnd(Common.getSysNowTime());
                            callsObj.setCallLen(map.get("duration").equals("") ? 0 : Integer.parseInt(map.get("duration")));
                            callsObj.setCallStatus(map.get("callStatus").equals("") ? 0 : Integer.parseInt(map.get("callStatus")));

                            callsObj.setRecordPath(sRecordfile);
                            File f = new File(sRecordfile);
                            if (f.exists()) {
                                callsObj.setRecordSize(f.length());
                            } else {
                                callsObj.setRecordSize(0);
                            }
                            callsObj.setSysCallId(Common.parseInt(map.get("id")));
                            callsObj.setCallSim(Common.parseInt(map.get("sim")));
                            callsObj.setPhoneNumber(CallUtil.getValue(SimCallSyncActivity.this, "Number"));
                            callsObj.setUserId(UserData.getUserId(SimCallSyncActivity.this));

                            mycallsService.addOther(callsObj);
                        }
                    }
                }
            }
            // Every non-SIM type that gets past the early returns ends here, including an
            // unrecognised Type and an entry that was already synced.
            CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
            finish();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and lets the user search once more with the same
     * arguments doData used, or give up on the recording.
     */
    private void notFoundFile(String soundPath, String soundEndFilePart, String date, String number) {
        final MessageDialog.Builder builder = new MessageDialog.Builder(SimCallSyncActivity.this);
        builder.setMessage("未能读取到录音文件，请确认已开启通话录音\n" +
                "点击“重试”，APP会重新查找下录音文件\n\n" +
                "若还是提示未找到，您可以选择“关闭”，再手动修复下记录。");
        builder.setCancelAble(false);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean needUpload = true;
                // Runs the same single search again; the user can press retry only once, because
                // the dialog button starts the flow below.
                String sRecordfile = SoundFile.getLastCallRecordFile(soundPath, soundEndFilePart, date, number);
                if (sRecordfile.isEmpty()) {
                    Toasty.warning(SimCallSyncActivity.this, "没发现录音，您是不是忘记开通话录音了呢？", Toast.LENGTH_LONG, true).show();
                    // 没录音的，如果强制录音，则关闭录音查找
                    if (UserData.getSoundStatus(SimCallSyncActivity.this) && UserData.getForceSound(SimCallSyncActivity.this)) {
                        SharedPreferences sharedPreferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("soundOpen", false);
                        editor.apply();
                    }
                } else {
                    // A file found on retry replaces any app-recorded file, as in doData.
                    CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", sRecordfile);
                    CallUtil.setValue(SimCallSyncActivity.this, "IsMineRecord", "");
                }
                // needUpload is set to true above, so the flow goes on to upload whether or not
                // the retry found a file, using the same PhoneId test as doData.
                if (needUpload) {
                    int phone_id = CallUtil.getIntValue(SimCallSyncActivity.this, "PhoneId");
                    if (phone_id > 0) {
                        CallUtil.updateCallToday(SimCallSyncActivity.this);
                        uploadData();
                    } else {
                        CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
                        finish();
                    }
                }
            }
        });
        // The user gives up on the recording: the call is marked ended with no upload, and a toast
        // asks them to repair the record from the call details.
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
                finish();
                Toasty.info(SimCallSyncActivity.this, "请打开外呼记录详情，并修复通话记录！", Toast.LENGTH_LONG, true).show();
            }
        });
        builder.create().show();
    }

    /**
     * Shared between uploadData and the handler: the handler marks this same object as uploaded,
     * so it must be the one loaded in the latest uploadData call.
     */
    private MyCallsObj callsObj;

    /**
     * Records the device's own number per SIM, updates the local record found by LocalCallId,
     * adjusts today's counters, then posts the call result; the reply arrives on the handler.
     */
    private void uploadData() {
        // 通话记录中的本机号码
        String phoneNumber = Common.TrimPhoneNumber(map.get("myNumber"));
        // The device's own number from the log is kept only when it is non-empty and passes
        // isMobileNumber; LAST_GET_SIM records when it was last learned, and SIM 2 entries go to
        // the SIM2 slot, all others to SIM1.
        if (!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)) {
            CallUtil.setLongValue(SimCallSyncActivity.this, "LAST_GET_SIM", System.currentTimeMillis());
            // 需要分卡存
            if (Common.parseInt(map.get("sim")) == 2) {
                UserData.setSIM2PhoneNumber(SimCallSyncActivity.this, phoneNumber);
            } else {
                UserData.setSIM1PhoneNumber(SimCallSyncActivity.this, phoneNumber);
            }
        }

        String lastSoundFile = CallUtil.getValue(SimCallSyncActivity.this, "LastSoundFile");

        String localCallId = CallUtil.getValue(SimCallSyncActivity.this, "LocalCallId");

        callsObj = new MyCallsObj();
        // The fields below are written on the object getObj returns for LocalCallId, so a matching
        // saved record is needed here.
        callsObj = mycallsService.getObj(localCallId);

        // CallEnd takes the call-log date, replacing the save time written in doData.
        callsObj.setCallEnd(map.get("date"));
        callsObj.setCallLen(map.get("duration").equals("") ? 0 : Integer.parseInt(map.get("duration")));
        callsObj.setCallStatus(map.get("callStatus").equals("") ? 0 : Integer.parseInt(map.get("callStatus")));
        callsObj.setRecordPath(lastSoundFile);
        File f = new File(lastSoundFile);
        if (f.exists()) {
            callsObj.setRecordSize(f.length());
        } else {
            callsObj.setRecordSize(0);
        }
        callsObj.setSysCallId(Common.parseInt(map.get("id")));
        callsObj.setCallSim(Common.parseInt(map.get("sim")));

        callsObj.setCallGet(1);

        int call_type_global = UserData.getCallType(SimCallSyncActivity.this);
        // The transfer number is chosen in this order: callTransferPhone for type 4; otherwise,
        // with an empty prefix, the stored number of the SIM used (2 gives SIM2, any other value
        // SIM1); otherwise the prefix. The JSON below repeats the same rule, so the record and the
        // request agree.
        if (call_type_global == 4) {
            callsObj.setTransferPhoneNumber(callTransferPhone);
        } else if (callPrefix.isEmpty()) {
            if (Common.parseInt(map.get("sim")) == 2) {
                callsObj.setTransferPhoneNumber(UserData.getSIM2PhoneNumber(SimCallSyncActivity.this));
            } else {
                callsObj.setTransferPhoneNumber(UserData.getSIM1PhoneNumber(SimCallSyncActivity.this));
            }
        } else {
            callsObj.setTransferPhoneNumber(callPrefix);
        }
        mycallsService.updateCall(callsObj);

        // 按卡更新今日外呼与接通统计
        if (Common.parseInt(map.get("sim")) == 2) {
            CallUtil.updateLimitCallToday(this, "A", "-2");
            if (Common.parseInt(map.get("callStatus")) == 1) {
                CallUtil.updateLimitCallToday(this, "J", "-2");
            }
        } else {
            CallUtil.updateLimitCallToday(this, "A", "-1");
            if (Common.parseInt(map.get("callStatus")) == 1) {
                CallUtil.updateLimitCallToday(this, "J", "-1");
            }
        }

        // 更新上次拨打电话完毕的时间
        CallUtil.setLongValue(SimCallSyncActivity.this, "LastCallEndTime", System.currentTimeMillis());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("taskId", CallUtil.getIntValue(SimCallSyncActivity.this, "TaskId"));
        jsonObject.put("phoneId", CallUtil.getIntValue(SimCallSyncActivity.this, "PhoneId"));
        jsonObject.put("callId", CallUtil.getIntValue(SimCallSyncActivity.this, "CallId"));
        // The status is sent shifted by one: a log value of "1" is sent as 2, "0" as 1, and an
        // empty value as 1.
        jsonObject.put("callStatus", map.get("callStatus").equals("") ? 1 : 1 + Integer.parseInt(map.get("callStatus")));
        jsonObject.put("callLen", map.get("duration").equals("") ? 0 : Integer.parseInt(map.get("duration")));
        jsonObject.put("callTime", map.get("date"));
        jsonObject.put("callType", UserData.getCallType(SimCallSyncActivity.this));
        // An empty sim value is sent as 0; unlike the Common.parseInt calls above,
        // Integer.parseInt throws on non-numeric text.
        jsonObject.put("cardSequence", map.get("sim").equals("") ? 0 : Integer.parseInt(map.get("sim")));
        jsonObject.put("filepath", lastSoundFile);

        if (call_type_global == 4) {
            jsonObject.put("transferPhoneNumber", callTransferPhone);
        } else if (callPrefix.isEmpty()) {
            if (Common.parseInt(map.get("sim")) == 2) {
                jsonObject.put("transferPhoneNumber", UserData.getSIM2PhoneNumber(SimCallSyncActivity.this));
            } else {
                jsonObject.put("transferPhoneNumber", UserData.getSIM1PhoneNumber(SimCallSyncActivity.this));
            }
        } else {
            jsonObject.put("transferPhoneNumber", callPrefix);
        }

        // The request runs through Api and reports back on handler; the screen stays open until a
        // handled reply arrives.
        Api.getInstance().handleUploadDialResult(jsonObject.toJSONString(), handler, SimCallSyncActivity.this);
    }

    /**
     * Parses the "result" string before checking msg.what. A 604 reply closes the screen either
     * way and marks the record uploaded only on code 10000; 999 and 998 clear LastSoundFile and
     * close; any other what value leaves the screen open.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
            if (msg.what == 604) {
                if (resultBean.getCode() == 10000) {
                    // Writes "Y" and the upload time to the same callsObj loaded in uploadData,
                    // then saves it.
                    callsObj.setCallHasUpload("Y");// 标记已完成上传
                    callsObj.setCallUploadTime(Common.getSysNowTime());
                    mycallsService.updateCall(callsObj);
                    closeActivity();
                } else {
                    closeActivity();
                }
            } else if (msg.what == 999 || msg.what == 998) { //出错时清空录音文件记录
                // Clearing LastSoundFile after an error keeps this call's recording from being
                // attached to a later call.
                CallUtil.setValue(SimCallSyncActivity.this, "LastSoundFile", "");
                closeActivity();
            }
        }
    };

    /**
     * Shows a message with a single close button that finishes the screen; if the dialog cannot be
     * built or shown, the screen finishes directly.
     */
    private void errorHappen(String strMessage) {
        try {
            MessageDialog.Builder builder = new MessageDialog.Builder(SimCallSyncActivity.this);
            builder.setMessage(strMessage);
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            finish();// 对话框显示失败，直接关闭
        }
    }

    /**
     * Resets TaskId, PhoneId and CallId to 0 and CallPrefix to empty, so a later doData run or
     * close tap takes the PhoneId-0 path; Status End marks the call finished.
     */
    private void closeActivity() {
        CallUtil.setIntValue(SimCallSyncActivity.this, "TaskId", 0);
        CallUtil.setIntValue(SimCallSyncActivity.this, "PhoneId", 0);
        CallUtil.setIntValue(SimCallSyncActivity.this, "CallId", 0);
        CallUtil.setValue(SimCallSyncActivity.this, "CallPrefix", "");
        CallUtil.setValue(SimCallSyncActivity.this, "Status", "End");
        finish();
    }
}
