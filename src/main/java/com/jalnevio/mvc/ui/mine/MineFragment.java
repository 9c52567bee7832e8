/*
 * Builds the account ("mine") tab from cached values in UserData and routes its rows to other
 * screens. initView hides buttons by the agent, OEM, help and third-party flags, and initData
 * fills the name, role and avatar rows by login state and role type. setVipData draws membership
 * status; it runs on each resume and once about six seconds after initData. Network calls go to
 * Api with the shared handler, which dispatches on msg.what and hides any progress dialog first.
 * QR login chains a guide page, a camera permission check, the scanner activity and
 * onActivityResult parsing, then a confirm dialog that sends the request on a background thread.
 */
package com.jalnevio.mvc.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.bumptech.glide.Glide;
import com.jalnevio.mvc.AboutActivity;
import com.jalnevio.mvc.AccountActivity;
import com.jalnevio.mvc.CallConfigActivity;
import com.jalnevio.mvc.CallInActivity;
import com.jalnevio.mvc.LoginActivity;
import com.jalnevio.mvc.MessageActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.PassChangeActivity;
import com.jalnevio.mvc.QrcodeActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.SysConfigActivity;
import com.jalnevio.mvc.VipPayActivity;
import com.jalnevio.mvc.WebActivity;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.ui.BaseLazyFragment;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PermissionCheck;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;
import com.jalnevio.mvc.wechat.ShareUtils;
import com.jalnevio.mvc.wechat.ThreadUtil;
import com.jalnevio.mvc.wechat.WxShareUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Fields filled in initView are read by initData and initEvent, so those two rely on initView
 * having run first.
 */
public class MineFragment extends BaseLazyFragment {
	private static final String TAG = "MineFragment";

	private CircleImageView civUser;
	private TextView tvOrganizationName,tvUserName,tvSeatNumber,tvRoleName,tvVipTitle;
	private View layCallConfig,layCallIn,laySysConfig,layQrCode,layPermission,layQuit,layXBH
			,layLogin,layQuestion,layMessage,layAbout,layUser;
	private TextView tvVip,tvAccountEndDay,btnVipPay;
	private ImageView ivVip,ivVipBg;

	private FloatingActionButton fabWeChat,fabShare;

	/**
	 * Holds the payload of the last scanned "v2:" code so the confirm dialog's background thread
	 * can resend it; initData resets it to empty.
	 */
	private String qrCode;//二维码
	/**
	 * Set by the logout thread before clearLoginCache wipes the cached role; jumpLoginActivity
	 * reads it after message 142 arrives. It is 0 until a logout happens.
	 */
	private int quitRoleType;//退出前的角色（退出时登录缓存被清空）
	/**
	 * Host context stored in onAttach and set to null in onDetach; most lookups and intents in
	 * this class go through it.
	 */
	private Context mCtx;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = activity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCtx = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCtx = null;
	}

	public static MineFragment newInstance() {
		return new MineFragment();
	}


	/**
	 * 初始化
	 * @param root 视图
	 */
	@Override
	protected void initView(View root){
		super.initView(root);
		tvOrganizationName = root.findViewById(R.id.tvOrganizationName);
		tvUserName = root.findViewById(R.id.tvUserName);
		tvSeatNumber = root.findViewById(R.id.tvSeatNumber);
		tvRoleName = root.findViewById(R.id.tvRoleName);

		civUser = root.findViewById(R.id.civUser);

		TextView tvVersion = root.findViewById(R.id.tvVersion);
		tvVersion.setText("当前版本："+Common.getVerName(mCtx));

		tvVipTitle = root.findViewById(R.id.tvVipTitle);

		laySysConfig = root.findViewById(R.id.laySysConfig);
		layCallConfig = root.findViewById(R.id.layCallConfig);
		layCallIn = root.findViewById(R.id.layCallIn);
		layQrCode = root.findViewById(R.id.layQrCode);
		layPermission = root.findViewById(R.id.layPermission);
		layQuit = root.findViewById(R.id.layQuit);
		layLogin = root.findViewById(R.id.layLogin);
		layQuestion = root.findViewById(R.id.layQuestion);
		layXBH = root.findViewById(R.id.layXBH);
		layMessage = root.findViewById(R.id.layMessage);
		layAbout = root.findViewById(R.id.layAbout);
		layUser = root.findViewById(R.id.layUser);

		ivVip =  root.findViewById(R.id.ivVip);
		ivVipBg =  root.findViewById(R.id.ivVipBg);
		tvVip =  root.findViewById(R.id.tvVip);
		tvAccountEndDay =  root.findViewById(R.id.tvAccountEndDay);

		btnVipPay = root.findViewById(R.id.btnVipPay);

		fabWeChat = root.findViewById(R.id.fabWeChat);
		fabShare = root.findViewById(R.id.fabShare);

		//根据角色控制按钮显隐
		if(UserData.getForAgent(mCtx) && !UserData.getIsOEM(mCtx)){
			fabWeChat.setVisibility(View.GONE);
			fabShare.setVisibility(View.GONE);
		}else{
			//没有微信号时将按钮隐藏
			if(UserData.getWeChatId(mCtx).isEmpty()) fabWeChat.setVisibility(View.GONE);
		}

		//贴牌版没有二维码登录
		if(UserData.getIsOEM(mCtx)){
			layQrCode.setVisibility(View.GONE);
		}

		//代理版没有消息
		if(UserData.getForAgent(mCtx)){
			layMessage.setVisibility(View.GONE);
		}

		//是否显示帮助
		if(UserData.getShowHelp(mCtx)){
			layQuestion.setVisibility(View.VISIBLE);
		}else{
			layQuestion.setVisibility(View.GONE);
		}

		//是否显示第三方平台入口
		if(UserData.getShowXBH(getContext())){
			layXBH.setVisibility(View.VISIBLE);
		}else{
			layXBH.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void initData(){
		super.initData();
		// Cleared on each data load, so a stale scan payload is not reused after initData runs
		// again (e.g. from request 601).
		qrCode = "";//二维码数据为空

		if (UserData.getHasLogin(mCtx)) {
			// The phone number is masked by Common.getPhoneMask before display; the same masked
			// string goes into both role-label variants below.
			String strPhone = Common.getPhoneMask(UserData.getPhoneNumber(mCtx));

			// Role type 3 gets the personal layout: the organisation line shows the user name, and
			// the name and seat rows are hidden. Role 2 shows seat name and seat number; the seat
			// row is hidden when no number is cached. Other roles show their role name before the
			// user name.
			if(UserData.getRoleType(mCtx) != 3){
				tvRoleName.setText("主账号："+strPhone);
				//坐席用户显示坐席名和坐席号
				if(UserData.getRoleType(mCtx) == 2){
					tvUserName.setText("坐席名："+UserData.getUserName(mCtx));
					if(UserData.getSeatNumber(mCtx).isEmpty()){
						tvSeatNumber.setVisibility(View.GONE);
					}else{
						tvSeatNumber.setText("坐席号："+UserData.getSeatNumber(mCtx));
					}
				}else{
					tvUserName.setText(UserData.getRoleName(mCtx)+"："+UserData.getUserName(mCtx));
					tvSeatNumber.setVisibility(View.GONE);
				}
				tvOrganizationName.setText(UserData.getOrgName(mCtx));
			}else{
				tvRoleName.setText("个人版用户  "+strPhone);
				tvOrganizationName.setText(UserData.getUserName(mCtx));
				tvUserName.setVisibility(View.GONE);
				tvSeatNumber.setVisibility(View.GONE);
			}
			// The avatar URL is a fixed path plus the cached photo file name. Glide loads it
			// asynchronously into the circular view.
			String pho = "https://cc.dialer.example/static/portrait/"+ UserData.getPhoto(mCtx);
			Glide.with(mCtx).load(pho).into(civUser);
			//如果是代理用户,屏蔽部分按钮
			if(UserData.getForAgent(mCtx)){
				//隐藏VIP购买按钮
				btnVipPay.setVisibility(View.GONE);

				//该角色没有通话配置
				if(UserData.getRoleType(mCtx)==1 || UserData.getRoleType(mCtx)==4 || UserData.getRoleType(mCtx)==5){
					layCallConfig.setVisibility(View.GONE);
					layCallIn.setVisibility(View.GONE);
					tvVipTitle.setVisibility(View.GONE);
					tvAccountEndDay.setVisibility(View.GONE);
				}
			}else if(UserData.getForOEM(mCtx)){
				//关于页
				btnVipPay.setVisibility(View.GONE);
				// The about row appears only when a non-null, non-empty about URL is cached; the
				// layAbout click handler picks its target with the same test.
				if(UserData.getAboutUrl(mCtx)==null || UserData.getAboutUrl(mCtx).isEmpty()){
					layAbout.setVisibility(View.GONE);
				}else{
					layAbout.setVisibility(View.VISIBLE);
				}
			}else {
				// Outside agent and OEM builds, roles 1, 4 and 5 lose the call rows and expiry
				// date. They keep the pay button, relabelled for buying membership for seats.
				if(UserData.getRoleType(mCtx)==1 || UserData.getRoleType(mCtx)==4 || UserData.getRoleType(mCtx)==5) {
					layCallConfig.setVisibility(View.GONE);
					layCallIn.setVisibility(View.GONE);
					tvVipTitle.setVisibility(View.GONE);
					tvAccountEndDay.setVisibility(View.GONE);
					btnVipPay.setText(" 为坐席购买会员 ");
				}else {
					btnVipPay.setVisibility(View.VISIBLE);
				}
			}
		}else{
			//未登录状态
			if(UserData.getRoleType(mCtx)==1){
				tvOrganizationName.setText("[公司版]管理员演示账号");
				layCallConfig.setVisibility(View.GONE);
				layCallIn.setVisibility(View.GONE);
			}else if(UserData.getRoleType(mCtx)==2){
				tvOrganizationName.setText("[公司版]坐席演示账号");
			}else{
				tvOrganizationName.setText("[个人版]演示账号");
			}
			tvRoleName.setText("游客未登录");

			tvVip.setText("非会员");

			btnVipPay.setVisibility(View.GONE);
			tvVipTitle.setVisibility(View.GONE);
			tvAccountEndDay.setVisibility(View.GONE);
			//退出按钮隐藏，显示登录按钮
			layQuit.setVisibility(View.GONE);
			layLogin.setVisibility(View.VISIBLE);
		}
		// ThreadUtil runs the runnable after 6000 ms. It only posts message 0, so setVipData runs
		// on the handler's looper, which is the thread that created the fragment.
		ThreadUtil.sleepRun(new Runnable() {
			@Override
			public void run() {
				handleFirstLoad.sendEmptyMessage(0);
			}
		},6000);//延时6秒刷新会员信息

	}

	//初始触发
	Handler handleFirstLoad = new Handler(){
		@Override
		public void handleMessage(Message msg){
			try {
				if (UserData.getHasLogin(mCtx)) {//如果已经登陆
					setVipData();
				}
			}catch (Exception e){}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if(UserData.getHasLogin(mCtx)){//如果已经登陆
			setVipData();
		}
	}

	/**
	 * Reads only cached UserData and makes no network call. Message 166 in handler writes fresh
	 * expiry values into the cache and then calls this method. Exceptions are swallowed, so a
	 * missing view or context leaves the old display.
	 */
	private void setVipData(){
		try {
			// Roles 1, 4 and 5 always show the permanent-member badge and skip every expiry and
			// purchase branch below.
			if(UserData.getRoleType(mCtx) == 1 || UserData.getRoleType(mCtx) == 4 || UserData.getRoleType(mCtx) == 5){
				tvVip.setText("赠永久会员");
				ivVip.setImageResource(R.mipmap.ic_vip_yes);
				ivVipBg.setVisibility(View.VISIBLE);
			}else{
				// The expired flag picks grey text with the "no" icon, or orange text with the
				// background shown. Inside the non-expired case, the transfer status picks between
				// two "yes" icon variants and the bought flag picks the paid or trial label.
				if(UserData.getHasExpire(mCtx)){
					ivVip.setImageResource(R.mipmap.ic_vip_no);
					tvVip.setText(R.string.account_vip_no);
					ivVipBg.setVisibility(View.GONE);
					tvVip.setTextColor(mCtx.getResources().getColor(R.color.colorTextAssistant));
				}else{
					ivVipBg.setVisibility(View.VISIBLE);
					if(UserData.getTransferStatus(mCtx)){//转接功能的开通状态
						ivVip.setImageResource(R.mipmap.ic_vip_yes);
					}else{
						ivVip.setImageResource(R.mipmap.ic_vip_yes_n);
					}
					if(UserData.getVipHasBought(mCtx)){
						tvVip.setText(R.string.account_vip_yes);
					}else{
						tvVip.setText(R.string.account_vip_try);
					}
					tvVip.setTextColor(mCtx.getResources().getColor(R.color.orange));
				}
				//如果已经购买vip
				if(UserData.getVipHasBought(mCtx)){
					tvVipTitle.setVisibility(View.VISIBLE);
					tvAccountEndDay.setVisibility(View.VISIBLE);
					btnVipPay.setText("续费");
					tvVipTitle.setText("会员到期日：");
					String endDay = Common.getExpireDate(UserData.getExpireDate(mCtx));
					// When the formatted date contains the expired marker, every "[" and "]" is
					// replaced with HTML tags. For example "D[已到期]" becomes
					// "D[<font…><b>已到期</b></font>] ", so the bracketed part shows bold red through
					// Html.fromHtml.
					if(endDay.contains("已到期")){
						String endDay2 = endDay.replace("[","[<font color = '#CC3333'><b>").replace("]","</b></font>] ");
						tvAccountEndDay.setText(Html.fromHtml(endDay2));
					}else{
						tvAccountEndDay.setText(endDay);
					}
				}else{
					if(UserData.getHasExpire(mCtx)){
						//如果没有购买且已过期，说明体验已到期
						btnVipPay.setText("立刻开通会员");
						tvVipTitle.setVisibility(View.GONE);
						tvAccountEndDay.setVisibility(View.GONE);
					}else{//免费用户
						btnVipPay.setText("购买");
						tvVipTitle.setVisibility(View.VISIBLE);
						tvAccountEndDay.setVisibility(View.VISIBLE);
						tvVipTitle.setText("体验到期日：");
						// Same expired-marker highlighting as the purchased branch, applied to the
						// trial end date.
						String eng = Common.getExpireDate(UserData.getExpireDate(mCtx));
						if(eng.contains("已到期")){
							String eng2 = eng.replace("[","[<font color = '#CC3333'><b>").replace("]","</b></font>] ");
							tvAccountEndDay.setText(Html.fromHtml(eng2));
						}else{
							tvAccountEndDay.setText(eng);
						}
					}
				}
			}
		}catch (Exception e){}
	}

	/**
	 * 初始化事件
	 */
	@Override
	protected void initEvent(){
		super.initEvent();
		// Every click listener below passes through Common.isNotFastDoubleClick first, so rapid
		// repeat taps do nothing.
		fabWeChat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) Common.AddWeChatWithConfirm(mCtx);//联系微信号
			}
		});

		fabShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) showCheckWechat();//分享到微信
			}
		});

		layUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) ShowAccount();//账户信息
			}
		});

		btnVipPay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()){//VIP缴费
					// Seats (2) and personal users (3) pay for themselves through VipPayActivity.
					// All other roles are sent to ShowTipActivity with a tip image and two event
					// tags for that screen to act on.
					if(UserData.getRoleType(mCtx)==2 || UserData.getRoleType(mCtx)==3){
						DoVipPay();
					}else{
						Intent intent = new Intent();
						intent.setClass(mCtx, ShowTipActivity.class);
						intent.putExtra("ImageSrcId", R.mipmap.tip_seat_pay);
						intent.putExtra("Event","EventSeatManage");
						intent.putExtra("Event2","Event2Service");
						startActivity(intent);
					}
				}
			}
		});

		laySysConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) SetSysConfig();//系统配置
			}
		});

		layCallConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) SetCallConfig();//通话参数配置
			}
		});

		layCallIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) SetCallIn();//来电设置
			}
		});

		layQrCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()){
					//先展示引导页，关闭后再扫码
					NewbieGuide.with(Common.getActivityByContext(mCtx))
							.setLabel("guide_qrcode_pc")
							.alwaysShow(true) //总是显示
							.setOnGuideChangedListener(new OnGuideChangedListener() {
								@Override
								public void onShowed(Controller controller) {
								}
								@Override
								public void onRemoved(Controller controller) {
									getQrCode();
								}
							})
							.addGuidePage(GuidePage.newInstance()
									.addHighLightWithOptions(layQrCode, HighLight.Shape.RECTANGLE,null)
									.setLayoutRes(R.layout.view_guide_qrcode_pc)
							)
							.show();
				}
			}
		});

		layPermission.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()){//授权管理
					Intent intent = new Intent();
					intent.setClass(mCtx, MyPermission.class);
					startActivity(intent);
				}
			}
		});

		layQuit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) ShowQuitCommit();//账户退出
			}
		});

		layLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()){//去登录
					// The host activity is finished before LoginActivity starts, so back from
					// login does not return to this tab.
					Common.getActivityByContext(mCtx).finish();
					Intent intent = new Intent();
					intent.setClass(mCtx, LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		layMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) ShowMessage();//系统消息
			}
		});

		layQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) ShowQuestion();//常见问题
			}
		});

		layXBH.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Common.isNotFastDoubleClick()) ShowXBH();//第三方平台
			}
		});

		layAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//展示关于
				if (Common.isNotFastDoubleClick()){
					// Agent builds always open AboutActivity. Other builds open the cached about
					// URL in WebActivity, falling back to AboutActivity when that URL is null or
					// empty.
					if(UserData.getForAgent(mCtx)){
						ShowAbout();
					}else{
						if(UserData.getAboutUrl(mCtx)==null || UserData.getAboutUrl(mCtx).isEmpty()){
							ShowAbout();
						}else{
							Intent intent = new Intent(mCtx, WebActivity.class);
							intent.putExtra("Url", UserData.getAboutUrl(mCtx));
							intent.putExtra("Title", getResources().getString(R.string.mine_about));
							startActivity(intent);
						}
					}
				}
			}
		});
	}

	/**
	 * Non-cancelable dialog, so only one of its buttons closes it. On confirm, agent builds share
	 * plain text through ShareUtils, and other builds share a web link with the app icon as
	 * thumbnail through WxShareUtils.
	 */
	private void showCheckWechat(){
		MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
		builder.setMessage("即将跳转微信，以便分享“云帆电销外呼”给您的朋友。");
		builder.setCancelAble(false);
		builder.setPositiveButton("确认跳转", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(UserData.getForAgent(mCtx)){
					String strContent = "快电销，是一款简单好用的电话销售管理APP，是您手机电销外呼必备神器。https://m.dialer.example/app_download.html";
					ShareUtils.shareWechatContent(mCtx,strContent);
				}else{
					Bitmap thumb = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.icon);
					String url = "https://m.dialer.example/app_download.html";
					String title = "我正在用云帆外呼打电销，你也试试";
					String descript = "云帆电销外呼，是一款简单好用的电话销售管理APP，是您手机电销外呼必备神器。";
					WxShareUtils.shareWeb(mCtx,url, title, descript,thumb);
				}
			}
		});
		builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}


	/**
	 * Called from the logout thread after the logout request, so both cache clearing and WebView
	 * cleanup run off the main thread.
	 */
	private void clearLoginCache(){
		Common.clearLoginCache(mCtx);
		clearWebView();//清空web本地数据
	}

	/**
	 * Deletes all WebStorage data and two WebView database files. Failures are ignored so that
	 * logout still goes ahead.
	 */
	private void clearWebView(){
		try {
			WebStorage.getInstance().deleteAllData();
			mCtx.deleteDatabase("webview.db");
			mCtx.deleteDatabase("webviewCache.db");
		}catch (Exception e){
		}
	}

	/**
	 * Runs when message 142 arrives. Only non-seat roles are sent to login; for role 2 the current
	 * screen stays, and quitRoleType's default 0 counts as non-seat.
	 */
	private void jumpLoginActivity(){
		try {
			if(quitRoleType != 2){//非坐席用户跳转
				Common.getActivityByContext(mCtx).finish();
				Intent intent = new Intent();
				intent.setClass(mCtx, LoginActivity.class);
				startActivity(intent);
			}
		}catch (Exception e){}
	}

	/**
	 * Shared callback for every Api call made here. Codes 999 and 998 show a top snackbar for
	 * network failure or timeout. Code 997 forces re-login in a fresh task, clearing the back
	 * stack. The other codes carry a JSON "result" string in the message bundle, parsed into
	 * ResultBean.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Runs for every message code, so any progress dialog is closed whatever the outcome.
			hideProgressDialog();
			if(msg.what == 999) {
				try{
					TopSnackbar sb = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
					sb.getView().setBackgroundColor(mCtx.getResources().getColor(R.color.colorPrimary));
					sb.show();
				}catch (Exception e){}

			}else if(msg.what == 998) {
				try{
					TopSnackbar sb = TopSnackbar.make(Common.getActivityByContext(mCtx).getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
					sb.getView().setBackgroundColor(mCtx.getResources().getColor(R.color.colorPrimary));
					sb.show();
				}catch (Exception e){}
			}else if(msg.what == 997){//重新登陆
				try {
					//强制退出
					Toasty.error(mCtx,"请重新登录！", Toast.LENGTH_LONG,true).show();
					Common.getActivityByContext(mCtx).finish();
					Intent intent = new Intent();
					intent.setClass(mCtx, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}catch (Exception e){}
			}else if(msg.what == 166){
				//会员到期信息查询结果
				ResultBean result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
				if(result.getCode() == 10000) {
					UserData.setHasExpire(mCtx,((Boolean) result.getResult().get("hasExpired")).booleanValue());
					UserData.setExpireDate(mCtx,(String) result.getResult().get("expireDate"));
					UserData.setVipHasBought(mCtx,((Boolean) result.getResult().get("vipIsBought")).booleanValue());
					setVipData();
				}else{
					Toasty.error(mCtx,result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			}else if(msg.what == 142){//退出登录
				jumpLoginActivity();
			}else if(msg.what == 617){//扫码登录
				// Both scan-login codes only report failures; a 10000 result gives no visible
				// confirmation here.
				ResultBean result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
				if(result.getCode() != 10000){
					Toasty.error(mCtx,result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			}else if(msg.what == 618){//扫码登录
				ResultBean result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
				if(result.getCode() != 10000){
					Toasty.error(mCtx,result.getMessage(), Toast.LENGTH_LONG,true).show();
				}
			}else if(msg.what == 141){//登录
				ResultBean result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
				// Code 20029 from a login response is treated as an expired account and prompts
				// renewal; any other code is ignored here.
				if(result.getCode() == 20029){
					Toasty.error(mCtx,"账号到期，请续费！", Toast.LENGTH_LONG,true).show();
				}
			}
		}
	};

	/**
	 * Opens the scanner directly when camera permission is already granted; otherwise it explains
	 * why and asks through perCheckGrant.
	 */
	private void getQrCode(){
		if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			QRCodeLogin();
		} else {
			perCheckGrant();
		}
	}

	private void perCheckGrant() {
		MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
		builder.setMessage("请开启相机访问授权，以便扫码登录！");
		builder.setCancelAble(false);
		builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
			//如果查询到的状态是never
			public void onClick(DialogInterface dialog, int which) {
				// "Never" is stored by getPermission when the system reports a permanent denial.
				// In that case the app cannot ask again, so the user is sent to MyPermission with
				// a camera message; otherwise the runtime request is made again.
				if (PermissionCheck.getValue(mCtx,"Camera").equals("Never")) {
					Intent intent = new Intent(mCtx, MyPermission.class);
					intent.putExtra("Message", "请开启手机相机授权，以便扫码登录！");//新的引导框
					startActivityForResult(intent, 702);
				} else {
					getPermission();
				}
			}
		});
		builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void getPermission(){
		// XXPermissions reports the result. A partial grant (all false) does nothing. A denial
		// stores "Never" or "False" under "Camera" for perCheckGrant to read next time, then
		// explains why scanning is unavailable.
		XXPermissions.with(this)
				.permission(Permission.CAMERA)
				.request(new OnPermissionCallback() {

					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (!all) {
							return;
						}
						QRCodeLogin();
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						if (never){
							//记录被永久拒绝
							PermissionCheck.setValue(mCtx,"Camera","Never");
						}else {
							PermissionCheck.setValue(mCtx,"Camera","False");
						}
						noPermissionExit();
					}
				});
	}

	private void noPermissionExit(){
		MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
		builder.setMessage("您未同意相机权限，无法扫码登录。\n您可以在 个人中心\\授权管理 中重新开启授权");
		builder.setCancelAble(false);
		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void QRCodeLogin(){//跳转扫码
		Intent intent = new Intent();
		intent.setClass(mCtx, QrcodeActivity.class);
		// Request code 101 is the case onActivityResult handles for the scanned text.
		startActivityForResult(intent,101);
	}
	
	private void ShowPassChange() {
		Intent intent = new Intent();
		intent.setClass(mCtx, PassChangeActivity.class);
		startActivity(intent);
	}

	private void DoVipPay(){
		Intent intent = new Intent();
		// The "TypeSelf" extra tells VipPayActivity the purchase is for this account. On return
		// with DataChanged "Y", request 602 re-queries expiry.
		intent.putExtra("Type","TypeSelf");
		intent.setClass(mCtx, VipPayActivity.class);
		startActivityForResult(intent,602);//onActivityResult回来后重新查询会员信息
	}

	private void ShowAccount(){
		// Logged-out users get Common.AlertLogin instead. Request 601 reloads initData when the
		// account screen reports DataChanged "Y".
		if(UserData.getHasLogin(mCtx)) {
			Intent intent = new Intent();
			intent.setClass(mCtx, AccountActivity.class);
			startActivityForResult(intent,601);//onActivityResult回来后刷新数据
		}else{
			Common.AlertLogin(mCtx);
		}
	}

	private void SetSysConfig(){
		Intent intent = new Intent();
		intent.setClass(mCtx, SysConfigActivity.class);
		startActivity(intent);
	}

	private void SetCallConfig(){
		Intent intent = new Intent();
		intent.setClass(mCtx, CallConfigActivity.class);
		startActivity(intent);
	}

	private void SetCallIn(){
		Intent intent = new Intent();
		intent.setClass(mCtx, CallInActivity.class);
		startActivity(intent);
	}

	private void ShowMessage(){
		Intent intent = new Intent();
		intent.setClass(mCtx, MessageActivity.class);
		startActivity(intent);
	}

	private void ShowXBH(){
		// Shows a progress dialog, then after 1000 ms posts to handleOpenXBH, which closes the
		// dialog on the handler's thread and opens the third-party page in WebActivity.
		showProgressDialog("正在跳转第三方平台...");
		ThreadUtil.sleepRun(new Runnable() {
			@Override
			public void run() {
				handleOpenXBH.sendEmptyMessage(0);
			}
		},1000);
	}

	Handler handleOpenXBH = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			//WebView
			String thirdUrl = "http://xbh5.open10086.com/?authorization=YOUR_AUTHORIZATION";
			Intent intent = new Intent(getContext(), WebActivity.class);
			intent.putExtra("Url",thirdUrl);
			intent.putExtra("Title", getResources().getString(R.string.mine_question));
			startActivityForResult(intent,103);
		}
	};

	private void ShowQuestion(){
		//WebView
		Intent intent = new Intent(mCtx, WebActivity.class);
		// The FAQ page is picked by build and role. Agent and non-agent builds use separate page
		// sets, and within each, role 3 gets the personal page, roles 1, 4 and 5 the company page,
		// and all other roles the seat page. For example, a non-agent role 2 user gets the seat
		// page.
		if(UserData.getForAgent(mCtx)){//涉及角色：个人 席位 公司
			if(UserData.getRoleType(mCtx)==3){
				intent.putExtra("Url","https://m.dialer.example/other_faq_personal.html");
			}else if(UserData.getRoleType(mCtx)==1 || UserData.getRoleType(mCtx)==4 || UserData.getRoleType(mCtx)==5){
				intent.putExtra("Url","https://m.dialer.example/other_faq.html");
			}else{
				intent.putExtra("Url","https://m.dialer.example/other_faq_seat.html");
			}
		}else {
			if(UserData.getRoleType(mCtx)==3){
				intent.putExtra("Url","https://m.dialer.example/faq_personal.html");
			}else if(UserData.getRoleType(mCtx)==1 || UserData.getRoleType(mCtx)==4 || UserData.getRoleType(mCtx)==5){
				intent.putExtra("Url","https://m.dialer.example/faq.html");
			}else{
				intent.putExtra("Url","https://m.dialer.example/faq_seat.html");
			}
		}
		intent.putExtra("Title",mCtx.getResources().getString(R.string.mine_question));
		startActivityForResult(intent,103);
	}

	private void ShowAbout(){
		Intent intent = new Intent();
		intent.setClass(mCtx, AboutActivity.class);
		startActivity(intent);
	}

	//退出按钮
	private void ShowQuitCommit(){
		MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
		builder.setMessage("确认退出当前账号吗？");
		builder.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//先发请求退出 & 清除缓存
				new Thread() {
					@Override
					public void run() {
						quitRoleType = UserData.getRoleType(mCtx);
						Api.getInstance().handleLogout(handler,mCtx);
						clearLoginCache();
					}
				}.start();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles scanner results only when the scan completed. result_type 1 carries the decoded
		// text and 2 means decoding failed; any other type leaves result unchanged for the format
		// checks below.
		if(requestCode == 101 && resultCode == Activity.RESULT_OK){//扫码登录
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}
			String result = "";
			if (bundle.getInt("result_type") == 1) {
				result = bundle.getString("result_string");
			} else if (bundle.getInt("result_type") == 2) {
				Toasty.warning(mCtx,"解析二维码失败！", Toast.LENGTH_SHORT,true).show();
				return;
			}
			// "v2:" codes are stored in qrCode. The payload is sent once at once as a scan notice,
			// and sent again for the actual login only after the user confirms; both requests wrap
			// it as "encryptData" on a background thread.
			if(result.startsWith("v2:")){//新登录方式v2 WEB端处理方法
				qrCode = result;
				new Thread() {
					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("encryptData",qrCode);
						Api.getInstance().handleScanLoginWebQrcode(jsonObject.toJSONString(),handler,mCtx);
					}
				}.start();
				MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
				builder.setMessage("确认授权登录系统吗？");
				builder.setPositiveButton("确认登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							@Override
							public void run() {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("encryptData",qrCode);
								Api.getInstance().handleLoginWeb(jsonObject.toJSONString(),handler,mCtx);
							}
						}.start();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}else{
				//3个以#分割 房间号#公司名称#手机APP
				if(result.contains("#")){
					// Declared final so the confirm button's background thread can read arr[0] as
					// the room number.
					final String [] arr = result.split("#");
					if(arr.length < 2){
						Toasty.warning(mCtx,"该二维码不正确！", Toast.LENGTH_SHORT,true).show();
						return;
					}
					if(UserData.getForAgent(mCtx)){
						if(!arr[1].equals("拓客宝")){
							Toasty.warning(mCtx,"该二维码不正确！", Toast.LENGTH_SHORT,true).show();
							return;
						}
					}else{
						if(!arr[1].equals("杭州沸思网络科技有限公司")){
							Toasty.warning(mCtx,"该二维码不正确！", Toast.LENGTH_SHORT,true).show();
							return;
						}
					}

					MessageDialog.Builder builder = new MessageDialog.Builder(mCtx);
					builder.setMessage("确认授权登录系统吗？");
					builder.setPositiveButton("确认登录", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								@Override
								public void run() {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("room_number",arr[0]);
									Api.getInstance().handleWebQRCode(jsonObject.toJSONString(),handler,mCtx);
								}
							}.start();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					Toasty.warning(mCtx,"该二维码不正确！", Toast.LENGTH_SHORT,true).show();
				}
			}
		}else if(requestCode == 601) {
			// The account screen signals edits with DataChanged "Y"; initData then rebuilds every
			// header row from the updated cache.
			Bundle bundle = Common.getIntentExtras(data);
			if(bundle !=null && bundle.getString("DataChanged").equals("Y")) {
				initData();
			}
		}else if(requestCode == 602) {
			// After a payment, expiry is fetched again. The answer arrives as message 166, which
			// updates UserData and redraws through setVipData.
			Bundle bundle = Common.getIntentExtras(data);
			if(bundle !=null && bundle.getString("DataChanged").equals("Y")) {
				//重新查询数据
				Api.getInstance().handleUserExpireDate(handler,mCtx);
			}
		}
	}

	/**
	 * 获取布局id
	 */
	@Override
	protected int getContentViewId() {
		return R.layout.fragment_mine;
	}


}
