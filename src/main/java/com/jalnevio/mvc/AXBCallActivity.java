/*
 * Runs one AXB outbound call screen, or a walk through a list of numbers. For each number it
 * fetches ids from the server, waits for the server's risk verdict on the number, obtains a middle
 * number and hands it to the system dialer, then shows the outcome and can count down to the next
 * entry. Network requests run on worker threads and report back to the main-thread handler by
 * message code. Timer tasks poll shared CallUtil values and post to small handlers. Later
 * callbacks read the call state from fields, so a number's ids must arrive before it is verified
 * or dialed.
 */
package com.jalnevio.mvc;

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

/**
 * Extras are read once in onCreate and removed again in onPause when the screen is finishing.
 * onBackPressed is empty, so the screen closes only through the close icon, an automatic close
 * after a call, or dialogs that call finish.
 */
public class AXBCallActivity extends AppCompatActivity {
	private static final String TAG = "AXBCallActivity";
	/**
	 * Intent extra keys read in onCreate. In MODE_LIST the three list extras must be parallel, and
	 * the entry at Index is dialed first.
	 */
	public static final String RECORD_INDEX = "Index";
	public static final String RECORD_MODE = "RecordMode";
	public static final String RECORD_TASK_CLASS = "TaskClass";
	public static final String RECORD_PHONE_LIST = "PhoneIdList";
	public static final String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
	public static final String RECORD_NAME_LIST = "NameList";
	public static final String RECORD_PHONE_ID = "PhoneId";
	public static final String MODE_SINGLE = "SINGLE";
	public static final String MODE_LIST = "LIST";
	public static final String PHONE_NUMBER = "PhoneNumber";
	public static final String NAME = "Name";
	public static final String FROM_TASK = "FromTask";
	public static final String FROM_CRM = "FromCRM";
	/**
	 * True only from onCreate until the first onResume, so the permission check and the first call
	 * run once. onCreate clears it when the input data is rejected, so nothing is dialed.
	 */
	private boolean isStart;
	/**
	 * Holds bindService's result from openFloatWindow, so onResume or onDestroy unbinds once and
	 * only when a binding was made.
	 */
	public boolean isConnected;
	private FloatAXBCallWindowService.MyBinder mBinder;
	private TextView tvListIndex;
	private TextView tvMessageStatus;
	private TextView tvMessageTip;
	private TextView tvMessagePhone;
	private TextView tvMessageName;
	private TextView tvTip;
	private TextView tvCallStatus;
	private TextView tvTime;
	private ImageView ivClose;
	private TextView tvReDial;
	private TextView tvDialNext;
	private TextView tvTags;
	private TextView tvTagsId;
	private TextView tvAdd;
	private TextView tvGoNext;
	private View clNext;
	private TextView tvNextName;
	private TextView tvNextPhone;
	private TextView tvNextBelong;
	private int phoneId;
	private int taskClass;
	/**
	 * Zero-based position in the number list. setIndex shows it one-based, so index 2 of 5 entries
	 * reads "3/5".
	 */
	private int indexValue;
	private String recordMode;
	private ArrayList<Integer> phoneIdList = new ArrayList<>();
	private ArrayList<String> phoneNumberList = new ArrayList<>();
	private ArrayList<String> nameList = new ArrayList<>();
	/**
	 * Preview of the entry after indexValue. When there is no next entry these keep their earlier
	 * values, and setHangUp hides the preview instead.
	 */
	private int phoneIdNext;
	private String phoneNumberNext;
	private String cNameNext;
	private String phoneNumber;
	private String cName;
	/**
	 * Read from CallConfig. In callAXBPhone "2" and "3" select the first or second call-capable
	 * phone account. Any other value lets the system pick.
	 */
	private String simDual;
	private boolean fromTask;
	private boolean fromCRM;
	/**
	 * True until the first onStop. After that, onResume may restart the call-log watcher when it
	 * returns to a call in progress.
	 */
	private boolean isInitUI;
	/**
	 * Set when the middle number is dialed and cleared by setHangUp. Together with grantShow it
	 * makes onStop bind the floating window service.
	 */
	private boolean isShowFloat;
	private int taskId;
	private int phoneType;
	private int callId;
	/**
	 * Seconds left in the auto-dial countdown. The timer thread decrements it, and
	 * initAutoCallTimer resets it.
	 */
	private int remainTime;
	/**
	 * Controls whether a countdown starts after each finished call in list mode. An Error status
	 * from the call timer turns it off for the rest of this screen's life.
	 */
	private boolean callAuto;
	private int spinValue;
	private Timer timerCall;
	TimerTask timerCallTask;
	private Timer timerAutoCall;
	TimerTask timerAutoCallTask;
	private Timer timerGetCallLog;
	TimerTask timerGetCallLogTask;
	private long startTime;
	private boolean isProxy;
	private boolean autoClose;
	private int callWay;
	/**
	 * Records whether the overlay permission was granted at the first call. onStop only opens the
	 * floating window when this is true.
	 */
	private boolean grantShow;
	private SharedPreferences preferences;
	private List<Map<String, Object>> tagsItems = new ArrayList<>();
	/**
	 * When true, the add button picks an intent tag instead of opening a summary screen, and tag
	 * options are loaded after each id reply.
	 */
	private boolean onlyTags;
	private PersonInfoDialog personInfoDialog;
	private PersonInfoDialog personInfoDialogNext;
	private TaskGuideDialog taskGuideDialog;
	private LoadingDialog progressDialog;
	/**
	 * Receives server replies on the main thread from worker threads. Each reply is a JSON string
	 * under "result". Only code 10000 counts as success, and any other code shows the server's
	 * message.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// This reply supplies taskId, phoneType and callId for the current number. They must
			// be stored before getPhoneNext runs, because the verify, dial and result-upload
			// requests read them.
			if (msg.what == 602) {
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					taskId = (Integer) result.getResult().get("taskId");
					phoneType = (Integer) result.getResult().get("phoneType");
					callId = (Integer) result.getResult().get("callId");
					// Rebuilt here because the guide built in onCreate was created while taskId
					// was still 0.
					if (fromTask) {
						taskGuideDialog = new TaskGuideDialog(AXBCallActivity.this, taskId);
						taskGuideDialog.build();
					}
					getPhoneNext();
					if (onlyTags) {
						new Thread() {
							public void run() {
								Map<String, Object> params = new HashMap<>();
								params.put("taskId", taskId);
								Api.getInstance().handleListTagOptions(params, handler, AXBCallActivity.this);
							}
						}.start();
					}
				} else
					Toasty.error(AXBCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 238) {
				// The verdict reply: forbid 1 to 6 opens an explaining dialog, and any other value
				// dials at once. spin defaults to 4 and is passed to setDelay on the risk dialogs.
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					Map<String, Object> data = result.getResult();
					int spin = getSharedPreferences("SysConfig", 0).getInt("RiskForbiddenSpin", 4);
					int forbid = (Integer) data.get("forbid");
					final String mobile = "“" + phoneNumber + "”";
					if (forbid == 1 || forbid == 2 || forbid == 3 || forbid == 4 || forbid == 5 || forbid == 6) {
						// A carrier-flagged sensitive number. With getRiskForbidden on, the user
						// can only close, and the attempt is recorded with status "4". With it
						// off, the user may cancel (status "4") or continue to startToDial.
						if (forbid == 1) {
							MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(AXBCallActivity.this);
							if (UserData.getRiskForbidden(AXBCallActivity.this)) {
								builder.setMessage(mobile + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，拨打此号的投诉风险较大！");
								builder.setDelay(spin);
								builder.setCancelAble(false);
								builder.setPositiveButton("关闭", (dialog, which) -> setCallStatus("4"));
							} else {
								builder.setMessage(mobile + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，是否继续外呼？");
								builder.setCancelAble(false);
								builder.setPositiveButton("取消拨打", (dialog, which) -> setCallStatus("4"));
								builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										startToDial();
									}
								});
							}
							// Skips the dialog if the activity is already finishing, since a
							// window cannot be shown for an activity that is going away.
							if (!isFinishing())
								builder.create().show();
						} else if (forbid == 2) {
							// The number has been called many times today. Cancelling records
							// status "4", the same risk state as forbid 1. Continuing dials.
							String text = mobile + "今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？";
							MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
							builder.setMessage(text);
							builder.setCancelAble(false);
							builder.setPositiveButton("取消拨打", (dialog, which) -> setCallStatus("4"));
							builder.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startToDial();
								}
							});
							if (!isFinishing())
								builder.create().show();
						} else if (forbid == 3) {
							// A number on the user's own blacklist. The only button records status
							// "5", which setCallStatus shows as the blacklist state.
							String text = mobile + "是您设置的黑名单号码，已自动取消拨打！";
							MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(AXBCallActivity.this);
							builder.setMessage(text);
							builder.setDelay(spin);
							builder.setCancelAble(false);
							builder.setPositiveButton("关闭", (dialog, which) -> setCallStatus("5"));
							if (!isFinishing())
								builder.create().show();
						} else if (forbid == 6) {
							// Same handling as forbid 3, but for a number on the system blacklist.
							String text = mobile + "是系统黑名单号码，已自动取消拨打！";
							MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(AXBCallActivity.this);
							builder.setMessage(text);
							builder.setDelay(spin);
							builder.setCancelAble(false);
							builder.setPositiveButton("关闭", (dialog, which) -> setCallStatus("5"));
							if (!isFinishing())
								builder.create().show();
						} else if (forbid == 4) {
							// The number is not a valid mobile number for AXB. Status "7" is
							// uploaded, but setCallStatus only hangs up, with no risk or blacklist
							// label.
							String text = mobile + "不是有效的手机号码，无法使用AXB模式外呼！";
							MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
							builder.setMessage(text);
							builder.setCancelAble(false);
							builder.setPositiveButton("关闭", (dialog, which) -> setCallStatus("7"));
							if (!isFinishing())
								builder.create().show();
						} else if (forbid == 5) {
							// The number already has a connected call today. In proxy mode
							// cancelling records status "7". Otherwise nothing is uploaded, Status
							// is cleared, and the screen shows the skip state with redial offered.
							String text = mobile + "今天已有接通记录，是否继续？";
							MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
							builder.setMessage(text);
							builder.setCancelAble(false);
							builder.setPositiveButton("取消拨打", (dialog, which) -> {
								if (isProxy)
									setCallStatus("7");
								else {
									CallUtil.setValue(AXBCallActivity.this, "Status", "");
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
							if (!isFinishing())
								builder.create().show();
						}
					} else {
						startToDial();
					}
				} else
					Toasty.error(AXBCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 113) {
				// Location and operator for the preview of the next number. If either field is
				// missing, toString throws and the label is left empty.
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					Map<String, Object> temp = result.getResult();
					try {
						tvNextBelong.setText(temp.get("phoneLocation").toString() + " " + temp.get("phoneOperator").toString());
					} catch (NullPointerException e) {
						tvNextBelong.setText("");
					}
				} else
					Toasty.error(AXBCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 606) {
				// The tag options list. It replaces tagsItems for the tag picker.
				ListResultBean result = JSONObject.parseObject(b.getString("result"), ListResultBean.class);
				if (result.getCode() == 10000) {
					setTagsData(result.getResult());
				} else
					Toasty.error(AXBCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 603) {
				// On success, telX is the number that is actually dialed. On failure, Status is
				// cleared and an abort is posted, so the screen shows "not connected" before the
				// error dialog appears.
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					callAXBPhone((String) result.getResult().get("telX"));
				} else {
					CallUtil.setValue(AXBCallActivity.this, "Status", "");
					handleCallEnd.sendEmptyMessage(1);
					axbFail(result.getMessage());
				}
			} else if (msg.what == 626) {
				// Clearing both tag views leaves tvTagsId empty. The watcher ignores an empty
				// text, so this does not trigger a second upload.
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					tvTags.setText("");
					tvTagsId.setText("");
					Toasty.success(AXBCallActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
				} else
					Toasty.error(AXBCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 999) {
				// Connection failure and timeout share the same handling: show a toast and dismiss
				// any progress dialog.
				Toasty.error(AXBCallActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
				try {
					if (progressDialog != null)
						progressDialog.dismiss();
				} catch (Exception ignored) {
				}
			} else if (msg.what == 998) {
				Toasty.error(AXBCallActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
				try {
					if (progressDialog != null)
						progressDialog.dismiss();
				} catch (Exception ignored) {
				}
			}
		}
	};
	/**
	 * Writes the countdown seconds from arg1 into the dial-next label. It runs on the main thread
	 * because the timer thread must not touch views.
	 */
	Handler handleAutoShow = new Handler() {
		public void handleMessage(Message msg) {
			String text = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), msg.arg1);
			tvDialNext.setText(text);
		}
	};
	/**
	 * Posted once when the countdown reaches zero. It advances to the next entry.
	 */
	Handler handleAutoCall = new Handler() {
		public void handleMessage(Message msg) {
			dialNext();
		}
	};
	/**
	 * Posted every 500 ms by the call timer. Elapsed milliseconds since startTime are cut to whole
	 * seconds, so 65400 ms shows as 01:05.
	 */
	Handler handleCallShow = new Handler() {
		public void handleMessage(Message msg) {
			long nowTime = System.currentTimeMillis();
			long timeValue = nowTime - startTime;
			int secondValue = (int) timeValue / 1000;
			tvTime.setText("耗时 " + getTimeText(secondValue));
		}
	};
	/**
	 * msg.what 0 is a normal end reported by the call timer, and 1 is an abort or error. An abort
	 * or a Duration of "0" counts as not connected (status 3), and anything else counts as
	 * connected (status 2).
	 */
	Handler handleCallEnd = new Handler() {
		public void handleMessage(Message msg) {
			destroyCallTimer();
			setHangUp();
			// Duration is read from the shared CallUtil store. It is only consulted for a normal
			// end.
			String time = CallUtil.getValue(AXBCallActivity.this, "Duration");
			int status = 3;
			if (msg.what == 1 || time.equals("0")) {
				tvTime.setText("通话 00:00");
				setStatusUnConnected();
			} else {
				status = 2;
				tvTime.setText("通话 " + getTimeText(Common.parseInt(time)));
				setStatusConnected();
			}
			// Only a normal end can close the screen automatically. With AutoClose or IsProxy, the
			// caller gets result code 305 with the status (2 or 3) and the phoneId.
			if (msg.what == 0 && (autoClose || isProxy)) {
				Bundle b = new Bundle();
				b.putInt("ResultCallStatus", status);
				b.putInt("ResultCallId", phoneId);
				Intent resultIntent = new Intent();
				resultIntent.putExtras(b);
				setResult(305, resultIntent);
				finish();
			}
		}
	};
	/**
	 * Opens SimCallSyncActivity when the call-log watcher sees a log entry newer than the stored
	 * call date.
	 */
	Handler handleCallSync = new Handler() {
		public void handleMessage(Message msg) {
			Intent i = new Intent(AXBCallActivity.this, SimCallSyncActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	};

	/**
	 * Reads the extras, rejects empty input, loads the call settings and binds the views. Dialing
	 * waits for onResume.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_axb_call);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isStart = true;
		isInitUI = true;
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
		isShowFloat = false;
		if (cName == null)
			cName = "";
		// In list mode the current entry comes from the three parallel lists at indexValue. The
		// index must be in range for all of them.
		if (recordMode.equals(MODE_LIST)) {
			if (phoneIdList == null || phoneIdList.size() == 0) {
				isStart = false;
				noDataExit();
				return;
			}
			phoneId = phoneIdList.get(indexValue);
			phoneNumber = phoneNumberList.get(indexValue);
			cName = nameList.get(indexValue);
		} else if (recordMode.equals(MODE_SINGLE)) {
			// In single mode a phoneId of 0 means no usable data, so the screen only shows the
			// exit dialog.
			if (phoneId == 0) {
				isStart = false;
				noDataExit();
				return;
			}
		}
		preferences = getSharedPreferences("CallConfig", MODE_PRIVATE);
		// Defaults: auto-dial on and a 10-second base countdown. remainTime is recalculated when a
		// countdown actually starts.
		callAuto = preferences.getBoolean("callAuto", true);
		spinValue = preferences.getInt("spinValue", 10);
		remainTime = spinValue;
		onlyTags = preferences.getBoolean("OnlyTags", false);
		simDual = preferences.getString("simDual", "0");
		initView();
		initEvent();
		setIndex();
		this.personInfoDialog = new PersonInfoDialog(this, false);
		// taskId is still 0 at this point. The id reply rebuilds the guide with the real task.
		if (fromTask) {
			taskGuideDialog = new TaskGuideDialog(this, taskId);
			taskGuideDialog.build();
		}
		// Prepares the preview only when a following entry exists. With 5 entries, index 3
		// previews index 4, and index 4 previews nothing.
		if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
			if (indexValue <= phoneIdList.size() - 2) {
				phoneIdNext = phoneIdList.get(indexValue + 1);
				phoneNumberNext = phoneNumberList.get(indexValue + 1);
				cNameNext = nameList.get(indexValue + 1);
				this.personInfoDialogNext = new PersonInfoDialog(this, false);
			}
		}
	}

	/**
	 * Lists only the missing permissions in the prompt. Recording and storage are asked for only
	 * when sound status is on and force sound is off, the same rule getCallPermission and onResume
	 * use.
	 */
	private void checkCallPermission() {
		StringBuilder builder = new StringBuilder("AXB打电话需要：");
		boolean callPhone = XXPermissions.isGranted(this, Permission.CALL_PHONE);
		boolean phoneState = XXPermissions.isGranted(this, Permission.READ_PHONE_STATE);
		boolean callLog = XXPermissions.isGranted(this, Permission.READ_CALL_LOG);
		if (!callPhone)
			builder.append("拨打电话权限 ");
		if (!phoneState)
			builder.append("手机状态权限 ");
		if (!callLog)
			builder.append("通话记录权限 ");
		if (UserData.getSoundStatus(AXBCallActivity.this)) {
			if (!UserData.getForceSound(AXBCallActivity.this)) {
				boolean record = XXPermissions.isGranted(this, Permission.RECORD_AUDIO);
				boolean storage = XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE);
				if (!record)
					builder.append("通话录音权限 ");
				if (!storage)
					builder.append("存储访问权限 ");
			}
		}
		builder.append("，请同意授权！");
		MessageDialog.Builder build = new MessageDialog.Builder(AXBCallActivity.this);
		build.setMessage(builder.toString());
		build.setCancelAble(false);
		build.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getCallPermission();
			}
		});
		build.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		build.create().show();
	}

	/**
	 * Requests the same permission set the check used. Only a full grant continues to
	 * permissionCall. A denial stores "Never" or "False" under "Call" and ends the screen with a
	 * message naming what was refused.
	 */
	private void getCallPermission() {
		if (UserData.getSoundStatus(AXBCallActivity.this)) {
			if (!UserData.getForceSound(AXBCallActivity.this)) {
				XXPermissions.with(AXBCallActivity.this)
						.permission(Permission.CALL_PHONE)
						.permission(Permission.READ_PHONE_STATE)
						.permission(Permission.READ_CALL_LOG)
						.permission(Permission.RECORD_AUDIO)
						.permission(Permission.MANAGE_EXTERNAL_STORAGE)
						.request(new OnPermissionCallback() {
							public void onGranted(List<String> permissions, boolean allGranted) {
								if (allGranted)
									permissionCall();
							}

							public void onDenied(List<String> permissions, boolean doNotAskAgain) {
								if (doNotAskAgain)
									PermissionCheck.setValue(AXBCallActivity.this, "Call", "Never");
								else
									PermissionCheck.setValue(AXBCallActivity.this, "Call", "False");
								StringBuilder builder = new StringBuilder("您未同意：");
								if (permissions.contains(Permission.CALL_PHONE))
									builder.append("拨打电话权限 ");
								if (permissions.contains(Permission.READ_PHONE_STATE))
									builder.append("手机状态权限 ");
								if (permissions.contains(Permission.READ_CALL_LOG))
									builder.append("通话记录权限 ");
								if (permissions.contains(Permission.RECORD_AUDIO))
									builder.append("通话录音权限 ");
								if (permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE))
									builder.append("存储访问权限 ");
								builder.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
								noPermissionExit(builder.toString());
							}
						});
			} else {
				XXPermissions.with(AXBCallActivity.this)
						.permission(Permission.CALL_PHONE)
						.permission(Permission.READ_PHONE_STATE)
						.permission(Permission.READ_CALL_LOG)
						.request(new OnPermissionCallback() {
							public void onGranted(List<String> permissions, boolean allGranted) {
								if (allGranted)
									permissionCall();
							}

							public void onDenied(List<String> permissions, boolean doNotAskAgain) {
								if (doNotAskAgain)
									PermissionCheck.setValue(AXBCallActivity.this, "Call", "Never");
								else
									PermissionCheck.setValue(AXBCallActivity.this, "Call", "False");
								StringBuilder builder = new StringBuilder("您未同意：");
								if (permissions.contains(Permission.CALL_PHONE))
									builder.append("拨打电话权限 ");
								if (permissions.contains(Permission.READ_PHONE_STATE))
									builder.append("手机状态权限 ");
								if (permissions.contains(Permission.READ_CALL_LOG))
									builder.append("通话记录权限 ");
								builder.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
								noPermissionExit(builder.toString());
							}
						});
			}
		} else {
			XXPermissions.with(AXBCallActivity.this)
					.permission(Permission.CALL_PHONE)
					.permission(Permission.READ_PHONE_STATE)
					.permission(Permission.READ_CALL_LOG)
					.request(new OnPermissionCallback() {
						public void onGranted(List<String> permissions, boolean allGranted) {
							if (allGranted)
								permissionCall();
						}

						public void onDenied(List<String> permissions, boolean doNotAskAgain) {
							if (doNotAskAgain)
								PermissionCheck.setValue(AXBCallActivity.this, "Call", "Never");
							else
								PermissionCheck.setValue(AXBCallActivity.this, "Call", "False");
							StringBuilder builder = new StringBuilder("您未同意：");
							if (permissions.contains(Permission.CALL_PHONE))
								builder.append("拨打电话权限 ");
							if (permissions.contains(Permission.READ_PHONE_STATE))
								builder.append("手机状态权限 ");
							if (permissions.contains(Permission.READ_CALL_LOG))
								builder.append("通话记录权限 ");
							builder.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
							noPermissionExit(builder.toString());
						}
					});
		}
	}

	/**
	 * Non-cancelable dialog whose only button finishes the activity.
	 */
	private void noPermissionExit(String text) {
		MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
		builder.setMessage(text);
		builder.setCancelAble(false);
		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Records whether the overlay permission is held, for onStop's floating window, then starts
	 * the first call.
	 */
	private void permissionCall() {
		if (XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW))
			grantShow = true;
		else
			grantShow = false;
		firstCall();
	}

	/**
	 * Re-keys each server tag into the ListItemImage, ListItemTitle and ListItemId form handed to
	 * Control.DataChoice. The list is cleared first so repeated replies do not pile up.
	 */
	private void setTagsData(List<Map<String, Object>> list) {
		tagsItems.clear();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> tagsItem = new HashMap<>();
			tagsItem.put("ListItemImage", list.get(i).get("tagColor"));
			tagsItem.put("ListItemTitle", list.get(i).get("tagName"));
			tagsItem.put("ListItemId", list.get(i).get("tagId"));
			tagsItems.add(tagsItem);
		}
	}

	/**
	 * Shown when onCreate rejects the input. Its button finishes the screen.
	 */
	private void noDataExit() {
		MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
		builder.setMessage("传入数据异常！");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	protected void onResume() {
		super.onResume();
		// On the first resume only, the screen dials when every needed permission is already held,
		// and otherwise prompts for them.
		if (isStart) {
			isStart = false;
			if (UserData.getSoundStatus(AXBCallActivity.this)) {
				if (!UserData.getForceSound(AXBCallActivity.this)) {
					boolean allGranted = XXPermissions.isGranted(this, Permission.CALL_PHONE) &&
							XXPermissions.isGranted(this, Permission.READ_PHONE_STATE) &&
							XXPermissions.isGranted(this, Permission.READ_CALL_LOG) &&
							XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE) &&
							XXPermissions.isGranted(this, Permission.RECORD_AUDIO);
					if (allGranted)
						permissionCall();
					else
						checkCallPermission();
				} else {
					boolean allGranted = XXPermissions.isGranted(this, Permission.CALL_PHONE) &&
							XXPermissions.isGranted(this, Permission.READ_PHONE_STATE) &&
							XXPermissions.isGranted(this, Permission.READ_CALL_LOG);
					if (allGranted)
						permissionCall();
					else
						checkCallPermission();
				}
			} else {
				boolean allGranted = XXPermissions.isGranted(this, Permission.CALL_PHONE) &&
						XXPermissions.isGranted(this, Permission.READ_PHONE_STATE) &&
						XXPermissions.isGranted(this, Permission.READ_CALL_LOG);
				if (allGranted)
					permissionCall();
				else
					checkCallPermission();
			}
		}
		// After the first stop, returning while tvAdd is hidden (checking, dialing or in a call)
		// restarts the call-log watcher that onStop had stopped.
		if (!isInitUI) {
			if (tvAdd.getVisibility() == View.GONE) {
				try {
					if (timerGetCallLog == null) {
						destroyGetCallLogTimer();
						startGetCallLogTimer();
					}
				} catch (Exception ignored) {
				}
			}
		}
		// Returning to the screen removes the floating window by unbinding its service.
		if (isConnected) {
			unbindService(mCallServiceConnection);
			isConnected = false;
		}
		// When the shared FloatBack flag is set, it is cleared and the person panel for the
		// current number is reopened. Clearing it first means the panel reopens only once.
		try {
			if (CallUtil.getBooleanValue(AXBCallActivity.this, "FloatBack")) {
				CallUtil.setBooleanValue(AXBCallActivity.this, "FloatBack", false);
				personInfoDialog.dismiss();
				personInfoDialog = new PersonInfoDialog(AXBCallActivity.this, false);
				personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
				personInfoDialog.popOutShadow(tvMessagePhone, true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A call can only go out once an AXB caller phone is stored in UserData. Without one, the user
	 * is sent to the settings screen or the screen closes.
	 */
	private void firstCall() {
		if (UserData.getAXBPhone(AXBCallActivity.this).isEmpty()) {
			noPhoneChecked();
		} else {
			getPhone();
		}
	}

	/**
	 * Binding with BIND_AUTO_CREATE starts the floating window service if needed.
	 */
	private void openFloatWindow() {
		Intent bindIntent = new Intent(this, FloatAXBCallWindowService.class);
		isConnected = bindService(bindIntent, mCallServiceConnection, Context.BIND_AUTO_CREATE);
	}

	ServiceConnection mCallServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keeps the binder. The voice-state callback is left without a body.
			AXBCallActivity.this.mBinder = (FloatAXBCallWindowService.MyBinder) service;
			AXBCallActivity.this.mBinder.getService().setCallback(new FloatAXBCallWindowService.CallBack() {
				public void onChangedVoiceState(boolean openVoice) {
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	/**
	 * Sends the current phoneId, call type, callWay and taskClass from a worker thread. The reply
	 * reaches handler, which stores the ids and continues with getPhoneNext.
	 */
	private void getPhone() {
		new Thread() {
			public void run() {
				JSONObject params = new JSONObject();
				params.put("phoneId", phoneId);
				params.put("callType", UserData.getCallType(AXBCallActivity.this));
				params.put("callWay", callWay);
				params.put("taskClass", taskClass);
				Api.getInstance().handleDialingRuntime(params.toJSONString(), handler, AXBCallActivity.this);
			}
		}.start();
	}

	/**
	 * Runs on the main thread after the id reply. It fills the current and next number views, then
	 * asks the server to verify the current number; the returned forbid value decides whether to
	 * dial.
	 */
	private void getPhoneNext() {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception ignored) {
		}
		try {
			if (tvMessagePhone == null)
				initView();
			if (phoneNumberNext != null) {
				tvNextPhone.setText(phoneNumberNext);
				tvNextName.setText(cNameNext);
				new Thread() {
					public void run() {
						// Only an unmasked 11-digit number is looked up, and only its first seven
						// digits are sent.
						if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
							Map<String, Object> params = new HashMap<>();
							params.put("phoneNumber", phoneNumberNext.substring(0, 7));
							Api.getInstance().handlePhoneOperator(params, handler, AXBCallActivity.this);
						}
					}
				}.start();
			}
			// Whitespace is removed before display and verification, so the same cleaned number is
			// stored in CallUtil later.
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
					JSONObject params1 = new JSONObject();
					params1.put("phoneType", phoneType);
					params1.put("callType", UserData.getCallType(AXBCallActivity.this));
					params1.put("phoneNumber", phoneNumber);
					Api.getInstance().handlePhoneVerify(params1.toJSONString(), handler, AXBCallActivity.this);
				}
			}.start();
			setChecking();
		} catch (Exception e) {
			Toasty.warning(AXBCallActivity.this, "数据加载出现问题，请重新拨打！", Toast.LENGTH_LONG, true).show();
			finish();
		}
	}

	/**
	 * Dials only when Common.checkOverLimit returns true. Otherwise the screen stays in the
	 * checking state.
	 */
	private void startToDial() {
		if (Common.checkOverLimit(AXBCallActivity.this)) {
			setDialing();
			callPhone();
		}
	}

	/**
	 * Offers to open CallConfigActivity. Either button finishes this screen.
	 */
	private void noPhoneChecked() {
		MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
		builder.setMessage("用于AXB外呼的手机号还没有设置\n请先完成设置！");
		builder.setCancelAble(false);
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(AXBCallActivity.this, CallConfigActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Shows the server's failure message. Closing it leaves the screen in the not-connected state
	 * posted just before.
	 */
	private void axbFail(String msg) {
		MessageDialog.Builder builder = new MessageDialog.Builder(AXBCallActivity.this);
		builder.setMessage(msg);
		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Needs recordMode, and in list mode phoneIdList, to be set first. getPhoneNext calls it again
	 * if the views are not bound yet.
	 */
	private void initView() {
		this.tvMessageStatus = findViewById(R.id.tvMessageStatus);
		this.tvMessagePhone = findViewById(R.id.tvMessagePhone);
		this.tvMessagePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.tvMessagePhone.getPaint().setAntiAlias(true);
		this.tvMessageName = findViewById(R.id.tvMessageName);
		this.tvMessageTip = findViewById(R.id.tvMessageTip);
		this.tvCallStatus = findViewById(R.id.tvCallStatus);
		this.tvTime = findViewById(R.id.tvTime);
		this.tvListIndex = findViewById(R.id.tvListIndex);
		this.ivClose = findViewById(R.id.ivClose);
		this.tvReDial = findViewById(R.id.tvReDial);
		this.tvDialNext = findViewById(R.id.tvDialNext);
		this.tvAdd = findViewById(R.id.tvAdd);
		if (onlyTags)
			this.tvAdd.setText("标记客户");
		else
			this.tvAdd.setText("记录小结");
		this.tvTags = findViewById(R.id.tvTags);
		this.tvTagsId = findViewById(R.id.tvTagsId);
		this.tvTip = findViewById(R.id.tvTip);
		this.clNext = findViewById(R.id.clNext);
		this.tvGoNext = findViewById(R.id.tvGoNext);
		this.tvNextName = findViewById(R.id.tvNextName);
		this.tvNextPhone = findViewById(R.id.tvNextPhone);
		this.tvNextPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.tvNextPhone.getPaint().setAntiAlias(true);
		this.tvNextBelong = findViewById(R.id.tvNextBelong);
		this.clNext.setVisibility(View.GONE);
		if (recordMode.equals(MODE_SINGLE))
			this.tvListIndex.setVisibility(View.GONE);
		if (this.recordMode.equals(MODE_LIST)) {
			if (this.phoneIdList.size() == 1)
				this.tvListIndex.setVisibility(View.GONE);
		}
		if (fromTask)
			findViewById(R.id.fabGuide).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.fabGuide).setVisibility(View.GONE);
	}

	private void initEvent() {
		// Each click handler is gated by isNotFastDoubleClick, so a quick second tap is ignored.
		// The person panel is rebuilt each time so it shows the current phoneId and taskId.
		this.tvMessagePhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) {
					personInfoDialog.dismiss();
					personInfoDialog = new PersonInfoDialog(AXBCallActivity.this, false);
					personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
					personInfoDialog.popOutShadow(tvMessagePhone, true);
				}
			}
		});
		this.tvNextPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) {
					personInfoDialogNext.dismiss();
					personInfoDialogNext = new PersonInfoDialog(AXBCallActivity.this, false);
					personInfoDialogNext.build(phoneIdNext, phoneNumberNext, taskClass, taskId);
					personInfoDialogNext.popOutShadow(tvNextPhone, true);
				}
			}
		});
		findViewById(R.id.fabGuide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick())
					taskGuideDialog.popOutShadow(tvMessagePhone);
			}
		});
		this.ivClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick())
					quitConfirm();
			}
		});
		// Redial stops any running countdown first, so auto-dial cannot fire in the middle of the
		// new attempt, then restarts the chain for the same phoneId.
		this.tvReDial.setOnClickListener(new View.OnClickListener() {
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
		// While the countdown timer exists, a click stops the countdown and restores the normal
		// label. A second click is then needed to actually dial the next entry.
		this.tvDialNext.setOnClickListener(new View.OnClickListener() {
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
		// Moves the preview one entry forward without dialing. indexValue advances as well, so the
		// next dialNext skips the entry in between. With 5 entries, index 3 becomes 4, and with no
		// successor the button hides.
		this.tvGoNext.setOnClickListener(new View.OnClickListener() {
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
									Map<String, Object> params = new HashMap<>();
									params.put("phoneNumber", phoneNumberNext.substring(0, 7));
									Api.getInstance().handlePhoneOperator(params, handler, AXBCallActivity.this);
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
						Toasty.info(AXBCallActivity.this, "已经最后一通！", Toast.LENGTH_LONG, true).show();
					}
				}
			}
		});
		// From CRM it opens a new customer log (request 406). In tag mode it opens the tag picker.
		// Otherwise it opens QuickAddActivity. Both screen-opening paths stop the countdown first.
		this.tvAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) {
					if (fromCRM) {
						if (callAuto && timerAutoCall != null) {
							destroyAutoCallTimer();
							tvDialNext.setText(R.string.call_dial_next);
							tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
						}
						Intent it = new Intent(AXBCallActivity.this, CustomerLogEditActivity.class);
						it.putExtra("LogMode", "NewLog");
						it.putExtra("CustomerId", phoneId);
						it.putExtra("FromCall", true);
						startActivityForResult(it, 406);

					} else if (onlyTags) {
						Control.DataChoice(AXBCallActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：");
					} else {
						if (callAuto && timerAutoCall != null) {
							destroyAutoCallTimer();
							tvDialNext.setText(R.string.call_dial_next);
							tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
						}
						Intent i = new Intent(AXBCallActivity.this, QuickAddActivity.class);
						i.putExtra("TaskId", taskId);
						i.putExtra("TaskClass", taskClass);
						i.putExtra("PhoneId", phoneId);
						i.putExtra("PhoneNumber", phoneNumber);
						startActivity(i);
					}
				}
			}
		});
		this.tvTagsId.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty tag id triggers an upload on a worker thread. "0" is sent as tagId
				// 0.
				if (tvTagsId.getText().toString().length() > 0) {
					new Thread(() -> {
						JSONObject params = new JSONObject();
						params.put("phoneId", phoneId);
						params.put("taskId", taskId);
						params.put("taskClass", taskClass);
						if (tvTagsId.getText().toString().equals("0") || tvTagsId.getText().toString().isEmpty())
							params.put("tagId", 0);
						else
							params.put("tagId", Integer.parseInt(tvTagsId.getText().toString()));
						if (!tvTagsId.getText().toString().equals(""))
							Api.getInstance().handleUpdateTaskPhoneTag(params.toJSONString(), handler, AXBCallActivity.this);
					}).start();
				}
			}
		});
	}

	/**
	 * While tvAdd is hidden (checking, dialing or calling), close acts as an abort: Status is
	 * cleared and handleCallEnd marks the call as not connected. Otherwise the screen finishes.
	 */
	private void quitConfirm() {
		if (tvAdd.getVisibility() == View.GONE) {
			CallUtil.setValue(AXBCallActivity.this, "Status", "");
			handleCallEnd.sendEmptyMessage(1);
		} else
			finish();
	}

	/**
	 * Settles an attempt that was never dialed. The call-log watcher stops. For any status but
	 * "0", today's count is updated and a zero-length result is uploaded with callStatus one above
	 * status, so "4" uploads 5.
	 */
	private void setCallStatus(String status) {
		destroyGetCallLogTimer();
		new Thread(() -> {
			if (!status.equals("0")) {
				CallUtil.updateCallToday(AXBCallActivity.this);
				JSONObject params = new JSONObject();
				params.put("taskId", taskId);
				params.put("phoneId", phoneId);
				params.put("callId", callId);
				params.put("callStatus", Integer.parseInt(status) + 1);
				params.put("callLen", 0);
				params.put("callTime", Common.getSysNowTime());
				params.put("callType", UserData.getCallType(AXBCallActivity.this));
				params.put("cardSequence", 0);
				params.put("filepath", "");
				Api.getInstance().handleUploadDialResult(params.toJSONString(), handler, AXBCallActivity.this);
			}
			// Back on the main thread, "4" shows the risk label and "5" the blacklist label. Other
			// values only hang up.
			runOnUiThread(() -> {
				setHangUp();
				if (status.equals("4")) {
					tvTime.setText("通话时间 00:00");
					setStatusRisk();
				} else if (status.equals("5")) {
					tvTime.setText("通话时间 00:00");
					setStatusBlack();
				}
			});
		}).start();
	}

	/**
	 * Moves to the next entry and restarts the chain with getPhone. At the last entry it only
	 * shows a toast. With 5 entries, index 3 moves to 4 and keeps the old preview values, because
	 * index 4 has no successor.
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
			getPhone();
		} else {
			Toasty.info(AXBCallActivity.this, "已是最后一通电话！", Toast.LENGTH_SHORT, true).show();
		}
	}

	/**
	 * Only list mode shows a one-based position, for example "1/3".
	 */
	private void setIndex() {
		if (recordMode.equals(AXBCallActivity.MODE_LIST))
			this.tvListIndex.setText((this.indexValue + 1) + "/" + this.phoneIdList.size());
	}

	/**
	 * Switches the screen to the finished layout. In list mode with more than one entry, the last
	 * entry hides the next-call controls. Any earlier entry shows them, and when callAuto is on a
	 * fresh countdown starts and the button turns red.
	 */
	private void setHangUp() {
		this.tvTip.setVisibility(View.GONE);
		this.tvAdd.setVisibility(View.VISIBLE);
		this.tvTime.setVisibility(View.VISIBLE);
		this.tvCallStatus.setVisibility(View.VISIBLE);
		if (recordMode.equals(AXBCallActivity.MODE_LIST)) {
			if (phoneIdList.size() > 1) {
				if (indexValue + 1 == phoneIdList.size()) {
					this.tvDialNext.setVisibility(View.GONE);
					this.clNext.setVisibility(View.GONE);
				} else {
					if (callAuto) {
						destroyAutoCallTimer();
						startAutoCallTimer();
						tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
					}
					this.tvDialNext.setVisibility(View.VISIBLE);
					this.clNext.setVisibility(View.VISIBLE);
				}
			}
		}
		// These two label texts are the finished-state counterpart of what setChecking and
		// setDialing write.
		this.tvMessageStatus.setText("与");
		this.tvMessageTip.setText("通话结束");
		isShowFloat = false;
	}

	/**
	 * The status label drawing is delegated to Common. The not-connected, new and skip variants
	 * also offer redial.
	 */
	private void setStatusConnected() {
		Common.setStatusConnected(AXBCallActivity.this, tvCallStatus, 1, 0);
	}

	private void setStatusUnConnected() {
		Common.setStatusUnConnected(AXBCallActivity.this, tvCallStatus, 1, 0);
		this.tvReDial.setVisibility(View.VISIBLE);
	}

	private void setStatusNew() {
		Common.setStatusNew(AXBCallActivity.this, tvCallStatus);
		this.tvReDial.setVisibility(View.VISIBLE);
	}

	/**
	 * Risk and blacklist outcomes show the add button so the number can still be tagged or
	 * summarised.
	 */
	private void setStatusRisk() {
		Common.setStatusRisk(AXBCallActivity.this, tvCallStatus);
		this.tvAdd.setVisibility(View.VISIBLE);
	}

	private void setStatusBlack() {
		Common.setStatusBlackForCall(AXBCallActivity.this, tvCallStatus);
		this.tvAdd.setVisibility(View.VISIBLE);
	}

	/**
	 * Both setChecking and setDialing hide the result controls and stop any countdown, so
	 * auto-dial cannot fire while a number is being checked or dialed.
	 */
	private void setChecking() {
		this.tvTip.setVisibility(View.VISIBLE);
		this.tvTip.setText("正在获取AXB中间号，稍候...");
		this.tvCallStatus.setVisibility(View.GONE);
		this.tvReDial.setVisibility(View.GONE);
		this.tvDialNext.setVisibility(View.GONE);
		this.clNext.setVisibility(View.GONE);
		this.tvAdd.setVisibility(View.GONE);
		this.tvTime.setVisibility(View.GONE);
		this.tvMessageStatus.setText("正在检测号码");
		this.tvMessageTip.setText("...");
		destroyAutoCallTimer();
	}

	private void setDialing() {
		this.tvTip.setVisibility(View.VISIBLE);
		this.tvCallStatus.setVisibility(View.GONE);
		this.tvReDial.setVisibility(View.GONE);
		this.tvDialNext.setVisibility(View.GONE);
		this.clNext.setVisibility(View.GONE);
		this.tvAdd.setVisibility(View.GONE);
		this.tvTime.setVisibility(View.GONE);
		this.tvMessageStatus.setText("正在拨打");
		this.tvMessageTip.setText("...");
		destroyAutoCallTimer();
	}

	private void setStatusSkip() {
		Common.setStatusSkip(AXBCallActivity.this, tvCallStatus);
		this.tvReDial.setVisibility(View.VISIBLE);
	}

	/**
	 * Polls every 500 ms starting immediately. Call destroyCallTimer before restarting, because a
	 * TimerTask that was already scheduled or cancelled cannot be scheduled again.
	 */
	private void startCallTimer() {
		if (timerCall == null)
			initCallTimer();
		timerCall.schedule(timerCallTask, 0, 500);
	}

	public void initCallTimer() {
		// Runs on the Timer thread and touches views only through handlers. Status is cleared
		// right after End or Error is seen, so the next poll does not report the end twice.
		timerCallTask = new TimerTask() {
			public void run() {
				handleCallShow.sendEmptyMessage(0);
				String status = CallUtil.getValue(AXBCallActivity.this, "Status");
				if (status.equals("End")) {
					destroyGetCallLogTimer();
					CallUtil.setValue(AXBCallActivity.this, "Status", "");
					handleCallEnd.sendEmptyMessage(0);
				}
				if (status.equals("Error")) {
					destroyGetCallLogTimer();
					callAuto = false;
					CallUtil.setValue(AXBCallActivity.this, "Status", "");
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
	 * Ticks every second starting immediately. Restart it through destroyAutoCallTimer for the
	 * same single-schedule reason as the call timer.
	 */
	private void startAutoCallTimer() {
		if (timerAutoCall == null)
			initAutoCallTimer();
		timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
	}

	public void initAutoCallTimer() {
		// The countdown start is spinValue plus Common.getRandom(6). Each tick shows remainTime,
		// then decrements it. With a start of 10, the label shows 10 down to 1, and dialNext is
		// posted on the tick that shows 1.
		remainTime = spinValue + Common.getRandom(6);
		timerAutoCallTask = new TimerTask() {
			public void run() {
				handleAutoShow.sendMessage(handleAutoShow.obtainMessage(0, remainTime, 0));
				remainTime--;
				// The task cancels itself but timerAutoCall stays non-null. The click handlers
				// therefore treat the countdown as present until destroyAutoCallTimer runs.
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

	/**
	 * First check after 500 ms, then once a second.
	 */
	private void startGetCallLogTimer() {
		if (timerGetCallLog == null)
			initGetCallLogTimer();
		timerGetCallLog.schedule(timerGetCallLogTask, 500, 1000);
	}

	public void initGetCallLogTimer() {
		timerGetCallLogTask = new TimerTask() {
			public void run() {
				// Only while Status is "Call": if the newest call-log entry has a date different
				// from the stored CallDate, the sync screen is opened.
				if (CallUtil.getValue(AXBCallActivity.this, "Status").equals("Call")) {
					Map<String, String> call = CallUtil.getRecentData(AXBCallActivity.this);
					if (call != null) {
						if (!call.get("date").equals(CallUtil.getValue(AXBCallActivity.this, "CallDate"))) {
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

	private void callPhone() {
		// Checks the phone permissions again before asking the server to dial. caller is the
		// user's AXB phone from UserData, and the reply carries telX.
		XXPermissions.with(Common.getActivityByContext(AXBCallActivity.this))
				.permission(Permission.CALL_PHONE)
				.permission(Permission.READ_PHONE_STATE)
				.permission(Permission.READ_CALL_LOG)
				.request(new OnPermissionCallback() {
					public void onGranted(List<String> permissions, boolean allGranted) {
						if (allGranted) {
							JSONObject params = new JSONObject();
							params.put("taskId", taskId);
							params.put("phoneId", phoneId);
							params.put("callId", callId);
							params.put("phoneNumber", phoneNumber);
							params.put("callType", UserData.getCallType(AXBCallActivity.this));
							params.put("phoneType", phoneType);
							params.put("taskClass", taskClass);
							params.put("caller", UserData.getAXBPhone(AXBCallActivity.this));
							Api.getInstance().handleDial(params.toJSONString(), handler, AXBCallActivity.this);
						} else {
							Toasty.warning(AXBCallActivity.this, "读取电话授权出错", Toast.LENGTH_SHORT, true).show();
						}
					}

					public void onDenied(List<String> permissions, boolean doNotAskAgain) {
						Toasty.warning(AXBCallActivity.this, "请给APP授予拨打电话和获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
					}
				});
	}

	/**
	 * Dials the middle number through ACTION_CALL. Before the dialer opens, the ids, name, cleaned
	 * number, type and a "Call" status are written to CallUtil, because the call timer and
	 * call-log watcher read them from there.
	 */
	private void callAXBPhone(String middleNumber) {
		try {
			XXPermissions.with(Common.getActivityByContext(AXBCallActivity.this))
					.permission(Permission.CALL_PHONE)
					.permission(Permission.READ_PHONE_STATE)
					.request(new OnPermissionCallback() {
						public void onGranted(List<String> permissions, boolean allGranted) {
							if (allGranted) {
								Intent intent = new Intent(Intent.ACTION_CALL);
								// The SIM choice is only applied above API 23. Lower levels always
								// use the default account.
								if (Build.VERSION.SDK_INT > 23) {
									TelecomManager manager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
									List<PhoneAccountHandle> list = manager.getCallCapablePhoneAccounts();
									if (simDual.equals("2")) {
										intent.setData(Uri.parse("tel:" + middleNumber));
										intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, list.get(0));//卡1
									} else if (simDual.equals("3")) {
										intent.setData(Uri.parse("tel:" + middleNumber));
										intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, list.get(1));//卡2
									} else {
										intent.setData(Uri.parse("tel:" + middleNumber));
									}
								} else {
									intent.setData(Uri.parse("tel:" + middleNumber));
								}
								isShowFloat = true;
								tvTip.setText("即将拨打中间号码 " + middleNumber + " ,请知晓！");
								startTime = System.currentTimeMillis();
								// Dashes are dropped from the stored number, in addition to the
								// whitespace removed in getPhoneNext.
								String num = phoneNumber.replace("-", "");
								CallUtil.setIntValue(AXBCallActivity.this, "TaskId", taskId);
								CallUtil.setIntValue(AXBCallActivity.this, "PhoneId", phoneId);
								CallUtil.setIntValue(AXBCallActivity.this, "CallId", callId);
								CallUtil.setValue(AXBCallActivity.this, "Name", cName);
								CallUtil.setValue(AXBCallActivity.this, "Number", num);
								CallUtil.setValue(AXBCallActivity.this, "Status", "Call");
								CallUtil.setValue(AXBCallActivity.this, "Type", "AXB");
								startActivity(intent);
								// The dialer starts first, then a fresh call timer begins polling
								// for the end of the call.
								destroyCallTimer();
								startCallTimer();
							} else {
								Toasty.warning(AXBCallActivity.this, "拨打电话授权出错", Toast.LENGTH_SHORT, true).show();
							}
						}

						// A permanent denial opens the app's permission settings. Otherwise the
						// same request is repeated with this same callback.
						public void onDenied(List<String> permissions, boolean doNotAskAgain) {
							Toasty.warning(AXBCallActivity.this, "请给APP授予拨打电话、读取通话记录和获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
							if (doNotAskAgain) {
								XXPermissions.startPermissionActivity(Common.getActivityByContext(AXBCallActivity.this), permissions);
							} else {
								XXPermissions.with(Common.getActivityByContext(AXBCallActivity.this))
										.permission(Permission.CALL_PHONE)
										.permission(Permission.READ_PHONE_STATE)
										.request(this);
							}
						}
					});
		} catch (Exception ignore) {
			// Failures while requesting permission or starting the dialer end in this toast, and
			// the screen stays in the dialing state.
			Toasty.error(AXBCallActivity.this, "拨号失败，请确认已授权电话拨打权限！", Toast.LENGTH_LONG, true).show();
		}
	}

	/**
	 * Formats as mm:ss, for example 125 becomes "02:05", with the hour in front (h:mm:ss) from one
	 * hour on.
	 */
	private String getTimeText(int secondValue) {
		// Worked example: 3725 gives h=1, min=2, sec=5, so "1:02:05". Zero gives "00:00".
		String timeText = "";
		int h = secondValue / 3600;
		String hh;
		if (h == 0)
			hh = "";
		else
			hh = String.valueOf(h);
		int min = (secondValue / 60) % 60;
		String mi;
		if (min == 0)
			mi = "00";
		else {
			mi = String.valueOf(min);
			if (mi.length() == 1)
				mi = "0" + mi;
		}
		int second = secondValue % 60;
		String sec;
		if (second == 0)
			sec = "00";
		else {
			sec = String.valueOf(second);
			if (sec.length() == 1)
				sec = "0" + sec;
		}
		timeText = (hh.isEmpty() ? "" : hh + ":") + mi + ":" + sec;
		return timeText;
	}

	/**
	 * Stops all three timers and unbinds the floating window so no task posts to a destroyed
	 * screen.
	 */
	protected void onDestroy() {
		destroyAutoCallTimer();
		destroyCallTimer();
		destroyGetCallLogTimer();
		if (isConnected) {
			unbindService(mCallServiceConnection);
			isConnected = false;
		}
		super.onDestroy();
	}

	protected void onPause() {
		// Only when finishing: the extras are removed from the intent and all timers stop.
		if (isFinishing()) {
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
			destroyAutoCallTimer();
			destroyCallTimer();
			destroyGetCallLogTimer();
		}
		super.onPause();
	}

	protected void onStop() {
		// Marks the first stop and stops the call-log watcher. While a call is shown and the
		// overlay permission was granted, it binds the floating window.
		isInitUI = false;
		destroyGetCallLogTimer();
		if (grantShow && isShowFloat)
			openFloatWindow();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 308 restarts the countdown in list mode when at least one entry remains after the
		// current one.
		if (requestCode == 308) {
			if (this.recordMode.equals(AXBCallActivity.MODE_LIST)) {
				if ((this.indexValue + 1) < phoneIdList.size()) {
					if (callAuto) {
						destroyAutoCallTimer();
						startAutoCallTimer();
						tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
					}
				}
			}
		}
	}

	/**
	 * Empty on purpose so the back key does nothing. The screen is left through the close icon or
	 * the dialogs.
	 */
	@Override
	public void onBackPressed() {
	}
}
