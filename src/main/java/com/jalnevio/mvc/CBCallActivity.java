/*
 * Runs a call-back dialing screen that dials either one number or a list of numbers, checking each
 * number with the server before the call is placed. onCreate reads the intent and the CallConfig
 * preferences. The first onResume checks the phone-state permission and then runs firstCall and
 * getPhone, after which each server reply arriving at handler starts the next step: store the
 * dialing data, verify the number, show a risk dialog if needed, then startToDial and callPhone.
 * While a call runs, a 500 ms timer polls a Status value kept through CallUtil and passes the end
 * of the call to handleCallEnd, which resets the screen with setHangUp. In list mode setHangUp may
 * start a one-second countdown that dials the next entry through dialNext, so the timers, view
 * state and index fields are shared by these steps and their order matters.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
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
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.MessageRiskDialog;
import com.jalnevio.mvc.dialog.PersonInfoDialog;
import com.jalnevio.mvc.dialog.TaskGuideDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CBCallActivity extends AppCompatActivity {

    private static final String TAG = "CBCallActivity";

    private TextView tvMessageStatus;
    private TextView tvMessagePhone;
    private TextView tvMessageTip;
    private TextView tvMessageName;
    private TextView tvCallStatus;
    private TextView tvTime;
    private ImageView ivClose;
    private TextView tvListIndex;
    private TextView tvReDial;
    private TextView tvDialNext;
    private TextView tvAdd;
    private TextView tvTags;
    /**
     * Holds the id of the chosen tag; a TextWatcher on it sends the tag to the server whenever its
     * text becomes non-empty, so writing to it is what starts that request.
     */
    private TextView tvTagsId;
    private TextView tvTip;

    /**
     * Container of the next-entry preview (tvGoNext, tvNextName, tvNextPhone, tvNextBelong);
     * hidden while checking or dialing and shown after hang-up only when a later list entry
     * exists.
     */
    private View clNext;
    private TextView tvGoNext;
    private TextView tvNextName;
    private TextView tvNextPhone;
    private TextView tvNextBelong;

    /**
     * Countdown timer for auto-dialing the next entry; it is non-null while a countdown is armed,
     * and the click handlers test that to decide whether a tap should only stop it.
     */
    private Timer timerAutoCall;
    /**
     * Seconds left in the countdown; reset by initAutoCallTimer and decremented once per tick on
     * the timer thread.
     */
    private int remainTime;
    /**
     * Polls the call state every 500 ms while a call runs; startTime is the moment the dial
     * request was prepared and drives the elapsed-time label.
     */
    private Timer timerCall;
    private long startTime;

    /**
     * Values read once from the CallConfig preferences in onCreate: callAuto turns the countdown
     * on, spinValue is its base length in seconds, and onlyTags makes tvAdd pick a tag instead of
     * opening an editor. callAuto is also switched off for the rest of this screen when the poll
     * sees Error.
     */
    private SharedPreferences preferences;
    private boolean callAuto;
    private int spinValue;
    private boolean onlyTags;

    /**
     * The entry being dialed. phoneType and callId start at 0 and are filled from the dialing-data
     * reply before the number is verified or dialed.
     */
    private int phoneId;
    private String phoneNumber;
    private String cName;
    private int phoneType;
    private int callId;
    private int callWay;

    /**
     * Position in the three parallel lists below: entry i is phoneIdList[i], phoneNumberList[i]
     * and nameList[i]. onCreate overwrites these initial lists with the intent extras, which can
     * be null when the extras are absent.
     */
    private int indexValue;
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private ArrayList<String> phoneNumberList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    /**
     * Preview of the entry after indexValue; when the current entry is the last one these fields
     * keep whatever they held before.
     */
    private String cNameNext;
    private int phoneIdNext;
    private String phoneNumberNext;
    private PersonInfoDialog personInfoDialog;
    private PersonInfoDialog personInfoDialogNext;
    private TaskGuideDialog taskGuideDialog;

    /**
     * Intent extra keys read in onCreate and removed again in onPause once the activity is
     * finishing.
     */
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String NAME = "Name";
    public static final String FROM_TASK = "FromTask";
    public static final String FROM_CRM = "FromCRM";

    public static final String RECORD_MODE = "RecordMode";
    public static final String RECORD_INDEX = "Index";
    public static final String RECORD_PHONE_ID = "PhoneId";
    public static final String RECORD_TASK_CLASS = "TaskClass";
    public static final String RECORD_PHONE_LIST = "PhoneIdList";
    public static final String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
    public static final String RECORD_NAME_LIST = "NameList";
    /**
     * Values of RECORD_MODE: LIST dials through the lists by index, SINGLE dials only the given
     * phoneId.
     */
    public static final String MODE_LIST = "LIST";
    public static final String MODE_SINGLE = "SINGLE";

    /**
     * taskId starts at 0 and is set from the dialing-data reply; isProxy and autoClose decide
     * whether handleCallEnd closes the screen after a normal end.
     */
    private String recordMode;
    private int taskClass;
    private int taskId;
    private boolean isProxy;
    private boolean autoClose;
    private boolean fromTask;
    private boolean fromCRM;

    /**
     * Lets onResume run the permission check and first call once. It is cleared on that first pass
     * or by noDataExit, and set again before the permission settings page opens so the check
     * repeats on return.
     */
    private boolean isStart = true;
    /**
     * Tag choices in the key layout that Control.DataChoice receives, filled from the tag list
     * reply.
     */
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    /**
     * isShowFloat is true from the dial request until hang-up; grantShow records whether overlay
     * permission was granted. onStop opens the floating window only when both are true.
     */
    private boolean isShowFloat = false;
    private boolean grantShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cb_call);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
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

        // Single mode may arrive without a name; the empty string lets getPhoneNext hide the name
        // row instead of failing on null.
        if (cName == null) {
            cName = "";
        }

        // In list mode the current entry is taken from the lists at indexValue, overriding any
        // single-number extras. An empty or missing list, or a zero phoneId in single mode, shows
        // the error dialog and returns before any view is set up.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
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

        // Preferences are read before initView because initView picks the tvAdd label from
        // onlyTags.
        preferences = this.getSharedPreferences("CallConfig", MODE_PRIVATE);
        callAuto = preferences.getBoolean("callAuto", true);
        spinValue = preferences.getInt("spinValue", 10);
        remainTime = spinValue;
        onlyTags = preferences.getBoolean("OnlyTags", false);

        // initView must run before initEvent, which attaches listeners to the views it looks up.
        initView();
        initEvent();
        setIndex();

        personInfoDialog = new PersonInfoDialog(CBCallActivity.this, false);

        // This guide dialog is built while taskId is still 0; the dialing-data reply builds it
        // again with the received taskId.
        if (fromTask) {
            taskGuideDialog = new TaskGuideDialog(CBCallActivity.this, taskId);
            taskGuideDialog.build();
        }

        // Prepares the preview only when another entry follows: with 5 entries, index 3 gives next
        // index 4, while index 4, the last, leaves the next fields null and getPhoneNext then sets
        // no preview text.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
            if (indexValue <= phoneIdList.size() - 2) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                cNameNext = nameList.get(indexValue + 1);
                personInfoDialogNext = new PersonInfoDialog(CBCallActivity.this, false);
            }
        }
    }

    /**
     * Explains why phone-state permission is needed. Agreeing requests it and declining closes the
     * screen; the dialog cannot be cancelled, so one of the two must be chosen.
     */
    private void checkCallPermission() {
        MessageDialog.Builder builder = new MessageDialog.Builder(CBCallActivity.this);
        builder.setMessage("回拨模式外呼，需要读取手机通话状态的权限，否则将无法外呼。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getCallPermission();
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Requests READ_PHONE_STATE. A grant goes on to permissionCall. A permanent denial opens the
     * system permission page and sets isStart so onResume repeats the check on return. An ordinary
     * denial shows the explanation again, so the user loops until they grant or decline.
     */
    private void getCallPermission() {
        XXPermissions.with(CBCallActivity.this)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            permissionCall();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            Toasty.warning(CBCallActivity.this, "请给APP授予获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
                            isStart = true;
                            XXPermissions.startPermissionActivity(CBCallActivity.this);
                        } else {
                            checkCallPermission();
                        }
                    }
                });
    }

    /**
     * Rebuilds tagsItems from the server list, renaming tagColor, tagName and tagId to the
     * ListItemImage, ListItemTitle and ListItemId keys the chooser reads; clearing first keeps
     * repeated replies from duplicating entries.
     */
    private void setTagsData(List<Map<String, Object>> result) {
        tagsItems.clear();
        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> record = new HashMap<>();
            record.put("ListItemImage", result.get(i).get("tagColor"));
            record.put("ListItemTitle", result.get(i).get("tagName"));
            record.put("ListItemId", result.get(i).get("tagId"));
            tagsItems.add(record);
        }
    }

    private void noDataExit() {
        // Clearing isStart keeps onResume, which still runs after onCreate returns, from starting
        // the permission check or a call on the bad data.
        isStart = false;
        MessageDialog.Builder builder = new MessageDialog.Builder(CBCallActivity.this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Runs only once READ_PHONE_STATE is granted. It records the overlay permission for onStop,
     * then starts the first call.
     */
    private void permissionCall() {
        if (XXPermissions.isGranted(CBCallActivity.this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            grantShow = true;
        } else {
            grantShow = false;
        }
        firstCall();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On later resumes, except the one back from the permission settings page, only the
        // floating-window cleanup below runs.
        if (isStart) {
            isStart = false;
            if (!XXPermissions.isGranted(CBCallActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                checkCallPermission();
            } else {
                permissionCall();
            }
        }

        // Unbinds the floating-window service that onStop bound, since the screen is visible
        // again.
        if (isConnected) {
            this.unbindService(mCallServiceConnection);
            isConnected= false;
        }

        // A FloatBack flag in CallUtil storage asks for the person-info popup to be reopened on
        // return; it is reset first so it fires once. Any exception in this block is swallowed and
        // resuming continues.
        try {
            if (CallUtil.getBooleanValue(this, "FloatBack")) {
                CallUtil.setBooleanValue(this, "FloatBack", false);
                personInfoDialog.dismiss();
                personInfoDialog = new PersonInfoDialog(CBCallActivity.this, false);
                personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                personInfoDialog.popOutShadow(tvMessagePhone, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A call-back needs the phone number that receives the call; without one the user is offered
     * CallConfigActivity instead of a call.
     */
    private void firstCall() {
        if (UserData.getCBPhone(CBCallActivity.this).isEmpty()) {
            noPhoneChecked();
        } else {
            getPhone();
        }
    }

    private void openFloatWindow() {
        Intent intent = new Intent(this, FloatCBCallWindowService.class);
        // isConnected keeps bindService's result so that onResume and onDestroy unbind only after
        // a successful bind.
        isConnected = this.bindService(intent, mCallServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private FloatCBCallWindowService.MyBinder mBinder;
    public boolean isConnected;
    /**
     * On connect, registers a voice-state callback that does nothing; disconnects are ignored.
     */
    ServiceConnection mCallServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (FloatCBCallWindowService.MyBinder) service;
            mBinder.getService().setCallback(new FloatCBCallWindowService.CallBack() {
                @Override
                public void onChangedVoiceState(boolean status) {
                }
            });
        }
    };

    /**
     * First server step for the current entry: posts phoneId, callType, callWay and taskClass from
     * a worker thread and passes handler to receive the reply. tvReDial and dialNext restart the
     * whole sequence from here.
     */
    private void getPhone() {
        new Thread() {
            public void run() {
                JSONObject jsonPara = new JSONObject();
                jsonPara.put("phoneId", phoneId);
                jsonPara.put("callType", UserData.getCallType(CBCallActivity.this));

                jsonPara.put("callWay", callWay);
                jsonPara.put("taskClass", taskClass);
                Api.getInstance().handleDialingRuntime(jsonPara.toJSONString(), handler, CBCallActivity.this);
            }
        }.start();
    }

    /**
     * Runs after the dialing data is stored: fills the preview, shows the current number, then
     * sends it for verification and switches the screen into the checking state.
     */
    private void getPhoneNext() {
        try {
            // Looks the views up again if they are missing, since the rest of this method writes
            // to them.
            if (tvMessagePhone == null) {
                initView();
            }
            if (phoneNumberNext != null) {
                tvNextPhone.setText(phoneNumberNext);
                tvNextName.setText(cNameNext);
                new Thread() {
                    public void run() {
                        // The carrier lookup is sent only for an 11-character number without a
                        // **** mask, and only its first seven characters are sent; any other
                        // number leaves tvNextBelong as it was.
                        if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("phoneNumber", phoneNumberNext.substring(0, 7));
                            Api.getInstance().handlePhoneOperator(params, handler, CBCallActivity.this);
                        }
                    }
                }.start();
            }

            // Whitespace is removed from phoneNumber itself, so the verify request, the dial
            // request and the person-info popup all use the stripped number.
            phoneNumber = phoneNumber.replaceAll("\\s", "");
            tvMessagePhone.setText(phoneNumber);
            if (cName.isEmpty()) {
                tvMessageName.setVisibility(View.GONE);
            } else {
                tvMessageName.setVisibility(View.VISIBLE);
                tvMessageName.setText("客户姓名：" + cName);
            }

            new Thread() {
                public void run() {
                    JSONObject jsonPara = new JSONObject();
                    jsonPara.put("phoneType", phoneType);
                    jsonPara.put("callType", UserData.getCallType(CBCallActivity.this));
                    jsonPara.put("phoneNumber", phoneNumber);
                    Api.getInstance().handlePhoneVerify(jsonPara.toJSONString(), handler, CBCallActivity.this);
                }
            }.start();
            setChecking();

        } catch (Exception e) {
            Toasty.warning(this, "数据加载出现问题，请重新拨打！", Toast.LENGTH_LONG, true).show();
            this.finish();
        }
    }

    /**
     * Receives the server replies of this screen. Built with the no-argument constructor, it runs
     * messages on the looper of the thread that creates the activity, where views may be changed.
     * Each branch parses the JSON string under result and treats code 10000 as success.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 602) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                // Success stores taskId, phoneType and callId, which the verify, dial, tag and
                // status uploads send; it then rebuilds the task guide with the received taskId
                // and continues with getPhoneNext.
                if (resultBean.getCode() == 10000) {
                    taskId = (int) resultBean.getResult().get("taskId");
                    phoneType = (int) resultBean.getResult().get("phoneType");
                    callId = (int) resultBean.getResult().get("callId");
                    if (fromTask) {
                        taskGuideDialog = new TaskGuideDialog(CBCallActivity.this, taskId);
                        taskGuideDialog.build();
                    }
                    getPhoneNext();

                    // In tag-only mode the tag choices for this task are fetched now, so tvAdd can
                    // offer them after hang-up.
                    if (onlyTags) {
                        new Thread() {
                            public void run() {
                                Map<String, Object> params = new HashMap<>();
                                params.put("taskId", taskId);
                                Api.getInstance().handleListTagOptions(params, handler, CBCallActivity.this);
                            }
                        }.start();
                    }
                } else {
                    Toasty.error(CBCallActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 113) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    Map<String, Object> list = resultBean.getResult();
                    try {
                        // Shows location and carrier of the next number; if either key is missing,
                        // toString on null throws and the label is cleared instead.
                        tvNextBelong.setText(list.get("phoneLocation").toString() + " " + list.get("phoneOperator").toString());
                    } catch (NullPointerException e) {
                        tvNextBelong.setText("");
                    }
                } else {
                    Toasty.error(CBCallActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 238) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    String phone = "“" + phoneNumber + "”";
                    // This local spinValue hides the field of the same name: it is the delay,
                    // default 4, given to the risk dialogs, not the length of the auto-dial
                    // countdown.
                    int spinValue = getSharedPreferences("SysConfig", MODE_PRIVATE).getInt("RiskForbiddenSpin", 4);
                    int forbid = (int) resultBean.getResult().get("forbid");

                    // forbid 0 or any value outside 1 to 6 dials at once. Values 1, 2 and 5 ask
                    // whether to continue, except 1 when UserData.getRiskForbidden is true, which
                    // only allows closing. Values 3 and 6 only close and call setCallStatus with
                    // "5"; value 4 only closes with "7". Each continue button goes through
                    // startToDial.
                    if (forbid == 1 || forbid == 2 || forbid == 3 || forbid == 4 || forbid == 5 || forbid == 6) {
                        if (forbid == 1) {
                            MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(CBCallActivity.this);
                            if (UserData.getRiskForbidden(CBCallActivity.this)) {
                                builder.setMessage(phone + "在运营商标记是敏感号码，拨打此号被他投诉风险较大！");
                                builder.setDelay(spinValue);
                                builder.setCancelAble(false);
                                builder.setPositiveButton("关闭", (dialog, which) -> {
                                    setCallStatus("4");
                                });
                            } else {
                                builder.setMessage(phone + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，是否继续外呼？");
                                builder.setCancelAble(false);
                                builder.setPositiveButton("取消拨打", (dialog, which) -> {
                                    setCallStatus("4");
                                });
                                builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startToDial();
                                    }
                                });
                            }
                            // Skips showing the dialog once the activity is finishing, so no
                            // dialog is attached to a closing window.
                            if (!CBCallActivity.this.isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 2) {
                            String message = phone + "今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(CBCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("取消拨打", (dialog, which) -> {
                                setCallStatus("4");
                            });
                            builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startToDial();
                                }
                            });
                            if (!CBCallActivity.this.isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 3) {
                            String message = phone + "是您设置的黑名单号码，已自动取消拨打！";
                            MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(CBCallActivity.this);
                            builder.setMessage(message);
                            builder.setDelay(spinValue);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("关闭", (dialog, which) -> {
                                setCallStatus("5");
                            });
                            if (!CBCallActivity.this.isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 6) {
                            String message = phone + "是系统黑名单号码，已自动取消拨打！";
                            MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(CBCallActivity.this);
                            builder.setMessage(message);
                            builder.setDelay(spinValue);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("关闭", (dialog, which) -> {
                                setCallStatus("5");
                            });
                            if (!CBCallActivity.this.isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 4) {
                            String message = phone + "不是有效的手机号码，无法使用回拨模式拨打！";
                            MessageDialog.Builder builder = new MessageDialog.Builder(CBCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("关闭", (dialog, which) -> {
                                setCallStatus("7");
                            });
                            if (!CBCallActivity.this.isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 5) {
                            String message = phone + "今天已有接通记录，是否继续？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(CBCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("取消拨打", (dialog, which) -> {
                                // In non-proxy mode this cancel uploads nothing: it clears Status,
                                // resets the screen as after a hang-up and marks the entry
                                // skipped, which leaves redial available. In proxy mode it reports
                                // status "7" like forbid 4.
                                if (isProxy) {
                                    setCallStatus("7");
                                } else {
                                    CallUtil.setValue(CBCallActivity.this, "Status", "");
                                    setHangUp();
                                    tvTime.setText("通话时间 00:00");
                                    setStatusSkip();
                                }
                            });
                            builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startToDial();
                                }
                            });
                            if (!CBCallActivity.this.isFinishing()) {
                                builder.create().show();
                            }
                        }
                    } else {
                        startToDial();
                    }
                } else {
                    Toasty.error(CBCallActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 606) {
                ListResultBean resultBean = JSONObject.parseObject(data.getString("result"), ListResultBean.class);
                if (resultBean.getCode() == 10000) {
                    List<Map<String, Object>> list = resultBean.getResult();
                    setTagsData(list);
                } else {
                    Toasty.error(CBCallActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 603) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                // Only a failed dial request is handled here: Status is cleared, handleCallEnd
                // gets 1 so the screen resets without closing, and the message is shown. After a
                // successful request the 500 ms poll follows the call.
                if (resultBean.getCode() != 10000) {
                    CallUtil.setValue(CBCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                    cbFail(resultBean.getMessage());
                }
            } else if (msg.what == 626) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    // Clearing tvTagsId fires its TextWatcher, but the empty text sends no new
                    // request.
                    tvTags.setText("");
                    tvTagsId.setText("");
                    Toasty.success(CBCallActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(CBCallActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 999) {
                // These two codes carry no result JSON and only show a toast; the screen keeps its
                // current state, for example checking.
                Toasty.error(CBCallActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 998) {
                Toasty.error(CBCallActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };

    private void startToDial() {
        // Dials only when Common.checkOverLimit allows it; otherwise nothing changes here and the
        // screen stays in its checking state.
        if (Common.checkOverLimit(CBCallActivity.this)) {
            setDialing();
            callPhone();
        }
    }

    /**
     * Both buttons close this screen; the setting button first opens CallConfigActivity.
     */
    private void noPhoneChecked() {
        MessageDialog.Builder builder = new MessageDialog.Builder(CBCallActivity.this);
        builder.setMessage("用于回拨接听的手机号还没有设置\n请先完成设置！");
        builder.setCancelAble(false);
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(CBCallActivity.this, CallConfigActivity.class);
                CBCallActivity.this.startActivity(intent);
                dialog.dismiss();
                CBCallActivity.this.finish();
            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CBCallActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the failure in a dialog and falls back to a toast if building or showing the dialog
     * throws.
     */
    private void cbFail(String msg) {
        try {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            Toasty.error(this, msg, Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Looks up the views and sets their starting visibility. getPhoneNext can run it a second
     * time, which re-reads the fields and hides clNext again.
     */
    private void initView() {
        tvMessageStatus = findViewById(R.id.tvMessageStatus);
        tvMessagePhone = findViewById(R.id.tvMessagePhone);
        tvMessagePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvMessagePhone.getPaint().setAntiAlias(true);
        tvMessageName = findViewById(R.id.tvMessageName);
        tvMessageTip = findViewById(R.id.tvMessageTip);
        tvCallStatus = findViewById(R.id.tvCallStatus);
        tvTime = findViewById(R.id.tvTime);
        tvListIndex = findViewById(R.id.tvListIndex);
        ivClose = findViewById(R.id.ivClose);
        tvReDial = findViewById(R.id.tvReDial);
        tvDialNext = findViewById(R.id.tvDialNext);
        tvAdd = findViewById(R.id.tvAdd);
        // The label follows onlyTags alone, although a click with fromCRM set opens the log editor
        // before the tag branch is checked.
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
        tvNextPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNextPhone.getPaint().setAntiAlias(true);
        tvNextBelong = findViewById(R.id.tvNextBelong);

        clNext.setVisibility(View.GONE);

        // The position label is shown only for a list of two or more.
        if (recordMode.equals(MODE_SINGLE)) {
            tvListIndex.setVisibility(View.GONE);
        }
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() == 1) {
            tvListIndex.setVisibility(View.GONE);
        }

        // The guide button is shown only for task calls, matching the guide dialog that onCreate
        // builds only then; its click handler uses that dialog.
        if (fromTask) {
            View fabGuide = findViewById(R.id.fabGuide);
            fabGuide.setVisibility(View.VISIBLE);
        } else {
            View fabGuide = findViewById(R.id.fabGuide);
            fabGuide.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        // Each click handler passes through Common.isNotFastDoubleClick so a fast double tap acts
        // once.
        tvMessagePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // A new popup is built on every click so it shows the current phoneId, number
                    // and taskId, which change as the list advances.
                    personInfoDialog.dismiss();
                    personInfoDialog = new PersonInfoDialog(CBCallActivity.this, false);
                    personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                    personInfoDialog.popOutShadow(tvMessagePhone, true);
                }
            }
        });

        tvNextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    personInfoDialogNext.dismiss();
                    personInfoDialogNext = new PersonInfoDialog(CBCallActivity.this, false);
                    personInfoDialogNext.build(phoneIdNext, phoneNumberNext, taskClass, taskId);
                    personInfoDialogNext.popOutShadow(tvNextPhone, true);
                }
            }
        });

        View fabGuide = findViewById(R.id.fabGuide);
        fabGuide.setOnClickListener(new View.OnClickListener() {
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

        // Redial stops a pending auto-dial countdown and resets the button, then reruns the whole
        // check for the current entry from getPhone.
        tvReDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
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
                    // While the countdown is armed, a tap only stops it and restores the label; a
                    // second tap then dials the next entry.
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

        // Moves the preview one entry further without dialing. Because indexValue advances, the
        // next dialNext dials the entry after the new index: from index 2 of 6, one tap makes
        // index 3 and previews entry 4, and dialNext then dials entry 4. When no entry follows the
        // new index, the button hides itself and stops the countdown.
        tvGoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    ++indexValue;
                    if (indexValue <= phoneIdList.size() - 2) {
                        phoneIdNext = phoneIdList.get(indexValue + 1);
                        phoneNumberNext = phoneNumberList.get(indexValue + 1);
                        cNameNext = nameList.get(indexValue + 1);
                        tvNextPhone.setText(phoneNumberNext);
                        tvNextName.setText(cNameNext);
                        new Thread() {
                            public void run() {
                                if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("phoneNumber", phoneNumberNext.substring(0, 7));
                                    Api.getInstance().handlePhoneOperator(params, handler, CBCallActivity.this);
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
                        Toasty.info(CBCallActivity.this, "已经最后一通！", Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // fromCRM is checked before onlyTags. Both branches that open another screen
                    // stop the countdown first, so the next number is not dialed while the user is
                    // there.
                    if (fromCRM) {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intent = new Intent(CBCallActivity.this, CustomerLogEditActivity.class);
                        intent.putExtra("LogMode", "NewLog");
                        intent.putExtra("CustomerId", phoneId);
                        intent.putExtra("FromCall", true);
                        startActivityForResult(intent, 406);
                    } else if (onlyTags) {
                        Control.DataChoice(CBCallActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：");
                    } else {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intent = new Intent(CBCallActivity.this, QuickAddActivity.class);
                        intent.putExtra("TaskId", taskId);
                        intent.putExtra("TaskClass", taskClass);
                        intent.putExtra("PhoneId", phoneId);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        startActivity(intent);
                    }
                }
            }
        });

        // Choosing a tag through Control.DataChoice writes its id here, and that text change is
        // what sends the tag update for the current entry.
        tvTagsId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (tvTagsId.getText().toString().length() > 0) {
                    new Thread(() -> {
                        JSONObject jsonPara = new JSONObject();
                        jsonPara.put("phoneId", phoneId);
                        jsonPara.put("taskId", taskId);
                        jsonPara.put("taskClass", taskClass);
                        if (tvTagsId.getText().toString().equals("0") || tvTagsId.getText().toString().isEmpty()) {
                            jsonPara.put("tagId", 0);
                        } else {
                            jsonPara.put("tagId", Integer.valueOf(tvTagsId.getText().toString()));
                        }
                        if (!tvTagsId.getText().toString().equals("")) {
                            Api.getInstance().handleUpdateTaskPhoneTag(jsonPara.toJSONString(), handler, CBCallActivity.this);
                        }
                    }).start();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void quitConfirm() {
        // setChecking and setDialing hide tvAdd and setHangUp shows it, so during a check or dial
        // the close button ends the attempt: Status is cleared and handleCallEnd gets 1, which
        // resets the screen without closing. A second tap, now with tvAdd visible, leaves.
        if (tvAdd.getVisibility() == View.GONE) {
            CallUtil.setValue(CBCallActivity.this, "Status", "");
            handleCallEnd.sendEmptyMessage(1);
        } else {
            this.finish();
        }
    }

    /**
     * Reports a call that was not placed and resets the screen. Any type except "0" updates the
     * daily count and uploads a zero-length result whose callStatus is one above the type, so "4"
     * sends 5 and "7" sends 8. The screen change is posted back to the UI thread because this runs
     * on a worker thread.
     */
    private void setCallStatus(String type) {
        new Thread(() -> {
            if (!type.equals("0")) {
                CallUtil.updateCallToday(CBCallActivity.this);
                JSONObject jsonPara = new JSONObject();
                jsonPara.put("taskId", taskId);
                jsonPara.put("phoneId", phoneId);
                jsonPara.put("callId", callId);
                jsonPara.put("callStatus", Integer.parseInt(type) + 1);
                jsonPara.put("callLen", 0);
                jsonPara.put("callTime", Common.getSysNowTime());
                jsonPara.put("callType", UserData.getCallType(CBCallActivity.this));
                jsonPara.put("cardSequence", 0);
                jsonPara.put("filepath", "");
                Api.getInstance().handleUploadDialResult(jsonPara.toJSONString(), handler, CBCallActivity.this);
            }
            runOnUiThread(() -> {
                setHangUp();
                if (type.equals("4")) {
                    tvTime.setText("通话时间 00:00");
                    setStatusRisk();
                } else if (type.equals("5")) {
                    tvTime.setText("通话时间 00:00");
                    setStatusBlack();
                }
            });
        }).start();
    }

    /**
     * Advances to the next entry, refreshes the position label and preview fields, and restarts
     * the server sequence with getPhone, whose checking state also ends any countdown. With 5
     * entries and index 4 it only shows a toast.
     */
    private void dialNext() {
        if (indexValue < phoneIdList.size() - 1) {
            ++indexValue;
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
            setIndex();

            // On the new last entry the preview fields keep their old values; setHangUp later
            // hides the preview for that entry.
            if (indexValue <= phoneIdList.size() - 2) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                cNameNext = nameList.get(indexValue + 1);
            }
            getPhone();
        } else {
            Toasty.info(this, "已是最后一通电话！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Posted to on each countdown tick, because the timer thread may not change tvDialNext itself.
     */
    Handler handleAutoShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String txt = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), remainTime);
            tvDialNext.setText(txt);
        }
    };

    /**
     * Receives the message sent when the countdown reaches 0 and dials the next entry on the UI
     * thread.
     */
    Handler handleAutoCall = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dialNext();
        }
    };

    /**
     * Shows elapsed time since the dial was prepared: 125000 ms gives 125 s and a label ending in
     * 02:05.
     */
    Handler handleCallShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long callTotal = System.currentTimeMillis() - startTime;
            int times = (int) callTotal / 1000;
            String timeValue = "耗时 " + getTimeText(times);
            tvTime.setText(timeValue);
        }
    };

    /**
     * Ends a call: stops the poll, resets the screen and hides the call-status label. what 0, a
     * normal end, may also close the screen: proxy mode finishes, and autoClose finishes with
     * result code 304 carrying ResultCallStatus 3 and ResultCallId set to phoneId. what 1, sent on
     * an error or a manual stop, never closes.
     */
    Handler handleCallEnd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            destroyCallTimer();
            setHangUp();
            tvCallStatus.setVisibility(View.GONE);
            if (msg.what == 0) {
                if (isProxy) {
                    finish();
                }
                if (autoClose) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ResultCallStatus", 3);
                    bundle.putInt("ResultCallId", phoneId);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    setResult(304, intent);
                    finish();
                }
            }
        }
    };

    /**
     * Opens SimCallSyncActivity in a new task for any message it receives.
     */
    Handler handleCallSync = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(CBCallActivity.this, SimCallSyncActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * The label is 1-based: index 0 of 8 shows 1/8. Single mode leaves it unchanged.
     */
    private void setIndex() {
        if (recordMode.equals(MODE_LIST)) {
            String txt = (indexValue + 1) + "/" + phoneIdList.size();
            tvListIndex.setText(txt);
        }
    }

    /**
     * Returns the screen to its after-call state. In a list of two or more, the last entry hides
     * next-dial and preview; an earlier entry shows them and, with callAuto on, restarts the
     * countdown, destroying the old one first because a Timer task cannot be scheduled twice.
     */
    private void setHangUp() {
        tvTip.setVisibility(View.GONE);
        tvAdd.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        tvCallStatus.setVisibility(View.VISIBLE);
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
            if (indexValue + 1 == phoneIdList.size()) {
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

    private void setStatusSkip() {
        Common.setStatusSkip(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every action while the number is checked. Cancelling the countdown here keeps a
     * pending auto-dial from firing during the check.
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

    /**
     * Same layout as setChecking with the dialing text; it also cancels the countdown.
     */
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
     * Schedules the poll with no delay and every 500 ms after. A new Timer and task are built only
     * when timerCall is null, so callers destroy the old pair first; java.util.Timer throws
     * IllegalStateException for a task already scheduled or a cancelled timer.
     */
    private void startCallTimer() {
        if (timerCall == null) {
            initCallTimer();
        }
        timerCall.schedule(timerCallTask, 0, 500);
    }

    TimerTask timerCallTask;
    /**
     * The task runs on the Timer thread and posts to handlers for all view work. Each tick reads
     * the Status value: End clears it and ends the call with what 0; Error also turns callAuto off
     * and ends it with what 1. Clearing Status first keeps the next tick from ending the call
     * again.
     */
    public void initCallTimer() {
        timerCallTask = new TimerTask() {
            @Override
            public void run() {
                handleCallShow.sendEmptyMessage(0);
                String flagEdit = CallUtil.getValue(CBCallActivity.this, "Status");
                if (flagEdit.equals("End")) {
                    CallUtil.setValue(CBCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(0);
                }
                if (flagEdit.equals("Error")) {
                    callAuto = false;
                    CallUtil.setValue(CBCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                }
            }
        };
        timerCall = new Timer();
    }

    /**
     * Cancels and nulls both timer and task so startCallTimer builds fresh ones; fields already
     * null are left alone.
     */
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
     * The first tick runs at once, then one every second.
     */
    private void startAutoCallTimer() {
        if (timerAutoCall == null) {
            initAutoCallTimer();
        }
        timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
    }

    TimerTask timerAutoCallTask;
    /**
     * The countdown length is spinValue plus Common.getRandom(6). The label is posted before each
     * decrement, so with spinValue 10 and a random part of 3 it shows 13 down to 1 and dials on
     * the 13th tick, 12 seconds after starting.
     */
    public void initAutoCallTimer() {
        remainTime = (spinValue + Common.getRandom(6));
        timerAutoCallTask = new TimerTask() {
            @Override
            public void run() {
                handleAutoShow.sendEmptyMessage(0);
                remainTime = remainTime - 1;
                // Only the tick that reaches exactly 0 dials, and the countdown stops there.
                if (remainTime == 0) {
                    // Cancelling only the task leaves timerAutoCall non-null, so the button
                    // handlers still treat the countdown as armed until destroyAutoCallTimer runs.
                    cancel();
                    handleAutoCall.sendEmptyMessage(0);
                }
            }
        };
        timerAutoCall = new Timer();
    }

    /**
     * Nulling timerAutoCall is how the click handlers later see the countdown as stopped.
     */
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

    /**
     * Places the call-back. With permission it stores the name, the hyphen-free number, phoneId,
     * Status Call and Type CB through CallUtil, restarts the poll, and sends the dial request with
     * caller set to the configured call-back phone; the request itself sends phoneNumber with any
     * hyphens kept. isShowFloat is then set so leaving the screen opens the floating window.
     */
    private void callPhone() {
        XXPermissions.with(Common.getActivityByContext(this))
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            String toNumber = phoneNumber.replace("-", "");

                            CallUtil.setValue(CBCallActivity.this, "Name", cName);
                            CallUtil.setValue(CBCallActivity.this, "Number", toNumber);
                            CallUtil.setIntValue(CBCallActivity.this, "PhoneId", phoneId);
                            CallUtil.setValue(CBCallActivity.this, "Status", "Call");
                            CallUtil.setValue(CBCallActivity.this, "Type", "CB");

                            // startTime must be set before the poll starts, because its first tick
                            // runs at once and computes elapsed time from it.
                            startTime = System.currentTimeMillis();

                            destroyCallTimer();
                            startCallTimer();

                            JSONObject jsonPara = new JSONObject();
                            jsonPara.put("taskId", taskId);
                            jsonPara.put("phoneId", phoneId);
                            jsonPara.put("callId", callId);
                            jsonPara.put("phoneNumber", phoneNumber);
                            jsonPara.put("callType", UserData.getCallType(CBCallActivity.this));
                            jsonPara.put("phoneType", phoneType);
                            jsonPara.put("taskClass", taskClass);
                            jsonPara.put("caller", UserData.getCBPhone(CBCallActivity.this));

                            Api.getInstance().handleDial(jsonPara.toJSONString(), handler, CBCallActivity.this);

                            isShowFloat = true;
                        } else {
                            Toasty.warning(CBCallActivity.this, "读取电话授权出错", Toast.LENGTH_SHORT, true).show();
                        }

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        Toasty.warning(CBCallActivity.this, "请给APP授予获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
                    }
                });
    }

    /**
     * Formats seconds as mm:ss, with the hour in front (h:mm:ss) from one hour on. For example,
     * 65 gives "01:05".
     */
    private String getTimeText(int recordLength) {
        // Hours are not padded: 3725 s gives hour 1, minute 2, second 5 and the text 1:02:05.
        int hour = recordLength / 3600;

        String hourText = String.valueOf(hour);
        if (hour == 0) {
            hourText = "00";
        }

        int minute = recordLength / 60 % 60 ;

        String minuteText = String.valueOf(minute);
        if (minute == 0) {
            minuteText = "00";
        } else if (minuteText.length() == 1) {
            minuteText = "0" + minuteText;
        }

        int second = recordLength % 60;

        String secondText = String.valueOf(second);
        if (second == 0) {
            secondText = "00";
        } else if (secondText.length() == 1) {
            secondText = "0" + secondText;
        }

        return (hour == 0 ? "" : hourText + ":") + minuteText + ":" + secondText;
    }

    /**
     * Back is swallowed without calling super, so this screen closes only through its own buttons
     * or a finish call in code.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Stops both timers so no task posts to the handlers after the screen is gone, and unbinds
        // the floating-window service if it is still bound.
        destroyAutoCallTimer();
        destroyCallTimer();
        if (isConnected) {
            this.unbindService(mCallServiceConnection);
            isConnected = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Once finishing, stops both timers before onDestroy and removes every extra that onCreate
        // reads from this activity's intent.
        if (isFinishing()) {
            destroyAutoCallTimer();
            destroyCallTimer();
            Intent intent = this.getIntent();
            intent.removeExtra(RECORD_INDEX);
            intent.removeExtra(RECORD_MODE);
            intent.removeExtra(RECORD_TASK_CLASS);
            intent.removeExtra(RECORD_PHONE_LIST);
            intent.removeExtra(RECORD_PHONE_NUMBER_LIST);
            intent.removeExtra(RECORD_NAME_LIST);
            intent.removeExtra(RECORD_PHONE_ID);
            intent.removeExtra(PHONE_NUMBER);
            intent.removeExtra(NAME);
            intent.removeExtra(FROM_TASK);
            intent.removeExtra(FROM_CRM);
            intent.removeExtra("IsProxy");
            intent.removeExtra("AutoClose");
            intent.removeExtra("CallWay");

        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Opens the floating window only between the dial request and hang-up, and only if overlay
        // permission was seen granted; onResume unbinds it again.
        if (grantShow && isShowFloat) {
            openFloatWindow();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 308 in list mode with a further entry, restarts the auto-dial countdown,
        // destroying the old timer first as setHangUp does.
        if (requestCode == 308) {
            if (recordMode.equals(MODE_LIST)) {
                if (indexValue + 1 < phoneIdList.size()) {
                    if (callAuto) {
                        destroyAutoCallTimer();
                        startAutoCallTimer();
                        tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
                    }
                }
            }
        }
    }
}
