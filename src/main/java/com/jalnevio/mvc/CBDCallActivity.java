/*
 * Runs a callback-style outbound call screen: it takes one number or a list of numbers from the
 * launching Intent, checks the phone-state permission and the configured callback phone, asks the
 * server about the number, then sends the dial request and waits for the call to end. Most
 * requests run on background threads and are given the `handler`, whose handleMessage branches on
 * msg.what to start the next step: dialing-runtime lookup, an optional CRM check, number
 * verification with its risk dialogs, then the dial request. Call progress is shared through
 * CallUtil values, chiefly "Status", which a 500 ms timer polls to detect the end or an error. In
 * list mode a hang-up can start a countdown that dials the next entry by itself. The UI moves
 * between checking, dialing and hung-up states by showing and hiding one shared set of views.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * The extra keys below are read in onCreate and removed again from the Intent in onPause when the
 * activity is finishing.
 */
public class CBDCallActivity extends AppCompatActivity {
    private static final String TAG = "CBDCallActivity";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String NAME = "Name";
    public static final String RECORD_INDEX = "Index";
    /**
     * The launching Intent must carry this extra, because onCreate, initView and other methods
     * call equals on recordMode directly.
     */
    public static final String RECORD_MODE = "RecordMode";
    public static final String RECORD_TASK_CLASS = "TaskClass";
    public static final String RECORD_PHONE_ID = "PhoneId";
    public static final String RECORD_NAME_LIST = "NameList";
    public static final String RECORD_PHONE_LIST = "PhoneIdList";
    public static final String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
    public static final String FROM_TASK = "FromTask";
    public static final String FROM_CRM = "FromCRM";
    /**
     * In list mode the current contact is chosen from the three parallel lists by indexValue; in
     * single mode the PhoneId, PhoneNumber and Name extras are used as given.
     */
    public static final String MODE_LIST = "LIST";
    public static final String MODE_SINGLE = "SINGLE";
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
    /**
     * These three lists are parallel: entry i of each describes the same contact. onCreate
     * replaces them with the lists from the Intent, so in list mode the number and name lists must
     * be at least as long as the id list.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private ArrayList<String> phoneNumberList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    private String recordMode;
    /**
     * Preview of the entry after indexValue, shown in the clNext panel. It is only assigned when a
     * next entry exists, so on the last entry it keeps the values it had before.
     */
    private int phoneIdNext;
    private String phoneNumberNext;
    private String cNameNext;
    /**
     * Zero-based position of the current contact in the lists; setIndex shows it one-based, so
     * index 0 of 3 shows "1/3".
     */
    private int indexValue;
    /**
     * Stays 0 until the dialing-runtime reply (msg.what 602) supplies the server's task id, which
     * later requests and dialogs then carry.
     */
    private int taskId;
    private int taskClass;
    private int phoneId;
    /**
     * callId, realPhoneNumber and phoneType also come from the 602 reply; verification and the
     * dial request send realPhoneNumber, not the displayed phoneNumber.
     */
    private int callId;
    private int callWay;
    private String realPhoneNumber;
    private int phoneType;
    private String phoneNumber;
    private String cName;
    /**
     * Base countdown in seconds from CallConfig, default 10; initAutoCallTimer adds a random part
     * to it for each countdown.
     */
    private int spinValue;
    /**
     * From CallConfig, default true. When set, a hang-up in list mode starts the auto-dial
     * countdown; the call-status timer turns it off when it sees an "Error" status.
     */
    private boolean callAuto;
    /**
     * From CallConfig. When set, tvAdd opens a tag picker instead of the summary screen, and tag
     * options are loaded after the 602 reply.
     */
    private boolean onlyTags;
    /**
     * When set, a normal call end returns result 706 with the phone id and closes the screen.
     */
    private boolean autoClose;
    /**
     * Seconds left in the auto-dial countdown; the timer thread sends it for display and then
     * decrements it.
     */
    private int remainTime;
    private Timer timerAutoCall;
    private Timer timerCall;
    TimerTask timerAutoCallTask;
    TimerTask timerCallTask;
    /**
     * Wall-clock start of the dial request, used by handleCallShow to show elapsed time.
     */
    private long startTime;
    private boolean fromTask;
    private boolean fromCRM;
    /**
     * Proxy mode: a normal call end closes the screen, and the "cancel" choice for an
     * already-connected number uploads a skip status instead of only resetting the UI.
     */
    private boolean isProxy;
    /**
     * Guards onResume so the permission and dial flow starts only on the first resume of this
     * instance, or on the resume after the permission settings page was opened.
     */
    private boolean isStart = true;
    private SharedPreferences preferences;
    private List<Map<String, Object>> tagsItems = new ArrayList<>();
    private PersonInfoDialog personInfoDialog;
    private PersonInfoDialog personInfoDialogNext;
    private TaskGuideDialog taskGuideDialog;
    /**
     * Set once the dial request is sent and cleared by setHangUp; together with grantShow it
     * decides whether onStop binds the floating window service.
     */
    private boolean isShowFloat = false;
    /**
     * Holds the result of bindService, so onResume and onDestroy only unbind after a bind request
     * that succeeded.
     */
    public boolean isConnected;
    private FloatCBCallWindowService.MyBinder mBinder;
    /**
     * Records whether the overlay permission was granted when the dial flow started; it is
     * checked, not requested.
     */
    private boolean grantShow = false;
    /**
     * Last raw touch position during a drag of the main layout, used to compute each move's delta.
     */
    private float startX, startY;
    /**
     * Note held between addFollowupContent and the 622 reply, which appends it to the saved
     * summary.
     */
    private String appendFollowContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cb_call);
        // Keeps the screen on while this activity is visible, so a long wait for the callback does
        // not let the display sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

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
        // Name is later tested with isEmpty and shown as text, so a missing extra becomes an empty
        // string.
        if (cName == null) {
            cName = "";
        }
        // Precondition: indexValue lies within the lists; otherwise get throws here before any
        // view is set up.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                // The early return leaves the views unset; noDataExit clears isStart so onResume
                // does not start the permission and dial flow.
                noDataExit();
                return;
            }
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
        } else if (recordMode.equals(MODE_SINGLE)) {
            // A single-mode launch needs a non-zero phone id. A mode that is neither LIST nor
            // SINGLE passes both checks with the extras as given.
            if (phoneId == 0) {
                noDataExit();
                return;
            }
        }
        preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        callAuto = preferences.getBoolean("callAuto", true);
        spinValue = preferences.getInt("spinValue", 10);
        // Only an initial value; initAutoCallTimer overwrites remainTime for each countdown.
        remainTime = spinValue;
        onlyTags = preferences.getBoolean("OnlyTags", false);

        // initView must run before initEvent, which attaches listeners to the views it finds, and
        // before setIndex, which writes into tvListIndex.
        initView();
        initEvent();
        setIndex();
        personInfoDialog = new PersonInfoDialog(this, false);
        // taskId is still 0 here; the 602 branch rebuilds this dialog with the task id from the
        // server.
        if (fromTask) {
            taskGuideDialog = new TaskGuideDialog(this, taskId);
            taskGuideDialog.build();
        }
        // The next-entry preview exists only for lists of two or more where indexValue is not the
        // last position, e.g. index 3 of 5 previews index 4, while index 4 of 5 previews nothing.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList.size() > 1) {
                if (indexValue <= phoneIdList.size() - 2) {
                    phoneIdNext = phoneIdList.get(indexValue + 1);
                    phoneNumberNext = phoneNumberList.get(indexValue + 1);
                    cNameNext = nameList.get(indexValue + 1);
                    // This popup is created only when a next entry exists; the tvNextPhone click
                    // handler dismisses and replaces it.
                    personInfoDialogNext = new PersonInfoDialog(this, false);
                }
            }
        }
    }

    /**
     * 提示权限弹窗
     */
    private void checkCallPermission() {
        // The dialog cannot be cancelled, so the user must either request the permission or leave
        // the screen.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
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
                CBDCallActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * 开启权限获取
     */
    private void getCallPermission() {
        // A full grant continues with permissionCall. A plain denial shows the explanation dialog
        // again, so the two can alternate until the user grants or gives up.
        XXPermissions.with(this)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {

                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            permissionCall();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean quick) {
                        if (quick) {
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            Toasty.warning(CBDCallActivity.this, "请给APP授予获取手机状态的权限！", 1, true).show();
                            // Re-arms the onResume guard so that when the user comes back from the
                            // settings page, the permission check and dial flow start again.
                            isStart = true;
                            XXPermissions.startPermissionActivity(CBDCallActivity.this);
                        } else {
                            checkCallPermission();
                        }
                    }
                });
    }

    /**
     * 处理多选数据
     */
    private void setTagsData(List<Map<String, Object>> items) {
        // Clearing first makes a repeated load replace the options instead of appending. Each
        // server record's tagColor, tagName and tagId is copied under the ListItemImage,
        // ListItemTitle and ListItemId keys in the map list that tvAdd passes to
        // Control.DataChoice.
        tagsItems.clear();
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ListItemImage", items.get(i).get("tagColor"));
            map.put("ListItemTitle", items.get(i).get("tagName"));
            map.put("ListItemId", items.get(i).get("tagId"));
            tagsItems.add(map);
        }
    }

    /**
     * 弹窗提示
     */
    private void noDataExit() {
        // Stops onResume from starting the dial flow with the invalid data; the only exit offered
        // is finishing the activity.
        isStart = false;
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CBDCallActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * 判断权限执行外呼
     */
    private void permissionCall() {
        // Only reads the overlay permission state; onStop uses grantShow to decide whether to bind
        // the floating window service.
        if (XXPermissions.isGranted(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            grantShow = true;
        } else {
            grantShow = false;
        }
        //进入拨打界面,首先获取外显号码
        firstCall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once per instance, and again after the permission settings page. Other later
        // resumes, such as returning from another screen, do not restart the dial flow.
        if (isStart) {
            isStart = false;
            if (!XXPermissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                checkCallPermission();
            } else {
                permissionCall();
            }
        }
        // Undoes the binding made in onStop, so the service is bound only while this screen is out
        // of view.
        if (isConnected) {
            unbindService(mCallServiceConnection);
            isConnected = false;
        }
        try {
            // When the CallUtil flag FloatBack is true, it is reset before the contact popup is
            // rebuilt for the current number, so one set flag opens the popup once. Any exception
            // is ignored, which covers the case where onCreate returned before the popup existed.
            boolean result = CallUtil.getBooleanValue(this, "FloatBack");
            if (result) {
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
     * 进入拨打界面,首先获取外显号码
     */
    private void firstCall() {
        // Without a configured callback phone the flow stops at a settings prompt; with one, the
        // dialing-runtime request for the current phoneId starts.
        if (UserData.getCBPhone(this).isEmpty()) {
            noPhoneChecked();
        } else {
            getPhoneDialingRuntime();
        }
    }

    /**
     * 打开悬浮窗
     */
    private void openFloatWindow() {
        // BIND_AUTO_CREATE creates the service if it is not running; the stored result lets the
        // later unbind calls skip when binding failed.
        isConnected = bindService(new Intent(this, FloatCBCallWindowService.class), mCallServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Once bound, registers a voice-state callback on the service that ignores the changes it
     * reports.
     */
    ServiceConnection mCallServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (FloatCBCallWindowService.MyBinder) service;
            mBinder.getService().setCallback(new FloatCBCallWindowService.CallBack() {
                @Override
                public void onChangedVoiceState(boolean on) {

                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 提示是否到CRM拨打
     */
    private void askCallCrm(int mPhoneId, int mTaskClass) {
        // Shown when the CRM check returns 40133. "Go to CRM" uploads skip status "7", records a
        // follow-up note and opens the customer with request code 405; "Dial directly" continues
        // with verification of the current number.
        StringBuilder builder = new StringBuilder();
        builder.append("“")
                .append(phoneNumber)
                .append("”")
                .append(" 此客户正在您的CRM库中跟进，是否跳转到到CRM中拨打？");
        MessageDialog.Builder normalDialog = new MessageDialog.Builder(this);
        normalDialog.setMessage(builder.toString());
        normalDialog.setCancelAble(false);
        normalDialog.setPositiveButton("到CRM拨打", (dialog, which) -> {
            setCallStatus("7");
            addFollowupContent("改到CRM跟进");
            Intent intent = new Intent(this, CustomerDetailActivity.class);
            intent.putExtra("CustomerId", mPhoneId);
            startActivityForResult(intent, 405);
        });
        normalDialog.setNegativeButton("直接拨打", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getPhoneDialingRuntimeNext();
            }
        });
        // Skipped while the activity is finishing, so no dialog is shown on a closing window.
        if (!isFinishing()) {
            normalDialog.create().show();
        }
    }

    /**
     * 提示是否到CRM领取
     */
    private void askTakeCrm(int mPhoneId, int mTaskClass) {
        // Shown when the CRM check returns 40135. "Claim" stores the customer id as CrmPhoneId,
        // marks the number skipped, records a note and sends the claim request, whose 701 reply
        // opens that customer.
        StringBuilder builder = new StringBuilder();
        builder.append("“")
                .append(phoneNumber)
                .append("”")
                .append(" 此客户目前在CRM库的公海中，尚无人领取。\n是否到CRM中领取后拨打？");
        MessageDialog.Builder normalDialog = new MessageDialog.Builder(this);
        normalDialog.setMessage(builder.toString());
        normalDialog.setCancelAble(false);
        normalDialog.setPositiveButton("到CRM领取", (dialog, which) -> {
            // The id is kept in CallUtil because the 701 reply only reports success and does not
            // carry the customer id.
            CallUtil.setIntValue(this, "CrmPhoneId", mPhoneId);
            setCallStatus("7");
            addFollowupContent("该客户在CRM库，领取后，在CRM跟进");
            JSONObject putData = new JSONObject();
            putData.put("phoneId", mPhoneId);
            putData.put("taskClass", mTaskClass);
            Api.getInstance().handleReceiveCustomer(putData.toJSONString(), handler, this);
        });
        normalDialog.setNegativeButton("直接拨打", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getPhoneDialingRuntimeNext();
            }
        });
        if (!isFinishing()) {
            normalDialog.create().show();
        }
    }

    /**
     * 添加跟进
     */
    private void addFollowupContent(String content) {
        // Keeps only one pending note: a second call before the 622 reply arrives replaces the
        // first note. The request fetches the current summary, which the 622 branch merges with
        // the note and saves.
        appendFollowContent = content;
        new Thread() {
            public void run() {
                Map<String, Object> putData = new HashMap<>();
                putData.put("phoneId", phoneId);
                Api.getInstance().handleGetDialSummary(putData, handler, CBDCallActivity.this);
            }
        }.start();
    }

    /**
     * 拨打前检测号码是否在CRM库
     */
    private void getPhoneCrmCheck() {
        // Only role type 2 goes through the server CRM check, whose reply the 700 branch handles;
        // every other role goes straight to verifying the current number.
        int roleType = UserData.getRoleType(this);
        if (roleType == 2) {
            new Thread() {
                public void run() {
                    JSONObject putData = new JSONObject();
                    putData.put("phoneId", phoneId);
                    putData.put("taskClass", taskClass);
                    Api.getInstance().handleCrmCustomer(putData.toJSONString(), handler, CBDCallActivity.this);
                }
            }.start();
        } else {
            getPhoneDialingRuntimeNext();
        }
    }

    /**
     * 取外显号码，判断号码可拨打性
     */
    private void getPhoneDialingRuntime() {
        // Starts the per-number flow; the 602 branch reads the reply, stores the call details and
        // continues with the CRM check. Redial, dialNext and the retry button in cbFail re-enter
        // here.
        new Thread() {
            public void run() {
                JSONObject putData = new JSONObject();
                putData.put("phoneId", phoneId);
                putData.put("callType", UserData.getCallType(CBDCallActivity.this));
                putData.put("callWay", callWay);
                putData.put("taskClass", taskClass);
                Api.getInstance().handleDialingRuntime(putData.toJSONString(), handler, CBDCallActivity.this);
            }
        }.start();
    }

    /**
     * 当前通话（下一个）
     */
    private void getPhoneDialingRuntimeNext() {
        // Despite the name, this prepares the current number: it refreshes the next-entry preview,
        // shows the current number and name, sends the verification request handled by the 238
        // branch, and switches the UI to the checking state. Any exception shows a toast and
        // finishes the screen.
        try {
            // Re-finds the views when they are unset, so the later setText calls have targets.
            if (tvMessagePhone == null) {
                initView();
            }
            if (phoneNumberNext != null) {
                tvNextPhone.setText(phoneNumberNext);
                tvNextName.setText(cNameNext);
                new Thread() {
                    public void run() {
                        // The operator lookup runs only for an 11-character number without a
                        // "****" mask and sends its first 7 characters, e.g. "12345678901" sends
                        // "1234567"; other numbers leave tvNextBelong unchanged.
                        if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                            Map<String, Object> putData = new HashMap<>();
                            putData.put("phoneNumber", phoneNumberNext.substring(0, 7));
                            Api.getInstance().handlePhoneOperator(putData, handler, CBDCallActivity.this);
                        }
                    }
                }.start();
            }
            // Removes every whitespace character from the stored number, so "123 4567" becomes
            // "1234567" for both display and the later dial.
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
                    JSONObject putData = new JSONObject();
                    putData.put("phoneType", phoneType);
                    putData.put("callType", UserData.getCallType(CBDCallActivity.this));
                    putData.put("phoneNumber", realPhoneNumber);
                    Api.getInstance().handlePhoneVerify(putData.toJSONString(), handler, CBDCallActivity.this);
                }
            }.start();
            // setChecking hides tvAdd, which quitConfirm reads as "a call is in progress" until a
            // hang-up shows it again.
            setChecking();
        } catch (Exception e) {
            Toasty.warning(CBDCallActivity.this, "数据加载出现问题，请重新拨打！", 1, true).show();
            finish();
        }
    }

    /**
     * 检查拨打上限后发起回拨
     */
    private void startToDial() {
        // Common.checkOverLimit decides whether dialing may go ahead; when it returns false this
        // method does nothing.
        if (Common.checkOverLimit(this)) {
            setDialing();
            callPhone();
        }
    }

    /**
     * 回拨号码未设置
     */
    private void noPhoneChecked() {
        // "Go to settings" opens CallConfigActivity and closes this screen, so the user has to
        // start the call again after setting the number.
        MessageDialog.Builder normalDialog = new MessageDialog.Builder(this);
        normalDialog.setMessage("用于回拨接听的手机号还没有设置\n请先完成设置！");
        normalDialog.setCancelAble(false);
        normalDialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(CBDCallActivity.this, CallConfigActivity.class);
                startActivity(intent);
                dialog.dismiss();
                CBDCallActivity.this.finish();
            }
        });
        normalDialog.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CBDCallActivity.this.finish();
            }
        });
        normalDialog.create().show();
    }

    /**
     * 处理网络返回结果
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        //接收消息
        public void handleMessage(Message msg) {
            // Replies arrive on the main thread keyed by msg.what; each branch parses the "result"
            // string from the message data with fastjson and treats code 10000 as success.
            Bundle b = msg.getData();
            // CRM check reply: 10000 continues to verification, 40133 and 40135 ask the user how
            // to proceed, 40134 blocks the number, and any other code shows the server message.
            if (msg.what == 700) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    getPhoneDialingRuntimeNext();
                } else if (r.getCode() == 40133) {
                    // The result map's phoneId and taskClass are cast to int, so the server must
                    // send them as integer numbers.
                    int mPhoneId = (int) r.getResult().get("phoneId");
                    int mTaskClass = (int) r.getResult().get("taskClass");
                    askCallCrm(mPhoneId, mTaskClass);
                } else if (r.getCode() == 40134) {
                    Common.ShowMessage(CBDCallActivity.this, "“" + phoneNumber + "” 该客户已属其他坐席的意向客户,禁止拨打");
                    // A blocked number stops the countdown and resets the next button before the
                    // skip status is uploaded and the note is saved.
                    destroyAutoCallTimer();
                    tvDialNext.setText(R.string.call_dial_next);
                    tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    setCallStatus("7");
                    addFollowupContent("该客户已属其他坐席的意向客户");
                } else if (r.getCode() == 40135) {
                    int mPhoneId = (int) r.getResult().get("phoneId");
                    int mTaskClass = (int) r.getResult().get("taskClass");
                    askTakeCrm(mPhoneId, mTaskClass);
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            } else if (msg.what == 701) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    Toasty.success(CBDCallActivity.this, r.getMessage(), 0, true).show();
                    Intent intent = new Intent(CBDCallActivity.this, CustomerDetailActivity.class);
                    intent.putExtra("CustomerId", CallUtil.getIntValue(CBDCallActivity.this, "CrmPhoneId"));
                    startActivityForResult(intent, 405);
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            } else if (msg.what == 602) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    realPhoneNumber = (String) r.getResult().get("phoneNumber");
                    taskId = (int) r.getResult().get("taskId");
                    phoneType = (int) r.getResult().get("phoneType");
                    callId = (int) r.getResult().get("callId");
                    if (fromTask) {
                        taskGuideDialog = new TaskGuideDialog(CBDCallActivity.this, taskId);
                        taskGuideDialog.build();
                    }
                    getPhoneCrmCheck();
                    // In only-tags mode, the tag options for this task are loaded; the 606 branch
                    // turns them into picker items.
                    if (onlyTags) {
                        new Thread() {
                            public void run() {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("taskId", taskId);
                                Api.getInstance().handleListTagOptions(map, handler, CBDCallActivity.this);
                            }
                        }.start();
                    }
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            } else if (msg.what == 145) {

            } else if (msg.what == 622) {
                // The note set by addFollowupContent is added to the merged memo and follow-up,
                // then saved (623).
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    // The memo value has toString called on it, so the reply must include a memo;
                    // the follow-up content may be absent.
                    String members = Common.mergeMarkFollowup(r.getResult().get("memo").toString(), (String) r.getResult().get("followupContent"));
                    // An empty merge gives just the note; otherwise the note goes on a new line,
                    // e.g. "memo text" plus "note" gives "memo text\nnote".
                    if (members.isEmpty()) {
                        members = appendFollowContent;
                    } else members += "\n" + appendFollowContent;
                    JSONObject post = new JSONObject();
                    post.put("phoneId", phoneId);
                    post.put("taskId", taskId);
                    post.put("taskClass", taskClass);
                    post.put("memo", members);
                    new Thread(() -> Api.getInstance().handleUpdateDialSummary(post.toJSONString(), handler, CBDCallActivity.this)).start();
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            } else if (msg.what == 623) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() != 10000) {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            } else if (msg.what == 238) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("“").append(phoneNumber).append("”");
                    SharedPreferences sharedPreferences = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
                    // Delay passed to the risk dialogs, read from SysConfig key RiskForbiddenSpin
                    // with default 4.
                    int waitTime = sharedPreferences.getInt("RiskForbiddenSpin", 4);
                    int forbid = (int) r.getResult().get("forbid");
                    if (forbid == 1 || forbid == 2 || forbid == 3 || forbid == 4 || forbid == 5 || forbid == 6) {
                        // Forbid 1 depends on UserData.getRiskForbidden: when true, the only
                        // button closes the dialog and uploads status "4"; when false, the user
                        // may cancel with "4" or continue dialing.
                        if (forbid == 1) {
                            MessageRiskDialog.Builder normalDialog = new MessageRiskDialog.Builder(CBDCallActivity.this);
                            if (UserData.getRiskForbidden(CBDCallActivity.this)) {
                                builder.append("在运营商标记是敏感号码，拨打此号被他投诉风险较大！");
                                normalDialog.setMessage(builder.toString());
                                normalDialog.setDelay(waitTime);
                                normalDialog.setCancelAble(false);
                                normalDialog.setPositiveButton("关闭", (dialog, which) -> setCallStatus("4"));
                            } else {
                                builder.append("在运营商标记是敏感号码，拨打此号被他投诉风险较大，是否继续外呼？");
                                normalDialog.setMessage(builder.toString());
                                normalDialog.setCancelAble(false);
                                normalDialog.setPositiveButton("取消拨打", (dialog, which) -> setCallStatus("4"));
                                normalDialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startToDial();//回拨
                                    }
                                });
                            }
                            if (!isFinishing()) {
                                normalDialog.create().show();
                            }
                        } else if (forbid == 2) {
                            builder.append("今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？");
                            MessageDialog.Builder normalDialog = new MessageDialog.Builder(CBDCallActivity.this);
                            normalDialog.setMessage(builder.toString());
                            normalDialog.setCancelAble(false);
                            normalDialog.setPositiveButton("取消拨打", (dialog, which) -> setCallStatus("4"));
                            normalDialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startToDial();//回拨
                                }
                            });
                            if (!isFinishing()) {
                                normalDialog.create().show();
                            }
                        } else if (forbid == 3) {
                            builder.append("是您设置的黑名单号码，已自动取消拨打！");
                            MessageRiskDialog.Builder normalDialog = new MessageRiskDialog.Builder(CBDCallActivity.this);
                            normalDialog.setMessage(builder.toString());
                            normalDialog.setDelay(waitTime);
                            normalDialog.setCancelAble(false);
                            normalDialog.setPositiveButton("关闭", (dialog, which) -> setCallStatus("5"));
                            if (!isFinishing()) {
                                normalDialog.create().show();
                            }
                        } else if (forbid == 6) {
                            builder.append("是系统黑名单号码，已自动取消拨打！");
                            MessageRiskDialog.Builder normalDialog = new MessageRiskDialog.Builder(CBDCallActivity.this);
                            normalDialog.setMessage(builder.toString());
                            normalDialog.setDelay(waitTime);
                            normalDialog.setCancelAble(false);
                            normalDialog.setPositiveButton("关闭", (dialog, which) -> setCallStatus("5"));
                            if (!isFinishing()) {
                                normalDialog.create().show();
                            }
                        } else if (forbid == 4) {
                            builder.append("不是有效的手机号码，无法使用回拨模式拨打！");
                            MessageDialog.Builder normalDialog = new MessageDialog.Builder(CBDCallActivity.this);
                            normalDialog.setMessage(builder.toString());
                            normalDialog.setCancelAble(false);
                            normalDialog.setPositiveButton("关闭", (dialog, which) -> setCallStatus("7"));
                            if (!isFinishing()) {
                                normalDialog.create().show();
                            }
                        } else if (forbid == 5) {
                            builder.append("今天已有接通记录，是否继续？");
                            MessageDialog.Builder normalDialog = new MessageDialog.Builder(CBDCallActivity.this);
                            normalDialog.setMessage(builder.toString());
                            normalDialog.setCancelAble(false);
                            normalDialog.setPositiveButton("取消拨打", (dialog, which) -> {
                                if (isProxy) {
                                    setCallStatus("7");
                                } else {
                                    CallUtil.setValue(CBDCallActivity.this, "Status", "");
                                    setHangUp();
                                    tvTime.setText("通话时间 00:00");
                                    setStatusSkip();
                                }
                            });
                            normalDialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startToDial();//回拨
                                }
                            });
                            if (!isFinishing()) {
                                normalDialog.create().show();
                            }
                        }
                    } else {
                        startToDial();//回拨
                    }
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 0, true).show();
                }
            } else if (msg.what == 113) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    Map<String, Object> data = r.getResult();
                    try {
                        tvNextBelong.setText(data.get("phoneLocation").toString() + " " + data.get("phoneOperator").toString());
                    } catch (NullPointerException e) {
                        tvNextBelong.setText("");
                    }
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 0, true).show();
                }
            } else if (msg.what == 606) {
                ListResultBean r = JSONObject.parseObject(b.getString("result"), ListResultBean.class);
                if (r.getCode() == 10000) {
                    setTagsData(r.getResult());
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            } else if (msg.what == 603) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() != 10000) {
                    CallUtil.setValue(CBDCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cbFail(r.getMessage());
                        }
                    }, 400);
                }
            } else if (msg.what == 999) {
                Toasty.error(CBDCallActivity.this, "连接失败！", 1, true).show();
            } else if (msg.what == 998) {
                Toasty.error(CBDCallActivity.this, "连接超时！", 1, true).show();
            } else if (msg.what == 626) {
                ResultBean r = JSONObject.parseObject(b.getString("result"), ResultBean.class);
                if (r.getCode() == 10000) {
                    tvTags.setText("");
                    tvTagsId.setText("");
                    Toasty.success(CBDCallActivity.this, "客户标记成功！", 0, true).show();
                } else {
                    Toasty.error(CBDCallActivity.this, r.getMessage(), 1, true).show();
                }
            }
        }
    };

    /**
     * 提示弹窗
     */
    private void cbFail(String message) {
        // A failed dial stops any running countdown before the dialog appears, so the next number
        // is not dialed behind it.
        if (callAuto && timerAutoCall != null) {
            destroyAutoCallTimer();
            tvDialNext.setText(R.string.call_dial_next);
            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
        }
        MessageDialog.Builder normalDialog = new MessageDialog.Builder(this);
        //如果是网络错误，提示重拨
        if (message.contains("线路波动") || message.contains("30秒内只能拨打一次") || message.contains("相同的被叫需间隔") || message.contains("线路不稳定") || message.contains("间隔太短")) {
            normalDialog.setMessage(message);
            normalDialog.setDelay(30);
            normalDialog.setShowTransferHelp(false);
            normalDialog.setPositiveButton("立刻重拨", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPhoneDialingRuntime();
                }
            });
            normalDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCallStatus("7");
                    dialog.dismiss();
                }
            });
        } else {
            normalDialog.setMessage(message);
            normalDialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCallStatus("7");
                    dialog.dismiss();
                }
            });
        }
        normalDialog.create().show();
    }

    /**
     * 初始化View
     */
    private void initView() {
        tvMessageStatus = (TextView) findViewById(R.id.tvMessageStatus);
        tvMessagePhone = (TextView) findViewById(R.id.tvMessagePhone);
        // setFlags replaces all paint flags with the underline flag, which clears anti-aliasing,
        // so the next line turns it back on.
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
        // The same button is labelled for tagging in only-tags mode and for recording a summary
        // otherwise, matching the branch in its click handler.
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
        // The next-entry panel starts hidden; setHangUp shows it only when a later entry exists.
        clNext.setVisibility(View.GONE);
        if (recordMode.equals(MODE_SINGLE)) {
            tvListIndex.setVisibility(View.GONE);
        }
        // A one-entry list hides the position indicator, the same as single mode.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() == 1) {
            tvListIndex.setVisibility(View.GONE);
        }
        // The guide button is shown only for task launches, the only case where taskGuideDialog is
        // built.
        if (fromTask) {
            findViewById(R.id.fabGuide).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fabGuide).setVisibility(View.GONE);
        }
    }

    /**
     * 界面事件
     */
    private void initEvent() {
        // Each tap dismisses the previous popup and builds a new one, so it shows the current
        // phoneId, number and task id. Common.isNotFastDoubleClick filters quick repeated taps
        // here and in the other handlers.
        tvMessagePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    personInfoDialog.dismiss();
                    personInfoDialog = new PersonInfoDialog(CBDCallActivity.this, false);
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
                    personInfoDialogNext = new PersonInfoDialog(CBDCallActivity.this, false);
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
        // Routed through quitConfirm, because during a call the close button ends the call instead
        // of leaving.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    quitConfirm();
                }
            }
        });
        // Stops any running countdown and restarts the whole per-number flow for the current
        // number, including verification and the risk dialogs.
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
        // While a countdown runs, the button shows it, and a tap only cancels the countdown; a
        // second tap then dials the next entry.
        tvDialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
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
        // Moves only the preview forward: indexValue grows but the current number stays. With 5
        // entries at index 0 (preview 1), one tap makes indexValue 1 and previews entry 2;
        // dialNext then moves to index 2, so entry 1 is passed over.
        tvGoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    indexValue++;
                    if (indexValue <= phoneIdList.size() - 2) {
                        phoneIdNext = phoneIdList.get(indexValue + 1);
                        phoneNumberNext = phoneNumberList.get(indexValue + 1);
                        cNameNext = nameList.get(indexValue + 1);
                        tvNextPhone.setText(phoneNumberNext);
                        tvNextName.setText(cNameNext);
                        new Thread() {
                            public void run() {
                                if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
                                    Map<String, Object> putData = new HashMap<>();
                                    putData.put("phoneNumber", phoneNumberNext.substring(0, 7));
                                    Api.getInstance().handlePhoneOperator(putData, handler, CBDCallActivity.this);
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
                        Toasty.info(CBDCallActivity.this, "已经最后一通！", 1, true).show();
                    }
                }
            }
        });
        // Three targets: from CRM, the log editor opens with request code 406; in only-tags mode,
        // the tag picker writes the chosen name and id into tvTags and tvTagsId; otherwise the
        // quick summary screen opens. Both screen changes stop the countdown first.
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (fromCRM) {
                        if (callAuto && timerAutoCall != null) {
                            destroyAutoCallTimer();
                            tvDialNext.setText(R.string.call_dial_next);
                            tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                        }
                        Intent intent = new Intent(CBDCallActivity.this, CustomerLogEditActivity.class);
                        intent.putExtra("LogMode", "NewLog");
                        intent.putExtra("CustomerId", phoneId);
                        intent.putExtra("FromCall", true);
                        startActivityForResult(intent, 406);
                    } else {
                        if (onlyTags) {
                            Control.DataChoice(CBDCallActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：");
                        } else {
                            if (callAuto && timerAutoCall != null) {
                                destroyAutoCallTimer();
                                tvDialNext.setText(R.string.call_dial_next);
                                tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                            }
                            Intent intent = new Intent(CBDCallActivity.this, QuickAddActivity.class);
                            intent.putExtra("TaskId", taskId);
                            intent.putExtra("TaskClass", taskClass);
                            intent.putExtra("PhoneId", phoneId);
                            intent.putExtra("PhoneNumber", phoneNumber);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // A picked tag id written into tvTagsId triggers the upload: "0" is sent as tag 0 and any
        // other text is parsed as an integer, so the picker must write digits.
        tvTagsId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvTagsId.getText().toString().length() > 0) {
                    new Thread(() -> {
                        JSONObject putData = new JSONObject();
                        putData.put("phoneId", phoneId);
                        putData.put("taskId", taskId);
                        putData.put("taskClass", taskClass);
                        if (tvTagsId.getText().toString().equals("0") || tvTagsId.getText().toString().isEmpty()) {
                            putData.put("tagId", 0);
                        } else {
                            putData.put("tagId", Integer.parseInt(tvTagsId.getText().toString()));
                        }
                        if (!tvTagsId.getText().toString().equals("")) {
                            Api.getInstance().handleUpdateTaskPhoneTag(putData.toJSONString(), handler, CBDCallActivity.this);
                        }
                    }).start();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // From CRM, the whole main layout can be dragged: each move adds the raw distance since
        // the previous event to its translation, e.g. moving from x 100 to x 130 shifts it 30
        // pixels right. It turns 15 percent opaque while held, and returning true consumes every
        // touch on it.
        if (fromCRM) {
            findViewById(R.id.clMain).setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getRawY();
                        v.setAlpha(0.15f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startX;
                        float dy = event.getRawY() - startY;
                        // 拖动更新界面位置
                        v.setTranslationX(v.getTranslationX() + dx);
                        v.setTranslationY(v.getTranslationY() + dy);
                        startX = event.getRawX();
                        startY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        break;
                }
                return true;
            });
        }
    }

    /**
     * tvAdd is hidden only in the checking and dialing states, so there the tap clears Status and
     * ends the call as an error; after a hang-up, when tvAdd is shown, the tap closes the screen.
     */
    private void quitConfirm() {
        if (tvAdd.getVisibility() == View.GONE) {
            CallUtil.setValue(this, "Status", "");
            handleCallEnd.sendEmptyMessage(1);
        } else {
            finish();
        }
    }

    /**
     * 提交号码状态（显示）
     */
    private void setCallStatus(String status) {
        // The upload runs on a background thread and sends status plus one, e.g. "7" sends
        // callStatus 8 with call length 0; "0" skips the upload. The view update is then posted to
        // the UI thread, and the status must be a numeric string for parseInt.
        new Thread(() -> {
            if (!status.equals("0")) {
                CallUtil.updateCallToday(this);
                JSONObject putData = new JSONObject();
                putData.put("taskId", taskId);
                putData.put("phoneId", phoneId);
                putData.put("callId", callId);
                putData.put("callStatus", Integer.parseInt(status) + 1);
                putData.put("callLen", 0);
                putData.put("callTime", Common.getSysNowTime());
                putData.put("callType", UserData.getCallType(this));
                putData.put("cardSequence", 0);
                putData.put("filepath", "");
                Api.getInstance().handleUploadDialResult(putData.toJSONString(), handler, this);
            }
            // setHangUp runs first, so a cancel or skip also starts the list countdown when
            // auto-dial is on; the branch then sets the risk, blacklist, skip or new-number state.
            runOnUiThread(() -> {
                setHangUp();
                if (status.equals("4")) {
                    tvTime.setText("");
                    tvMessageStatus.setText("取消拨打");
                    tvMessageTip.setText("");
                    setStatusRisk();
                } else if (status.equals("5")) {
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
     * 拨打下一个
     */
    private void dialNext() {
        // Does nothing but show a toast on the last entry. Otherwise it moves to the next entry,
        // updates the indicator and preview, and restarts the per-number flow.
        if (indexValue < phoneIdList.size() - 1) {
            ++indexValue;
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
            setIndex();
            // When the new index is the last, the preview keeps its old values; setHangUp hides
            // the panel in that case.
            if (indexValue <= phoneIdList.size() - 2) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                cNameNext = nameList.get(indexValue + 1);
            }
            getPhoneDialingRuntime();
        } else {
            Toasty.info(this, "已是最后一通电话！", 0, true).show();
        }
    }

    /**
     * 设置索引
     */
    private void setIndex() {
        if (recordMode.equals(MODE_LIST)) {
            tvListIndex.setText((indexValue + 1) + "/" + phoneIdList.size());
        }
    }

    /**
     * 通话结束后设置界面
     */
    private void setHangUp() {
        // Shows the post-call controls. In a list of two or more, the last entry hides the next
        // button and preview; any other entry shows them and, with auto-dial on, restarts the
        // countdown and turns the button red.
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
        // isShowFloat is cleared here so a later onStop does not bind the floating window service
        // once the call is over.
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

    /**
     * New and skipped states offer redial, while the risk and blacklist states below only make
     * sure the summary button is shown.
     */
    private void setStatusNew() {
        Common.setStatusNew(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void setStatusRisk() {
        Common.setStatusRisk(this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
    }

    private void setStatusSkip() {
        Common.setStatusSkip(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    private void setStatusBlack() {
        Common.setStatusBlackForCall(this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every action view so nothing can be tapped while the number is checked, and stops the
     * countdown so it cannot dial another number during the check.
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
     * Same view state as setChecking, but labelled as dialing, applied just before the dial
     * request.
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
     * 启动拨打计时
     */
    private void startCallTimer() {
        // A cancelled Timer or TimerTask cannot be scheduled again, so callPhone calls
        // destroyCallTimer first; that nulls both, and this method builds fresh ones before
        // scheduling every 500 ms from now.
        if (timerCall == null) {
            initCallTimer();
        }
        timerCall.schedule(timerCallTask, 0, 500);
    }

    public void initCallTimer() {
        // Runs on the Timer thread, so view work is posted through handlers. Each tick refreshes
        // the elapsed time and reads Status: "End" finishes the call normally (message 0), and
        // "Error" turns off auto-dial and ends it as an error (message 1). Status is cleared first
        // so the next tick does not repeat the end.
        timerCallTask = new TimerTask() {
            @Override
            public void run() {
                handleCallShow.sendEmptyMessage(0);
                //检查回调结果
                String result = CallUtil.getValue(CBDCallActivity.this, "Status");
                if (result.equals("End")) {
                    CallUtil.setValue(CBDCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(0);
                }
                if (result.equals("Error")) {
                    callAuto = false;//中途返回直接置false
                    CallUtil.setValue(CBDCallActivity.this, "Status", "");
                    handleCallEnd.sendEmptyMessage(1);
                }
            }
        };
        timerCall = new Timer();
    }

    /**
     * 销毁拨打计时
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
     * 启动自动拨打计时
     */
    private void startAutoCallTimer() {
        // Schedules a tick every second from now; setHangUp and onActivityResult destroy the old
        // timer first, so a countdown always starts from a new timer and task.
        if (timerAutoCall == null) {
            initAutoCallTimer();
        }
        timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
    }

    public void initAutoCallTimer() {
        // Each tick sends the current value, then decrements it. With remainTime 12, the button
        // shows 12 down to 1, and on the twelfth tick the task cancels itself and asks for
        // dialNext.
        remainTime = spinValue + Common.getRandom(6);
        timerAutoCallTask = new TimerTask() {
            @Override
            public void run() {
                handleAutoShow.sendMessage(handleAutoShow.obtainMessage(0, remainTime, 0));
                remainTime--;
                // Only the exact value 0 triggers dialNext, and the countdown stops there.
                if (remainTime == 0) {
                    cancel();
                    handleAutoCall.sendEmptyMessage(0);
                }
            }
        };
        timerAutoCall = new Timer();
    }

    /**
     * 销毁自动拨打计时
     */
    private void destroyAutoCallTimer() {
        // Both the timer and the task are cancelled and nulled, so callers can test timerAutoCall
        // for null to tell whether a countdown is running.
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
     * 显示自动拨打倒计时
     */
    Handler handleAutoShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Formats the countdown resource text with the seconds passed in arg1.
            String tipText = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), msg.arg1);
            tvDialNext.setText(tipText);
        }
    };

    /**
     * 自动拨打下一个
     */
    Handler handleAutoCall = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs dialNext on the main thread, since the countdown fires on the Timer thread and
            // dialNext changes views.
            dialNext();
        }
    };

    /**
     * 通话时间
     */
    Handler handleCallShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Elapsed seconds since the dial request, e.g. 125300 ms gives 125 and shows "02:05".
            long callTime = (System.currentTimeMillis() - startTime);
            tvTime.setText("耗时 " + getTimeText((int) callTime / 1000));
        }
    };

    /**
     * 通话结束
     */
    Handler handleCallEnd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops status polling and applies the hang-up UI for both end kinds, then hides the
            // status label that setHangUp showed.
            destroyCallTimer();
            setHangUp();
            tvCallStatus.setVisibility(View.GONE);
            // Only a normal end (0) can close the screen: proxy mode finishes, and auto-close
            // first returns result 706 with call status 3 and the phone id. Error ends (1) only
            // update the UI.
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
                    setResult(706, intent);
                    finish();
                }
            }
        }
    };

    /**
     * 跳转同步号码页
     */
    Handler handleCallSync = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Opens SimCallSyncActivity as a new task when a message is sent to this handler.
            Intent intent = new Intent(CBDCallActivity.this, SimCallSyncActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * 远程拨打
     */
    private void callPhone() {
        // Checks the phone-state permission again before dialing. On grant it writes the contact
        // and a "Call" status into CallUtil, starts the status-polling timer and sends the dial
        // request with the configured callback phone as caller; the 603 branch handles a failed
        // request.
        XXPermissions.with(Common.getActivityByContext(this))
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {

                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            // Hyphens are removed from the number stored for the call, e.g.
                            // "010-1234" becomes "0101234".
                            String callPhone = phoneNumber.replace("-", "");
                            CallUtil.setValue(CBDCallActivity.this, "Name", cName);
                            CallUtil.setValue(CBDCallActivity.this, "Number", callPhone);
                            CallUtil.setIntValue(CBDCallActivity.this, "PhoneId", phoneId);
                            CallUtil.setValue(CBDCallActivity.this, "Status", "Call");
                            // Call types 8, 11, 13 and 14 each write their own Type value; any
                            // other call type writes no Type.
                            if (UserData.getCallType(CBDCallActivity.this) == 8) {
                                CallUtil.setValue(CBDCallActivity.this, "Type", "CBDF");
                            } else if (UserData.getCallType(CBDCallActivity.this) == 11) {
                                CallUtil.setValue(CBDCallActivity.this, "Type", "CBXW_V2");
                            } else if (UserData.getCallType(CBDCallActivity.this) == 13) {
                                CallUtil.setValue(CBDCallActivity.this, "Type", "CBYX");
                            } else if (UserData.getCallType(CBDCallActivity.this) == 14) {
                                CallUtil.setValue(CBDCallActivity.this, "Type", "CBBDY");
                            }
                            // The timer is rebuilt from scratch for each call, so the elapsed time
                            // counts from this moment.
                            startTime = System.currentTimeMillis();
                            destroyCallTimer();
                            startCallTimer();
                            JSONObject putData = new JSONObject();
                            putData.put("taskId", taskId);
                            putData.put("phoneId", phoneId);
                            putData.put("callId", callId);
                            putData.put("phoneNumber", realPhoneNumber);
                            putData.put("callType", UserData.getCallType(CBDCallActivity.this));
                            putData.put("phoneType", phoneType);
                            putData.put("taskClass", taskClass);
                            putData.put("caller", UserData.getCBPhone(CBDCallActivity.this));
                            Api.getInstance().handleDial(putData.toJSONString(), handler, CBDCallActivity.this);
                            // Marks a call in progress, so leaving the screen now binds the
                            // floating window service in onStop.
                            isShowFloat = true;
                        } else {
                            Toasty.warning(CBDCallActivity.this, "读取电话授权出错", 0, true).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean quick) {
                        Toasty.warning(CBDCallActivity.this, "请给APP授予获取手机状态的权限！", 1, true).show();
                    }
                });
    }

    /**
     * 获取拨打时长
     */
    private String getTimeText(int time) {

        // Returns minutes and seconds, each with two digits, so 125 gives "02:05". From one hour
        // on the hour comes in front, so 3725 gives "1:02:05".
        int hour = time / 3600;
        String hourText = "00";
        if (hour != 0) {
            hourText = String.valueOf(hour);
        }

        // Minutes within the hour: 3725 seconds gives 3725 / 60 = 62, and 62 % 60 = 2.
        int mini = time / 60 % 60;
        String miniText = "00";
        if (mini != 0) {
            miniText = String.valueOf(mini);
            if (miniText.length() == 1) {
                miniText = "0" + miniText;
            }
        }
        int sec = time % 60;
        String secText = "00";
        if (sec != 0) {
            secText = String.valueOf(sec);
            if (secText.length() == 1) {
                secText = "0" + secText;
            }
        }
        // The "00" default for hours is never shown, because a zero hour drops the hour part
        // entirely.
        return (hour == 0 ? "" : hourText + ":") + miniText + ":" + secText;
    }

    @Override
    protected void onDestroy() {
        // Stops both timers so no tick posts to the handlers after the views are gone, and unbinds
        // the service if a bind succeeded.
        destroyAutoCallTimer();
        destroyCallTimer();
        if (isConnected) {
            unbindService(mCallServiceConnection);
            isConnected = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The cleanup runs only when finishing; a plain pause, such as opening the summary screen,
        // keeps the countdown and call polling running.
        if (isFinishing()) {
            //退出时销毁所有计时器及标识
            destroyAutoCallTimer();
            destroyCallTimer();
            Intent oldIntent = getIntent();
            oldIntent.removeExtra(RECORD_INDEX);
            oldIntent.removeExtra(RECORD_MODE);
            oldIntent.removeExtra(RECORD_TASK_CLASS);
            oldIntent.removeExtra(RECORD_PHONE_LIST);
            oldIntent.removeExtra(RECORD_PHONE_NUMBER_LIST);
            oldIntent.removeExtra(RECORD_NAME_LIST);
            oldIntent.removeExtra(RECORD_PHONE_ID);
            oldIntent.removeExtra(PHONE_NUMBER);
            oldIntent.removeExtra(NAME);
            oldIntent.removeExtra(FROM_TASK);
            oldIntent.removeExtra(FROM_CRM);
            oldIntent.removeExtra("IsProxy");
            oldIntent.removeExtra("AutoClose");
            oldIntent.removeExtra("CallWay");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Binds the floating window service only when overlay permission was granted at the start
        // and a dial request is out.
        if (grantShow && isShowFloat) {
            openFloatWindow();
        }
        super.onStop();
    }

    /**
     * Back does nothing, so leaving goes through the close button and quitConfirm.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extra) {
        super.onActivityResult(requestCode, resultCode, extra);
        // Request code 308 restarts the countdown with a red button in list mode when another
        // entry remains and auto-dial is on.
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
