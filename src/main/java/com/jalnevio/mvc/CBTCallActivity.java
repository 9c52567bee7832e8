/*
 * Runs a callback-mode outbound call screen for either a single number or a list of numbers passed
 * in the launching Intent. After permission checks in onResume, getPhone posts a request on a
 * background thread. All network replies come back to one Handler keyed by msg.what. One branch
 * stores the task, phone-type and call ids and calls getPhoneNext, which posts a number-verify
 * request. Another branch reads a forbid value and then warns, cancels with an uploaded status, or
 * dials through callPhone. Call progress is shared with other components through CallUtil keys
 * such as "Status", "Duration" and "CallDate", which three java.util.Timer loops poll: one shows
 * elapsed time and detects "End", one counts down to auto-dial the next list entry, and one
 * watches for a fresh incoming call-log entry. While a dial is in progress, the screen binds a
 * floating-window service when it stops and unbinds it on resume or destroy.
 */
package com.jalnevio.mvc;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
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
import com.jalnevio.mvc.util.UserData;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CBTCallActivity extends AppCompatActivity {

    private static final String TAG = "CBTCallActivity";

    /**
     * Intent extra keys that onCreate reads and onPause removes when the activity finishes;
     * "IsProxy", "AutoClose" and "CallWay" are read as literals beside them. A caller must use
     * these exact names, or the values fall back to 0, false or null.
     */
    public static final String RECORD_PHONE_ID = "PhoneId";
    public static final String RECORD_MODE = "RecordMode";
    public static final String RECORD_TASK_CLASS = "TaskClass";
    public static final String RECORD_INDEX = "Index";
    public static final String RECORD_PHONE_LIST = "PhoneIdList";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String NAME = "Name";
    public static final String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
    public static final String RECORD_NAME_LIST = "NameList";
    public static final String FROM_TASK = "FromTask";
    public static final String FROM_CRM = "FromCRM";
    /**
     * When true, a normal call end (handleCallEnd with what 0) finishes the screen at once.
     * Cancelling at the "already connected today" prompt then uploads status 7 instead of only
     * marking the entry as skipped.
     */
    private boolean isProxy;
    /**
     * When true, a normal call end sets result code 306 with ResultCallStatus 3 and ResultCallId
     * set to the phone id, then finishes the screen.
     */
    private boolean autoClose;

    /**
     * Values of recordMode. SINGLE needs a nonzero phoneId extra. LIST needs a non-empty
     * phoneIdList and takes the current entry from indexValue in the three parallel lists.
     */
    public static final String MODE_SINGLE = "SINGLE";
    public static final String MODE_LIST = "LIST";

    /**
     * Zero-based position in the list-mode lists. setIndex shows it one-based, so index 2 of 5
     * entries displays "3/5".
     */
    private int indexValue;
    private int phoneId;
    /**
     * phoneType, taskId and callId stay 0 until the handler's 602 branch fills them from the
     * server result. They are then sent with the verify, dial, tag and upload requests.
     */
    private int phoneType;
    private int taskClass;
    private int taskId;
    private int callId;
    private String phoneNumber;
    /**
     * Parallel lists: the same index gives an entry's id, number and name. onCreate replaces these
     * with the Intent's lists, so every list must be at least as long as phoneIdList.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private ArrayList<String> phoneNumberList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    private String cName;
    private String recordMode;
    private boolean fromTask;
    private boolean fromCRM;
    /**
     * Passed unchanged from the Intent into the request built by getPhone; it defaults to 0.
     */
    private int callWay;

    // 呼叫过程变量
    private SharedPreferences preferences;
    private Timer timerCall;
    private TimerTask timerCallTask;
    private Timer timerAutoCall;
    private TimerTask timerAutoCallTask;
    private Timer timerGetCallLog;
    private TimerTask timerGetCallLogTask;
    private String soundFilePath = "";
    /**
     * Base countdown length, in seconds, before the next list entry is dialled automatically. It
     * is read from the "CallConfig" preferences with a default of 10.
     */
    private int spinValue;
    private boolean callAuto;
    /**
     * Lets onResume run the permission flow only on the first resume. noDataExit clears it so that
     * bad input never reaches the call flow.
     */
    private boolean isStart = true;
    /**
     * Seconds left on the auto-dial countdown. The timer thread decrements it, and handleAutoShow
     * reads it on the main thread to draw the button label.
     */
    private int remainTime;
    /**
     * Wall-clock milliseconds at which the dial request started; handleCallShow subtracts it from
     * the current time to show elapsed time.
     */
    private long startTime;
    /**
     * When true, the add button opens the tag picker instead of a summary screen, and each runtime
     * reply also fetches the tag options.
     */
    private boolean onlyTags;

    /**
     * True from onCreate until the first onStop. onResume uses it so the call-log watcher is
     * restarted only when the user comes back to the screen, not on the first resume.
     */
    private boolean isInitUI;

    // 进度对话框
    private LoadingDialog progressDialog;
    // 画面视图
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
    private View clNext;
    private TextView tvGoNext;
    private TextView tvNextName;
    private TextView tvNextPhone;
    private TextView tvNextBelong;

    private TaskGuideDialog taskGuideDialog;
    private PersonInfoDialog personInfoDialog;
    private PersonInfoDialog personInfoDialogNext;
    private List<Map<String, Object>> tagsItems = new ArrayList<>();

    /**
     * Set once a dial request has been posted and cleared by setHangUp. Together with grantShow it
     * decides whether onStop opens the floating window.
     */
    private boolean isShowFloat = false;
    /**
     * Whether the overlay permission was held when permissionCall ran; it is not checked again
     * later.
     */
    private boolean grantShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cb_call);

        // Keeps the display on while this screen is shown, so countdowns and call status stay
        // visible without touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set before the input checks below. If they exit early, onResume still sees this as true
        // and skips the block that reads tvAdd, which has not been bound yet.
        isInitUI = true;

        Intent intent = getIntent();
        // Missing int and boolean extras fall back to 0 or false. String extras, including
        // recordMode, come back null when absent.
        phoneId = intent.getIntExtra(RECORD_PHONE_ID, 0);
        taskClass = intent.getIntExtra(RECORD_TASK_CLASS, 0);
        indexValue = intent.getIntExtra(RECORD_INDEX, 0);
        recordMode = intent.getStringExtra(RECORD_MODE);

        phoneIdList = intent.getIntegerArrayListExtra(RECORD_PHONE_LIST);
        phoneNumberList = intent.getStringArrayListExtra(RECORD_PHONE_NUMBER_LIST);
        nameList = intent.getStringArrayListExtra(RECORD_NAME_LIST);

        phoneNumber = intent.getStringExtra(PHONE_NUMBER);
        cName = intent.getStringExtra(NAME);
        fromTask = intent.getBooleanExtra(FROM_TASK, false);
        fromCRM = intent.getBooleanExtra(FROM_CRM, false);
        isProxy = intent.getBooleanExtra("IsProxy", false);
        autoClose = intent.getBooleanExtra("AutoClose", false);
        callWay = intent.getIntExtra("CallWay", 0);

        // Defaults a missing name to empty so later isEmpty checks and text concatenation never
        // see null.
        if (cName == null) {
            cName =  "";
        }

        // In list mode, the current entry is taken from the three lists at indexValue. For
        // example, index 1 of ids [7, 9, 12] gives phoneId 9 with the second number and second
        // name.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                noDataExit();
                return;
            } else {
                phoneId = phoneIdList.get(indexValue);
                phoneNumber = phoneNumberList.get(indexValue);
                cName = nameList.get(indexValue);
            }
        } else if (recordMode.equals(MODE_SINGLE)) {
            if (phoneId == 0) {
                noDataExit();
                return;
            }
        }

        // 获取呼叫配置
        preferences = getSharedPreferences("CallConfig", MODE_PRIVATE);
        // Auto-dial is on by default. remainTime starts at the base value and is recomputed with a
        // random extra whenever the countdown is initialised.
        callAuto = preferences.getBoolean("callAuto", true);
        spinValue = preferences.getInt("spinValue", 10);
        remainTime = spinValue;

        onlyTags = preferences.getBoolean("OnlyTags", false);

        // Order matters: initEvent attaches listeners to views that initView binds, and setIndex
        // writes into tvListIndex.
        initView();
        initEvent();
        setIndex();

        // Created up front so the phone-number click handler and onResume can always dismiss the
        // previous dialog before building a new one.
        personInfoDialog = new PersonInfoDialog(CBTCallActivity.this, false);

        // Built here while taskId is still 0; the 602 branch of the handler rebuilds it once the
        // real task id arrives.
        if (fromTask) {
            taskGuideDialog = new TaskGuideDialog(CBTCallActivity.this, taskId);
            taskGuideDialog.build();
        }

        // Preloads the preview of the following entry only when one exists. With 3 entries, index
        // 1 satisfies 1 <= 1 and previews index 2, while index 2 previews nothing.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
            if (indexValue <= (phoneIdList.size() - 2)) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                cNameNext = nameList.get(indexValue + 1);
                personInfoDialogNext = new PersonInfoDialog(CBTCallActivity.this, false);
            }
        }
    }


    /**
     * Explains why call permissions are needed, in a dialog that cannot be cancelled. "Authorize"
     * runs the request; "no thanks" closes the screen.
     */
    private void checkCallPermission() {
        MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
        builder.setMessage("回拨模式外呼，需要读取手机通话状态的权限，否则将无法外呼。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCallPermission();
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

    private void getCallPermission() {
        // The permission set depends on the user's sound settings. With recording on and not
        // forced, record-audio and storage access are requested as well; otherwise only phone
        // state and call log are requested.
        if (UserData.getSoundStatus(CBTCallActivity.this) && !UserData.getForceSound(CBTCallActivity.this)) {
            XXPermissions.with(CBTCallActivity.this)
                    .permission(Permission.READ_PHONE_STATE)
                    .permission(Permission.READ_CALL_LOG)
                    .permission(Permission.RECORD_AUDIO)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    // Only a full grant starts the call from here; a partial grant does nothing in
                    // this callback.
                    if (all) {
                        permissionCall();
                    }
                }
                public void onDenied(List<String> permissions, boolean never) {
                    // Saves the denial under the "Phone" key as "Never" or "False" so other
                    // screens can tell a permanent refusal from a one-time one.
                    if (never) {
                        PermissionCheck.setValue(CBTCallActivity.this, "Phone", "Never");
                    } else {
                        PermissionCheck.setValue(CBTCallActivity.this, "Phone", "False");
                    }
                    // Builds the notice from the denied permissions. Denying only the call log,
                    // for example, yields just the call-log label before the closing hint to
                    // re-enable it in the user center.
                    StringBuilder issuePermissions = new StringBuilder("您未同意：");
                    if (permissions.contains(Permission.READ_PHONE_STATE)) {
                        issuePermissions.append("手机状态权限 ");
                    }
                    if (permissions.contains(Permission.READ_CALL_LOG)) {
                        issuePermissions.append("通话记录权限 ");
                    }
                    if (permissions.contains(Permission.RECORD_AUDIO)) {
                        issuePermissions.append("通话录音权限 ");
                    }
                    if (permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)) {
                        issuePermissions.append("存储访问权限 ");
                    }
                    issuePermissions.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                    noPermissionExit(issuePermissions.toString());
                }
            });
        } else {
            XXPermissions.with(CBTCallActivity.this)
                    .permission(Permission.READ_PHONE_STATE)
                    .permission(Permission.READ_CALL_LOG)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                permissionCall();
                            }
                        }
                        public void onDenied(List<String> permissions, boolean never) {
                            if (never) {
                                PermissionCheck.setValue(CBTCallActivity.this, "Phone", "Never");
                            } else {
                                PermissionCheck.setValue(CBTCallActivity.this, "Phone", "False");
                            }
                            StringBuilder issuePermissions = new StringBuilder("您未同意：");
                            if (permissions.contains(Permission.READ_PHONE_STATE)) {
                                issuePermissions.append("手机状态权限 ");
                            }
                            if (permissions.contains(Permission.READ_CALL_LOG)) {
                                issuePermissions.append("通话记录权限 ");
                            }
                            issuePermissions.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                            noPermissionExit(issuePermissions.toString());
                        }
                    });
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button closes the whole call screen.
     */
    private void noPermissionExit(String tip) {
        MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
        builder.setMessage(tip);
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

    /** 个人标签 */
    private void setTagsData(List<Map<String, Object>> result) {
        Map<String, Object> map;
        // Clears before filling, so each reply replaces the options rather than appending to them.
        // Each server item's tagColor, tagName and tagId are copied under the ListItemImage,
        // ListItemTitle and ListItemId keys of the maps that Control.DataChoice receives. An empty
        // result leaves the list empty.
        tagsItems.clear();
        for (int i = 0; i < result.size(); i++) {
            map = new HashMap<>();
            map.put("ListItemImage", result.get(i).get("tagColor"));
            map.put("ListItemTitle", result.get(i).get("tagName"));
            map.put("ListItemId", result.get(i).get("tagId"));
            tagsItems.add(map);
        }
    }

    private void noDataExit() {
        // Clearing isStart stops onResume from starting the permission and call flow for invalid
        // input.
        isStart = false;
        MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    private void permissionCall() {
        // 判断是否拥有悬浮窗权限
        if (XXPermissions.isGranted(CBTCallActivity.this, Permission.SYSTEM_ALERT_WINDOW)) {
            grantShow = true;
        } else {
            grantShow = false;
        }
        firstCall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One-shot permission check on the first resume. It uses the same two permission sets as
        // getCallPermission and falls back to the explanation dialog when anything is missing.
        if (isStart) {
            isStart = false;
            if (UserData.getSoundStatus(CBTCallActivity.this) && !UserData.getForceSound(CBTCallActivity.this)) {
                if (XXPermissions.isGranted(CBTCallActivity.this, Permission.READ_PHONE_STATE) && XXPermissions.isGranted(CBTCallActivity.this, Permission.READ_CALL_LOG) && XXPermissions.isGranted(CBTCallActivity.this, Permission.MANAGE_EXTERNAL_STORAGE) && XXPermissions.isGranted(CBTCallActivity.this, Permission.RECORD_AUDIO)) {
                    permissionCall();
                } else {
                    checkCallPermission();
                }
            } else {
                if (XXPermissions.isGranted(CBTCallActivity.this, Permission.READ_PHONE_STATE) && XXPermissions.isGranted(CBTCallActivity.this, Permission.READ_CALL_LOG)) {
                    permissionCall();
                } else {
                    checkCallPermission();
                }
            }
        }
        // isInitUI is false only after onStop. tvAdd is hidden only while checking or dialing
        // (setChecking and setDialing), so this runs only when the user returns mid-call. The
        // watcher is started only when none is running.
        if (!isInitUI && tvAdd.getVisibility() == View.GONE) { // 添加按钮隐藏时，表示呼叫中又切回来
            // 预处理判断是否有通话记录
            try {
                if (timerGetCallLog == null) {
                    destroyGetCallLogTimer();
                    startGetCallLogTimer();
                }
            } catch (Exception ignored) {
            }
        }
        // Unbinds the floating-window service as soon as the screen is back in front, so the float
        // only exists while this activity is hidden.
        if (isConnected) {
            unbindService(mCallServiceConnection);
            isConnected = false;
        }
        // 从浮窗切换回来，则重新弹出客户信息
        try {
            // The flag is reset before the dialog is rebuilt, so the customer info pops up once
            // per return from the float.
            if (CallUtil.getBooleanValue(CBTCallActivity.this, "FloatBack")) {
                CallUtil.setBooleanValue(CBTCallActivity.this, "FloatBack", false);
                personInfoDialog.dismiss();
                personInfoDialog = new PersonInfoDialog(CBTCallActivity.this, false);
                personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                personInfoDialog.popOutShadow(tvMessagePhone, true);
            }
        } catch (Exception e) {
        }
    }

    private void firstCall() {
        // A callback call needs the user's own answering number. If none is saved, the user is
        // sent to set one; otherwise the runtime request starts.
        if (UserData.getCBPhone(CBTCallActivity.this).isEmpty()) {
            noPhoneChecked();
        } else {
            // 预处理显示判别电话的基本信息
            getPhone();
        }
    }

    //开启浮窗服务并绑定
    private void openFloatWindow() {
        // BIND_AUTO_CREATE creates the service if needed. isConnected keeps the bind result so
        // onResume and onDestroy unbind only after a successful bind.
        Intent callIntent = new Intent(CBTCallActivity.this, FloatCBTCallWindowService.class);
        isConnected = bindService(callIntent, mCallServiceConnection, BIND_AUTO_CREATE);
    }

    public  boolean isConnected = false;
    private FloatCBTCallWindowService.MyBinder mBinder;
    ServiceConnection mCallServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = (FloatCBTCallWindowService.MyBinder)iBinder;
            // Registers a callback with the service as soon as the binder arrives; voice-state
            // changes are received but not acted on here.
            mBinder.getService().setCallback(new FloatCBTCallWindowService.CallBack() {
                @Override
                public void onChangedVoiceState(boolean isOn) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Posts the runtime request for the current phoneId off the main thread. The reply arrives on
     * handler, whose 602 branch stores taskId, phoneType and callId and continues with
     * getPhoneNext.
     */
    private void getPhone() {
        new Thread() {
            public void run() {
                JSONObject requestJson = new JSONObject();
                requestJson.put("phoneId", phoneId);

                requestJson.put("callType", UserData.getCallType(CBTCallActivity.this));
                requestJson.put("callWay", callWay);
                requestJson.put("taskClass", taskClass);

                Api.getInstance().handleDialingRuntime(requestJson.toJSONString(), handler, CBTCallActivity.this);
            }
        }.start();
    }

    /**
     * Preview of the list entry after the current one. These fields are written only when such an
     * entry exists, so they stay null in single mode.
     */
    private String phoneNumberNext;
    private String cNameNext;
    private int phoneIdNext;

    private void getPhoneNext() {
        try {
            // Binds the views again if they have not been bound, so the text writes below have
            // targets.
            if (tvMessagePhone == null) {
                initView();
            }
            // 处理下一条号码的显示
            if (phoneNumberNext != null) {
                tvNextPhone.setText(phoneNumberNext);
                tvNextName.setText(cNameNext);
                new Thread() {
                    public void run() {
                        // Looks up location and operator only for 11-character numbers without a
                        // "****" mask, sending just the first seven characters. Masked or
                        // differently sized numbers keep the preview without that line.
                        if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                            Map<String, Object> requestBody = new HashMap<>();
                            requestBody.put("phoneNumber", phoneNumberNext.substring(0, 7));
                            Api.getInstance().handlePhoneOperator(requestBody, handler, CBTCallActivity.this);
                        }
                    }
                }.start();
            }

            // Removes all whitespace before display and before the verify request. For example,
            // "138 0000 0000" becomes "13800000000".
            phoneNumber = phoneNumber.replaceAll("\\s", "");
            tvMessagePhone.setText(phoneNumber);

            // The name line is hidden when there is no name instead of showing an empty label.
            if (cName.isEmpty()) {
                tvMessageName.setVisibility(View.GONE);
            } else {
                tvMessageName.setVisibility(View.VISIBLE);
                tvMessageName.setText("客户姓名：" + cName);
            }

            new Thread() {
                public void run() {

                    JSONObject requestBody = new JSONObject();
                    requestBody.put("phoneType", phoneType);
                    requestBody.put("callType", UserData.getCallType(CBTCallActivity.this));
                    requestBody.put("phoneNumber", phoneNumber);

                    Api.getInstance().handlePhoneVerify(requestBody.toJSONString(), handler, CBTCallActivity.this);
                }
            }.start();
            // Hides every action button and shows the checking text until the handler's 238 branch
            // decides whether to dial.
            setChecking();
        } catch (Exception e) {
            Toasty.warning(CBTCallActivity.this, "数据加载出现问题，请重新拨打！", Toast.LENGTH_LONG, true).show();
            finish();
        }
    }

    private void startToDial() {
        // Dials only when Common.checkOverLimit returns true. Otherwise the screen stays in its
        // checking layout with no action buttons.
        if (Common.checkOverLimit(CBTCallActivity.this)) {
            setDialing();
            callPhone();
        }
    }

    /**
     * Dialog that cannot be cancelled, shown when no answering number is set. Both buttons finish
     * this screen, and one of them opens the call configuration first.
     */
    private void noPhoneChecked() {
        MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
        builder.setMessage("用于回拨接听的手机号还没有设置\n请先完成设置！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(CBTCallActivity.this, CallConfigActivity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a server failure message. Dismissing it leaves the screen in its hung-up state so the
     * user can redial.
     */
    private void cbtFail(String tip) {
        MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
        builder.setMessage(tip);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Marks the entry as skipped and offers redial.
     */
    private void setStatusSkip() {
        Common.setStatusSkip(CBTCallActivity.this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void initView() {
        tvMessageStatus = (TextView) findViewById(R.id.tvMessageStatus);

        tvMessagePhone = (TextView) findViewById(R.id.tvMessagePhone);
        // Underlines the number to show it can be tapped. setFlags replaces every paint flag,
        // which is why anti-aliasing is switched back on right after.
        tvMessagePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvMessagePhone.getPaint().setAntiAlias(true);

        tvMessageName = (TextView) findViewById(R.id.tvMessageName);
        tvMessageTip = (TextView) findViewById(R.id.tvMessageTip);
        tvCallStatus = (TextView) findViewById(R.id.tvCallStatus);

        tvTime = (TextView) findViewById(R.id.tvTime);
        tvListIndex = (TextView) findViewById(R.id.tvListIndex);

        ivClose = (ImageView) findViewById(R.id.ivClose);
        tvReDial = (TextView) findViewById(R.id.tvReDial);
        tvDialNext = (TextView) findViewById(R.id.tvDialNext);

        tvAdd = (TextView) findViewById(R.id.tvAdd);
        if (onlyTags) {
            tvAdd.setText("标记客户");
        } else {
            tvAdd.setText("记录小结");
        }

        tvTags = (TextView) findViewById(R.id.tvTags);
        tvTagsId = (TextView) findViewById(R.id.tvTagsId);

        tvTip = (TextView) findViewById(R.id.tvTip);
        clNext = findViewById(R.id.clNext);
        tvGoNext = (TextView) findViewById(R.id.tvGoNext);
        tvNextName = (TextView) findViewById(R.id.tvNextName);
        tvNextPhone = (TextView) findViewById(R.id.tvNextPhone);
        tvNextPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNextPhone.getPaint().setAntiAlias(true);

        tvNextBelong = (TextView) findViewById(R.id.tvNextBelong);

        // The next-entry panel starts hidden; setHangUp shows it after a call when more entries
        // follow.
        clNext.setVisibility(View.GONE);
        if (recordMode.equals(MODE_SINGLE)) {
            tvListIndex.setVisibility(View.GONE);
        }
        // A one-entry list hides the "n/m" counter, the same as single mode.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() == 1) {
            tvListIndex.setVisibility(View.GONE);
        }
        // The guide button appears only for task calls, matching the taskGuideDialog that is built
        // only when fromTask is set.
        if (fromTask) {
            findViewById(R.id.fabGuide).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fabGuide).setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        // Each listener runs only when Common.isNotFastDoubleClick passes, so a quick repeated tap
        // triggers it once.
        tvMessagePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // A fresh dialog is built on every tap with the current phoneId and taskId, so
                    // it matches the entry reached after dialNext.
                    personInfoDialog.dismiss();
                    personInfoDialog = new PersonInfoDialog(CBTCallActivity.this, false);
                    personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                    personInfoDialog.popOutShadow(tvMessagePhone, true);
                }
            }
        });
        tvNextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Rebuilds the preview dialog for the next entry each time so it reflects the
                    // current phoneIdNext and phoneNumberNext.
                    personInfoDialogNext.dismiss();
                    personInfoDialogNext = new PersonInfoDialog(CBTCallActivity.this, false);
                    personInfoDialogNext.build(phoneIdNext, phoneNumberNext, taskClass, taskId);
                    personInfoDialogNext.popOutShadow(tvNextPhone, true);
                }
            }
        });
        findViewById(R.id.fabGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    taskGuideDialog.popOutShadow(tvMessagePhone);
                }
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    quitConfirm();
                }
            }
        });

        tvReDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // A running countdown is stopped and the button reverts to its green "dial
                    // next" look before the same entry is fetched again.
                    if (callAuto && timerAutoCall != null) {
                        destroyAutoCallTimer();
                        tvDialNext.setText(R.string.call_dial_next);
                        tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    }

                    getPhone();
                }
            }
        });

        tvDialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // While the countdown runs, the first tap only stops it. A later tap, with no
                    // timer left, dials the next entry.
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
                    // Skips one entry without dialing and moves the preview forward. With 4
                    // entries at index 1, indexValue becomes 2 and the preview shows index 3. From
                    // index 2 it becomes 3, 3 <= 2 fails, and the else branch hides the button.
                    indexValue = indexValue + 1;
                    if (indexValue <= (phoneIdList.size() - 2)) {
                        phoneIdNext = phoneIdList.get(indexValue + 1);
                        phoneNumberNext = phoneNumberList.get(indexValue + 1);
                        cNameNext = nameList.get(indexValue + 1);
                        tvNextPhone.setText(phoneNumberNext);
                        tvNextName.setText(cNameNext);
                        new Thread() {
                            public void run() {
                                if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                                    Map<String, Object> requestBody = new HashMap<>();
                                    requestBody.put("phoneNumber", phoneNumberNext.substring(0, 7));
                                    Api.getInstance().handlePhoneOperator(requestBody, handler, CBTCallActivity.this);
                                }
                            }
                        }.start();
                    } else {
                        // At the end of the list, a running countdown is stopped so it cannot dial
                        // past the last entry.
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        tvGoNext.setVisibility(View.GONE);
                        Toasty.info(CBTCallActivity.this, "已经最后一通！", Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Three paths. CRM calls open a new customer log with request code 406.
                    // Tag-only mode opens the tag picker, which writes into tvTags and tvTagsId.
                    // Otherwise the quick-add screen opens for this phone.
                    if (fromCRM) {
                        // The countdown is stopped before another screen opens, so the next number
                        // is not dialled while the user is writing.
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intentLog = new Intent(CBTCallActivity.this, CustomerLogEditActivity.class);
                        intentLog.putExtra("LogMode", "NewLog");
                        intentLog.putExtra("CustomerId", phoneId);
                        intentLog.putExtra("FromCall", true);
                        startActivityForResult(intentLog, 406);
                    } else if (onlyTags) {
                        Control.DataChoice(CBTCallActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：");
                    } else {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intent = new Intent(CBTCallActivity.this, QuickAddActivity.class);
                        intent.putExtra("TaskId", taskId);
                        intent.putExtra("TaskClass", taskClass);
                        intent.putExtra("PhoneId", phoneId);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        startActivity(intent);
                    }
                }
            }
        });

        tvTagsId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A chosen tag id written into tvTagsId triggers an update request. The 626 branch
                // clears the field after success, which fires this watcher again with empty text;
                // the length check ignores that.
                if (tvTagsId.getText().toString().length() > 0) {
                    new Thread(() -> {
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("phoneId", phoneId);
                        requestBody.put("taskId", taskId);
                        requestBody.put("taskClass", taskClass);
                        // A "0" selection is sent as tag id 0; any other text is parsed as the
                        // numeric tag id.
                        if (tvTagsId.getText().toString().equals("0") ||
                                tvTagsId.getText().toString().isEmpty()) {
                            requestBody.put("tagId", 0);
                        } else {
                            requestBody.put("tagId", Integer.valueOf(tvTagsId.getText().toString()));
                        }
                        if (!tvTagsId.getText().toString().equals("")) {
                            Api.getInstance().handleUpdateTaskPhoneTag(requestBody.toJSONString(), handler, CBTCallActivity.this);
                        }}).start();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void quitConfirm() {
        // While checking or dialing (add button hidden), the first tap clears Status and ends the
        // call as unconnected through what 1. setHangUp then shows the add button again, so a
        // second tap closes the screen.
        if (tvAdd.getVisibility() == View.GONE) {
            CallUtil.setValue(CBTCallActivity.this, "Status", "");
            handleCallEnd.sendEmptyMessage(1);
        } else {
            finish();
        }
    }

    private void setCallStatus(String dial1) {
        new Thread(()->{
            // "0" skips the upload. Any other code counts toward today's calls and is uploaded as
            // callStatus code plus one with zero length, so "4" is sent as 5 and "7" as 8.
            if (!dial1.equals("0")) {
                CallUtil.updateCallToday(CBTCallActivity.this);
                JSONObject requestBody = new JSONObject();
                requestBody.put("taskId", taskId);
                requestBody.put("phoneId", phoneId);
                requestBody.put("callId", callId);
                int dial = Integer.parseInt(dial1) + 1;
                requestBody.put("callStatus", dial);
                requestBody.put("callLen", 0);
                requestBody.put("callTime", Common.getSysNowTime());
                requestBody.put("callType", UserData.getCallType(CBTCallActivity.this));
                requestBody.put("cardSequence", 0);
                requestBody.put("filepath", "");

                Api.getInstance().handleUploadDialResult(requestBody.toJSONString(), handler, CBTCallActivity.this);
            }
            // The screen is updated on the main thread after the upload. Codes 4 and 5 also show
            // the risk or blacklist status, while 7 only shows the hung-up layout.
            runOnUiThread(()->{
                setHangUp();
                if (dial1.equals("4")) {
                    tvTime.setText("通话时间 00:00");
                    setStatusRisk();
                } else if (dial1.equals("5")) {
                    tvTime.setText("通话时间 00:00");
                    setStatusBlack();
                }
            });
        }).start();
    }

    private void dialNext() {
        // Advances only when another entry exists. With 3 entries at index 1, it moves to index 2,
        // updates the counter and fetches that entry. No preview is set because 2 <= 1 fails.
        if (indexValue < (phoneIdList.size() - 1)) {
            indexValue = indexValue + 1;
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);

            setIndex();

            if (indexValue <= (phoneIdList.size() - 2)) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                cNameNext = nameList.get(indexValue + 1);
            }

            // 拨打下一个
            getPhone();
        } else {
            Toasty.info(CBTCallActivity.this, "已是最后一通电话！", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void setIndex() {
        if (recordMode.equals(MODE_LIST)) {
            // Shown one-based, for example "3/5" for index 2.
            tvListIndex.setText((indexValue + 1) + "/" + phoneIdList.size());
        }
    }

    private void setHangUp() {
        tvTip.setVisibility(View.GONE);
        tvAdd.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        tvCallStatus.setVisibility(View.VISIBLE);

        // Only lists with more than one entry get next-entry controls. On the last entry, for
        // example index 2 of 3 where 2 + 1 == 3, they are hidden. Otherwise the countdown restarts
        // with the button turned red.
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

        // A finished call no longer needs the floating window when the screen is left.
        isShowFloat = false;
    }

    private void setStatusConnected() {
        Common.setStatusConnected(CBTCallActivity.this, tvCallStatus, 1, 0);
    }

    private void setStatusUnConnected() {
        Common.setStatusUnConnected(CBTCallActivity.this, tvCallStatus, 1, 0);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void setStatusNew() {
        Common.setStatusNew(CBTCallActivity.this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void setStatusRisk() {
        Common.setStatusRisk(CBTCallActivity.this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
    }

    private void setStatusBlack() {
        Common.setStatusBlackForCall(CBTCallActivity.this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as setDialing with different text. Both stop any countdown so it cannot fire
     * during a check.
     */
    private void setChecking() {
        tvTip.setVisibility(View.VISIBLE);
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

    /**
     * Ticks every 500 ms starting immediately. A TimerTask can be scheduled only once and a
     * cancelled Timer cannot be reused, so callPhone destroys the old pair before calling this.
     */
    private void startCallTimer() {
        if (timerCall == null) {
            initCallTimer();
        }
        timerCall.schedule(timerCallTask, 0, 500);
    }

    public void initCallTimer() {
        // 定义定时器
        timerCallTask = new TimerTask() {
            // Each tick refreshes the elapsed time. When another component sets Status to "End",
            // the value is cleared first so the next tick does not end the call twice. The
            // call-log watcher is then stopped and handleCallEnd receives what 0.
            public void run() {
                handleCallShow.sendEmptyMessage(0);
                if (CallUtil.getValue(CBTCallActivity.this, "Status").equals("End")) {
                    CallUtil.setValue(CBTCallActivity.this, "Status", "");
                    destroyGetCallLogTimer();
                    handleCallEnd.sendEmptyMessage(0);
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

    private void startAutoCallTimer() {
        if (timerAutoCall == null) {
            initAutoCallTimer();
        }
        // Ticks every second starting at once. Callers destroy the previous timer first so a fresh
        // task and a fresh remaining time are used.
        timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
    }

    public void initAutoCallTimer() {
        // Adds a random extra to the configured delay. For example, spinValue 10 with getRandom(6)
        // returning 3 gives a 13-second countdown.
        remainTime = spinValue + Common.getRandom(6);
        // 定义定时器
        timerAutoCallTask = new TimerTask() {
            public void run() {
                handleAutoShow.sendEmptyMessage(0);
                remainTime = remainTime - 1;
                // The display message is sent before the decrement, and the next dial fires only
                // on exactly zero, where the countdown stops.
                if (remainTime == 0) {
                    // Cancelling the task stops further ticks; handleAutoCall then runs dialNext
                    // on the main thread.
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

    private void startGetCallLogTimer() {
        if (timerGetCallLog == null) {
            initGetCallLogTimer();
        }
        // Waits 3 seconds, then checks once per second.
        timerGetCallLog.schedule(timerGetCallLogTask, 3000, 1000);
    }

    public void initGetCallLogTimer() {
        // 定义定时器
        timerGetCallLogTask = new TimerTask() {
            public void run() {
                // Acts only while a dial is in progress (Status "Call", set by callPhone). It
                // takes the latest incoming entry from CallUtil.getRecentInData and compares its
                // date with the saved "CallDate".
                if (CallUtil.getValue(CBTCallActivity.this, "Status").equals("Call")) {
                    Map<String, String> result = CallUtil.getRecentInData(CBTCallActivity.this);
                    if (result != null) {
                        try {
                            if (!result.get("date").equals(CallUtil.getValue(CBTCallActivity.this, "CallDate"))) {
                                long time = Common.getTimeMillisFromString(result.get("date"));
                                long now = System.currentTimeMillis();
                                // Only a new entry dated within the past 30 seconds opens the sync
                                // screen. One 12 seconds old qualifies, while one 45 seconds old
                                // or dated in the future is ignored. Parse failures are swallowed.
                                if (now > time && (now - time) < 30 * 1000) {
                                    handleCallSync.sendEmptyMessage(0);
                                }
                            }
                        } catch (Exception e) {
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

    /**
     * Each of these Handlers is created while the activity is constructed on the main thread, so
     * its messages run there and may touch views.
     */
    Handler handleAutoShow = new Handler() {
        public void handleMessage(Message msg) {
            // Fills remainTime into the call_dial_next_auto string resource for the "dial next"
            // button label.
            String timeTxt = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), remainTime);
            tvDialNext.setText(timeTxt);
        }
    };

    Handler handleAutoCall = new Handler() {
        public void handleMessage(Message msg) {
            dialNext();
        }
    };

    Handler handleCallSync = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = new Intent(CBTCallActivity.this, SimCallSyncActivity.class);
            // NEW_TASK lets the sync screen start from this timer-driven path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    Handler handleCallShow = new Handler() {
        public void handleMessage(Message msg) {
            // Shows elapsed seconds since startTime. For example, 125000 ms gives 125 s, shown as
            // "02:05".
            long callDuration = System.currentTimeMillis() - startTime;
            tvTime.setText("耗时 " + getTimeText(((int) callDuration / 1000)));
        }
    };

    Handler handleCallEnd = new Handler() {
        // Receives what 0 from the call timer when Status becomes "End", and what 1 from
        // quitConfirm or a failed dial request.
        public void handleMessage(Message msg) {
            // 通话结束处理
            destroyCallTimer();

            setHangUp();

            String callDuration = CallUtil.getValue(CBTCallActivity.this, "Duration");

            // A "Duration" of "0", or an end with what 1, means not connected; any other value is
            // parsed as seconds.
            if (msg.what == 1 || callDuration.equals("0")) {
                tvTime.setText("通话 00:00");
                setStatusUnConnected();
            } else {
                tvTime.setText("通话 " + getTimeText(Common.parseInt(callDuration)));
                setStatusConnected();
            }

            soundFilePath = CallUtil.getValue(CBTCallActivity.this, "LastSoundFile");
            soundFilePath = "";
            // 若是开启了自动关闭，则回写完结果即关闭
            if (msg.what == 0) {
                if (isProxy) {
                    finish();
                }
                if (autoClose) {
                    Bundle callBack = new Bundle();
                    callBack.putInt("ResultCallStatus", 3);
                    callBack.putInt("ResultCallId", phoneId);
                    Intent intent = new Intent();
                    intent.putExtras(callBack);
                    setResult(306, intent);
                    finish();
                }
            }
        }
    };

    /**
     * Formats seconds as mm:ss, with the hour in front (h:mm:ss) from one hour on. Examples: 65 s
     * gives "01:05", and 3725 s gives "1:02:05".
     */
    private String getTimeText(int i) {
        // Splits whole hours off first, then minutes from the rest, then seconds. For example, 59
        // gives h 0 and m 0, so the result is "00:59".
        int h = i / 3600;
        int h_m = h * 3600;
        String hText;
        if (h == 0) hText = "";
        else hText = String.valueOf(h);

        int m = (i - h_m) / 60;
        int m_m = h_m + m * 60;
        String mText;
        if (m == 0) mText = "00";
        else {
            mText = String.valueOf(m);
            // Minutes and seconds are padded to two digits, so 7 becomes "07". Hours are never
            // padded, so 36000 s gives "10:00:00".
            if (mText.length() == 1) {
                mText = "0" + mText;
            }
        }

        int s = i - m_m;
        String sText;
        if (s == 0) sText = "00";
        else {
            sText = String.valueOf(s);
            if (sText.length() == 1) {
                sText = "0" + sText;
            }
        }

        return (hText.isEmpty() ? "" : hText + ":") + mText + ":" + sText;
    }

    private void callPhone() {
        // Checks phone-state and call-log permission again before dialing. Only a full grant
        // proceeds; otherwise a warning toast is shown.
        XXPermissions.with(Common.getActivityByContext(CBTCallActivity.this))
                .permission(Permission.READ_PHONE_STATE)
                .permission(Permission.READ_CALL_LOG)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            // Hyphens are removed from the number stored for the call components.
                            // Together with the name, id, "Call" status and "CBT" type, these are
                            // the CallUtil values the watchers and other components read.
                            String PhoneNumber = phoneNumber.replace("-", "");

                            CallUtil.setValue(CBTCallActivity.this, "Name", cName);
                            CallUtil.setValue(CBTCallActivity.this, "Number", PhoneNumber);
                            CallUtil.setIntValue(CBTCallActivity.this, "PhoneId", phoneId);
                            CallUtil.setValue(CBTCallActivity.this, "Status", "Call");
                            CallUtil.setValue(CBTCallActivity.this, "Type", "CBT");

                            // The start time and the elapsed-time timer begin before the dial
                            // request is posted, so the display starts at zero.
                            startTime = System.currentTimeMillis();

                            destroyCallTimer();
                            startCallTimer();

                            JSONObject requestBody = new JSONObject();
                            requestBody.put("taskId", taskId);
                            requestBody.put("phoneId", phoneId);
                            requestBody.put("callId", callId);
                            requestBody.put("phoneNumber", phoneNumber);
                            requestBody.put("callType", UserData.getCallType(CBTCallActivity.this));
                            requestBody.put("phoneType", phoneType);
                            requestBody.put("taskClass", taskClass);
                            // The caller field carries the user's answering number saved for
                            // callback calls.
                            requestBody.put("caller", UserData.getCBPhone(CBTCallActivity.this));
                            Api.getInstance().handleDial(requestBody.toJSONString(), handler, CBTCallActivity.this);

                            // From here on, leaving the screen opens the floating window, provided
                            // the overlay permission was granted.
                            isShowFloat = true;
                        } else {
                            Toasty.warning(CBTCallActivity.this, "读取电话授权出错", Toast.LENGTH_SHORT, true).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        Toasty.warning(CBTCallActivity.this, "请给APP授予获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
                    }
                });
    }

    /**
     * One Handler for every network reply. Each branch parses the JSON in the bundle's "result"
     * string with fastjson, and code 10000 means success.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(msg.what == 602){
                ResultBean bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    // These casts unbox, so the result must contain taskId, phoneType and callId
                    // as integers or the handler throws.
                    taskId = (int) bean.getResult().get("taskId");
                    phoneType = (int) bean.getResult().get("phoneType");
                    callId = (int) bean.getResult().get("callId");
                    if (fromTask) {
                        taskGuideDialog = new TaskGuideDialog(CBTCallActivity.this, taskId);
                        taskGuideDialog.build();
                    }
                    getPhoneNext();
                    // In tag-only mode, the tag options for this task are fetched; the 606 branch
                    // turns them into picker items.
                    if (onlyTags) {
                        new Thread() {
                            public void run() {
                                Map<String, Object> requestBody = new HashMap<>();
                                requestBody.put("taskId", taskId);
                                Api.getInstance().handleListTagOptions(requestBody, handler, CBTCallActivity.this);
                            }
                        }.start();
                    }
                } else {
                    Toasty.error(CBTCallActivity.this, bean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if(msg.what == 238){
                ResultBean bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (bean.getCode() == 10000) {
                    String number = "“" + phoneNumber + "”";
                    // Risk and blacklist dialogs keep their button disabled for RiskForbiddenSpin
                    // seconds from "SysConfig", default 4.
                    SharedPreferences preferences = getSharedPreferences("SysConfig", MODE_PRIVATE);
                    int spinSecond = preferences.getInt("RiskForbiddenSpin", 4);
                    int forbid = (int) bean.getResult().get("forbid");
                    // Forbid values 1 to 6 each get their own dialog; any other value dials
                    // immediately.
                    if (forbid == 1
                        || forbid == 2
                            || forbid == 3
                            || forbid == 4
                            || forbid == 5
                            || forbid == 6) {
                        if (forbid == 1) {
                            MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(CBTCallActivity.this);
                            // With the user's risk-forbidden setting on, a sensitive number can
                            // only be closed after the delay and is recorded as status 4. Without
                            // it, the user may dial anyway.
                            if (UserData.getRiskForbidden(CBTCallActivity.this)) {
                                builder.setMessage(number + "在运营商标记是敏感号码，拨打此号被他投诉风险较大！");
                                builder.setDelay(spinSecond);
                                builder.setCancelAble(false);
                                builder.setPositiveButton("关闭",
                                        (dialog, which) -> setCallStatus("4"));
                            } else {
                                builder.setMessage(number + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，是否继续外呼？");
                                builder.setCancelAble(false);
                                builder.setPositiveButton("取消拨打",
                                        (dialog, which) -> setCallStatus("4"));
                                builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startToDial();
                                    }
                                });
                            }
                            // Skips showing the dialog when the activity is already finishing,
                            // since its window could not be shown.
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 2) {
                            String message = number + "今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("取消拨打",
                                    (dialog, which) -> setCallStatus("4"));
                            builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startToDial();
                                }
                            });
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 3) {
                            // Blacklisted numbers, whether from the user's own list (3) or the
                            // system list (6), can only be closed. Both are uploaded with status 5
                            // and shown with the blacklist status.
                            String message = number + "是您设置的黑名单号码，已自动取消拨打！";
                            MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(CBTCallActivity.this);
                            builder.setMessage(message);
                            builder.setDelay(spinSecond);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("关闭",
                                    (dialog, which) -> setCallStatus("5"));
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 6) {
                            String message = number + "是系统黑名单号码，已自动取消拨打！";
                            MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(CBTCallActivity.this);
                            builder.setMessage(message);
                            builder.setDelay(spinSecond);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("关闭",
                                    (dialog, which) -> setCallStatus("5"));
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 4) {
                            // A number that is not a valid mobile number cannot be called back;
                            // closing uploads status 7.
                            String message = number + "不是有效的手机号码，无法使用回拨模式拨打！";
                            MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("关闭",
                                    (dialog, which) -> setCallStatus("7"));
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 5) {
                            String message = number + "今天已有接通记录，是否继续？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(CBTCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("取消拨打", (dialog, which) -> {
                                // Proxy calls upload status 7. Otherwise the stored PhoneId is
                                // cleared and the entry is shown as skipped without any upload.
                                if (isProxy) {
                                    setCallStatus("7");
                                } else {
                                    CallUtil.setValue(CBTCallActivity.this, "PhoneId", "");
                                    setHangUp();
                                    tvTime.setText("通话时间 00:00");
                                    setStatusSkip();
                                }
                            });
                            builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startToDial();
                                }
                            });
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        }
                    } else {
                        startToDial();
                    }
                } else {
                    Toasty.error(CBTCallActivity.this, bean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if(msg.what == 113){
                ResultBean result = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (result.getCode() == 10000) {
                    Map<String, Object> data = result.getResult();
                    try {
                        // Shows location and operator for the next entry; if either field is
                        // missing, the resulting NullPointerException leaves the line blank.
                        tvNextBelong.setText(data.get("phoneLocation").toString() + " " +
                                data.get("phoneOperator").toString());
                    } catch (NullPointerException e) {
                        tvNextBelong.setText("");
                    }
                } else {
                    Toasty.error(CBTCallActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 626) {
                ResultBean result = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (result.getCode() == 10000) {
                    // Clearing both fields after a saved tag readies the picker for another
                    // choice; the watcher ignores the empty text.
                    tvTags.setText("");
                    tvTagsId.setText("");
                    Toasty.success(CBTCallActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(CBTCallActivity.this, result.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                }
            } else if(msg.what == 606){
                ListResultBean result = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                if (result.getCode() == 10000) {
                    setTagsData(result.getResult());
                } else {
                    Toasty.error(CBTCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if(msg.what == 603) {
                // Only failures are handled. Status is cleared so the call timer never sees "End",
                // the call ends as unconnected (what 1), and the server message is shown.
                ResultBean bean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (bean.getCode() != 10000) {
                    CallUtil.setValue(CBTCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                    cbtFail(bean.getMessage());
                }
            } else {
                if (msg.what == 999) {
                    // Network failure and timeout replies (999 and 998) only toast and close any
                    // progress dialog; the screen keeps its state.
                    Toasty.error(CBTCallActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                } else if (msg.what == 998) {
                    Toasty.error(CBTCallActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels all three timers and unbinds the floating service if it is still bound, so no
        // timer posts to this activity after it is gone.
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
        // Only when the activity is really finishing are the timers stopped and every call extra
        // removed from its Intent. A plain pause keeps everything running.
        if (isFinishing()) {
            // 关闭定时器相关
            destroyAutoCallTimer();
            destroyCallTimer();
            destroyGetCallLogTimer();
            Intent intentDes = getIntent();
            intentDes.removeExtra(RECORD_INDEX);
            intentDes.removeExtra(RECORD_MODE);
            intentDes.removeExtra(RECORD_TASK_CLASS);
            intentDes.removeExtra(RECORD_PHONE_LIST);
            intentDes.removeExtra(RECORD_PHONE_NUMBER_LIST);
            intentDes.removeExtra(RECORD_NAME_LIST);
            intentDes.removeExtra(RECORD_PHONE_ID);
            intentDes.removeExtra(PHONE_NUMBER);
            intentDes.removeExtra(NAME);
            intentDes.removeExtra(FROM_TASK);
            intentDes.removeExtra(FROM_CRM);
            intentDes.removeExtra("IsProxy");
            intentDes.removeExtra("AutoClose");
            intentDes.removeExtra("CallWay");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Marks that the screen has been hidden at least once, which onResume checks. The call-log
        // watcher stops while hidden and restarts on return mid-call.
        isInitUI = false;
        destroyGetCallLogTimer();
        // The floating window opens only when overlay permission was held and a dial is in
        // progress.
        if (grantShow && isShowFloat) {
            openFloatWindow();
        }
        super.onStop();
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 308 restarts the countdown when list mode has entries after the current
        // one, as setHangUp does.
        if (requestCode == 308) {
            if (recordMode.equals(MODE_LIST) && (indexValue + 1) < phoneIdList.size()) {
                if (callAuto) {
                    destroyAutoCallTimer();
                    startAutoCallTimer();
                    tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
                }
            }
        }
    }
}
