/*
 * Shows one customer's record and lets the user change its visit stage and tags, manage a
 * follow-up reminder, log a call-in and start an outbound call. onCreate reads the intent extras
 * and then runs initView, initPageData, initEvent and loadData in that order; each later step uses
 * views or fragments set up by the one before. loadData and every user action send their JSON
 * requests from worker threads and report through the shared handler. Its detail branch fills the
 * header, the stage boxes and the tag lists, and stores the reminder ids that deleteAppointment
 * later uses. Screens opened for a result come back to onActivityResult under request codes chosen
 * in this class. A one-second timer drives handleStatus to enable or disable the call button.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.adapter.BaseFragmentAdapter;
import com.jalnevio.mvc.calendar.CalendarEvent;
import com.jalnevio.mvc.calendar.CalendarProviderManager;
import com.jalnevio.mvc.data.obj.AppointmentObj;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.data.service.AppointmentService;
import com.jalnevio.mvc.data.service.MyCallsService;
import com.jalnevio.mvc.dialog.AppointmentDialog;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.PersonInfoDialog;
import com.jalnevio.mvc.menu.CustomerDetailTopMenu;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.net.LineStatusManager;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.customer.CustomerCallFragment;
import com.jalnevio.mvc.ui.customer.CustomerLogFragment;
import com.jalnevio.mvc.ui.customer.CustomerProcessFragment;
import com.jalnevio.mvc.ui.customer.CustomerViewModel;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Control;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.SerializableMap;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;
import com.jalnevio.mvc.widget.LabelsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CustomerDetailActivity extends AppCompatActivity  {

	private static final String TAG = "CustomerDetailActivity";

	/**
	 * Intent extra keys. READONLY makes the screen view-only for most roles. CUSTOMER_ID is the id
	 * sent as phoneId in every request and passed to the three tab fragments.
	 */
	public static final String READONLY = "Readonly";
	public static final String CUSTOMER_ID = "CustomerId";

	private View layRight;
	private RefreshLayout mRefreshLayout;
	private FloatingActionButton fabCall;
	private LoadingDialog progressDialog;
	private PersonInfoDialog personInfoDialog;
	private TextView tvPhoneNumber, tvPhoneRegion, tvCustomerName,
			tvCustomerCompany, tvCreateDate, tvCustomerFrom, tvAppointment, tvAppointmentTime, tvTags, tvTagsId;
	private TextView tvOtherFLagHint;
	private LabelsView labelsOther;
	private View layAppointment, tvAppointmentDelete, layOtherTags;
	private CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5;

	/**
	 * Read once in onCreate. When the extra is absent it is 0, and requests are still sent with
	 * that value.
	 */
	private int customerId;
	private String customerPhone, customerName, customerCompany, customerMemo;
	private boolean isReadonly;

	/**
	 * The default of 2 is replaced in onCreate by UserData.getCallType. The value picks the
	 * confirm text in makeCall, the call screen in doCall, and whether handleStatus checks line
	 * status.
	 */
	private int callType = 2;
	private TabLayout mTabLayout;
	private ViewPager mViewPager;
	private List<Fragment> mFragments;
	private BaseFragmentAdapter mAdapter;

	private AppointmentDialog appDialog;
	/**
	 * Set only by a tap on tvTags, so the tvTagsId watcher sends a tag update for user choices but
	 * not when the detail branch of handler writes tvTagsId.
	 */
	private boolean isClick = false;
	/**
	 * Tag choices in the shape the tag chooser receives: each map has ListItemImage, ListItemTitle
	 * and ListItemId. setTagsData rebuilds it after each tag-list reply.
	 */
	private List<Map<String, Object>> tagsItems = new ArrayList<Map<String, Object>>();
	/**
	 * Holds checkBox1 to checkBox5 in order, so a box's index equals the stage it closes. The
	 * detail branch relies on that order when it ticks boxes up to the stored progress.
	 */
	private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>(){};
	/**
	 * The business tags shown in labelsOther, as ids and names kept in parallel. They are sent to
	 * OtherTagsChoseActivity and replaced by its result or by the next detail reply.
	 */
	private ArrayList<Integer> selectedTagIdList = new ArrayList<>();
	private ArrayList<String> selectedTagNameList = new ArrayList<>();
	/**
	 * The stage last loaded or submitted. updateStage sends it as beforeVisitProgress and then
	 * overwrites it with the new stage.
	 */
	private int historyVisitProgress;
	private static CustomerViewModel customerViewModel;

	private boolean soundOpen;
	/**
	 * Recording path for the call-in record being saved. It is filled from the recording picker
	 * result and written into both the upload and the local call record.
	 */
	private String filePath = "";
	private Timer timer;

	/**
	 * Holds the call-in record picked on RecentCallActivity (id, date, duration, callStatus, sim).
	 * setCallInRecord and saveCallData read its fields.
	 */
	private SerializableMap serializableMap = new SerializableMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);

		// 透明状态栏
		Window window = this.getWindow();
		View decorView = window.getDecorView();
		// The layout flags let content draw under the status bar, and the status bar is then made
		// transparent.
		int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		decorView.setSystemUiVisibility(option);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);

		Intent intent = getIntent();
		isReadonly = intent.getBooleanExtra(READONLY, false);
		// The view model is shared with the fragments through this activity, so the read-only flag
		// has to be set on it before initPageData creates them.
		customerId = intent.getIntExtra(CUSTOMER_ID, 0);
		customerViewModel = new ViewModelProvider(this).get(CustomerViewModel.class);
		customerViewModel.setIsReadOnly(isReadonly);

		callType = UserData.getCallType(this);
		SharedPreferences callConfig = getSharedPreferences("CallConfig", 0);
		// When soundOpen is true, setCallInRecord asks for a recording file for an answered
		// call-in before saving it.
		soundOpen = callConfig.getBoolean("soundOpen", false);

		initView();
		initPageData();
		initEvent();
		loadData();
	}

	@Override
	protected void onDestroy(){
		// The timer runs only if initView created it. Cancelling it and removing pending status
		// messages stops handleStatus from touching fabCall after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handleStatus.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(isFinishing()){
			// Removing the id once the screen is finishing means this intent no longer carries the
			// customer id.
			getIntent().removeExtra(CUSTOMER_ID);
		}
		super.onPause();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.customer_detail);
		layRight = findViewById(R.id.layRight);

		tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
		// The underline marks the number as tappable. Tapping it opens personInfoDialog once the
		// detail reply has built it.
		tvPhoneNumber.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvPhoneNumber.getPaint().setAntiAlias(true);
		tvPhoneRegion = findViewById(R.id.tvPhoneRegion);
		tvCustomerName = findViewById(R.id.tvCustomerName);
		tvCustomerCompany = findViewById(R.id.tvCustomerCompany);
		tvCreateDate = findViewById(R.id.tvCreateDate);
		tvCustomerFrom = findViewById(R.id.tvCustomerFrom);

		tvTags = findViewById(R.id.tvTags);
		tvTagsId = findViewById(R.id.tvTagsId);
		layAppointment = findViewById(R.id.layAppointment);
		tvAppointment = findViewById(R.id.tvAppointment);
		tvAppointmentTime = findViewById(R.id.tvAppointmentTime);
		tvAppointmentDelete = findViewById(R.id.tvAppointmentDelete);

		labelsOther = findViewById(R.id.labelsOther);
		layOtherTags = findViewById(R.id.layOtherTags);

		tvOtherFLagHint = findViewById(R.id.tvOtherFLagHint);
		checkBox1 = findViewById(R.id.checkBox1);
		checkBox2 = findViewById(R.id.checkBox2);
		checkBox3 = findViewById(R.id.checkBox3);
		checkBox4 = findViewById(R.id.checkBox4);
		checkBox5 = findViewById(R.id.checkBox5);
		fabCall = findViewById(R.id.fabCall);

		mRefreshLayout = findViewById(R.id.refreshLayout);
		mRefreshLayout.setPrimaryColorsId(R.color.topBgDark, R.color.white);
		mRefreshLayout.setEnableHeaderTranslationContent(true);
		mTabLayout = findViewById(R.id.tlTabs);
		mViewPager = findViewById(R.id.vpTabs);

		layRight.setVisibility(View.VISIBLE);

		// Roles 1, 4 and 5 lose the call button and reminder deletion but keep the editable stage
		// boxes. Other roles get the status timer only when not expired and not read-only.
		// Otherwise the stage boxes, tag chooser, menu and tag icon are all disabled.
		if (UserData.getRoleType(this) == 1 || UserData.getRoleType(this) == 4 || UserData.getRoleType(this) == 5) {
			fabCall.setVisibility(View.GONE);
			tvAppointmentDelete.setVisibility(View.GONE);
		//坐席有有效期内才可通话
		} else if (!UserData.getHasExpire(this) && !isReadonly) {
			createTimer();
		} else {
			fabCall.setVisibility(View.GONE);
			layRight.setVisibility(View.INVISIBLE);
			tvAppointmentDelete.setVisibility(View.GONE);
			checkBox1.setEnabled(false);
			checkBox2.setEnabled(false);
			checkBox3.setEnabled(false);
			checkBox4.setEnabled(false);
			checkBox5.setEnabled(false);
			tvTags.setEnabled(false);
			tvTags.setCompoundDrawables(null, null, null, null);
			findViewById(R.id.ivLabelsOther).setVisibility(View.GONE);
		}
		// Added after the role checks so the list order is fixed as stage 1 to 5 whatever branch
		// ran.
		checkBoxes.add(checkBox1);
		checkBoxes.add(checkBox2);
		checkBoxes.add(checkBox3);
		checkBoxes.add(checkBox4);
		checkBoxes.add(checkBox5);
	}

	private void initPageData(){
		mTabLayout.addTab(mTabLayout.newTab().setText("历程"));
		mTabLayout.addTab(mTabLayout.newTab().setText("日志"));
		mTabLayout.addTab(mTabLayout.newTab().setText("通话"));

		mFragments = new ArrayList<>();
		// Order matters: refreshFragment and the 224 branch of handler cast mFragments by position
		// 0, 1 and 2.
		mFragments.add(CustomerProcessFragment.newInstance(customerId));
		mFragments.add(CustomerLogFragment.newInstance(customerId));
		mFragments.add(CustomerCallFragment.newInstance(customerId));

		mAdapter = new BaseFragmentAdapter(getSupportFragmentManager(), 1, mFragments);
		mViewPager.setAdapter(mAdapter);
		// Keeping all three pages retained lets refreshFragment reach each fragment even when its
		// tab has not been viewed recently.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mTabLayout.setupWithViewPager(mViewPager);
		// setupWithViewPager rebuilds the tabs from the adapter, so the titles added above are
		// applied again here.
		mTabLayout.getTabAt(0).setText("历程");
		mTabLayout.getTabAt(1).setText("日志");
		mTabLayout.getTabAt(2).setText("通话");
	}

	private void initEvent() {

		// One dialog instance is built here and reopened from menu action 3. Its submit only
		// passes time and memo on to addAppointment.
		appDialog = new AppointmentDialog(this);
		appDialog.build();
		appDialog.setSubmitListener(new AppointmentDialog.SubmitListener() {
			@Override
			public void onSubmitClick(final String appTime, final String appMemo, int phoneId, String phoneNumber, String name) {
				addAppointment(appTime, appMemo);
			}
		});

		tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick() && personInfoDialog != null) {
					personInfoDialog.popOutShadow(tvPhoneNumber, false);
				}
			}
		});

		layRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) {
					// Role 2 opens the menu in read-only mode and role 1 as operator. The menu
					// reports the chosen item back through menuHandler.
					boolean isReadOnly = UserData.getRoleType(CustomerDetailActivity.this) == 2;
					boolean isOperator = UserData.getRoleType(CustomerDetailActivity.this) == 1;
					new CustomerDetailTopMenu(v, menuHandler, isReadOnly, isOperator).showLikePopDownMenu();
				}
			}
		});


		// Each stage box works the same way. isPressed keeps setChecked calls made by code, such
		// as the detail load or the cancel revert, from opening a dialog. On confirm, box k sends
		// stage k when checked and k-1 when unchecked, ticks the lower boxes and clears the higher
		// ones. For example, ticking checkBox3 sets boxes 1 and 2, clears 4 and 5 and sends
		// updateStage(3); unticking it sends 2.
		checkBox1.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (buttonView.isPressed()) {
				MessageDialog.Builder builder = new MessageDialog.Builder(this);
				String text = "是否确认修改进度为”初访“？\n修改操作将体现在进程轴";
				builder.setMessage(text);
				builder.setPositiveButton("确认", (dialog, which) -> {
					// For stage 1 every later box is cleared, whether the box was ticked or
					// unticked.
					checkBox2.setChecked(false);
					checkBox3.setChecked(false);
					checkBox4.setChecked(false);
					checkBox5.setChecked(false);
					if (isChecked) {
						updateStage(1);
					} else {
						updateStage(0);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel flips the box back to its state before the tap. isPressed is
						// false for this call, so no second dialog opens.
						if (checkBox1.isChecked()) {
							checkBox1.setChecked(false);
						} else {
							checkBox1.setChecked(true);
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		checkBox2.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (buttonView.isPressed()) {
				MessageDialog.Builder builder = new MessageDialog.Builder(this);
				String text = "是否确认修改进度为”意向“？\n修改操作将体现在进程轴";
				builder.setMessage(text);
				builder.setPositiveButton("确认", (dialog, which) -> {
					checkBox1.setChecked(true);
					checkBox3.setChecked(false);
					checkBox4.setChecked(false);
					checkBox5.setChecked(false);

					if (isChecked) {
						updateStage(2);
					} else {
						updateStage(1);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkBox2.isChecked()) {
							checkBox2.setChecked(false);
						} else {
							checkBox2.setChecked(true);
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		checkBox3.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (buttonView.isPressed()) {
				MessageDialog.Builder builder = new MessageDialog.Builder(this);
				String text = "是否确认修改进度为”报价“？\n修改操作将体现在进程轴";
				builder.setMessage(text);
				builder.setPositiveButton("确认", (dialog, which) -> {
					checkBox1.setChecked(true);
					checkBox2.setChecked(true);
					checkBox4.setChecked(false);
					checkBox5.setChecked(false);

					if (isChecked) {
						updateStage(3);
					} else {
						updateStage(2);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkBox3.isChecked()) {
							checkBox3.setChecked(false);
						} else {
							checkBox3.setChecked(true);
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		checkBox4.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (buttonView.isPressed()) {
				MessageDialog.Builder builder = new MessageDialog.Builder(this);
				String text = "是否确认修改进度为”成交“？\n修改操作将体现在进程轴";
				builder.setMessage(text);
				builder.setPositiveButton("确认", (dialog, which) -> {
					checkBox1.setChecked(true);
					checkBox2.setChecked(true);
					checkBox3.setChecked(true);
					checkBox5.setChecked(false);

					if (isChecked) {
						updateStage(4);
					} else {
						updateStage(3);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkBox4.isChecked()) {
							checkBox4.setChecked(false);
						} else {
							checkBox4.setChecked(true);
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		checkBox5.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (buttonView.isPressed()) {
				MessageDialog.Builder builder = new MessageDialog.Builder(this);
				String text = "是否确认修改进度为”作废“？\n修改操作将体现在进程轴";
				builder.setMessage(text);
				builder.setPositiveButton("确认", (dialog, which) -> {
					// Ticking this box freezes boxes 1 to 4 and sends stage 5. Unticking it
					// re-enables them, clears them all and sends stage 0, so the customer restarts
					// from no progress.
					if (isChecked) {
						checkBox1.setEnabled(false);
						checkBox2.setEnabled(false);
						checkBox3.setEnabled(false);
						checkBox4.setEnabled(false);
						updateStage(5);
					} else {
						checkBox1.setEnabled(true);
						checkBox2.setEnabled(true);
						checkBox3.setEnabled(true);
						checkBox4.setEnabled(true);
						checkBox1.setChecked(false);
						checkBox2.setChecked(false);
						checkBox3.setChecked(false);
						checkBox4.setChecked(false);
						updateStage(0);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkBox5.isChecked()) {
							checkBox5.setChecked(false);
						} else {
							checkBox5.setChecked(true);
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// The header is reloaded through handler and each tab reloads itself. The refresh
				// spinner stops when the first handler message arrives.
				loadData();
				refreshFragment();
			}
		});

		fabCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					makeCall();
				}
			}
		});
		tvAppointmentDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					deleteAppointment();
				}
			}
		});
		tvTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					isClick = true;
					Control.DataChoice(CustomerDetailActivity.this, tagsItems, tvTags, tvTagsId, "请选择客户标签：", false, true, false);
				}
			}
		});
		// The chooser writes the picked id into tvTagsId. The change is sent to the server only
		// after a tvTags tap, and isClick is cleared after the first change so later writes stay
		// local.
		tvTagsId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				if (isClick) {
					if (tvTagsId.getText().toString().length() > 0) {
						new Thread(() -> {
							JSONObject listObj = new JSONObject();
							listObj.put("phoneId", customerId);
							// An empty id or "0" is sent as tagId 0. Any other text is parsed as
							// the integer id.
							if (tvTagsId.getText().toString().equals("0") ||
									tvTagsId.getText().toString().isEmpty()) {
								listObj.put("tagId", 0);
							} else {
								listObj.put("tagId", Integer.parseInt(tvTagsId.getText().toString()));
							}
							Api.getInstance().handleUpdateCustomerTag(listObj.toJSONString(), handler, CustomerDetailActivity.this);
						}).start();
					}
					isClick = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Roles other than 1 become read-only here when expired or opened read-only. In that case
		// the business tag area gets no click listeners at all.
		boolean isReadOnly = UserData.getRoleType(this) != 1 && (UserData.getHasExpire(this) || isReadonly);
		if (!isReadOnly) {
			layOtherTags.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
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
	}

	private void setOtherTags(){
		// Sends the current ids and names so the chooser can start with them ticked. The reply
		// arrives in onActivityResult under request code 606.
		Intent intent=new Intent(this,OtherTagsChoseActivity.class);
		intent.putIntegerArrayListExtra("SelectedTagIdList",selectedTagIdList);
		intent.putStringArrayListExtra("SelectedTagNameList",selectedTagNameList);
		startActivityForResult(intent,606);
	}

	/**
	 * Rebuilds the chooser list from the server tag list. Entries whose tagIsHide is true are
	 * skipped, and the rest are copied into the key names the chooser reads.
	 */
	private void setTagsData(List<Map<String, Object>> list) {
		tagsItems.clear();
		for (int i = 0; i < list.size(); i++) {
			if (!(boolean) list.get(i).get("tagIsHide")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ListItemImage", list.get(i).get("tagColor"));
				map.put("ListItemTitle", list.get(i).get("tagName"));
				map.put("ListItemId", list.get(i).get("tagId"));
				tagsItems.add(map);
			}
		}
	}


	/**
	 * Calls refreshData on each tab in the order set in initPageData. The casts fail if that order
	 * changes.
	 */
	private void refreshFragment(){
		((CustomerProcessFragment)mFragments.get(0)).refreshData();
		((CustomerLogFragment)mFragments.get(1)).refreshData();
		((CustomerCallFragment)mFragments.get(2)).refreshData();
	}

	@SuppressLint("HandlerLeak")
	Handler handleStatus = new Handler() {
		public void handleMessage(Message msg) {
			if (callType == 1) {
				if (LineStatusManager.getInstance().getOnlineStatus() &&
						LineStatusManager.getInstance().getRegStatus()) {
					fabCall.setEnabled(true);
				}else {
					fabCall.setEnabled(false);
				}
			}else {
				fabCall.setEnabled(true);
			}
		}
	};

	/**
	 * A blocking dialog stays until the handler's next message dismisses it. historyVisitProgress
	 * is overwritten right after the request call returns and before any reply is checked, so the
	 * next change sends this stage as its before value.
	 */
	private void updateStage(int stage) {
		LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
		builder.setTitle("正在提交");
		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				JSONObject listObj = new JSONObject();
				listObj.put("phoneId", customerId);
				listObj.put("beforeVisitProgress", historyVisitProgress);
				listObj.put("afterVisitProgress", stage);
				Api.getInstance().handleCustomerVisitProgress(listObj.toJSONString(), handler, CustomerDetailActivity.this);
				historyVisitProgress = stage;
				Common.setDataChangedFlag(CustomerDetailActivity.this);
			}
		}.start();
	}

	private void createTimer() {
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handleStatus.sendEmptyMessage(0);
			}
		};
		// Delay 0 updates the button state as soon as the screen opens.
		timer.schedule(task, 0, 1000); // 立即启动，每1s执行一次
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every message whatever its code, so any reply ends the pull-to-refresh and
			// closes the submit dialog.
			mRefreshLayout.finishRefresh();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == 226) {
				// In every branch below, a code of 10000 is the only success value; any other code
				// shows the server message in an error toast.
				ResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					customerPhone = (String) result.getResult().get("phoneNumber");
					boolean isHideCustomer = false;
					// A read-only view by role 2 masks the number and marks the info dialog as
					// hiding the customer. Later calls, WeChat and edits then use the masked
					// number.
					if (isReadonly && UserData.getRoleType(CustomerDetailActivity.this) == 2) {
						customerPhone = Common.getPhoneMask(customerPhone);
						isHideCustomer = true;
					}

					tvPhoneNumber.setText(customerPhone);
					tvPhoneRegion.setText(result.getResult().get("phoneLocation") + " (" + result.getResult().get("phoneOperator") + ")");
					customerName = (String) result.getResult().get("cname");
					customerCompany = (String) result.getResult().get("company");
					customerMemo = (String) result.getResult().get("memo");
					tvCustomerName.setText("客户姓名：" + customerName);
					tvCustomerCompany.setText("公司名称：" + customerCompany);
					tvCreateDate.setText("创建日期：" + result.getResult().get("createTime"));
					tvCustomerFrom.setText("来源：" + Common.phoneSourceMap.get(result.getResult().get("source")));

					// The value is read as an int; updateStage later sends it as the before-stage.
					historyVisitProgress = (int)result.getResult().get("visitProgress");
					tvTags.setText((String) result.getResult().get("tagName"));
					tvTagsId.setText(String.valueOf((int) result.getResult().get("tagId")));

					// A new dialog is built on each reply so it carries the number as just shown,
					// masked or not.
					personInfoDialog = new PersonInfoDialog(CustomerDetailActivity.this, false, isHideCustomer);
					personInfoDialog.build(customerId, customerPhone, 4, 0);

					// Ticks the boxes whose index is below the progress. For progress 3, indexes
					// 0, 1 and 2 (boxes 1 to 3) are ticked and the loop stops at index 3. Progress
					// 0 ticks none, and 5 or more ticks only checkBox5.
					if (historyVisitProgress < 5) {
						for (CheckBox checkBox: checkBoxes) {
							if (checkBoxes.indexOf(checkBox) == historyVisitProgress) {
								break;
							}
							checkBox.setChecked(true);
						}
					}else {
						checkBox5.setChecked(true);
					}

					// Both name and id lists are replaced on every reply, even when empty, so a
					// second load does not keep tags from the first.
					JSONArray businessTagNameArray = (JSONArray)result.getResult().get("businessTagNameArray");
					if (businessTagNameArray.size() > 0){
						selectedTagNameList = new ArrayList<>();
						for (int i = 0; i < businessTagNameArray.size(); i++){
							selectedTagNameList.add(businessTagNameArray.get(i).toString());
						}
						labelsOther.setLabels(selectedTagNameList);
						labelsOther.setVisibility(View.VISIBLE);
						tvOtherFLagHint.setVisibility(View.GONE);
					}else {
						selectedTagNameList = new ArrayList<>();
						labelsOther.removeAllViews();
						labelsOther.setVisibility(View.GONE);
						tvOtherFLagHint.setVisibility(View.VISIBLE);
					}
					JSONArray businessTagIdArray = (JSONArray) result.getResult().get("businessTagIdArray");
					if (businessTagIdArray.size() > 0){
						selectedTagIdList = new ArrayList<>();
						for (int i = 0; i < businessTagIdArray.size(); i++){
							selectedTagIdList.add((int)businessTagIdArray.get(i));
						}
					}else {
						selectedTagIdList = new ArrayList<>();
					}

					// With no visitContent the reminder block is hidden. Otherwise its text and
					// time are shown, and the event and visit ids are kept for deleteAppointment.
					if (result.getResult().get("visitContent") == null ||
							result.getResult().get("visitContent").toString().isEmpty()) {
						layAppointment.setVisibility(View.GONE);
					} else {
						tvAppointment.setText((String) result.getResult().get("visitContent"));
						tvAppointmentTime.setText((String) result.getResult().get("visitDatetime"));
						latestVisitEventId = Long.valueOf((int) result.getResult().get("eventId"));
						latestVisitId = (int) result.getResult().get("visitId");
						layAppointment.setVisibility(View.VISIBLE);
					}
				} else {
					Toasty.error(CustomerDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			} else if (msg.what == 224) {
				// Only the history tab is refreshed, since this branch's reply affects only that
				// tab.
				ResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					((CustomerProcessFragment)mFragments.get(0)).refreshData();
				} else {
					Toasty.error(CustomerDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			} else if (msg.what == 233) {
				// A list reply feeds the tag chooser through setTagsData.
				ListResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
				if (result.getCode() == 10000) {
					setTagsData(result.getResult());
				} else {
					Toasty.error(CustomerDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			}else if (msg.what == 502) {
				ResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					// The data-changed flag is set only after the server accepts the change.
					Common.setDataChangedFlag(CustomerDetailActivity.this);
					Toasty.success(CustomerDetailActivity.this, "客户信息标签设置成功！", Toast.LENGTH_SHORT, true).show();
				} else {
					Toasty.error(CustomerDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			}  else if (msg.what == 138) {
				ResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					Common.setDataChangedFlag(CustomerDetailActivity.this);
					Toasty.success(CustomerDetailActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
				} else {
					Toasty.error(CustomerDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			} else if (msg.what == 999) {
				// 999 and 998 show a top bar instead of a toast. The text differs: connection
				// failure versus timeout.
				TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(),
						"\n网络连接失败，请检查手机网络...", 0);
				snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				snackbar.show();
			} else if (msg.what == 998) {
				TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(),
						"\n网络连接超时，请检查手机网络...", 0);
				snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				snackbar.show();
			} else if (msg.what == 624) {
				refreshFragment();
				Toasty.success(CustomerDetailActivity.this, "来电记录已添加，可记录日志！", Toast.LENGTH_SHORT, true).show();
				Intent intent = new Intent(CustomerDetailActivity.this, CustomerLogEditActivity.class);
				intent.putExtra("LogMode", "NewLog");
				intent.putExtra(CUSTOMER_ID, customerId);
				intent.putExtra("FromCall", true);
				startActivityForResult(intent, 406);
			} else if (msg.what == 132) {
				ResultBean result = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
				if (result.getCode() == 10000) {
					Toasty.success(CustomerDetailActivity.this, "回访提醒已提交，请关注手机提醒！", Toast.LENGTH_SHORT, true).show();
					loadData();   // the new reminder's ids, for deleting it from this screen
				} else {
					Toasty.error(CustomerDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			}
		}
	};

	/**
	 * Both requests run one after the other on one worker thread and reply through handler. The
	 * detail reply and the tag list reply can therefore arrive as two separate messages.
	 */
	private void loadData(){
		new Thread(){
			@Override
			public void run(){
				Map<String, Object> map = new HashMap<>();
				map.put("phoneId", customerId);
				Api.getInstance().handleGetCustomerDetail(map, handler, CustomerDetailActivity.this);

				Map<String, Object> mapTag = new HashMap<>();
				mapTag.put("isDefault", false);
				mapTag.put("isCustomer", true);
				Api.getInstance().handleListTag(mapTag, handler, CustomerDetailActivity.this);
			}
		}.start();
	}

	private void makeCall() {
		// Once the user confirms a first call, the flag is stored, so later taps call directly
		// without the dialog.
		if (UserData.getHasCallRemind(CustomerDetailActivity.this)) {
			doCall();
		} else {
			String callInfo = "是否开始外呼？";
			// The prompt names the call mode. Types 3, 6, 7, 8, 11, 13 and 14 share one text, as
			// do 5 and 9. Any other type gets the plain prompt.
			if (callType == 1) {
				callInfo = "是否开始用网络电话外呼？";
			} else if (callType == 3 || callType == 6 || callType == 7 || callType == 8 || callType == 11 || callType == 13 || callType == 14) {
				callInfo = "是否开始用回拨模式外呼？";
			} else if (callType == 4) {
				callInfo = "是否开始用呼转模式外呼？";
			} else if (callType == 5 || callType == 9) {
				callInfo = "是否开始用AXB模式外呼？";
			}
			MessageDialog.Builder builder = new MessageDialog.Builder(this);
			builder.setMessage(callInfo);
			// The flag is saved and doCall runs on a new thread, not on the dialog's click thread.
			builder.setPositiveButton("确认", (dialog, which) -> new Thread() {
				@Override
				public void run() {
					UserData.setHasCallRemind(CustomerDetailActivity.this, true);
					doCall();
				}
			}.start());
			builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
			builder.create().show();
		}
	}

	private void doCall() {
		Common.setDataChangedFlag(CustomerDetailActivity.this);
		// Each call type opens its own call screen with the same extras: single record mode, this
		// customer, task class 4 and call way 11. Each uses its own request code so
		// onActivityResult can refresh the tabs when it returns. Type 1 uses 301, types 3 and 7
		// use 304, 6 uses 306, 5 uses 305, 8, 11, 13 and 14 use 706, 9 uses 705, and any other
		// type opens SimCallActivity under 303.
		if (callType == 1) {
			Intent intent = new Intent(getApplicationContext(), SipCallActivity.class);//sip 呼叫
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("FromCRM", true);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 301);
		} else if (callType == 3 || callType == 7) {
			Intent intent = new Intent(getApplicationContext(), CBCallActivity.class);//回呼
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("FromCRM", true);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 304);
		} else if (callType == 6) {//CBT呼叫
			Intent intent = new Intent(getApplicationContext(), CBTCallActivity.class);
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("FromCRM", true);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 306);
		} else if (callType == 5) {//AXB呼叫
			Intent intent = new Intent(getApplicationContext(), AXBCallActivity.class);
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("FromCRM", true);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 305);
		} else if (callType == 8 || callType == 11 || callType == 13 || callType == 14) {
			Intent intent = new Intent(getApplicationContext(), CBDCallActivity.class);//CBD呼叫
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("FromCRM", true);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 706);
		} else if (callType == 9) {//AXBD呼叫
			Intent intent = new Intent(getApplicationContext(), AXBDCallActivity.class);
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("FromCRM", true);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 705);
		} else {
			Intent intent = new Intent(getApplicationContext(), SimCallActivity.class);
			intent.putExtra("RecordMode", "SINGLE");
			intent.putExtra("PhoneNumber", customerPhone);
			intent.putExtra("Name", customerName);
			// Only the fallback screen also receives the company name.
			intent.putExtra("Company", customerCompany);
			intent.putExtra("PhoneId", customerId);
			intent.putExtra("TaskClass", 4);
			intent.putExtra("FromCRM", true);
			intent.putExtra("CallWay", 11);
			startActivityForResult(intent, 303);
		}
	}

	private void addAppointment(String appTime, String appMemo) {
		// The reminder is written to the device calendar, so without WRITE_CALENDAR nothing is
		// saved and the user is sent through the grant flow instead.
		if (XXPermissions.isGranted(this, Manifest.permission.WRITE_CALENDAR)) {
			setAppointment(appTime, appMemo);
		} else {
			perCheckGrant();
		}
	}

	private void perCheckGrant() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage("请开启日历访问授权，以便我们可以设置预约提醒。");
		builder.setCancelAble(false);
		builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After a permanent denial, recorded as "Never" by getPermission, the system
				// prompt cannot be shown again, so the user is sent to the in-app permission
				// screen instead.
				String value = PermissionCheck.getValue(CustomerDetailActivity.this, "Calendar");
				if (value.equals("Never")) {
					Intent intent = new Intent(CustomerDetailActivity.this, MyPermission.class);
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
		//申请日历权限
		XXPermissions.with(this)
				.permission(Manifest.permission.WRITE_CALENDAR)
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean allGranted) {
						// The appointment that triggered the request is not resubmitted; the user
						// is asked to enter it again.
						if (allGranted) {
							Toasty.warning(CustomerDetailActivity.this, "请重新填写预约回访提醒试试！",
									Toast.LENGTH_LONG, true).show();
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean doNotAskAgain) {
						// Records whether the system will ask again, which decides the route
						// perCheckGrant takes on the next attempt.
						if (doNotAskAgain) {
							PermissionCheck.setValue(CustomerDetailActivity.this, "Calendar", "Never");
						} else {
							PermissionCheck.setValue(CustomerDetailActivity.this, "Calendar", "False");
						}
						noPermissionExit();
					}
				});
	}

	private void noPermissionExit() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage("您未同意日历权限，无法设置回访提醒服务。\n您可以在 个人中心\\授权管理 中重新开启授权");
		builder.setCancelAble(false);
		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void setAppointment(final String appTime, final String appMemo) {
		// The title is "回访提醒 - " plus the number, with the name in brackets when it is non-empty.
		// For example, a customer with an empty name gets just the number.
		String title = "回访提醒 - " + customerPhone;
		if (!customerName.equals("")) {
			title += "(" + customerName + ")";
		}
		//添加日历提醒事件
		final long eventId = CalendarProviderManager.addCalendarEvent(this,
				new CalendarEvent(title, appMemo, "", Common.getTimeMillisFromString(appTime),
						Common.getTimeMillisFromString(appTime) + 60000, 0, null));
		// An event id of -1 or -2 counts as failure: nothing is sent, stored or shown. On success
		// the calendar event lasts one minute, starting at appTime and ending 60000 ms later.
		if (eventId != -1 && eventId != -2) {
			new Thread() {
				@Override
				public void run() {
					// The server record carries the calendar event id so a later delete can remove
					// both. The server reply arrives under 132, which reloads the detail to learn
					// the new visit id.
					JSONObject listObj = new JSONObject();
					listObj.put("phoneId", customerId);
					listObj.put("visitContent", appMemo);
					listObj.put("taskClass", 4);
					listObj.put("eventId", eventId);
					listObj.put("visitDatetime", appTime);
					listObj.put("remindType", 2);
					Api.getInstance().handleCreateAppointment(listObj.toJSONString(), handler, CustomerDetailActivity.this);
					// The local copy gets a fresh random id. Any error while saving it is ignored,
					// so the server record and calendar event stay as they are.
					try {
						//处理本地数据
						AppointmentService service = new AppointmentService(CustomerDetailActivity.this);
						AppointmentObj obj = new AppointmentObj();
						obj.setAppointmentId(UUID.randomUUID().toString());
						obj.setEventId(String.valueOf(eventId));
						obj.setNoticeTime(appTime);
						obj.setRemindType("2");
						obj.setPhoneId(customerId);
						obj.setPhoneNumber(customerPhone);
						obj.setCName(customerName);
						obj.setContent(appMemo);
						service.add(obj);
					} catch (Exception e) {
					}
				}
			}.start();
			// The block is shown straight away from the local values, before the server replies.
			tvAppointment.setText(appMemo);
			tvAppointmentTime.setText(appTime);
			if (layAppointment.getVisibility() == View.GONE) {
				layAppointment.setVisibility(View.VISIBLE);
			}
		}
	}

	private void deleteAppointment() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage("是否确认删除该回访提醒记录？");
		builder.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the ids stored by the last detail reply, so the removed calendar event,
				// server visit and local row are the ones shown on screen. The block is hidden
				// before the server answers.
				CalendarProviderManager.deleteCalendarEvent(CustomerDetailActivity.this, latestVisitEventId);
				layAppointment.setVisibility(View.GONE);
				new Thread() {
					@Override
					public void run() {
						JSONObject listObj = new JSONObject();
						listObj.put("visitId", latestVisitId);
						listObj.put("phoneId", customerId);
						Api.getInstance().handleDeleteAppointment(listObj.toJSONString(), handler, CustomerDetailActivity.this);
						AppointmentService appointmentService = new AppointmentService(CustomerDetailActivity.this);
						// The local row is matched by customer id and calendar event id, both as
						// strings.
						appointmentService.delete(String.valueOf(customerId), String.valueOf(latestVisitEventId));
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

	private long latestVisitEventId;
	private int latestVisitId;

	/**
	 * Receives the item picked in CustomerDetailTopMenu: 1 edit, 2 release, 3 reminder dialog, 4
	 * WeChat, 5 add a call-in. Any other code does nothing.
	 */
	public Handler menuHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					editCustomer();
					break;
				case 2:
					releaseCustomer();
					break;
				case 3:
					appDialog.popOutShadow(tvPhoneNumber);
					break;
				case 4:
					Common.addWeChat(CustomerDetailActivity.this, customerPhone);
					break;
				case 5:
					addCallIn();
					break;
			}
		}
	};

	private void addCallIn() {
		// The picked call comes back under 408 in the ResultRecent extra.
		Intent intent = new Intent(CustomerDetailActivity.this, RecentCallActivity.class);
		intent.putExtra("RealPhoneNumber", customerPhone);
		intent.putExtra("PhoneNumber", customerPhone);
		intent.putExtra("IsCallIn", true);
		startActivityForResult(intent, 408);
	}

	/**
	 * The edit screen starts from the values of the last detail reply. Its result returns under
	 * 407.
	 */
	private void editCustomer() {
		Intent intent = new Intent(CustomerDetailActivity.this, CustomerEditActivity.class);
		intent.putExtra("EditMode", "ModifyCustomer");
		intent.putExtra("CustomerId", customerId);
		intent.putExtra("CustomerPhone", customerPhone);
		intent.putExtra("CustomerName", customerName);
		intent.putExtra("CustomerCompany", customerCompany);
		intent.putExtra("CustomerMemo", customerMemo);
		startActivityForResult(intent, 407);
	}

	private void releaseCustomer() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this);
		builder.setMessage("是否确认将客户“" + customerPhone + "”释放到客户公海？");
		// The data-changed flag is set before the release request, and the screen closes once the
		// request call returns, without waiting for the handler's reply.
		builder.setPositiveButton("确认", (dialog, which) -> {
			new Thread() {
				@Override
				public void run() {
					Common.setDataChangedFlag(CustomerDetailActivity.this);
					JSONObject listObj = new JSONObject();
					listObj.put("phoneId", customerId);
					Api.getInstance().handleReleaseCustomer(listObj.toJSONString(), handler, CustomerDetailActivity.this);
					finish();
				}
			}.start();
		});
		builder.setNegativeButton("取消", (dialog, which) -> {
			dialog.dismiss();
		});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Common.getIntentExtras supplies the bundle for every branch below; each branch checks it
		// for null before use.
		Bundle bundle = Common.getIntentExtras(data);
		if (requestCode == 407 || requestCode == 302) {
			if (bundle != null) {
				// Only "Y" triggers a reload. personInfoDialog is rebuilt at once with the number
				// still held, and the detail reply builds it again once it arrives.
				if (bundle.getString("DataChanged").equals("Y")) {
					loadData();
					personInfoDialog.build(customerId, customerPhone, 4, 0);
					Common.setDataChangedFlag(CustomerDetailActivity.this);
				}
			}
		} else if (requestCode == 408) {
			if (bundle != null) {
				if (bundle.containsKey("ResultRecent")) {//选择来电记录
					serializableMap = (SerializableMap) bundle.get("ResultRecent");
					// A call already saved locally under the same system call id is rejected, so
					// one call-in cannot be logged twice.
					if (new MyCallsService(this).hasAdd(serializableMap.getMap().get("id").toString())) {
						Common.ShowMessage(this, "这通来电记录已经添加过了！");
					} else {
						String time = Common.getDateAlarm(serializableMap.getMap().get("date").toString());
						// The duration is in seconds and is multiplied by 1000 for the formatter.
						// For example, "75" becomes 75000 ms before formatting.
						String duration = Common.timeFormat(Common.parseInt(serializableMap.getMap().get("duration").toString()) * 1000);//时分秒
						MessageDialog.Builder builder = new MessageDialog.Builder(CustomerDetailActivity.this);
						builder.setMessage("确认添加 " + time + "接听的，通话时长为" + duration + "秒的来电记录吗？");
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
				}
			}
		} else if (requestCode == 409) {
			if (bundle != null) {
				if (bundle.containsKey("ResultPath")) {//是否选择了录音文件
					filePath = bundle.getString("ResultPath");
					// ResultIsCallIn from the picker decides which branch of saveCallData runs.
					// Without a ResultPath, nothing is saved.
					saveCallData(bundle.getBoolean("ResultIsCallIn",false));
				}
			}
		} else if (requestCode == 303 || requestCode == 304
				|| requestCode == 306 || requestCode == 301
				|| requestCode == 305 || requestCode == 706
				|| requestCode == 705) {
			// Each request code started in doCall lands here, so the tabs show the new call after
			// any call screen closes.
			refreshFragment();
		} else if(requestCode == 606){
			if(bundle!=null){
				if(bundle.containsKey("ReturnTagIdList")) {
					selectedTagIdList = bundle.getIntegerArrayList("ReturnTagIdList");
					selectedTagNameList = bundle.getStringArrayList("ReturnTagNameList");
					if(selectedTagNameList.size()>0){
						labelsOther.setLabels(selectedTagNameList);
						labelsOther.setVisibility(View.VISIBLE);
						tvOtherFLagHint.setVisibility(View.GONE);
					}else {
						tvOtherFLagHint.setVisibility(View.VISIBLE);
						labelsOther.setVisibility(View.GONE);
					}
					// The ids are copied into an array before the worker thread starts and sent as
					// businessTagIdArray. An empty array is sent when every tag was removed.
					Integer[] idArray=new Integer[selectedTagIdList.size()];
					selectedTagIdList.toArray(idArray);
					new Thread(() -> {
						JSONObject listObj = new JSONObject();
						listObj.put("phoneId", customerId);
						listObj.put("businessTagIdArray", idArray);
						Api.getInstance().handleCustomerBusinessTag(listObj.toJSONString(), handler, CustomerDetailActivity.this);
					}).start();
				}
			}
		} else if (requestCode == 406) {
			refreshFragment();
		}
	}

	private void setCallInRecord() {
		// Only a call-in with callStatus "1" asks for a recording when sound is enabled. filePath
		// is cleared first so an earlier recording is not attached; the save then runs from the
		// 409 result. Other cases save at once with the current filePath.
		if (soundOpen && serializableMap.getMap().get("callStatus").equals("1")) {//选择录音文件
			filePath = "";
			Intent intent = new Intent(this, RecentSoundActivity.class);
			intent.putExtra("IsCallIn",true);
			intent.putExtra("OnlyPath",false);
			intent.putExtra("CallTime",serializableMap.getMap().get("date"));
			intent.putExtra("PhoneNumber",customerPhone);
			startActivityForResult(intent,409);
		}else {
			saveCallData(true);
		}
	}

	private void saveCallData(boolean isCallIn) {
		SharedPreferences callConfig = getSharedPreferences("CallConfig", 0);
		String transferPhone = callConfig.getString("CallTransferPhone", "");
		// The transfer number from CallConfig is sent only when the configured call type is 4.
		// Otherwise it is sent as an empty string.
		if (UserData.getCallType(this) != 4) {
			transferPhone = "";
		}
		JSONObject listObj = new JSONObject();
		listObj.put("phoneId", customerId);
		// An empty duration is sent as 0 seconds.
		listObj.put("callLen", serializableMap.getMap().get("duration").equals("") ? 0 : Integer.parseInt(serializableMap.getMap().get("duration")));
		listObj.put("callTime", serializableMap.getMap().get("date"));
		// The server value is one more than the stored status, and an empty status is sent as 1.
		// For example, a status of "1" is uploaded as 2, while the local record below keeps 1.
		listObj.put("callStatus", serializableMap.getMap().get("callStatus").equals("") ? 1 : 1 + Integer.parseInt(serializableMap.getMap().get("callStatus")));
		// A call-in is sent with card -1, no transfer number and call type 2. Otherwise the SIM
		// slot (empty gives 0), the transfer number and the configured call type are used.
		if (isCallIn) {
			listObj.put("cardSequence",  -1);
			listObj.put("transferPhoneNumber", "");
			listObj.put("callType", 2);
		}else {
			listObj.put("cardSequence", serializableMap.getMap().get("sim").equals("") ? 0 : Integer.parseInt(serializableMap.getMap().get("sim")));
			listObj.put("transferPhoneNumber", transferPhone);
			listObj.put("callType", callType);
		}
		listObj.put("filepath", filePath);
		listObj.put("callWay", 11);
		Api.getInstance().handleUploadDialResultDirect(listObj.toJSONString(), handler, this);

		MyCallsService myCallsService = new MyCallsService(CustomerDetailActivity.this);
		String callId = UUID.randomUUID().toString();
		MyCallsObj obj = new MyCallsObj();
		obj.setCallId(callId);
		obj.setPhoneId(customerId);
		obj.setCallEnd(serializableMap.getMap().get("date"));
		obj.setCallLen(serializableMap.getMap().get("duration").equals("") ? 0 : Integer.parseInt(serializableMap.getMap().get("duration")));
		obj.setCallStatus(serializableMap.getMap().get("callStatus").equals("") ? 0 : Integer.parseInt(serializableMap.getMap().get("callStatus")));
		obj.setRecordPath(filePath);
		// With no recording the path is empty, the file check fails and the record size is 0.
		File file = new File(filePath);
		if (file.exists()) {
			obj.setRecordSize(file.length());
		} else {
			obj.setRecordSize(0);
		}
		// The system call id saved here is the key that hasAdd checks, which stops the same
		// call-in from being added twice.
		obj.setSysCallId(Common.parseInt(serializableMap.getMap().get("id")));
		obj.setCallSim(Common.parseInt(serializableMap.getMap().get("sim")));
		obj.setPhoneNumber(customerPhone);
		obj.setUserId(UserData.getUserId(CustomerDetailActivity.this));
		myCallsService.addOther(obj);
	}
}
