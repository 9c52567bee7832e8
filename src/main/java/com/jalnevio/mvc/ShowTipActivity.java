/*
 * Shows a tip screen with an image and up to two action buttons, all configured from Intent extras
 * keyed by the constants below. onCreate reads the extras once and picks the image, resource id
 * first and then remote URL. It then configures the primary button from EVENT and afterwards the
 * secondary one from EVENT2, so an EVENT2 choice overrides anything the EVENT branch put on the
 * second button. Many actions open another screen or settings and then finish this one; onPause
 * strips the image and event extras when the activity is finishing.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.SoundFile;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ShareUtils;

public class ShowTipActivity extends AppCompatActivity {
    /**
     * Intent extra key for the primary button's action; the EVENT_* constants are its recognised
     * values, and any other non-empty value leaves the button untouched by onCreate apart from the
     * OEM check.
     */
    public static final String EVENT = "Event";
    public static final String EVENT_SOUND = "EventSound";
    public static final String EVENT_ACCESSIBILITY = "EventAccessibility";
    public static final String EVENT_WEB = "EventWeb";
    public static final String EVENT_CALL_ERROR = "EventCallError";
    public static final String EVENT_SEAT_MANAGE = "EventSeatManage";
    public static final String EVENT_SEAT_SEND = "EventSeatSend";
    public static final String EVENT_FEE = "EventFee";
    public static final String EVENT_PAY = "EventPay";
    public static final String EVENT_BACKGROUND = "EventBackground";
    public static final String EVENT_WECHAT = "EventWechat";
    /**
     * Key for the secondary button's action; only the four EVENT2_* values are handled, and any
     * other value leaves that button as the EVENT branch left it.
     */
    public static final String EVENT2 = "Event2";
    public static final String EVENT2_SOUND_HELP = "Event2SoundHelp";
    public static final String EVENT2_SERVICE = "Event2Service";
    public static final String EVENT2_AI_H5 = "Event2AiH5";
    public static final String EVENT2_APP_SETTING = "Event2AppSetting";
    /**
     * Drawable id for the tip image; onCreate defaults it to the app icon when absent, so
     * IMAGE_URL is only used if a caller passes 0 here explicitly.
     */
    public static final String IMAGE_SRC_ID = "ImageSrcId";
    public static final String IMAGE_URL = "ImageUrl";
    public static final String WEB_TITLE = "WebTitle";
    public static final String WEB_URL = "WebUrl";
    public static final String SEAT_SEND = "SeatSend";
    private ImageView ivContent;
    private TextView tvDoEvent,tvDoEvent2;

    /**
     * Bound to the looper of the thread creating the activity, so its toasts run on the UI thread;
     * what 999 reports a failed call-record upload, 998 an upload timeout, and other codes are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==999) {
                Toasty.error(ShowTipActivity.this, "通话记录上传失败！", Toast.LENGTH_LONG, true).show();
            }else if(msg.what==998) {
                Toasty.error(ShowTipActivity.this, "通话记录上传连接超时！", Toast.LENGTH_LONG, true).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Only when the activity is really going away, not on an ordinary pause, are the image and
        // event extras removed from the Intent this activity holds, so later reads of that same
        // Intent see no tip; web and share extras stay.
        if(isFinishing()){
            Intent intent=getIntent();
            intent.removeExtra(IMAGE_SRC_ID);
            intent.removeExtra(IMAGE_URL);
            intent.removeExtra(EVENT);
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_tip);
        Intent intent=getIntent();
        int imageSrcId;
        String imageUrl,event,webUrl,webTitle,event2,shareContent;
        // A missing extra falls back to the app icon, a non-zero id, so the resource branch below
        // wins unless 0 was passed.
        imageSrcId=intent.getIntExtra(IMAGE_SRC_ID,R.mipmap.icon);
        imageUrl=intent.getStringExtra(IMAGE_URL);
        event=intent.getStringExtra(EVENT);
        webUrl=intent.getStringExtra(WEB_URL);
        webTitle=intent.getStringExtra(WEB_TITLE);
        event2=intent.getStringExtra(EVENT2);
        shareContent=intent.getStringExtra(SEAT_SEND);
        ivContent=(ImageView)findViewById(R.id.ivContent);
        tvDoEvent=(TextView)findViewById(R.id.tvDoEvent);
        tvDoEvent2=(TextView)findViewById(R.id.tvDoEvent2);
        // With id 0 and a null or empty URL the ImageView keeps whatever the layout gives it.
        if(imageSrcId!=0){
            ivContent.setImageResource(imageSrcId);
        }else if(imageUrl!=null&&imageUrl.length()>0){
            // Memory and disk caches are both bypassed, so every showing fetches the image fresh
            // from the URL.
            Glide.with(this).load(imageUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivContent);
        }
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing resets the stored import task id to 0 before finishing; none of the
                // action buttons do this.
                UserData.setImportTaskId(ShowTipActivity.this,0);
                finish();
            }
        });
        if(event==null||event.isEmpty()){
            tvDoEvent.setVisibility(View.GONE);
        }else{
            // For OEM users the primary button is hidden but the branch below still runs, so side
            // effects such as the status write for EVENT_CALL_ERROR or the brand image for
            // EVENT_BACKGROUND still happen; no branch makes the button visible again.
            if(UserData.getIsOEM(this)){
                tvDoEvent.setVisibility(View.GONE);
            }
            if(event.equals(EVENT_SOUND)) {
                tvDoEvent.setText("开启手机通话录音");
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every listener wrapped in Common.isNotFastDoubleClick ignores the clicks
                        // that check rejects.
                        if(Common.isNotFastDoubleClick()) {
                            SoundFile.goToRecordConfig(ShowTipActivity.this);
                            finish();
                        }
                    }
                });
            }else if(event.equals(EVENT_ACCESSIBILITY)){
                tvDoEvent.setText("开启无障碍服务");
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }else if(event.equals(EVENT_WEB)){
                // The label is the WEB_TITLE extra; the same title and WEB_URL are forwarded to
                // WebActivity as its Title and Url extras.
                tvDoEvent.setText(webTitle);
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            intent.putExtra("Url", webUrl);
                            intent.putExtra("Title", webTitle);
                            startActivityForResult(intent, 103);
                            finish();
                        }
                    }
                });
            }else if(event.equals(EVENT_CALL_ERROR)){
                // Status is written as Error before the button is decided, so the write happens
                // even when no button is shown.
                CallUtil.setValue(this, "Status", "Error");
                // The button is offered only when UserData holds a non-empty chat id; an empty id
                // hides it.
                if(UserData.getWeChatId(this).isEmpty()){
                    tvDoEvent.setVisibility(View.GONE);
                }else {
                    tvDoEvent.setText("添加客服微信");
                    tvDoEvent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Common.isNotFastDoubleClick()) {
                                Common.AddWeChatWithConfirm(ShowTipActivity.this);
                            }
                        }
                    });
                }
            }else if(event.equals(EVENT_SEAT_MANAGE)){
                tvDoEvent.setText("进入坐席管理");
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Intent it = new Intent();
                            it.setClass(ShowTipActivity.this, SeatActivity.class);
                            startActivity(it);
                            finish();
                        }
                    }
                });
            }else if(event.equals(EVENT_SEAT_SEND)){
                tvDoEvent.setText("发送账号信息给坐席");
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            // The share channel is read at click time from SysConfig:
                            // ShareByWechat defaults to true, so without a stored value the
                            // content goes to shareWechatContent, otherwise to the other share
                            // helper; the tip stays open so the user can share again.
                            SharedPreferences sharedPreferences = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
                            boolean useWechat = sharedPreferences.getBoolean("ShareByWechat", true);
                            if (useWechat) {
                                ShareUtils.shareWechatContent(ShowTipActivity.this, shareContent);
                            } else {
                                ShareUtils.shareQQContent(ShowTipActivity.this, shareContent);
                            }
                        }
                    }
                });
            }else if(event.equals(EVENT_FEE)){
                tvDoEvent.setText("开通亲情网(适用移动)");
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            // Sends a fixed SMS through Common.sendSMS and leaves the tip open.
                            Common.sendSMS(ShowTipActivity.this, "10086", "KTQGQQW");
                        }
                    }
                });
                // EVENT_FEE is the one primary event that also fills the second button; an EVENT2
                // value handled later replaces this text and listener.
                tvDoEvent2.setVisibility(View.VISIBLE);
                tvDoEvent2.setText("更多关于节省话费");
                tvDoEvent2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            String url = "https://m.vendor.example/h-nd-115.html";
                            intent.putExtra("Url", url);
                            intent.putExtra("Title", "更多关于节省话费");
                            startActivity(intent);
                        }
                    }
                });
            }else if(event.equals(EVENT_PAY)){
                // Hidden for agent or OEM-branded users; otherwise the button opens
                // MyRightActivity with GoPay=true and finishes the tip.
                if(UserData.getForAgent(this)||UserData.getForOEM(this)){
                    tvDoEvent.setVisibility(View.GONE);
                }else {
                    tvDoEvent.setText("看下会员续费");
                    tvDoEvent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Common.isNotFastDoubleClick()) {
                                Intent it = new Intent();
                                it.setClass(ShowTipActivity.this, MyRightActivity.class);
                                it.putExtra("GoPay", true);
                                startActivity(it);
                                finish();
                            }
                        }
                    });
                }
            }else if(event.equals(EVENT_BACKGROUND)){
                // Replaces the image chosen earlier with a per-brand picture; lower-casing makes
                // the match ignore case, so an upper-case brand value still hits its literal, and
                // any unlisted brand falls through to the generic picture.
                String brand=Build.BRAND.toLowerCase();
                if(brand.equals("huawei")||brand.equals("honor")){
                    ivContent.setImageResource(R.mipmap.tip_background_huawei);
                }else if(brand.equals("xiaomi")||brand.equals("redmi")){
                    ivContent.setImageResource(R.mipmap.tip_background_xiaomi);
                }else if(brand.equals("oppo")){
                    ivContent.setImageResource(R.mipmap.tip_background_oppo);
                }else if(brand.equals("vivo")){
                    ivContent.setImageResource(R.mipmap.tip_background_vivo);
                }else{
                    ivContent.setImageResource(R.mipmap.tip_background_other);
                }
                tvDoEvent.setText("进入应用设置");
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            // The URI names this app's own package, so the system settings screen
                            // shows this app's details.
                            Uri uri = Uri.parse("package:com.jalnevio.mvc");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }else if(event.equals(EVENT_WECHAT)){
                tvDoEvent.setText("跳转到微信操作");
                tvDoEvent.setTextColor(getResources().getColor(R.color.white));
                tvDoEvent.setBackgroundResource(R.drawable.btn_file_green);
                tvDoEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the other buttons this one has no double-click guard and never
                        // finishes the tip; if the package is not installed a click does nothing.
                        if(ShareUtils.isInstallApp(ShowTipActivity.this,"com.tencent.mm")){
                            PackageManager packageManager=getPackageManager();
                            Intent intent=packageManager.getLaunchIntentForPackage("com.tencent.mm");
                            // A fresh MAIN/LAUNCHER intent with NEW_TASK is built carrying only
                            // the component from the package's launch intent, so it targets that
                            // same launcher activity in its own task.
                            Intent wechatIntent = new Intent(Intent.ACTION_MAIN);
                            wechatIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            wechatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            wechatIntent.setComponent(intent.getComponent());
                            startActivity(wechatIntent);
                        }
                    }
                });
            }
        }
        // Runs after the primary pass, so it overrides a second button set by EVENT_FEE; a null
        // EVENT2 leaves that button untouched.
        if(event2!=null){
            if(event2.equals(EVENT2_APP_SETTING)) {
                tvDoEvent2.setVisibility(View.VISIBLE);
                tvDoEvent2.setText("查看APP的权限");
                tvDoEvent2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Uri uri = Uri.parse("package:com.jalnevio.mvc");
                            // Same app-details screen as EVENT_BACKGROUND, but here the tip stays
                            // open.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }else if(event2.equals(EVENT2_AI_H5)){
                tvDoEvent2.setVisibility(View.VISIBLE);
                tvDoEvent2.setText("了解电话机器人");
                tvDoEvent2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            String url = "https://m.vendor.example/h-nd-126.html";
                            intent.putExtra("Url", url);
                            // WebActivity gets ShowService=true plus a title from the tool_ai
                            // string resource.
                            intent.putExtra("ShowService", true);
                            intent.putExtra("Title", getResources().getString(R.string.tool_ai));
                            startActivity(intent);
                        }
                    }
                });
            }else if(event2.equals(EVENT2_SOUND_HELP)){
                // Visibility is raised only when getShowHelp is true; otherwise it stays as before
                // (visible if EVENT_FEE set it), though text and listener are replaced either way.
                if(UserData.getShowHelp(this)) {
                    tvDoEvent2.setVisibility(View.VISIBLE);
                }
                tvDoEvent2.setText("通话录音常见问题");
                tvDoEvent2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Common.isNotFastDoubleClick()) {
                            Intent intent = new Intent(ShowTipActivity.this, WebActivity.class);
                            String url = "https://m.vendor.example/h-nd-77.html";
                            intent.putExtra("Url", url);
                            intent.putExtra("Title", "通话录音常见问题");
                            startActivity(intent);
                        }
                    }
                });
            }else if(event2.equals(EVENT2_SERVICE)) {
                // An empty chat id hides the second button outright, even if EVENT_FEE had shown
                // it.
                if (UserData.getWeChatId(this).isEmpty()) {
                    tvDoEvent2.setVisibility(View.GONE);
                } else {
                    tvDoEvent2.setVisibility(View.VISIBLE);
                    tvDoEvent2.setText("添加客服微信");
                    tvDoEvent2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Common.isNotFastDoubleClick()) {
                                Common.AddWeChatWithConfirm(ShowTipActivity.this);
                            }
                        }
                    });
                }
            }
        }
    }
}
