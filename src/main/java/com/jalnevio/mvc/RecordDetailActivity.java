/*
 * Shows one dialled phone record and lets the user edit, page through, redial and repair it. Each
 * load starts a network request; replies come back as messages to the shared handler, which fills
 * the views, reloads, or hands off to a call screen. The detail reply also sets the fields that
 * later actions reuse: phoneId, phoneCallId, taskId, the masked and real numbers, and
 * callsRepairObj. Call, recording-picker, tag and profile screens return through onActivityResult,
 * which reloads or saves. Three Timers drive the line-status check, the auto-dial countdown and
 * the download poll; their handlers move each tick onto the UI thread.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.jalnevio.mvc.calendar.CalendarEvent;
import com.jalnevio.mvc.calendar.CalendarProviderManager;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.DataCommon;
import com.jalnevio.mvc.data.obj.AppointmentObj;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.AppointmentService;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.AppointmentDialog;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.menu.RecordDetailTopMenu;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.net.LineStatusManager;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Player;
import com.jalnevio.mvc.util.SerializableMap;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.QQShareUtils;
import com.jalnevio.mvc.wechat.ShareUtils;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.jalnevio.mvc.wechat.WxShareUtils;
import com.jalnevio.mvc.widget.LabelsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RecordDetailActivity extends AppCompatActivity {
    private static final String TAG = "RecordDetailActivity";

    /**
     * Intent extra keys read in onCreate and stripped again in onPause once the activity is
     * finishing. RECORD_MODE decides whether RECORD_PHONE_LIST and RECORD_CALL_LIST (paged,
     * MODE_LIST) or RECORD_PHONE_ID alone (MODE_SINGLE) identify the record.
     */
    public static final String RECORD_INDEX = "Index";
    public static final String RECORD_MODE = "RecordMode";
    public static final String RECORD_PHONE_LIST = "PhoneIdList";
    public static final String RECORD_PHONE_ID = "PhoneId";
    public static final String RECORD_CALL_LIST = "CallIdList";
    public static final String RECORD_CALL_ID = "CallId";
    public static final String FROM_TASK = "FromTask";
    public static final String FROM_CRM = "FromCRM";
    public static final String FROM_CRM_READONLY = "FromCRMReadOnly";
    public static final String IS_SAME_TAGS = "IsSameTAGS";
    public static final String RECORD_GET_RECENT = "RecordGetRecent";
    public static final String MODE_LIST = "LIST";
    public static final String MODE_SINGLE = "SINGLE";
    public static final String TASK_CAN_CALL = "TaskCanCall";

    private View btnBack;
    private View btnNext;
    private RefreshLayout mRefreshLayout;
    private TextView tvCallStatus;
    private TextView tvPhoneNumber;
    private TextView tvPhoneRegion;
    private TextView tvCompany;
    private TextView tvName;
    private TextView tvTransferLabel;
    private TextView tvTransferNumber;
    private TextView tvCallTime;
    private TextView tvCallTimeLabel;
    private TextView tvSeat;
    private TextView tvCallWay;
    private TextView tvRecordLength;
    private TextView tvCallOffType;
    private TextView tvOtherMessage;
    private TextView tvTaskName;
    private TextView tvTaskNameTitle;
    private TextView tvTags;
    private TextView tvTagsId;
    private TextView tvQuickList;
    private EditText etContent;
    private LinearLayout layUserInfo;
    private View layInfoHead;
    private TextView tvAddSound;

    private LabelsView labelsOther;
    private ImageView ivPlay;
    private ImageView ivShare;
    private View tvUpload;

    /**
     * oldContent, oldTagId and oldSelectedTagIdList hold the values as last loaded or saved.
     * Paging, auto-dial and quitConfirm compare them with the views to decide whether to save
     * first.
     */
    private String oldContent;
    private String oldTagId;
    private TextView tvUrl;
    private TextView tvUrlError;
    private TextView tvDurationNow;
    private TextView tvDurationAll;
    private SeekBar seekBarPlay;
    private Player player;

    /**
     * Parallel lists for MODE_LIST: the index kept through CallUtil picks the phoneId and, when
     * callIdList is non-empty, the matching phoneCallId. Both lists must be at least as long as
     * any index that paging can reach.
     */
    private ArrayList<Integer> phoneIdList = new ArrayList<>();
    private int phoneId;
    private String phoneNumber;
    /**
     * realPhoneNumber holds the unmasked number. It is copied from phoneNumber when that has no
     * "****", or else filled from a later reply. Call-log lookups and recording pickers use it
     * instead of the shown number.
     */
    private String realPhoneNumber;
    private String name;
    private String company;
    private List<Map<String, Object>> userInfoItems = new ArrayList<>();
    private int taskClass;
    private int taskId;
    private int phoneCallId;
    private int latestVisitId;
    private long latestVisitEventId;
    private List<Map<String, Object>> tagsItems = new ArrayList<>();

    private FloatingActionButton fabCall;
    private FloatingActionButton fabFromAI;
    private View laySave;

    private MyCallsService myCallsService;
    private LoadingDialog progressDialog;
    /**
     * callType starts at 2 but onCreate replaces it with the user's dial mode from UserData. It
     * selects the call screen in doCall and the line-status rule in createTimer.
     */
    private int callType = 2;
    private String filePath = "";
    /**
     * serializableMap holds the system call-log entry picked for a repair (keys such as date,
     * duration, callStatus, sim and id). saveCallData reads it, so it must be set before any save
     * path runs.
     */
    private SerializableMap serializableMap = new SerializableMap();
    /**
     * callsRepairObj is the local call row being repaired. Its status decides the save path: -1
     * means a new local row is created, 6 means the existing one is updated.
     */
    private MyCallsObj callsRepairObj;

    private AppointmentDialog appDialog;
    private boolean fromTask;
    private boolean fromCRM;
    private boolean fromCRMReadOnly;
    private boolean isSameTags;
    private boolean isGetRecent;
    private ArrayList<Integer> callIdList = new ArrayList<>();
    private String recordMode;

    private View layAppointment;
    private TextView tvAppointment;
    private TextView tvAppointmentTime;
    private View layOtherTags;
    private View layTaskName;
    private TextView btnRepair;
    private View layRepair;
    private TextView tvSpeed;

    private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
    private ArrayList<String> selectedTagNameList = new ArrayList<>();
    private ArrayList<Integer> oldSelectedTagIdList = new ArrayList<>();

    /**
     * Posted from onStart after a delay so the call-log repair prompt opens only after the screen
     * is up. A no-argument Handler binds to the thread that builds the activity, so addCallOut
     * runs on the UI thread.
     */
    Handler handleGetCall = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            addCallOut();
        }
    };

    private boolean soundOpen;
    private View layTool;
    private TextView tvListIndex;
    private FloatingActionButton fabAutoCall;
    private View layAutoCall;
    private TextView tvDialNext;
    /**
     * spinValue is the countdown length in seconds from the CallConfig preferences (default 6).
     * remainTime counts it down on the timer thread.
     */
    private int spinValue;

    private Timer timerSound;
    private Timer timerAutoCall;
    private Timer timerStatus;
    private View ivCustomerFlag;
    private boolean isCanCall;
    private int remainTime;
    private TimerTask taskSound;


    /**
     * A TimerTask can be scheduled only once, so callers must run destroyAutoCallTimer first
     * whenever a task may already exist. onActivityResult does exactly that before restarting the
     * countdown.
     */
    private void startAutoCallTimer() {
        if (null == timerAutoCall) {
            initAutoCallTimer();
        }
        timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
    }

    TimerTask timerAutoCallTask;
    /**
     * Resets remainTime and builds a fresh task and Timer. With spinValue 6, the task fires at
     * once and each second, showing 6, 5, 4, 3, 2, 1. After showing 1, remainTime drops to 0 and
     * dialNext is posted, about five seconds after the start.
     */
    public void initAutoCallTimer() {
        remainTime = spinValue;
        timerAutoCallTask = new TimerTask() {
            public void run() {
                // Runs on the Timer thread, so the value is passed to handleAutoShow as arg1
                // rather than touching views here.
                handleAutoShow.sendMessage(handleAutoShow.obtainMessage(0, remainTime, 0));
                remainTime--;
                if (remainTime == 0) {
                    handleAutoCall.sendEmptyMessage(0);
                }
            }
        };

        timerAutoCall = new Timer();
    }

    /**
     * Cancels both the Timer and its task and nulls them. tvDialNext treats a null timerAutoCall
     * as "countdown not running", and a later startAutoCallTimer rebuilds both.
     */
    private void destroyAutoCallTimer() {
        if (null != timerAutoCall) {
            timerAutoCall.cancel();
            timerAutoCall = null;
        }

        if (null != timerAutoCallTask) {
            timerAutoCallTask.cancel();
            timerAutoCallTask = null;
        }
    }


    /**
     * Advances to the next record in auto-dial mode. Unlike btnNext, it stops at the end of the
     * list instead of wrapping to the first record. It saves pending edits, moves the shared
     * index, stops playback, and sets NeedCall. The detail reply then calls doCall once the new
     * record is on screen.
     */
    private void dialNext() {
        destroyAutoCallTimer();
        // With 5 records, indexes 0 to 3 move on; index 4 is the last and falls to the else
        // branch, which restores the normal call buttons.
        if (CallUtil.getDetailCallIndex(RecordDetailActivity.this) < phoneIdList.size() -  1) {
            // This is a reference comparison. After a load or save both fields point to the same
            // list; a tag-picker return swaps in a new list, so any such return counts as a change
            // even when the same tags come back.
            if (oldSelectedTagIdList != selectedTagIdList
                    || !tvTagsId.getText().toString().equals(oldTagId)
                    || !oldContent.equals(etContent.getText().toString().trim())) {
                saveData();
            }
            //刷新下一条
            CallUtil.addDetailCallIndex(RecordDetailActivity.this);
            phoneId = phoneIdList.get(CallUtil.getDetailCallIndex(RecordDetailActivity.this));
            if (null != callIdList && callIdList.size() != 0) {
                phoneCallId = callIdList.get(CallUtil.getDetailCallIndex(RecordDetailActivity.this));
            } else {
                phoneCallId = 0;
            }
            try {
                if (null != player) {
                    player.Exit();
                }
            } catch (Exception ex) {
            }

            tvDialNext.setText("正在拨打....");
            tvDialNext.setEnabled(false);

            // The flag is set before loadData because the detail reply reads it to start the call.
            // It is cleared there so a second reply does not dial again.
            CallUtil.setBooleanValue(RecordDetailActivity.this, "NeedCall", true);
            loadData(true);
        } else {
            layAutoCall.setVisibility(View.GONE);
            fabCall.setVisibility(View.VISIBLE);
            fabAutoCall.setVisibility(View.VISIBLE);
            Toasty.warning(RecordDetailActivity.this, "已是最后一通电话！",  Toast.LENGTH_SHORT, true).show();
        }
    }

    Handler handleAutoCall = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dialNext();
        }
    };

    Handler handleAutoShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the seconds left, put into the countdown text from resources. The
            // button is enabled again so a tap can pause the countdown.
            String msgDelay = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto_long), msg.arg1);
            tvDialNext.setText(msgDelay);
            tvDialNext.setEnabled(true);
        }
    };

    /**
     * Runs once the download poll sees success. It moves the downloaded mp3 from the public
     * Downloads folder into the app's share folder and then offers to send it. The name is rebuilt
     * the same way as in the download request so the same file is found: for example, a shown
     * number "12***89" becomes "12xxx89", and the colons are removed from the call time.
     */
    Handler handleSoundShare = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String shareSoundName = tvPhoneNumber.getText().toString().replaceAll("\\*", "x") + "_" + tvCallTime.getText().toString().replaceAll(":", "") + ".mp3";
                File toDelete = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), shareSoundName);

                //复制到应用目录
                String shareSoundPath = SplashActivity.APP_PATH + "/录音分享";
                File spFile = new File(shareSoundPath);
                if (!spFile.exists()) {
                    spFile.mkdirs();
                }

                String exportPath = shareSoundPath + "/" + shareSoundName;
                // A file left from an earlier share with the same name is removed first, so the
                // copy replaces it.
                File oldFile = new File(exportPath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }

                //先移动文件
                DataCommon.copyFile(toDelete.getPath(), exportPath);
                File shareSound = new File(exportPath);
                toDelete.delete();

                SharedPreferences sp = getSharedPreferences("SysConfig", MODE_PRIVATE);
                // ShareByWechat defaults to true. The same flag picks both the button label and
                // the share target, so they cannot disagree.
                boolean shareByWechat = sp.getBoolean("ShareByWechat", true);
                String shareName = shareByWechat ? "通过微信发送" : "通过QQ发送";

                MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                builder.setMessage("录音文件已下载成功，是否立刻发送？");
                builder.setPositiveButton(shareName, (dialog, which) -> {
                    if (shareByWechat) {
                        ShareUtils.shareAudioWechat(RecordDetailActivity.this, shareSound);
                    } else {
                        ShareUtils.shareAudioQQ(RecordDetailActivity.this, shareSound);
                    }
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } catch (IOException ex) {
                Common.ShowMessage(RecordDetailActivity.this, "录音文件分享失败，错误信息：\n" + ex.getMessage());
            } catch (Exception ex) {
                Toasty.warning(RecordDetailActivity.this, "录音文件分享失败",  Toast.LENGTH_SHORT, true).show();
            }
        }
    };

    /**
     * Receives every network reply. msg.what selects the request and the bundle's "result" string
     * holds the JSON, where code 10000 means success. The dialog dismissal, refresh stop and
     * paging re-enable run for every message, so any reply ends a pending refresh or page turn,
     * even a failed one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }

            mRefreshLayout.finishRefresh();
            btnBack.setEnabled(true);
            btnNext.setEnabled(true);

            Bundle bundle = msg.getData();
            ResultBean resultBean;
            ListResultBean listResultBean;
            switch (msg.what) {
                // 999 and 998 are the failure and timeout codes. NeedCall is cleared so a later,
                // unrelated detail reply cannot start an auto-dial.
                case 999:
                    // 连接失败
                    Toasty.error(RecordDetailActivity.this, "连接失败！",  Toast.LENGTH_LONG, true).show();
                    CallUtil.setBooleanValue(RecordDetailActivity.this, "NeedCall", false);
                    break;
                case 998:
                    // 连接超时
                    Toasty.error(RecordDetailActivity.this, "连接超时！",  Toast.LENGTH_LONG, true).show();
                    CallUtil.setBooleanValue(RecordDetailActivity.this, "NeedCall", false);
                    break;
                case 621:
                    // 号码详情
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Map<String, Object> result = resultBean.getResult();
                        setTaskPhoneInfo(result);

                        //自动拨号时，加载完成后继续拨打
                        if (CallUtil.getBooleanValue(RecordDetailActivity.this, "NeedCall")) {
                            CallUtil.setBooleanValue(RecordDetailActivity.this, "NeedCall", false);
                            doCall();
                        }
                    } else {
                        CallUtil.setBooleanValue(RecordDetailActivity.this, "NeedCall", false);
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 609:
                    // 客户资料
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Map<String, Object> result = resultBean.getResult();
                        setUserInfo(result);
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 606:
                    // 意向标签选项
                    listResultBean = JSONObject.parseObject(bundle.getString("result"), ListResultBean.class);
                    if (listResultBean.getCode() == 10000) {
                        List<Map<String, Object>> result = listResultBean.getResult();
                        setTagsData(result);
                    } else {
                        Toasty.error(RecordDetailActivity.this, listResultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 623:
                    // 保存跟进内容
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        UserData.setCustomerRefresh(RecordDetailActivity.this, true);
                        Common.setDataChangedFlag(RecordDetailActivity.this);
                        // When the number is already a customer and the notes changed, a dialog
                        // replaces the toast. It explains that editing this call record does not
                        // change the follow-up notes kept under customer management.
                        if (ivCustomerFlag.getVisibility() == View.VISIBLE && !etContent.getText().toString().trim().equals(oldContent)) {
                            Common.ShowMessage(RecordDetailActivity.this, "数据保存成功\n\n本外呼记录的修改，不会影响“客户管理”中“" + phoneNumber + "”的跟进记录");
                        } else {
                            Toasty.success(RecordDetailActivity.this, "数据保存成功！",  Toast.LENGTH_SHORT, true).show();
                        }
                        // The new baseline is taken only on success, so a failed save still shows
                        // as unsaved in quitConfirm and paging.
                        oldContent = etContent.getText().toString().trim();
                        oldTagId = tvTagsId.getText().toString();
                        oldSelectedTagIdList = selectedTagIdList;
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 126:
                    // 提交黑名单
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(RecordDetailActivity.this, "黑名单提交成功！",  Toast.LENGTH_SHORT, true).show();
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 134:
                    // 删除回访提醒
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_SHORT, true).show();
                    } else {
                        // deleteAppointment hid the reminder panel before the request, so a failed
                        // delete shows it again.
                        layAppointment.setVisibility(View.VISIBLE);
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 132:
                    // 提交回访提醒
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        Toasty.success(RecordDetailActivity.this, "回访提醒已提交，请关注手机提醒！",  Toast.LENGTH_SHORT, true).show();
                        loadData(false);   // the new reminder's ids, for deleting it from this screen
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 135:
                    // 真实号码
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        // Fills the number used for call-log matching and recording lookup when
                        // the shown number is masked.
                        realPhoneNumber = (String) resultBean.getResult().get("phone_number");
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 203:
                    // AI外呼详情地址
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        String aiUrl = (String) resultBean.getResult().get("robot_mobile_url");
                        Intent intent = new Intent(RecordDetailActivity.this, WebActivity.class);
                        intent.putExtra("Url", aiUrl);
                        intent.putExtra("Title", "AI外呼详情");
                        // Request code 103 has no branch in onActivityResult, so returning from
                        // the web page causes no reload.
                        startActivityForResult(intent, 103);
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 505:
                    // 提交录音路径
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        // Reloads at once, but the message warns that the recording may take time
                        // to appear and suggests refreshing later.
                        loadData(true);
                        Common.ShowMessage(RecordDetailActivity.this, "录音已提交成功，界面展示录音需要点时间，请过会下拉刷新试试！");
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 624:
                    // 上传通话记录
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        // Clears the stored call Status after a successful upload. Then it reloads
                        // only the detail request and marks the repaired local row as uploaded. If
                        // callsRepairObj is null the exception is swallowed and the row stays
                        // unmarked.
                        CallUtil.setValue(RecordDetailActivity.this, "Status", "");

                        Toasty.success(RecordDetailActivity.this, "通话记录添加成功！",  Toast.LENGTH_SHORT, true).show();
                        loadCallData(true);
                        Common.setDataChangedFlag(RecordDetailActivity.this);
                        try {
                            myCallsService.setUpload(callsRepairObj.getCallId(), "Y");
                        } catch (Exception ex) {

                        }
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 702:
                    // 录音上传状态
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        // tvUpload's tag holds the local recording path set by setAudioUrl. An
                        // audioId of 0 marks the local row "X" with the current time and sends
                        // nothing. Any other id starts a multipart upload carrying the ids, the
                        // path and the file.
                        int audioId = (int) resultBean.getResult().get("audioId");
                        String strPath = tvUpload.getTag().toString();
                        File file = new File(strPath);
                        if (audioId == 0) {
                            MyCallsObj tempObj = myCallsService.getObjByPath(tvUpload.getTag().toString());
                            if (tempObj.getCallId() != null) {
                                tempObj.setHasUpload("X");
                                tempObj.setUploadTime(Common.getSysNowTime());
                                myCallsService.update(tempObj);
                            }
                        } else {
                            MultipartBody req = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("audioId", String.valueOf(audioId))
                                    .addFormDataPart("callId", String.valueOf(phoneCallId))
                                    .addFormDataPart("phoneId", String.valueOf(phoneId))
                                    .addFormDataPart("filepath", tvUpload.getTag().toString())
                                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file))
                                    .build();

                            Api.getInstance().handleUploadAudio(req, handler, RecordDetailActivity.this);
                        }
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 703:
                    // 录音上传完成
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        String strPath = tvUpload.getTag().toString();
                        File file = new File(strPath);
                        String filename = file.getName();
                        // Size in KB rounded to two decimals. For example, 2560 bytes gives 2.50,
                        // which is kept, while 4096 bytes gives 4.00, which is deleted. A failed
                        // delete records the file name in Delete.txt under the sound data folder.
                        float fileSize = Float.valueOf(new DecimalFormat("#.00").format(file.length()/1024.0));
                        if (fileSize > 3) {
                            //删除文件
                            if (!file.delete()){
                                TxtFileUtil.appendContent(SoundManageActivity.DATA_LOCAL_PATH, "Delete.txt", filename);
                            }
                        }

                        MyCallsObj tempObj = myCallsService.getObjByPath(tvUpload.getTag().toString());
                        if (tempObj.getCallId() != null) {
                            tempObj.setHasUpload("Y");
                            tempObj.setUploadTime(Common.getSysNowTime());
                            myCallsService.update(tempObj);
                        }

                        // Clearing the tag and hiding the upload controls stops a second upload of
                        // the same path from this screen.
                        tvUpload.setTag("");
                        tvUpload.setVisibility(View.GONE);
                        tvUrlError.setVisibility(View.GONE);
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 701:
                    // 转为客户
                    resultBean = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                    if (resultBean.getCode() == 10000) {
                        // Shows the customer marker right away without waiting for a reload; the
                        // data-changed flag tells other screens to refresh.
                        ivCustomerFlag.setVisibility(View.VISIBLE);
                        Common.setDataChangedFlag(RecordDetailActivity.this);
                        Toasty.success(RecordDetailActivity.this, "已成功转入到“我的客户”！",  Toast.LENGTH_SHORT, true).show();
                    } else {
                        Toasty.error(RecordDetailActivity.this, resultBean.getMessage(),  Toast.LENGTH_LONG, true).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);

        Intent intent = getIntent();
        int cdIndex = intent.getIntExtra(RECORD_INDEX, 0);
        phoneIdList = intent.getIntegerArrayListExtra(RECORD_PHONE_LIST);
        phoneId = intent.getIntExtra(RECORD_PHONE_ID, 0);
        callIdList = intent.getIntegerArrayListExtra(RECORD_CALL_LIST);
        phoneCallId = intent.getIntExtra(RECORD_CALL_ID, 0);
        recordMode = intent.getStringExtra(RECORD_MODE);
        fromTask = intent.getBooleanExtra(FROM_TASK, false);
        isSameTags = intent.getBooleanExtra(IS_SAME_TAGS, true);
        fromCRM = intent.getBooleanExtra(FROM_CRM, false);
        fromCRMReadOnly = intent.getBooleanExtra(FROM_CRM_READONLY, false);
        isGetRecent = intent.getBooleanExtra(RECORD_GET_RECENT, false);
        isCanCall = intent.getBooleanExtra(TASK_CAN_CALL, true);

        oldContent = "";

        callType = UserData.getCallType(this);
        // In MODE_LIST the index must be valid for phoneIdList. callIdList is optional and only
        // overrides the call id when non-empty.
        if (recordMode.equals(MODE_LIST)) {
            // 判断数据异常
            if (null == phoneIdList || (phoneIdList.size() == 0)) {
                noDataExit();
                return;
            }

            phoneId = phoneIdList.get(cdIndex);
            if (null != callIdList && callIdList.size() > 0) {
                phoneCallId = callIdList.get(cdIndex);
            }
        } else if (recordMode.equals(MODE_SINGLE)) {
            if (phoneId == 0) {
                noDataExit();
                return;
            }
        }
        // 保存当前位置，供前后翻页时使用
        CallUtil.setDetailCallIndex(RecordDetailActivity.this, cdIndex);


        initView();
        initViewVisible();

        LoadingDialog.Builder progress = new LoadingDialog.Builder(this);
        progress.setTitle(R.string.label_loading);
        progressDialog = progress.create();
        progressDialog.setCancelable(false);

        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        soundOpen = sp.getBoolean("soundOpen", false);
        // callAuto defaults to on. When it is off, spinValue stays 0 and the auto-dial button is
        // hidden so no countdown can start.
        if (sp.getBoolean("callAuto", true)) {
            remainTime = spinValue = sp.getInt("spinValue", 6);
        } else {
            fabAutoCall.setVisibility(View.GONE);
        }

        myCallsService = new MyCallsService(this);

        loadData(true);

        if (!UserData.getIsOEM(this)) {
            // Three guide pages, each labelled and shown at most once. Each one is started from
            // the previous one's onRemoved, so they appear in order: top menu, then tags, then
            // quick log. layRight must already be set by initView. OEM builds skip them.
            NewbieGuide.with(this)
                    .setLabel("guide_detail_top")
                    .setShowCounts(1)
                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                        @Override
                        public void onShowed(Controller controller) {

                        }

                        @Override
                        public void onRemoved(Controller controller) {
                            NewbieGuide.with(RecordDetailActivity.this)
                                    .setLabel("guide_detail_tags")
                                    .setShowCounts(1)
                                    .setOnGuideChangedListener(new OnGuideChangedListener() {
                                        @Override
                                        public void onShowed(Controller controller) {

                                        }

                                        @Override
                                        public void onRemoved(Controller controller) {
                                            NewbieGuide.with(RecordDetailActivity.this)
                                                    .setLabel("guide_detail_quicklog")
                                                    .setShowCounts(1)
                                                    .addGuidePage(GuidePage.newInstance()
                                                            .addHighLightWithOptions(tvQuickList, HighLight.Shape.RECTANGLE, null)
                                                            .setLayoutRes(R.layout.view_guide_detail_quicklog))
                                                    .show();
                                        }
                                    })
                                    .addGuidePage(GuidePage.newInstance()
                                            .addHighLightWithOptions(tvTags, HighLight.Shape.RECTANGLE, null)
                                            .setLayoutRes(R.layout.view_guide_detail_tags))
                                    .show();
                        }
                    })
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLightWithOptions(layRight, HighLight.Shape.CIRCLE, null)
                            .setLayoutRes(R.layout.view_guide_detail_top))
                    .show();
        }
    }

    /**
     * Used when the mode's ids are missing. The Exit button finishes the activity after the dialog
     * closes.
     */
    private void noDataExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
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

    @Override
    protected void onStart() {
        super.onStart();
        // One-shot: the flag is cleared before the delayed post, so coming back to the activity
        // later does not open the repair prompt again.
        if (isGetRecent) {
            isGetRecent = false;

            ThreadUtil.sleepRun(new Runnable() {
                @Override
                public void run() {
                    handleGetCall.sendEmptyMessage(0);
                }
            }, 600);
        }
    }

    /**
     * Binds views and wires every click. Many handlers depend on state that loadData fills in
     * later, such as phoneNumber, callsRepairObj and player. Taps before the first detail reply
     * can therefore hit null or stale values, and several handlers catch and ignore exceptions.
     * Paging buttons and the top menu are wired only when the mode, list size and access flags
     * allow.
     */
    private void initView() {

        TextView tvBarTitle = findViewById(R.id.tvTitle);
        tvBarTitle.setText(R.string.detail_title);

        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Paging is disabled until the handler's common prefix re-enables it on any reply,
                // so a page turn cannot race the refresh.
                btnBack.setEnabled(false);
                btnNext.setEnabled(false);
                loadData(false);
            }
        });

        View layLeft = findViewById(R.id.layLeft);
        layLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitConfirm();
            }
        });

        layRight = findViewById(R.id.layRight);
        // The top menu exists only for accounts that have not expired and for non-CRM entry. Roles
        // 2 and 3 get the management entries; the menu posts its choice to menuHandler.
        if (!UserData.getHasExpire(this) && !fromCRM) {
            layRight.setVisibility(View.VISIBLE);
            layRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        boolean isManageRight = UserData.getRoleType(RecordDetailActivity.this) == 2 || UserData.getRoleType(RecordDetailActivity.this) == 3;
                        RecordDetailTopMenu recordDetailTopMenu = new RecordDetailTopMenu(v, menuHandler, isCanCall, isManageRight);
                        recordDetailTopMenu.showLikePopDownMenu();
                    }
                }
            });
        }

        layRepair = findViewById(R.id.layRepair);
        btnRepair = findViewById(R.id.btnRepair);

        tvCallStatus = findViewById(R.id.tvCallStatus);
        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        tvPhoneRegion = findViewById(R.id.tvPhoneRegion);
        tvName = findViewById(R.id.tvName);
        tvCompany = findViewById(R.id.tvCompany);
        tvTransferLabel = findViewById(R.id.tvTransferLabel);
        tvTransferNumber = findViewById(R.id.tvTransferNumber);
        tvCallWay = findViewById(R.id.tvCallWay);
        tvCallTime = findViewById(R.id.tvCallTime);
        tvCallTimeLabel = findViewById(R.id.tvCallTimeLabel);
        tvSeat = findViewById(R.id.tvSeat);
        layTaskName = findViewById(R.id.layTaskName);
        tvTaskName = findViewById(R.id.tvTaskName);
        tvTaskNameTitle = findViewById(R.id.tvTaskNameTitle);
        tvRecordLength = findViewById(R.id.tvRecordLength);
        tvCallOffType = findViewById(R.id.tvCallOffType);
        tvOtherMessage = findViewById(R.id.tvOtherMessage);
        tvAddSound = findViewById(R.id.tvAddSound);
        tvDurationNow = findViewById(R.id.tvDurationNow);
        tvUrlError = findViewById(R.id.tvUrlError);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvUrl = findViewById(R.id.tvUrl);
        tvDurationAll = findViewById(R.id.tvDurationAll);
        seekBarPlay = findViewById(R.id.seekBarPlay);
        ivPlay = findViewById(R.id.ivPlay);
        ivShare = findViewById(R.id.ivShare);
        tvUpload = findViewById(R.id.tvUpload);
        tvTags = findViewById(R.id.tvTags);
        tvTagsId = findViewById(R.id.tvTagsId);
        tvQuickList = findViewById(R.id.tvQuickList);
        etContent = findViewById(R.id.etContent);

        View btnAppointmentDelete = findViewById(R.id.tvAppointmentDelete);
        btnAppointmentDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    deleteAppointment();
                }
            }
        });

        layAppointment = findViewById(R.id.layAppointment);
        tvAppointment = findViewById(R.id.tvAppointment);
        tvAppointmentTime = findViewById(R.id.tvAppointmentTime);

        appDialog = new AppointmentDialog(RecordDetailActivity.this);
        appDialog.build();
        appDialog.setSubmitListener(new AppointmentDialog.SubmitListener() {
            @Override
            public void onSubmitClick(String timeFormat, String content, int taskId, String status, String statusId) {
                addAppointment(timeFormat, content);
            }
        });

        layUserInfo = findViewById(R.id.layUserInfo);
        layInfoHead = findViewById(R.id.layInfoHead);

        View tvPersonInfoEdit = findViewById(R.id.tvPersonInfoEdit);
        tvPersonInfoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    personInfoEdit();
                }
            }
        });

        tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    try {
                        // A masked number is not copied, so only a full number ever reaches the
                        // clipboard.
                        if (!phoneNumber.contains("****")) {
                            // 获取剪贴板管理器
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // 创建ClipData对象
                            ClipData clipData = ClipData.newPlainText("手机号码", phoneNumber);
                            // 添加ClipData对象到剪切板中
                            cm.setPrimaryClip(clipData);
                            Toasty.success(RecordDetailActivity.this, "号码已复制！", Toast.LENGTH_SHORT, true).show();
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });

        layTool = findViewById(R.id.layTool);
        tvListIndex = findViewById(R.id.tvListIndex);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        fabAutoCall = findViewById(R.id.fabAutoCall);
        layAutoCall = findViewById(R.id.layAutoCall);
        tvDialNext = findViewById(R.id.tvDialNext);
        View ivToolClose = findViewById(R.id.ivToolClose);
        ivCloseAuto = findViewById(R.id.ivCloseAuto);

        if (recordMode.equals(MODE_LIST)) {
            // A one-item list disables paging and hides the toolbar and auto-dial, since there is
            // no other record to move to.
            if (phoneIdList.size() == 1) {
                btnBack.setEnabled(false);
                btnNext.setEnabled(false);
                layTool.setVisibility(View.GONE);
                fabAutoCall.setVisibility(View.GONE);
            } else {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Common.isNotFastDoubleClick()) {
                            // Wraps backwards: from index 0 it jumps to the last item, e.g. with 4
                            // records, 0 becomes 3.
                            if (CallUtil.getDetailCallIndex(RecordDetailActivity.this) == 0) {
                                CallUtil.setDetailCallIndex(RecordDetailActivity.this, phoneIdList.size() - 1);
                            } else {
                                CallUtil.subDetailCallIndex(RecordDetailActivity.this);
                            }

                            phoneId = phoneIdList.get(CallUtil.getDetailCallIndex(RecordDetailActivity.this));
                            if (null != callIdList && callIdList.size() != 0) {
                                phoneCallId = callIdList.get(CallUtil.getDetailCallIndex(RecordDetailActivity.this));
                            } else {
                                phoneCallId = 0;
                            }

                            // Stops the current recording before loading the next record, because
                            // setAudioUrl replaces player with a new instance.
                            try {
                                if (null != player) {
                                    player.Exit();
                                }
                            } catch (Exception ex) {
                            }
                            loadData(true);
                        } else {
                            Toasty.info(RecordDetailActivity.this, "请慢一点！",  Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Common.isNotFastDoubleClick()) {
                            // 判断是否有做修改
                            if (oldSelectedTagIdList != selectedTagIdList
                                    || !tvTagsId.getText().toString().equals(oldTagId)
                                    || !oldContent.equals(etContent.getText().toString().trim())) {
                                saveData();
                            }

                            // Wraps forwards: from the last index back to 0. Pending edits are
                            // saved first, using the same reference-based change test as dialNext.
                            if (CallUtil.getDetailCallIndex(RecordDetailActivity.this) == (phoneIdList.size() - 1)) {
                                CallUtil.setDetailCallIndex(RecordDetailActivity.this, 0);
                            } else {
                                CallUtil.addDetailCallIndex(RecordDetailActivity.this);
                            }

                            phoneId = phoneIdList.get(CallUtil.getDetailCallIndex(RecordDetailActivity.this));
                            if (null != callIdList && callIdList.size() != 0) {
                                phoneCallId = callIdList.get(CallUtil.getDetailCallIndex(RecordDetailActivity.this));
                            } else {
                                phoneCallId = 0;
                            }

                            try {
                                if (null != player) {
                                    player.Exit();
                                }
                            } catch (Exception ex) {
                            }
                            loadData(true);
                        } else {
                            Toasty.info(RecordDetailActivity.this, "请慢一点！",  Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
            }
        }

        ivToolClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layTool.setVisibility(View.GONE);
            }
        });

        fabCall = findViewById(R.id.fabCall);
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    checkCall();
                }
            }
        });

        fabFromAI = findViewById(R.id.fabFromAI);
        fabFromAI.setVisibility(View.GONE);
        fabFromAI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    getAIWeb();
                }
            }
        });

        laySave = findViewById(R.id.laySave);
        View btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });

        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Passes both the title view and the hidden id view; saveData later reads the
                    // chosen id back from tvTagsId.
                    Control.DataChoice(RecordDetailActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：", false, true, true);
                }
            }
        });

        tvQuickList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(RecordDetailActivity.this, ChoiceQuickActivity.class);
                    intent.putExtra("Type", "TypeCall");
                    startActivityForResult(intent, 300);
                }
            }
        });

        btnRepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    try {
                        // Status 6 or -1 means the call needs matching to a system call-log entry;
                        // other statuses only resend the stored call. callsRepairObj is set by
                        // setTaskPhoneInfo only while the repair bar is visible.
                        if (callsRepairObj.getCallStatus() == 6 || callsRepairObj.getCallStatus() == -1) {
                            addCallOut();
                        } else {
                            onlyUpload();
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });

        tvAddSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(RecordDetailActivity.this, RecentSoundActivity.class);
                    // The inbound flag is taken from the label that setTaskPhoneInfo writes when
                    // the card sequence is -1. The picker returns on 409 with OnlyPath set, which
                    // only attaches a path.
                    if (tvOtherMessage.getText().toString().equals("添加的来电记录")) {
                        intent.putExtra("IsCallIn", true);
                    } else {
                        intent.putExtra("IsCallIn", false);
                    }
                    intent.putExtra("OnlyPath", true);
                    intent.putExtra("PhoneNumber", realPhoneNumber);
                    intent.putExtra("CallTime", tvCallTime.getText());
                    intent.putExtra("PhoneNumber", realPhoneNumber);
                    startActivityForResult(intent, 409);
                }
            }
        });

        tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                    builder.setMessage("是否确认上传录音文件？");
                    builder.setPositiveButton("确认上传", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The status check runs off the UI thread; its reply (702) either
                            // marks the row or starts the real upload.
                            new Thread() {
                                public void run() {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("callId", phoneCallId);
                                    Api.getInstance().handleVerifyAudioUploadStatus(map, handler, RecordDetailActivity.this);
                                }
                            }.start();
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

        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Cycles 1.0 to 1.5 to 2.0 and back to 1.0; any other stored value falls back
                    // to 1.0. The speed view is visible only when setAudioUrl has built a player,
                    // so player is set when this runs.
                    float oldSpeed = UserData.getPlaySpeed(RecordDetailActivity.this);
                    float newSpeed;
                    if (oldSpeed == 1.0F) {
                        newSpeed = 1.5F;
                    } else if (oldSpeed == 1.5F) {
                        newSpeed = 2.0F;
                    } else {
                        newSpeed = 1.0F;
                    }
                    UserData.setPlaySpeed(RecordDetailActivity.this, newSpeed);
                    setPlaySpeedShow(newSpeed);
                    player.play();
                }
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {

                    SharedPreferences sp = getSharedPreferences("SysConfig", MODE_PRIVATE);
                    boolean byWechat = sp.getBoolean("ShareByWechat", true);
                    boolean byWeb = sp.getBoolean("ShareSoundWeb", true);
                    // ShareSoundWeb, on by default, shares a web page link. It is built from the
                    // audioPath, filename and callType query values of the recording URL plus the
                    // shown number, so no file is downloaded. Otherwise the mp3 is downloaded and
                    // shared as a file.
                    if (byWeb) {
                        Map<String, String> urlParams = Common.urlSplit(tvUrl.getText().toString());

                        String audioPath = urlParams.get("audioPath");
                        String filename = urlParams.get("filename");
                        String callType = urlParams.get("callType");
                        String url = MessageFormat.format("https://m.audio-share.example/audio.html?audio_path={0}&filename={1}&call_type={2}&phone={3}", audioPath, filename, callType, tvPhoneNumber.getText().toString());
                        String title = tvTaskNameTitle.getText().toString() + tvTaskName.getText().toString() + "，号码：" + tvPhoneNumber.getText().toString() + "，由" + tvSeat.getText() + "在" + tvCallTime.getText() + "拨打";

                        //分享
                        if (byWechat) {
                            Bitmap shareAudio = BitmapFactory.decodeResource(getResources(), R.mipmap.audio_share);
                            WxShareUtils.shareWeb(RecordDetailActivity.this, url, tvPhoneNumber.getText().toString() + "的通话录音", title, shareAudio);
                        } else {
                            QQShareUtils.shareWeb(RecordDetailActivity.this, url, tvPhoneNumber.getText().toString() + "的通话录音", title, "https://www.audio-share.example/audio_share.png");
                        }
                    } else {
                        // The download path needs the all-files access permission; without it,
                        // only a message is shown.
                        if (XXPermissions.isGranted(RecordDetailActivity.this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {

                            try {
                                //下载文件
                                Toasty.info(RecordDetailActivity.this, "正在下载录音...",  Toast.LENGTH_LONG, true).show();
                                String downloadName = tvPhoneNumber.getText().toString().replaceAll("\\*", "x") + "_" + tvCallTime.getText().toString().replaceAll(":", "") + ".mp3";
                                DownloadManager downloadManager = (DownloadManager) RecordDetailActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                                Uri uri = Uri.parse(tvUrl.getText().toString());
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                request.setAllowedOverRoaming(true);
                                request.setMimeType("mp3/*");
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                                request.setTitle(downloadName);
                                request.setDescription("录音正在下载");
                                request.setVisibleInDownloadsUi(true);
                                request.allowScanningByMediaScanner();
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadName);
                                long refernece = downloadManager.enqueue(request);

                                //Search download mangager to check download status
                                DownloadManager.Query query = new DownloadManager.Query();
                                //每秒检查一次下载是否完成
                                if (null != timerSound) {
                                    timerSound.cancel();
                                }
                                timerSound = new Timer();
                                taskSound = new TimerTask() {
                                    public void run() {
                                        Cursor cursor = downloadManager.query(query.setFilterById(refernece));
                                        if (cursor != null) {
                                            if (cursor.moveToFirst()) {
                                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                                    cancel();

                                                    handleSoundShare.sendEmptyMessage(0);
                                                }
                                            }
                                            // The cursor is closed on every tick, including ticks
                                            // before the download finishes.
                                            cursor.close();
                                        }
                                    }
                                };
                                timerSound.schedule(taskSound, 0, 1000);
                            } catch (Exception ex) {

                            }
                        } else {
                            Common.ShowMessage(RecordDetailActivity.this, "请开启手机存储访问授权，以便我们可以下载录音文件。");
                        }
                    }
                }
            }
        });

        labelsOther = findViewById(R.id.labelsOther);
        layOtherTags = findViewById(R.id.layOtherTags);
        ivCustomerFlag = findViewById(R.id.ivCustomerFlag);


        // The extra-tag picker is wired only when editing is allowed, matching the read-only setup
        // in initViewVisible.
        if (!UserData.getHasExpire(this) && !fromCRM && isCanCall) {
            layOtherTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.isNotFastDoubleClick()) {
                        setOtherTags();
                    }
                }
            });

            labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
                @Override
                public void onLabelClick(TextView label, Object data, int position) {
                    if (Common.isNotFastDoubleClick()) {
                        setOtherTags();
                    }
                }
            });

        }

        //关闭自动外呼
        ivCloseAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the auto-dial bar is hidden and the normal buttons shown again; an already
                // scheduled countdown is not cancelled here.
                if (Common.isNotFastDoubleClick()) {
                    layAutoCall.setVisibility(View.GONE);
                    fabCall.setVisibility(View.VISIBLE);
                    fabAutoCall.setVisibility(View.VISIBLE);
                }
            }
        });

        fabAutoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts auto mode with the current record. The countdown starts only when the
                // call screen returns in onActivityResult, which checks that this bar is still
                // visible.
                if (Common.isNotFastDoubleClick()) {
                    fabCall.setVisibility(View.GONE);
                    fabAutoCall.setVisibility(View.GONE);
                    layAutoCall.setVisibility(View.VISIBLE);
                    tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
                    tvDialNext.setText("正在拨打....");
                    tvDialNext.setEnabled(false);

                    makeCall();
                }
            }
        });

        tvDialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // While a countdown runs, a tap pauses it: the timer is destroyed, NeedCall
                    // cleared and the button turned green. The next tap finds timerAutoCall null
                    // and dials the next record at once.
                    if (null != timerAutoCall) {
                        destroyAutoCallTimer();
                        CallUtil.setBooleanValue(RecordDetailActivity.this, "NeedCall", false);
                        tvDialNext.setText(R.string.call_dial_next_long);
                        tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
                    } else {
                        dialNext();
                    }
                }
            }
        });

        fabSave = findViewById(R.id.fabSave);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isNotFastDoubleClick()) {
                    saveData();
                }
            }
        });


        final View rootView = getWindow().getDecorView();
        // Detects the soft keyboard from the layout: the covered height is the root height minus
        // the bottom of the visible frame. For example, with a 2000px screen and a visible bottom
        // at 1200, 800 is more than 300 (15%), so the save button shows with its bottom margin at
        // 810.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 如果键盘弹起
                    fabSave.setVisibility(View.VISIBLE);

                    // 获取LayoutParams
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fabSave.getLayoutParams();

                    // 设置bottomMargin，让按钮位于键盘上方
                    params.bottomMargin = keypadHeight + 10;

                    // 重新应用修改后的LayoutParams到按钮
                    fabSave.setLayoutParams(params);
                } else {
                    fabSave.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Leaving asks about unsaved edits only when the save bar is visible, that is, when the record
     * is editable. Choosing save calls saveData but does not finish; the screen stays until the
     * user leaves again.
     */
    private void quitConfirm() {
        if (laySave.getVisibility() == View.VISIBLE) {
            //判断数据是否有修改
            if (oldSelectedTagIdList == selectedTagIdList &&
                    tvTagsId.getText().toString().equals(oldTagId) &&
                    oldContent.equals(etContent.getText().toString().trim())) {
                finish();
            } else {
                MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                builder.setMessage("退出前是否保存您的修改？");
                builder.setCancelAble(false);
                builder.setPositiveButton("保存下", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveData();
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
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        quitConfirm();
    }

    /**
     * Exact float comparison works here because speeds are only ever set from the literals 1.0,
     * 1.5 and 2.0.
     */
    private void setPlaySpeedShow(float speed) {
        if (speed == 1.0F) {
            tvSpeed.setText("正常播放");
        } else if (speed == 1.5) {
            tvSpeed.setText("倍速 x 1.5");
        } else {
            tvSpeed.setText("倍速 x 2 ");
        }
    }


    /**
     * Passes the current selection; the result returns on request 606 and replaces both lists.
     */
    private void setOtherTags() {
        Intent intent = new Intent(RecordDetailActivity.this, OtherTagsChoseActivity.class);
        intent.putIntegerArrayListExtra("SelectedTagIdList", selectedTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNameList);
        startActivityForResult(intent, 606);
    }

    /**
     * Applies the access rules once at startup. Roles 1, 4 and 5 lose the call buttons and
     * reminder delete. Expired accounts, CRM entry and tasks that cannot call get a read-only
     * screen, with no editing, tags or quick log. Only editable screens start the line-status
     * timer.
     */
    private void initViewVisible() {
        if (UserData.getIsOEM(this)) {
            findViewById(R.id.tvQuickList).setVisibility(View.GONE);
        }

        if (recordMode.equals(MODE_SINGLE)) {
            layTool.setVisibility(View.GONE);
            fabAutoCall.setVisibility(View.GONE);
        }

        if (isSameTags || fromCRM) {
            layTaskName.setVisibility(View.GONE);
        } else {
            layTaskName.setVisibility(View.VISIBLE);
        }

        if (UserData.getRoleType(RecordDetailActivity.this) == 1
                || UserData.getRoleType(RecordDetailActivity.this) == 4
                || UserData.getRoleType(RecordDetailActivity.this) == 5) {
            fabCall.setVisibility(View.GONE);
            fabAutoCall.setVisibility(View.GONE);
            findViewById(R.id.tvAppointmentDelete).setVisibility(View.GONE);
        }

        if (!UserData.getHasExpire(this) && !fromCRM && isCanCall) {
            createTimer();
        } else {
            laySave.setVisibility(View.GONE);
            fabCall.setVisibility(View.GONE);
            fabAutoCall.setVisibility(View.GONE);

            findViewById(R.id.tvAppointmentDelete).setVisibility(View.GONE);
            findViewById(R.id.tvPersonInfoEdit).setVisibility(View.GONE);
            etContent.setEnabled(false);

            tvQuickList.setVisibility(View.GONE);
            tvTags.setEnabled(false);
            tvTags.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.ivLabelsOther).setVisibility(View.GONE);
        }
    }

    /**
     * Sends two requests on one background thread with the current phoneId and phoneCallId: the
     * record detail and the customer variables. Their replies arrive at the handler separately.
     */
    private void loadData(boolean showProgress) {
        if (showProgress) {
            try {
                progressDialog.show();
            } catch (Exception ex) {
            }
        }

        new Thread() {
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("phoneId", phoneId);
                map.put("callId", phoneCallId);
                Api.getInstance().handleTaskPhoneDetail(map, handler, RecordDetailActivity.this);
                Api.getInstance().handleGetTaskPhoneVariables(map, handler, RecordDetailActivity.this);
            }
        }.start();
    }

    /**
     * Reloads only the record detail, sending phoneId without the call id; used after a call
     * screen returns or a call upload succeeds.
     */
    private void loadCallData(boolean showProgress) {
        if (showProgress) {
            try {
                progressDialog.show();
            } catch (Exception ex) {
            }
        }

        new Thread() {
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("phoneId", phoneId);
                Api.getInstance().handleTaskPhoneDetail(map, handler, RecordDetailActivity.this);
            }
        }.start();
    }

    /**
     * Fills the screen from the detail reply and updates the fields other actions use. It runs
     * three more background requests as needed: tag options for the task, and the real number when
     * the shown one is masked. A missing key or wrong type aborts the rest with a warning toast,
     * leaving any unfilled views as they were.
     */
    private void setTaskPhoneInfo(Map<String, Object> map) {
        if (recordMode.equals(MODE_LIST)) {
            // Shown one-based: index 2 of 5 records reads "3/5".
            tvListIndex.setText((CallUtil.getDetailCallIndex(RecordDetailActivity.this) + 1) + "/" + phoneIdList.size());
        }

        taskClass = (int) map.get("taskClass");
        taskId = (int) map.get("taskId");
        // The server's call id replaces the one from the intent, so later uploads and paging use
        // the id the detail reply returned.
        phoneCallId = (int) map.get("callId");

        new Thread() {
            public void run() {
                Map<String, Object> tagMap = new HashMap<>();
                tagMap.put("taskId", taskId);
                Api.getInstance().handleListTagOptions(tagMap, handler, RecordDetailActivity.this);
            }
        }.start();

        try {
            String phoneDuration = map.get("callLen").toString();
            int callStatus = (int) map.get("callStatus");
            // This local callType shadows the user's dial-mode field. It holds the type of the
            // recorded call (22 when none is given) and goes to the status labels and setAudioUrl.
            // setAudioUrl reads the field through this.callType.
            int callType = 22;
            int simCard = 0;
            // A status above 1 means a call was attempted. With no callType recorded, the call is
            // treated as unfinished: status "none", with the repair bar shown only to roles and
            // access that may call.
            if (callStatus > 1) {
                if (map.get("callType") == null) {
                    Common.setStatusNone(RecordDetailActivity.this,tvCallStatus);
                    if (UserData.getRoleType(RecordDetailActivity.this) == 1
                            || UserData.getRoleType(RecordDetailActivity.this) == 4
                            || UserData.getRoleType(RecordDetailActivity.this) == 5
                            || UserData.getHasExpire(this)
                            || fromCRM
                            || !isCanCall) {
                        layRepair.setVisibility(View.GONE);
                    } else {
                        layRepair.setVisibility(View.VISIBLE);
                    }

                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    findViewById(R.id.layCallTime).setVisibility(View.GONE);

                    if (map.get("callTime") != null) {
                        tvCallTime.setText(map.get("callTime").toString());
                    }
                } else {
                    layRepair.setVisibility(View.GONE);
                    callType = (int) map.get("callType");
                    simCard = (int) map.get("cardSequence");
                    switch ((int) map.get("callStatus")) {
                        case 2:
                            Common.setStatusConnected(RecordDetailActivity.this,tvCallStatus, callType, simCard);
                            tvRecordLength.setVisibility(View.VISIBLE);
                            findViewById(R.id.layMaks).setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            Common.setStatusUnConnected(RecordDetailActivity.this,tvCallStatus, callType, simCard);
                            if (callType == 1) {
                                findViewById(R.id.layMaks).setVisibility(View.VISIBLE);
                                tvRecordLength.setVisibility(View.GONE);
                                tvAddSound.setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.layMaks).setVisibility(View.GONE);
                            }
                            break;
                        case 4:
                            Common.setStatusFail(RecordDetailActivity.this,tvCallStatus);
                            if (callType == 1) {
                                findViewById(R.id.layMaks).setVisibility(View.VISIBLE);
                                tvRecordLength.setVisibility(View.GONE);
                                tvAddSound.setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.layMaks).setVisibility(View.GONE);
                            }
                            break;
                        case 5:
                            Common.setStatusRisk(RecordDetailActivity.this,tvCallStatus);
                            findViewById(R.id.layMaks).setVisibility(View.GONE);
                            break;
                        case 6:
                            Common.setStatusBlack(RecordDetailActivity.this,tvCallStatus);
                            findViewById(R.id.layMaks).setVisibility(View.GONE);
                            break;
                        case 7:
                            Common.setStatusNone(RecordDetailActivity.this,tvCallStatus);
                            findViewById(R.id.layMaks).setVisibility(View.GONE);
                            if (UserData.getRoleType(RecordDetailActivity.this) == 1
                                    || UserData.getRoleType(RecordDetailActivity.this) == 4
                                    || UserData.getRoleType(RecordDetailActivity.this) == 5
                                    || UserData.getHasExpire(this)
                                    || fromCRM
                                    || !isCanCall) {
                                layRepair.setVisibility(View.GONE);
                            } else {
                                // Status 7 offers repair only for dial types 2 and 4; for other
                                // types the bar keeps its earlier visibility.
                                if (callType == 2 || callType == 4) {
                                    layRepair.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case 8:
                            Common.setStatusSkip(RecordDetailActivity.this,tvCallStatus);
                            findViewById(R.id.layMaks).setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }

                    if (map.get("transferPhoneNumber") != null) {
                        String translateNumber = map.get("transferPhoneNumber").toString();
                        if (translateNumber.isEmpty()) {
                            tvTransferLabel.setVisibility(View.GONE);
                            tvTransferNumber.setVisibility(View.GONE);
                        } else {
                            // The label depends on the call type and number: type 4 shows a
                            // forwarding number. A fixed set of exact numbers and prefixes is
                            // labelled as a dialling prefix, and anything else as the calling
                            // number.
                            if (callType == 4) {
                                tvTransferLabel.setText("呼转号码：");
                            } else if (translateNumber.equals("125831") ||
                                    translateNumber.equals("125832") ||
                                    translateNumber.equals("125833") ||
                                    translateNumber.equals("20133") ||
                                    translateNumber.startsWith("116451") ||
                                    translateNumber.startsWith("116452") ||
                                    translateNumber.startsWith("116453") ||
                                    translateNumber.startsWith("116454")) {
                                tvTransferLabel.setText("拨打前缀：");
                            } else {
                                tvTransferLabel.setText("主叫号码：");
                            }

                            tvTransferLabel.setVisibility(View.VISIBLE);
                            tvTransferNumber.setVisibility(View.VISIBLE);
                            tvTransferNumber.setText(translateNumber);
                        }
                    } else {
                        tvTransferLabel.setVisibility(View.GONE);
                        tvTransferNumber.setVisibility(View.GONE);
                    }

                    tvCallTime.setText(map.get("callTime").toString());
                    tvSeat.setText(map.get("uname").toString());
                    tvRecordLength.setText("通话 " + phoneDuration + " 秒");
                    tvCallOffType.setVisibility(View.GONE);

                    // Card sequence -1 marks an inbound call that was added by hand; the call-way
                    // line below is also skipped for it.
                    if (simCard == -1) {
                        tvOtherMessage.setText("添加的来电记录");
                        tvCallTimeLabel.setText("来电时间：");

                    } else {
                        tvOtherMessage.setText("");
                        tvCallTimeLabel.setText("外呼时间：");
                    }

                    findViewById(R.id.layCallTime).setVisibility(View.VISIBLE);
                }

                if (map.get("callWay") != null && simCard != -1) {
                    String callWay = "";
                    switch ((int) map.get("callWay")) {
                        case 1:
                            callWay = "方式：按键快拨";
                            break;
                        case 2:
                            callWay = "方式：号码点拨";
                            break;
                        case 3:
                            callWay = "方式：自动拨号";
                            break;
                        case 4:
                            callWay = "方式：扫号快拨";
                            break;
                        case 5:
                            callWay = "方式：外呼助手拨打";
                            break;
                        case 6:
                            callWay = "方式：网页端拨打";
                            break;
                        case 7:
                            callWay = "方式：小程序快拨";
                            // Call ways 7 to 9 always hide the repair bar, overriding the status
                            // checks above.
                            layRepair.setVisibility(View.GONE);
                            break;
                        case 8:
                            callWay = "方式：小程序自动拨 ";
                            layRepair.setVisibility(View.GONE);
                            break;
                        case 9:
                            callWay = "方式：小程序点拨";
                            layRepair.setVisibility(View.GONE);
                            break;
                        case 10:
                            callWay = "方式：自动修复";
                            break;
                        case 11:
                            callWay = "方式：CRM拨打";
                            break;
                        case 12:
                            callWay = "方式：电话盒子";
                            break;
                        case 13:
                            callWay = "方式：API拨打";
                            break;
                        default:
                            break;
                    }
                    tvCallWay.setText(callWay);
                    tvCallWay.setVisibility(View.VISIBLE);
                } else {
                    tvCallWay.setVisibility(View.GONE);
                }
            } else {
                Common.setStatusNew(RecordDetailActivity.this,tvCallStatus);
                findViewById(R.id.layMaks).setVisibility(View.GONE);
                findViewById(R.id.layCallTime).setVisibility(View.GONE);
                layRepair.setVisibility(View.GONE);
                tvCallWay.setVisibility(View.GONE);
            }


            phoneNumber = map.get("phoneNumber").toString();
            // A masked number starts a background lookup of the real number (reply 135). An
            // unmasked one is its own real number. For a read-only CRM view under role 2, it is
            // masked locally for display only; realPhoneNumber keeps the full value.
            if (phoneNumber.contains("****")) {
                tvPhoneNumber.setTextColor(getResources().getColor(R.color.colorTextContent));
                new Thread() {
                    public void run() {
                        Map<String, Object> phoneMap = new HashMap<>();
                        phoneMap.put("phone_id", phoneId);
                        Api.getInstance().handleGetRealPhoneNumber(phoneMap, handler, RecordDetailActivity.this);
                    }
                }.start();
            } else {
                realPhoneNumber = phoneNumber;
                tvPhoneNumber.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                if (fromCRMReadOnly && UserData.getRoleType(RecordDetailActivity.this) == 2) {
                    phoneNumber = Common.getPhoneMask(phoneNumber);
                    tvPhoneNumber.setTextColor(getResources().getColor(R.color.colorTextContent));
                }
            }
            tvPhoneNumber.setText(phoneNumber);
            tvPhoneRegion.setText(map.get("phoneLocation") + " (" + map.get("phoneOperator") + ")");
            name = map.get("cname").toString();
            if (null != map.get("company")) {
                company = map.get("company").toString();
            } else {
                company = "";
            }
            tvName.setText(name);
            tvCompany.setText(company);
            tvTaskName.setText(map.get("taskName").toString());

            if ((boolean) map.get("isCustomer")) {
                ivCustomerFlag.setVisibility(View.VISIBLE);
            } else {
                ivCustomerFlag.setVisibility(View.INVISIBLE);
            }

            fabFromAI.setVisibility(View.GONE);

            //判断当前通话记录是否可修复
            if (layRepair.getVisibility() == View.VISIBLE) {
                callsRepairObj = myCallsService.getCallStatus(phoneId);
                if (callsRepairObj.getCallStatus() == -1) {
                    btnRepair.setText("修复外呼记录");
                } else if (callsRepairObj.getCallStatus() == 6) {
                    btnRepair.setText("修复通话记录");
                } else {
                    btnRepair.setText("同步通话记录");
                }
            }

            if (map.size() != 0) {
                String autoContent = map.get("followupContent").toString();
                // This local oldContent shadows the field. The server memo and the automatic
                // follow-up text are merged, and the field baseline is set from the merged,
                // trimmed text just after.
                String oldContent = map.get("memo").toString();
                String nowContent = Common.mergeMarkFollowup(oldContent, autoContent);
                etContent.setText(nowContent);
            } else {
                etContent.setText("");
            }
            oldContent = etContent.getText().toString().trim();

            JSONArray selectedTagNames = (JSONArray) map.get("businessTagNameArray");
            selectedTagNameList = new ArrayList<>();
            if (selectedTagNames.size() > 0) {
                for (int i = 0; i < selectedTagNames.size(); i++) {
                    selectedTagNameList.add(selectedTagNames.get(i).toString());
                }
                labelsOther.setLabels(selectedTagNameList);
            } else {
                labelsOther.removeAllViews();
            }

            JSONArray selectedTagIds = (JSONArray) map.get("businessTagIdArray");
            selectedTagIdList = new ArrayList<>();
            if (selectedTagIds.size() > 0) {
                for (int i = 0; i < selectedTagIds.size(); i++) {
                    selectedTagIdList.add((int) selectedTagIds.get(i));
                }
            }
            // Both names now point to the same list, which is what the reference test in paging
            // and quitConfirm treats as unchanged.
            oldSelectedTagIdList = selectedTagIdList;

            //显示录音
            setAudioUrl(map.get("audioUrl").toString(), callType, phoneDuration);

            //判断是否有预约回访信息
            if (map.get("visitContent").toString().isEmpty()) {
                layAppointment.setVisibility(View.GONE);
            } else {
                tvAppointment.setText((String) map.get("visitContent"));
                tvAppointmentTime.setText((String) map.get("visitDatetime"));
                // The reminder's calendar event id arrives as an int and is widened to long for
                // the calendar delete call.
                latestVisitEventId = (long) ((int) map.get("eventId"));
                latestVisitId = (int) map.get("visitId");
                layAppointment.setVisibility(View.VISIBLE);
            }
            tvTags.setText((String) map.get("tagName"));
            oldTagId = String.valueOf((int) map.get("tagId"));
            tvTagsId.setText(oldTagId);

            if (taskClass == 1) {
                tvTaskNameTitle.setText("任务：");
            } else if (taskClass == 3) {
                tvTaskNameTitle.setText("线索：");
            } else {
                tvTaskNameTitle.setText("方式：");
            }
        } catch (Exception ex) {
            Toasty.warning(RecordDetailActivity.this, "数据加载出现问题，请重新打开试试！",  Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Decides how the recording area looks. An empty URL, or one ending in an empty filename=,
     * means no audio. A URL without http(s) is a local path: it is either waiting for upload, when
     * the file exists, or an error. Any other value plays from the URL. The error text then picks
     * between a disabled player and a working one.
     */
    private void setAudioUrl(String url, int callType, String phoneDuration) {
        tvUpload.setVisibility(View.GONE);
        tvSpeed.setVisibility(View.GONE);
        tvUrlError.setText("");
        tvUrl.setText(url);
        if (url == null) {
            return;
        }

        int playTag = 0;
        if (url.endsWith("filename=") || url.isEmpty()) {
            playTag = 0;
        } else {
            if (!url.contains("https://") && !url.contains("http://")) {
                if (Common.isFileExit(url)) {
                    tvUrlError.setText("待上传");
                    tvUpload.setTag(url);
                    tvUpload.setVisibility(View.VISIBLE);
                    ivShare.setVisibility(View.GONE);
                } else {
                    tvUrlError.setText("本地录音文件不存在");
                }
            }
            playTag = 1;
        }

        //检查播放器是否可播放
        String recordFileName = url;
        // For dial type 9, with no URL but a non-zero length, the local database may hold the
        // recording path. If found, it is played and marked as waiting for upload.
        if (playTag == 0 && callType == 9 && !phoneDuration.equals("0")) {
            //查看本地是否有该号码的录音文件
            recordFileName = myCallsService.getRecordPathByPhoneId(phoneId);
            if (!recordFileName.isEmpty()) {
                playTag = 1;
                tvUrlError.setText("待上传");
            }
        }

        if (playTag != 0) {
            tvAddSound.setVisibility(View.GONE);
            findViewById(R.id.layPlay).setVisibility(View.VISIBLE);
            // Any error text other than "waiting for upload" means recording failed, so playback
            // and sharing are turned off.
            if (!tvUrlError.getText().toString().isEmpty() && !tvUrlError.getText().toString().equals("待上传")) {
                //视为录音失败
                seekBarPlay.setVisibility(View.GONE);
                tvDurationNow.setVisibility(View.GONE);
                tvDurationAll.setVisibility(View.GONE);
                ivPlay.setEnabled(false);
                ivPlay.setImageResource(R.mipmap.player_disable);
                ivShare.setVisibility(View.GONE);
            } else {
                tvSpeed.setVisibility(View.VISIBLE);
                player = new Player(RecordDetailActivity.this, recordFileName, seekBarPlay, tvDurationNow, tvDurationAll, ivPlay);
                setPlaySpeedShow(UserData.getPlaySpeed(RecordDetailActivity.this));
                seekBarPlay.setVisibility(View.VISIBLE);
                tvDurationNow.setVisibility(View.VISIBLE);
                tvDurationAll.setVisibility(View.VISIBLE);
                // Sharing is offered only for a server recording with no error text; a file
                // waiting for upload can be played but not shared.
                if (tvUrlError.getText().toString().isEmpty()) {
                    ivShare.setVisibility(View.VISIBLE);
                } else {
                    ivShare.setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.layPlay).setVisibility(View.GONE);
            if (UserData.getRoleType(RecordDetailActivity.this) == 1
                    || UserData.getRoleType(RecordDetailActivity.this) == 4
                    || UserData.getRoleType(RecordDetailActivity.this) == 5) {
                tvAddSound.setVisibility(View.GONE);
            } else {
                if (tvRecordLength.getVisibility() == View.VISIBLE) {
                    // The add-recording button needs all of these: a visible call length, the
                    // recording option on, and the user's dial mode 2 or 4. Mini-program call ways
                    // hide it afterwards in every case.
                    if (soundOpen && (this.callType == 2 || this.callType == 4)) {
                        tvAddSound.setVisibility(View.VISIBLE);
                    } else {
                        tvAddSound.setVisibility(View.GONE);
                    }
                }
            }

            if (tvCallWay.getText().toString().contains("小程序")) {
                tvAddSound.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the customer fields: the layout is emptied, the header view put back first, then
     * one row per variable. Each row's value copies to the clipboard on tap when not empty. A null
     * value leaves the row blank, and any other error stops adding rows without a message.
     */
    private void setUserInfo(Map<String, Object> map) {
        layUserInfo.removeAllViews();
        userInfoItems.clear();
        layUserInfo.addView(layInfoHead);

        Map<String, Object> tagMol = new HashMap<String, Object>();
        List<Map<String, Object>> variableArray = (List<Map<String, Object>>) map.get("variableArray");
        for (int idx = 0; idx < variableArray.size(); idx++) {
            Map<String,Object> data = variableArray.get(idx);

            Map<String,Object> item = new HashMap<String,Object>();
            item.put("name", data.get("attributeName"));
            item.put("value", data.get("attributeValue"));
            userInfoItems.add(item);
        }


        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            for(int i = 0; i < userInfoItems.size(); i++){
                View vi = inflater.inflate(R.layout.ui_row, null);
                TextView textViewTitle = (TextView) vi.findViewById(R.id.tvRowTitle);
                TextView tvRowContent = (TextView) vi.findViewById(R.id.tvRowContent);
                textViewTitle.setText(userInfoItems.get(i).get("name").toString());
                if (null != userInfoItems.get(i).get("value")) {
                    tvRowContent.setText(userInfoItems.get(i).get("value").toString());
                }

                tvRowContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Common.isNotFastDoubleClick()) {
                            try {
                                if (tvRowContent.getText().toString().length() > 0) {
                                    // 获取剪贴板管理器
                                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    // 创建ClipData对象
                                    ClipData clipData = ClipData.newPlainText("内容", tvRowContent.getText().toString());
                                    // 添加ClipData对象到剪切板中
                                    cm.setPrimaryClip(clipData);
                                    Toasty.success(RecordDetailActivity.this, "客户信息已复制！", Toast.LENGTH_SHORT, true).show();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                layUserInfo.addView(vi);
            }

        } catch(Exception e){

        }
    }

    /**
     * Every second, checks the line and enables the call buttons. For dial mode 1, they are
     * enabled only while LineStatusManager reports online and registered; other modes always
     * enable them. onDestroy cancels this timer.
     */
    private void createTimer() {

        final Handler handleStatus = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (callType == 1) {
                    if (LineStatusManager.getInstance().getOnlineStatus() && LineStatusManager.getInstance().getRegStatus()) {
                        fabCall.setEnabled(true);
                        fabAutoCall.setEnabled(true);
                    } else {
                        fabCall.setEnabled(false);
                        fabAutoCall.setEnabled(false);
                    }
                } else {
                    fabCall.setEnabled(true);
                    fabAutoCall.setEnabled(true);
                }
            }
        };

        timerStatus = new Timer();
        timerStatus.schedule(new TimerTask() {
            @Override
            public void run() {
                handleStatus.sendEmptyMessage(0);
            }
        }, 0, 1000);
    }


    /**
     * Converts tag options into the keys the choice list expects: colour, title and id.
     */
    private void setTagsData(List<Map<String, Object>> list) {
        tagsItems.clear();
        for (int idx = 0; idx < list.size(); idx++) {
            Map<String,Object> item = new HashMap<String,Object>();
            item.put("ListItemImage", list.get(idx).get("tagColor"));
            item.put("ListItemTitle", list.get(idx).get("tagName"));
            item.put("ListItemId", list.get(idx).get("tagId"));
            tagsItems.add(item);
        }
    }

    private void saveData() {
        // The limit is checked on the untrimmed text, while the trimmed text is what gets sent.
        // The request runs on the calling thread, unlike the loads, and its reply is 623.
        if (etContent.getText().toString().length() > 200) {
            Toasty.warning(RecordDetailActivity.this, "备注内容不能超过200个字哦！", Toast.LENGTH_SHORT, true).show();
        } else {
            JSONObject json = new JSONObject();
            json.put("phoneId", phoneId);
            json.put("taskId", taskId);
            json.put("taskClass", taskClass);
            json.put("memo", etContent.getText().toString().trim());
            // An empty or "0" id sends 0, meaning no intent tag.
            if (tvTagsId.getText().toString().equals("0") || tvTagsId.getText().toString().isEmpty()) {
                json.put("tagId", 0);
            } else {
                json.put("tagId", Integer.valueOf(tvTagsId.getText().toString()));
            }
            json.put("businessTagIdArray", selectedTagIdList.toArray(new Integer[selectedTagIdList.size()]));
            Api.getInstance().handleUpdateDialSummary(json.toJSONString(), handler, this);
        }
    }

    private View ivCloseAuto;
    private View layRight;
    private void getAIWeb() {
        Map<String, Object> map = new HashMap<>();
        map.put("phone_id", phoneId);
        Api.getInstance().handleRobotMobileUrl(map, handler, RecordDetailActivity.this);
    }

    /**
     * While the repair bar is visible and the dial mode is 2 or 4, the user is asked to repair
     * first. "Repair first" goes to addCallOut; "Keep dialling" calls anyway.
     */
    private void checkCall() {
        if (layRepair.getVisibility() == View.VISIBLE) {
            //显示提示，询问是否回填
            if (callType == 2 || callType == 4) {
                MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                builder.setMessage("当前记录状态是“拨打中”，可能是APP被异常关闭导致，是否先修复下通话记录？");
                builder.setShowClose(true);
                builder.setPositiveButton("先修复", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addCallOut();
                    }
                });
                builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeCall();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                makeCall();
            }
        } else {
            makeCall();
        }
    }

    /**
     * Each gate must pass: not expired, then not over the limit. The first-call confirmation
     * appears until the user confirms once; that choice is stored, so later calls skip it.
     * Cancelling also leaves auto-dial mode and restores the normal buttons.
     */
    private void makeCall() {
        if (Common.checkExpire(RecordDetailActivity.this)) {
            if (Common.checkOverLimit(RecordDetailActivity.this)) {
                if (UserData.getHasCallRemind(RecordDetailActivity.this)) {
                    doCall();
                } else {
                    String alertMsg = "";
                    if (callType == 1) {
                        alertMsg = "是否开始用网络电话外呼？";
                    } else if (callType == 3 || callType == 6 || callType == 8 || callType == 11 || callType == 13 || callType == 14) {
                        alertMsg = "是否开始用回拨模式外呼？";
                    } else if (callType == 4) {
                        alertMsg = "是否开始用呼转模式外呼？";
                    } else if (callType == 5 || callType == 9) {
                        alertMsg = "是否开始用AXB模式外呼？";
                    } else {
                        alertMsg = "是否开始外呼？";
                    }
                    MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                    builder.setMessage(alertMsg);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserData.setHasCallRemind(RecordDetailActivity.this, true);
                            doCall();
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fabCall.setVisibility(View.VISIBLE);
                            fabAutoCall.setVisibility(View.VISIBLE);

                            layAutoCall.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Opens the call screen for the user's dial mode: 1 → SIP (301); 3 or 7 → callback (304); 6 →
     * 306; 5 → AXB (305); 9 → 705; 8, 11, 13 or 14 → 706; anything else → SIM (303, which also
     * receives the company). Every one of these codes is handled in onActivityResult. AutoClose is
     * added while auto-dial mode is on.
     */
    private void doCall() {
        Common.setDataChangedFlag(RecordDetailActivity.this);
        if (callType == 1) {
            // 网络电话
            Intent intent = new Intent(RecordDetailActivity.this, SipCallActivity.class);
            intent.putExtra("RecordMode", "SINGLE");
            intent.putExtra("PhoneNumber", phoneNumber);
            intent.putExtra("Name", name);
            intent.putExtra("PhoneId", phoneId);
            intent.putExtra("TaskClass", taskClass);
            intent.putExtra("FromTask", fromTask);
            intent.putExtra("CallWay", 2);
            if (layAutoCall.getVisibility() == View.VISIBLE) {
                intent.putExtra("AutoClose", true);
            }
            startActivityForResult(intent, 301);
        } else {
            if (callType == 3 || callType == 7) {
                //回拨
                Intent intent = new Intent(RecordDetailActivity.this, CBCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", name);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", fromTask);
                intent.putExtra("CallWay", 2);
                if (layAutoCall.getVisibility() == View.VISIBLE) {
                    intent.putExtra("AutoClose", true);
                }
                startActivityForResult(intent, 304);
            } else if (callType == 6) {
                Intent intent = new Intent(RecordDetailActivity.this, CBTCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", name);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", fromTask);
                intent.putExtra("CallWay", 2);
                if (layAutoCall.getVisibility() == View.VISIBLE) {
                    intent.putExtra("AutoClose", true);
                }
                startActivityForResult(intent, 306);
            } else if (callType == 5) {
                //AXB
                Intent intent = new Intent(RecordDetailActivity.this, AXBCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", name);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", fromTask);
                intent.putExtra("CallWay", 2);
                if (layAutoCall.getVisibility() == View.VISIBLE) {
                    intent.putExtra("AutoClose", true);
                }
                startActivityForResult(intent, 305);
            } else if (callType == 9) {
                Intent intent = new Intent(RecordDetailActivity.this, AXBDCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", name);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", fromTask);
                intent.putExtra("CallWay", 2);
                if (layAutoCall.getVisibility() == View.VISIBLE) {
                    intent.putExtra("AutoClose", true);
                }

                startActivityForResult(intent, 705);
            } else if (callType == 8 || callType == 11 || callType == 13 || callType == 14) {
                Intent intent = new Intent(RecordDetailActivity.this, CBDCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", name);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", fromTask);
                intent.putExtra("CallWay", 2);
                if (layAutoCall.getVisibility() == View.VISIBLE) {
                    intent.putExtra("AutoClose", true);
                }

                startActivityForResult(intent, 706);
            } else {
                Intent intent = new Intent(RecordDetailActivity.this, SimCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("Name", name);
                intent.putExtra("Company", company);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskClass", taskClass);
                intent.putExtra("FromTask", fromTask);
                intent.putExtra("CallWay", 2);
                if (layAutoCall.getVisibility() == View.VISIBLE) {
                    intent.putExtra("AutoClose", true);
                }
                startActivityForResult(intent, 303);
            }
        }
    }

    private void personInfoEdit() {
        Intent intent = new Intent(RecordDetailActivity.this, PersonInfoActivity.class);
        intent.putExtra("PhoneId", phoneId);
        startActivityForResult(intent, 302);
    }

    /**
     * With calendar permission the reminder is created at once. Without it, the user is led to
     * grant it and must then submit the reminder again.
     */
    private void addAppointment(String timeFormat, String content) {
        if (XXPermissions.isGranted(RecordDetailActivity.this, Manifest.permission.WRITE_CALENDAR)) {
            setAppointment(timeFormat, content);
        } else {
            perCheckGrant();
        }
    }

    private void perCheckGrant() {
        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
        builder.setMessage("请开启日历访问授权，以便我们可以设置预约提醒。");
        builder.setCancelAble(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selRecord = PermissionCheck.getValue(RecordDetailActivity.this, "Calendar");
                // After a "Never" denial the system dialog cannot be shown, so a guidance screen
                // opens instead; otherwise the permission is requested again.
                if (selRecord.equals("Never")) {
                    Intent intent = new Intent(RecordDetailActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启读写日期权限，以便我们设置提醒服务！");
                    startActivityForResult(intent, 702);
                } else {
                    getPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void getPermission() {
        XXPermissions.with(RecordDetailActivity.this)
                .permission(Manifest.permission.WRITE_CALENDAR)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Toasty.warning(RecordDetailActivity.this, "请重新填写预约回访提醒试试！",  Toast.LENGTH_LONG, true).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // Records whether the denial was permanent, which perCheckGrant reads next
                        // time.
                        if (never) {
                            PermissionCheck.setValue(RecordDetailActivity.this, "Calendar", "Never");
                        } else {
                            PermissionCheck.setValue(RecordDetailActivity.this, "Calendar", "False");
                        }
                        noPermissionExit();
                    }
                });
    }

    private void noPermissionExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
        builder.setMessage("您未同意日历权限，无法设置回访提醒服务。\n您可以在 个人中心\\系统设置\\授权管理 中重新开启授权");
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
     * Creates a one-minute calendar event at the chosen time, titled with the number and, when
     * known, the name. On success it sends the reminder to the server with the event id and stores
     * a local copy under a random id. The panel shows at once; the 132 reply then reloads so the
     * screen holds the server's visit id for deleting.
     */
    private void setAppointment(String timeFormat, String content) {
        Activity mContext = Common.getActivityByContext(RecordDetailActivity.this);
        XXPermissions.with(mContext).permission(Manifest.permission.WRITE_CALENDAR).request(new OnPermissionCallback() {

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    String contentEvent = "回访提醒 - " + phoneNumber;
                    if (!name.equals("")) {
                        contentEvent += "(" + name + ")";
                    }

                    CalendarEvent ce = new CalendarEvent(contentEvent, content, "", Common.getTimeMillisFromString(timeFormat), Common.getTimeMillisFromString(timeFormat) + 60000L, 0, null);
                    long eventId = CalendarProviderManager.addCalendarEvent(RecordDetailActivity.this, ce);

                    // -1 and -2 from the calendar insert are treated as failures; nothing is sent
                    // or stored and the panel is left unchanged.
                    if (eventId != -1 && eventId != -2) {
                        JSONObject json = new JSONObject();
                        json.put("phoneId", phoneId);
                        json.put("visitContent", content);
                        json.put("taskClass", taskClass);
                        json.put("eventId", eventId);
                        json.put("visitDatetime", timeFormat);
                        json.put("remindType", 1);
                        Api.getInstance().handleCreateAppointment(json.toJSONString(), handler, RecordDetailActivity.this);

                        try {
                            AppointmentService appointmentService = new AppointmentService(RecordDetailActivity.this);
                            AppointmentObj appointmentObj = new AppointmentObj();
                            appointmentObj.setAppointmentId(UUID.randomUUID().toString());
                            appointmentObj.setEventId(String.valueOf(eventId));
                            appointmentObj.setNoticeTime(timeFormat);
                            appointmentObj.setPhoneId(phoneId);
                            appointmentObj.setRemindType("1");
                            appointmentObj.setPhoneNumber(phoneNumber);
                            appointmentObj.setCName(name);
                            appointmentObj.setContent(content);
                            appointmentService.add(appointmentObj);
                        } catch (Exception ex) {

                        }

                        tvAppointment.setText(content);
                        tvAppointmentTime.setText(timeFormat);
                        if (layAppointment.getVisibility() == View.GONE) {
                            layAppointment.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toasty.warning(RecordDetailActivity.this, "访问日历授权出错，暂时无法使用此功能！",  Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                Toasty.warning(RecordDetailActivity.this, "请授予日历访问权限，以便我们能完成预约提醒！",  Toast.LENGTH_LONG, true).show();
            }
        });
    }


    private void submitBlack() {
        String message = "是否确认将号码“" + phoneNumber + "”提交到您的个人黑名单？\n提交后，此号码将被禁止导入或拨打\n\n您可以在电脑网页版维护\n（可批量导入）";
        // Role 3 submits to a personal blacklist; every other role's message names the
        // company-wide list.
        if (UserData.getRoleType(RecordDetailActivity.this) != 3) {
            message = "是否确认将号码“" + phoneNumber + "”提交到您的公司黑名单？\n提交后，此号码将在整个公司被禁止导入或拨打\n\n您可以在电脑网页版维护\n（可批量导入）";
        }

        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    public void run() {
                        JSONObject json = new JSONObject();
                        json.put("phoneId", phoneId);
                        Api.getInstance().handleCreateBlacklist(json.toJSONString(), handler, RecordDetailActivity.this);
                    }
                }.start();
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

    private void addCustomer() {
        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
        builder.setMessage("是否确认将该号码资料转化为客户？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    public void run() {
                        JSONObject json = new JSONObject();
                        json.put("phoneId", phoneId);
                        json.put("taskClass", taskClass);
                        Api.getInstance().handleReceiveCustomer(json.toJSONString(), handler, RecordDetailActivity.this);
                        // The customer list is marked for refresh right after the request call
                        // returns, whatever the reply says.
                        UserData.setCustomerRefresh(RecordDetailActivity.this, true);
                    }
                }.start();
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


    private void getHistory() {
        Intent intent = new Intent(RecordDetailActivity.this, HistoryActivity.class);
        intent.putExtra("PhoneNumber", phoneNumber);
        intent.putExtra("PhoneId", phoneId);
        startActivity(intent);
    }

    private void addCallIn() {
        Intent intent = new Intent(RecordDetailActivity.this, RecentCallActivity.class);
        intent.putExtra("RealPhoneNumber", realPhoneNumber);
        intent.putExtra("PhoneNumber", phoneNumber);
        intent.putExtra("IsCallIn", true);
        startActivityForResult(intent, 408);
    }

    /**
     * Finds the system call-log entry for the real number near the shown call time and asks
     * whether it is the call to repair. "Yes" goes to setCallOutRecord; "No" opens the recent-call
     * list, whose pick returns on 408. A null or empty result clears the stored Status. Any
     * exception, such as a missing call-log permission, shows a permission hint.
     */
    private void addCallOut() {
        try {
            String time = tvCallTime.getText().toString();
            HashMap map = (HashMap) RecentCallActivity.getRecentCallMap(RecordDetailActivity.this, realPhoneNumber, time);

            if (null == map) {
                CallUtil.setValue(RecordDetailActivity.this, "Status", "");
                Toasty.info(RecordDetailActivity.this, "没有发现该号码的通话记录！", Toast.LENGTH_LONG, true).show();
            } else if (map.isEmpty()) {
                CallUtil.setValue(RecordDetailActivity.this, "Status", "");
                Toasty.info(RecordDetailActivity.this, "没有发现该号码的通话记录！", Toast.LENGTH_LONG, true).show();
            } else {
                String callTime = Common.getDateHHMM(((String) map.get("date")).toString());
                // Duration is in seconds and is scaled to milliseconds for the formatter, e.g.
                // "65" becomes 65000.
                String callDuration = Common.timeFormat(Common.parseInt(((String) map.get("duration")).toString()) * 1000);
                String confirmStr = "APP被异常关闭了，现在需要修复下拨打记录\n\n请问是在 " + callTime + "拨打的，通话时长为" + callDuration + "秒的这条通话吗？";
                if (UserData.getRoleType(RecordDetailActivity.this) == 2) {
                    confirmStr = "APP被异常关闭了，未免影响您的工作业绩，需要修复下拨打记录\n\n请问是在 " + callTime + "拨打的，通话时长为" + callDuration + "秒的这条通话吗？";
                }

                MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                builder.setTitle("请修复通话记录");
                builder.setMessage(confirmStr);
                builder.setCancelAble(false);
                builder.setShowClose(true);
                builder.setPositiveButton("修复这通电话", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        serializableMap = new SerializableMap();
                        serializableMap.setMap(map);
                        setCallOutRecord();
                    }
                });
                builder.setNegativeButton("不是这通电话", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(RecordDetailActivity.this, RecentCallActivity.class);
                        intent.putExtra("PhoneNumber", realPhoneNumber);
                        intent.putExtra("RealPhoneNumber", realPhoneNumber);
                        intent.putExtra("CallTime", time);

                        startActivityForResult(intent, 408);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } catch (Exception ex) {
            Toasty.error(RecordDetailActivity.this, "读取通话记录失败，请确认已授权！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * The calendar event is deleted and the panel hidden before the request. The server delete and
     * the local reminder delete then run together on a background thread; a failed server reply
     * shows the panel again.
     */
    private void deleteAppointment() {
        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
        builder.setMessage("是否确认删除该回访提醒记录？");
        builder.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CalendarProviderManager.deleteCalendarEvent(RecordDetailActivity.this, latestVisitEventId);
                layAppointment.setVisibility(View.GONE);

                new Thread() {
                    public void run() {
                        JSONObject json = new JSONObject();
                        json.put("visitId", latestVisitId);
                        json.put("phoneId", phoneId);
                        Api.getInstance().handleDeleteAppointment(json.toJSONString(), handler, RecordDetailActivity.this);
                        AppointmentService appointmentService = new AppointmentService(RecordDetailActivity.this);
                        appointmentService.delete(String.valueOf(phoneId), String.valueOf(latestVisitEventId));
                    }
                }.start();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != timerStatus) {
            timerStatus.cancel();
        }

    }

    private FloatingActionButton fabSave;
    @Override
    protected void onPause() {
        // Cleanup runs only when the activity is finishing: it stops playback, the download poll
        // and the countdown, and removes the launch extras from this intent.
        if (isFinishing()) {
            if (null != this.player) {
                this.player.Exit();
            }
            if (null != this.timerSound) {
                this.timerSound.cancel();
            }
            destroyAutoCallTimer();

            Intent intent = getIntent();
            intent.removeExtra(RECORD_INDEX);
            intent.removeExtra(RECORD_MODE);
            intent.removeExtra(RECORD_PHONE_ID);
            intent.removeExtra(RECORD_PHONE_LIST);
            intent.removeExtra(RECORD_CALL_LIST);
            intent.removeExtra(FROM_CRM_READONLY);
            intent.removeExtra(IS_SAME_TAGS);
            intent.removeExtra(RECORD_GET_RECENT);
            intent.removeExtra(TASK_CAN_CALL);
            intent.removeExtra(FROM_TASK);
            intent.removeExtra(FROM_CRM);

        }

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = Common.getIntentExtras(data);

        // The profile editor reloads this record only when it returns extras.
        if (requestCode == 302) {
            //客户资料编辑完成
            if (bundle != null) {
                loadData(false);
            }
        } else if ((requestCode == 303) || (requestCode == 301) || (requestCode == 304) || (requestCode == 306) || (requestCode == 400) || (requestCode == 305) || (requestCode == 706) || (requestCode == 705)) {
            //外呼页面关闭了
            if (layAutoCall.getVisibility() == View.VISIBLE) {
                destroyAutoCallTimer();
                startAutoCallTimer();

                tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
            }
            loadCallData(false);
        } else if (requestCode == 300) {
            //获取快捷选项文本
            if (bundle != null) {
                if (bundle.containsKey("ResultChoice")) {
                    String quickStr = bundle.getString("ResultChoice");
                    // Quick text replaces empty notes; otherwise it is appended after a full-width
                    // comma.
                    if (etContent.getText().toString().trim().isEmpty()) {
                        etContent.setText(quickStr);
                    } else {
                        etContent.append("，" + quickStr);
                    }
                }
            }
        } else if (requestCode == 408) {
            if (bundle != null) {
                if (bundle.containsKey("ResultRecent")) {
                    serializableMap = (SerializableMap) bundle.get("ResultRecent");
                    boolean isCallIn = bundle.getBoolean("ResultIsCallIn", false);
                    String confirmStr;
                    String callTime = Common.getDateAlarm(serializableMap.getMap().get("date").toString());
                    String callDuration = Common.timeFormat(Common.parseInt(serializableMap.getMap().get("duration").toString()) * 1000);
                    if (isCallIn) {
                        // An inbound call already added, matched by system call-log id, is
                        // rejected, so it cannot be recorded twice.
                        if (myCallsService.hasAdd(serializableMap.getMap().get("id").toString())) {
                            Common.ShowMessage(RecordDetailActivity.this, "这通来电记录已经添加过了！");
                        } else {
                            MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                            builder.setMessage("确认添加 " + callTime + "接听的，通话时长为" + callDuration + "秒的来电记录吗？");
                            builder.setShowClose(true);
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setCallInRecord();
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
                    } else {
                        confirmStr = "确认绑定 " + callTime + "拨打的，通话时长为" + callDuration + "秒的这条通话吗？";
                        MessageDialog.Builder builder = new MessageDialog.Builder(RecordDetailActivity.this);
                        builder.setMessage(confirmStr);
                        builder.setShowClose(true);
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setCallOutRecord();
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
            }
        } else if (requestCode == 409) {
            if (bundle != null) {
                if (bundle.containsKey("ResultPath")) {
                    filePath = bundle.getString("ResultPath");
                    boolean isCallIn = bundle.getBoolean("ResultIsCallIn", false);
                    // OnlyPath picks the action: set means only attach the recording to this
                    // record, unset means the recording was the last step of a repair and the call
                    // is saved now.
                    if (bundle.getBoolean("ResultOnlyPath", false)) {
                        setRecordPath();
                    } else {
                        saveCallData(isCallIn);
                    }
                }
            }
        } else if (requestCode == 606) {
            if (bundle != null) {
                if (bundle.containsKey("ReturnTagIdList")) {
                    // The returned list is a new object, so the paging and exit checks treat it as
                    // an edit even if the same tags come back.
                    selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
                    selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");
                    labelsOther.setLabels(selectedTagNameList);
                }
            }
        }
    }

    /**
     * A fresh repair object with status -1 makes saveCallData create a new local row. A connected
     * call (system status "1") with recording enabled first picks a recording, returning on 409 to
     * save.
     */
    private void setCallInRecord() {
        callsRepairObj = new MyCallsObj();
        callsRepairObj.setCallId("");
        callsRepairObj.setCallStatus(-1);

        if (soundOpen && serializableMap.getMap().get("callStatus").equals("1")) {
            filePath = "";
            Intent intent = new Intent(RecordDetailActivity.this, RecentSoundActivity.class);
            intent.putExtra("IsCallIn", true);
            intent.putExtra("OnlyPath", false);
            intent.putExtra("CallTime", serializableMap.getMap().get("date"));
            intent.putExtra("PhoneNumber", realPhoneNumber);
            startActivityForResult(intent, 409);
        } else {
            saveCallData(true);
        }
    }

    /**
     * Saves the path locally before the background request, so the local row has it even if the
     * request fails.
     */
    private void setRecordPath() {
        myCallsService.updateRecordPath(phoneId, filePath);
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                json.put("phone_id", phoneId);
                json.put("filepath", filePath);
                Api.getInstance().handleUpdateAudioPath(json.toString(), handler, RecordDetailActivity.this);
            }
        }.start();
    }

    /**
     * Resends the newest local call waiting for upload. The status is sent one higher than stored,
     * e.g. local 1 becomes 2. The stored forwarding number is sent only when the call's type
     * matches the current dial mode. If no row is pending, callId is null and nothing is sent.
     */
    private void onlyUpload() {
        callsRepairObj = myCallsService.getLastNeedUploadCallObj();
        if (callsRepairObj.getCallId() != null) {
            JSONObject json = new JSONObject();
            json.put("phoneId", callsRepairObj.getPhoneId());
            json.put("callLen", callsRepairObj.getCallLen());
            json.put("callTime", callsRepairObj.getCallEnd());
            json.put("callStatus", callsRepairObj.getCallStatus() + 1);
            json.put("cardSequence", callsRepairObj.getCallSim());
            json.put("filepath", "");
            json.put("callType", callsRepairObj.getCallType());
            if (callType == callsRepairObj.getCallType()) {
                json.put("transferPhoneNumber", callsRepairObj.getTransferPhoneNumber());
            } else {
                json.put("transferPhoneNumber", "");
            }
            json.put("callWay", callsRepairObj.getCallWay());
            Api.getInstance().handleUploadDialResultDirect(json.toJSONString(), handler, RecordDetailActivity.this);
        }
    }

    /**
     * Uploads the chosen system call-log entry as this record's call, then mirrors it locally.
     * callsRepairObj must already be set: status -1 adds a new row and fills it, while 6 updates
     * the existing row. Any other status only uploads.
     */
    private void saveCallData(boolean isCallIn) {
        SharedPreferences sp = getSharedPreferences("CallConfig", MODE_PRIVATE);
        String transferNumber = sp.getString("CallTransferPhone", "");
        // The forwarding number from CallConfig is kept only for dial mode 4.
        if (UserData.getCallType(RecordDetailActivity.this) != 4) {
            transferNumber = "";
        }

        int callWay;
        if (isCallIn) {
            // Call way 2 marks a hand-added inbound call and 10 a repaired outbound one.
            callWay = 2;
        } else {
            callWay = 10;
        }

        String duration = serializableMap.getMap().get("duration");
        String callStatus = serializableMap.getMap().get("callStatus");
        String callDate = serializableMap.getMap().get("date");

        JSONObject json = new JSONObject();
        json.put("phoneId", phoneId);
        json.put("callLen", duration.equals("") ? 0 : Integer.parseInt(duration));
        json.put("callTime", serializableMap.getMap().get("date"));
        // The server status is the system status plus one, with empty meaning 1, e.g. "2" becomes
        // 3. The local copy below keeps the system value, with empty meaning 0.
        json.put("callStatus", callStatus.equals("") ? 1 : Integer.parseInt(callStatus) + 1);
        if (isCallIn) {
            // Inbound calls are sent with card sequence -1 and type 2; setTaskPhoneInfo reads -1
            // back as "added inbound call".
            json.put("cardSequence", -1);
            json.put("transferPhoneNumber", "");
            json.put("callType", 2);
        } else {
            String sim = serializableMap.getMap().get("sim");
            json.put("cardSequence", sim.equals("") ? 0 : Integer.parseInt(sim));
            json.put("transferPhoneNumber", transferNumber);
            json.put("callType", callType);
        }
        json.put("filepath", filePath);
        json.put("callWay", callWay);
        Api.getInstance().handleUploadDialResultDirect(json.toJSONString(), handler, this);

        // 同步到本地通话记录
        if (callsRepairObj.getCallStatus() == -1) {
            String uuidStr = UUID.randomUUID().toString();
            MyCallsObj myCall = new MyCallsObj();
            myCall.setCallId(uuidStr);
            myCall.setPhoneId(phoneId);
            myCall.setPhoneNumber(realPhoneNumber);
            myCall.setUserId(UserData.getUserId(this));
            myCall.setCallWay(callWay);
            myCall.setTransferPhoneNumber(transferNumber);

            // The row is inserted with its identity first, then filled and updated under the same
            // UUID. The UUID is finally copied into callsRepairObj so the 624 reply can mark that
            // row uploaded.
            myCallsService.addCall(myCall);

            myCall.setCallEnd(callDate);
            myCall.setCallLen(duration.equals("") ? 0 : Integer.parseInt(duration));
            myCall.setCallStatus(callStatus.equals("") ? 0 : Integer.parseInt(callStatus));
            myCall.setRecordPath(filePath);
            File f = new File(filePath);
            if (f.exists()) {
                myCall.setRecordSize(f.length());
            } else {
                myCall.setRecordSize(0L);
            }
            myCall.setSysCallId(Common.parseInt(serializableMap.getMap().get("id")));
            if (isCallIn) {
                myCall.setCallSim(-1);
            } else {
                myCall.setCallSim(Common.parseInt(serializableMap.getMap().get("sim")));
            }
            myCallsService.updateCall(myCall);

            callsRepairObj.setCallId(uuidStr);
        } else if (callsRepairObj.getCallStatus() == 6) {
            callsRepairObj.setCallEnd(callDate);
            callsRepairObj.setCallLen(duration.equals("") ? 0 : Integer.parseInt(duration));
            callsRepairObj.setCallStatus(callStatus.equals("") ? 0 : Integer.parseInt(callStatus));
            callsRepairObj.setRecordPath(filePath);
            File f = new File(filePath);
            if (f.exists()) {
                callsRepairObj.setRecordSize(f.length());
            } else {
                callsRepairObj.setRecordSize(0L);
            }
            callsRepairObj.setSysCallId(Common.parseInt(serializableMap.getMap().get("id")));
            callsRepairObj.setCallSim(Common.parseInt(serializableMap.getMap().get("sim")));
            callsRepairObj.setCallGet(1);
            callsRepairObj.setTransferPhoneNumber(transferNumber);
            myCallsService.updateCall(callsRepairObj);
        }
    }

    /**
     * Same flow as setCallInRecord for outbound calls: pick a recording first when needed,
     * otherwise save at once.
     */
    private void setCallOutRecord() {
        if (soundOpen && serializableMap.getMap().get("callStatus").equals("1")) {
            filePath = "";
            Intent intent = new Intent(RecordDetailActivity.this, RecentSoundActivity.class);
            intent.putExtra("IsCallIn", false);
            intent.putExtra("OnlyPath", false);
            intent.putExtra("CallTime", serializableMap.getMap().get("date"));
            intent.putExtra("PhoneNumber", realPhoneNumber);

            startActivityForResult(intent, 409);
        } else {
            saveCallData(false);
        }
    }

    /**
     * Receives the top menu's choice as msg.what. 1 opens the reminder dialog, 2 history, 3
     * blacklist, 4 convert to customer, 5 WeChat, 6 SMS, 7 add inbound call. Choices 4 to 6 refuse
     * while the number is masked, since they need the full number.
     */
    public Handler menuHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    appDialog.popOutShadow(layAppointment);
                    break;
                case 2:
                    getHistory();
                    break;
                case 3:
                    submitBlack();
                    break;
                case 4:
                    if (phoneNumber.contains("****")) {
                        Toasty.info(RecordDetailActivity.this, "当前号码已隐藏，无法转入我的客户！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        addCustomer();
                    }
                    break;
                case 5:
                    if (phoneNumber.contains("****")) {
                        Toasty.info(RecordDetailActivity.this, "当前号码已隐藏，无法添加客户微信！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        Common.addWeChat(RecordDetailActivity.this, phoneNumber);
                    }
                    break;
                case 6:
                    if (phoneNumber.contains("****")) {
                        Toasty.info(RecordDetailActivity.this, "当前号码已隐藏，无法给客户发送短信！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(RecordDetailActivity.this, SendSMSActivity.class);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("Name", name);
                        intent.putExtra("PhoneId", phoneId);
                        startActivity(intent);
                    }
                    break;
                case 7:
                    addCallIn();
                    break;
                default:
                    break;
            }
        }
    };
}
