/*
 * Screen for viewing and changing outgoing-call settings, most of them kept in the "CallConfig"
 * SharedPreferences and in UserData. onCreate binds views and listeners, then 600 ms later
 * handleOpen builds the four selector dialogs, reads SIM info if READ_PHONE_STATE is held, and
 * runs initData to push saved values into the widgets. Most listeners save their preference on any
 * change, so setChecked calls made while loading also write. Server lookups run on worker threads
 * and report back through handler. Leaving goes through checkData, which keeps the screen open
 * while a required number or recording folder is missing.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.filepicker.FilePicker;
import com.jalnevio.filepicker.utils.Constant;
import com.jalnevio.filepicker.utils.StorageUtil;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.DataCommon;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.SelectorDialog;
import com.jalnevio.mvc.dualsim.TelephonyManagement;
import com.jalnevio.mvc.linphone.LinphoneServer;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.FileSizeUtil;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SoundFile;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import ir.siaray.telephonymanagerplus.TelephonyManagerPlus;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallConfigActivity extends AppCompatActivity {
    private final static String TAG = "CallConfigActivity";
    /**
     * selectorDialog is the dial-interval picker and selectorDialogDay the day-range picker. Like
     * the other two SelectorDialog fields, both are created only in handleOpen, and that must
     * happen before initData, because initData calls setSeletion on every one of them.
     */
    private SelectorDialog selectorDialog, selectorDialogDay;
    /**
     * Labels for selectorDialog, filled by initSelector as "2 秒" through "360 秒", so a label's
     * index is its value minus 2.
     */
    private ArrayList<String> list = new ArrayList<>();
    private SelectorDialog selectorTransferDialog;
    /**
     * Labels "4 秒" to "30 秒" for the forwarding wait picker; a label's index is its value minus 4.
     */
    private ArrayList<String> listTransfer = new ArrayList<>();
    private TextView tvSpinValue, tvTransferSeconds, tvSoundStorage, tvCheckDayValue, tvCallRepeat;
    private Switch switchAuto, switchSameName, switchOnlyTags, switchAllCallCheck;
    private ToggleButton tbCallType, tbCallTransfer, tbCallTransferSIM;
    /**
     * Each ...Id view pairs with the label beside it: choosers are handed the Id view, and its
     * TextWatcher saves whatever id lands there (simDual for the SIM row, the number in UserData
     * for the two number rows).
     */
    private TextView tvDualSimChose, tvDualSimChoseId;
    private TextView tvCBPhone, tvCBPhoneId, tvAXBPhone, tvAXBPhoneId;
    private TextView tvTransferPhone, tvProtectSIP;
    private SelectorDialog selectorDialogFloatBack;
    /**
     * Labels "2 秒" to "20 秒" for the floating-window return delay; a label's index is its value
     * minus 2.
     */
    private ArrayList<String> listFloat = new ArrayList<>();
    private TextView tvFloatBackSpinValue, tvSoundStorageSize;
    /**
     * soundStorage is the absolute recording folder that gets saved, while tvSoundStorage shows it
     * with tempInner or tempOuter swapped for StorageUtil.SD_INNER or SD_OUTER. bindType is read
     * in initData and decides the call type when net calling is switched on. cbPhone and axbPhone
     * mirror UserData and are what checkData tests.
     */
    private String soundStorage, bindType, cbPhone, axbPhone, tempInner, tempOuter;
    /**
     * Assigned in initData; setPrefixShow opens it on demand when still null, but setCallLimitShow
     * reads the field directly.
     */
    private SharedPreferences preferences;
    private Switch switchSoundOpen, switchFloatOpen, switchFloatBack;
    private View tvGetRecent, tvPathSet;
    private View layTransfer, layTransferSeconds, layTransferPhone, layTransferError, layProtectSIP;
    private View layDualsim, layTransferSIM, layCallLimit, layCallLimitStat, layPrefix;
    private TextView tvCallLimit, tvCallLimitStat, tvPrefix, tvPrefixStat;
    private RadioGroup rgCallTransport;
    private RadioButton rdTransportTCP, rdTransportUDP;
    /**
     * Labels "1 天" to "31 天" for the check range; a label's index is the day count minus 1.
     */
    private ArrayList<String> listDay = new ArrayList<>();
    /**
     * SIM chooser rows built by checkSimCard, each a map with ListItemImage, ListItemTitle and
     * ListItemId; the id is the value that ends up saved as simDual.
     */
    private final List<Map<String, Object>> simItems = new ArrayList<>();
    /**
     * Number chooser rows filled from a server callerArray; title and id are both the number
     * itself, so choosing a row puts that number into the matching Id view.
     */
    private final List<Map<String, Object>> cbPhoneItems = new ArrayList<>();
    private final List<Map<String, Object>> axbPhoneItems = new ArrayList<>();
    /**
     * isDualsim is set only by checkSimCard and shapes the prefix text, the SIM chooser and the
     * forwarding-SIM toggle; without phone permission it stays false. soundOpen mirrors
     * switchSoundOpen and is one of the conditions checkData tests.
     */
    private boolean isDualsim, soundOpen;
    /**
     * Tracks the overlay grant as last seen by setFloatShow or checkGrantFloatShow;
     * switchFloatOpen uses it to decide whether unchecking should open the system permission page.
     */
    private boolean isOpenFloat = false;
    /**
     * Raised by initData only around its restore of tbCallTransfer, so that toggle's listener can
     * tell a restore from a user tap.
     */
    private boolean isRestoring = false;

    /**
     * Runs on the main thread because the Handler is created there during construction. Order
     * matters: the selectors must exist before initData calls setSeletion, and checkSimCard must
     * set isDualsim before initData reads it. Without the permission the dialog is only shown and
     * initData goes on with isDualsim false; a grant given later runs checkSimCard but not
     * initData.
     */
    Handler handleOpen = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            initSelector();
            initSelectorFloatBack();
            initTransferSelector();
            initSelectorDay();
            if (ActivityCompat.checkSelfPermission(CallConfigActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                checkPhonePermission();
            } else {
                checkSimCard();
            }
            initData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_config);
        initView();
        // Loaded here so cbPhone and axbPhone hold UserData values before the delayed load;
        // initData reads them again.
        cbPhone = UserData.getCBPhone(this);
        axbPhone = UserData.getAXBPhone(this);
        initEvent();
        // The 600 ms delay passes through ThreadUtil.sleepRun and then handleOpen, so building the
        // selectors, reading the SIMs and running initData all happen after onCreate has returned.
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                handleOpen.sendEmptyMessage(0);
            }
        }, 600);
    }

    /**
     * Explains the need for READ_PHONE_STATE before asking. The positive button reads the stored
     * "Phone" value from PermissionCheck: "Never", saved by getPhonePermission after a permanent
     * denial, sends the user to MyPermission with request 702, and any other value requests
     * directly. Declining writes the failure text into tvDualSimChose; layDualsim's click listener
     * compares against that exact text to offer this dialog again.
     */
    private void checkPhonePermission() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("APP需要读取手机状态信息权限，这样才能获得手机卡信息，才能实现操作。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 已被永久拒绝时，引导到授权管理页面
                String result = PermissionCheck.getValue(CallConfigActivity.this, "Phone");
                if (result.equals("Never")) {
                    Intent intent = new Intent(CallConfigActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机状态权限，以便我们读取手机状态信息，实现外呼设置！");
                    startActivityForResult(intent, 702);
                } else {
                    getPhonePermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvDualSimChose.setText("未能读取SIM卡信息");
            }
        });
        builder.create().show();

    }

    /**
     * Requests READ_PHONE_STATE through XXPermissions. Only a full grant reads the SIM info; a
     * denial records "Never" or "False" under "Phone" so checkPhonePermission can route the next
     * attempt, then shows noPermissionExit. initData is not rerun here, so widgets it set from
     * isDualsim keep their earlier state.
     */
    private void getPhonePermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            checkSimCard();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            PermissionCheck.setValue(CallConfigActivity.this, "Phone", "Never");
                        } else {
                            PermissionCheck.setValue(CallConfigActivity.this, "Phone", "False");
                        }
                        noPermissionExit();
                    }
                });
    }

    /**
     * Only shows a non-cancelable notice pointing to the in-app permission page; nothing here
     * finishes the activity.
     */
    private void noPermissionExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("您未同意手机状态读取权限。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Binds every view field once; it must run before initEvent, which attaches listeners to these
     * fields, and before anything in handleOpen touches them.
     */
    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_call_config);
        tvSpinValue = findViewById(R.id.tvSpinValue);
        tvFloatBackSpinValue = findViewById(R.id.tvFloatBackSpinValue);
        switchFloatOpen = findViewById(R.id.switchFloatOpen);
        switchFloatBack = findViewById(R.id.switchFloatBack);
        switchAuto = findViewById(R.id.switchAuto);
        switchSameName = findViewById(R.id.switchSameName);
        tbCallType = findViewById(R.id.tbCallType);
        tbCallTransfer = findViewById(R.id.tbCallTransfer);
        tbCallTransferSIM = findViewById(R.id.tbCallTransferSIM);
        switchSoundOpen = findViewById(R.id.switchSoundOpen);
        tvSoundStorage = findViewById(R.id.tvSoundStorage);
        tvSoundStorageSize = findViewById(R.id.tvSoundStorageSize);
        tvGetRecent = findViewById(R.id.tvGetRecent);
        tvPathSet = findViewById(R.id.tvPathSet);
        rgCallTransport = findViewById(R.id.rgCallTransport);
        rdTransportTCP = findViewById(R.id.rdTransportTCP);
        rdTransportUDP = findViewById(R.id.rdTransportUDP);
        layTransfer = findViewById(R.id.layTransfer);
        layTransferSIM = findViewById(R.id.layTransferSIM);
        tvTransferSeconds = findViewById(R.id.tvTransferSeconds);
        layTransferSeconds = findViewById(R.id.layTransferSeconds);
        layTransferPhone = findViewById(R.id.layTransferPhone);
        layDualsim = findViewById(R.id.layDualsim);
        layCallLimit = findViewById(R.id.layCallLimit);
        tvCallLimit = findViewById(R.id.tvCallLimit);
        layCallLimitStat = findViewById(R.id.layCallLimitStat);
        tvCallLimitStat = findViewById(R.id.tvCallLimitStat);
        layPrefix = findViewById(R.id.layPrefix);
        tvDualSimChose = findViewById(R.id.tvDualSimChose);
        tvDualSimChoseId = findViewById(R.id.tvDualSimChoseId);
        tvCBPhone = findViewById(R.id.tvCBPhone);
        tvCBPhoneId = findViewById(R.id.tvCBPhoneId);
        tvAXBPhone = findViewById(R.id.tvAXBPhone);
        tvAXBPhoneId = findViewById(R.id.tvAXBPhoneId);
        tvTransferPhone = findViewById(R.id.tvTransferPhone);
        layTransferError = findViewById(R.id.layTransferError);
        tvPrefix = findViewById(R.id.tvPrefix);
        tvPrefixStat = findViewById(R.id.tvPrefixStat);
        switchOnlyTags = findViewById(R.id.switchOnlyTags);
        switchAllCallCheck = findViewById(R.id.switchAllCallCheck);
        tvCheckDayValue = findViewById(R.id.tvCheckDayValue);
        tvCallRepeat = findViewById(R.id.tvCallRepeat);
        layProtectSIP = findViewById(R.id.layProtectSIP);
        tvProtectSIP = findViewById(R.id.tvProtectSIP);
    }

    /**
     * Syncs the two floating-window switches with the real SYSTEM_ALERT_WINDOW grant. When
     * granted, the return switch shows the saved FloatAutoBack flag; when not, both go off and
     * FloatAutoBack is stored as false, so a revoked grant also clears auto-return. These
     * setChecked calls fire the switch listeners, but those only save or request anything on
     * pressed changes.
     */
    private void setFloatShow() {
        if (XXPermissions.isGranted(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            isOpenFloat = true;
            switchFloatOpen.setChecked(true);
            switchFloatBack.setChecked(CallUtil.getBooleanValue(this, "FloatAutoBack"));
        } else {
            isOpenFloat = false;
            switchFloatOpen.setChecked(false);
            switchFloatBack.setChecked(false);
            CallUtil.setBooleanValue(this, "FloatAutoBack", false);
        }
    }

    /**
     * Pushes saved settings into the widgets. It runs from handleOpen and again on return from
     * request 600, so every step here must be safe to repeat. Many setChecked calls below fire the
     * listeners from initEvent, which mostly write the same value back; the ones that do more are
     * noted where they happen.
     */
    private void initData() {
        bindType = UserData.getBindType(this);
        boolean blBindStatus = UserData.getBindStatus(this);
        // The call-type toggle is enabled and its row shown only when UserData reports a bound net
        // line.
        tbCallType.setEnabled(blBindStatus);
        if (blBindStatus) {
            findViewById(R.id.layCallType).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layCallType).setVisibility(View.GONE);
        }
        // Assigned before any helper that uses the field; setCallLimitShow near the end reads it
        // without opening the preferences itself.
        preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        // 显示悬浮球开关
        setFloatShow();
        // 手机运行后台控制，与手机品牌有关
        String brand = Build.BRAND.toLowerCase();
        // Hides the background-run row for a fixed set of Build.BRAND values compared in lower
        // case; the first branch leaves it visible, as does any brand not listed.
        if (brand.equals("huawei") || brand.equals("honor")) {
            // 华为、荣耀保留显示
        } else if (brand.equals("xiaomi") || brand.equals("redmi")) {
            // 小米不显示
            findViewById(R.id.layRunBackground).setVisibility(View.GONE);
        } else if (brand.equals("oppo") || brand.equals("realme") || brand.equals("oneplus")) {
            // OPPO 不显示
            findViewById(R.id.layRunBackground).setVisibility(View.GONE);
        } else if (brand.equals("vivo")) {
            // vivo 不显示
            findViewById(R.id.layRunBackground).setVisibility(View.GONE);
        }
        // 读取配置
        boolean callAuto = preferences.getBoolean("callAuto", true);
        // Missing keys fall back to these defaults: auto-dial on, 6 s interval, 15 s return delay,
        // 9 s forwarding wait, plain phone calls, TCP, a 1-day check range, and a repeat warning
        // at 3 calls within 30 minutes.
        boolean callSameName = preferences.getBoolean("callSameName", false);
        int spinValue = preferences.getInt("spinValue", 6);
        int floatBackSpinValue = preferences.getInt("floatBackSpinValue", 15);
        int transferSeconds = preferences.getInt("transferSeconds", 9);
        String callType = preferences.getString("callType", "phone");
        boolean callTransfer = preferences.getBoolean("CallTransfer", false);
        boolean CallTransferSIM = preferences.getBoolean("CallTransferSIM", true);
        int CallTransferType = preferences.getInt("CallTransferType", 0);
        String CallTransferPhone = preferences.getString("CallTransferPhone", "");
        boolean OnlyTags = preferences.getBoolean("OnlyTags", false);
        soundOpen = preferences.getBoolean("soundOpen", false);
        soundStorage = preferences.getString("soundStorage", "");
        String transport = preferences.getString("transport", "tcp");
        boolean AllCallCheck = preferences.getBoolean("AllCallCheck", true);
        int AllCallCheckDay = preferences.getInt("AllCallCheckDay", 1);
        int CallRepeatTimes = preferences.getInt("CallRepeatTimes", 30);
        int CallRepeatNumber = preferences.getInt("CallRepeatNumber", 3);
        // MessageFormat formats the two ints with grouping separators, so 1000 minutes would
        // appear as "1,000"; with the defaults the text reads 30 minutes and 3 calls. The same
        // text is rebuilt on return from request 509.
        String CallRepeatTips = MessageFormat.format(
                "监测在近 {0} 分钟内，拨打超过 {1} 次时，提示预警。避免重复拨打，引发投诉。", CallRepeatTimes, CallRepeatNumber
        );
        tvCallRepeat.setText(CallRepeatTips);
        cbPhone = UserData.getCBPhone(this);
        axbPhone = UserData.getAXBPhone(this);
        // An empty number shows a placeholder label; checkData tests the field, not the label, so
        // the placeholder never counts as a number.
        if (cbPhone.isEmpty()) {
            tvCBPhone.setText("未设置");
        } else {
            tvCBPhone.setText(cbPhone);
        }
        if (axbPhone.isEmpty()) {
            tvAXBPhone.setText("未设置");
        } else {
            tvAXBPhone.setText(axbPhone);
        }

        switchAuto.setChecked(callAuto);
        switchSameName.setChecked(callSameName);
        // With forwarding allowed, CallTransferType 0 forces the toggle off whatever CallTransfer
        // holds; any other type restores the saved CallTransfer with isRestoring raised. This runs
        // before the call-type toggle is restored further down, so the forwarding listener's early
        // return sees tbCallType's state from before that restore.
        if (UserData.getTransferStatus(this)) {
            if (CallTransferType == 0) {
                tbCallTransfer.setChecked(false);
            } else {
                isRestoring = true;
                tbCallTransfer.setChecked(callTransfer);
                isRestoring = false;
            }
            // The SIM toggle follows isDualsim: with two SIMs the saved choice is restored and
            // editable; with one readable SIM it is locked on; without phone permission the saved
            // choice is shown as is. Locking it on fires its listener when the state changes,
            // which stores CallTransferSIM true and CallTransferMode false.
            if (isDualsim) {
                tbCallTransferSIM.setChecked(CallTransferSIM);
                tbCallTransferSIM.setEnabled(true);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                tbCallTransferSIM.setEnabled(false);
                tbCallTransferSIM.setChecked(true);
            } else {
                tbCallTransferSIM.setChecked(CallTransferSIM);
            }
        } else {
            // Without forwarding permission the toggle is cleared and its section hidden; if that
            // clears a checked toggle, its listener stores CallTransfer false and sets call type
            // 2, unless the call-type toggle is on.
            tbCallTransfer.setChecked(false);
            layTransfer.setVisibility(View.GONE);
        }
        if (CallTransferPhone.isEmpty()) {
            tvTransferPhone.setText("无");
        } else {
            tvTransferPhone.setText(CallTransferPhone);
        }
        // Restoring true here fires the recording listener without a press, so it shows the
        // storage row and saves soundOpen but skips the permission flow.
        switchSoundOpen.setChecked(soundOpen);
        tvSpinValue.setText(spinValue + " 秒");
        tvTransferSeconds.setText(transferSeconds + " 秒");
        // Each picker index is the value minus the first label: the default 6 s selects index 4, 9
        // s selects index 5 in the 4-to-30 list, and 15 s selects index 13 in the 2-to-20 list.
        selectorDialog.setSeletion(spinValue - 2);
        selectorTransferDialog.setSeletion(transferSeconds - 4);
        tvFloatBackSpinValue.setText(floatBackSpinValue + " 秒");
        selectorDialogFloatBack.setSeletion(floatBackSpinValue - 2);
        switchOnlyTags.setChecked(OnlyTags);
        // Any callType other than "phone" counts as net calling. When setChecked changes the state
        // it fires the toggle listener, which rewrites callType and UserData's call type from
        // bindType and calls setCallTypeShow itself; the explicit setCallTypeShow here still
        // covers the case where the state did not change.
        if (callType.equals("phone")) {
            tbCallType.setChecked(false);
            setCallTypeShow(false);
        } else {
            tbCallType.setChecked(true);
            setCallTypeShow(true);
        }
        // Any transport other than "tcp" selects UDP. The group listener ignores changes that are
        // not pressed, so restoring here does not open the confirm dialog.
        if (transport.equals("tcp")) {
            rdTransportTCP.setChecked(true);
        } else {
            rdTransportUDP.setChecked(true);
        }
        // tempInner is the primary external storage root and tempOuter the removable card root,
        // which may be empty. Only the label swaps them for SD_INNER or SD_OUTER, e.g. tempInner +
        // "/Recordings" shows as SD_INNER + "/Recordings"; a folder under neither root leaves the
        // label as it was.
        tempInner = Environment.getExternalStorageDirectory().getAbsolutePath();
        tempOuter = StorageUtil.getSDCard();
        if (!soundStorage.isEmpty()) {
            // 处理路径显示
            if (soundStorage.contains(tempInner)) {
                tvSoundStorage.setText(soundStorage.replace(tempInner, StorageUtil.SD_INNER));
            } else if (!tempOuter.isEmpty() && soundStorage.contains(tempOuter)) {
                tvSoundStorage.setText(soundStorage.replace(tempOuter, StorageUtil.SD_OUTER));
            }
            getFolderSize();
        } else {
            tvSoundStorage.setText("尚未设置录音存储目录");
        }
        // 显示设置上限
        setCallLimitShow();
        // 显示设置前缀
        setPrefixShow();
        // Restored after setCallTypeShow has decided whether layAllCallCheck is visible, because
        // the switch listener reveals layCheckDay only while that parent row is shown. The day
        // picker index is the day count minus 1, so the default of 1 day selects the first label.
        switchAllCallCheck.setChecked(AllCallCheck);
        tvCheckDayValue.setText(AllCallCheckDay + " 天");
        selectorDialogDay.setSeletion(AllCallCheckDay - 1);
    }

    /**
     * Shows only the rows that apply to the current mode. With net calling on, the branch follows
     * UserData.getCallType: 1 shows transport and the SIP line row; 3, 7, 8, 11, 13 and 14 show
     * the callback number row; 6 does the same plus the recording rows; 5 and 9 show the AXB
     * number and the SIM row without its help icon. Any other type matches no branch, so only the
     * common hiding below runs.
     */
    private void setCallTypeShow(boolean isShow) {
        if (isShow) {
            if (UserData.getCallType(this) == 1) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_sip);
                findViewById(R.id.layCallTransport).setVisibility(View.VISIBLE);
                layProtectSIP.setVisibility(View.VISIBLE);
                // The caller name comes from the "lineInfo" preferences that handler fills from
                // the line permission reply; an empty name still shows the refresh hint.
                SharedPreferences preferences = getSharedPreferences("lineInfo", Context.MODE_PRIVATE);
                tvProtectSIP.setText(preferences.getString("sipCallerName", "") + " [点击刷新]");
                findViewById(R.id.layCBPhone).setVisibility(View.GONE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                // Unchecking here fires the recording listener, which saves soundOpen false; every
                // branch that does this drops the recording setting, while types 5, 6 and 9 keep
                // it.
                switchSoundOpen.setChecked(false);
                findViewById(R.id.layAllCallCheck).setVisibility(View.VISIBLE);
                // layCheckDay is only ever made visible here; when the switch is off it keeps
                // whatever visibility it already had.
                if (switchAllCallCheck.isChecked()) {
                    findViewById(R.id.layCheckDay).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.layAllCallRepeat).setVisibility(View.VISIBLE);
            } else if (UserData.getCallType(this) == 3) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
                switchSoundOpen.setChecked(false);
            } else if (UserData.getCallType(this) == 6) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.VISIBLE);
                findViewById(R.id.laySoundOpen).setVisibility(View.VISIBLE);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 5) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_axb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.GONE);
                findViewById(R.id.layAXBPhone).setVisibility(View.VISIBLE);
                layDualsim.setVisibility(View.VISIBLE);
                findViewById(R.id.ivHelpDualsim).setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.VISIBLE);
                findViewById(R.id.laySoundOpen).setVisibility(View.VISIBLE);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 9) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_axb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.GONE);
                findViewById(R.id.layAXBPhone).setVisibility(View.VISIBLE);
                layDualsim.setVisibility(View.VISIBLE);
                findViewById(R.id.ivHelpDualsim).setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.VISIBLE);
                findViewById(R.id.laySoundOpen).setVisibility(View.VISIBLE);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 8) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                switchSoundOpen.setChecked(false);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 7) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                switchSoundOpen.setChecked(false);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 11) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                switchSoundOpen.setChecked(false);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 13) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                switchSoundOpen.setChecked(false);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            } else if (UserData.getCallType(this) == 14) {
                tbCallType.setBackgroundResource(R.drawable.checkbox_phone_cb);
                findViewById(R.id.layCallTransport).setVisibility(View.GONE);
                layProtectSIP.setVisibility(View.GONE);
                findViewById(R.id.layCBPhone).setVisibility(View.VISIBLE);
                findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
                layDualsim.setVisibility(View.GONE);
                findViewById(R.id.laySoundConfig).setVisibility(View.GONE);
                findViewById(R.id.laySoundOpen).setVisibility(View.GONE);
                switchSoundOpen.setChecked(false);
                findViewById(R.id.layAllCallCheck).setVisibility(View.GONE);
                findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                findViewById(R.id.layAllCallRepeat).setVisibility(View.GONE);
            }
            // These resets run for every net call type, so forwarding, limit and prefix rows are
            // never shown while net calling is on.
            layTransfer.setVisibility(View.GONE);
            layTransferPhone.setVisibility(View.GONE);
            layTransferSeconds.setVisibility(View.GONE);
            layTransferError.setVisibility(View.GONE);
            layTransferSIM.setVisibility(View.GONE);
            layCallLimit.setVisibility(View.GONE);
            layCallLimitStat.setVisibility(View.GONE);
            layPrefix.setVisibility(View.GONE);
            findViewById(R.id.layPrefixStat).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layCBPhone).setVisibility(View.GONE);
            findViewById(R.id.layAXBPhone).setVisibility(View.GONE);
            findViewById(R.id.laySoundConfig).setVisibility(View.VISIBLE);
            findViewById(R.id.laySoundOpen).setVisibility(View.VISIBLE);
            findViewById(R.id.layCallTransport).setVisibility(View.GONE);
            layProtectSIP.setVisibility(View.GONE);
            if (UserData.getTransferStatus(this)) {
                layTransfer.setVisibility(View.VISIBLE);
            }
            if (UserData.getCallType(this) == 4) {
                layTransferPhone.setVisibility(View.VISIBLE);
                layTransferSeconds.setVisibility(View.VISIBLE);
                layTransferError.setVisibility(View.VISIBLE);
                layTransferSIM.setVisibility(View.VISIBLE);
                layDualsim.setVisibility(View.GONE);
                layCallLimit.setVisibility(View.GONE);
                layCallLimitStat.setVisibility(View.GONE);
                layPrefix.setVisibility(View.GONE);
                findViewById(R.id.layPrefixStat).setVisibility(View.GONE);
            } else {
                layTransferPhone.setVisibility(View.GONE);
                layTransferSeconds.setVisibility(View.GONE);
                layTransferError.setVisibility(View.GONE);
                layTransferSIM.setVisibility(View.GONE);
                layDualsim.setVisibility(View.VISIBLE);
                findViewById(R.id.ivHelpDualsim).setVisibility(View.VISIBLE);
                layCallLimit.setVisibility(View.VISIBLE);
                layPrefix.setVisibility(View.VISIBLE);
                // Called after layPrefix is made visible, because setPrefixShow does nothing while
                // that row is hidden.
                setPrefixShow();
            }
            findViewById(R.id.layAllCallCheck).setVisibility(View.VISIBLE);
            if (switchAllCallCheck.isChecked()) {
                findViewById(R.id.layCheckDay).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.layAllCallRepeat).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the prefix summary and today's per-prefix call counts, only while layPrefix is
     * visible. A saved prefix string may hold several prefixes separated by ";", each becoming one
     * count line; slot 1 prefixes pass "-1" and slot 2 prefixes "-2" to
     * CallUtil.getPrefixCallToday. E.g. on a dual-SIM phone CallPrefix1 "111;222" with CallPrefix2
     * empty gives the label "主卡：111;222" and two count lines, one per prefix.
     */
    private void setPrefixShow() {
        if (layPrefix.getVisibility() == View.VISIBLE) {
            // Opens the preferences itself when the field is still null, since this method is
            // reachable from listeners and onActivityResult as well as from initData.
            if (preferences == null) {
                preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            }
            String CallPrefix1 = preferences.getString("CallPrefix1", "");
            String CallPrefix2 = preferences.getString("CallPrefix2", "");
            String showText;
            // With one SIM only CallPrefix1 appears in the label, but the count lines below still
            // include CallPrefix2 when it is non-empty.
            if (isDualsim) {
                if (CallPrefix1.isEmpty() && CallPrefix2.isEmpty()) {
                    showText = "";
                } else if (!CallPrefix1.isEmpty() && CallPrefix2.isEmpty()) {
                    showText = "主卡：" + CallPrefix1;
                } else if (CallPrefix1.isEmpty() && !CallPrefix2.isEmpty()) {
                    showText = "副卡：" + CallPrefix2;
                } else {
                    showText = "主卡：" + CallPrefix1 + "\n副卡：" + CallPrefix2;
                }
            } else {
                showText = CallPrefix1;
            }
            // With no prefix the stat row is hidden and setCallLimitShow redraws tvCallLimitStat,
            // which an earlier prefix notice may have overwritten.
            if (showText.isEmpty()) {
                tvPrefix.setText("无");
                findViewById(R.id.layPrefixStat).setVisibility(View.GONE);
                setCallLimitShow();
            } else {
                findViewById(R.id.layPrefixStat).setVisibility(View.VISIBLE);
                tvPrefix.setText(showText);
                StringBuilder sbPrefix = new StringBuilder();
                if (!CallPrefix1.isEmpty()) {
                    if (CallPrefix1.contains(";")) {
                        // String.split drops trailing empty parts, so "111;" yields one line,
                        // while "111;;222" yields three, the middle one with an empty prefix.
                        String[] arrayPrefix1 = CallPrefix1.split(";");
                        for (int i = 0; i < arrayPrefix1.length; i++) {
                            if (sbPrefix.length() > 0) {
                                sbPrefix.append("\n");
                            }
                            if (isDualsim) {
                                sbPrefix.append("主卡 用前缀 ");
                            } else {
                                sbPrefix.append("用前缀 ");
                            }
                            sbPrefix.append(arrayPrefix1[i]);
                            sbPrefix.append(" 今日拨打 ");
                            sbPrefix.append(CallUtil.getPrefixCallToday(this, arrayPrefix1[i], "-1"));
                            sbPrefix.append(" 通");
                        }
                    } else {
                        // Nothing precedes slot 1's lines, so this separator check only matters in
                        // the slot 2 blocks below, whose lines follow slot 1's.
                        if (sbPrefix.length() > 0) {
                            sbPrefix.append("\n");
                        }
                        if (isDualsim) {
                            sbPrefix.append("主卡 用前缀 ");
                        } else {
                            sbPrefix.append("用前缀 ");
                        }
                        sbPrefix.append(CallPrefix1);
                        sbPrefix.append(" 今日拨打 ");
                        sbPrefix.append(CallUtil.getPrefixCallToday(this, CallPrefix1, "-1"));
                        sbPrefix.append(" 通");
                    }

                }
                if (!CallPrefix2.isEmpty()) {
                    if (CallPrefix2.contains(";")) {
                        String[] arrayPrefix2 = CallPrefix2.split(";");
                        for (int i = 0; i < arrayPrefix2.length; i++) {
                            if (sbPrefix.length() > 0) {
                                sbPrefix.append("\n");
                            }
                            if (isDualsim) {
                                sbPrefix.append("副卡 用前缀 ");
                            } else {
                                sbPrefix.append("用前缀 ");
                            }
                            sbPrefix.append(arrayPrefix2[i]);
                            sbPrefix.append(" 今日拨打 ");
                            sbPrefix.append(CallUtil.getPrefixCallToday(this, arrayPrefix2[i], "-2"));
                            sbPrefix.append(" 通");
                        }
                    } else {
                        if (sbPrefix.length() > 0) {
                            sbPrefix.append("\n");
                        }
                        if (isDualsim) {
                            sbPrefix.append("副卡 用前缀 ");
                        } else {
                            sbPrefix.append("用前缀 ");
                        }
                        sbPrefix.append(CallPrefix2);
                        sbPrefix.append(" 今日拨打 ");
                        sbPrefix.append(CallUtil.getPrefixCallToday(this, CallPrefix2, "-2"));
                        sbPrefix.append(" 通");
                    }
                }
                tvPrefixStat.setText(sbPrefix.toString());
                // Overwrites the limit statistics with a notice that the daily limit no longer
                // applies while a prefix is set; initData draws limits before prefixes, so this
                // notice is what stays visible.
                tvCallLimitStat.setText("设置拨打前缀，当日外呼量控制失效！");
            }
        }
    }

    /**
     * Lists each limit above zero, zero meaning no limit, and today's counts for every slot that
     * has one. E.g. CallAllMax1 100 and CallConnectedMax2 20 give "主卡拨打上限：100" and "副卡接通上限：20",
     * and both slots get a stat line with the "A" (dialed) and "J" (connected) counts from
     * CallUtil.getLimitCallToday. With no limit the label shows "无" and the stat row is hidden. It
     * reads the preferences field, so it must run after that is assigned.
     */
    private void setCallLimitShow() {
        if (findViewById(R.id.layCallLimit).getVisibility() == View.VISIBLE) {
            int CallAllMax1 = preferences.getInt("CallAllMax1", 0);
            int CallAllMax2 = preferences.getInt("CallAllMax2", 0);
            int CallConnectedMax1 = preferences.getInt("CallConnectedMax1", 0);
            int CallConnectedMax2 = preferences.getInt("CallConnectedMax2", 0);
            StringBuilder sbLimit = new StringBuilder();
            if (CallAllMax1 > 0) {
                sbLimit.append("主卡拨打上限：");
                sbLimit.append(CallAllMax1);
            }
            if (CallConnectedMax1 > 0) {
                if (sbLimit.length() > 0) {
                    sbLimit.append("\n");
                }
                sbLimit.append("主卡接通上限：");
                sbLimit.append(CallConnectedMax1);
            }
            if (CallAllMax2 > 0) {
                if (sbLimit.length() > 0) {
                    sbLimit.append("\n");
                }
                sbLimit.append("副卡拨打上限：");
                sbLimit.append(CallAllMax2);
            }
            if (CallConnectedMax2 > 0) {
                if (sbLimit.length() > 0) {
                    sbLimit.append("\n");
                }
                sbLimit.append("副卡接通上限：");
                sbLimit.append(CallConnectedMax2);
            }
            if (sbLimit.length() == 0) {
                tvCallLimit.setText("无");
                layCallLimitStat.setVisibility(View.GONE);
            } else {
                layCallLimitStat.setVisibility(View.VISIBLE);
                tvCallLimit.setText(sbLimit.toString());
                StringBuilder sbLimitStat = new StringBuilder();
                if (CallAllMax1 > 0 || CallConnectedMax1 > 0) {
                    sbLimitStat.append("主卡今日拨打 ");
                    sbLimitStat.append(CallUtil.getLimitCallToday(this, "A", "-1"));
                    sbLimitStat.append(" 通，接通 ");
                    sbLimitStat.append(CallUtil.getLimitCallToday(this, "J", "-1"));
                    sbLimitStat.append(" 通");
                }
                if (CallAllMax2 > 0 || CallConnectedMax2 > 0) {
                    if (sbLimitStat.length() > 0) {
                        sbLimitStat.append("\n");
                    }
                    sbLimitStat.append("副卡今日拨打 ");
                    sbLimitStat.append(CallUtil.getLimitCallToday(this, "A", "-2"));
                    sbLimitStat.append(" 通，接通 ");
                    sbLimitStat.append(CallUtil.getLimitCallToday(this, "J", "-2"));
                    sbLimitStat.append(" 通");
                }
                tvCallLimitStat.setText(sbLimitStat.toString());
            }
        }
    }

    /**
     * Asks XXPermissions for the overlay grant from the activity that Common.getActivityByContext
     * resolves, and sets the switch from the outcome; if the request throws, the switch stays as
     * the user left it and an error toast appears.
     */
    private void checkGrantFloatShow() {
        try {
            Activity activity = Common.getActivityByContext(this);
            XXPermissions.with(activity).permission(Manifest.permission.SYSTEM_ALERT_WINDOW).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    isOpenFloat = true;
                    switchFloatOpen.setChecked(true);
                }

                @Override
                public void onDenied(List<String> permissions, boolean never) {
                    isOpenFloat = false;
                    switchFloatOpen.setChecked(false);
                }
            });
        } catch (Exception exception) {
            Toasty.error(this, "尝试获取“悬浮窗”授权失败！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Sets a phone icon chosen from Build.BRAND beside the storage label, with phone_other for any
     * brand not listed, then measures soundStorage on a new thread and posts the size back. A
     * result of 0 or less shows the empty marker. Any exception while loading the icon ends the
     * method silently, so the size is then not refreshed either.
     */
    private void getFolderSize() {
        try {
            Drawable ico;
            String brand = Build.BRAND.toLowerCase();
            if (brand.equals("huawei")) {
                ico = getResources().getDrawable(R.mipmap.phone_huawei);
            } else if (brand.equals("honor")) {
                ico = getResources().getDrawable(R.mipmap.phone_honor);
            } else if (brand.equals("xiaomi") || brand.equals("redmi")) {
                ico = getResources().getDrawable(R.mipmap.phone_mi);
            } else if (brand.equals("oppo")) {
                ico = getResources().getDrawable(R.mipmap.phone_oppo);
            } else if (brand.equals("vivo")) {
                ico = getResources().getDrawable(R.mipmap.phone_vivo);
            } else if (brand.equals("meizu")) {
                ico = getResources().getDrawable(R.mipmap.phone_meizu);
            } else if (brand.equals("samsung")) {
                ico = getResources().getDrawable(R.mipmap.phone_samsung);
            } else if (brand.equals("realme")) {
                ico = getResources().getDrawable(R.mipmap.phone_realme);
            } else if (brand.equals("oneplus")) {
                ico = getResources().getDrawable(R.mipmap.phone_oneplus);
            } else {
                ico = getResources().getDrawable(R.mipmap.phone_other);
            }
            // setCompoundDrawables draws nothing for a drawable without bounds, so they are set to
            // its minimum size first.
            ico.setBounds(0, 0, ico.getMinimumWidth(), ico.getMinimumHeight());
            tvSoundStorage.setCompoundDrawables(ico, null, null, null);
            new Thread(() -> {
                // 3：按 MB 计算
                double folderSize = FileSizeUtil.getFolderOrFileSize(soundStorage, 3);
                // The size is computed on the worker thread, but the TextView is touched only
                // inside runOnUiThread. Each call starts its own thread, so the label shows
                // whichever measurement finishes last.
                runOnUiThread(() -> {
                    if (folderSize > 0) {
                        tvSoundStorageSize.setText(folderSize + " MB");
                    } else {
                        tvSoundStorageSize.setText("空");
                    }
                });
            }).start();
        } catch (Exception ignored) {

        }
    }

    /**
     * Fills list with 359 labels, 2 through 360 seconds, and builds the dial-interval picker;
     * choosing a label shows it, saves spinValue and closes the popup. The list is appended to,
     * never cleared, and handleOpen is the only caller.
     */
    private void initSelector() {
        for (int i = 2; i <= 360; i++) {
            String getSpinText = i + " 秒";

            list.add(getSpinText);
        }
        selectorDialog = new SelectorDialog(Common.getActivityByContext(this), list);
        selectorDialog.setButtonText("确认修改").setTitleText("选择间隔时间");
        selectorDialog.build();
        selectorDialog.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int which, String result) {
                tvSpinValue.setText(result);
                // The stored int is recovered from the label text by removing the unit and passing
                // the rest to Common.parseInt, e.g. "15 秒" for 15; the same happens in the other
                // three pickers.
                int getSpinValue = Common.parseInt(result.replace("秒", ""));
                // 开始写入配置
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("spinValue", getSpinValue);
                editor.apply();
                selectorDialog.dismissPopup();
            }
        });
    }

    /**
     * Same pattern for the floating-window return delay: 19 labels from 2 to 20 seconds, saved as
     * floatBackSpinValue.
     */
    private void initSelectorFloatBack() {
        for (int i = 2; i <= 20; i++) {
            listFloat.add(i + " 秒");
        }
        selectorDialogFloatBack = new SelectorDialog(this, listFloat);
        selectorDialogFloatBack.setButtonText("确认修改").setTitleText("选择等待时间");
        selectorDialogFloatBack.build();
        selectorDialogFloatBack.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int which, String result) {
                tvFloatBackSpinValue.setText(result);
                int getSpinValue = Common.parseInt(result.replace("秒", ""));
                // 开始写入配置
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("floatBackSpinValue", getSpinValue);
                editor.apply();
                selectorDialogFloatBack.dismissPopup();
            }
        });
    }

    /**
     * Forwarding wait picker: 27 labels from 4 to 30 seconds, saved as transferSeconds.
     */
    private void initTransferSelector() {
        for (int i = 4; i <= 30; i++) {
            listTransfer.add(i + " 秒");
        }
        selectorTransferDialog = new SelectorDialog(Common.getActivityByContext(this), listTransfer);
        selectorTransferDialog.setButtonText("确认修改").setTitleText("选择呼叫转移等待时间");
        selectorTransferDialog.build();
        selectorTransferDialog.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int which, String result) {
                tvTransferSeconds.setText(result);
                int getSpinValue = Common.parseInt(result.replace("秒", ""));
                // 开始写入配置
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("transferSeconds", getSpinValue);
                editor.apply();
                selectorTransferDialog.dismissPopup();
            }
        });
    }

    /**
     * Check-range picker: 31 labels from 1 to 31 days, saved as AllCallCheckDay; only the unit
     * character differs from the seconds pickers.
     */
    private void initSelectorDay() {
        for (int i = 1; i <= 31; i++) {
            listDay.add(i + " 天");
        }
        selectorDialogDay = new SelectorDialog(this, listDay);
        selectorDialogDay.setButtonText("确认修改").setTitleText("选择检测的时间范围");
        selectorDialogDay.build();
        selectorDialogDay.setSelectorListener(new SelectorDialog.SelectorClickListener() {
            @Override
            public void onSelectorClick(int which, String result) {
                tvCheckDayValue.setText(result);
                int getSpinValue = Common.parseInt(result.replace("天", ""));
                // 开始写入配置
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("AllCallCheckDay", getSpinValue);
                editor.apply();
                selectorDialogDay.dismissPopup();
            }
        });
    }

    /**
     * Wires every listener once, from onCreate before any saved value is loaded, so the later
     * setChecked and setText calls from initData, checkSimCard, handler and onActivityResult all
     * reach these listeners. Several listeners check isPressed to tell a user tap from those
     * programmatic changes.
     */
    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title's back area follows the same exit rules as the system back key.
                if (Common.isNotFastDoubleClick()) {
                    checkData();
                }
            }
        });
        findViewById(R.id.layIgnoringBattery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(CallConfigActivity.this, BatteryConfigActivity.class);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.layRunBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", 0);
                    intent.putExtra("Event", "EventBackground");
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.layFloatBackSpinSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectorDialogFloatBack.popOutShadow(view);
            }
        });
        findViewById(R.id.laySpinSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectorDialog.popOutShadow(view);
            }
        });
        findViewById(R.id.layTransferSeconds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectorTransferDialog.popOutShadow(view);
            }
        });
        findViewById(R.id.layTransferError).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallConfigActivity.this, TransferPhoneRunErrorActivity.class);
                startActivity(intent);
            }
        });
        // Tapping a number row starts a lookup or a screen chosen by call type; see checkCBPhone
        // and checkAXBPhone.
        findViewById(R.id.layCBPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCBPhone();
            }
        });
        findViewById(R.id.layAXBPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAXBPhone();
            }
        });
        // 悬浮窗开关
        switchFloatOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a tap starts permission work: checking requests the overlay grant, and
                // unchecking while granted opens the system permission page for it. Programmatic
                // changes from setFloatShow and the permission callbacks only adjust the
                // visibility of the return rows below.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        // 去授权
                        checkGrantFloatShow();
                    } else {
                        if (isOpenFloat) {
                            // 已授权时，跳转到系统设置关闭
                            XXPermissions.startPermissionActivity(CallConfigActivity.this, new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW});
                        }
                    }
                }
                if (isChecked) {
                    findViewById(R.id.layFloatBack).setVisibility(View.VISIBLE);
                    findViewById(R.id.layFloatBackTip).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layFloatBack).setVisibility(View.GONE);
                    findViewById(R.id.layFloatBackTip).setVisibility(View.GONE);
                }
            }
        });
        // 悬浮窗自动返回
        switchFloatBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.layFloatBackSpinSet).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layFloatBackSpinSet).setVisibility(View.GONE);
                }
                // Saves FloatAutoBack only on a tap; setFloatShow writes the flag itself when the
                // grant is missing.
                if (buttonView.isPressed()) {
                    CallUtil.setBooleanValue(CallConfigActivity.this, "FloatAutoBack", isChecked);
                }
            }
        });
        // Writes on every change, including the restore in initData, which stores back the value
        // it just read.
        switchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("callAuto", isChecked);
                editor.apply();
            }
        });
        switchSameName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("callSameName", isChecked);
                editor.apply();
            }
        });
        // Checked means net calling. bindType from initData picks UserData's call type, from SIP
        // as 1 through CBBDY as 14; a bindType not listed leaves the call type as it was.
        // Unchecked means plain calls: type 4 while forwarding is on, otherwise 2. setCallTypeShow
        // then redraws the rows for the new type.
        tbCallType.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (isChecked) {
                editor.putString("callType", "netPhone");
                if (bindType.equals("SIP")) {
                    UserData.setCallType(this, 1);
                } else if (bindType.equals("CB")) {
                    UserData.setCallType(this, 3);
                } else if (bindType.equals("CBT")) {
                    UserData.setCallType(this, 6);
                } else if (bindType.equals("AXB")) {
                    UserData.setCallType(this, 5);
                } else if (bindType.equals("AXBDF")) {
                    UserData.setCallType(this, 9);
                } else if (bindType.equals("CBDF")) {
                    UserData.setCallType(this, 8);
                } else if (bindType.equals("CBXW")) {
                    UserData.setCallType(this, 7);
                } else if (bindType.equals("CBXW_V2")) {
                    UserData.setCallType(this, 11);
                } else if (bindType.equals("CBYX")) {
                    UserData.setCallType(this, 13);
                } else if (bindType.equals("CBBDY")) {
                    UserData.setCallType(this, 14);
                }
            } else {
                editor.putString("callType", "phone");
                if (tbCallTransfer.isChecked()) {
                    UserData.setCallType(this, 4);
                } else {
                    UserData.setCallType(this, 2);
                }
            }
            editor.apply();
            setCallTypeShow(isChecked);
        });
        // CallTransferMode is always stored as the opposite of CallTransferSIM.
        tbCallTransferSIM.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences preferences1 = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = preferences1.edit();
            if (isChecked) {
                editor1.putBoolean("CallTransferSIM", true);
                editor1.putBoolean("CallTransferMode", false);
            } else {
                editor1.putBoolean("CallTransferSIM", false);
                editor1.putBoolean("CallTransferMode", true);
            }
            editor1.apply();
        });
        tbCallTransfer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // While net calling is on, this toggle has no effect. Any setChecked that changes its
            // state also runs this code, including the calls in initData and request 803. Turning
            // it on opens TransferPhoneActivity, except while initData restores it.
            if (tbCallType.isChecked()) {
                return;
            }
            SharedPreferences preferences12 = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor12 = preferences12.edit();
            if (isChecked) {
                editor12.putBoolean("CallTransfer", true);
                layTransferPhone.setVisibility(View.VISIBLE);
                layTransferSeconds.setVisibility(View.VISIBLE);
                layTransferError.setVisibility(View.VISIBLE);
                layTransferSIM.setVisibility(View.VISIBLE);
                layDualsim.setVisibility(View.GONE);
                layCallLimit.setVisibility(View.GONE);
                layCallLimitStat.setVisibility(View.GONE);
                layPrefix.setVisibility(View.GONE);
                findViewById(R.id.layPrefixStat).setVisibility(View.GONE);

                // Type 4 is what setCallTypeShow and checkData treat as forwarding mode; turning
                // the toggle off sets plain type 2 instead.
                UserData.setCallType(this, 4);
                if (!isRestoring) {
                    Intent intent = new Intent(CallConfigActivity.this, TransferPhoneActivity.class);
                    startActivityForResult(intent, 803);
                }
            } else {
                editor12.putBoolean("CallTransfer", false);
                layTransferPhone.setVisibility(View.GONE);
                layTransferSeconds.setVisibility(View.GONE);
                layTransferError.setVisibility(View.GONE);
                layTransferSIM.setVisibility(View.GONE);
                layDualsim.setVisibility(View.VISIBLE);
                findViewById(R.id.ivHelpDualsim).setVisibility(View.VISIBLE);
                layCallLimit.setVisibility(View.VISIBLE);
                layPrefix.setVisibility(View.VISIBLE);
                // Redraws the prefix text now that its row is visible again; with no prefix set
                // this also redraws the limit text.
                setPrefixShow();
                UserData.setCallType(this, 2);
            }
            editor12.apply();
        });
        // Opens the same number screen that enabling forwarding opens; its result comes back as
        // request 803.
        layTransferPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallConfigActivity.this, TransferPhoneActivity.class);
                startActivityForResult(intent, 803);
            }
        });
        rgCallTransport.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only taps get through, so the radio reset done by the cancel button in
                // transportChangeConfirm and the restore in initData never open another confirm.
                RadioButton rbtn = group.findViewById(checkedId);
                if (!rbtn.isPressed()) {
                    return;
                }
                switch (checkedId) {
                    case R.id.rdTransportTCP:
                        transportChangeConfirm("tcp");
                        break;
                    case R.id.rdTransportUDP:
                        transportChangeConfirm("udp");
                        break;
                    default:
                        break;
                }
            }
        });
        // Branches on the exact failure text set by checkPhonePermission's decline button, which
        // re-offers the permission dialog. Otherwise the chooser opens only with two SIMs and is
        // handed tvDualSimChoseId, whose watcher saves simDual when its text changes.
        layDualsim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    if (tvDualSimChose.getText().toString().equals("未能读取SIM卡信息")) {
                        checkPhonePermission();
                    } else {
                        if (isDualsim) {
                            Control.DataChoice(CallConfigActivity.this, simItems, tvDualSimChose, tvDualSimChoseId, "请选择双卡设置：", true);
                        } else {
                            Toasty.warning(CallConfigActivity.this, "您的手机未放入双卡，或不支持双卡！", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            }
        });
        tvDualSimChoseId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Saves the id text on every change, including checkSimCard's own setText of the saved
            // value, which writes the same value back.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences preferences12 = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor12 = preferences12.edit();
                editor12.putString("simDual", tvDualSimChoseId.getText().toString());
                editor12.apply();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Request 802 redraws the prefix rows only when the result carries a "Number" extra.
        layPrefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallConfigActivity.this, ImportPrefixActivity.class);
                intent.putExtra("Mode", "ModeConfig");
                startActivityForResult(intent, 802);
            }
        });
        // 是否录音
        switchSoundOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The return value of SoundFile.getSoundRecordStorage is not used here. On a tap
                // the switch is disabled until checkSoundFilePathNext finishes the storage
                // permission flow, which re-enables it whether the grant succeeds or not; a
                // checkRecordOpen result other than 1 also opens the recording help.
                if (isChecked) {
                    SoundFile.getSoundRecordStorage();
                    findViewById(R.id.laySoundStorage).setVisibility(View.VISIBLE);
                    if (compoundButton.isPressed()) {
                        Toasty.info(CallConfigActivity.this, "正在开启，请稍候...", Toast.LENGTH_SHORT, true).show();
                        switchSoundOpen.setEnabled(false);
                        checkSoundFilePath(0);
                        if (SoundFile.checkRecordOpen(CallConfigActivity.this) != 1) {
                            findViewById(R.id.ivHelpSound).performClick();
                        }
                    }
                } else {
                    findViewById(R.id.laySoundStorage).setVisibility(View.GONE);
                }
                // soundOpen and the saved flag follow every state change, tapped or not, so
                // unchecking from setCallTypeShow, onResume or a failed permission request also
                // turns the setting off.
                soundOpen = isChecked;
                SharedPreferences preferences13 = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor13 = preferences13.edit();
                editor13.putBoolean("soundOpen", isChecked);
                editor13.apply();
            }
        });
        switchOnlyTags.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("OnlyTags", isChecked);
                editor.apply();
            }
        });
        // When UserData.getShowHelp is true the tip screen also gets a web-page event and title;
        // otherwise it shows only the image.
        findViewById(R.id.ivHelpTransferSIM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_transfer_two);
                    if (UserData.getShowHelp(CallConfigActivity.this)) {
                        intent.putExtra("Event", "EventWeb");
                        intent.putExtra("WebTitle", "关于双卡呼转模式？");
                        intent.putExtra("WebUrl", "https://m.support.example/h-nd-129.html");
                    }
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.ivHelpDualsim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_simdual);
                    startActivity(intent);
                }
            }
        });
        layCallLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallConfigActivity.this, CallLimitActivity.class);
                startActivityForResult(intent, 703);
            }
        });
        findViewById(R.id.ivHelpPrefix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_call_prefix);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.ivHelpSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_sound_upload);
                    intent.putExtra("Event", "EventSound");
                    intent.putExtra("Event2", "Event2SoundHelp");
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.ivHelpAuto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_auto_call);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.ivHelpTransport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_transport);
                    startActivity(intent);
                }
            }
        });
        // Lets the user pick a recording file by hand; see getStorageFolder and request 501.
        tvPathSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    getStorageFolder();
                }
            }
        });
        // Request 600 reruns all of initData on return.
        tvGetRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent();
                    intent.setClass(CallConfigActivity.this, SoundConfigActivity.class);
                    startActivityForResult(intent, 600);
                }
            }
        });
        // Fires when a chooser writes into the id view: a non-empty id becomes cbPhone, is saved
        // to UserData and shown in the label. Clearing the id changes nothing.
        tvCBPhoneId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvCBPhoneId.getText().toString().length() > 0) {
                    cbPhone = tvCBPhoneId.getText().toString();
                    UserData.setCBPhone(CallConfigActivity.this, cbPhone);
                    tvCBPhone.setText(cbPhone);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same rule for the AXB id view, updating axbPhone.
        tvAXBPhoneId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvAXBPhoneId.getText().toString().length() > 0) {
                    axbPhone = tvAXBPhoneId.getText().toString();
                    UserData.setAXBPhone(CallConfigActivity.this, axbPhone);
                    tvAXBPhone.setText(axbPhone);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // layCheckDay is shown only while its parent row is visible, so modes that hide the check
        // section keep the day row hidden even when this switch turns on.
        switchAllCallCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (findViewById(R.id.layAllCallCheck).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.layCheckDay).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                }
                SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("AllCallCheck", isChecked);
                editor.apply();
            }
        });
        findViewById(R.id.layCheckDay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectorDialogDay.popOutShadow(view);
            }
        });
        findViewById(R.id.layAllCallRepeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallConfigActivity.this, CallRepeatActivity.class);
                startActivityForResult(intent, 509);
            }
        });
        // Refreshes the SIP line details on a worker thread; the reply is delivered through
        // handler, and its branch that reads permissibleCallTypeArray is the one that rewrites
        // tvProtectSIP.
        layProtectSIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    new Thread() {
                        @Override
                        public void run() {
                            Api.getInstance().handleDialingCallType(handler, CallConfigActivity.this);
                        }
                    }.start();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // A checkRecordOpen result of 0 unchecks the switch, whose listener then saves soundOpen
        // false; any other result leaves the switch as it is.
        super.onResume();
        if (SoundFile.checkRecordOpen(this) == 0) {
            switchSoundOpen.setChecked(false);
        }
    }

    /**
     * Type 9 shares handleListDFCaller with type 8 in checkCBPhone; any other type asks for the
     * AXB calling numbers. Both run on a new thread and report through handler.
     */
    private void checkAXBPhone() {
        if (UserData.getCallType(this) == 9) {
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListDFCaller(handler, CallConfigActivity.this);
                }
            }.start();
        } else {
            // 点击主叫号码
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListAXBCallingNumber(handler, CallConfigActivity.this);
                }
            }.start();
        }
    }

    /**
     * Chooses how to pick the callback number by call type: 7 opens CBPhoneCheckActivity (request
     * 307); 8, 11, 13 and 14 ask the server on a new thread and answer through handler; every
     * other type, 3 and 6 included, opens CBPhoneManageActivity (request 806). Both screens are
     * followed by a reload of cbPhone from UserData.
     */
    private void checkCBPhone() {
        if (UserData.getCallType(this) == 7) {
            Intent intent = new Intent(this, CBPhoneCheckActivity.class);
            startActivityForResult(intent, 307);
        } else if (UserData.getCallType(this) == 8) {
            // 点击主叫号码，刷新绑定
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListDFCaller(handler, CallConfigActivity.this);
                }
            }.start();
        } else if (UserData.getCallType(this) == 11) {
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListXWCallingNumber(handler, CallConfigActivity.this);
                }
            }.start();
        } else if (UserData.getCallType(this) == 13) {
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListYXCaller(handler, CallConfigActivity.this);
                }
            }.start();
        } else if (UserData.getCallType(this) == 14) {
            new Thread() {
                @Override
                public void run() {
                    Api.getInstance().handleListBDYCaller(handler, CallConfigActivity.this);
                }
            }.start();
        } else {
            Intent intent = new Intent(this, CBPhoneManageActivity.class);
            startActivityForResult(intent, 806); // 配置变量后的返回
        }
    }

    /**
     * Reads SIM state and fills the SIM row, its icon and the chooser items. isDualsim is reset
     * first, so it is true only after a dual-SIM reading. With one SIM or none simDual is forced
     * to "0"; with two, the saved simDual picks label and icon: "0" system, "1" alternating, "2"
     * the first SIM's slot, anything else the second's.
     */
    private void checkSimCard() {
        Common.checkBlankCardEnabled(this);
        isDualsim = false;
        SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        TelephonyManagerPlus telephonyManagerPlus = TelephonyManagerPlus.getInstance(this);
        String CallType = preferences.getString("callType", "phone");
        TelephonyManagement telephonyManagement = TelephonyManagement.getInstance().updateTelephonyInfo(this);
        TelephonyManagement.TelephonyInfo telephonyInfo = telephonyManagement.getTelephonyInfo(this);
        if (!telephonyInfo.isDualSIM()) {
            // getSlotIdSIM1 gives the slot of the only SIM: 0 and 1 name the slot, anything else
            // means no SIM, and the row then stops responding to taps.
            if (telephonyInfo.getSlotIdSIM1() == 0) {
                tvDualSimChose.setText("当前只有主卡");
            } else if (telephonyInfo.getSlotIdSIM1() == 1) {
                tvDualSimChose.setText("当前只有副卡");
            } else {
                layDualsim.setClickable(false);
                tvDualSimChose.setText("未发现SIM卡");
            }
            // The icon uses the first MNC even when no SIM was found; strSimOperatorLog gives the
            // unknown icon to any code it does not list.
            Drawable sim = getResources().getDrawable(strSimOperatorLog(telephonyManagerPlus.getMnc1()));
            sim.setBounds(0, 0, sim.getMinimumWidth(), sim.getMinimumHeight());
            tvDualSimChose.setCompoundDrawables(sim, null, null, null);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("simDual", "0");
            editor.apply();
        } else {
            isDualsim = true;
            String SIM_DUAL = preferences.getString("simDual", "0");
            // Setting the id view fires its watcher, which writes the same simDual back.
            tvDualSimChoseId.setText(SIM_DUAL);
            if (SIM_DUAL.equals("0")) {
                tvDualSimChose.setText("跟随系统");
            } else if (SIM_DUAL.equals("1")) {
                tvDualSimChose.setText("双卡轮拨");
            } else if (SIM_DUAL.equals("2")) {
                tvDualSimChose.setText("指定 " + strSimSlotInfo(telephonyInfo.getSlotIdSIM1()));
            } else {
                tvDualSimChose.setText("指定 " + strSimSlotInfo(telephonyInfo.getSlotIdSIM2()));
            }
            Drawable sim;
            if (SIM_DUAL.equals("0")) {
                sim = getResources().getDrawable(R.mipmap.ic_sim_system);
            } else if (SIM_DUAL.equals("1")) {
                sim = getResources().getDrawable(R.mipmap.ic_sim_turns);
            } else if (SIM_DUAL.equals("2")) {
                sim = getResources().getDrawable(strSimOperatorLog(telephonyManagerPlus.getMnc1()));
            } else {
                sim = getResources().getDrawable(strSimOperatorLog(telephonyManagerPlus.getMnc2()));
            }
            sim.setBounds(0, 0, sim.getMinimumWidth(), sim.getMinimumHeight());
            tvDualSimChose.setCompoundDrawables(sim, null, null, null);

            simItems.clear();
            Map<String, Object> item1 = new HashMap<>();
            item1.put("ListItemImage", R.mipmap.ic_sim_system);
            item1.put("ListItemTitle", "跟随系统");
            item1.put("ListItemId", "0");
            simItems.add(item1);
            // The alternating option is offered only while the saved callType is "phone"; the
            // label above still shows it when simDual already holds "1".
            if (CallType.equals("phone")) {
                Map<String, Object> item2 = new HashMap<>();
                item2.put("ListItemImage", R.mipmap.ic_sim_turns);
                item2.put("ListItemTitle", "双卡轮拨");
                item2.put("ListItemId", "1");
                simItems.add(item2);
            }
            Map<String, Object> item3 = new HashMap<>();
            item3.put("ListItemImage", strSimOperatorLog(telephonyManagerPlus.getMnc1()));
            item3.put("ListItemTitle", "指定 " + strSimSlotInfo(telephonyInfo.getSlotIdSIM1()));
            item3.put("ListItemId", "2");
            simItems.add(item3);
            Map<String, Object> item4 = new HashMap<>();
            item4.put("ListItemImage", strSimOperatorLog(telephonyManagerPlus.getMnc2()));
            item4.put("ListItemTitle", "指定 " + strSimSlotInfo(telephonyInfo.getSlotIdSIM2()));
            item4.put("ListItemId", "3");
            simItems.add(item4);
        }
    }

    /**
     * Maps a numeric MNC to one of four operator icons by grouping the listed codes; any code not
     * listed, such as 14 or a negative value, gets ic_sim_unknown.
     */
    private int strSimOperatorLog(int MNC) {
        switch (MNC) {
            case 0: //移动
            case 2:
            case 4:
            case 7:
            case 8:
            case 13:
                return R.mipmap.ic_sim_cmcc;
            case 1://联通
            case 6:
            case 9:
            case 10:
                return R.mipmap.ic_sim_unicom;
            case 3://电信
            case 5:
            case 11:
            case 12:
                return R.mipmap.ic_sim_telecom;
            case 15://广电
                return R.mipmap.ic_sim_gd;
            default:
                return R.mipmap.ic_sim_unknown;
        }
    }

    /**
     * Slot 0 is shown as the primary card and 1 as the secondary; any other id, such as -1, is
     * shown as unknown.
     */
    private String strSimSlotInfo(int slotId) {
        if (slotId == 0) {
            return "主卡";
        } else if (slotId == 1) {
            return "副卡";
        } else {
            return "未知";
        }
    }

    // 切换tcp 和 udp的时候触发
    private void transportChangeConfirm(final String transport) {
        // Asks before switching transport. Confirm saves "transport" and calls LinphoneServer's
        // register; cancel puts the radio back on the other choice, which the group listener
        // ignores because it was not pressed.
        String message;
        if (transport.equals("tcp")) {
            message = "请问是否更改为TCP方式外呼？";
        } else {
            message = "请问是否更改为UDP方式外呼？";
        }
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("确认", (dialog, which) -> {
            SharedPreferences preferences1 = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = preferences1.edit();
            editor1.putString("transport", transport);
            editor1.apply();
            LinphoneServer.getInstance().register();
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (transport.equals("tcp")) {
                    rdTransportUDP.setChecked(true);
                } else {
                    rdTransportTCP.setChecked(true);
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Receives server replies posted from the worker threads started here; msg.what picks the
     * parser and the "result" string in the data bundle holds the JSON. A code of 10000 is handled
     * as success, anything else shows the server message. It is created on the main thread, so its
     * branches may touch views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();
            // AXB number list: an empty list opens AXBPhoneAddActivity (request 808, which rereads
            // axbPhone); otherwise the "caller" of the first entry becomes axbPhone.
            if (msg.what == 247) {
                ListResultBean resultBeanList = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                if (resultBeanList.getCode() == 10000) {
                    List list = resultBeanList.getResult();
                    if (list.size() == 0) {
                        // 需要打开配置新主叫号码的界面
                        Intent intent = new Intent(CallConfigActivity.this, AXBPhoneAddActivity.class);
                        startActivityForResult(intent, 808);
                    } else {
                        // 需要自动赋值主叫号码
                        axbPhone = ((Map) list.get(0)).get("caller").toString();
                        UserData.setAXBPhone(CallConfigActivity.this, axbPhone);
                        tvAXBPhone.setText(axbPhone);
                    }
                } else {
                    Toasty.error(CallConfigActivity.this, resultBeanList.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 263) {
                // callerArray reply: an empty array shows a contact-support error, one number is
                // applied directly, and several open a chooser. With call type 9 the result goes
                // to the AXB fields, otherwise to the callback fields.
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    JSONArray callerArray = (JSONArray) resultBean.getResult().get("callerArray");
                    if (callerArray.size() == 0) {
                        Toasty.error(CallConfigActivity.this, "请先联系客服为您配置！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        if (UserData.getCallType(CallConfigActivity.this) == 9) {
                            // With one number there is no choice to make; with several,
                            // Control.DataChoice receives the id view whose watcher saves the
                            // pick.
                            if (callerArray.size() == 1) {
                                axbPhone = (String) callerArray.get(0);
                                UserData.setAXBPhone(CallConfigActivity.this, axbPhone);
                                tvAXBPhone.setText(axbPhone);
                            } else {
                                axbPhoneItems.clear();
                                for (int i = 0; i < callerArray.size(); i++) {
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("ListItemImage", R.mipmap.cross);
                                    item.put("ListItemTitle", (String) callerArray.get(i));
                                    item.put("ListItemId", (String) callerArray.get(i));
                                    axbPhoneItems.add(item);
                                }
                                Control.DataChoice(CallConfigActivity.this, axbPhoneItems, tvAXBPhone, tvAXBPhoneId, "请选择主叫号码：");
                            }
                        } else {
                            if (callerArray.size() == 1) {
                                cbPhone = (String) callerArray.get(0);
                                UserData.setCBPhone(CallConfigActivity.this, cbPhone);
                                tvCBPhone.setText(cbPhone);
                            } else {
                                cbPhoneItems.clear();
                                for (int i = 0; i < callerArray.size(); i++) {
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("ListItemImage", R.mipmap.cross);
                                    item.put("ListItemTitle", (String) callerArray.get(i));
                                    item.put("ListItemId", (String) callerArray.get(i));
                                    cbPhoneItems.add(item);
                                }
                                Control.DataChoice(CallConfigActivity.this, cbPhoneItems, tvCBPhone, tvCBPhoneId, "请选择主叫号码：");
                            }
                        }
                    }
                } else {
                    Toasty.error(CallConfigActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 267) {
                // Same as the AXB list branch but for the callback number, and an empty list only
                // shows an error instead of opening an add screen.
                ListResultBean resultBeanList = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                if (resultBeanList.getCode() == 10000) {
                    List list = resultBeanList.getResult();
                    if (list.size() == 0) {
                        Toasty.error(CallConfigActivity.this, "请先联系客服为您配置！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        // 需要自动赋值主叫号码
                        cbPhone = ((Map) list.get(0)).get("caller").toString();
                        UserData.setCBPhone(CallConfigActivity.this, cbPhone);
                        tvCBPhone.setText(cbPhone);
                    }
                } else {
                    Toasty.error(CallConfigActivity.this, resultBeanList.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 116) {
                // Line permission reply. Each code in permissibleCallTypeArray overwrites bindType
                // and bindStatus, so the last bound type wins; codes 2 and 4 only set the
                // forwarding flag, again last one wins, and codes not listed are skipped. E.g. [2,
                // 5, 1] ends with forwarding off and bindType "SIP". A SIP entry also stores its
                // line details in "lineInfo".
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    JSONArray permissibleCallTypeArray = (JSONArray) resultBean.getResult().get("permissibleCallTypeArray");
                    // These locals shadow the fields of the same name, so the bindType field used
                    // by the call-type toggle keeps its initData value until initData runs again.
                    String bindType = "";
                    boolean bindStatus = false;
                    String getCallerName = "";
                    for (int i = 0; i < permissibleCallTypeArray.size(); i++) {
                        switch ((int) permissibleCallTypeArray.get(i)) {
                            case 1: // SIP
                                bindType = "SIP";
                                bindStatus = true;
                                SharedPreferences preferences = CallConfigActivity.this.getApplicationContext().getSharedPreferences("lineInfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("sipRegIP", resultBean.getResult().get("sipRegIP").toString());
                                editor.putString("sipRegUser", resultBean.getResult().get("sipRegUser").toString());
                                editor.putString("sipRegPassword", resultBean.getResult().get("sipRegPassword").toString());
                                editor.putString("sipCallerName", resultBean.getResult().get("sipCallerName").toString());
                                editor.putInt("sipRegPort", (int) resultBean.getResult().get("sipRegPort"));
                                editor.putInt("sipLineType", (int) resultBean.getResult().get("sipLineType"));
                                editor.putString("sipLineCode", resultBean.getResult().get("sipLineCode").toString());
                                editor.putString("sipLinePrefix", resultBean.getResult().get("sipLinePrefix").toString());
                                editor.putString("sipAttributionCode", resultBean.getResult().get("sipAttributionCode").toString());
                                editor.apply();
                                getCallerName = resultBean.getResult().get("sipCallerName").toString();
                                break;
                            case 2: // 常规外呼
                                UserData.setTransferStatus(CallConfigActivity.this, false);
                                break;
                            case 4: // 呼转拨打
                                UserData.setTransferStatus(CallConfigActivity.this, true);
                                break;
                            case 5: // AXB
                                bindType = "AXB";
                                bindStatus = true;
                                break;
                            case 9: // AXBDF
                                bindType = "AXBDF";
                                bindStatus = true;
                                break;
                            case 3: // CB
                                bindType = "CB";
                                bindStatus = true;
                                break;
                            case 8: // CBDF
                                bindType = "CBDF";
                                bindStatus = true;
                                break;
                            case 6: // CBT
                                bindType = "CBT";
                                bindStatus = true;
                                break;
                            case 7: // CBXW
                                bindType = "CBXW";
                                bindStatus = true;
                                break;
                            case 11: // CBXW_V2
                                bindType = "CBXW_V2";
                                bindStatus = true;
                                break;
                            case 13: // CBYX
                                bindType = "CBYX";
                                bindStatus = true;
                                break;
                            case 14: // CBBDY
                                bindType = "CBBDY";
                                bindStatus = true;
                                break;
                        }
                    }
                    // Stored after the loop, so a reply with no bound type clears the binding:
                    // bindType "" and status false.
                    UserData.setBindType(CallConfigActivity.this, bindType);
                    UserData.setBindStatus(CallConfigActivity.this, bindStatus);
                    LinphoneServer.getInstance().getRegisterData(getApplicationContext());
                    UserData.setRiskStatus(CallConfigActivity.this, (boolean) resultBean.getResult().get("sensitiveFilterEnabled"));
                    UserData.setSoundStatus(CallConfigActivity.this, (boolean) resultBean.getResult().get("audioMonitorEnabled"));
                    UserData.setSeatDataSecret(CallConfigActivity.this, (boolean) resultBean.getResult().get("isPreventCollision"));
                    // The forced-recording flag is taken from the reply only when
                    // UserData.getForAgent is false.
                    if (!UserData.getForAgent(CallConfigActivity.this)) {
                        UserData.setForceSound(CallConfigActivity.this, (boolean) resultBean.getResult().get("isMandatoryRecording"));
                    }
                    // getCallerName stays empty unless the reply held a SIP entry, in which case
                    // the label shows only the refresh hint.
                    tvProtectSIP.setText(getCallerName + " [点击刷新]");
                } else {
                    Toasty.error(CallConfigActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 564) {
                // The 564 branch and the 565 branch below are handled identically and always write
                // the callback fields, whatever the call type.
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    JSONArray callerArray = (JSONArray) resultBean.getResult().get("callerArray");
                    if (callerArray.size() == 0) {
                        Toasty.error(CallConfigActivity.this, "请先联系客服为您配置！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        if (callerArray.size() == 1) {
                            cbPhone = (String) callerArray.get(0);
                            UserData.setCBPhone(CallConfigActivity.this, cbPhone);
                            tvCBPhone.setText(cbPhone);
                        } else {
                            cbPhoneItems.clear();
                            for (int i = 0; i < callerArray.size(); i++) {
                                Map<String, Object> item = new HashMap<>();
                                item.put("ListItemImage", R.mipmap.cross);
                                item.put("ListItemTitle", (String) callerArray.get(i));
                                item.put("ListItemId", (String) callerArray.get(i));
                                cbPhoneItems.add(item);
                            }
                            Control.DataChoice(CallConfigActivity.this, cbPhoneItems, tvCBPhone, tvCBPhoneId, "请选择主叫号码：");
                        }
                    }
                } else {
                    Toasty.error(CallConfigActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            } else if (msg.what == 565) {
                ResultBean resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (resultBean.getCode() == 10000) {
                    JSONArray callerArray = (JSONArray) resultBean.getResult().get("callerArray");
                    if (callerArray.size() == 0) {
                        Toasty.error(CallConfigActivity.this, "请先联系客服为您配置！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        if (callerArray.size() == 1) {
                            cbPhone = (String) callerArray.get(0);
                            UserData.setCBPhone(CallConfigActivity.this, cbPhone);
                            tvCBPhone.setText(cbPhone);
                        } else {
                            cbPhoneItems.clear();
                            for (int i = 0; i < callerArray.size(); i++) {
                                Map<String, Object> item = new HashMap<>();
                                item.put("ListItemImage", R.mipmap.cross);
                                item.put("ListItemTitle", (String) callerArray.get(i));
                                item.put("ListItemId", (String) callerArray.get(i));
                                cbPhoneItems.add(item);
                            }
                            Control.DataChoice(CallConfigActivity.this, cbPhoneItems, tvCBPhone, tvCBPhoneId, "请选择主叫号码：");
                        }
                    }
                } else {
                    Toasty.error(CallConfigActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back does not call super; the screen closes only through checkData's finish.
        checkData();
    }

    /**
     * Checks the current call type's required data in a fixed order, shows the first problem found
     * and stays on screen; it finishes only when nothing is missing. Type 4 needs a forwarding
     * number; 3, 6, 7, 8, 11, 13 and 14 need cbPhone; 5 and 9 need axbPhone; recording needs a
     * folder.
     */
    private void checkData() {
        // The "无" placeholder written by initData and request 803 is how a missing forwarding
        // number is recognised here.
        if (UserData.getCallType(CallConfigActivity.this) == 4 && tvTransferPhone.getText().toString().equals("无")) {
            // Role type 3 is offered the registered number: confirming stores it as
            // CallTransferPhone and shows it, so the next back press can get past this check.
            if (UserData.getRoleType(CallConfigActivity.this) == 3) {
                MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
                builder.setMessage("本机号码尚未设置，无法实现呼转模式外呼！\n是否以注册号码作为本机号码？");
                builder.setPositiveButton("确认", (dialog, which) -> {
                    tvTransferPhone.setText(UserData.getPhoneNumber(CallConfigActivity.this));
                    SharedPreferences preferences = CallConfigActivity.this.getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("CallTransferPhone", UserData.getPhoneNumber(CallConfigActivity.this));
                    editor.apply();
                });
                builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
                builder.setMessage("本机号码尚未填写，将无法使用呼转模式外呼！");
                builder.setPositiveButton("知道了", (dialog, which) -> {

                });
                builder.create().show();
            }
        } else if (UserData.getCallType(CallConfigActivity.this) == 3 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 6 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 5 && axbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("主叫号码未设置，将无法使用AXB模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 7 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 8 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 9 && axbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("主叫号码未设置，将无法使用AXB模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 11 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 13 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (UserData.getCallType(CallConfigActivity.this) == 14 && cbPhone.isEmpty()) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("回拨号码未设置，将无法使用回拨模式外呼！");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else if (soundOpen && (soundStorage.isEmpty() || tvSoundStorage.getText().equals(StorageUtil.SD_INNER) || tvSoundStorage.getText().equals(StorageUtil.SD_OUTER))) {
            MessageDialog.Builder builder = new MessageDialog.Builder(CallConfigActivity.this);
            builder.setMessage("录音存储目录尚未设置，将无法记录通话录音，请设置。");
            builder.setPositiveButton("知道了", (dialog, which) -> {

            });
            builder.create().show();
        } else {
            finish();
        }
    }

    /**
     * Waits 200 ms through ThreadUtil.sleepRun, then handleCheckFile carries fromWhere as msg.what
     * back to the main thread for the permission request. Every caller in this activity passes 0.
     */
    private void checkSoundFilePath(final int fromWhere) {
        ThreadUtil.sleepRun(new Runnable() {
            @Override
            public void run() {
                handleCheckFile.sendEmptyMessage(fromWhere);
            }
        }, 200);
    }

    /**
     * Main-thread handler that turns the delayed message into a checkSoundFilePathNext call, using
     * msg.what as fromWhere.
     */
    Handler handleCheckFile = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            checkSoundFilePathNext(msg.what);
        }
    };

    /**
     * Requests MANAGE_EXTERNAL_STORAGE, then looks for the latest recording. On a full grant it
     * makes sure the local data folder exists and passes any file found to getSoundFilePath, or
     * opens the search dialog in notFound. A partial grant or a denial unchecks recording; every
     * outcome re-enables the switch that the tap disabled.
     */
    private void checkSoundFilePathNext(final int fromWhere) {
        XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            //  通话录音 数据及图标  存储卡是否允许读写
                            DataCommon.checkDatabase(CallConfigActivity.this);
                            File dir = new File(SoundManageActivity.DATA_LOCAL_PATH);
                            // mkdirs also creates missing parent folders; its result is not
                            // checked.
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            String lastAudio = SoundFile.getLastAudioFile();
                            if (!lastAudio.isEmpty()) {
                                getSoundFilePath(lastAudio, fromWhere);
                            } else {
                                // 没找到，需要提示按以下步骤再测试一下
                                notFound();
                            }
                        } else {
                            switchSoundOpen.setChecked(false);
                            Toasty.warning(CallConfigActivity.this, "文件目录读取授权出错", Toast.LENGTH_SHORT, true).show();
                        }
                        switchSoundOpen.setEnabled(true);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        switchSoundOpen.setChecked(false);
                        switchSoundOpen.setEnabled(true);
                        Toasty.warning(CallConfigActivity.this, "需要手机存储访问权限，以便读取手机录音文件！", Toast.LENGTH_LONG, true).show();
                    }
                });
    }

    /**
     * Fallback when the user declines the search: saves the folder that
     * SoundFile.getSoundRecordStorage reports, with "*" as soundEnd in place of a file extension.
     * The label is left empty when that folder lies under neither root. Like setSoundPath, it
     * requires recording to be on.
     */
    private void initSet() {
        // 自动进行设置
        if (!switchSoundOpen.isChecked()) {
            Toasty.error(this, "请先开启手机通话录音功能！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        String storage = SoundFile.getSoundRecordStorage();
        String storageSet = "";
        if (storage.contains(tempInner)) {
            storageSet = storage.replace(tempInner, StorageUtil.SD_INNER);
        } else if (!tempOuter.isEmpty() && storage.contains(tempOuter)) {
            storageSet = storage.replace(tempOuter, StorageUtil.SD_OUTER);
        }
        tvSoundStorage.setText(storageSet);
        soundStorage = storage;
        getFolderSize();
        SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("soundStorage", storage);
        editor.putString("soundEnd", "*");
        editor.apply();
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("已按手机型号，自动设置录音存储目录\n您可以拨打电话试试");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void notFound() {
        // Offers a slower search of the whole storage; declining falls back to initSet.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("您可以先打一通电话产生录音，这样APP就能自动完成设置。\n"
                + "如果您已经有录音了，那么接下来可以自动搜索下最近的通话录音，搜索需要点时间，请耐心等待\n\n"
                + "是否继续搜索？");
        builder.setCancelAble(false);
        builder.setPositiveButton("继续搜索", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The wider search passes 1, so the user always confirms the file it finds. It walks
                // the whole storage, so it runs off the UI thread.
                new Thread(() -> {
                    String lastAllAudio = SoundFile.getLastAudioFileByAll();
                    runOnUiThread(() -> {
                        if (!lastAllAudio.isEmpty()) {
                            getSoundFilePath(lastAllAudio, 1);
                        } else {
                            // Nothing found anywhere leads to the advice dialog in notSearch.
                            notSearch();
                        }
                    });
                }).start();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不搜索", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initSet();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void notSearch() {
        // Advice only; nothing is saved.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("建议您给认识的人打一通电话，产生通话录音后，再操作试试。");
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Decides whether a found file can be applied without asking. It is accepted silently only
     * when fromWhere is 0 and its path contains the folder from
     * SoundFile.getSoundRecordStorageMin; otherwise the user sees its display path and must
     * confirm. E.g. a file from the manual picker arrives with fromWhere 1 and always gets the
     * confirm dialog.
     */
    private void getSoundFilePath(String filePath, int fromWhere) {
        String storageSet = "";
        if (filePath.contains(tempInner)) {
            storageSet = filePath.replace(tempInner, StorageUtil.SD_INNER);
        } else if (!tempOuter.isEmpty() && filePath.contains(tempOuter)) {
            storageSet = filePath.replace(tempOuter, StorageUtil.SD_OUTER);
        }
        String storageCheck = SoundFile.getSoundRecordStorageMin();
        // String.contains("") is true for any path, so the length test keeps an empty storageCheck
        // from accepting every file.
        if (fromWhere == 0 && storageCheck.length() > 0 && filePath.contains(storageCheck)) {
            setSoundPath(filePath);
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage("请问这是您最近一通电话的通话录音吗？\r\n\n" + storageSet);
            builder.setPositiveButton("没错", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSoundPath(filePath);
                }
            });
            builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Saves the folder holding the chosen file and its extension: a file at tempInner +
     * "/Recordings/call_01.m4a" stores soundStorage tempInner + "/Recordings", soundEnd "m4a", and
     * shows SD_INNER + "/Recordings". When recording is off it only warns and saves nothing.
     */
    private void setSoundPath(String filePath) {
        // 设置地址
        if (!switchSoundOpen.isChecked()) {
            Toasty.error(this, "请先开启手机通话录音功能！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        String newFilePath = new File(filePath).getParent();
        String storageSet = "";
        if (newFilePath.contains(tempInner)) {
            storageSet = newFilePath.replace(tempInner, StorageUtil.SD_INNER);
        } else if (!tempOuter.isEmpty() && newFilePath.contains(tempOuter)) {
            storageSet = newFilePath.replace(tempOuter, StorageUtil.SD_OUTER);
        }
        // The extension is everything after the last dot in the full path.
        int dot = filePath.lastIndexOf(".");
        String fileEnd = filePath.substring(dot + 1);
        tvSoundStorage.setText(storageSet);
        soundStorage = newFilePath;
        getFolderSize();
        SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("soundStorage", newFilePath);
        editor.putString("soundEnd", fileEnd);
        editor.apply();
    }

    /**
     * Opens the file picker at the saved folder or, when none is saved, at SoundFile's default
     * folder. finalPath exists because the callback can only capture an effectively final
     * variable, and startPath is reassigned.
     */
    private void getStorageFolder() {
        String startPath = soundStorage;
        if (startPath.isEmpty()) {
            // 手工获取下路径
            startPath = SoundFile.getSoundRecordStorage();
        }
        String finalPath = startPath;
        XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            // Single-choice picker limited to common audio extensions; the chosen
                            // file comes back as request 501.
                            new FilePicker()
                                    .withActivity(CallConfigActivity.this)
                                    .withRequestCode(501)
                                    .withTitle("选择最近的通话录音文件")
                                    .withIconStyle(3)
                                    .withMutilyMode(false)
                                    .withStartPath(finalPath)
                                    .withNotFoundBooks("至少选择一个文件")
                                    .withIsGreater(true)
                                    .withFileSize(1L)
                                    .withChooseMode(true)
                                    .showTool(false)
                                    .withFileFilter(new String[]{"m4a", "mp3", "amr", "aac", "3gp", "wav", "raw", "ogg", "awb"})
                                    .start();
                        } else {
                            Toasty.warning(CallConfigActivity.this, "文件目录读取授权出错", Toast.LENGTH_SHORT, true).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        Toasty.warning(CallConfigActivity.this, "需要手机存储访问权限，以便读取手机录音文件！", Toast.LENGTH_LONG, true).show();
                    }
                });
    }

    /**
     * Routes each returning screen to a refresh of its own section. Extras are read through
     * Common.getIntentExtras, and the branches that use that bundle check it for null first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Bundle bundle = Common.getIntentExtras(data);
        if (requestCode == 501) {
            // 录音地址
            if (resultCode == RESULT_OK) {
                // Only the first chosen file is used, and fromWhere 1 makes getSoundFilePath ask
                // the user to confirm it.
                List<String> files = data.getStringArrayListExtra(Constant.RESULT_INFO);
                if (files.size() > 0) {
                    getSoundFilePath(files.get(0), 1);
                }
            }
        } else if (requestCode == 806 || requestCode == 307) {
            // 返回回拨号码管理，不管是不是刷新成功，都重新加载下吧
            cbPhone = UserData.getCBPhone(this);
            if (cbPhone.isEmpty()) {
                tvCBPhone.setText("未设置");
            } else {
                tvCBPhone.setText(cbPhone);
            }
        } else if (requestCode == 808) {
            // Returning from AXBPhoneAddActivity rereads the saved number whatever the result
            // code.
            axbPhone = UserData.getAXBPhone(this);
            if (axbPhone.isEmpty()) {
                tvAXBPhone.setText("未设置");
            } else {
                tvAXBPhone.setText(axbPhone);
            }
        } else if (requestCode == 802) {
            if (bundle != null) {
                if (bundle.containsKey("Number")) {
                    setPrefixShow();
                }
            }
        } else if (requestCode == 803) {
            // Forwarding-number result: Type 0 turns the forwarding toggle off, and its listener
            // then stores CallTransfer false and call type 2 while net calling is off. Otherwise
            // the number is shown, or "无" when empty, and a confirmed number (Button 1) shows the
            // fee tip once, guarded by the ShowTransferFee first-run flag.
            if (bundle != null) {
                if (bundle.containsKey("Number")) {
                    String Phone = bundle.getString("Number");
                    int Type = bundle.getInt("Type", 0);
                    int Button = bundle.getInt("Button", 0);
                    if (Type == 0) {
                        // 退出了电话号码设置，这是不同意的，所以回调开关关闭
                        tbCallTransfer.setChecked(false);
                    } else {
                        if (Phone.isEmpty()) {
                            tvTransferPhone.setText("无");
                        } else {
                            tvTransferPhone.setText(Phone);
                            if (Button == 1) {
                                // 确认设置，看是否需要弹说明
                                if (FirstRunUtil.getValue(this, "ShowTransferFee")) {
                                    Intent intent = new Intent();
                                    intent.setClass(this, ShowTipActivity.class);
                                    intent.putExtra("ImageSrcId", R.mipmap.ic_tip_show_fee);
                                    intent.putExtra("Event", "EventFee");
                                    startActivity(intent);
                                    FirstRunUtil.setValue(this, "ShowTransferFee", false);
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 702) {
            // 授权设置 外呼设备 权限检测
            if (XXPermissions.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                // Only the SIM row is refreshed after returning from the permission page; initData
                // is not rerun.
                checkSimCard();
            }
        } else if (requestCode == 1025) {
            // 返回时，刷新下授权开关
            setFloatShow();
        } else if (requestCode == 703) {
            // 返回时，刷新外呼上限显示
            setCallLimitShow();
        } else if (requestCode == 509) {
            // Rebuilds the repeat-warning text with the same keys and defaults as initData.
            SharedPreferences preferences = getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
            int CallRepeatTimes = preferences.getInt("CallRepeatTimes", 30);
            int CallRepeatNumber = preferences.getInt("CallRepeatNumber", 3);
            String CallRepeatTips = MessageFormat.format(
                    "监测在近 {0} 分钟内，拨打超过 {1} 次时，提示预警。避免重复拨打，引发投诉。", CallRepeatTimes, CallRepeatNumber
            );
            tvCallRepeat.setText(CallRepeatTips);
        } else if (requestCode == 600) {
            // Reruns initData, which reapplies every saved value and fires the listeners noted
            // there; the selectors are not rebuilt.
            initData();
        }
    }
}
