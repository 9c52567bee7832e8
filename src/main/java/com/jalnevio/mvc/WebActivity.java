/*
 * Hosts a web page in a WebView and takes its start URL, title and button switches from Intent
 * extras. Pages the activity opens itself go through load(), which keeps urlList as its own back
 * history beside the WebView's. load() also shows the loading dialog and blocks network images
 * until webChromeClient sees progress 100. getBack() and the back key pop that list in step with
 * WebView.goBack(). webViewClient filters requests and sends tel: links to the system handler, the
 * side buttons open help pages, share the current page or show a contact prompt, and the handler
 * field turns a reply into one of several call screens.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.filepicker.utils.Constant;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.QQShareUtils;
import com.jalnevio.mvc.wechat.WxShareUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class WebActivity extends AppCompatActivity {
    /**
     * Loads the message object's string form straight into the WebView and bypasses load(), so
     * urlList, the loading dialog and the image block are not updated for such loads. It is built
     * with the no-argument Handler constructor while the activity is constructed, so it binds to
     * that thread's looper.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            mWebView.loadUrl(msg.obj.toString());
        }
    };

    /**
     * Intent extra keys read in onCreate. Callers of this activity, including its own help and AI
     * buttons, put URL and TITLE under these names.
     */
    public static final String URL = "Url";
    public static final String TITLE = "Title";
    public static final String HELP_URL = "HelpUrl";
    public static final String HELP_TITLE = "HelpTitle";
    public static final String SHOW_HELP = "ShowHelp";
    public static final String SHOW_SERVICE = "ShowService";
    public static final String SHOW_SHARE = "ShowShare";
    private String url = "";
    private String title = "";
    private String helpUrl = "";
    private String helpTitle = "";

    private boolean showHelp = false;
    private boolean showService = true;
    private boolean showShare = true;
    /**
     * Read from the "SysConfig" preferences in onCreate. It picks the share icon and whether the
     * right button shares through WxShareUtils or QQShareUtils.
     */
    private boolean shareByWechat = true;
    private TextView tvTitle;
    private TextView tvOther;
    private TextView tvSecondTitle;
    private ImageView ivRight;
    private View layRight;
    private WebView mWebView;
    private FloatingActionButton fabWeChat;
    private FloatingActionButton fabBack;
    private FloatingActionButton fabAI;

    private LoadingDialog progressDialog;
    private static final String TAG = "WebActivity";
    /**
     * True between load() blocking network images and webChromeClient lifting that block at
     * progress 100, so the unblock happens once per load.
     */
    private boolean blockLoadingNetworkImage = false;

    /**
     * Own history of URLs passed to load(), kept beside the WebView's back stack. load() skips
     * repeats and getBack() pops it, so its size decides when back finishes the activity.
     */
    private List<String> urlList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Built once, made non-cancelable and hidden. load() shows it and webChromeClient
        // dismisses it, so the user cannot close it while a page loads.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle(R.string.label_loading);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.dismiss();
        urlList = new ArrayList<>();

        Intent intent = getIntent();
        // Missing String extras come back null, and url is later used with equals() and
        // contains(), so callers must supply URL. The Boolean extras default to no help, service
        // shown and share shown.
        url = intent.getStringExtra(URL);
        title = intent.getStringExtra(TITLE);
        helpUrl = intent.getStringExtra(HELP_URL);
        helpTitle = intent.getStringExtra(HELP_TITLE);
        showHelp = intent.getBooleanExtra(SHOW_HELP, false);
        showService = intent.getBooleanExtra(SHOW_SERVICE, true);
        showShare = intent.getBooleanExtra(SHOW_SHARE, true);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvSecondTitle = findViewById(R.id.tvSecondTitle);
        tvSecondTitle.setVisibility(View.GONE);
        mWebView = findViewById(R.id.webView);
        fabWeChat = findViewById(R.id.fabWeChat);
        fabBack = findViewById(R.id.fabBack);
        fabAI = findViewById(R.id.fabAI);
        layRight = findViewById(R.id.layRight);
        tvOther = findViewById(R.id.tvOther);
        fabBack.setVisibility(View.GONE);

        SharedPreferences preference = getSharedPreferences("SysConfig", MODE_PRIVATE);
        shareByWechat = preference.getBoolean("ShareByWechat", true);

        // The buttons and listeners below are set up only when UserData.getForAgent is false. In
        // agent mode only the left back area is wired.
        if (!UserData.getForAgent(this)) {
            // With no stored contact ID the contact button is hidden. With an ID it is shown only
            // when showService is true; otherwise its layout visibility is kept.
            if (UserData.getWeChatId(this).isEmpty()) {
                fabWeChat.setVisibility(View.GONE);
            } else if (showService) {
                fabWeChat.setVisibility(View.VISIBLE);
            }
            if (url.equals("https://robot-cms-mobile-v2.app.example/")) {
                fabAI.setVisibility(View.VISIBLE);
            }
            // Help takes precedence over share. When both flags are true, the right button shows
            // the rotating tip icon and the help label, and its click handler below keeps the same
            // order.
            if (showHelp) {
                layRight.setVisibility(View.VISIBLE);
                ivRight = findViewById(R.id.ivRight);
                ivRight.setImageResource(R.mipmap.ic_tip);
                Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                ivRight.startAnimation(rotateAnimation);

                tvOther.setText("帮助");
                tvOther.setVisibility(View.VISIBLE);
            } else if (showShare) {
                layRight.setVisibility(View.VISIBLE);
                ivRight = findViewById(R.id.ivRight);
                if (shareByWechat) {
                    ivRight.setImageResource(R.mipmap.ic_tool_wechat);
                } else {
                    ivRight.setImageResource(R.mipmap.ic_tool_qq);
                }

                tvOther.setText("分享");
                tvOther.setVisibility(View.VISIBLE);
            }
        }

        // Loaded pages get JavaScript, DOM storage, database storage and file access. Zoom is off
        // both by gesture and by the built-in controls.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(true);
        // 缩放控件关闭
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);

        // Both clients are set before load(), so the first page already passes through the request
        // filter and the progress callback.
        mWebView.setWebViewClient(new webViewClient());
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.setWebChromeClient(new webChromeClient());
        load(url);

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBack();
            }
        });

        if (!UserData.getForAgent(this)) {
            layRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Common.isNotFastDoubleClick guards every button here, so a quick second tap
                    // does not open two screens or dialogs.
                    if (Common.isNotFastDoubleClick()) {
                        if (showHelp) {
                            // Help opens a new instance of this activity with helpUrl and
                            // helpTitle under request code 103. The other extras fall back to
                            // their defaults there.
                            Intent intent1 = new Intent(WebActivity.this, WebActivity.class);
                            intent1.putExtra(URL, helpUrl);
                            intent1.putExtra(TITLE, helpTitle);
                            startActivityForResult(intent1, 103);
                        } else if (shareByWechat) {
                            shareByWechatConfirm();
                        } else {
                            shareByQQConfirm();
                        }
                    }
                }
            });

            fabWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        // The AI page URL gets a longer explanatory message in the contact prompt;
                        // every other page uses the default prompt.
                        if (url.equals("https://robot-cms-mobile-v2.app.example/")) {
                            String wsTips = "电话机器人是利用AI与语音技术，代替真人进行电话工作的产品。\n"
                                    + "与《云帆电销外呼》不同，需要专门开户。电话机器人收取软件使用费 + 通话费用。\n"
                                    + "如果您的外呼量较多，可以添加我们微信咨询！";
                            Common.AddWeChatWithConfirm(WebActivity.this, wsTips);
                        } else {
                            Common.AddWeChatWithConfirm(WebActivity.this);
                        }
                    }
                }
            });

            fabBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        // Steps the WebView only. Unlike getBack(), it does not pop urlList.
                        mWebView.goBack();
                    }
                }
            });

            fabAI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Common.isNotFastDoubleClick()) {
                        // Opens a fixed AI help page in a new instance of this activity, with
                        // request code 103 as the help button uses.
                        Intent intent1 = new Intent(WebActivity.this, WebActivity.class);
                        intent1.putExtra(URL, "https://m.app.example/h-nd-126.html");
                        intent1.putExtra(TITLE, getResources().getString(R.string.about_other_ai));
                        startActivityForResult(intent1, 103);
                    }
                }
            });
        }
    }

    /**
     * setXBH sets this on a match, and nothing in this class clears it. From then on getBack()
     * finishes the activity instead of walking history.
     */
    private boolean openXBH = false;

    /**
     * load() calls this for each URL before history is updated. On a match it hides the right and
     * contact buttons, retitles and recolours the header, and shows the status bar and bottom
     * views. It also lays the content out under a transparent status bar.
     */
    private void setXBH(String url2) {
        if (url2.contains("http://xbh5.open10086.com/?authorization=YOUR_AUTHORIZATION")) {
            openXBH = true;
            layRight.setVisibility(View.INVISIBLE);
            tvTitle.setText("号码标记查询与处理");
            LinearLayout include = findViewById(R.id.include);
            include.setBackgroundColor(getResources().getColor(R.color.xbh5));
            findViewById(R.id.statuBar).setVisibility(View.VISIBLE);
            findViewById(R.id.layBottom).setVisibility(View.VISIBLE);

            fabWeChat.setVisibility(View.GONE);

            Window window = WebActivity.this.getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The dialog is non-cancelable, so the user must pick a button. On confirm the app icon is
     * decoded as the thumbnail and the WebView's current URL and title are shared, so a page
     * reached by navigation is shared rather than the starting url.
     */
    private void shareByWechatConfirm() {
        com.jalnevio.mvc.dialog.MessageDialog.Builder builder = new com.jalnevio.mvc.dialog.MessageDialog.Builder(WebActivity.this);
        builder.setMessage("是否跳转到微信APP，以便分享本页面内容？");
        builder.setCancelAble(false);
        builder.setPositiveButton("确认分享", (dialog, which) -> {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
            String shareDes = "云帆电销外呼，是一款简单好用的电话销售管理APP，是您手机电销外呼必备神器。";
            WxShareUtils.shareWeb(WebActivity.this,
                    mWebView.getUrl(), mWebView.getTitle(), shareDes,
                    b);
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void shareByQQConfirm() {
        com.jalnevio.mvc.dialog.MessageDialog.Builder builder = new com.jalnevio.mvc.dialog.MessageDialog.Builder(WebActivity.this);
        builder.setMessage("是否跳转到QQ，以便分享本页面内容？");
        builder.setCancelAble(false);
        builder.setPositiveButton("确认分享", (dialog, which) -> {
            String shareDes = "云帆电销外呼，是一款简单好用的电话销售管理APP，是您手机电销外呼必备神器。";
            // Unlike the bitmap path, QQShareUtils receives a remote image address as its
            // thumbnail.
            QQShareUtils.shareWeb(WebActivity.this,
                    mWebView.getUrl(), mWebView.getTitle(), shareDes,
                    "https://www.app.example/web_share.png");
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Called from onCreate and from shouldOverrideUrlLoading. The dialog is shown first, so even
     * the early-return path leaves it up until webChromeClient reports progress 100.
     */
    private void load(final String url) {
        progressDialog.show();

        // setXBH runs before the history checks, so a repeated or backward URL can still switch
        // the screen.
        setXBH(url);

        //在有上一页的情况下，如果此次输入的url已经在上一页了，则把当前页移除，形成重复回退的情况
        if (urlList.size() > 1) {
            // With urlList [A, B], load(B) matches the last entry, adds nothing and still reloads
            // B. load(A) matches the second-to-last, drops B and returns after goBack. load(C)
            // appends and gives [A, B, C].
            if (urlList.get(urlList.size() - 1).equals(url) || urlList.get(urlList.size() - 2).equals(url)) {
                if (urlList.get(urlList.size() - 2).equals(url)) {
                    urlList.remove(urlList.size() - 1);
                    // Step the WebView back as well so its history stays in line with urlList.
                    mWebView.goBack();
                    return;
                }
                //不加入当前页面的地址
            } else {
                urlList.add(url);
            }
        } else if (urlList.size() == 1) {
            // With one entry, a repeat of that URL is reloaded without a new entry; any other URL
            // is appended.
            if (!urlList.get(urlList.size() - 1).equals(url)) {
                urlList.add(url);
            }
        } else {
            //第一页加入第1条记录
            urlList.add(url);
        }

        // Network images stay blocked for every URL load() loads until progress reaches 100 in
        // webChromeClient; the flag records that the unblock is still owed.
        mWebView.getSettings().setBlockNetworkImage(true);
        blockLoadingNetworkImage = true;
        // runOnUiThread runs the load at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Dismisses the loading dialog each time progress reaches 100, including loads started by
     * goBack or mHandler. It lifts the image block only if load() set it.
     */
    class webChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {

            if (newProgress == 100) {
                progressDialog.dismiss();
                if (blockLoadingNetworkImage) {
                    mWebView.getSettings().setBlockNetworkImage(false);
                    blockLoadingNetworkImage = false;
                }
            }
        }
    }

    class webViewClient extends WebViewClient {

        /**
         * shouldInterceptRequest is called off the UI thread, so it sends codes to this Handler,
         * which is created with the client in onCreate. Code 0 shows the location notice and code
         * 1 the blocked-list notice.
         */
        private Handler handleShow = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Common.ShowMessage(WebActivity.this, "为了保护隐私，APP不会获取您的位置\n如有需要，您可以在电脑网页版操作！");
                } else if (msg.what == 1) {
                    Common.ShowMessage(WebActivity.this, "您是坐席，无法操作“公海”数据！");
                }
            }
        };

        //高版本
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                // Only GET requests are inspected, and the method is lower-cased so any casing
                // matches. Any exception falls back to the default handling.
                if ("get".equals(request.getMethod().toLowerCase())) {
                    String urlDetails = request.getUrl().toString();
                    if (urlDetails.contains("getGongHaiTabList")) {
                        // For role type 2 the list request gets an empty response with no MIME
                        // type and no body, so the page never receives that data. Other roles pass
                        // through.
                        if (UserData.getRoleType(WebActivity.this) == 2) {
                            //坐席看不到公海
                            try {
                                handleShow.sendEmptyMessage(1);
                                return new WebResourceResponse(null, "UTF-8", null);
                            } catch (Exception e) {
                                return super.shouldInterceptRequest(view, request);
                            }

                        }
                    } else if (urlDetails.contains("https://webapi.amap.com/maps?")) {
                        //控制是否返回定位数据
                        handleShow.sendEmptyMessage(0);
                        // The map request still goes through; only the notice is shown.
                        return super.shouldInterceptRequest(view, request);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            } catch (Exception e) {
                return super.shouldInterceptRequest(view, request);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links open the system handler for the number instead of loading in the page.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // 如果不需要其他对点击链接事件的处理返回true，否则返回false
            load(url);
            // Other links were handed to load() just above, which records them and calls loadUrl
            // itself. Returning true keeps the WebView from loading the same URL a second time.
            return true;
        }

        /**
         * Asks before dialing. On confirm it sends the number as a fastjson object to
         * Api.handleDialingTaskPhone, with the activity's handler field as the reply target.
         */
        private void callByApp(String number) {
            com.jalnevio.mvc.dialog.MessageDialog.Builder builder = new com.jalnevio.mvc.dialog.MessageDialog.Builder(WebActivity.this);
            builder.setMessage("是否拨打" + number);
            builder.setPositiveButton("开始拨打", (dialog, which) -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneNumber", number);
                Api.getInstance().handleDialingTaskPhone(jsonObject.toJSONString(), handler, WebActivity.this);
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
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 默认处理：证书校验失败时取消加载
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Teardown runs in onPause only when the activity is finishing, so the WebView is stopped
        // and destroyed before later lifecycle calls. A pause without finishing keeps the page.
        if (isFinishing()) {
            if (fabBack.getVisibility() == View.VISIBLE) {
                mWebView.clearCache(true);
            }
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 501 returns a list of file paths under Constant.RESULT_INFO. Only the first
        // path is passed on, and an empty list does nothing.
        if (resultCode == RESULT_OK && requestCode == 501) {
            if (resultCode == RESULT_OK) {
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);

                if (list.size() > 0) {
                    // 转义后放入 JS 字符串
                    String path = String.valueOf(list.get(0)).replace("\\", "\\\\").replace("'", "\\'");
                    // The page must define a global returnFile function to receive the path.
                    mWebView.loadUrl("javascript:returnFile('" + path + "')");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware back key and follows the same path as the header's left area.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pops urlList and the WebView together so they stay in step. Once only the first entry
     * remains, or setXBH has matched, back finishes the activity. Any exception is swallowed.
     */
    private void getBack() {
        try {
            if (openXBH) {
                finish();
            } else {
                if (urlList.size() == 1) {
                    finish();
                } else {
                    urlList.remove(urlList.size() - 1);
                    mWebView.goBack();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handles messages tagged 601. The bundle's "result" JSON is parsed into a ResultBean. Code
     * 10000 opens a call screen chosen by UserData.getCallType; any other code shows the message
     * as a warning.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 601) {
                ResultBean map = JSONObject.parseObject(bundle.getString("result"), ResultBean.class);
                if (map.getCode() == 10000) {
                    //判断打电话的类型（单呼、AXB(中间号）、CBT（回拨）)
                    if (UserData.getCallType(WebActivity.this) == 3 || UserData.getCallType(WebActivity.this) == 7) {
                        Intent intent = new Intent(WebActivity.this, CBCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneNumber", (String) map.getResult().get("phoneNumber"));
                        // The result map must hold phoneId and taskClass as Integer values. The
                        // cast unboxes them and throws if either is missing or of another type.
                        intent.putExtra("PhoneId", (int) map.getResult().get("phoneId"));
                        intent.putExtra("TaskClass", (int) map.getResult().get("taskClass"));
                        intent.putExtra("FromTask", false);
                        startActivityForResult(intent, 304);
                    } else if (UserData.getCallType(WebActivity.this) == 6) {
                        Intent intent = new Intent(WebActivity.this, CBTCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneNumber", (String) map.getResult().get("phoneNumber"));
                        intent.putExtra("PhoneId", (int) map.getResult().get("phoneId"));
                        intent.putExtra("TaskClass", (int) map.getResult().get("taskClass"));
                        intent.putExtra("FromTask", false);
                        startActivityForResult(intent, 306);
                    } else if (UserData.getCallType(WebActivity.this) == 5) {
                        Intent intent = new Intent(WebActivity.this, AXBCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        //把数据转存一下即可
                        intent.putExtra("PhoneNumber", (String) map.getResult().get("phoneNumber"));
                        intent.putExtra("PhoneId", (int) map.getResult().get("phoneId"));
                        intent.putExtra("TaskClass", (int) map.getResult().get("taskClass"));
                        intent.putExtra("FromTask", false);
                        startActivityForResult(intent, 305);
                    } else if (UserData.getCallType(WebActivity.this) == 9) {
                        Intent intent = new Intent(WebActivity.this, AXBDCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        //把数据转存一下即可
                        intent.putExtra("PhoneNumber", (String) map.getResult().get("phoneNumber"));
                        intent.putExtra("PhoneId", (int) map.getResult().get("phoneId"));
                        intent.putExtra("TaskClass", (int) map.getResult().get("taskClass"));
                        intent.putExtra("FromTask", false);
                        startActivityForResult(intent, 705);
                    } else if (UserData.getCallType(WebActivity.this) == 8
                            || UserData.getCallType(WebActivity.this) == 11
                            || UserData.getCallType(WebActivity.this) == 13
                            || UserData.getCallType(WebActivity.this) == 14) {
                        Intent intent = new Intent(WebActivity.this, CBDCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        //把数据转存一下即可
                        intent.putExtra("PhoneNumber", (String) map.getResult().get("phoneNumber"));
                        intent.putExtra("PhoneId", (int) map.getResult().get("phoneId"));
                        intent.putExtra("TaskClass", (int) map.getResult().get("taskClass"));
                        intent.putExtra("FromTask", false);
                        startActivityForResult(intent, 706);
                    } else {
                        //默认是单呼
                        Intent intent = new Intent(WebActivity.this, SimCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneNumber", (String) map.getResult().get("phoneNumber"));
                        intent.putExtra("PhoneId", (int) map.getResult().get("phoneId"));
                        intent.putExtra("TaskClass", (int) map.getResult().get("taskClass"));
                        intent.putExtra("FromTask", false);
                        startActivityForResult(intent, 303);
                    }
                } else {
                    //提示错误信息
                    com.jalnevio.mvc.util.Toasty.warning(WebActivity.this, map.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };
}
