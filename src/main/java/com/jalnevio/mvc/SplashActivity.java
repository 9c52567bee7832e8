/*
 * Runs the launch screen: it sets up a full-screen window, sends first-run users to a guide
 * screen, resets a set of user flags and, once the stored agreement is accepted, starts analytics,
 * database upkeep and reads a file handed in by a view or send intent. Three jobs then run side by
 * side: a background HEAD check that may open a notice screen, a background version request whose
 * replies arrive on handlerNet, and a one-second countdown timer that calls DoNext if no answer
 * comes in time. DoNext stops the timer and either reports the device, with the reply handled by
 * handlerNet, or moves to login. The timer is shared state, torn down by DoNext, forced update,
 * logout, finishing pause and destroy.
 */
package com.jalnevio.mvc;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.data.DataCommon;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.CrashHandler;
import com.jalnevio.mvc.util.FileUriUtils;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UpdateUtil;
import com.jalnevio.mvc.util.UserData;
import com.hjq.permissions.XXPermissions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Sent as app_version_type in the version request built by loadData.
     */
    public static final int APP_VERSION_TYPE = 1;
    public static final int APP_VERSION_TYPE_UPDATE = 1;
    public static final String APP_NAME = "示例呼叫";
    public static final String APP_NAME_WECHAT = "示例电话营销";
    /**
     * Computed once when the class loads, from the external storage root plus APP_NAME.
     */
    public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_NAME;
    public static final String APP_ID = "com.jalnevio.mvc";
    public static final String TEST_FOR_TRANSFER = "17000000000";
    /**
     * Stays empty unless receiveActionSend resolves a file; ShowMainActivity forwards it as
     * OpenFilePath.
     */
    private String openFilePath = "";
    private ImageView imageSlogan;
    private View btnExit;
    private View tvNetError;
    /**
     * Back key is ignored until a 999 or 998 network failure sets this to true.
     */
    private boolean canExit;
    private boolean isAgree = false;
    private Timer timerClose;
    TimerTask timerCloseTask;
    /**
     * Countdown in ticks; the task runs at 0 ms and then every 1000 ms, so 10 becomes 9 at once
     * and reaches 0 at about 9 seconds. It is never reset, so it hits 0 only once per activity
     * instance.
     */
    private int delay = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    //  设置全屏
        setContentView(R.layout.activity_splash);
        CrashHandler.getInstance().init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // isFirstOpen defaults to true, so a fresh install always opens GuideActivity, and the
        // return skips every step below.
        SharedPreferences preferences = getSharedPreferences("agreement", MODE_PRIVATE);
        boolean isFirstOpen = preferences.getBoolean("isFirstOpen", true);
        isAgree = preferences.getBoolean("isAgree", false);
        if (isFirstOpen) {    // 进入引导页
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Ends the process at once on a debuggable build or an emulator, before any user flags are
        // written.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        if (Common.isEmulator()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        UserData.setIsOEM(this, false);
        UserData.setForAgent(this, false);
        UserData.setShowHelp(this, true);
        UserData.setDataClean(this, true);
        UserData.setSeatDataSecret(this, true);

        UserData.setHasCallRemind(this, false);
        UserData.setHasCallRemindNet(this, false);
        // With no authorization the token is cleared, so DoNext later sees an empty token and goes
        // to login.
        if (UserData.getAuthorization(this).isEmpty()) {
            UserData.setToken(this, "");
        }

        // Without agreement, analytics, database work and intent reading are skipped and
        // openFilePath stays empty.
        if (isAgree) {
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE,"");
            // 选用AUTO页面采集模式
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

            // Database checks run only when all-files storage access is already granted.
            if(XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                DataCommon.checkDatabase(this);
                DataCommon.reduceData(this);
            }

            receiveActionSend(getIntent());
        }
        imageSlogan = (ImageView) findViewById(R.id.ivSologan);
        btnExit = findViewById(R.id.btnExit);
        tvNetError = findViewById(R.id.tvNetError);
        // Fades the slogan from transparent to opaque over 1900 ms; the listener leaves it visible
        // afterwards.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);  //  参数为动画开始时透明度和结束时的透明度
        animation.setDuration(1900);  // 设置动画显示时间
        imageSlogan.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                imageSlogan.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation anim) {

            }
            public void onAnimationStart(Animation anim) {

            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick()) {
                    return;
                }
                // After 100 ms relaunches the app's launch activity with CLEAR_TOP, letting the
                // user retry after a network failure.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                },100);
            }
        });
        canExit = false;
        checkServiceNotice(); // 公告
        loadData();
        // Started after loadData; if the version reply arrives first, DoNext or a forced update
        // cancels it.
        startCallTimer();
    }

    /**
     * Returns early when there is no MIME type or the action is neither VIEW nor SEND; the data
     * URI is tried first, then EXTRA_STREAM. An empty result shows an error and leaves
     * openFilePath empty.
     */
    private void receiveActionSend(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (type == null) return;
        if  (!Intent.ACTION_VIEW.equals(action)
                && !Intent.ACTION_SEND.equals(action)) {
            return;
        }
        Uri uri = intent.getData();
        if(uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        openFilePath = FileUriUtils.getFileFromUri(this, uri);
        if (TextUtils.isEmpty(openFilePath)) {
            Toasty.error(this, "未能读取到正确的文件！", 1, true).show();
        }
    }

    /**
     * Created on the main thread, so the notice screen opens on the main thread even though the
     * check runs in the background.
     */
    private Handler handleShowNotice = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, ShowNoticeActivity.class);
            intent.putExtra("ImageUrl", "https://cc.example/static/activity/notice_splash.png");
            startActivity(intent);
        }
    };
    /**
     * Only a 200 answer to the HEAD request opens the notice; any exception is swallowed, so
     * failure just means no notice. setFollowRedirects is static and applies to every
     * HttpURLConnection in the process.
     */
    private void checkServiceNotice() {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    HttpURLConnection.setFollowRedirects(false);
                    // the system property mvc.notice points the check elsewhere, e.g. at the backend stand-in
                    conn = (HttpURLConnection) new URL(System.getProperty("mvc.notice", "https://cc.example/static/activity/notice_splash.png")).openConnection();
                    conn.setRequestMethod("HEAD");
                    if (conn.getResponseCode() == 200){
                        handleShowNotice.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Runs off the main thread; all replies come back through handlerNet.
     */
    private void loadData() {
        new Thread(){
            public void run() {
                Map<String, Object> maps = new HashMap<>();
                maps.put("app_version_type", APP_VERSION_TYPE);
                Api.getInstance().handleUpdateAppVersion(maps, handlerNet, SplashActivity.this);
            }
        }.start();
    }

    /**
     * Runs only when the countdown reaches zero, continuing with DoNext without a version answer.
     */
    Handler handleClose = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toasty.warning(SplashActivity.this, "当前网络访问有点慢！", 1, true).show();
            SplashActivity.this.DoNext();
        }
    };

    private Handler handlerNet = new Handler() {    // 主线程刷新页面
        @Override
        public void handleMessage(Message msg) {
            // 143 opens the main screen; 130 carries the version reply as a JSON string under
            // "result".
            if (msg.what == 143) {
                ShowMainActivity();
            } else if (msg.what == 130) {
                Bundle data = msg.getData();
                String result = data.getString("result");
                ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);
                // Any other code leaves the timer running, so handleClose later calls DoNext
                // anyway.
                if (resultBean.getCode() == 10000) {
                    // app_version is itself a JSON string and is parsed a second time.
                    String sVersionInfo = (String)resultBean.getResult().get("app_version");
                    JSONObject jsonObject = JSONObject.parseObject(sVersionInfo);
                    // Example: installed 5, server 6 means an update; isForceUpdate 2 stops the
                    // timer and hands control to UpdateUtil without DoNext, while any other value
                    // carries on. Installed 6 or higher carries on too.
                    if (Common.getVersionCode(SplashActivity.this) < jsonObject.getIntValue("versionCode")) {
                        if (jsonObject.getIntValue("isForceUpdate") == 2) {
                            destroyCloseTimer();
                            UpdateUtil.getUpdate(SplashActivity.this, sVersionInfo, false);
                        } else {
                            DoNext();
                        }
                    } else {
                        DoNext();
                    }
                }
            } else if (msg.what == 999) {
                // Failure codes enable back and show the exit button, but the timer keeps running,
                // so the countdown can still reach DoNext.
                Toasty.error(SplashActivity.this, "连接失败，检查网络后，重新启动！", 1, true).show();
                canExit = true;
                btnExit.setVisibility(View.VISIBLE);
                tvNetError.setVisibility(View.VISIBLE);
            } else if (msg.what == 998) {
                Toasty.error(SplashActivity.this, "连接超时，检查网络后，重新启动！", 1, true).show();
                canExit = true;
                btnExit.setVisibility(View.VISIBLE);
                tvNetError.setVisibility(View.VISIBLE);
            } else if (msg.what == 997) {
                // Clears the login cache and timer, then opens login as a fresh task with the old
                // task cleared.
                try {
                    Common.clearLoginCache(SplashActivity.this);
                    destroyCloseTimer();
                    Toasty.error(SplashActivity.this, "请重新登录！", 1, true).show();
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }
    };

    protected void ShowLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
    protected void ShowMainActivity() {
        // Marks the user as logged in before opening the main screen.
        UserData.setHasLogin(this, true);
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("OpenFilePath", openFilePath);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until a network failure sets canExit.
        if (canExit) {
            super.onBackPressed();
        }
    }

    /**
     * Stops the timer first so the countdown cannot call this again. A stored user needs a
     * non-empty token and a non-zero role; without agreement that branch sends nothing and the
     * screen stays. Otherwise login opens after 1800 ms.
     */
    private void DoNext() {
        destroyCloseTimer();
        String token = UserData.getToken(this);
        int type = UserData.getRoleType(this);
        if (!token.isEmpty() && type != 0) {
            if (isAgree) {
                JSONObject jsonDevice = Common.getDeviceInfo(this);
                Api.getInstance().handleMobileDevice(jsonDevice.toJSONString(), handlerNet, this);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowLoginActivity();
                }
            }, 1800);
        }
    }

    private void startCallTimer() {
        // Builds the timer only when none exists, so a destroyed timer is rebuilt here.
        if (timerClose == null)
            initCloseTimer();
        timerClose.schedule(timerCloseTask,0,1000);
    }
    /**
     * The task runs on the Timer's own thread, so it only posts to handleClose instead of touching
     * views.
     */
    public void initCloseTimer() {
        timerCloseTask = new TimerTask() {
            @Override
            public void run() {
                delay--;
                if (delay == 0) {
                    handleClose.sendEmptyMessage(0);
                }
            }
        };
        timerClose = new Timer();
    }

    /**
     * Cancels and nulls both objects; later calls find them null and do nothing.
     */
    private void destroyCloseTimer() {
        if (timerClose != null) {
            timerClose.cancel();
            timerClose = null;
        }
        if (timerCloseTask != null) {
            timerCloseTask.cancel();
            timerCloseTask = null;
        }
    }

    @Override
    public void onDestroy() {
        destroyCloseTimer();
        // Drops any pending close message so DoNext cannot run after the activity is destroyed.
        handleClose.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the countdown as soon as the screen is leaving for good, ahead of onDestroy.
        if (isFinishing()) {
            destroyCloseTimer();
        }
        super.onPause();
    }
}
