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
import com.jalnevio.mvc.data.obj.CallCheckObj;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.MyCallsService;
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
import java.util.UUID;

/**
 * Call-by-SIM screen. Each entry goes through dialing-runtime (602), the local repeat checks,
 * phone-verify (238) and then an ACTION_CALL on the chosen SIM card, with the configured prefix.
 * The call state is written to CallUtil ("Type"="SIM") as the dialer opens; when the user comes
 * back, SimCallSyncActivity reads the call log, uploads the result (604) and sets Status "End",
 * which the call timer here turns into the connected / not connected result.
 */
public class SimCallActivity extends AppCompatActivity {
	private static final String TAG = "SimCallActivity";
	public static final String RECORD_INDEX = "Index";
	public static final String RECORD_MODE = "RecordMode";
	public static final String RECORD_TASK_CLASS = "TaskClass";
	public static final String RECORD_PHONE_LIST = "PhoneIdList";
	public static final String RECORD_PHONE_NUMBER_LIST = "PhoneNumberList";
	public static final String RECORD_NAME_LIST = "NameList";
	public static final String RECORD_COMPANY_LIST = "CompanyList";
	public static final String RECORD_PHONE_ID = "PhoneId";
	public static final String MODE_SINGLE = "SINGLE";
	public static final String MODE_LIST = "LIST";
	public static final String PHONE_NUMBER = "PhoneNumber";
	public static final String NAME = "Name";
	public static final String COMPANY = "Company";
	public static final String FROM_TASK = "FromTask";
	public static final String FROM_CRM = "FromCRM";
	private boolean isStart;
	public boolean isConnected;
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
	private int indexValue;
	private String recordMode;
	private ArrayList<Integer> phoneIdList = new ArrayList<>();
	private ArrayList<String> phoneNumberList = new ArrayList<>();
	private ArrayList<String> nameList = new ArrayList<>();
	private ArrayList<String> companyList = new ArrayList<>();
	private int phoneIdNext;
	private String phoneNumberNext;
	private String cNameNext;
	/**
	 * The number as shown (it may be masked with "****"). realPhoneNumber, from the 602 reply, is
	 * the one dialed.
	 */
	private String phoneNumber;
	private String realPhoneNumber;
	private String cName;
	private String company;
	private boolean fromTask;
	private boolean fromCRM;
	private boolean isInitUI;
	private boolean isShowFloat;
	private int taskId;
	private int phoneType;
	private int callId;
	private int remainTime;
	private boolean callAuto;
	/**
	 * Seconds of the auto-dial countdown. A number skipped on a verify warning shortens it to the
	 * SysConfig "RiskForbiddenSpin"; StartDialOnClickListener reloads it before dialing on.
	 */
	public int spinValue;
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
	private boolean grantShow;
	private boolean allCallCheck;
	private int allCallCheckDay;
	private int callRepeatTimes;
	private int callRepeatNumber;
	/**
	 * "CallConfig". Public because StartDialOnClickListener loads it when it is still null.
	 */
	public SharedPreferences preferences;
	private MyCallsService mycallsService;
	private List<Map<String, Object>> tagsItems = new ArrayList<>();
	private boolean onlyTags;
	private PersonInfoDialog personInfoDialog;
	private PersonInfoDialog personInfoDialogNext;
	private TaskGuideDialog taskGuideDialog;
	/**
	 * Created without a Looper, so it runs on the main thread. Api calls are made from worker
	 * threads and post their replies here as "result" JSON.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// The 602 reply carries the real number, taskId, phoneType and callId, which the verify
			// request, the dial and the call state all use.
			if (msg.what == 602) {
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					realPhoneNumber = (String) result.getResult().get("phoneNumber");
					if (realPhoneNumber == null || realPhoneNumber.isEmpty())
						realPhoneNumber = phoneNumber;
					taskId = (Integer) result.getResult().get("taskId");
					phoneType = (Integer) result.getResult().get("phoneType");
					callId = (Integer) result.getResult().get("callId");
					getPhoneNext();
					if (onlyTags) {
						new Thread() {
							public void run() {
								Map<String, Object> params = new HashMap<>();
								params.put("taskId", taskId);
								Api.getInstance().handleListTagOptions(params, handler, SimCallActivity.this);
							}
						}.start();
					}
				} else
					Toasty.error(SimCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 238) {
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					int spin = getSharedPreferences("SysConfig", 0).getInt("RiskForbiddenSpin", 4);
					int forbid = (Integer) result.getResult().get("forbid");
					final String mobile = "“" + phoneNumber + "”";
					// forbid 1, 2 and 5 ask whether to go on, 3 and 6 (blacklists) only close.
					// Cancelling maps to a status for setCallStatus: 1 and 2 give "4" (risk), 3 and
					// 6 give "5" (blacklist), 5 gives "7". Any other value dials straight away.
					if (forbid == 1 && UserData.getRiskForbidden(SimCallActivity.this)) {
						showStop(mobile + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，拨打此号的投诉风险较大！", spin, "4");
					} else if (forbid == 1) {
						askContinue(mobile + "在运营商标记是敏感号码，拨打此号被他投诉风险较大，是否继续外呼？",
								(dialog, which) -> skipCall("4"), new StartDialOnClickListener(SimCallActivity.this));
					} else if (forbid == 2) {
						askContinue(mobile + "今天已被拨打多次，客户对陌生来电可能已有抵触情绪，您的拨打有被投诉风险，是否继续？",
								(dialog, which) -> skipCall("4"), new StartDialOnClickListener(SimCallActivity.this));
					} else if (forbid == 3) {
						showStop(mobile + "是您设置的黑名单号码，已自动取消拨打！", spin, "5");
					} else if (forbid == 6) {
						showStop(mobile + "是系统黑名单号码，已自动取消拨打！", spin, "5");
					} else if (forbid == 5) {
						// Without proxy mode, cancelling is only shown as skipped and nothing is
						// uploaded.
						askContinue(mobile + "今天已有接通记录，是否继续？", (dialog, which) -> {
							if (isProxy)
								skipCall("7");
							else {
								CallUtil.setValue(SimCallActivity.this, "Status", "");
								setHangUp();
								tvTime.setText("通话时间 00:00");
								setStatusSkip();
							}
						}, new StartDialOnClickListener(SimCallActivity.this));
					} else {
						spinValue = preferences.getInt("spinValue", 10);
						startToDial();
					}
				} else
					Toasty.error(SimCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 113) {
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					Map<String, Object> temp = result.getResult();
					try {
						tvNextBelong.setText(temp.get("phoneLocation").toString() + " " + temp.get("phoneOperator").toString());
					} catch (NullPointerException e) {
						tvNextBelong.setText("");
					}
				} else
					Toasty.error(SimCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 606) {
				ListResultBean result = JSONObject.parseObject(b.getString("result"), ListResultBean.class);
				if (result.getCode() == 10000) {
					setTagsData(result.getResult());
				} else
					Toasty.error(SimCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 626) {
				ResultBean result = JSONObject.parseObject(b.getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					tvTags.setText("");
					tvTagsId.setText("");
					Toasty.success(SimCallActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
				} else
					Toasty.error(SimCallActivity.this, result.getMessage(), Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 999) {
				Toasty.error(SimCallActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
			} else if (msg.what == 998) {
				Toasty.error(SimCallActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
			}
		}
	};
	Handler handleAutoShow = new Handler() {
		public void handleMessage(Message msg) {
			String text = MessageFormat.format(getResources().getString(R.string.call_dial_next_auto), msg.arg1);
			tvDialNext.setText(text);
		}
	};
	Handler handleAutoCall = new Handler() {
		public void handleMessage(Message msg) {
			stopAutoCall();
			dialNext();
		}
	};
	Handler handleCallShow = new Handler() {
		public void handleMessage(Message msg) {
			int secondValue = (int) ((System.currentTimeMillis() - startTime) / 1000);
			tvTime.setText("耗时 " + getTimeText(secondValue));
		}
	};
	/**
	 * msg.what 0 is a normal end (SimCallSyncActivity set Status "End"), 1 an abort or error. An
	 * abort is not connected (status 3); otherwise the "Duration" it stored decides: "0" is not
	 * connected, anything else connected (2).
	 */
	Handler handleCallEnd = new Handler() {
		public void handleMessage(Message msg) {
			destroyCallTimer();
			setHangUp();
			String time = CallUtil.getValue(SimCallActivity.this, "Duration");
			int status = 3;
			if (msg.what == 1 || time.isEmpty() || time.equals("0")) {
				tvTime.setText("通话 00:00");
				setStatusUnConnected();
			} else {
				status = 2;
				tvTime.setText("通话 " + getTimeText(Common.parseInt(time)));
				setStatusConnected();
			}
			if (msg.what == 0)
				checkClose(status);
		}
	};
	Handler handleCallSync = new Handler() {
		public void handleMessage(Message msg) {
			Intent i = new Intent(SimCallActivity.this, SimCallSyncActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	};

	/**
	 * Reads the launch extras. In LIST mode the id, number and name lists must be index-aligned
	 * and indexValue a valid position in them; CompanyList is optional.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sim_call);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isInitUI = true;
		Intent intent = getIntent();
		phoneId = intent.getIntExtra(RECORD_PHONE_ID, 0);
		taskClass = intent.getIntExtra(RECORD_TASK_CLASS, 0);
		indexValue = intent.getIntExtra(RECORD_INDEX, 0);
		recordMode = intent.getStringExtra(RECORD_MODE);
		phoneIdList = intent.getIntegerArrayListExtra(RECORD_PHONE_LIST);
		phoneNumberList = intent.getStringArrayListExtra(RECORD_PHONE_NUMBER_LIST);
		nameList = intent.getStringArrayListExtra(RECORD_NAME_LIST);
		companyList = intent.getStringArrayListExtra(RECORD_COMPANY_LIST);
		phoneNumber = intent.getStringExtra(PHONE_NUMBER);
		cName = intent.getStringExtra(NAME);
		company = intent.getStringExtra(COMPANY);
		fromTask = intent.getBooleanExtra(FROM_TASK, false);
		fromCRM = intent.getBooleanExtra(FROM_CRM, false);
		isProxy = intent.getBooleanExtra("IsProxy", false);
		autoClose = intent.getBooleanExtra("AutoClose", false);
		callWay = intent.getIntExtra("CallWay", 0);
		isShowFloat = false;
		if (cName == null)
			cName = "";
		if (company == null)
			company = "";
		if (recordMode == null)
			recordMode = MODE_SINGLE;
		if (recordMode.equals(MODE_LIST)) {
			if (phoneIdList == null || phoneIdList.size() == 0) {
				noDataExit();
				return;
			}
			phoneId = phoneIdList.get(indexValue);
			phoneNumber = phoneNumberList.get(indexValue);
			cName = nameList.get(indexValue);
			company = companyAt(indexValue);
		} else if (phoneId == 0) {
			noDataExit();
			return;
		}
		preferences = getSharedPreferences("CallConfig", MODE_PRIVATE);
		callAuto = preferences.getBoolean("callAuto", true);
		spinValue = preferences.getInt("spinValue", 10);
		remainTime = spinValue;
		onlyTags = preferences.getBoolean("OnlyTags", false);
		allCallCheck = preferences.getBoolean("AllCallCheck", true);
		allCallCheckDay = preferences.getInt("AllCallCheckDay", 1);
		callRepeatTimes = preferences.getInt("CallRepeatTimes", 30);
		callRepeatNumber = preferences.getInt("CallRepeatNumber", 3);
		mycallsService = new MyCallsService(this);
		initView();
		initEvent();
		setIndex();
		this.personInfoDialog = new PersonInfoDialog(this, false);
		if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
			if (indexValue <= phoneIdList.size() - 2) {
				setNext(indexValue + 1);
				this.personInfoDialogNext = new PersonInfoDialog(this, false);
			}
		}
		// Set last, so that a screen that stopped at noDataExit never dials.
		isStart = true;
	}

	private String companyAt(int index) {
		if (companyList == null || index >= companyList.size() || companyList.get(index) == null)
			return "";
		return companyList.get(index);
	}

	private void setNext(int index) {
		phoneIdNext = phoneIdList.get(index);
		phoneNumberNext = phoneNumberList.get(index);
		cNameNext = nameList.get(index);
	}

	/**
	 * Dialing, phone state and the call log are always needed; recording and storage too when
	 * sound status is on and sound is not forced.
	 */
	private List<String> callPermissions() {
		List<String> list = new ArrayList<>();
		list.add(Permission.CALL_PHONE);
		list.add(Permission.READ_PHONE_STATE);
		list.add(Permission.READ_CALL_LOG);
		if (UserData.getSoundStatus(this) && !UserData.getForceSound(this)) {
			list.add(Permission.RECORD_AUDIO);
			list.add(Permission.MANAGE_EXTERNAL_STORAGE);
		}
		return list;
	}

	private List<String> missingPermissions() {
		List<String> missing = new ArrayList<>();
		for (String permission : callPermissions()) {
			if (!XXPermissions.isGranted(this, permission))
				missing.add(permission);
		}
		return missing;
	}

	private String permissionNames(List<String> permissions) {
		StringBuilder builder = new StringBuilder();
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
		return builder.toString();
	}

	private void checkCallPermission() {
		MessageDialog.Builder build = new MessageDialog.Builder(SimCallActivity.this);
		build.setMessage("打电话需要：" + permissionNames(missingPermissions()) + "，请同意授权！");
		build.setCancelAble(false);
		build.setPositiveButton("去授权", (dialog, which) -> getCallPermission());
		build.setNegativeButton("不用了", (dialog, which) -> {
			dialog.dismiss();
			finish();
		});
		build.create().show();
	}

	/**
	 * Dialing goes on only when every requested permission was granted. A refusal is kept in
	 * PermissionCheck ("Call" = "Never" or "False") and closes the screen.
	 */
	private void getCallPermission() {
		XXPermissions request = XXPermissions.with(SimCallActivity.this);
		for (String permission : callPermissions())
			request = request.permission(permission);
		request.request(new OnPermissionCallback() {
			public void onGranted(List<String> permissions, boolean allGranted) {
				if (allGranted)
					permissionCall();
			}

			public void onDenied(List<String> permissions, boolean doNotAskAgain) {
				PermissionCheck.setValue(SimCallActivity.this, "Call", doNotAskAgain ? "Never" : "False");
				noPermissionExit("您未同意：" + permissionNames(permissions) + "。\n您可以在 个人中心\\授权管理 中重新开启授权");
			}
		});
	}

	private void noPermissionExit(String text) {
		MessageDialog.Builder builder = new MessageDialog.Builder(SimCallActivity.this);
		builder.setMessage(text);
		builder.setCancelAble(false);
		builder.setPositiveButton("关闭", (dialog, which) -> {
			dialog.dismiss();
			finish();
		});
		builder.create().show();
	}

	/**
	 * Overlay permission is recorded now; onStop uses it to decide whether to bind the floating
	 * call window. A blank-pass / privacy-double setting that hides the call log stops here with
	 * its own dialog.
	 */
	private void permissionCall() {
		grantShow = XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW);
		if (Common.checkBlankCardEnabled(this))
			getPhone();
	}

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

	private void noDataExit() {
		MessageDialog.Builder builder = new MessageDialog.Builder(SimCallActivity.this);
		builder.setMessage("传入数据异常！");
		builder.setPositiveButton("退出", (dialog, which) -> {
			dialog.dismiss();
			finish();
		});
		builder.create().show();
	}

	protected void onResume() {
		super.onResume();
		// Only the first resume checks permissions and dials; coming back from the dialer must
		// not start a new call.
		if (isStart) {
			isStart = false;
			if (missingPermissions().isEmpty())
				permissionCall();
			else
				checkCallPermission();
		}
		// Back from the dialer while a call is in progress (tvAdd hidden): poll the call log until
		// it shows this call, then SimCallSyncActivity takes it over.
		if (!isInitUI && tvAdd != null && tvAdd.getVisibility() == View.GONE) {
			try {
				if (timerGetCallLog == null) {
					destroyGetCallLogTimer();
					startGetCallLogTimer();
				}
			} catch (Exception ignored) {
			}
		}
		if (isConnected) {
			unbindService(mCallServiceConnection);
			isConnected = false;
		}
		try {
			// FloatBack is a one-time flag set when the user comes back through the floating window.
			if (CallUtil.getBooleanValue(SimCallActivity.this, "FloatBack")) {
				CallUtil.setBooleanValue(SimCallActivity.this, "FloatBack", false);
				personInfoDialog.dismiss();
				personInfoDialog = new PersonInfoDialog(SimCallActivity.this, false);
				personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
				personInfoDialog.popOutShadow(tvMessagePhone, true);
			}
		} catch (Exception e) {
		}
	}

	private void openFloatWindow() {
		Intent bindIntent = new Intent(this, FloatCallWindowService.class);
		isConnected = bindService(bindIntent, mCallServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The floating window (name, company and NumberShow from CallUtil) needs nothing back.
	 */
	ServiceConnection mCallServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	private void getPhone() {
		new Thread() {
			public void run() {
				JSONObject params = new JSONObject();
				params.put("phoneId", phoneId);
				params.put("callType", UserData.getCallType(SimCallActivity.this));
				params.put("callWay", callWay);
				params.put("taskClass", taskClass);
				Api.getInstance().handleDialingRuntime(params.toJSONString(), handler, SimCallActivity.this);
			}
		}.start();
	}

	/**
	 * Shows the current and next entry, then runs the local repeat checks (AllCallCheck within
	 * AllCallCheckDay days, CallRepeatNumber dials within CallRepeatTimes minutes) before the
	 * number is verified. Any exception here closes the activity with a warning.
	 */
	private void getPhoneNext() {
		try {
			if (tvMessagePhone == null)
				initView();
			if (phoneNumberNext != null) {
				tvNextPhone.setText(phoneNumberNext);
				tvNextName.setText(cNameNext);
				loadNextBelong();
			}
			// The guide needs the taskId of the 602 reply.
			if (fromTask) {
				taskGuideDialog = new TaskGuideDialog(this, taskId);
				taskGuideDialog.build();
			}
			phoneNumber = phoneNumber.replaceAll("\\s", "");
			tvMessagePhone.setText(phoneNumber);
			if (cName.isEmpty()) {
				tvMessageName.setVisibility(View.GONE);
			} else {
				tvMessageName.setVisibility(View.VISIBLE);
				tvMessageName.setText("客户姓名：" + cName);
			}
			setChecking();
			CallCheckObj check = mycallsService.recentCall(SimCallActivity.this, realPhoneNumber, cName, taskId, allCallCheckDay, callRepeatTimes);
			if (allCallCheck && check.getCallDayConnect() > 0) {
				String text = "“" + phoneNumber + "”在近" + allCallCheckDay + "天内共拨打了" + check.getCallDayTotal() + "次，" +
						"其中有" + check.getCallDayConnect() + "次接通记录，是否继续拨打？";
				if (allCallCheckDay == 1)
					text = "“" + phoneNumber + "”今天已经拨打了" + check.getCallDayTotal() + "次，" +
							"其中有" + check.getCallDayConnect() + "次接通记录，是否继续拨打？";
				askContinue(text, (dialog, which) -> skipCall("7"), (dialog, which) -> {
					dialog.dismiss();
					phoneCheck();
				});
			} else if (check.getCallRepeat() >= callRepeatNumber) {
				String text = "“" + phoneNumber + "”在近 " + callRepeatTimes + " 分钟内，已经拨打了 " + check.getCallRepeat() + " 次，是否继续拨打？";
				askContinue(text, (dialog, which) -> skipCall("7"), (dialog, which) -> {
					dialog.dismiss();
					phoneCheck();
				});
			} else {
				phoneCheck();
			}
		} catch (Exception e) {
			Toasty.warning(SimCallActivity.this, "数据加载出现问题，请重新拨打！", Toast.LENGTH_LONG, true).show();
			finish();
		}
	}

	private void phoneCheck() {
		new Thread() {
			public void run() {
				JSONObject params = new JSONObject();
				params.put("phoneType", phoneType);
				params.put("callType", UserData.getCallType(SimCallActivity.this));
				params.put("phoneNumber", realPhoneNumber);
				Api.getInstance().handlePhoneVerify(params.toJSONString(), handler, SimCallActivity.this);
			}
		}.start();
	}

	/**
	 * The operator lookup uses the first 7 digits, and only for 11-character unmasked numbers.
	 */
	private void loadNextBelong() {
		new Thread() {
			public void run() {
				if (phoneNumberNext.length() == 11 && !phoneNumberNext.contains("****")) {
					Map<String, Object> params = new HashMap<>();
					params.put("phoneNumber", phoneNumberNext.substring(0, 7));
					Api.getInstance().handlePhoneOperator(params, handler, SimCallActivity.this);
				}
			}
		}.start();
	}

	private void askContinue(String text, DialogInterface.OnClickListener onCancel, DialogInterface.OnClickListener onContinue) {
		MessageDialog.Builder builder = new MessageDialog.Builder(SimCallActivity.this);
		builder.setMessage(text);
		builder.setCancelAble(false);
		builder.setPositiveButton("取消拨打", onCancel);
		builder.setNegativeButton("继续拨打", onContinue);
		if (!isFinishing())
			builder.create().show();
	}

	/**
	 * A warning that can only be closed (after delay seconds), cancelling the call with status.
	 */
	private void showStop(String text, int delay, String status) {
		MessageRiskDialog.Builder builder = new MessageRiskDialog.Builder(SimCallActivity.this);
		builder.setMessage(text);
		builder.setDelay(delay);
		builder.setCancelAble(false);
		builder.setPositiveButton("关闭", (dialog, which) -> skipCall(status));
		if (!isFinishing())
			builder.create().show();
	}

	/**
	 * A skipped number shortens the next auto-dial countdown to RiskForbiddenSpin (at least 2 s).
	 */
	private void skipCall(String status) {
		spinValue = Math.max(2, getSharedPreferences("SysConfig", MODE_PRIVATE).getInt("RiskForbiddenSpin", 4));
		setCallStatus(status);
	}

	/**
	 * Called after the verify step, directly or through StartDialOnClickListener. If the daily
	 * trial limit (Common.checkOverLimit) is used up nothing happens.
	 */
	public void startToDial() {
		if (Common.checkOverLimit(SimCallActivity.this)) {
			setDialing();
			callSimPhone();
		}
	}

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
		if (recordMode.equals(MODE_SINGLE) || this.phoneIdList.size() == 1)
			this.tvListIndex.setVisibility(View.GONE);
		findViewById(R.id.fabGuide).setVisibility(fromTask ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stops a running auto-dial countdown and puts the next button back to its plain look.
	 */
	private void stopAutoCall() {
		if (callAuto && timerAutoCall != null) {
			destroyAutoCallTimer();
			tvDialNext.setText(R.string.call_dial_next);
			tvDialNext.setBackgroundResource(R.drawable.btn_primary_green);
		}
	}

	private void initEvent() {
		this.tvMessagePhone.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick()) {
				personInfoDialog.dismiss();
				personInfoDialog = new PersonInfoDialog(SimCallActivity.this, false);
				personInfoDialog.build(phoneId, phoneNumber, taskClass, taskId);
				personInfoDialog.popOutShadow(tvMessagePhone, true);
			}
		});
		this.tvNextPhone.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick()) {
				personInfoDialogNext.dismiss();
				personInfoDialogNext = new PersonInfoDialog(SimCallActivity.this, false);
				personInfoDialogNext.build(phoneIdNext, phoneNumberNext, taskClass, taskId);
				personInfoDialogNext.popOutShadow(tvNextPhone, true);
			}
		});
		findViewById(R.id.fabGuide).setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick() && taskGuideDialog != null)
				taskGuideDialog.popOutShadow(tvMessagePhone);
		});
		this.ivClose.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick())
				quitConfirm();
		});
		// Redial runs the whole check chain again for the same entry.
		this.tvReDial.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick()) {
				stopAutoCall();
				getPhone();
			}
		});
		// While a countdown runs, the first tap only cancels it; the next tap dials.
		this.tvDialNext.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick()) {
				if (callAuto && timerAutoCall != null)
					stopAutoCall();
				else
					dialNext();
			}
		});
		// Skip: advances indexValue so that dialNext dials the entry after the one now shown as
		// next. The current phoneId does not change.
		this.tvGoNext.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick()) {
				indexValue++;
				if (indexValue <= phoneIdList.size() - 2) {
					setNext(indexValue + 1);
					tvNextPhone.setText(phoneNumberNext);
					tvNextName.setText(cNameNext);
					loadNextBelong();
				} else {
					stopAutoCall();
					tvGoNext.setVisibility(View.GONE);
					Toasty.info(SimCallActivity.this, "已经最后一通！", Toast.LENGTH_LONG, true).show();
				}
			}
		});
		this.tvAdd.setOnClickListener(v -> {
			if (Common.isNotFastDoubleClick()) {
				if (fromCRM) {
					stopAutoCall();
					Intent it = new Intent(SimCallActivity.this, CustomerLogEditActivity.class);
					it.putExtra("LogMode", "NewLog");
					it.putExtra("CustomerId", phoneId);
					it.putExtra("FromCall", true);
					startActivityForResult(it, 406);
				} else if (onlyTags) {
					Control.DataChoice(SimCallActivity.this, tagsItems, tvTags, tvTagsId, "请选择意向标签：");
				} else {
					stopAutoCall();
					// Request 308 restarts the countdown on return (onActivityResult).
					Intent i = new Intent(SimCallActivity.this, QuickAddActivity.class);
					i.putExtra("TaskId", taskId);
					i.putExtra("TaskClass", taskClass);
					i.putExtra("PhoneId", phoneId);
					i.putExtra("PhoneNumber", phoneNumber);
					startActivityForResult(i, 308);
				}
			}
		});
		this.tvTagsId.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Uploads the chosen tag as soon as the id text is non-empty.
				String tagId = tvTagsId.getText().toString();
				if (tagId.length() > 0) {
					new Thread(() -> {
						JSONObject params = new JSONObject();
						params.put("phoneId", phoneId);
						params.put("taskId", taskId);
						params.put("taskClass", taskClass);
						params.put("tagId", Common.parseInt(tagId));
						Api.getInstance().handleUpdateTaskPhoneTag(params.toJSONString(), handler, SimCallActivity.this);
					}).start();
				}
			}
		});
	}

	/**
	 * During a check or a call (tvAdd hidden) closing only ends it on screen; otherwise it closes.
	 */
	private void quitConfirm() {
		if (tvAdd.getVisibility() == View.GONE) {
			CallUtil.setValue(SimCallActivity.this, "Status", "");
			handleCallEnd.sendEmptyMessage(1);
		} else
			finish();
	}

	/**
	 * With AutoClose or proxy mode the screen closes with result 303, the status (2 connected, 3
	 * not connected, 5 risk, 6 blacklist, 8 cancelled) and the phoneId.
	 */
	private void checkClose(int status) {
		if (autoClose || isProxy) {
			Bundle b = new Bundle();
			b.putInt(CallUtil.RESULT_CALL_STATUS, status);
			b.putInt(CallUtil.RESULT_PHONE_ID, phoneId);
			Intent resultIntent = new Intent();
			resultIntent.putExtras(b);
			setResult(303, resultIntent);
			finish();
		}
	}

	/**
	 * Uploads a cancelled number on a worker thread as status+1 with zero length, so "4" is sent
	 * as callStatus 5. "0" uploads nothing.
	 */
	private void setCallStatus(String status) {
		destroyGetCallLogTimer();
		new Thread(() -> {
			if (!status.equals("0")) {
				CallUtil.updateCallToday(SimCallActivity.this);
				JSONObject params = new JSONObject();
				params.put("taskId", taskId);
				params.put("phoneId", phoneId);
				params.put("callId", callId);
				params.put("callStatus", Integer.parseInt(status) + 1);
				params.put("callLen", 0);
				params.put("callTime", Common.getSysNowTime());
				params.put("callType", UserData.getCallType(SimCallActivity.this));
				params.put("cardSequence", 0);
				params.put("filepath", "");
				Api.getInstance().handleUploadDialResult(params.toJSONString(), handler, SimCallActivity.this);
			}
			runOnUiThread(() -> {
				CallUtil.setValue(SimCallActivity.this, "Status", "");
				setHangUp();
				tvTime.setText("通话时间 00:00");
				if (status.equals("4"))
					setStatusRisk();
				else if (status.equals("5"))
					setStatusBlack();
				else
					setStatusSkip();
				checkClose(Integer.parseInt(status) + 1);
			});
		}).start();
	}

	private void dialNext() {
		if (indexValue < phoneIdList.size() - 1) {
			indexValue++;
			phoneId = phoneIdList.get(indexValue);
			phoneNumber = phoneNumberList.get(indexValue);
			cName = nameList.get(indexValue);
			company = companyAt(indexValue);
			setIndex();
			if (indexValue <= phoneIdList.size() - 2)
				setNext(indexValue + 1);
			getPhone();
		} else {
			Toasty.info(SimCallActivity.this, "已是最后一通电话！", Toast.LENGTH_SHORT, true).show();
		}
	}

	private void setIndex() {
		if (recordMode.equals(MODE_LIST))
			this.tvListIndex.setText((this.indexValue + 1) + "/" + this.phoneIdList.size());
	}

	/**
	 * On the last list entry the next-call controls are hidden; otherwise, with callAuto on, a
	 * fresh auto-dial countdown starts for the next entry.
	 */
	private void setHangUp() {
		this.tvTip.setVisibility(View.GONE);
		this.tvAdd.setVisibility(View.VISIBLE);
		this.tvTime.setVisibility(View.VISIBLE);
		this.tvCallStatus.setVisibility(View.VISIBLE);
		if (recordMode.equals(MODE_LIST) && phoneIdList.size() > 1) {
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
		this.tvMessageStatus.setText("与");
		this.tvMessageTip.setText("通话结束");
		isShowFloat = false;
	}

	private void setStatusConnected() {
		Common.setStatusConnected(SimCallActivity.this, tvCallStatus, 1, 0);
	}

	private void setStatusUnConnected() {
		Common.setStatusUnConnected(SimCallActivity.this, tvCallStatus, 1, 0);
		this.tvReDial.setVisibility(View.VISIBLE);
	}

	private void setStatusRisk() {
		Common.setStatusRisk(SimCallActivity.this, tvCallStatus);
	}

	private void setStatusBlack() {
		Common.setStatusBlackForCall(SimCallActivity.this, tvCallStatus);
	}

	private void setStatusSkip() {
		Common.setStatusSkip(SimCallActivity.this, tvCallStatus);
		this.tvReDial.setVisibility(View.VISIBLE);
	}

	private void setChecking() {
		this.tvTip.setVisibility(View.GONE);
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
		this.tvTip.setText("");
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

	/**
	 * Ends a dial that could not be placed (limit reached, permission refused). callAuto is
	 * switched off so the countdown does not run into the same stop for every following entry.
	 */
	private void stopDialing(String text) {
		callAuto = false;
		CallUtil.setValue(SimCallActivity.this, "Status", "");
		setHangUp();
		tvTime.setText("通话时间 00:00");
		setStatusSkip();
		Common.ShowMessage(SimCallActivity.this, text);
	}

	/**
	 * A java.util.Timer cannot be reused after cancel, so each destroy nulls both and start builds
	 * new ones.
	 */
	private static void cancel(Timer timer, TimerTask task) {
		if (timer != null)
			timer.cancel();
		if (task != null)
			task.cancel();
	}

	private void startCallTimer() {
		if (timerCall == null)
			initCallTimer();
		timerCall.schedule(timerCallTask, 0, 500);
	}

	public void initCallTimer() {
		timerCallTask = new TimerTask() {
			public void run() {
				handleCallShow.sendEmptyMessage(0);
				// "End" is set by SimCallSyncActivity once the call is uploaded. Status is cleared
				// before the end message, so each is handled once.
				String status = CallUtil.getValue(SimCallActivity.this, "Status");
				if (status.equals("End")) {
					destroyGetCallLogTimer();
					CallUtil.setValue(SimCallActivity.this, "Status", "");
					handleCallEnd.sendEmptyMessage(0);
				}
				if (status.equals("Error")) {
					destroyGetCallLogTimer();
					callAuto = false;
					CallUtil.setValue(SimCallActivity.this, "Status", "");
					handleCallEnd.sendEmptyMessage(1);
				}
			}
		};
		timerCall = new Timer();
	}

	private void destroyCallTimer() {
		cancel(timerCall, timerCallTask);
		timerCall = null;
		timerCallTask = null;
	}

	private void startAutoCallTimer() {
		if (timerAutoCall == null)
			initAutoCallTimer();
		timerAutoCall.schedule(timerAutoCallTask, 0, 1000);
	}

	/**
	 * Adds a random extra from Common.getRandom(6) so that auto dials are not evenly spaced.
	 */
	public void initAutoCallTimer() {
		remainTime = spinValue + Common.getRandom(6);
		timerAutoCallTask = new TimerTask() {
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
		cancel(timerAutoCall, timerAutoCallTask);
		timerAutoCall = null;
		timerAutoCallTask = null;
	}

	/**
	 * While Status is "Call", opens SimCallSyncActivity as soon as the newest call-log entry is
	 * not the one last processed (CallDate).
	 */
	private void startGetCallLogTimer() {
		if (timerGetCallLog == null)
			initGetCallLogTimer();
		timerGetCallLog.schedule(timerGetCallLogTask, 500, 1000);
	}

	public void initGetCallLogTimer() {
		timerGetCallLogTask = new TimerTask() {
			public void run() {
				if (CallUtil.getValue(SimCallActivity.this, "Status").equals("Call")) {
					Map<String, String> call = CallUtil.getRecentData(SimCallActivity.this);
					if (call != null && call.get("date") != null) {
						if (!call.get("date").equals(CallUtil.getValue(SimCallActivity.this, "CallDate"))) {
							destroyGetCallLogTimer();
							handleCallSync.sendEmptyMessage(0);
						}
					}
				}
			}
		};
		timerGetCallLog = new Timer();
	}

	private void destroyGetCallLogTimer() {
		cancel(timerGetCallLog, timerGetCallLogTask);
		timerGetCallLog = null;
		timerGetCallLogTask = null;
	}

	/**
	 * The prefix for card sim ("-1" main, "-2" second): "" when none is set for it, null when every
	 * prefix of the card reached its daily count CallMaxPrefix1/2 (0 = no limit). Several prefixes
	 * ("a;b") are used in turn from the one stored at CallPrefixIndex1/2.
	 */
	private String getPrefix(String sim) {
		String card = sim.equals("-2") ? "2" : "1";
		String prefixes = preferences.getString("CallPrefix" + card, "");
		if (prefixes.isEmpty())
			return "";
		String[] list = prefixes.split(";");
		int max = preferences.getInt("CallMaxPrefix" + card, 100);
		int start = CallUtil.getIntValue(this, "CallPrefixIndex" + card);
		for (int i = 0; i < list.length; i++) {
			int k = (start + i) % list.length;
			if (max <= 0 || CallUtil.getPrefixCallToday(this, list[k], sim) < max) {
				CallUtil.setIntValue(this, "CallPrefixIndex" + card, k);
				return list[k];
			}
		}
		return null;
	}

	/**
	 * Daily limits per card (CallAllMax1/2 dialed, CallConnectedMax1/2 connected; 0 = none),
	 * counted by SimCallSyncActivity under "A"/"J". With a prefix set they do not apply.
	 */
	private boolean overLimit(String sim, String prefix) {
		if (prefix == null)
			return true;
		if (!prefix.isEmpty())
			return false;
		String card = sim.equals("-2") ? "2" : "1";
		int allMax = preferences.getInt("CallAllMax" + card, 0);
		int connectedMax = preferences.getInt("CallConnectedMax" + card, 0);
		return (allMax > 0 && CallUtil.getLimitCallToday(this, "A", sim) >= allMax)
				|| (connectedMax > 0 && CallUtil.getLimitCallToday(this, "J", sim) >= connectedMax);
	}

	/**
	 * Places the call. simDual "2" uses the main card, "3" the second, "1" alternates (from
	 * "simDualLast", moving to the other card when one is over its limits) and "0" leaves the
	 * choice to the system (limits and prefix of the main card). With the dialer opened, the call
	 * state is written to CallUtil and a local "dialing" row (status 6) is added, for
	 * SimCallSyncActivity to complete when the user comes back.
	 */
	private void callSimPhone() {
		try {
			String simDual = preferences.getString("simDual", "0");
			String sim = "-1";
			if (simDual.equals("3") || (simDual.equals("1") && preferences.getString("simDualLast", "3").equals("2")))
				sim = "-2";
			String prefix = getPrefix(sim);
			if (overLimit(sim, prefix) && simDual.equals("1")) {
				sim = sim.equals("-1") ? "-2" : "-1";
				prefix = getPrefix(sim);
			}
			if (overLimit(sim, prefix)) {
				String card = simDual.equals("1") ? "双卡" : sim.equals("-2") ? "副卡" : "主卡";
				stopDialing(card + "今日外呼已达设置的上限，已停止拨打！\n可在 外呼设置 中调整。");
				return;
			}
			String num = realPhoneNumber.replace("-", "");
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + prefix + num));
			if (!simDual.equals("0") && Build.VERSION.SDK_INT > 23) {
				TelecomManager manager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
				List<PhoneAccountHandle> list = manager.getCallCapablePhoneAccounts();
				int slot = sim.equals("-2") ? 1 : 0;
				if (list != null && list.size() > slot)
					intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, list.get(slot));
			}
			// Nothing is counted or stored when the dialer cannot be opened (the catch below).
			startActivity(intent);
			if (simDual.equals("1"))
				preferences.edit().putString("simDualLast", sim.equals("-2") ? "3" : "2").apply();
			if (!prefix.isEmpty())
				CallUtil.updatePrefixCallToday(this, prefix, sim);
			isShowFloat = true;
			tvTip.setText(prefix.isEmpty() ? "通话结束后，请返回APP" : "用前缀 " + prefix + " 拨打，通话结束后，请返回APP");
			startTime = System.currentTimeMillis();
			saveLocalCall(num, prefix);
			CallUtil.setIntValue(SimCallActivity.this, "TaskId", taskId);
			CallUtil.setIntValue(SimCallActivity.this, "PhoneId", phoneId);
			CallUtil.setIntValue(SimCallActivity.this, "CallId", callId);
			CallUtil.setValue(SimCallActivity.this, "Name", cName);
			CallUtil.setValue(SimCallActivity.this, "Company", company);
			CallUtil.setValue(SimCallActivity.this, "Number", num);
			CallUtil.setValue(SimCallActivity.this, "NumberShow", phoneNumber);
			CallUtil.setValue(SimCallActivity.this, "CallPrefix", prefix);
			CallUtil.setValue(SimCallActivity.this, "Duration", "0");
			CallUtil.setValue(SimCallActivity.this, "Status", "Call");
			CallUtil.setValue(SimCallActivity.this, "Type", "SIM");
			destroyCallTimer();
			startCallTimer();
		} catch (Exception ignore) {
			stopDialing("拨号失败，请确认已授权电话拨打权限！");
		}
	}

	private void saveLocalCall(String num, String prefix) {
		String localCallId = UUID.randomUUID().toString();
		MyCallsObj obj = new MyCallsObj();
		obj.setCallId(localCallId);
		obj.setPhoneId(phoneId);
		obj.setSTaskId(taskId);
		obj.setSCallId(callId);
		obj.setCallType(UserData.getCallType(this));
		obj.setPhoneNumber(num);
		obj.setCName(cName);
		obj.setUserId(UserData.getUserId(this));
		obj.setTransferPhoneNumber(prefix);
		obj.setIsProxy(isProxy ? "Y" : "N");
		obj.setCallWay(callWay);
		mycallsService.addCall(obj);
		CallUtil.setValue(SimCallActivity.this, "LocalCallId", localCallId);
	}

	/**
	 * mm:ss, for example 125 gives "02:05", with the hour in front (h:mm:ss) from one hour on.
	 */
	private String getTimeText(int secondValue) {
		return (secondValue < 3600 ? "" : secondValue / 3600 + ":") + String.format("%02d:%02d", (secondValue / 60) % 60, secondValue % 60);
	}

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
		// Only a real finish clears the launch extras and the timers; going to the dialer must
		// keep the call timer running.
		if (isFinishing()) {
			Intent i = getIntent();
			i.removeExtra(RECORD_INDEX);
			i.removeExtra(RECORD_MODE);
			i.removeExtra(RECORD_TASK_CLASS);
			i.removeExtra(RECORD_PHONE_LIST);
			i.removeExtra(RECORD_PHONE_NUMBER_LIST);
			i.removeExtra(RECORD_NAME_LIST);
			i.removeExtra(RECORD_COMPANY_LIST);
			i.removeExtra(RECORD_PHONE_ID);
			i.removeExtra(PHONE_NUMBER);
			i.removeExtra(NAME);
			i.removeExtra(COMPANY);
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

	/**
	 * Call-log polling stops while the screen is hidden; onResume restarts it.
	 */
	protected void onStop() {
		isInitUI = false;
		destroyGetCallLogTimer();
		if (grantShow && isShowFloat)
			openFloatWindow();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from QuickAddActivity (308) or CustomerLogEditActivity (406): the countdown restarts
		// when more list entries remain.
		if (requestCode == 308 || requestCode == 406) {
			if (this.recordMode.equals(MODE_LIST) && (this.indexValue + 1) < phoneIdList.size()) {
				if (callAuto) {
					destroyAutoCallTimer();
					startAutoCallTimer();
					tvDialNext.setBackgroundResource(R.drawable.btn_primary_red);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
	}
}
