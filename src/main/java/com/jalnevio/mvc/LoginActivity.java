/*
 * Runs the login screen. It validates the account, seat number and password, sends login requests
 * on background threads, and handles server replies in the main-thread `handler` field. A
 * successful login reply is saved to the "login" preferences, then device info is uploaded and a
 * WeChat config request is sent. Only a config reply (what 218) with code 10000 marks the user as
 * logged in and opens MainActivity. The personal/company toggle is saved in the "userInfo"
 * preferences and re-read in onResume. Agreement acceptance, guest-mode roles, QR-code scanning
 * with its camera-permission flow, and channel detection are side paths that feed the same screen.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDemoChoseDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.DeviceInfoModel;
import com.jalnevio.mvc.util.FirstRunUtil;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.StatusBarUtil;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {
	private EditText etPhoneNumber, etUserNumber, etPassword;
	private RadioGroup rgType;
	private RadioButton rdTypeSeat, rdTypeManage;
	private TextView tvUserType;
	private CheckBox checkBox;
	private View layHelp, ivHelp, ivClose;
	/**
	 * isSeat is true while the seat radio button is selected; the rgType listener and
	 * checkHelpLogin set it, and getForget reads it. isPersonal mirrors the "isPersonal"
	 * preference.
	 */
	private boolean isSeat = false, isPersonal;
	/**
	 * Replaced by each qrCodeLogin or doLogin call and dismissed later by the handler, so only the
	 * most recent dialog is tracked.
	 */
	private LoadingDialog progressDialog;
	private static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		StatusBarUtil.immersive(this);

		etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		etUserNumber = (EditText) findViewById(R.id.etUserNumber);
		etPassword = (EditText) findViewById(R.id.etPassword);
		rgType = (RadioGroup) findViewById(R.id.rgType);
		rdTypeSeat = (RadioButton) findViewById(R.id.rdTypeSeat);
		rdTypeManage = (RadioButton) findViewById(R.id.rdTypeManage);
		tvUserType = (TextView) findViewById(R.id.tvUserType);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		layHelp = findViewById(R.id.layHelp);
		ivHelp = findViewById(R.id.ivHelp);
		ivClose = findViewById(R.id.ivClose);
		layHelp.setVisibility(View.GONE);
		// The default of true means that on first launch, with no stored key, the screen starts in
		// personal mode.
		SharedPreferences userInfo = getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		isPersonal = userInfo.getBoolean("isPersonal", true);
		//检查用户协议
		checkAgreement();
		//是否渠道登录
		checkChannel();
		//读取预存的坐席账号，方便直接登录
		checkHelpLogin();

		//隐藏二维码登录
		findViewById(R.id.btnQrCode).setVisibility(View.GONE);
		findViewById(R.id.tvQrCode).setVisibility(View.GONE);

		// Flips between personal and company mode and saves the choice so that onResume restores
		// the same mode.
		tvUserType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = userInfo.edit();
				if (isPersonal){
					// 个人版修改为公司版
					editor.putBoolean("isPersonal", false);
					isPersonal = false;
					rgType.setVisibility(View.VISIBLE);
					tvUserType.setText("切到个人版\n[当前公司版登录]");
				}else{
					editor.putBoolean("isPersonal", true);
					isPersonal = true;
					// Forcing the manage radio fires the rgType listener, which hides and clears
					// the seat-number field and resets isSeat. Personal mode therefore never sends
					// a seat number.
					rdTypeManage.setChecked(true);
					rgType.setVisibility(View.GONE);
					tvUserType.setText("切到公司版\n[当前个人版登录]");
				}
				// apply() writes asynchronously; the in-memory isPersonal field is already
				// updated, so the UI does not wait on the write.
				editor.apply();
			}
		});

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.hideKeyboard(LoginActivity.this);		//收起键盘
				// Debounces rapid repeat taps so that two login threads and two progress dialogs
				// are not started.
				if (Common.isNotFastDoubleClick()) {
					getLogin();
				}
			}
		});

		findViewById(R.id.btnQrCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					// The QR path requires the agreement checkbox up front. Password login instead
					// asks through setCheckBoxChose after its other checks pass.
					if (!checkBox.isChecked()) {
						Toasty.warning(LoginActivity.this, "请阅读用户协议和隐私政策并勾选！", Toast.LENGTH_SHORT, true).show();
						return;
					}
					getQrCode();
				}
			}
		});

		findViewById(R.id.tvService).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					Intent intent = new Intent(LoginActivity.this, WebActivity.class);
					intent.putExtra("Url","https://m.company.example/service.html");
					intent.putExtra("Title", getResources().getString(R.string.mine_service));
					startActivityForResult(intent, 103);
				}
			}
		});

		findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					Intent intent = new Intent(LoginActivity.this, WebActivity.class);
					intent.putExtra("Url","https://m.company.example/privacy.html");
					intent.putExtra("Title", getResources().getString(R.string.mine_privacy));
					startActivityForResult(intent,103);
				}
			}
		});

		ivHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()){
					// Each dialog button maps to a guest role code: single gives 3, manage gives
					// 1, seat gives 2. The code is passed straight to setLoginDemo.
					MessageDemoChoseDialog.Builder builder = new MessageDemoChoseDialog.Builder(LoginActivity.this);
					builder.setSingleButton((dialogInterface, i) -> setLoginDemo(3));
					builder.setManageButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							setLoginDemo(1);
						}
					});
					builder.setSeatButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							setLoginDemo(2);
						}
					});
					builder.create().show();
				}
			}
		});

		//关闭游客模式弹框
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()){
					MessageDialog.Builder builder3 = new MessageDialog.Builder(LoginActivity.this);
					builder3.setMessage("“游客模式”是让您不用注册账户，也能了解我们软件的基本功能和操作方式。\n\n是否确认关闭“游客模式”不再显示？");
					builder3.setPositiveButton("不再显示", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The "不再显示" choice stores HelpForDemo=false permanently, while "临时关闭"
							// only hides the layout for the current screen instance.
							FirstRunUtil.setValue(LoginActivity.this, "HelpForDemo", false);
							layHelp.setVisibility(View.GONE);
						}
					});
					builder3.setNegativeButton("临时关闭", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							layHelp.setVisibility(View.GONE);
							dialog.dismiss();
						}
					});
					builder3.create().show();
				}
			}
		});

		//渠道版本隐藏二维码登录
		if (UserData.getIsOEM(this)){
			findViewById(R.id.btnQrCode).setVisibility(View.GONE);
			findViewById(R.id.tvQrCode).setVisibility(View.GONE);
		}

		//代理版本隐藏忘记密码、注册功能
		if (UserData.getForAgent(this)&&!UserData.getIsOEM(this)){
			// Agent builds that are not OEM hide forget and register. The click listeners below
			// are still attached, but the views cannot be tapped while gone.
			findViewById(R.id.tvForget).setVisibility(View.GONE);
			findViewById(R.id.tvRegister).setVisibility(View.GONE);
		}

		findViewById(R.id.tvForget).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					getForget();
				}
			}
		});

		findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Common.isNotFastDoubleClick()) {
					getRegister();
				}
			}
		});

		// Selecting manage hides the seat field and empties it, so getLogin reads an empty
		// seatNum. Selecting seat shows the field and sets isSeat.
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
					case R.id.rdTypeManage:
						etPhoneNumber.setHint(R.string.login_user_mange);
						etUserNumber.setVisibility(View.GONE);
						etUserNumber.setText("");
						findViewById(R.id.lineNumber).setVisibility(View.GONE);
						isSeat = false;
						break;
					case R.id.rdTypeSeat:
						etPhoneNumber.setHint(R.string.login_user_seat);
						etUserNumber.setVisibility(View.VISIBLE);
						findViewById(R.id.lineNumber).setVisibility(View.VISIBLE);
						isSeat = true;
						break;
				}
			}
		});
	}

	/**
	 * Enters guest mode without any server call. It stores the chosen role, sets the transfer
	 * status, and forces the dial method to "phone" in CallConfig. It never calls
	 * setHasLogin(true), so the logged-in flag cleared in onResume stays false.
	 */
	private void setLoginDemo(int roleType){
		//任选一个角色登录游客模式
		UserData.setRoleType(this, roleType);
		UserData.setTransferStatus(this, true);
		//拨号方式设为手机
		SharedPreferences call = getSharedPreferences("CallConfig", MODE_PRIVATE);
		SharedPreferences.Editor editor = call.edit();
		editor.putString("callType", "phone");
		editor.apply();
		// Calling finish() first still lets startActivity run, because the activity is only marked
		// finishing, not yet destroyed.
		finish();
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//进入登录页面时清空登录状态
		UserData.setHasLogin(this, false);
		SharedPreferences userInfo = getApplicationContext().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		isPersonal = userInfo.getBoolean("isPersonal", true);
		// Personal mode hides the type selector and forces the manage radio, matching the state
		// the toggle listener produces.
		if (isPersonal){
			rgType.setVisibility(View.GONE);
			rdTypeManage.setChecked(true);
			tvUserType.setText("切到公司版\n[当前个人版登录]");
		}else{
			rgType.setVisibility(View.VISIBLE);
			tvUserType.setText("切到个人版\n[当前公司版登录]");
		}
	}

	/**
	 * Without a stored agreement, AgreementActivity opens with request code 701 and analytics stay
	 * uninitialized until onActivityResult handles the acceptance. With a stored agreement,
	 * analytics start immediately.
	 */
	private void checkAgreement(){
		SharedPreferences sp = getApplicationContext().getSharedPreferences("agreement", Context.MODE_PRIVATE);
		boolean isAgree = sp.getBoolean("isAgree", false);
		if (!isAgree){
			Intent intent = new Intent(this, AgreementActivity.class);
			startActivityForResult(intent, 701);
		}else {
			//友盟统计
			UMConfigure.init(this, 1, "");
			MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
		}
	}

	/**
	 * 读取预存的坐席登录账号，方便直接登录
	 */
	private void checkHelpLogin() {
		// Fills the seat login form once from the "help" preferences and then clears them, so the
		// next launch starts empty. It runs in onCreate before the rgType listener is registered,
		// so rdTypeSeat.setChecked does not trigger it. The hint, field visibility and isSeat are
		// therefore set by hand here.
		SharedPreferences help = getSharedPreferences("help", MODE_PRIVATE);
		String resultPhone = help.getString("ResultPhone","");
		String resultNum = help.getString("ResultNum","");
		String resultPass = help.getString("ResultPass","");
		if (!resultPhone.isEmpty()){
			rdTypeSeat.setChecked(true);
			etPhoneNumber.setHint(R.string.login_user_seat);
			etUserNumber.setVisibility(View.VISIBLE);
			findViewById(R.id.lineNumber).setVisibility(View.VISIBLE);
			etPhoneNumber.setText(resultPhone);
			etUserNumber.setText(resultNum);
			etPassword.setText(resultPass);
			SharedPreferences.Editor editor = help.edit();
			editor.clear();
			editor.apply();
			isSeat = true;
			Toasty.info(LoginActivity.this, "请点击“登录”，切换到坐席账号！", Toast.LENGTH_LONG, true).show();
		}
	}

	//判断渠道版本
	private void checkChannel() {
		// The result is saved through UserData.setForOEM, and onCreate reads it back with getIsOEM
		// to hide QR login. Any channel value other than exactly "OEM" counts as non-OEM.
		if (Common.getAppMetaData(this, "UMENG_CHANNEL").equals("OEM")) {
			UserData.setForOEM(this, true);
		} else {
			UserData.setForOEM(this, false);
		}
	}

	/**
	 * 坐席端 找回密码 请联系管理员
	 */
	private void getForget() {
		// Seat users only see a message telling them to contact an administrator. Other users go
		// to PassForgetActivity.
		if (isSeat){
			Common.ShowMessage(this, "请联系管理员，帮您重置坐席密码！");
		}else{
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, PassForgetActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 注册新用户
	 */
	private void getRegister() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, RegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * 二维码扫码登录
	 */
	private void getQrCode() {
		// Opens the scanner directly when the camera is already granted. Otherwise it explains the
		// need in a dialog before requesting.
		int hasCameraPermission = ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA);
		if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
			//有调起相机拍照权限
			getQrCodeActivity();
		} else {
			// 没有相机访问权限
			perCheckGrant();
		}
	}

	/**
	 * 提示开启相机授权
	 */
	private void perCheckGrant() {
		MessageDialog.Builder builder3 = new MessageDialog.Builder(LoginActivity.this);
		builder3.setMessage("请开启相机访问授权，以便扫码登录！");
		builder3.setCancelAble(false);
		builder3.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Never" is recorded by getPermission when the user blocked the prompt
				// permanently, so asking again would not show it. The user is sent to a settings
				// screen instead: the library's permission page when no token is stored, otherwise
				// MyPermission with request code 702.
				if (PermissionCheck.getValue(LoginActivity.this, "Camera").equals("Never")) {
					if (UserData.getToken(LoginActivity.this).isEmpty()) {
						XXPermissions.startPermissionActivity(LoginActivity.this);
					} else {
						Intent intent = new Intent(LoginActivity.this, MyPermission.class);
						intent.putExtra("Message", "请开启手机相机授权，以便扫码登录！");
						startActivityForResult(intent, 702);
					}
				} else {
					getPermission();
				}
			}
		});
		builder3.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder3.create().show();
	}

	/**
	 * 申请相机权限
	 */
	private void getPermission() {
		// onGranted opens the scanner only when every requested permission was granted. onDenied
		// records whether the denial was permanent, and that decides the path perCheckGrant takes
		// next time.
		XXPermissions.with(LoginActivity.this)
				.permission(Manifest.permission.CAMERA)
				.request(new OnPermissionCallback() {
					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (all){
							getQrCodeActivity();
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						if (never) {
							PermissionCheck.setValue(LoginActivity.this, "Camera", "Never");
						}else {
							PermissionCheck.setValue(LoginActivity.this, "Camera", "False");
						}
						noPermissionExit();
					}
				});
	}

	/**
	 * 没有相机权限时，提示无法扫码登录
	 */
	private void noPermissionExit() {
		MessageDialog.Builder builder3 = new MessageDialog.Builder(LoginActivity.this);
		builder3.setMessage("您未同意相机权限，无法扫码登录。\n您可以在 个人中心\\授权管理 中重新开启授权");
		builder3.setCancelAble(false);
		builder3.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder3.create().show();
	}

	//跳转到扫码界面扫码
	private void getQrCodeActivity() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, QrcodeActivity.class);
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 is the scanner result. A result_type of 1 carries text, and 2 means decoding
		// failed. Any other type leaves scanResult as the empty string.
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}
				String scanResult = "";
				if (bundle.getInt("result_type") == 1) {
					//返回的文字类型
					scanResult = bundle.getString("result_string");
				} else if (bundle.getInt("result_type") == 2) {
					// 解析失败
					Toasty.warning(this, "解析二维码失败！", Toast.LENGTH_SHORT, true).show();
					return;
				}
				// Codes longer than 60 characters are rejected. Otherwise only the part before the
				// first '#' is used: "abc#xyz" sends "abc", and an empty result sends "".
				if (Objects.requireNonNull(scanResult).length() >60){
					Toasty.warning(this, "APP暂不持支持新网页版扫码登录！", Toast.LENGTH_SHORT, true).show();
				}else{
					String[] updateStr = scanResult.split("#");
					qrCodeLogin(updateStr[0]);
				}
			}
		} else if (requestCode == 701){
			// Request 701 is the agreement screen. "AgreementNO" closes the login screen. Any
			// other value saves isAgree, starts analytics and reports the device MAC address on a
			// background thread, with the reply posted to the handler.
			Bundle bundle = Common.getIntentExtras(data);
			if (bundle != null && bundle.containsKey("Agreement")){
				String agreement = bundle.getString("Agreement");
				if (agreement.equals("AgreementNO")){
					finish();
				}else {
					SharedPreferences sp = getApplicationContext().getSharedPreferences("agreement", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("isAgree", true);
					editor.apply();

					//友盟统计
					UMConfigure.init(this, 1, "");
					MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

					new Thread() {
						@Override
						public void run() {
							JSONObject params = new JSONObject();
							params.put("macAddress", DeviceInfoModel.getMacAddress(LoginActivity.this));
							Api.getInstance().handleUserAgreement(params.toString(), handler, LoginActivity.this);
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Marks the user as logged in only at this point, after the WeChat config reply. It then
	 * replaces this screen with MainActivity.
	 */
	private void startNextActivate() {
		//标记已登录
		UserData.setHasLogin(this, true);

		finish();
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * @param accessToken  授权信息
	 * @param token        token
	 * @param photo        头像地址
	 * @param userName     用户昵称
	 * @param seatNumber   座席号
	 * @param roleType     角色类型
	 * @param company      公司名称
	 * @param companyType  公司类型
	 * @param aboutUs      关于我们地址
	 * @param phoneNumber  手机号
	 * @param userId  账号id
	 */
	private void storageUserInfo(String accessToken, String token, String photo, String userName, String seatNumber, int roleType,
								 String company, int companyType, String aboutUs, String phoneNumber, int userId) {
		// Uses the "login" preference file, separate from "userInfo", and overwrites every key on
		// each login. callType is always written as 2 here.
		SharedPreferences userInfo = getSharedPreferences("login", MODE_PRIVATE);

		SharedPreferences.Editor edit = userInfo.edit();
		edit.putString("Authorization", accessToken);
		edit.putString("token", token);
		edit.putString("photo", photo);
		edit.putString("userName", userName);
		edit.putString("seatNumber", seatNumber);
		edit.putInt("roleType", roleType);
		edit.putString("organizationName", company);
		edit.putInt("organizationType", companyType);
		edit.putString("aboutUrl", aboutUs);
		edit.putString("phoneNumber", phoneNumber);
		edit.putInt("userId", userId);
		edit.putInt("callType", 2);
		edit.apply();
	}

	/**
	 * 提示同意隐私政策
	 */
	private void setCheckBoxChose() {
		// Choosing "同意" checks the box and runs getLogin again. The field checks repeat and now
		// pass the checkbox test, reaching doLogin.
		MessageDialog.Builder builder3 = new MessageDialog.Builder(LoginActivity.this);
		builder3.setTitle("用户协议和隐私政策");
		builder3.setMessage("已阅读并同意《用户协议》和《隐私政策》？");
		builder3.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkBox.setChecked(true);
				getLogin();
			}
		});
		builder3.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder3.create().show();
	}

	/**
	 * 获取登录需要的参数
	 */
	private void getLogin() {
		// Only plain spaces are removed, so "138 0000 0000" becomes "13800000000" before the
		// length checks.
		String seatNum = etUserNumber.getText().toString().replaceAll(" ", "");
		String phoneNumber = etPhoneNumber.getText().toString().replaceAll(" ", "");
		String password = etPassword.getText().toString().replaceAll(" ", "");
		// 判断手机号
		if (phoneNumber.isEmpty()) {
			Toasty.warning(this, "请输入您的账号！", Toast.LENGTH_SHORT, true).show();
			return;
		} else if (phoneNumber.length() < 11) {
			Toasty.warning(this, "您输入的账号不足11位！", Toast.LENGTH_SHORT, true).show();
			return;
		}
		// A seat number is required only when the seat radio is checked.
		if (rdTypeSeat.isChecked() && seatNum.isEmpty()) {
			Toasty.warning(this, "请输入您的坐席号！", Toast.LENGTH_SHORT, true).show();
			return;
		}
		// 判断密码
		if (password.isEmpty()) {
			Toasty.warning(this, "请输入您的密码！", Toast.LENGTH_SHORT, true).show();
			return;
		} else if (password.length() < 6) {
			Toasty.warning(this, "您输入的密码不足6位！", Toast.LENGTH_SHORT, true).show();
			return;
		}
		// 判断是否阅读用户协议和隐私政策
		if (!checkBox.isChecked()) {
			setCheckBoxChose();
			return;
		}
		// 正式登录
		doLogin(phoneNumber, seatNum, password);
	}

	/**
	 * 扫描二维码登录
	 *
	 * @param token Token
	 */
	private void qrCodeLogin(String token) {
		// Shows a non-cancelable progress dialog, then sends the scanned token from a worker
		// thread. The handler dismisses the dialog when a reply arrives.
		LoadingDialog.Builder builder = new LoadingDialog.Builder(LoginActivity.this);
		builder.setTitle("正在登录");
		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				JSONObject params = new JSONObject();
				// The token is sent with "1" appended, together with app_version_type 1. Note that
				// this key is spelled differently from doLogin's appVersionType.
				params.put("token", token+"1");
				params.put("app_version_type", 1);	//1：安卓app
				Api.getInstance().handleAppQRCode(params.toJSONString(), handler, LoginActivity.this);
			}
		}.start();
	}

	/**
	 * 正式用户登录
	 * @param phoneNumber		账号
	 * @param userNumber		座席号
	 * @param password			密码
	 */
	private void doLogin(String phoneNumber, String userNumber, String password) {
		// Same dialog-and-thread pattern as qrCodeLogin. The request carries the account, the seat
		// number (empty for manage or personal logins) and the password.
		LoadingDialog.Builder builder = new LoadingDialog.Builder(LoginActivity.this);
		builder.setTitle("正在登录");
		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				JSONObject params = new JSONObject();
				params.put("phoneNumber", phoneNumber);
				params.put("seatNum", userNumber);
				params.put("password", password);
				params.put("appVersionType", 1);
				Api.getInstance().handleLogin(params.toString(), handler, LoginActivity.this);
			}
		}.start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread. Replies from worker threads are therefore handled where UI work is
	 * allowed.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 100 and 140 both go to the login-reply branch below, which serves password and
			// QR login alike. 218, 999 and 998 are handled here, and any other code is ignored.
			if (msg.what != 100 && msg.what != 140) {
				if (msg.what == 218) {		//公众号配置返回
					// Dismiss errors are swallowed so that a dialog already gone cannot stop the
					// reply from being processed.
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception ignored) {
					}
					ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
					// 10000 is the success code. Only then is the WeChat id stored and the main
					// screen opened; any other code shows the server message and leaves the user
					// here.
					if (resultBean.getCode() == 10000) {
						Map<String, Object> result = resultBean.getResult();
						String wechatId = (String) result.get("wechatId");
						UserData.setWeChatId(LoginActivity.this, wechatId);
						startNextActivate();
					} else {
						Toasty.error(LoginActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
					}
				} else if (msg.what == 999) {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception ignored) {
					}
					Toasty.error(LoginActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
				} else if (msg.what == 998) {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception ignored) {
					}
					Toasty.error(LoginActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
				}
			} else {
				// On success the progress dialog is deliberately left open. It stays up until the
				// config reply (218) or a 999/998 error dismisses it.
				ResultBean resultBean = JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
				if (resultBean.getCode() == 10000) {
					Map<String, Object> result = resultBean.getResult();
					String accessToken = (String) result.get("authorization");
					String token = (String) result.get("token");
					String photo = (String) result.get("photo");
					String userName = (String) result.get("uname");
					String seatNum = (String) result.get("seatNum");
					int roleType = (int) result.get("roleType");
					String organizationName = (String) result.get("organizationName");
					int userId = (int) result.get("userId");
					int organizationType = (int) result.get("organizationType");
					String aboutUrl = (String) result.get("aboutUrl");
					String phoneNumber = (String) result.get("phoneNumber");

					//保存登录账号、公司相关信息到本地
					storageUserInfo(accessToken, token, photo, userName, seatNum, roleType, organizationName, organizationType, aboutUrl, phoneNumber, userId);
					//上传设备信息
					JSONObject params = Common.getDeviceInfo(LoginActivity.this);
					Api.getInstance().handleMobileDevice(params.toJSONString(), handler, LoginActivity.this);
					//获取平台公众号信息
					Api.getInstance().handleWechatConfig(handler, LoginActivity.this);
				} else {
					Toasty.error(LoginActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception ignored) {
					}
				}
			}
		}
	};
}
