/*
 * Runs one AXB-mode outbound call, or a walk through a list of calls, taking the target or list
 * from the launch intent, checking permissions and then chaining server requests on background
 * threads whose replies come back to the main-thread handler. The chain is a dialing-runtime
 * lookup, an optional CRM ownership check, a phone risk verify, a dial request that returns a
 * middle number, and finally a system ACTION_CALL to that number. Call progress is shared through
 * CallUtil values such as Status, which a 500 ms timer polls for End or Error before handing off
 * to handleCallEnd. handleCallEnd shows the result, uploads any recording and, when autoClose or
 * isProxy is set, returns a result code to the caller. In list mode a per-second countdown can
 * dial the next entry on its own, and a floating window service is bound while the activity is
 * stopped mid-call.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.MessageRiskDialog;
import com.jalnevio.mvc.dialog.PersonInfoDialog;
import com.jalnevio.mvc.dialog.TaskGuideDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.jalnevio.mvc.util.UserData;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Holds the current target (phoneId, phoneNumber, cName), the server values returned for it
 * (taskId, callId, phoneType, realPhoneNumber) and a preview of the next list entry; three Timers
 * and several Handlers work on this state, and every view change is routed back to the main
 * thread.
 */
public class AXBDCallActivity extends AppCompatActivity {
    private static final String TAG = "AXBDCallActivity";
    /**
     * Shown during the recording upload in handleCallEnd; dismissed by the 703, 998 and 999
     * branches and at the start of getPhoneDialingRuntimeNext, each time behind a null check and a
     * swallowed exception.
     */
    private LoadingDialog progressDialog;

    /**
     * Zero-based position of the current entry in phoneIdList, phoneNumberList and nameList, which
     * are read in parallel by this one index; dialNext and the tvGoNext button both advance it.
     */
    private int indexValue;
    private String recordMode;
    private int taskId;
    private int phoneId;
    private String phoneNumber;
    /**
     * Number taken from the dialing-runtime reply (602); the risk verify and the dial request send
     * this value, while phoneNumber is only displayed and stored in CallUtil.
     */
    private String cName;
    private String realPhoneNumber;
    private int taskClass;
    /**
     * Server call id from the 602 reply, sent with the dial request, the result upload in
     * setCallStatus and the recording upload.
     */
    private int callId;
    /**
     * Read from the CallWay extra, default 0, and passed unchanged to the dialing-runtime request.
     */
    private int callWay;
    private int phoneType;
    /**
     * Either flag makes the activity finish with a result once a call ends or its recording
     * uploads; isProxy also changes how cancelling a forbid-5 warning is recorded.
     */
    private boolean isProxy;
    private boolean autoClose;

    /**
     * Preview of the entry after indexValue, shown in the clNext panel; assigned only when such an
     * entry exists, so it stays null if none ever did, and getPhoneDialingRuntimeNext then skips
     * the preview.
     */
    private int phoneIdNext;
    private String phoneNumberNext;
    private String cNameNext;

    /**
     * Public extra keys and mode values used to build the launching intent; onCreate validates the
     * input only for MODE_LIST and MODE_SINGLE.
     */
    public final static String MODE_SINGLE = "SINGLE";
    public final static String MODE_LIST = "LIST";
    public final static String RECORD_MODE = "RecordMode";
    public final static String RECORD_PHONE_ID = "PhoneId";
    public final static String RECORD_TASK_CLASS = "TaskClass";
    public final static String RECORD_INDEX = "Index";
    public final static String PHONE_NUMBER = "PhoneNumber";
    public final static String NAME = "Name";
    public final static String RECORD_PHONE_LIST = "PhoneIdList";
    public final static String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
    public final static String RECORD_NAME_LIST = "NameList";
    public final static String FROM_TASK = "FromTask";
    public final static String FROM_CRM = "FromCRM";
    /**
     * Replaced in onCreate by the intent lists, which may be null; in MODE_LIST a null or empty
     * phoneIdList ends in noDataExit before any other use.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private ArrayList<String> phoneNumberList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();

    private TextView tvMessageStatus;
    private TextView tvMessagePhone;
    private TextView tvMessageName;
    private TextView tvMessageTip;
    private TextView tvCallStatus;
    private TextView tvTime;
    private TextView tvListIndex;
    private ImageView ivClose;
    private TextView tvReDial;
    private TextView tvDialNext;
    private TextView tvAdd;
    private TextView tvTags;
    private TextView tvTagsId;
    private TextView tvTip;

    private TextView tvGoNext;
    private TextView tvNextName;
    private TextView tvNextPhone;
    private TextView tvNextBelong;
    private View clNext;

    /**
     * True from onCreate until the first onStop; onResume resumes call-log polling only after
     * that, so the first resume never acts on tvAdd state.
     */
    private boolean isInitUI;
    private TaskGuideDialog taskGuideDialog;
    private PersonInfoDialog personInfoDialog;
    private PersonInfoDialog personInfoDialogNext;

    /**
     * Loaded from the CallConfig preferences in onCreate: callAuto enables the auto-dial
     * countdown, spinValue is its base length in seconds (default 10), onlyTags turns tvAdd into a
     * tag picker and simDual selects the SIM account in callAXBPhone.
     */
    private SharedPreferences preferences;
    private boolean callAuto;
    private int spinValue;
    private boolean onlyTags;
    private String simDual;
    /**
     * fromTask shows the guide button and builds TaskGuideDialog; fromCRM makes tvAdd open a CRM
     * log editor and lets the main layout be dragged.
     */
    private boolean fromTask;
    private boolean fromCRM;

    /**
     * Path of the last recording, read from CallUtil's LastSoundFile in handleCallEnd; the 703
     * branch may delete that file and then resets this to empty.
     */
    private String soundFilePath = "";
    /**
     * One-shot flag so the permission check and the first call happen on the first onResume only;
     * noDataExit clears it so invalid input never starts a call.
     */
    private boolean isStart = true;
    private MyCallsService mycallsService;
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    /**
     * Set when the ACTION_CALL intent is sent; handleCallShow displays the time elapsed since
     * then.
     */
    private long startTime;
    /**
     * True from the moment the call intent is sent until setHangUp; together with grantShow it
     * decides whether onStop binds the floating window service.
     */
    private boolean isShowFloat = false;
    /**
     * Whether SYSTEM_ALERT_WINDOW was granted, read once in permissionCall.
     */
    private boolean grantShow = false;
    /**
     * Last raw touch position, used by the fromCRM drag listener to move the layout by the delta
     * since the previous event.
     */
    private float startX;
    private float startY;
    /**
     * Result of bindService in openFloatWindow; onResume and onDestroy unbind only when this is
     * true, then clear it.
     */
    public boolean isConnected;
    private FloatAXBCallWindowService.MyBinder mBinder;
    /**
     * Note set by addFollowupContent and appended to the fetched dial summary in the 622 branch;
     * it is set before the summary request goes out so the reply always finds it.
     */
    private String appendFollowContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_axb_call);
        // Keeps the screen on for the whole activity, including the wait for the call outcome.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isInitUI = true;
        Intent i = getIntent();
        phoneId = i.getIntExtra(RECORD_PHONE_ID, 0);
        taskClass = i.getIntExtra(RECORD_TASK_CLASS, 0);
        indexValue = i.getIntExtra(RECORD_INDEX, 0);
        recordMode = i.getStringExtra(RECORD_MODE);
        phoneIdList = i.getIntegerArrayListExtra(RECORD_PHONE_LIST);
        phoneNumberList = i.getStringArrayListExtra(RECORD_PHONE_NUMBER_LIST);
        nameList = i.getStringArrayListExtra(RECORD_NAME_LIST);
        phoneNumber = i.getStringExtra(PHONE_NUMBER);
        cName = i.getStringExtra(NAME);
        fromTask = i.getBooleanExtra(FROM_TASK, false);
        fromCRM = i.getBooleanExtra(FROM_CRM, false);
        isProxy = i.getBooleanExtra("IsProxy", false);
        autoClose = i.getBooleanExtra("AutoClose", false);
        callWay = i.getIntExtra("CallWay", 0);
        mycallsService = new MyCallsService(this);
        // The Name extra may be absent, and later code calls isEmpty on cName, so null becomes an
        // empty string.
        if (cName == null) cName = "";

        // In list mode the current target comes from the three parallel lists at indexValue and
        // overrides the single PhoneId, PhoneNumber and Name extras; e.g. indexValue 2 picks the
        // third id, number and name. Single mode only requires a non-zero phoneId.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                // noDataExit shows a blocking dialog; returning here skips view setup, and the
                // cleared isStart flag keeps onResume from starting a call.
                noDataExit();
                return;
            }
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
        } else if (recordMode.equals(MODE_SINGLE)) {
            if (phoneId == 0) {
                noDataExit();
                return;
            }
        }

        preferences = getSharedPreferences("CallConfig", MODE_PRIVATE);
        callAuto = preferences.getBoolean("callAuto", true);
        spinValue = preferences.getInt("spinValue", 10);
        // Seeded from spinValue here, but recomputed with a random addition each time the
        // countdown timer is created.
        remainTime = spinValue;
        onlyTags = preferences.getBoolean("OnlyTags", false);
        simDual = preferences.getString("simDual", "0");
        // Views must be bound before initEvent attaches listeners and setIndex writes the counter.
        initView();
        initEvent();
        setIndex();

        personInfoDialog = new PersonInfoDialog(this, false);
        // taskId is still 0 at this point; the 602 reply builds the guide dialog again with the
        // server's taskId.
        if (fromTask) {
            taskGuideDialog = new TaskGuideDialog(this, taskId);
            taskGuideDialog.build();
        }
        // A next-entry preview exists only when indexValue is at most size minus 2: for a list of
        // 3, indexValue 1 previews entry 2, while indexValue 2 has nothing after it.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1 && indexValue <= phoneIdList.size() - 2) {
            phoneIdNext = phoneIdList.get(indexValue + 1);
            phoneNumberNext = phoneNumberList.get(indexValue + 1);
            cNameNext = nameList.get(indexValue + 1);
            personInfoDialogNext = new PersonInfoDialog(this, false);
        }
    }

    /**
     * Builds the prompt from each still-missing permission; recording and storage are listed only
     * when sound recording is on and not forced, the same condition getCallPermission uses to
     * choose its request set. Declining finishes the activity.
     */
    private void checkCallPermission() {
        StringBuilder message = new StringBuilder("AXB打电话需要：");
        if (!XXPermissions.isGranted(this, Permission.CALL_PHONE))
            message.append("拨打电话权限").append(" ");
        if (!XXPermissions.isGranted(this, Permission.READ_PHONE_STATE))
            message.append("手机状态权限").append(" ");
        if (!XXPermissions.isGranted(this, Permission.READ_CALL_LOG))
            message.append("通话记录权限").append(" ");
        if (UserData.getSoundStatus(this) && !UserData.getForceSound(this)) {
            if (!XXPermissions.isGranted(this, Permission.RECORD_AUDIO))
                message.append("通话录音权限").append(" ");
            if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE))
                message.append("存储访问权限").append(" ");
        }
        message.append("，请同意授权！");
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message.toString());
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCallPermission();
                    }
                });
        builder.setNegativeButton("不用了",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Requests the permission set that onResume checked, adding recording and storage only in the
     * sound-enabled branch. Only a full grant continues to permissionCall; a denial stores Never
     * or False under the Call key depending on doNotAskAgain, then exits through a dialog naming
     * the denied permissions.
     */
    private void getCallPermission() {
        if (UserData.getSoundStatus(this) && !UserData.getForceSound(this)) {
            XXPermissions.with(this)
                    .permission(Permission.CALL_PHONE)
                    .permission(Permission.READ_PHONE_STATE)
                    .permission(Permission.READ_CALL_LOG)
                    .permission(Permission.RECORD_AUDIO)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            if (allGranted) permissionCall();
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                            if (doNotAskAgain) {
                                PermissionCheck.setValue(AXBDCallActivity.this, "Call", "Never");
                            } else {
                                PermissionCheck.setValue(AXBDCallActivity.this, "Call", "False");
                            }
                            StringBuilder message = new StringBuilder("您未同意：");
                            if (permissions.contains(Permission.CALL_PHONE)) {
                                message.append("拨打电话权限").append(" ");
                            }
                            if (permissions.contains(Permission.READ_PHONE_STATE)) {
                                message.append("手机状态权限").append(" ");
                            }
                            if (permissions.contains(Permission.READ_CALL_LOG)) {
                                message.append("通话记录权限").append(" ");
                            }
                            if (permissions.contains(Permission.RECORD_AUDIO)) {
                                message.append("通话录音权限").append(" ");
                            }
                            if (permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)) {
                                message.append("存储访问权限").append(" ");
                            }
                            message.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                            noPermissionExit(message.toString());
                        }
                    });
        } else {
            XXPermissions.with(this)
                    .permission(Permission.CALL_PHONE)
                    .permission(Permission.READ_PHONE_STATE)
                    .permission(Permission.READ_CALL_LOG)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            if (allGranted) permissionCall();
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                            if (doNotAskAgain) {
                                PermissionCheck.setValue(AXBDCallActivity.this, "Call", "Never");
                            } else {
                                PermissionCheck.setValue(AXBDCallActivity.this, "Call", "False");
                            }
                            StringBuilder message = new StringBuilder("您未同意：");
                            if (permissions.contains(Permission.CALL_PHONE)) {
                                message.append("拨打电话权限").append(" ");
                            }
                            if (permissions.contains(Permission.READ_PHONE_STATE)) {
                                message.append("手机状态权限").append(" ");
                            }
                            if (permissions.contains(Permission.READ_CALL_LOG)) {
                                message.append("通话记录权限").append(" ");
                            }
                            message.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                            noPermissionExit(message.toString());
                        }
                    });
        }
    }

    /**
     * The dialog cannot be cancelled, so its close button, which finishes the activity, is the
     * only way out.
     */
    private void noPermissionExit(String message) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Overlay permission is recorded but not required; without it onStop simply never opens the
     * floating window.
     */
    private void permissionCall() {
        if (XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW))
            grantShow = true;
        else grantShow = false;
        firstCall();
    }

    /**
     * Renames each tag's tagColor, tagName and tagId to the ListItemImage, ListItemTitle and
     * ListItemId keys handed to Control.DataChoice; the previous list is cleared first so repeated
     * 606 replies do not pile up.
     */
    private void setTagsData(List<Map<String, Object>> tagsData) {
        tagsItems.clear();
        for (int i = 0; i < tagsData.size(); i++) {
            Map<String, Object> bean = new HashMap<>();
            bean.put("ListItemImage", tagsData.get(i).get("tagColor"));
            bean.put("ListItemTitle", tagsData.get(i).get("tagName"));
            bean.put("ListItemId", tagsData.get(i).get("tagId"));
            tagsItems.add(bean);
        }
    }

    /**
     * Clears isStart before showing the dialog so the onResume that follows onCreate does not
     * check permissions or dial.
     */
    private void noDataExit() {
        isStart = false;
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once; the permission set checked here matches what getCallPermission requests, so a
        // full grant goes straight to permissionCall and anything missing goes through the
        // explanatory dialog.
        if (isStart) {
            isStart = false;
            //获取通话权限
            if (UserData.getSoundStatus(this) && !UserData.getForceSound(this)) {
                if (XXPermissions.isGranted(this, Permission.CALL_PHONE) &&
                        XXPermissions.isGranted(this, Permission.READ_PHONE_STATE) &&
                        XXPermissions.isGranted(this, Permission.READ_CALL_LOG) &&
                        XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE) &&
                        XXPermissions.isGranted(this, Permission.RECORD_AUDIO)) {
                    permissionCall();
                } else {
                    checkCallPermission();
                }
            } else {
                if (XXPermissions.isGranted(this, Permission.CALL_PHONE) &&
                        XXPermissions.isGranted(this, Permission.READ_PHONE_STATE) &&
                        XXPermissions.isGranted(this, Permission.READ_CALL_LOG)) {
                    permissionCall();
                } else {
                    checkCallPermission();
                }
            }
        }
        // After the activity has been stopped once, a hidden tvAdd means a number is being checked
        // or dialed (setChecking and setDialing hide it), so call-log polling is restarted if
        // onStop stopped it; the null check keeps a running timer from being scheduled twice.
        if (!isInitUI && tvAdd.getVisibility() == View.GONE) {
            try {
                if (timerGetCallLog == null) {
                    destroyGetCallLogTimer();
                    startGetCallLogTimer();
                }
            } catch (Exception ignored) {
            }
        }
        // Back in the foreground, the floating window service bound in onStop is released.
        if (isConnected) {
            unbindService(mCallServiceConnection);
            isConnected = false;
        }
        // A FloatBack flag in CallUtil reopens the customer info popup for the current target and
        // is cleared first so it fires once; exceptions are swallowed, which also covers
        // personInfoDialog being null when onCreate returned early.
        try {
            if (CallUtil.getBooleanValue(this, "FloatBack")) {
                CallUtil.setBooleanValue(this, "FloatBack", false);
                personInfoDialog.dismiss();
                personInfoDialog = new PersonInfoDialog(this, false);
                personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                personInfoDialog.popOutShadow(tvMessagePhone, true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The caller number from UserData.getAXBPhone is sent as caller in callPhone; when it is empty
     * the user is offered the settings screen and the activity finishes on either choice,
     * otherwise the chain starts with the dialing-runtime lookup.
     */
    private void firstCall() {
        if (UserData.getAXBPhone(this).isEmpty()) {
            noPhoneChecked();
        } else {
            getPhoneDialingRuntime();
        }
    }

    /**
     * Keeps the floating window service's binder and installs a callback whose speaker-change hook
     * does nothing; disconnection is not tracked, so isConnected alone drives unbinding.
     */
    ServiceConnection mCallServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = (FloatAXBCallWindowService.MyBinder) iBinder;
            mBinder.getService().setCallback(new FloatAXBCallWindowService.CallBack() {
                @Override
                public void onChangedVoiceState(boolean isSpeaker) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Called from onStop during a call when overlay permission was granted; BIND_AUTO_CREATE
     * creates the service if needed, and the bind result is kept for the later unbind.
     */
    private void openFloatWindow() {
        Intent intent = new Intent(this, FloatAXBCallWindowService.class);
        isConnected = bindService(intent, mCallServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Main-thread receiver for Api replies: requests run on background threads and their replies
     * arrive here keyed by msg.what, with the JSON text under the result key, so the view updates
     * in every branch run on the UI thread.
     */
    private final Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();
            // 700: CRM check result
            if (msg.what == 700) {
                // Code 10000 moves on to the phone verify step. For 40134 the number is blocked:
                // the countdown stops, the next button is reset, a skip is recorded and a
                // follow-up note is appended to the summary.
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    getPhoneDialingRuntimeNext();
                } else if (res.getCode() == 40133) {
                    // 40133 and 40135 carry the CRM record's own phoneId and taskClass; 40133 asks
                    // whether to call from CRM, and 40135 whether to claim the customer first.
                    int crmPhoneId = (int) res.getResult().get("phoneId");
                    int crmTaskClass = (int) res.getResult().get("taskClass");
                    askCallCrm(crmPhoneId, crmTaskClass);
                } else if (res.getCode() == 40134) {
                    Common.ShowMessage(AXBDCallActivity.this, "“" + phoneNumber +
                            "” 该客户已属其他坐席的意向客户,禁止拨打");
                    destroyAutoCallTimer();
                    tvDialNext.setText(R.string.call_dial_next);
                    tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    setCallStatus("7");//跳过
                    addFollowupContent("该客户已属其他坐席的意向客户");
                } else if (res.getCode() == 40135) {
                    int crmPhoneId = (int) res.getResult().get("phoneId");
                    int crmTaskClass = (int) res.getResult().get("taskClass");
                    askTakeCrm(crmPhoneId, crmTaskClass);
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 701: customer received from CRM
            } else if (msg.what == 701) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                // The customer detail opens with the CrmPhoneId that askTakeCrm stored before
                // sending the claim, because no id is read from this reply.
                if (res.getCode() == 10000) {
                    Toasty.success(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_SHORT, true).show();
                    Intent i = new Intent(AXBDCallActivity.this, CustomerDetailActivity.class);
                    i.putExtra("CustomerId", CallUtil.getIntValue(AXBDCallActivity.this, "CrmPhoneId"));
                    startActivityForResult(i, 405);
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 602: dialing runtime data
            } else if (msg.what == 602) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    // Stores the real number, taskId, phoneType and callId that every later
                    // request uses; they are set before getPhoneCrmCheck, whose verify and dial
                    // steps read them.
                    realPhoneNumber = (String) res.getResult().get("phoneNumber");
                    taskId = (int) res.getResult().get("taskId");
                    phoneType = (int) res.getResult().get("phoneType");
                    callId = (int) res.getResult().get("callId");
                    if (fromTask) {
                        // Rebuilt now that taskId is known; the copy from onCreate was built with
                        // taskId 0.
                        taskGuideDialog = new TaskGuideDialog(AXBDCallActivity.this, taskId);
                        taskGuideDialog.build();
                    }
                    getPhoneCrmCheck();
                    // Tag options are fetched per task only in tag mode; the 606 reply fills
                    // tagsItems for the tvAdd picker.
                    if (onlyTags) {
                        new Thread() {
                            @Override
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("taskId", taskId);
                                Api.getInstance().handleListTagOptions(params, handler, AXBDCallActivity.this);
                            }
                        }.start();
                    }
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 622: dial summary loaded, append follow-up content
            } else if (msg.what == 622) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    Map<String, Object> result = res.getResult();
                    String memoP = (String) result.get("followupContent");
                    // Merges the fetched memo and follow-up text, then appends the pending note on
                    // a new line, or uses the note alone when the merge is empty; e.g. a merge of
                    // "A" with "B" pending gives "A\nB", which is posted back as the summary memo.
                    String members = Common.mergeMarkFollowup(result.get("memo").toString(), memoP);
                    if (members.isEmpty()) {
                        members = appendFollowContent;
                    } else members += "\n" + appendFollowContent;
                    JSONObject post = new JSONObject();
                    post.put("phoneId", phoneId);
                    post.put("taskId", taskId);
                    post.put("taskClass", taskClass);
                    post.put("memo", members);
                    new Thread(() -> Api.getInstance().handleUpdateDialSummary(post.toJSONString(),
                            handler, AXBDCallActivity.this)).start();
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 113: phone location and operator
            } else if (msg.what == 113) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    Map<String, Object> phoneInfo = res.getResult();
                    try {
                        // Shows location and operator for the previewed next number; a missing
                        // field makes toString throw, and the line is blanked instead.
                        tvNextBelong.setText(phoneInfo.get("phoneLocation").toString() + " " + phoneInfo.get("phoneOperator").toString());
                    } catch (NullPointerException ignored) {
                        tvNextBelong.setText("");
                    }
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 606: tag options
            } else if (msg.what == 606) {
                ListResultBean res = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                if (res.getCode() == 10000) {
                    setTagsData(res.getResult());
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 603: AXB middle number
            } else if (msg.what == 603) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    // On success telX is the middle number that callAXBPhone actually dials.
                    String telX = (String) res.getResult().get("telX");
                    callAXBPhone(telX);
                } else {
                    // On failure the call is closed as not connected: Status is cleared,
                    // handleCallEnd gets what 1, a skip (callStatus 8) is uploaded, and axbFail
                    // shows the server message 400 ms later, after the queued handleCallEnd has
                    // run setHangUp, so axbFail can stop the countdown setHangUp may have started.
                    CallUtil.setValue(AXBDCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                    setCallStatus("7");//跳过
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            axbFail(res.getMessage());
                        }
                    }, 400);
                }
            // 238: phone verify (risk check)
            } else if (msg.what == 238) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                // The forbid value picks the path: 1 to 6 each show a dialog, anything else dials
                // at once. Cancelling records 4 for risk, 5 for blacklists and 7 for skips through
                // setCallStatus, which uploads the value plus one.
                if (res.getCode() == 10000) {
                    String message = "“" + phoneNumber + "”";
                    SharedPreferences preferences = getSharedPreferences("SysConfig", MODE_PRIVATE);
                    // Read from the SysConfig preferences, default 4, and passed to the risk
                    // dialogs' setDelay.
                    int delayTime = preferences.getInt("RiskForbiddenSpin", 4);
                    int errorCode = (int) res.getResult().get("forbid");
                    if (errorCode == 1 || errorCode == 2 || errorCode == 3 ||
                            errorCode == 4 || errorCode == 5 || errorCode == 6) {
                        if (errorCode == 1) {
                            MessageRiskDialog.Builder dialog = new MessageRiskDialog.Builder(AXBDCallActivity.this);
                            // For forbid 1 the RiskForbidden setting decides whether dialing is
                            // still allowed: when set, only a close button is offered; otherwise a
                            // continue button calls startToDial.
                            if (UserData.getRiskForbidden(AXBDCallActivity.this)) {
                                dialog.setMessage(message + "在运营商标记是敏感号码，拨打此号被他投诉风险较大！");
                                dialog.setDelay(delayTime);
                                dialog.setCancelAble(false);
                                dialog.setPositiveButton("关闭",
                                        (dialog1, which) -> setCallStatus("4"));
                            } else {
                                dialog.setMessage(message + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，是否继续外呼？");
                                dialog.setCancelAble(false);
                                dialog.setPositiveButton("取消拨打",
                                        (dialog12, which) -> setCallStatus("4"));//命中风险
                                dialog.setNegativeButton("继续拨打",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startToDial();
                                            }
                                        });
                            }
                            // A reply can arrive after the user has left, so no dialog is shown on
                            // a finishing activity.
                            if (!isFinishing()) {
                                dialog.create().show();
                            }
                        } else if (errorCode == 2) {
                            String warning = message + "今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？";
                            MessageDialog.Builder dialog = new MessageDialog.Builder(AXBDCallActivity.this);
                            dialog.setMessage(warning);
                            dialog.setCancelAble(false);
                            dialog.setPositiveButton("取消拨打",
                                    (dialog1, which) -> setCallStatus("4"));//命中风险
                            dialog.setNegativeButton("继续拨打",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            startToDial();
                                        }
                                    });
                            if (!isFinishing()) {
                                dialog.create().show();
                            }
                        } else if (errorCode == 3) {
                            // User blacklist (3) and system blacklist (6) hits offer no way to
                            // continue; closing records status 5.
                            String warning = message + "是您设置的黑名单号码，已自动取消拨打！";
                            MessageRiskDialog.Builder dialog = new MessageRiskDialog.Builder(AXBDCallActivity.this);
                            dialog.setMessage(warning);
                            dialog.setDelay(delayTime);
                            dialog.setCancelAble(false);
                            dialog.setPositiveButton("关闭",
                                    (dialog12, which) -> setCallStatus("5"));//命中黑名单
                            if (!isFinishing()) {
                                dialog.create().show();
                            }
                        } else if (errorCode == 6) {
                            String warning = message + "是系统黑名单号码，已自动取消拨打！";
                            MessageRiskDialog.Builder dialog = new MessageRiskDialog.Builder(AXBDCallActivity.this);
                            dialog.setMessage(warning);
                            dialog.setDelay(delayTime);
                            dialog.setCancelAble(false);
                            dialog.setPositiveButton("关闭",
                                    (dialog12, which) -> setCallStatus("5"));//命中黑名单
                            if (!isFinishing()) {
                                dialog.create().show();
                            }
                        } else if (errorCode == 4) {
                            // Forbid 4 means the number cannot be used in AXB mode, and closing
                            // records it as a skip.
                            String warning = message + "不是有效的手机号码，无法使用AXB模式外呼！";
                            MessageDialog.Builder dialog = new MessageDialog.Builder(AXBDCallActivity.this);
                            dialog.setMessage(warning);
                            dialog.setCancelAble(false);
                            dialog.setPositiveButton("关闭",
                                    (dialog12, which) -> setCallStatus("7"));//跳过
                            if (!isFinishing()) {
                                dialog.create().show();
                            }
                        } else if (errorCode == 5) {
                            String warning = message + "今天已有接通记录，是否继续？";
                            MessageDialog.Builder dialog = new MessageDialog.Builder(AXBDCallActivity.this);
                            dialog.setMessage(warning);
                            dialog.setCancelAble(false);
                            dialog.setPositiveButton("取消拨打",
                                    (dialog12, which) -> {
                                        //命中今日已有接通号码
                                        if (isProxy) {
                                            setCallStatus("7"); //跳过
                                        } else {
                                            CallUtil.setValue(AXBDCallActivity.this, "Status", "");
                                            setHangUp();
                                            tvTime.setText("通话时间 00:00");
                                            setStatusSkip();
                                        }
                                    });
                            dialog.setNegativeButton("继续拨打",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            startToDial();
                                        }
                                    });
                            if (!isFinishing()) {
                                dialog.create().show();
                            }
                        }
                    } else {
                        startToDial();
                    }
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 623: dial summary updated
            } else if (msg.what == 623) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                // A successful summary update needs no feedback; only errors are shown.
                if (res.getCode() != 10000) {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 626: customer tag updated
            } else if (msg.what == 626) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (res.getCode() == 10000) {
                    // Clearing tvTagsId fires its TextWatcher again, but the empty text fails the
                    // length check there, so no second update is sent.
                    tvTags.setText("");
                    tvTagsId.setText("");
                    Toasty.success(AXBDCallActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            // 998: connection timeout
            } else if (msg.what == 998) {
                // On timeout or connection failure the toast is shown and any upload dialog is
                // dismissed so the screen is not left blocked.
                Toasty.error(AXBDCallActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            // 999: connection failure
            } else if (msg.what == 999) {
                Toasty.error(AXBDCallActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            // 703: audio uploaded
            } else if (msg.what == 703) {
                ResultBean res = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                try {
                    // The loading dialog is dismissed first, whatever the outcome.
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                if (res.getCode() == 10000) {
                    // With delete-after-upload on, files over 3 KB are removed; e.g. 3584 bytes
                    // gives 3584/1024 = 3.5, formatted to 3.50 and above 3, so it is deleted. A
                    // failed delete records the file name in Delete.txt under
                    // SoundManageActivity.DATA_LOCAL_PATH.
                    if (UserData.getDeleteAudioAfterUpload(AXBDCallActivity.this)) {
                        File deleteFile = new File(soundFilePath);
                        String fileName = deleteFile.getName();
                        double fileKb = Double.parseDouble(new DecimalFormat("#.00").format((double) deleteFile.length() / 1024));
                        if (fileKb > 3) {
                            if (!deleteFile.delete()) {
                                TxtFileUtil.appendContent(SoundManageActivity.DATA_LOCAL_PATH, "Delete.txt", fileName);
                            }
                        }
                    }
                    // The local call row named by LocalCallId is marked uploaded with the current
                    // time, and the id is cleared so the same row is not updated twice.
                    String lastLocalId = CallUtil.getValue(AXBDCallActivity.this, "LocalCallId");
                    if (!lastLocalId.isEmpty()) {
                        MyCallsObj myCallsObj = mycallsService.getObj(lastLocalId);
                        if (myCallsObj.getCallId() != null) {
                            myCallsObj.setHasUpload("Y");
                            myCallsObj.setUploadTime(Common.getSysNowTime());
                            mycallsService.update(myCallsObj);
                            CallUtil.setValue(AXBDCallActivity.this, "LocalCallId", "");
                        }
                    }
                    soundFilePath = "";
                    // For autoClose or proxy callers the status label text is mapped back to a
                    // number: connected 2, not connected 3, cancelled 8, risk 5, blacklist 6,
                    // otherwise 1; 8, 5 and 6 equal the callStatus setCallStatus uploads for 7, 4
                    // and 5.
                    if (autoClose || isProxy) {
                        int status;
                        if (tvCallStatus.getText().toString().equals("已接通")) {
                            status = 2;
                        } else if (tvCallStatus.getText().toString().equals("未接通")) {
                            status = 3;
                        } else if (tvCallStatus.getText().toString().equals("取消拨打")) {
                            status = 8;
                        } else if (tvCallStatus.getText().toString().equals("命中风险")) {
                            status = 5;
                        } else if (tvCallStatus.getText().toString().equals("黑名单")) {
                            status = 6;
                        } else {
                            status = 1;
                        }
                        Bundle bundleRes = new Bundle();
                        bundleRes.putInt("ResultCallStatus", status);
                        bundleRes.putInt("ResultCallId", phoneId);
                        Intent intent = new Intent();
                        intent.putExtras(bundleRes);
                        // Result 303 with ResultCallStatus and ResultCallId is the reply to the
                        // launching screen; handleCallEnd uses 303 too when it skips the upload,
                        // and 705 when there was no recording.
                        setResult(303, intent);
                        finish();
                    }
                } else {
                    Toasty.error(AXBDCallActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    /**
     * Offered for reply code 40133. Going to CRM records a skip and a follow-up note, then opens
     * the customer detail for the CRM id with request code 405; calling directly continues with
     * the phone verify step for the current number.
     */
    private void askCallCrm(int crmPhoneId, int crmTaskClass) {
        String message = "“" + phoneNumber + "” 此客户正在您的CRM库中跟进，是否跳转到到CRM中拨打？";
        MessageDialog.Builder dialog = new MessageDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setCancelAble(false);
        dialog.setPositiveButton("到CRM拨打", (dialog12, which) -> {
            setCallStatus("7");//跳过
            addFollowupContent("改到CRM跟进");
            Intent i = new Intent(AXBDCallActivity.this, CustomerDetailActivity.class);
            i.putExtra("CustomerId", crmPhoneId);
            startActivityForResult(i, 405);
        });
        dialog.setNegativeButton("直接拨打",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getPhoneDialingRuntimeNext();
                    }
                });
        if (!isFinishing()) {
            dialog.create().show();
        }
    }

    /**
     * Offered for 40135. Claiming stores the CRM id in CallUtil as CrmPhoneId before sending the
     * claim, because the 701 branch reads it from there to open the customer; a skip and a
     * follow-up note are recorded as well.
     */
    private void askTakeCrm(int crmPhoneId, int crmTaskClass) {
        String message = "“" + phoneNumber + "” 此客户目前在CRM库的公海中，尚无人领取。" +
                "\n是否到CRM中领取后拨打？";
        MessageDialog.Builder dialog = new MessageDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setCancelAble(false);
        dialog.setPositiveButton("到CRM领取", (dialog12, which) -> {
            CallUtil.setIntValue(this, "CrmPhoneId", crmPhoneId);
            setCallStatus("7");//跳过
            addFollowupContent("该客户在CRM库，领取后，在CRM跟进");
            JSONObject post = new JSONObject();
            post.put("phoneId", crmPhoneId);
            post.put("taskClass", crmTaskClass);
            Api.getInstance().handleReceiveCustomer(post.toJSONString(), handler, AXBDCallActivity.this);
        });
        dialog.setNegativeButton("直接拨打",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getPhoneDialingRuntimeNext();
                    }
                });
        if (!isFinishing()) {
            dialog.create().show();
        }
    }

    /**
     * Two-step append: the note is kept in appendFollowContent and the current summary is fetched,
     * then the 622 branch merges and posts it back. A second call before the reply arrives
     * replaces the pending note.
     */
    private void addFollowupContent(String followup) {
        appendFollowContent = followup;
        new Thread() {
            @Override
            public void run() {
                final Map<String, Object> params = new HashMap<>();
                params.put("phoneId", phoneId);
                Api.getInstance().handleGetDialSummary(params, handler, AXBDCallActivity.this);
            }
        }.start();
    }

    private void getPhoneCrmCheck() {
        // Only role type 2 goes through the CRM check (reply 700); every other role goes straight
        // to the phone verify step.
        if (UserData.getRoleType(this) == 2) {
            new Thread() {
                @Override
                public void run() {
                    JSONObject post = new JSONObject();
                    post.put("phoneId", phoneId);
                    post.put("taskClass", taskClass);
                    Api.getInstance().handleCrmCustomer(post.toJSONString(), handler, AXBDCallActivity.this);
                }
            }.start();
        } else {
            getPhoneDialingRuntimeNext();
        }
    }

    /**
     * First server step for each target, also used by redial and dialNext; it sends phoneId, call
     * type, callWay and taskClass, and the 602 branch continues the chain.
     */
    private void getPhoneDialingRuntime() {
        new Thread() {
            @Override
            public void run() {
                JSONObject post = new JSONObject();
                post.put("phoneId", phoneId);
                post.put("callType", UserData.getCallType(AXBDCallActivity.this));
                post.put("callWay", callWay);
                post.put("taskClass", taskClass);
                Api.getInstance().handleDialingRuntime(post.toJSONString(), handler, AXBDCallActivity.this);
            }
        }.start();
    }

    /**
     * Prepares the current target: refreshes the next-entry preview, shows the current number and
     * name, sends the risk verify for realPhoneNumber and switches the screen to the checking
     * state. Any exception, such as a null phoneNumber, ends the activity with a warning.
     */
    private void getPhoneDialingRuntimeNext() {
        try {
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        try {
            // Binds the views again if tvMessagePhone is still null, before any of them is
            // touched.
            if (tvMessagePhone == null) {
                initView();
            }
            if (phoneNumberNext != null) {
                tvNextPhone.setText(phoneNumberNext);
                tvNextName.setText(cNameNext);
                new Thread() {
                    @Override
                    public void run() {
                        // The operator lookup runs only for 11-character numbers without a ****
                        // mask and sends only the first seven characters; e.g. 12345678901 sends
                        // 1234567.
                        if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("phoneNumber", phoneNumberNext.substring(0, 7));
                            Api.getInstance().handlePhoneOperator(params, handler, AXBDCallActivity.this);
                        }
                    }
                }.start();
            }
            // Whitespace is stripped so the displayed number and the later CallUtil Number value
            // have no spaces; e.g. "123 4567" becomes "1234567".
            phoneNumber = phoneNumber.replaceAll("\\s", "");
            tvMessagePhone.setText(phoneNumber);
            if (cName.isEmpty()) {
                tvMessageName.setVisibility(View.GONE);
            } else {
                tvMessageName.setVisibility(View.VISIBLE);
                tvMessageName.setText("客户姓名：" + cName);
            }
            new Thread() {
                @Override
                public void run() {
                    JSONObject post = new JSONObject();
                    post.put("phoneType", phoneType);
                    post.put("callType", UserData.getCallType(AXBDCallActivity.this));
                    post.put("phoneNumber", realPhoneNumber);
                    Api.getInstance().handlePhoneVerify(post.toJSONString(), handler, AXBDCallActivity.this);
                }
            }.start();
            // setChecking hides the action buttons and stops any countdown until the verify reply
            // decides what happens next.
            setChecking();
        } catch (Exception e) {
            Toasty.warning(this, "数据加载出现问题，请重新拨打！", Toast.LENGTH_LONG, true).show();
            finish();
        }
    }

    private void startToDial() {
        // Common.checkOverLimit gates every dial from the verify step and the risk dialogs; when
        // it returns false nothing on screen changes.
        if (Common.checkOverLimit(this)) {
            setDialing();
            callPhone();
        }
    }

    /**
     * Either choice finishes this activity; the settings path opens CallConfigActivity first.
     */
    private void noPhoneChecked() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("用于AXB外呼的手机号还没有设置\n请先完成设置！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去设置",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(AXBDCallActivity.this, CallConfigActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setNegativeButton("下次再说",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Stops a running auto-dial countdown and resets the next button before showing the error, so
     * the list does not advance on its own after a failed middle-number request.
     */
    private void axbFail(String error) {
        if (callAuto && timerAutoCall != null) {
            destroyAutoCallTimer();
            tvDialNext.setText(R.string.call_dial_next);
            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
        }
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(error);
        builder.setPositiveButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void initView() {
        tvMessageStatus = findViewById(R.id.tvMessageStatus);
        tvMessagePhone = findViewById(R.id.tvMessagePhone);
        // setFlags replaces every paint flag with the underline flag, which is why anti-aliasing
        // is switched back on right after.
        tvMessagePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvMessagePhone.getPaint().setAntiAlias(true);//抗锯齿

        tvMessageName = findViewById(R.id.tvMessageName);
        tvMessageTip = findViewById(R.id.tvMessageTip);
        tvCallStatus = findViewById(R.id.tvCallStatus);
        tvTime = findViewById(R.id.tvTime);
        tvListIndex = findViewById(R.id.tvListIndex);
        ivClose = findViewById(R.id.ivClose);
        tvReDial = findViewById(R.id.tvReDial);
        tvDialNext = findViewById(R.id.tvDialNext);
        tvAdd = findViewById(R.id.tvAdd);
        // tvAdd is a tag picker in tag mode and a summary button otherwise; initEvent's click
        // handler branches the same way, with fromCRM checked first.
        if (onlyTags) {
            tvAdd.setText("标记客户");
        } else {
            tvAdd.setText("记录小结");
        }
        tvTags = findViewById(R.id.tvTags);
        tvTagsId = findViewById(R.id.tvTagsId);
        tvTip = findViewById(R.id.tvTip);

        clNext = findViewById(R.id.clNext);
        tvGoNext = findViewById(R.id.tvGoNext);
        tvNextName = findViewById(R.id.tvNextName);
        tvNextPhone = findViewById(R.id.tvNextPhone);
        tvNextPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvNextPhone.getPaint().setAntiAlias(true);//抗锯齿
        tvNextBelong = findViewById(R.id.tvNextBelong);

        // The next-entry panel starts hidden, and setHangUp shows it only between calls when an
        // entry remains; the list counter is hidden in single mode and for one-entry lists.
        clNext.setVisibility(View.GONE);
        if (recordMode.equals(MODE_SINGLE)) {
            tvListIndex.setVisibility(View.GONE);
        }
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() == 1) {
            tvListIndex.setVisibility(View.GONE);
        }
        if (fromTask) {
            findViewById(R.id.fabGuide).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fabGuide).setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        // Each click handler first passes Common.isNotFastDoubleClick, so quick repeated taps are
        // dropped.
        tvMessagePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // The old popup is dismissed and a fresh one is built for the current phoneId
                    // and taskId on every tap.
                    personInfoDialog.dismiss();
                    personInfoDialog = new PersonInfoDialog(AXBDCallActivity.this, false);
                    personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                    personInfoDialog.popOutShadow(tvMessagePhone, true);
                }
            }
        });
        tvNextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // personInfoDialogNext is created only in onCreate, and only when a next entry
                    // existed there.
                    personInfoDialogNext.dismiss();
                    personInfoDialogNext = new PersonInfoDialog(AXBDCallActivity.this, false);
                    personInfoDialogNext.build(phoneIdNext, phoneNumberNext, taskClass, taskId);
                    personInfoDialogNext.popOutShadow(tvNextPhone, true);
                }
            }
        });
        // The guide button is visible only with fromTask, the same condition under which
        // taskGuideDialog is built.
        findViewById(R.id.fabGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    taskGuideDialog.popOutShadow(tvMessagePhone);
                }
            }
        });
        // The close icon is the way out, since onBackPressed is left empty.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    quitConfirm();
                }
            }
        });
        // Redial stops a pending countdown and restarts the whole chain for the same target from
        // the dialing-runtime lookup.
        tvReDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (callAuto && timerAutoCall != null) {
                        destroyAutoCallTimer();
                        tvDialNext.setText(R.string.call_dial_next);
                        tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    }
                    getPhoneDialingRuntime();
                }
            }
        });
        tvDialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // While the countdown runs, a tap only cancels it and restores the button; a
                    // tap with no countdown dials the next entry.
                    if (callAuto && timerAutoCall != null) {
                        destroyAutoCallTimer();
                        tvDialNext.setText(R.string.call_dial_next);
                        tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    } else {
                        dialNext();
                    }
                }
            }
        });
        tvGoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Advances indexValue itself, not only the preview, so the next dialNext skips
                    // the entry that was previewed; e.g. at index 0 of 5, one tap previews index 2
                    // and dialNext then calls index 2. On reaching the last entry the button hides
                    // and any countdown stops.
                    indexValue++;
                    if (indexValue <= phoneIdList.size() - 2) {
                        phoneIdNext = phoneIdList.get(indexValue + 1);
                        phoneNumberNext = phoneNumberList.get(indexValue + 1);
                        cNameNext = nameList.get(indexValue + 1);
                        tvNextPhone.setText(phoneNumberNext);
                        tvNextName.setText(cNameNext);
                        new Thread() {
                            @Override
                            public void run() {
                                if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("phoneNumber", phoneNumberNext.substring(0, 7));
                                    Api.getInstance().handlePhoneOperator(params, handler, AXBDCallActivity.this);
                                }
                            }
                        }.start();
                    } else {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        tvGoNext.setVisibility(View.GONE);
                        Toasty.info(AXBDCallActivity.this, "已经最后一通！", Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        });
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // fromCRM opens a log editor with request 406 and onlyTags opens the tag list;
                    // both editor paths stop the countdown before leaving the screen, the tag
                    // picker does not.
                    if (fromCRM) {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intent = new Intent(AXBDCallActivity.this, CustomerLogEditActivity.class);
                        intent.putExtra("LogMode", "NewLog");
                        intent.putExtra("CustomerId", phoneId);
                        intent.putExtra("FromCall", true);
                        startActivityForResult(intent, 406);
                    } else if (onlyTags) {
                        Control.DataChoice(AXBDCallActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：");
                    } else {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intent = new Intent(AXBDCallActivity.this, QuickAddActivity.class);
                        intent.putExtra("TaskId", taskId);
                        intent.putExtra("TaskClass", taskClass);
                        intent.putExtra(RECORD_PHONE_ID, phoneId);
                        intent.putExtra(PHONE_NUMBER, phoneNumber);
                        startActivity(intent);
                    }
                }
            }
        });

        // The picker writes the chosen tag id into tvTagsId; each non-empty change posts it as the
        // task tag, with "0" sent as tag 0.
        tvTagsId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvTagsId.getText().toString().length() > 0) {
                    new Thread(() -> {
                        JSONObject post = new JSONObject();
                        post.put("phoneId", phoneId);
                        post.put("taskId", taskId);
                        post.put("taskClass", taskClass);
                        if (tvTagsId.getText().toString().equals("0") ||
                                tvTagsId.getText().toString().isEmpty()) {
                            post.put("tagId", 0);
                        } else {
                            post.put("tagId", Integer.parseInt(tvTagsId.getText().toString()));
                        }
                        if (!tvTagsId.getText().toString().equals("")) {
                            Api.getInstance().handleUpdateTaskPhoneTag(post.toJSONString(), handler, AXBDCallActivity.this);
                        }
                    }).start();
                }
            }
        });
        // In CRM mode the whole layout can be dragged: each move shifts it by the raw delta since
        // the last event, e.g. going from x 100 to 130 adds 30 to translationX, and it is dimmed
        // to 0.15 alpha while pressed. Returning true consumes every touch on it.
        if (fromCRM) {
            findViewById(R.id.clMain).setOnTouchListener((v, ev) -> {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = ev.getRawX();
                        startY = ev.getRawY();
                        v.setAlpha(0.15f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = ev.getRawX() - startX;
                        float moveY = ev.getRawY() - startY;
                        v.setTranslationX(v.getTranslationX() + moveX);
                        v.setTranslationY(v.getTranslationY() + moveY);
                        startX = ev.getRawX();
                        startY = ev.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        break;
                    default:
                        break;
                }
                return true;
            });
        }
    }

    private void quitConfirm() {
        // While a number is being checked or dialed (tvAdd hidden), closing ends the call flow as
        // not connected and lets handleCallEnd decide whether to finish; otherwise the activity
        // finishes at once.
        if (tvAdd.getVisibility() == View.GONE) {
            CallUtil.setValue(this, "Status", "");
            handleCallEnd.sendEmptyMessage(1);
        } else {
            finish();
        }
    }

    /**
     * Records a call that never happened: unless status is "0" it uploads callStatus as status
     * plus one with zero length, e.g. "7" sends 8 and "4" sends 5, then shows the ended state with
     * the matching label. Call-log polling stops first so no sync screen opens for this number.
     */
    private void setCallStatus(String status) {
        destroyGetCallLogTimer();
        new Thread(() -> {
            if (!status.equals("0")) {
                CallUtil.updateCallToday(this);
                JSONObject postData = new JSONObject();
                postData.put("taskId", taskId);
                postData.put("phoneId", phoneId);
                postData.put("callId", callId);
                postData.put("callStatus", Integer.parseInt(status) + 1);
                postData.put("callLen", 0);
                postData.put("callTime", Common.getSysNowTime());
                postData.put("callType", UserData.getCallType(this));
                postData.put("cardSequence", 0);
                postData.put("filepath", "");
                Api.getInstance().handleUploadDialResult(postData.toJSONString(), handler, AXBDCallActivity.this);
            }
            // View changes go back to the UI thread after the upload call returns.
            runOnUiThread(() -> {
                setHangUp();
                if (status.equals("4")) { //4是风险
                    tvTime.setText("");
                    tvMessageStatus.setText("取消拨打");
                    tvMessageTip.setText("");
                    setStatusRisk();
                } else if (status.equals("5")) { //5是黑名单
                    tvTime.setText("");
                    tvMessageStatus.setText("取消拨打");
                    tvMessageTip.setText("");
                    setStatusBlack();
                } else if (status.equals("7")) {
                    tvTime.setText("");
                    tvMessageStatus.setText("取消拨打");
                    tvMessageTip.setText("");
                    setStatusSkip();
                } else {
                    tvTime.setText("通话时间 00:00");
                    setStatusNew();
                }
            });
        }).start();
    }

    /**
     * Moves to the following entry and restarts the chain; on the last entry only a toast is
     * shown. e.g. with 3 entries at index 1, index 2 is dialed and the preview is left as it was
     * because nothing follows.
     */
    private void dialNext() {
        if (indexValue < phoneIdList.size() - 1) {
            indexValue++;
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
            setIndex();
            if (indexValue <= phoneIdList.size() - 2) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                cNameNext = nameList.get(indexValue + 1);
            }
            getPhoneDialingRuntime();
        } else {
            Toasty.info(this, "已是最后一通电话！", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void setIndex() {
        if (recordMode.equals(MODE_LIST)) {
            // Shows a one-based counter, e.g. index 0 of 4 entries reads 1/4.
            tvListIndex.setText((indexValue + 1) + "/" + phoneIdList.size());
        }
    }

    /**
     * Puts the screen in the between-calls state. In a list with more entries it shows the next
     * panel and, with callAuto, restarts the countdown with a red button; at the last entry (index
     * + 1 equal to size) those controls are hidden. isShowFloat is cleared so onStop no longer
     * opens the floating window.
     */
    private void setHangUp() {
        tvTip.setVisibility(View.GONE);
        tvAdd.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        tvCallStatus.setVisibility(View.VISIBLE);
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
            if ((indexValue + 1) == phoneIdList.size()) {
                tvDialNext.setVisibility(View.GONE);
                clNext.setVisibility(View.GONE);
            } else {
                if (callAuto) {
                    destroyAutoCallTimer();
                    startAutoCallTimer();
                    tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
                }
                tvDialNext.setVisibility(View.VISIBLE);
                clNext.setVisibility(View.VISIBLE);
            }
        }
        tvMessageStatus.setText("与");
        tvMessageTip.setText("通话结束");
        isShowFloat = false;
    }

    private void setStatusConnected() {
        Common.setStatusConnected(this, tvCallStatus, 1, 0);
    }

    /**
     * The status helpers set tvCallStatus through Common and show the follow-up control each state
     * allows: redial after not-connected, new or skipped, the summary button after risk or
     * blacklist.
     */
    private void setStatusUnConnected() {
        Common.setStatusUnConnected(this, tvCallStatus, 1, 0);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void setStatusNew() {
        Common.setStatusNew(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void setStatusRisk() {
        Common.setStatusRisk(this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
    }

    private void setStatusBlack() {
        Common.setStatusBlackForCall(this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same controls as setDialing but shows the middle-number wait text; both stop the
     * countdown so a pending auto-dial cannot fire in the middle of a check or dial.
     */
    private void setChecking() {
        tvTip.setVisibility(View.VISIBLE);
        tvTip.setText("正在获取AXB中间号，稍候...");
        tvCallStatus.setVisibility(View.GONE);
        tvReDial.setVisibility(View.GONE);
        tvDialNext.setVisibility(View.GONE);
        clNext.setVisibility(View.GONE);
        tvAdd.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);
        tvMessageStatus.setText("正在检测号码");
        tvMessageTip.setText("...");
        destroyAutoCallTimer();
    }

    private void setDialing() {
        tvTip.setVisibility(View.VISIBLE);
        tvCallStatus.setVisibility(View.GONE);
        tvReDial.setVisibility(View.GONE);
        tvDialNext.setVisibility(View.GONE);
        clNext.setVisibility(View.GONE);
        tvAdd.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);
        tvMessageStatus.setText("正在拨打");
        tvMessageTip.setText("...");
        destroyAutoCallTimer();
    }

    private void setStatusSkip() {
        Common.setStatusSkip(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    /**
     * The three timers in this class share one pattern: destroy cancels and nulls both Timer and
     * task, and callers destroy before start, because a cancelled Timer or an already scheduled
     * TimerTask cannot be scheduled again.
     */
    private Timer timerCall;
    TimerTask timerCallTask;

    private void startCallTimer() {
        if (timerCall == null) {
            initCallTimer();
        }
        timerCall.schedule(timerCallTask, 0, 500);
    }

    public void initCallTimer() {
        // Each 500 ms tick refreshes the elapsed time, then checks Status: End closes the call
        // normally (what 0), and Error closes it as not connected (what 1) and turns auto-dial off
        // for the rest of this screen. Status is cleared before posting so each end is handled
        // once.
        timerCallTask = new TimerTask() {
            @Override
            public void run() {
                handleCallShow.sendEmptyMessage(0);
                String state = CallUtil.getValue(AXBDCallActivity.this, "Status");
                if (state.equals("End")) {
                    destroyGetCallLogTimer();
                    CallUtil.setValue(AXBDCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(0);
                }
                if (state.equals("Error")) {
                    destroyGetCallLogTimer();
                    callAuto = false;
                    CallUtil.setValue(AXBDCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                }
            }
        };
        timerCall = new Timer();
    }

    private void destroyCallTimer() {
        if (timerCall != null) {
            timerCall.cancel();
            timerCall = null;
        }
        if (timerCallTask != null) {
            timerCallTask.cancel();
            timerCallTask = null;
        }
    }

    /**
     * Seconds left in the auto-dial countdown, written on the timer thread and shown through
     * handleAutoShow.
     */
    private int remainTime;
    private Timer timerAutoCall;
    TimerTask timerAutoCallTask;

    private void startAutoCallTimer() {
        if (timerAutoCall == null) {
            initAutoCallTimer();
        }
        timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
    }

    public void initAutoCallTimer() {
        // The countdown length is spinValue plus Common.getRandom(6). Each second it shows the
        // current value, then decrements, and at 0 it cancels itself and dials next; e.g. a length
        // of 12 shows 12 down to 1 and dials on the twelfth tick, about 11 seconds after start
        // since the first tick is immediate.
        remainTime = spinValue + Common.getRandom(6);
        timerAutoCallTask = new TimerTask() {
            @Override
            public void run() {
                handleAutoShow.sendMessage(handleAutoShow.obtainMessage(0, remainTime, 0));
                remainTime--;
                if (remainTime == 0) {
                    cancel();
                    handleAutoCall.sendEmptyMessage(0);
                }
            }
        };
        timerAutoCall = new Timer();
    }

    private void destroyAutoCallTimer() {
        if (timerAutoCall != null) {
            timerAutoCall.cancel();
            timerAutoCall = null;
        }
        if (timerAutoCallTask != null) {
            timerAutoCallTask.cancel();
            timerAutoCallTask = null;
        }
    }

    private Timer timerGetCallLog;
    TimerTask timerGetCallLogTask;

    private void startGetCallLogTimer() {
        if (timerGetCallLog == null) {
            initGetCallLogTimer();
        }
        // Starts 500 ms after scheduling and then runs once a second.
        timerGetCallLog.schedule(timerGetCallLogTask, 500, 1000);
    }

    public void initGetCallLogTimer() {
        // While Status is Call, compares the date of the most recent call-log entry with the
        // CallDate stored in CallUtil; a different date opens SimCallSyncActivity through
        // handleCallSync. The check repeats every second, so it can fire more than once while the
        // dates differ.
        timerGetCallLogTask = new TimerTask() {
            @Override
            public void run() {
                String state = CallUtil.getValue(AXBDCallActivity.this, "Status");
                if (state.equals("Call")) {
                    Map<String, String> dataTemp = CallUtil.getRecentData(AXBDCallActivity.this);
                    if (dataTemp != null) {
                        String date = CallUtil.getValue(AXBDCallActivity.this, "CallDate");
                        if (!dataTemp.get("date").equals(date)) {
                            handleCallSync.sendEmptyMessage(0);
                        }
                    }
                }
            }
        };
        timerGetCallLog = new Timer();
    }

    private void destroyGetCallLogTimer() {
        if (timerGetCallLog != null) {
            timerGetCallLog.cancel();
            timerGetCallLog = null;
        }
        if (timerGetCallLogTask != null) {
            timerGetCallLogTask.cancel();
            timerGetCallLogTask = null;
        }
    }

    Handler handleAutoShow = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Fills the call_dial_next_auto string with the seconds left, passed in arg1.
            String dialText = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), msg.arg1);
            tvDialNext.setText(dialText);
        }
    };
    Handler handleAutoCall = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            dialNext();
        }
    };
    Handler handleCallShow = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Shows time since startTime in whole seconds; e.g. 75,000 ms becomes 75 and displays
            // as 01:15.
            long time = System.currentTimeMillis() - startTime;
            String callTime = "耗时 " + getTimeText((int) time / 1000);
            tvTime.setText(callTime);
        }
    };
    Handler handleCallEnd = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Single end-of-call path, reached from the call timer, quitConfirm and a failed
            // middle-number reply; the 500 ms poll stops first.
            destroyCallTimer();
            setHangUp();
            int status;
            String duration = CallUtil.getValue(AXBDCallActivity.this, "Duration");
            // An end with what 1 or a Duration of "0" counts as not connected (3). Any other value
            // counts as connected (2), shown with that duration.
            if (msg.what == 1 || duration.equals("0")) {
                status = 3;
                tvTime.setText("通话 00:00");
                setStatusUnConnected();
            } else {
                status = 2;
                tvTime.setText("通话 " + getTimeText(Common.parseInt(duration)));
                setStatusConnected();
            }
            // A pending recording is taken from CallUtil and its key cleared, so it is processed
            // once. It is uploaded unless auto-dial runs with spinValue below 3, auto-upload is
            // off, or Wi-Fi-only upload is on without Wi-Fi; e.g. callAuto with spinValue 2 skips
            // the upload.
            soundFilePath = CallUtil.getValue(AXBDCallActivity.this, "LastSoundFile");
            if (!soundFilePath.isEmpty()) {
                boolean autoUpload = spinValue >= 3 || !callAuto;
                // preferences is loaded again if it is still null before it is read.
                if (preferences == null) preferences = getSharedPreferences("CallConfig", MODE_PRIVATE);
                if (!preferences.getBoolean("soundAutoUpload", true)) {
                    autoUpload = false;
                }
                if (preferences.getBoolean("soundUploadWifi", false) && !Common.isWifi(AXBDCallActivity.this)) {
                    autoUpload = false;                               //只在WiFi下自动上传
                }
                CallUtil.setValue(AXBDCallActivity.this, "LastSoundFile", "");
                // The upload reply (703) finishes the result flow; without an upload, autoClose
                // and proxy callers get result 303 at once.
                if (autoUpload) {
                    LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(AXBDCallActivity.this);
                    loadBuilder.setTitle("正在同步记录...");
                    progressDialog = loadBuilder.create();
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            File file = new File(soundFilePath);
                            MultipartBody data = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                    .addFormDataPart("callId", String.valueOf(callId))
                                    .addFormDataPart("phoneId", String.valueOf(phoneId))
                                    .addFormDataPart("filepath", soundFilePath)
                                    .addFormDataPart("file", file.getName(),
                                            RequestBody.create(MediaType.parse("multipart/form-data"), file))
                                    .build();
                            Api.getInstance().handleUploadAudio(data, handler, AXBDCallActivity.this);
                        }
                    }.start();
                } else if (autoClose || isProxy) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ResultCallStatus", status);
                    bundle.putInt("ResultCallId", phoneId);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(303, intent);
                    finish();
                }
            } else if (msg.what == 0 && (autoClose || isProxy)) {
                Bundle bundle = new Bundle();
                bundle.putInt("ResultCallStatus", status);
                bundle.putInt("ResultCallId", phoneId);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(705, intent);
                finish();
            }
        }
    };
    Handler handleCallSync = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Opens the call-log sync screen when the polling timer sees a newer call-log entry.
            Intent intent = new Intent(AXBDCallActivity.this, SimCallSyncActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Asks the server to set up the AXB call with the caller phone from settings and the real
     * number; the 603 branch receives the middle number. A partial grant or a denial only shows a
     * warning and leaves the dialing screen as it is.
     */
    private void callPhone() {
        @SuppressWarnings("unchecked")
        Context con = Common.getActivityByContext(this);
        XXPermissions.with(con)
                .permission(Permission.CALL_PHONE)
                .permission(Permission.READ_PHONE_STATE)
                .permission(Permission.READ_CALL_LOG)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (!allGranted) {
                            Toasty.warning(AXBDCallActivity.this, "读取电话授权出错", Toast.LENGTH_SHORT, true).show();
                            return;
                        }
                        JSONObject postData = new JSONObject();
                        postData.put("taskId", taskId);
                        postData.put("phoneId", phoneId);
                        postData.put("callId", callId);
                        postData.put("phoneNumber", realPhoneNumber);
                        postData.put("callType", UserData.getCallType(AXBDCallActivity.this));
                        postData.put("phoneType", phoneType);
                        postData.put("taskClass", taskClass);
                        postData.put("caller", UserData.getAXBPhone(AXBDCallActivity.this));
                        Api.getInstance().handleDial(postData.toJSONString(), handler, AXBDCallActivity.this);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        Toasty.warning(AXBDCallActivity.this, "请给APP授予拨打电话和获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
                    }
                });
    }

    /**
     * Dials the middle number telX with ACTION_CALL. simDual 2 or 3 picks the first or second
     * call-capable account on API levels above M; other values let the system choose.
     */
    private void callAXBPhone(String telX) {
        try {
            @SuppressWarnings("unchecked")
            Context con = Common.getActivityByContext(this);
            XXPermissions.with(con)
                    .permission(Permission.CALL_PHONE)
                    .permission(Permission.READ_PHONE_STATE)
                    .request(new OnPermissionCallback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            if (!allGranted) {
                                Toasty.warning(AXBDCallActivity.this, "拨打电话授权出错", Toast.LENGTH_SHORT, true).show();
                                return;
                            }
                            Intent call = new Intent(Intent.ACTION_CALL);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                                List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                                if (simDual.equals("2")) {
                                    call.setData(Uri.parse("tel:" + telX));
                                    call.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(0));
                                } else if (simDual.equals("3")) {
                                    call.setData(Uri.parse("tel:" + telX));
                                    call.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(1));
                                } else {
                                    call.setData(Uri.parse("tel:" + telX));
                                }
                            } else {
                                call.setData(Uri.parse("tel:" + telX));
                            }
                            // The call's ids, name, number and type go into CallUtil with Status
                            // Call before the dialer starts; the call timer and call-log timer
                            // here poll Status, and handleCallEnd reads Duration and LastSoundFile
                            // from the same store.
                            isShowFloat = true;
                            tvTip.setText("即将拨打中间号码 " + telX + " ,请知晓！");
                            startTime = System.currentTimeMillis();
                            // Dashes are removed from the stored number, e.g. 010-1234 becomes
                            // 0101234.
                            String number = phoneNumber.replace("-", "");
                            CallUtil.setIntValue(AXBDCallActivity.this, "TaskId", taskId);
                            CallUtil.setIntValue(AXBDCallActivity.this, "PhoneId", phoneId);
                            CallUtil.setIntValue(AXBDCallActivity.this, "CallId", callId);
                            CallUtil.setValue(AXBDCallActivity.this, "Name", cName);
                            CallUtil.setValue(AXBDCallActivity.this, "Number", number);
                            CallUtil.setValue(AXBDCallActivity.this, "Status", "Call");
                            CallUtil.setValue(AXBDCallActivity.this, "Type", "AXB");
                            startActivity(call);
                            // The 500 ms status poll starts only after the call intent is sent;
                            // destroying first keeps an earlier timer from running alongside.
                            destroyCallTimer();
                            startCallTimer();
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                            Toasty.warning(AXBDCallActivity.this, "请给APP授予拨打电话、读取通话记录和获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
                            // After a permanent denial the permission settings page is opened;
                            // otherwise the same request is repeated with this callback.
                            if (doNotAskAgain) {
                                XXPermissions.startPermissionActivity(Common.getActivityByContext(AXBDCallActivity.this), permissions);
                            } else {
                                XXPermissions.with(Common.getActivityByContext(AXBDCallActivity.this))
                                        .permission(Permission.CALL_PHONE)
                                        .permission(Permission.READ_PHONE_STATE)
                                        .request(this);
                            }
                        }
                    });
        } catch (Exception e) {
            Toasty.error(this, "拨号失败，请确认已授权电话拨打权限！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Formats seconds as mm:ss, or hh:mm:ss from one hour, e.g. 75 gives "01:15".
     */
    private String getTimeText(int differ) {
        // Hours appear only when non-zero and are padded to two digits, so 3661 gives 01:01:01 and
        // 36000 gives 10:00:00, while 360000 seconds (100 hours) shows three hour digits.
        int hour = differ / 3600;
        String hourStr;
        if (hour == 0) {
            hourStr = "";
        } else {
            hourStr = String.valueOf(hour);
            if (hourStr.length() == 1) hourStr = "0" + hourStr;
        }
        // Minutes wrap at 60 because hours are shown separately; e.g. 3725 gives hour 1, minute 2,
        // second 5.
        int minute = (differ / 60) % 60;
        String minuteStr;
        if (minute == 0) {
            minuteStr = "00";
        } else {
            minuteStr = String.valueOf(minute);
            if (minuteStr.length() == 1) minuteStr = "0" + minuteStr;
        }
        int second = differ % 60;
        String secondStr;
        if (second == 0) {
            secondStr = "00";
        } else {
            secondStr = String.valueOf(second);
            if (secondStr.length() == 1) secondStr = "0" + secondStr;
        }
        if (!hourStr.isEmpty()) return hourStr + ":" + minuteStr + ":" + secondStr;
        return minuteStr + ":" + secondStr;
    }

    @Override
    protected void onDestroy() {
        // Stops all three timers so no TimerTask posts to the handlers after the activity is gone,
        // and releases the floating window binding if held.
        destroyAutoCallTimer();
        destroyCallTimer();
        destroyGetCallLogTimer();
        if (isConnected) {
            unbindService(mCallServiceConnection);
            isConnected = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Only when finishing, the timers stop early and every launch extra is removed from this
        // activity's intent.
        if (isFinishing()) {
            destroyAutoCallTimer();
            destroyCallTimer();
            destroyGetCallLogTimer();
            Intent i = getIntent();
            i.removeExtra(RECORD_INDEX);
            i.removeExtra(RECORD_MODE);
            i.removeExtra(RECORD_TASK_CLASS);
            i.removeExtra(RECORD_PHONE_LIST);
            i.removeExtra(RECORD_PHONE_NUMBER_LIST);
            i.removeExtra(RECORD_NAME_LIST);
            i.removeExtra(RECORD_PHONE_ID);
            i.removeExtra(PHONE_NUMBER);
            i.removeExtra(NAME);
            i.removeExtra(FROM_TASK);
            i.removeExtra(FROM_CRM);
            i.removeExtra("IsProxy");
            i.removeExtra("AutoClose");
            i.removeExtra("CallWay");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Marks the UI as set up for later onResume checks and stops call-log polling; if a call
        // is under way and overlay permission exists, the floating window service is bound while
        // the activity is out of view.
        isInitUI = false;
        destroyGetCallLogTimer();
        if (grantShow && isShowFloat) {
            openFloatWindow();
        }
        super.onStop();
    }

    /**
     * Left empty, so the back key is ignored and ivClose is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from request 308 restarts the auto-dial countdown when more list entries
        // remain and callAuto is on; other request codes only reach the superclass.
        if (requestCode == 308) {
            if (recordMode.equals(MODE_LIST) && indexValue + 1 < phoneIdList.size() && callAuto) {
                destroyAutoCallTimer();
                startAutoCallTimer();
                tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
            }
        }
    }
}
