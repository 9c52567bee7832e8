/*
 * Runs one outgoing SIP call screen, either for a single number or for one entry of a list that
 * can be stepped through. onCreate reads the Intent extras and call preferences. onResume checks
 * permissions, then sends a number lookup whose reply fills realPhoneNumber, taskId, phoneType and
 * callId. After that come a local call-history check and a server risk check, each of which can
 * stop with a confirm dialog, and then the dial request and the SIP call. EventBus events switch
 * the screen to talking and then to ended, after which the server call result is fetched and
 * stored locally. Every server reply returns to the main-thread Handler keyed by msg.what, and the
 * fields carry the state between steps.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.obj.CallCheckObj;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.PersonInfoDialog;
import com.jalnevio.mvc.dialog.TaskGuideDialog;
import com.jalnevio.mvc.linphone.LinphoneServer;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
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
import java.util.UUID;

import net.gotev.sipservice.SipServiceCommand;
import net.gotev.sipservice.event.CallConfirmedEvent;
import net.gotev.sipservice.event.CallDisconnectEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SipCallActivity extends AppCompatActivity {
    private static final String TAG = "SipCallActivity";
    private int taskId;
    private String phoneNumber;
    /**
     * Parallel lists used in list mode: entry i is phoneIdList[i], phoneNumberList[i] and
     * nameList[i]. They come straight from the Intent and are cleared in onPause once the screen
     * is finishing.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private ArrayList<String> phoneNumberList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    /**
     * Zero-based position of the current entry in the three lists. The index label shows it as
     * indexValue + 1 over the size, so index 1 of five reads "2/5".
     */
    private int indexValue;
    private String cName;
    /**
     * When true, getPhoneNext asks before dialing a number that has at least one connected call
     * within the last allCallCheckDay days.
     */
    private boolean allCallCheck;
    private int phoneId;
    private int taskClass;
    /**
     * Tracks the speaker toggle on tvVoice. It starts false on each creation and is passed to
     * LinphoneServer.controlVolume.
     */
    private boolean isSpeaker;
    public static final String MODE_SINGLE = "SINGLE";
    public static final String MODE_LIST = "LIST";
    public static final String RECORD_NAME_LIST = "NameList";
    public static final String RECORD_PHONE_LIST = "PhoneIdList";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
    public static final String RECORD_PHONE_ID = "PhoneId";
    public static final String RECORD_INDEX = "Index";
    public static final String RECORD_MODE = "RecordMode";
    public static final String RECORD_TASK_CLASS = "TaskClass";
    public static final String FROM_TASK = "FromTask";
    public static final String FROM_CRM = "FromCRM";
    public static final String NAME = "Name";

    private SharedPreferences preferences;
    /**
     * One-shot flag: onResume starts the permission check and lookup only on the first resume.
     * noDataExit clears it so that rejected input never reaches the lookup.
     */
    private boolean isStart = true;
    private boolean isProxy;
    private boolean autoClose;
    private boolean callAuto;
    /**
     * Number taken from the lookup reply. It is the one that is checked, dialed and saved locally.
     * phoneNumber is what the screen shows and what some prompts quote.
     */
    private String realPhoneNumber;
    private int phoneType;
    private int callId;
    private boolean fromTask;
    private boolean fromCRM;
    /**
     * Seconds for the auto-dial-next countdown, copied into remainTime when the countdown task is
     * built. Risk handling lowers it to the forbidden value (at least 2), and the continue buttons
     * reload it from CallConfig.
     */
    private int spinValue;
    private int remainTime;
    /**
     * Countdown length used after a risk cancel, read from SysConfig "RiskForbiddenSpin" with a
     * default of 4.
     */
    private int forbiddenSpinValue;
    /**
     * Window in minutes passed to recentCall for the repeat check; callRepeatNumber is the count
     * at which that check asks. The defaults are 30 and 3.
     */
    private int callRepeatTimes;
    private int callRepeatNumber;
    private int allCallCheckDay;
    private int callWay;

    private TaskGuideDialog taskGuideDialog;
    private PersonInfoDialog personInfoDialog;
    private PersonInfoDialog personInfoDialogNext;
    /**
     * The entry after the current one in list mode. It is shown in tvNextPhone and opened by
     * personInfoDialogNext.
     */
    private int phoneIdNext;
    private String phoneNumberNext;

    private MediaPlayer mediaPlayer;
    private TextView tvMessageStatus;
    private TextView tvMessagePhone;
    private TextView tvMessageName;
    private TextView tvMessageTip;
    private TextView tvCallStatus;
    private TextView tvRiskCheck;
    private TextView tvCallOffType;
    private TextView tvTime;
    private TextView tvStatusShow;
    private TextView tvListIndex;
    private ImageView ivHangUp;
    private ImageView ivClose;
    private TextView tvReDial;
    private TextView tvDialNext;
    private TextView tvAdd;
    private TextView tvVoice;
    private TextView tvHangupShow;
    private View clNext;
    private TextView tvNextPhone;

    /**
     * Drives the dot animation in tvMessageTip every 400 ms while a call is dialing or talking.
     */
    private TimerTask mAnimationTimerTask;
    private Timer mAnimationTimer;

    /**
     * Ticks once a second on its own thread to count costTime, then posts to handleTime to redraw
     * the time label.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Prefix of the time label and the marker setHangUp reads. "通话" means the call was answered;
     * anything else is treated as a cancelled dial.
     */
    private String callStatusText;
    /**
     * Seconds counted by mTimer since the last reset in setDialing or setTalking. saveLocal stores
     * it as the call length.
     */
    private int costTime;

    /**
     * A non-null value means the auto-dial-next countdown is running. The dial-next, re-dial and
     * add buttons test this to cancel it first.
     */
    private Timer timerAutoCall;
    private TimerTask timerAutoCallTask;

    private MyCallsService mycallsService;
    /**
     * Fallback after a manual hang-up: if no disconnect event arrives, this timer tears the call
     * down itself.
     */
    private Timer timerHangup;
    private TimerTask timerHangupTask;
    /**
     * Counts the 200 ms ticks of the hang-up fallback timer.
     */
    private int hangupDelay;

    /**
     * Reads the extras and picks the current entry, exiting through noDataExit when the input is
     * unusable. It then loads the call preferences and wires the views. Dialing itself waits for
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_call);

        // Keeps the screen on while this screen is in front, so the call controls stay visible
        // during a long call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        indexValue = intent.getIntExtra(RECORD_INDEX, 0);
        phoneIdList = intent.getIntegerArrayListExtra(RECORD_PHONE_LIST);
        phoneId = intent.getIntExtra(RECORD_PHONE_ID, 0);
        taskClass = intent.getIntExtra(RECORD_TASK_CLASS, 0);
        phoneNumberList = intent.getStringArrayListExtra(RECORD_PHONE_NUMBER_LIST);
        nameList = intent.getStringArrayListExtra(RECORD_NAME_LIST);
        recordMode = intent.getStringExtra(RECORD_MODE);
        phoneNumber = intent.getStringExtra(PHONE_NUMBER);
        cName = intent.getStringExtra(NAME);
        fromTask = intent.getBooleanExtra(FROM_TASK, false);
        fromCRM = intent.getBooleanExtra(FROM_CRM, false);
        isProxy = intent.getBooleanExtra("IsProxy", false);
        autoClose = intent.getBooleanExtra("AutoClose", false);
        callWay = intent.getIntExtra("CallWay", 0);
        // getPhoneNext calls cName.isEmpty(), so a missing name becomes an empty string to avoid a
        // null dereference.
        if (cName == null) {
            cName = "";
        }


        // recordMode is dereferenced directly, so the starting Intent must carry RECORD_MODE. In
        // list mode the single-mode extras are replaced by the entry at indexValue, and an empty
        // list or a blank number exits.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                noDataExit();
                return;
            }
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                noDataExit();
                return;
            }
        }
        else if (recordMode.equals(MODE_SINGLE)) {
            // Single mode needs a non-zero phoneId, because the lookup sent by getPhone is keyed
            // on it.
            if (phoneId == 0) {
                noDataExit();
                return;
            }
        }
        preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        callAuto = preferences.getBoolean("callAuto", true);
        // Both fields start from the same stored value, 10 by default, so the first countdown
        // label matches spinValue.
        spinValue = remainTime = preferences.getInt("spinValue", 10);
        allCallCheck = preferences.getBoolean("AllCallCheck", true);
        allCallCheckDay = preferences.getInt("AllCallCheckDay", 1);
        callRepeatTimes = preferences.getInt("CallRepeatTimes", 30);
        callRepeatNumber = preferences.getInt("CallRepeatNumber", 3);
        forbiddenSpinValue = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getInt("RiskForbiddenSpin", 4);
        isSpeaker = false;
        costTime = 0;
        callStatusText = "";
        hangupDelay = 0;
        mycallsService = new MyCallsService(SipCallActivity.this);
        // initView must run before initEvent, because the listeners attach to the views it finds.
        // setIndex also needs tvListIndex from initView.
        initView();
        initEvent();
        setIndex();

        // Created up front so the first click on the number can call dismiss() on an existing
        // object before building a fresh dialog.
        personInfoDialog = new PersonInfoDialog(this, false);

        // The next-entry preview exists only if another entry follows. With three entries and
        // indexValue 2, the check 3 > 3 fails and none is set.
        if (recordMode.equals(MODE_LIST)) {
            if (phoneIdList.size() > indexValue + 1) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
                personInfoDialogNext = new PersonInfoDialog(this, false);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lookup starts only when both storage management and microphone permissions are
        // granted. Otherwise the user is prompted.
        if (isStart) {
            isStart = false;
            if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)
                    && XXPermissions.isGranted(this, Permission.RECORD_AUDIO)) {
                getPhone();
            } else {
                checkCallPermission();
            }
        }
    }

    /**
     * Builds a prompt that lists only the missing permissions, in a dialog that cannot be
     * cancelled. If "Audio" was stored as "Never", the system dialog would not reappear, so the
     * user is sent to the MyPermission screen and this screen finishes. Otherwise the permissions
     * are requested directly. Declining finishes the screen.
     */
    private void checkCallPermission() {
        StringBuilder message = new StringBuilder();
        message.append("请开启：");
        if (!XXPermissions.isGranted(this, Permission.RECORD_AUDIO)) {
            message.append("麦克风权限").append(" ");
        }
        if (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            message.append("存储访问权限").append(" ");
        }
        message.append("，以便APP可以正常拨打电话！");

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message.toString());
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (PermissionCheck.getValue(SipCallActivity.this, "Audio").equals("Never")) {
                    Intent intent = new Intent(SipCallActivity.this, MyPermission.class);
                    intent.putExtra("Message", message.toString());
                    startActivityForResult(intent, 702);
                    finish();
                } else {
                    getCallPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Starts the lookup only when every requested permission was granted. Any denial stores
     * "Never" or "False" under "Audio", which checkCallPermission reads next time, and then shows
     * an exit dialog naming the denied permissions.
     */
    private void getCallPermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .permission(Permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            getPhone();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            PermissionCheck.setValue(SipCallActivity.this, "Audio", "Never");
                        } else {
                            PermissionCheck.setValue(SipCallActivity.this, "Audio", "False");
                        }
                        StringBuilder denied = new StringBuilder("您未同意：");
                        if (permissions.contains(Permission.RECORD_AUDIO)) {
                            denied.append("麦克风权限").append(" ");
                        }
                        if (permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)) {
                            denied.append("存储访问权限").append(" ");
                        }
                        denied.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                        noPermissionExit(denied.toString());
                    }
                });
    }

    /**
     * Shows a message dialog that cannot be cancelled, whose only button closes this screen.
     */
    private void noPermissionExit(String message) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Entry point of the pipeline for each number, used on first start, on re-dial and on
     * dial-next. Clearing callStatusText keeps an earlier answered call from making setHangUp
     * report "call ended". The request runs on a worker thread, and the reply comes back through
     * handler on the main thread.
     */
    private void getPhone() {
        callStatusText = "";
        new Thread() {
            @Override
            public void run() {
                JSONObject jo = new JSONObject();
                jo.put("phoneId", phoneId);
                jo.put("callType", 1);
                jo.put("callWay", callWay);
                jo.put("taskClass", taskClass);
                Api.getInstance().handleDialingRuntime(jo.toJSONString(), handler, SipCallActivity.this);
            }
        }.start();
    }

    /**
     * Only list mode shows a position label. Single mode hides tvListIndex in initView.
     */
    private void setIndex() {
        if (recordMode.equals(MODE_LIST)) {
            tvListIndex.setText(indexValue + 1 + "/" + phoneIdList.size());
        }
    }

    /**
     * Either MODE_LIST or MODE_SINGLE, taken from the Intent. Many branches compare it with
     * equals, so it is expected to be non-null.
     */
    private String recordMode;

    /**
     * Runs on the main thread once the lookup reply has set realPhoneNumber, taskId, phoneType and
     * callId. It fills the number, name and guide views, then runs the local history checks. It
     * either shows a confirm dialog or goes straight on to phoneCheck.
     */
    private void getPhoneNext() {
        try {
            // The views are looked up again if they are not bound yet, because everything below
            // writes to them.
            if (tvMessagePhone == null) {
                initView();
            }
            // Removes every whitespace character, so "123 456" is shown as "123456". The
            // next-entry number gets the same treatment.
            phoneNumber = phoneNumber.replaceAll("\\s", "");
            tvMessagePhone.setText(phoneNumber);

            if (phoneNumberNext != null) {
                phoneNumberNext = phoneNumberNext.replaceAll("\\s", "");
                tvNextPhone.setText(phoneNumberNext);
            }

            // taskGuideDialog exists only when fromTask is set. The guide button is visible only
            // in that case (see initView), and its click does nothing until the dialog is built.
            if (fromTask) {
                taskGuideDialog = new TaskGuideDialog(this, taskId);
                taskGuideDialog.build();
            }
            if (cName.isEmpty()) {
                tvMessageName.setVisibility(View.GONE);
            } else {
                tvMessageName.setVisibility(View.VISIBLE);
                tvMessageName.setText("客户姓名：" + cName);
            }
            // The daily connected-call check takes priority. The repeat check runs only when the
            // first one does not ask, so at most one prompt appears.
            CallCheckObj callCheckObj = mycallsService.recentCall(SipCallActivity.this, realPhoneNumber, cName, taskId, allCallCheckDay, callRepeatTimes);
            // With allCallCheckDay 3, a number dialed 4 times with 1 connection in that span asks
            // to continue. With a day value of 1 the text says "today" instead.
            if (allCallCheck && callCheckObj.getCallDayConnect() > 0) {
                String message = "“" + realPhoneNumber + "”在近" + allCallCheckDay + "天内共拨打了" + callCheckObj.getCallDayTotal() + "，" +
                        "其中有" + callCheckObj.getCallDayConnect() + "次接通记录，是否继续拨打？";
                if (allCallCheckDay == 1) {
                    message = "“" + realPhoneNumber + "”今天已经拨打了" + callCheckObj.getCallDayTotal() + "次，" +
                            "其中有" + callCheckObj.getCallDayConnect() + "次接通记录，是否继续拨打？";
                }
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage(message);
                builder.setCancelAble(false);
                // "Cancel" records the number as skipped with status "7", uploaded as 8. The UI
                // part of setCallStatus then shows the skip state and may start the countdown.
                builder.setPositiveButton("取消拨打", (dialog, id) -> {
                    setCallStatus("7");
                    CallUtil.setValue(this, "Status", "");
                });
                builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        phoneCheck();
                    }
                });
                // Showing a dialog on a finishing activity would fail, because its window is going
                // away.
                if (!isFinishing()) {
                    builder.create().show();
                }
            } else if (callCheckObj.getCallRepeat() >= callRepeatNumber) {
                String message = "“" + phoneNumber + "”在近 " + callRepeatTimes + " 分钟内，已经拨打了 " + callCheckObj.getCallRepeat() + " 次，是否继续拨打？";
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage(message);
                builder.setCancelAble(false);
                builder.setPositiveButton("取消拨打", (dialog, id) -> {
                    setCallStatus("7");
                    CallUtil.setValue(this, "Status", "");
                });
                builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        phoneCheck();
                    }
                });
                if (!isFinishing()) {
                    builder.create().show();
                }
            } else {
                phoneCheck();
            }
        } catch (Exception e) {
            Toasty.warning(this, "数据加载出现问题，请重新拨打！", 1, true).show();
            finish();
        }
    }

    /**
     * Sends the risk check for realPhoneNumber on a worker thread. setChecking runs now on the
     * main thread, and the reply is queued to handler, so the checking state is always drawn
     * before the reply is handled.
     */
    private void phoneCheck() {
        new Thread() {
            @Override
            public void run() {
                JSONObject jo = new JSONObject();
                jo.put("phoneType", phoneType);
                jo.put("callType", 1);
                jo.put("phoneNumber", realPhoneNumber);
                Api.getInstance().handlePhoneVerify(jo.toJSONString(), handler, SipCallActivity.this);
            }
        }.start();
        setChecking();
    }

    /**
     * Maps a verify result to a skip: 1, 2 and 7 become risk status "4"; 3 (the user's own
     * blacklist) and 6 (the system blacklist) become status "5". Other values change only
     * spinValue.
     */
    private void setVerifyResult(int msg) {
        if (msg == 1 || msg == 2 || msg == 7) {
            setCallStatus("4");
            tvRiskCheck.setVisibility(View.VISIBLE);
            tvRiskCheck.setText("有投诉风险，您已设置自动跳过...");
        } else if (msg == 3) {
            setCallStatus("5");
            tvRiskCheck.setVisibility(View.VISIBLE);
            tvRiskCheck.setText("命中您的黑名单，已取消拨打");
        } else if (msg == 6) {
            setCallStatus("5");
            tvRiskCheck.setVisibility(View.VISIBLE);
            tvRiskCheck.setText("命中系统黑名单，已取消拨打");
        }
        // Sets the following countdown to the stored forbidden value, raised to at least 2, so a
        // stored 1 becomes 2. setCallStatus posts its UI part, so this assignment lands before
        // setHangUp starts the countdown.
        spinValue = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getInt("RiskForbiddenSpin", 4);
        if (spinValue < 2) {
            spinValue = 2;
        }
    }

    /**
     * The status string is a local code. Anything except "0" is uploaded as that number plus one
     * with a call length of 0, so "4" is sent as 5. The upload runs on a worker thread, and the UI
     * part is posted back to the main thread afterwards.
     */
    private void setCallStatus(String status) {
        new Thread(() -> {
            if (!status.equals("0")) {
                JSONObject jo = new JSONObject();
                jo.put("taskId", taskId);
                jo.put("phoneId", phoneId);
                jo.put("callId", callId);
                jo.put("callStatus", Integer.parseInt(status) + 1);
                jo.put("callLen", 0);
                jo.put("callTime", Common.getSysNowTime());
                jo.put("callType", 1);
                jo.put("cardSequence", 0);
                jo.put("filepath", "");
                Api.getInstance().handleUploadDialResult(jo.toJSONString(), handler, this);
            }
            runOnUiThread(() -> {
                CallUtil.setValue(this, "Status", "");
                // Uses the same plus-one value as the upload. When autoClose or isProxy is set,
                // this returns a result and finishes, though the UI updates below still run.
                checkClose(Integer.parseInt(status) + 1);
                setHangUp();
                // Each status gets its own time text and badge. "4" is risk, "5" blacklist and "7"
                // skipped; setHangUp has already drawn the common ended state.
                if (status.equals("2")) {
                    tvTime.setText("通话时间未知");
                    setStatusUnConnected();
                } else if (status.equals("4")) {
                    tvTime.setText("通话时间 00:00");
                    setStatusRisk();
                } else if (status.equals("5")) {
                    tvTime.setText("通话时间 00:00");
                    setStatusBlack();
                } else if (status.equals("7")) {
                    tvTime.setText("");
                    tvMessageStatus.setText("取消拨打");
                    tvMessageTip.setText("");
                    setStatusSkip();
                }
            });
        }).start();
    }

    /**
     * Shows the risk badge and swaps re-dial for the add-record button, so a risky number is not
     * re-dialed with one tap.
     */
    private void setStatusRisk() {
        tvCallStatus.setVisibility(View.VISIBLE);
        Common.setStatusRisk(this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
        tvReDial.setVisibility(View.GONE);
    }

    /**
     * Same layout as the risk state, but with the blacklist badge.
     */
    private void setStatusBlack() {
        tvCallStatus.setVisibility(View.VISIBLE);
        Common.setStatusBlackForCall(this, tvCallStatus);
        tvAdd.setVisibility(View.VISIBLE);
        tvReDial.setVisibility(View.GONE);
    }

    /**
     * A skipped number can be re-dialed, so the re-dial button is shown.
     */
    private void setStatusSkip() {
        tvCallStatus.setVisibility(View.VISIBLE);
        Common.setStatusSkip(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the dial request and switches the screen to dialing at once, without waiting for the
     * reply.
     */
    private void startToDial() {
        startCall();
        setDialing();
    }

    /**
     * Registers for the SIP events before dialing, so confirmedCall and disconnectCall receive
     * this call. EventBus throws when the subscriber is already registered, as after a re-dial,
     * and that exception is ignored.
     */
    private void startCall() {
        try {
            EventBus.getDefault().register(SipCallActivity.this);
        } catch (Exception e) {
            //ignore
        }
        new Thread() {
            @Override
            public void run() {
                JSONObject jo = new JSONObject();
                jo.put("taskId", taskId);
                jo.put("phoneId", phoneId);
                jo.put("callId", callId);
                jo.put("phoneNumber", realPhoneNumber);
                jo.put("callType", 1);
                jo.put("phoneType", phoneType);
                jo.put("taskClass", taskClass);
                jo.put("sipAttributionCode", LinphoneServer.getInstance().getAttributionCode()); //归属地
                Api.getInstance().handleDial(jo.toJSONString(), handler, SipCallActivity.this);
            }
        }.start();
    }

    /**
     * Hides every result control while the risk check runs, and shows a dot text that
     * handleAnimationTime can cycle once its timer runs.
     */
    private void setChecking() {
        tvCallStatus.setVisibility(View.INVISIBLE);
        tvRiskCheck.setVisibility(View.GONE);
        tvReDial.setVisibility(View.GONE);
        tvDialNext.setVisibility(View.GONE);
        clNext.setVisibility(View.GONE);
        tvAdd.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);
        tvMessageStatus.setText("正在检测号码");
        tvMessageTip.setText("...");
        // Stops any running countdown, so dialNext cannot fire while a number is still being
        // checked.
        destroyAutoCallTimer();
    }

    /**
     * Shows the bad-input dialog, whose button closes this screen. Clearing isStart first keeps
     * onResume from starting a lookup.
     */
    private void noDataExit() {
        isStart = false;
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Binds every view and sets the starting visibility: the result row, the hang-up notice and
     * the status strip are hidden until a call state shows them.
     */
    private void initView() {
        tvMessageStatus = findViewById(R.id.tvMessageStatus);
        tvMessagePhone = findViewById(R.id.tvMessagePhone);
        tvMessagePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        tvMessagePhone.getPaint().setAntiAlias(true);//抗锯齿
        tvMessageName = findViewById(R.id.tvMessageName);
        tvMessageTip = findViewById(R.id.tvMessageTip);
        tvCallStatus = findViewById(R.id.tvCallStatus);
        tvRiskCheck = findViewById(R.id.tvRiskCheck);
        tvCallOffType = findViewById(R.id.tvCallOffType);
        tvTime = findViewById(R.id.tvTime);
        tvStatusShow = findViewById(R.id.tvStatusShow);
        tvStatusShow.setVisibility(View.GONE);
        tvListIndex = findViewById(R.id.tvListIndex);
        ivHangUp = findViewById(R.id.ivHangUp);
        ivClose = findViewById(R.id.ivClose);
        tvReDial = findViewById(R.id.tvReDial);
        tvDialNext = findViewById(R.id.tvDialNext);
        tvAdd = findViewById(R.id.tvAdd);
        tvVoice = findViewById(R.id.tvVoice);
        tvHangupShow = findViewById(R.id.tvHangupShow);
        tvHangupShow.setVisibility(View.GONE);
        clNext = findViewById(R.id.clNext);
        tvNextPhone = findViewById(R.id.tvNextPhone);
        tvNextPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        tvNextPhone.getPaint().setAntiAlias(true);//抗锯齿
        clNext.setVisibility(View.GONE);
        if (recordMode.equals(MODE_SINGLE)) {
            tvListIndex.setVisibility(View.GONE);
        }
        // A list with a single entry needs no "1/1" label.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() == 1) {
            tvListIndex.setVisibility(View.GONE);
        }

        // The guide button appears only for task calls, the same condition under which
        // getPhoneNext builds taskGuideDialog.
        if (fromTask) {
            findViewById(R.id.fabGuide).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fabGuide).setVisibility(View.GONE);
        }
    }

    /**
     * Wires all click handlers. Most of them are guarded by Common.isNotFastDoubleClick, so a
     * quick double tap does not send two requests.
     */
    private void initEvent() {
        tvMessagePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old dialog is dismissed and a new one is built on each click, so it always
                // shows the current phoneId and phoneNumber, which change on dial-next.
                personInfoDialog.dismiss();
                personInfoDialog = new PersonInfoDialog(SipCallActivity.this, false);
                personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
                personInfoDialog.popOutShadow(tvMessagePhone, true);
            }
        });

        tvNextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rebuild for the next-entry preview, using phoneIdNext and phoneNumberNext.
                personInfoDialogNext.dismiss();
                personInfoDialogNext = new PersonInfoDialog(SipCallActivity.this, false);
                personInfoDialogNext.build(phoneIdNext, phoneNumberNext, taskClass, taskId);
                personInfoDialogNext.popOutShadow(tvNextPhone, true);
            }
        });

        findViewById(R.id.fabGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable when fromTask is true; taskGuideDialog is built once the lookup
                // reply arrives.
                if (Common.isNotFastDoubleClick() && taskGuideDialog != null) {
                    taskGuideDialog.popOutShadow(tvMessagePhone);
                }
            }
        });
        tvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Toggles between earpiece and speaker. The label, the top icon and the
                    // LinphoneServer volume route change together, so they stay in step.
                    if (isSpeaker) {
                        isSpeaker = false;
                        tvVoice.setText(R.string.call_voice_ear);
                        Drawable dw = getResources().getDrawable(R.mipmap.ic_voice_ear);
                        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
                        tvVoice.setCompoundDrawables(null, dw, null, null);
                        LinphoneServer.getInstance().controlVolume(false);
                    } else {
                        tvVoice.setText(R.string.call_voice_speaker);
                        Drawable dw = getResources().getDrawable(R.mipmap.ic_voice_speaker);
                        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
                        tvVoice.setCompoundDrawables(null, dw, null, null);
                        isSpeaker = true;
                        LinphoneServer.getInstance().controlVolume(true);
                    }
                }
            }
        });
        ivHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Asks for the hang-up and starts the 1.8 s fallback that tears the call down
                    // if no disconnect event follows. Hiding the button prevents repeated hang-up
                    // requests.
                    LinphoneServer.getInstance().hangupCall();  //挂断电话
                    destroyHangupTimer();
                    startHangupTimer();
                    ivHangUp.setVisibility(View.GONE);
                    tvHangupShow.setVisibility(View.VISIBLE);
                }
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the countdown before finishing, so a pending tick cannot post dialNext to
                // a closed screen.
                destroyAutoCallTimer();
                finish();
            }
        });
        tvReDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Re-dial runs the whole pipeline again for the same entry, after cancelling
                    // any countdown and resetting the next button to its normal text and colour.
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
                    // While the countdown runs, the first tap only cancels it and restores the
                    // button. A later tap, with no countdown, moves to the next entry.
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
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Cancels the countdown, so opening the record form is not cut short by an
                    // automatic dial.
                    if (callAuto && timerAutoCall != null) {
                        destroyAutoCallTimer();
                        tvDialNext.setText(R.string.call_dial_next);
                        tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    }
                    // CRM calls open the customer log editor for request code 406. Other calls
                    // open the quick-add form for the current task and number.
                    if (fromCRM) {
                        Intent in = new Intent(SipCallActivity.this, CustomerLogEditActivity.class);
                        in.putExtra("LogMode", "NewLog");
                        in.putExtra("CustomerId", phoneId);
                        in.putExtra("FromCall", true);
                        startActivityForResult(in, 406);
                    } else {
                        Intent intent = new Intent(SipCallActivity.this, QuickAddActivity.class);
                        intent.putExtra("TaskId", taskId);
                        intent.putExtra("TaskClass", taskClass);
                        intent.putExtra("PhoneId", phoneId);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Moves to the next entry and restarts the pipeline. With five entries, index 3 advances to 4.
     * At index 4, the check 4 < 4 fails and only the last-entry toast is shown.
     */
    private void dialNext() {
        if (indexValue < phoneIdList.size() - 1) {
            indexValue++;
            phoneId = phoneIdList.get(indexValue);
            phoneNumber = phoneNumberList.get(indexValue);
            cName = nameList.get(indexValue);
            setIndex();
            // The preview moves only when another entry follows the new one. With five entries,
            // moving to index 3 previews index 4, and moving to index 4 leaves the preview
            // unchanged.
            if (indexValue <= phoneIdList.size() - 2) {
                phoneIdNext = phoneIdList.get(indexValue + 1);
                phoneNumberNext = phoneNumberList.get(indexValue + 1);
            }
            getPhone();
        } else {
            Toasty.warning(this, "已是最后一通电话！", 0, true).show();

        }
    }

    /**
     * 定义定时器的任务
     */
    public void initTimer() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer thread, so the label change is posted to handleTime on
                // the main thread instead of touching views here.
                costTime += 1;
                handleTime.sendEmptyMessage(0);
            }
        };
        mTimer = new Timer();
    }

    /**
     * Builds the 400 ms dot-animation task. Like the call timer, each task can be scheduled only
     * once, so startTimer rebuilds both after destroyTimer.
     */
    public void initAnimationTimer() {
        mAnimationTimerTask = new TimerTask() {
            @Override
            public void run() {
                handleAnimationTime.sendEmptyMessage(0);
            }
        };
        mAnimationTimer = new Timer();
    }

    /**
     * Asks the server for the final result of the call on phone_id. The reply is handled in the
     * 145 branch, which draws the connected, unconnected or failed state.
     */
    private void handleCallResult() {
        Map<String, Object> map = new HashMap<>();
        map.put("phone_id", phoneId);
        Api.getInstance().handleGetCallResult(map, handler, this);
    }

    /**
     * Runs on the main thread when the SIP service reports the call ended. It unregisters first so
     * no more events reach this screen, and startCall registers again for the next dial. It then
     * hangs up and disconnects the SIP call, cancels the manual hang-up fallback so the teardown
     * is not repeated, and asks for the call result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void disconnectCall(CallDisconnectEvent callDisconnectEvent) {
        EventBus.getDefault().unregister(this);
        SipServiceCommand.hangUpActiveCalls(getApplicationContext(), LinphoneServer.getInstance().getSipAccountId());
        SipServiceCommand.mineDisConnect(getApplicationContext(), LinphoneServer.getInstance().getSipAccountId(), LinphoneServer.getInstance().getCallId());
        LinphoneServer.getInstance().setIsConfirmedCall(false);
        setHangUp();
        destroyHangupTimer();
        handleCallResult();
    }

    /**
     * The callee answered: the SIP call id is stored for the later hang-up and disconnect, and the
     * screen switches to talking, which also sets the callStatusText marker that setHangUp reads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void confirmedCall(CallConfirmedEvent callConfirmedEvent) {
        LinphoneServer.getInstance().setIsConfirmedCall(true);
        LinphoneServer.getInstance().setCallId(callConfirmedEvent.getCallId());
        setTalking();
    }

    /**
     * Common end state for every path: it plays the hang-up sound, stops the call timers and shows
     * the close button. In list mode with entries left, it may start the auto-dial countdown.
     */
    private void setHangUp() {
        playSoundHangup();
        destroyTimer();
        tvHangupShow.setVisibility(View.GONE);
        ivHangUp.setVisibility(View.GONE);
        ivClose.setVisibility(View.VISIBLE);
        tvVoice.setVisibility(View.GONE);
        tvStatusShow.setVisibility(View.GONE);
        // Only an answered call shows "call ended". Any other end counts as a cancelled dial and
        // offers re-dial; with autoClose or isProxy it also closes with status 3.
        if (callStatusText.equals("通话")) {
            tvMessageStatus.setText("与");
            tvMessageTip.setText("通话结束");
        } else {
            tvTime.setText("通话 00:00");
            tvMessageStatus.setText("已取消拨打");
            tvMessageTip.setText("");
            tvReDial.setVisibility(View.VISIBLE);
            checkClose(3);
        }
        tvAdd.setVisibility(View.VISIBLE);
        // With a single entry there is nothing next to dial. On the last entry of a longer list
        // the next controls stay hidden; otherwise they appear and, with callAuto, the countdown
        // starts.
        if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
            if (indexValue + 1 == phoneIdList.size()) {
                tvDialNext.setVisibility(View.GONE);
                clNext.setVisibility(View.GONE);
            } else {
                if (callAuto) {
                    destroyAutoCallTimer();
                    // The countdown is destroyed before it is started, because startAutoCallTimer
                    // reuses a non-null Timer and a TimerTask can be scheduled only once.
                    // Destroying nulls both, so a fresh pair is built. The red button marks it as
                    // running.
                    startAutoCallTimer();
                    tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
                }
                tvDialNext.setVisibility(View.VISIBLE);
                clNext.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws the connected state and the side that hung up: 1 is the customer, 2 the agent, 3
     * other. Any other value leaves the text empty. saveLocal(2) stores status 1, the same as the
     * server's call_status.
     */
    private void setStatusConnected(int hangupType) {
        tvCallStatus.setVisibility(View.VISIBLE);
        Common.setStatusConnected(this, tvCallStatus, 1, 0);
        tvCallOffType.setVisibility(View.VISIBLE);
        switch (hangupType) {
            case 1:
                tvCallOffType.setText("客户挂断");
                break;
            case 2:
                tvCallOffType.setText("坐席挂断");
                break;
            case 3:
                tvCallOffType.setText("其他");
                break;
        }
        saveLocal(2);
        checkClose(2);
    }

    /**
     * Call placed but not answered: re-dial is offered. saveLocal(3) stores status 2, matching the
     * server's call_status 2.
     */
    private void setStatusUnConnected() {
        tvCallStatus.setVisibility(View.VISIBLE);
        Common.setStatusUnConnected(this, tvCallStatus, 1, 0);
        tvReDial.setVisibility(View.VISIBLE);
        saveLocal(3);
        checkClose(3);
    }

    /**
     * A failed call offers re-dial and may auto-close with status 4, but writes no local record.
     */
    private void setStatusUnFail() {
        tvCallStatus.setVisibility(View.VISIBLE);
        Common.setStatusFail(this, tvCallStatus);
        tvReDial.setVisibility(View.VISIBLE);
        checkClose(4);
    }

    /**
     * Only for auto-close or proxy launches: this returns result code 303 to the caller and
     * finishes. ResultCallStatus uses the plus-one scheme (2 connected, 3 unconnected, 4 failed),
     * and ResultCallId carries phoneId.
     */
    private void checkClose(int callStatus) {
        if (autoClose || isProxy) {
            Bundle extras = new Bundle();
            extras.putInt("ResultCallStatus", callStatus);
            extras.putInt("ResultCallId", phoneId);
            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(303, intent);
            finish();
        }
    }

    /**
     * Writes the finished call to the local store under a fresh UUID, already marked as uploaded.
     * The status is shifted down by one, so 2 is stored as 1. The length is costTime, so a
     * 65-second conversation is stored as 65.
     */
    private void saveLocal(int callStatus) {
        String uuid = UUID.randomUUID().toString();
        MyCallsObj myCallsObj = new MyCallsObj();
        myCallsObj.setCallId(uuid);
        myCallsObj.setPhoneId(phoneId);
        myCallsObj.setSCallId(callId);
        myCallsObj.setSTaskId(taskId);
        myCallsObj.setCallType(1);
        myCallsObj.setPhoneNumber(realPhoneNumber);
        myCallsObj.setUserId(UserData.getUserId(this));
        myCallsObj.setTransferPhoneNumber("");
        if (isProxy) {
            myCallsObj.setIsProxy("Y");
        } else {
            myCallsObj.setIsProxy("N");
        }
        myCallsObj.setCallWay(callWay);
        myCallsObj.setCallStatus(callStatus - 1);

        myCallsObj.setCallHasUpload("Y");
        myCallsObj.setHasUpload("Y");
        myCallsObj.setCallEnd(Common.getSysNowTime());
        myCallsObj.setCallLen(costTime);
        mycallsService.addOther(myCallsObj);
    }

    /**
     * Moves the screen to the dialing state. Close is hidden, which also blocks the back key, and
     * hang-up and speaker are shown. The counter is reset, the countdown stopped, and the time and
     * dot timers started.
     */
    private void setDialing() {
        ivClose.setVisibility(View.GONE);
        ivHangUp.setVisibility(View.VISIBLE);
        tvVoice.setVisibility(View.VISIBLE);
        tvCallOffType.setVisibility(View.GONE);
        tvCallStatus.setVisibility(View.INVISIBLE);
        tvRiskCheck.setVisibility(View.GONE);
        tvReDial.setVisibility(View.GONE);
        tvTime.setVisibility(View.VISIBLE);
        tvDialNext.setVisibility(View.GONE);
        clNext.setVisibility(View.GONE);
        tvAdd.setVisibility(View.GONE);
        costTime = 0;
        callStatusText = "等待";
        tvMessageStatus.setText("正在拨打");
        tvMessageTip.setText("...");
        tvStatusShow.setVisibility(View.VISIBLE);
        tvStatusShow.setText("等待客户接听中....");
        tvStatusShow.setBackgroundResource(R.drawable.bg_stage_4);
        destroyAutoCallTimer();
        startTimer();
    }

    /**
     * Resets the counter and shows the waiting text with a fresh timer pair.
     */
    private void setWaitAnswer() {
        costTime = 0;
        callStatusText = "等待";
        tvMessageStatus.setText("等待");
        tvMessageTip.setText("接听...");
        startTimer();
    }

    /**
     * Resets costTime at the moment of answer, so both the label and the saved length count only
     * talk time, not ringing.
     */
    private void setTalking() {
        costTime = 0;
        callStatusText = "通话";
        tvMessageStatus.setText("正在和");
        tvMessageTip.setText("通话...");
        tvStatusShow.setText("正在通话中....");
        tvStatusShow.setBackgroundResource(R.drawable.bg_stage_3);
        startTimer();
    }

    /**
     * The previous player is released before a new one is made, so repeated hang-ups do not pile
     * up players. MediaPlayer.create returns null when it fails; that exception and any other are
     * swallowed, so a sound failure never stops the hang-up UI.
     */
    private void playSoundHangup() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(this, R.raw.hangup);//重新设置要播放的音频
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Each call gets fresh tasks: destroyTimer nulls all four fields and initTimer rebuilds them,
     * because a TimerTask cannot be scheduled twice. Both tasks run once right away, then every
     * 1000 ms and 400 ms.
     */
    private void startTimer() {
        if (mTimerTask != null) {
            destroyTimer();
        }
        if (mTimer == null) {
            initTimer();
        }
        mTimer.schedule(mTimerTask, 0, 1000);
        if (mAnimationTimer == null) {
            initAnimationTimer();
        }
        mAnimationTimer.schedule(mAnimationTimerTask, 0, 400);
    }

    /**
     * Cancels and nulls both timers and both tasks. A later startTimer builds new ones, and a
     * stray tick stops updating costTime.
     */
    private void destroyTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mAnimationTimer = null;
        }

        if (mAnimationTimerTask != null) {
            mAnimationTimerTask.cancel();
            mAnimationTimerTask = null;
        }
    }

    /**
     * Builds the timer only when none exists, so a restart has to go through destroyAutoCallTimer
     * first. The first tick runs at once, then one per second.
     */
    private void startAutoCallTimer() {
        if (timerAutoCall == null) {
            initAutoCallTimer();
        }
        timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
    }

    /**
     * remainTime is copied from spinValue when the task is built, so a later change to spinValue
     * takes effect only on the next countdown.
     */
    public void initAutoCallTimer() {
        remainTime = spinValue;
        timerAutoCallTask = new TimerTask() {
            @Override
            public void run() {
                handleAutoShow.sendMessage(handleAutoShow.obtainMessage(0, remainTime, 0));
                // The count is shown before it drops, so with spinValue 10 the label reads 10, 9 …
                // 1 and dialNext fires on the tenth tick, about 9 s after the start (the first
                // tick runs at once), where the countdown stops. The count only lands on exactly
                // 0 when it starts at 1 or more.
                remainTime--;
                // At zero the task cancels itself and hands dialNext to the main thread through
                // handleAutoCall, because it runs on the timer thread.
                if (remainTime == 0) {
                    cancel();
                    handleAutoCall.sendEmptyMessage(0);
                }
            }
        };
        timerAutoCall = new Timer();
    }

    /**
     * Nulls both fields, which is the signal the buttons test through timerAutoCall != null.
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
     * Starts the fallback at once with a 200 ms period. Like the other timers it is built only
     * when none exists.
     */
    private void startHangupTimer() {
        if (timerHangup == null) {
            initHangupTimer();
        }
        timerHangup.schedule(timerHangupTask, 0, 200);
    }

    /**
     * The first tick runs at once, so the tenth comes about 1.8 s after hang-up. It then does the
     * same teardown as disconnectCall: the UI reset is posted to handleHangup, and the unregister,
     * SIP commands and result request run on the timer thread.
     */
    public void initHangupTimer() {
        hangupDelay = 0;
        timerHangupTask = new TimerTask() {
            @Override
            public void run() {
                hangupDelay++;
                if (hangupDelay == 10) {
                    destroyHangupTimer();
                    handleHangup.sendEmptyMessage(0);
                    EventBus.getDefault().unregister(SipCallActivity.this);
                    SipServiceCommand.hangUpActiveCalls(getApplicationContext(), LinphoneServer.getInstance().getSipAccountId());
                    SipServiceCommand.mineDisConnect(getApplicationContext(), LinphoneServer.getInstance().getSipAccountId(), LinphoneServer.getInstance().getCallId());
                    LinphoneServer.getInstance().setIsConfirmedCall(false);
                    handleCallResult();
                }
            }
        };
        timerHangup = new Timer();
    }

    private void destroyHangupTimer() {
        if (timerHangup != null) {
            timerHangup.cancel();
            timerHangup = null;
        }
        if (timerHangupTask != null) {
            timerHangupTask.cancel();
            timerHangupTask = null;
        }
    }

    /**
     * Redraws the time label from the counter, for example "通话 01:05" when callStatusText is "通话"
     * and costTime is 65.
     */
    Handler handleTime = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            tvTime.setText(callStatusText + " " + getTimeText(costTime));
        }
    };

    //正在和 xx通话...
    Handler handleAnimationTime = new Handler() {
        // Cycles the dots "..." → "." → ".." → "...". "..." has to be tested first, because it
        // also contains ".." and "."; otherwise the text would grow instead of looping.
        @Override
        public void handleMessage(@NonNull Message msg) {
            String text = tvMessageTip.getText().toString();
            if (text.contains("...")) {
                tvMessageTip.setText(text.replace("...", "."));
            } else if (text.contains("..")) {
                tvMessageTip.setText(text.replace("..", "..."));
            } else if (text.contains(".")) {
                tvMessageTip.setText(text.replace(".", ".."));
            }
        }
    };

    /**
     * Fills the dial-next label template with the remaining seconds from msg.arg1, so the button
     * counts down.
     */
    Handler handleAutoShow = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            String info = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), msg.arg1);
            tvDialNext.setText(info);
        }
    };

    /**
     * Runs dialNext on the main thread when the countdown reaches zero.
     */
    Handler handleAutoCall = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            dialNext();
        }
    };

    /**
     * Runs setHangUp on the main thread for the hang-up fallback timer.
     */
    Handler handleHangup = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            setHangUp();
        }
    };

    /**
     * Handles every server reply on the main thread, switching on msg.what. Each reply is parsed
     * from "result" into a ResultBean, and code 10000 means success. Any other code shows the
     * server message as a toast, and the pipeline stops at that step.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 602) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    // These casts expect the reply to hold all four keys, with ints for the ids
                    // and type. The values are stored before getPhoneNext runs, because it and the
                    // later requests read them.
                    realPhoneNumber = (String) resultBean.getResult().get("phoneNumber");
                    taskId = (int) resultBean.getResult().get("taskId");
                    phoneType = (int) resultBean.getResult().get("phoneType");
                    callId = (int) resultBean.getResult().get("callId");
                    getPhoneNext();
                } else {
                    Toasty.error(SipCallActivity.this, resultBean.getMessage(), 1, true).show();
                }
            } else if (msg.what == 145) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    try {
                        // Values other than 1, 2 and 3 are ignored. A missing key or a wrong type
                        // is swallowed, so the ended screen simply gets no result badge.
                        int callStatus = (int) resultBean.getResult().get("call_status");
                        switch (callStatus) {
                            case 1:
                                setStatusConnected((int) resultBean.getResult().get("hangup_type"));
                                break;
                            case 2:
                                setStatusUnConnected();
                                break;
                            case 3:
                                setStatusUnFail();
                                break;
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                } else {
                    Toasty.error(SipCallActivity.this, resultBean.getMessage(), 1, true).show();
                }
            } else if (msg.what == 238) {
                // Risk verification reply. Values 1, 2 and 5 ask the user, 3 and 6 skip through
                // setVerifyResult, and any other value dials straight away.
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    String message = "“" + phoneNumber + "”";
                    int forbid = (int) resultBean.getResult().get("forbid");
                    if (forbid == 1 || forbid == 2 || forbid == 3 || forbid == 5 || forbid == 6) {
                        if (forbid == 1) {
                            // When the user has turned on automatic risk skipping, a flagged
                            // number is skipped without a prompt, as risk status "4".
                            if (UserData.getRiskForbidden(SipCallActivity.this)) {
                                setVerifyResult(1);
                            } else {
                                message = message + "在运营商标记是敏感号码，有投诉他人的历史，拨打此号的投诉风险较大，是否继续外呼？";
                                MessageDialog.Builder builder = new MessageDialog.Builder(SipCallActivity.this);
                                builder.setMessage(message);
                                builder.setCancelAble(false);
                                builder.setPositiveButton("取消拨打", (dialog, id) -> {
                                    setCallStatus("4");
                                    // Set after setCallStatus, yet it still applies to the next
                                    // countdown, because setCallStatus posts its UI part to run
                                    // after this click returns.
                                    spinValue = forbiddenSpinValue;
                                    if (spinValue < 2) {
                                        spinValue = 2;
                                    }
                                });
                                builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (preferences == null) {
                                            preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                                        }
                                        // Continuing reloads the normal countdown length, with 6
                                        // as the default if it is unset, to undo an earlier
                                        // lowered value.
                                        spinValue = preferences.getInt("spinValue", 6);
                                        startToDial();
                                    }
                                });
                                if (!isFinishing()) {
                                    builder.create().show();
                                }
                            }
                        } else if (forbid == 2) {
                            message = message + "今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(SipCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("取消拨打", (dialog, id) -> {
                                setCallStatus("4");
                                spinValue = forbiddenSpinValue;
                                if (spinValue < 2) {
                                    spinValue = 2;
                                }
                            });
                            builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (preferences == null) {
                                        preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                                    }
                                    spinValue = preferences.getInt("spinValue", 6);
                                    startToDial();
                                }
                            });
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } else if (forbid == 3) {
                            setVerifyResult(3);
                        } else if (forbid == 6) {
                            setVerifyResult(6);
                        } else if (forbid == 5) {
                            // An existing connection today asks first. Cancelling here records the
                            // number as skipped ("7"), not as risk ("4").
                            message = message + "今天已有接通记录，是否继续？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(SipCallActivity.this);
                            builder.setMessage(message);
                            builder.setCancelAble(false);
                            builder.setPositiveButton("取消拨打", (dialog, id) -> {
                                setCallStatus("7");
                                spinValue = forbiddenSpinValue;
                                if (spinValue < 2) {
                                    spinValue = 2;
                                }
                            });
                            builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (preferences == null) {
                                        preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                                    }
                                    spinValue = preferences.getInt("spinValue", 6);
                                    startToDial();
                                }
                            });
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        }
                    } else {
                        // No risk flag: dial now, with the normal countdown length (default 10)
                        // for whatever follows.
                        spinValue = preferences.getInt("spinValue", 10);
                        startToDial();
                    }
                } else {
                    Toasty.error(SipCallActivity.this, resultBean.getMessage(), 1, true).show();
                }
            } else if (msg.what == 603) {
                ResultBean resultBean = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    try {
                        // The dial request succeeded, so the SIP call is placed with the real and
                        // shown numbers and the ids from the lookup. sipIsPrefix must be present
                        // as a boolean; otherwise only a toast is shown.
                        LinphoneServer.getInstance().makeCall(realPhoneNumber, phoneNumber, phoneId, taskId, (boolean) resultBean.getResult().get("sipIsPrefix"), callId);
                    } catch (Exception e) {
                        Toasty.error(SipCallActivity.this, "外呼参数异常！", 1, true).show();
                    }
                } else {
                    //拨打失败
                    setHangUp();
                    // setHangUp writes its own status texts, so these two lines must come after it
                    // to show the stopped-dial state.
                    tvMessageStatus.setText("已停止拨打");
                    tvMessageTip.setText("");
                    Toasty.error(SipCallActivity.this, resultBean.getMessage(), 1, true).show();
                }
            }
        }
    };

    /**
     * Back works only when the close button is visible. During dialing and talking, setDialing
     * hides it, so the screen cannot be left without hanging up.
     */
    @Override
    public void onBackPressed() {
        if (ivClose.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Returns mm:ss, for example 125 → "02:05", with a leading hour (h:mm:ss) from one hour on.
     */
    private String getTimeText(int callTime) {
        // Hours appear only from 3600 on: 3725 gives "1:02:05", while 59 gives "00:59".
        String hour = "";
        if (callTime / 3600 != 0) {
            hour = String.valueOf(callTime / 3600);
        }
        int m = callTime / 60 % 60;
        String min = "00";
        // A zero minute or second keeps the "00" default; other values are padded to two digits,
        // so 5 becomes "05".
        if (m == 0) {
        } else {
            min = String.valueOf(m);
            if (min.length() == 1) {
                min = "0" + min;
            }
        }
        int s = callTime % 60;
        String second = "00";
        if (s == 0) {
        } else {
            second = String.valueOf(s);
            if (second.length() == 1) {
                second = "0" + second;
            }
        }
        return (hour.isEmpty() ? "" : hour + ":") + min + ":" + second;
    }

    /**
     * Stops the countdown and the call timers. The unregister is guarded with isRegistered,
     * because disconnectCall may already have unregistered and unregistering twice is not wanted
     * here.
     */
    @Override
    protected void onDestroy() {
        destroyAutoCallTimer();
        destroyTimer();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Cleanup runs only when the screen is actually finishing, not when another screen simply
     * covers it. The lists are cleared, the launch extras are stripped from the Intent, the timers
     * are stopped, and the media player is released.
     */
    @Override
    protected void onPause() {
        if (isFinishing()) {
            if (phoneIdList != null) {
                phoneIdList.clear();
            }
            if (phoneNumberList != null) {
                phoneNumberList.clear();
            }
            if (nameList != null) {
                nameList.clear();
            }
            Intent intent = getIntent();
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

            destroyAutoCallTimer();
            destroyTimer();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        super.onPause();
    }

    /**
     * When request 308 returns and entries remain with callAuto on, the countdown restarts from
     * spinValue, and the red button marks it as running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 308) {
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
