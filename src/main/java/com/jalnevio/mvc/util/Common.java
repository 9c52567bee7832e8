/*
 * Static helpers for an Android calling and customer follow-up client. They build
 * device-description payloads, format numbers, dates and phone numbers, style status and stage
 * labels on TextViews, raise dialogs about login, membership limits and permission settings, and
 * hand numbers to other apps through the clipboard and intents. Most methods keep no state of
 * their own. The exceptions are lastClickTime, which debounces clicks for every caller, and the
 * static intent that the three copy-then-launch helpers overwrite. Many string-to-date helpers
 * share one parse rule: ten characters or fewer means yyyy-MM-dd, longer means yyyy-MM-dd
 * HH:mm:ss, and a failed parse leaves a cleared Calendar that reads as the 1970 epoch.
 */
package com.jalnevio.mvc.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.jalnevio.mvc.LoginActivity;
import com.jalnevio.mvc.MyPermission;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.VipPayActivity;
import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.dialog.MessageCheckDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dualsim.TelephonyManagement;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {

    /**
     * Operator labels keyed by the Integer codes 1 to 10. The map is typed Object, so a lookup
     * must pass an Integer: get(1L) or get("1") returns null even though the digits match, because
     * HashMap compares keys with equals of their own type.
     */
    public static Map<Object, String> phoneOperatorMap = new HashMap<Object, String>();
    /**
     * Source labels keyed by the Integer codes 1 to 16. The same rule applies: keys are boxed
     * Integers, and a Long or String key with the same digits finds nothing.
     */
    public static Map<Object, String> phoneSourceMap = new HashMap<Object, String>();

    static {
        phoneOperatorMap.put(1, "移动");
        phoneOperatorMap.put(2, "电信");
        phoneOperatorMap.put(3, "联通");
        phoneOperatorMap.put(4, "广电");
        phoneOperatorMap.put(5, "其他");
        phoneOperatorMap.put(6, "联通/虚拟");
        phoneOperatorMap.put(7, "电信/物联网");
        phoneOperatorMap.put(8, "电信/卫星");
        phoneOperatorMap.put(9, "电信/虚拟");
        phoneOperatorMap.put(10, "移动/虚拟");

        phoneSourceMap.put(1, "电脑号码批量导入");
        phoneSourceMap.put(2, "电脑单个号码导入");
        phoneSourceMap.put(3, "电脑快拨号码导入");
        phoneSourceMap.put(4, "电脑线索批量导入");
        phoneSourceMap.put(5, "APP录入");
        phoneSourceMap.put(6, "APP文件批量导入");
        phoneSourceMap.put(7, "APP随机生成");
        phoneSourceMap.put(8, "瓦力推送");
        phoneSourceMap.put(9, "AI推送");
        phoneSourceMap.put(10, "手动添加");
        phoneSourceMap.put(11, "人工外呼");
        phoneSourceMap.put(12, "享客宝");
        phoneSourceMap.put(13, "APP快拨号码导入");
        phoneSourceMap.put(14, "搜客宝推送");
        phoneSourceMap.put(15, "OpenApi推送");
        phoneSourceMap.put(16, "精线索推送");
    }

    //获取当前版本Code
    public static int getVersionCode(Context mContext) {
        // Stays 0 when the package lookup throws, so callers cannot tell a failed lookup from a
        // real code of 0.
        int versionCode = 0;
        try {
            //获取软件版本号，
            versionCode = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    //获取当前版本名称
    public static String getVerName(Context context) {
        // Defaults to the empty string when the lookup fails, so the device-info builders below
        // never concatenate null from this call.
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * Builds the standard device payload. The os value joins four parts with " - ": OS text,
     * version name, the UMENG_CHANNEL meta-data value and the single/dual SIM label.
     * getAppMetaData can return null, and string concatenation then writes the literal text null
     * into that slot.
     */
    public static JSONObject getDeviceInfo(Context context) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        String os = deviceInfoModel.getOS();
        String verName = getVerName(context);
        String channel = getAppMetaData(context, "UMENG_CHANNEL");
        String sim = checkSimCard(context);

        JSONObject registerModelObject = new JSONObject();

        registerModelObject.put("phoneModel", DeviceInfoModel.getPhoneModel());
        registerModelObject.put("os", os + " - " + verName + " - " + channel + " - " + sim);
        registerModelObject.put("resolution", deviceInfoModel.getResolution(context));
        registerModelObject.put("macAddress", DeviceInfoModel.getMacAddress(context));
        registerModelObject.put("isSystemRoot", DeviceInfoModel.isSystemRoot());

        return registerModelObject;
    }

    /**
     * Writes the payload as JSON text by hand instead of through JSONObject. Keys start with
     * capitals, and IsSystemRoot is wrapped in quotes, so it arrives as a string rather than a
     * boolean. The OS value holds the SIM label, optionally followed by per-card details.
     */
    public static String getDeviceInfoSIM(Context context) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        StringBuilder info = new StringBuilder();
        info.append("{");
        info.append("\"PhoneModel\":");
        info.append("\"");
        info.append(DeviceInfoModel.getPhoneModel());
        info.append("\",");

        info.append("\"OS\":");
        info.append("\"");
        info.append(Common.checkSimCard(context));

        // Each UserData getter is dereferenced with isEmpty directly, so all four must return
        // non-null. The outer check only decides whether a space separates the SIM label from any
        // card details.
        if ((!UserData.getSIM1IccId(context).isEmpty()) || (!UserData.getSIM2IccId(context).isEmpty())
                || (!UserData.getSIM1PhoneNumber(context).isEmpty()) || (!UserData.getSIM2PhoneNumber(context).isEmpty())) {

            info.append(" ");

            // Card 1 is written when it has either an ICCID or a number. The ICCID is bracketed
            // only when present. For example, a number without an ICCID gives "卡1：" plus the
            // number and no brackets.
            if ((!UserData.getSIM1IccId(context).isEmpty()) || (!UserData.getSIM1PhoneNumber(context).isEmpty())) {
                info.append("卡1：");
                info.append(UserData.getSIM1PhoneNumber(context));
                if (!UserData.getSIM1IccId(context).isEmpty()) {
                    info.append("[");
                    info.append(UserData.getSIM1IccId(context));
                    info.append("]");
                }
            }

            // Card 2 follows the same rule as card 1, but its label carries a leading space so the
            // two cards stay separated when both are present.
            if ((!UserData.getSIM2IccId(context).isEmpty()) || (!UserData.getSIM2PhoneNumber(context).isEmpty())) {
                info.append(" 卡2：");
                info.append(UserData.getSIM2PhoneNumber(context));
                if (!UserData.getSIM2IccId(context).isEmpty()) {
                    info.append("[");
                    info.append(UserData.getSIM2IccId(context));
                    info.append("]");
                }
            }
        }

        info.append("\",");

        info.append("\"Resolution\":");
        info.append("\"");
        info.append(deviceInfoModel.getResolution(context));
        info.append("\",");

        info.append("\"Mac\":");
        info.append("\"");
        info.append(DeviceInfoModel.getMacAddress(context));
        info.append("\",");

        info.append("\"IsSystemRoot\":");
        info.append("\"");
        info.append(DeviceInfoModel.isSystemRoot());
        info.append("\"");

        info.append("}");

        return info.toString();
    }

    public static String checkSimCard(Context context) {
        try {
            TelephonyManagement telephonyManager = TelephonyManagement.getInstance();
            // updateTelephonyInfo runs first and returns the object whose getTelephonyInfo is
            // read, so the dual-SIM answer reflects a refresh made in this call.
            if (!telephonyManager.updateTelephonyInfo(context).getTelephonyInfo(context).isDualSIM())
                return "单卡";
            else
                return "双卡";
        } catch (Exception ex) {
            // Any exception from the telephony wrapper, including missing permissions or a null
            // result, is reported as the unknown label rather than propagated.
            return "未知";
        }
    }

    /**
     * Same payload as getDeviceInfo, except that the os value carries a fixed marker and the
     * caller's deviceID in place of the channel and SIM label.
     */
    public static JSONObject getDeviceInfoSpecial(Context context, String deviceID) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        String os = deviceInfoModel.getOS();
        String verName = getVerName(context);

        JSONObject registerModelObject = new JSONObject();

        registerModelObject.put("phoneModel", DeviceInfoModel.getPhoneModel());
        registerModelObject.put("os", os + " - " + verName + " - 盗版 - " + deviceID);
        registerModelObject.put("resolution", deviceInfoModel.getResolution(context));
        registerModelObject.put("macAddress", DeviceInfoModel.getMacAddress(context));
        registerModelObject.put("isSystemRoot", DeviceInfoModel.isSystemRoot());

        return registerModelObject;
    }

    /**
     * Same payload shape. The last os segment records whether the desktop link was made over WiFi
     * (wifiTag true) or Bluetooth (false).
     */
    public static JSONObject getDeviceInfoPC(Context context, boolean wifiTag) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        String os = deviceInfoModel.getOS();
        String verName = getVerName(context);

        StringBuilder osInfo = new StringBuilder();
        osInfo.append(os);
        osInfo.append(" - ");
        osInfo.append(verName);
        osInfo.append(" - ");
        if (wifiTag)
            osInfo.append("扫码连接电脑端-WiFi");
        else
            osInfo.append("扫码连接电脑端-蓝牙");

        JSONObject registerModelObject = new JSONObject();

        registerModelObject.put("phoneModel", DeviceInfoModel.getPhoneModel());
        registerModelObject.put("os", osInfo.toString());
        registerModelObject.put("resolution", deviceInfoModel.getResolution(context));
        registerModelObject.put("macAddress", DeviceInfoModel.getMacAddress(context));
        registerModelObject.put("isSystemRoot", DeviceInfoModel.isSystemRoot());

        return registerModelObject;
    }

    /**
     * Same payload shape, with a fixed error marker as the last os segment.
     */
    public static JSONObject getDeviceInfoErrorData(Context context) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        String os = deviceInfoModel.getOS();
        String verName = getVerName(context);

        JSONObject registerModelObject = new JSONObject();

        registerModelObject.put("phoneModel", DeviceInfoModel.getPhoneModel());
        registerModelObject.put("os", os + " - " + verName + " - 传递数据错误");
        registerModelObject.put("resolution", deviceInfoModel.getResolution(context));
        registerModelObject.put("macAddress", DeviceInfoModel.getMacAddress(context));
        registerModelObject.put("isSystemRoot", DeviceInfoModel.isSystemRoot());

        return registerModelObject;
    }

    /**
     * Same payload shape, with the caller's text appended verbatim as the last os segment.
     */
    public static JSONObject getDeviceInfoTransfer(Context context, String str) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        String os = deviceInfoModel.getOS();
        String verName = getVerName(context);

        JSONObject registerModelObject = new JSONObject();

        registerModelObject.put("phoneModel", DeviceInfoModel.getPhoneModel());
        registerModelObject.put("os", os + " - " + verName + " - " + str);
        registerModelObject.put("resolution", deviceInfoModel.getResolution(context));
        registerModelObject.put("macAddress", DeviceInfoModel.getMacAddress(context));
        registerModelObject.put("isSystemRoot", DeviceInfoModel.isSystemRoot());

        return registerModelObject;
    }

    /**
     * Here the os field carries the permission summary from CheckGrant instead of OS and version
     * text.
     */
    public static JSONObject getDeviceInfoGrant(Context context) {
        DeviceInfoModel deviceInfoModel = DeviceInfoModel.getInstance();

        JSONObject registerModelObject = new JSONObject();

        registerModelObject.put("phoneModel", DeviceInfoModel.getPhoneModel());
        registerModelObject.put("os", CheckGrant(context));
        registerModelObject.put("resolution", deviceInfoModel.getResolution(context));
        registerModelObject.put("macAddress", DeviceInfoModel.getMacAddress(context));
        registerModelObject.put("isSystemRoot", DeviceInfoModel.isSystemRoot());

        return registerModelObject;
    }

    /**
     * Change DP to Pixel
     */
    public static int getPixelsFromDp(Activity ctx, int dp) {

        // Converts with integer arithmetic on densityDpi, so the result truncates. For example, dp
        // 8 at 480 dpi gives 8*480/160 = 24, and dp 3 at 200 dpi gives 600/160 = 3. Any exception,
        // including a null Activity, falls back to twice the dp value.
        try {

            DisplayMetrics m = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(m);

            int density = m.densityDpi;

            return dp * density / 160;
        } catch (Exception e) {
            return dp * 2;
        }
    }

    public static int getPixelsFromDp(Context ctx, int dp) {

        // getActivityByContext returns null for contexts that do not wrap an Activity. The
        // Activity overload then throws inside its try and returns dp * 2.
        return getPixelsFromDp(getActivityByContext(ctx), dp);
    }

    /**
     * Description: 获取Intent传递的参数
     */
    public static Bundle getIntentExtras(Intent intent) {
        // Returns null both when the intent is null and when it carries no extras, so callers need
        // only one null check.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                return bundle;
        }
        return null;
    }

    /**
     * Description: 设置是否有数据变化的标记
     */
    public static void setDataChangedFlag(Activity activity) {
        // -1 is the value of Activity.RESULT_OK. The caller receiving the result is expected to
        // look for DataChanged set to Y in the extras.
        Bundle bundle = new Bundle();
        bundle.putString("DataChanged", "Y");
        Intent result = new Intent();
        result.putExtras(bundle);
        activity.setResult(-1, result);
    }

    /**
     * Time of the last accepted click, shared by every caller of isNotFastDoubleClick. Its initial
     * value of 0 lets the first call through.
     */
    private static long lastClickTime;
    /**
     * Shared by addKFWeChat, addWeChatNext and addWeChatId. Each of them overwrites it with a
     * fresh intent before launching, so it holds whatever the last of them built.
     */
    private static Intent intent;

    /**
     * Description: 判断是否快速双击
     */
    public static boolean isNotFastDoubleClick() {
        // A rejected click does not update lastClickTime, so the 800 ms window is measured from
        // the last accepted click. For example, clicks at 1000, 1500 and 1850 ms give true, false,
        // true: 1850 - 1000 = 850. A non-positive gap, such as after the clock moves back, is
        // accepted.
        long nowTime = System.currentTimeMillis();
        long dTime = nowTime - lastClickTime;
        if (0 < dTime && dTime < 800L)  //如果两次操作时间间隔大于0并且小于800，则不允许点击
            return false;
        else {
            lastClickTime = nowTime;
            return true;

        }
    }

    /**
     * Returns a boxed Boolean. A null or non-numeric string, or a value beyond the int range,
     * makes parseInt throw, and the result is false.
     */
    public static Boolean isInt(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Commas are removed before parsing, so "1,234.567" with n 2 gives "1234.57". On failure the
     * comma-stripped text is returned unchanged. A null input throws inside the try, and null is
     * returned.
     */
    public static String covertToDouble(String str, int n) {
        try {
            str = str.replace(",", "");
            return covertToDouble(Double.parseDouble(str), n);
        } catch (Exception e) {
            return str;
        }
    }

    public static String covertToDouble(Double d, int n) {
        String s;
        // The pattern has n zero digits after the point and no grouping, so n 3 gives ###0.000. n
        // of 0 or less formats a whole number. DecimalFormat rounds half-even by default.
        if (n > 0) {
            s = "###0.";
            int i;
            for (i = 0; i < n; i++)
                s += "0";
        } else
            s = "###0";
        return new DecimalFormat(s).format(d);
    }


    /**
     * Rounds through a grouped pattern and then parses back with parseDouble, which strips the
     * commas. For example, 12345.678 with n 2 becomes "12,345.68" and then 12345.68.
     */
    public static double covertToDoubleValue(Double d, int n) {
        String s;
        if (n > 0) {
            s = "#,##0.";
            int i;
            for (i = 0; i < n; i++)
                s += "0";
        } else
            s = "#,##0";
        return parseDouble(new DecimalFormat(s).format(d));
    }

    public static Boolean isDouble(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String keepTwo(double dValue) {
        // Always shows two decimals and at least one integer digit. For example, 0.5 gives "0.50"
        // and 3 gives "3.00".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");  //构造方法的字符格式这里如果小数不足2位,会以0补足

        return decimalFormat.format(dValue);
    }

    /**
     * ds selects the icon. 1 uses the SIP icon, 4 transfer, 3, 6, 7, 8, 11, 13 and 14 the cb icon,
     * and 5 and 9 the axb icon. Any other positive ds falls back to the phone icon chosen by ps:
     * 1, 2 or the generic one. A ds of zero or less removes the icon.
     */
    public static void setStatusConnected(Context context, TextView state, int ds, int ps) {
        state.setBackgroundResource(R.drawable.bg_mark_green);

        state.setTextColor(context.getResources().getColor(R.color.greenPrimaryDark));

        state.setText("已接通");

        //这里开始 state 的图标
        if (ds > 0) {
            Drawable mConnectedIcon;
            if (ds == 1)
                mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_sip);
            else if (ds == 4)
                mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_transfer);
            else if ((ds == 3 || ds == 7 || ds == 6 || ds == 8) || (ds == 11 || ds == 13 || ds == 14))
                mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_cb);
            else if (ds == 5 || ds == 9)
                mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_axb);
            else {
                if (ps == 1)
                    mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_phone_1);
                else if (ps == 2)
                    mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_phone_2);
                else
                    mConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_connected_phone);
            }

            // setCompoundDrawables draws a drawable only once its bounds are set, so the intrinsic
            // minimum size is applied first. Without this line the icon would not appear.
            mConnectedIcon.setBounds(0, 0, mConnectedIcon.getMinimumWidth(), mConnectedIcon.getMinimumHeight());
            state.setCompoundDrawables(mConnectedIcon, null, null, null);
        } else
            state.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Mirrors setStatusConnected with the unconnected icon set. The ds and ps mapping must be kept
     * identical in both methods, or the icons for one call mode will disagree between the two
     * states.
     */
    public static void setStatusUnConnected(Context context, TextView state, int ds, int ps) {
        state.setBackgroundResource(R.drawable.bg_mark_orange);

        state.setTextColor(context.getResources().getColor(R.color.orangePrimaryDark));

        state.setText("未接通");

        //这里开始 state 的图标
        if (ds > 0) {
            Drawable mUnConnectedIcon;
            if (ds == 1)
                mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_sip);
            else if (ds == 4)
                mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_transfer);
            else if ((ds == 3 || ds == 7 || ds == 6 || ds == 8) || (ds == 11 || ds == 13 || ds == 14))
                mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_cb);
            else if (ds == 5 || ds == 9)
                mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_axb);
            else {
                if (ps == 1)
                    mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_phone_1);
                else if (ps == 2)
                    mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_phone_2);
                else
                    mUnConnectedIcon = context.getResources().getDrawable(R.mipmap.ic_unconnected_phone);
            }

            mUnConnectedIcon.setBounds(0, 0, mUnConnectedIcon.getMinimumWidth(), mUnConnectedIcon.getMinimumHeight());
            state.setCompoundDrawables(mUnConnectedIcon, null, null, null);
        } else
            state.setCompoundDrawables(null, null, null, null);

    }

    /**
     * Clearing the compound drawables removes any icon that setStatusConnected or
     * setStatusUnConnected left on this same TextView.
     */
    public static void setStatusFail(Context context, TextView state) {
        state.setBackgroundResource(R.drawable.bg_mark_red);
        state.setTextColor(context.getResources().getColor(R.color.redPrimaryDark));
        state.setText("外呼失败");
        state.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Risk styling. The same background and colour are reused by setStatusBlackForCall below.
     */
    public static void setStatusRisk(Context context, TextView state) {
        state.setBackgroundResource((R.drawable.bg_mark_risk));
        state.setTextColor(context.getResources().getColor(R.color.riskPrimaryDark));
        state.setText("命中风险");
        state.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Shows the blacklist text in the risk style. setStatusBlack shows the same text on the black
     * style instead.
     */
    public static void setStatusBlackForCall(Context context, TextView state) {
        state.setBackgroundResource((R.drawable.bg_mark_risk));
        state.setTextColor(context.getResources().getColor(R.color.riskPrimaryDark));
        state.setText("黑名单");
        state.setCompoundDrawables(null, null, null, null);
    }

    public static void setStatusBlack(Context context, TextView state) {
        state.setBackgroundResource(R.drawable.bg_mark_black);
        state.setTextColor(context.getResources().getColor(R.color.blackPrimaryDark));
        state.setText("黑名单");
        state.setCompoundDrawables(null, null, null, null);
    }


    /**
     * Like the other plain status setters, it resets the icon so a reused label shows no leftover
     * drawable.
     */
    public static void setStatusNew(Context context, TextView state) {
        state.setBackgroundResource(R.drawable.bg_mark_purple);
        state.setTextColor(context.getResources().getColor(R.color.purplePrimaryDark));
        state.setText("未拨打");
        state.setCompoundDrawables(null, null, null, null);
    }

    public static void setStatusNone(Context context, TextView state) {
        state.setBackgroundResource(R.drawable.bg_mark);
        state.setTextColor(context.getResources().getColor(R.color.bluePrimary));
        state.setText("拨打中");
        state.setCompoundDrawables(null, null, null, null);
    }

    public static void setStatusSkip(Context context, TextView state) {
        state.setBackgroundResource(R.drawable.bg_mark_peru);
        state.setTextColor(context.getResources().getColor(R.color.peruPrimaryDark));
        state.setText("取消拨打");
        state.setCompoundDrawables(null, null, null, null);
    }

    public static void setStage(TextView stage, int value) {
        // Only values 0 to 5 have a case. Any other value leaves the previous background and text
        // in place, which matters when the TextView is reused.
        switch (value) {
            case 0:
                stage.setBackgroundResource(R.drawable.bg_stage_0);
                stage.setText("待跟进");
                break;
            case 1:
                stage.setBackgroundResource(R.drawable.bg_stage_1);
                stage.setText("初访");
                break;
            case 2:
                stage.setBackgroundResource(R.drawable.bg_stage_2);
                stage.setText("意向");
                break;
            case 3:
                stage.setBackgroundResource(R.drawable.bg_stage_3);
                stage.setText("报价");
                break;
            case 4:
                stage.setBackgroundResource(R.drawable.bg_stage_4);
                stage.setText("成交");
                break;
            case 5:
                stage.setBackgroundResource(R.drawable.bg_stage_5);
                stage.setText("作废");
                break;
        }
    }

    public static void setGray(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Makes the whole window 30 percent opaque. setNormal restores both values to 1.
        lp.alpha = 0.3f;
        lp.dimAmount = 0.3f; //黑暗度
        activity.getWindow().setAttributes(lp);
    }

    public static void setNormal(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        lp.dimAmount = 1f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Strips commas, parses, and formats with grouping and no decimals. DecimalFormat rounds
     * half-even, so 1234567.8 gives "1,234,568". Unparseable text comes back comma-stripped.
     */
    public static String covertToCash(String str) {
        try {
            str = str.replace(",", "");
            return covertToCash(Double.parseDouble(str));
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * The Double overload throws on a null argument, because DecimalFormat cannot format null.
     */
    public static String covertToCash(Double d) {
        String s = "#,###";
        return new DecimalFormat(s).format(d);
    }

    public static String covertToCash(int n) {
        String s = "#,###";
        return new DecimalFormat(s).format(n);
    }

    /**
     * Strips commas and hands off to the Double overload. Unparseable text is returned
     * comma-stripped, without a percent sign.
     */
    public static String covertToPercent(String str) {
        try {
            str = str.replace(",", "");
            return covertToPercent(Double.parseDouble(str));
        } catch (Exception e) {
            return str;
        }
    }

    public static String covertToPercent(Double d) {
        // The percent pattern multiplies by 100 and keeps two decimals, so 0.1234 gives "12.34%".
        return new DecimalFormat("0.00%").format(d);
    }

    public static String covertToPercent2(Double d) {
        // NaN returns "0%" instead of DecimalFormat's NaN symbol. Otherwise the value is rounded
        // to a whole percent, so 0.456 gives "46%". A null argument throws on isNaN.
        if (d.isNaN())
            return "0%";
        else
            return new DecimalFormat("0%").format(d);
    }

    public static double parseDouble(String stringValue) {

        try {
            // Commas are removed and empty text becomes 0. Any failure, including null or letters,
            // also yields 0, so callers cannot tell a real zero from bad input.
            stringValue = stringValue.replace(",", "");
            if (stringValue.equals(""))
                stringValue = "0";
            return Double.parseDouble(stringValue);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int parseInt(String numberString) {
        Double aDouble = parseDouble(numberString);
        // Math.round rounds half up toward positive infinity, so "2.5" gives 3 and "-2.5" gives
        // -2. Math.round returns a long, and the int cast wraps values beyond the int range.
        return (int) Math.round(aDouble);
    }

    public static BigDecimal parseBigDecimal(Object numberObject) {
        try {
            // A null argument passes this cast and returns null. Otherwise a non-BigDecimal falls
            // through to the Integer cast below, and any other type, such as Long, Double or
            // String, throws ClassCastException from there.
            return (BigDecimal) numberObject;
        } catch (Exception ignore) {

        }

        Integer value = (Integer) numberObject;

        return BigDecimal.valueOf(value);
    }

    //设置禁用系统默认键盘的显示及弹出
    public static void disableShowInput(EditText et) {
        Class<EditText> cls = EditText.class;
        Method method;
        try {
            // Calls the public setShowSoftInputOnFocus through reflection. If lookup or invocation
            // fails the error is swallowed, and the keyboard may still appear on focus.
            method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(et, false);
        } catch (Exception e) {

        }
    }

    public static void showInputMethod(final Activity act) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread. toggleSoftInput flips the current state, so what
        // happens depends on whether the keyboard is showing 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);   //延期0.5秒

    }

    public static void closeInputMethod(final Activity act) {
        // Posts exactly the same toggle as showInputMethod, so it too shows or hides depending on
        // the keyboard's state when the runnable runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);   //延期0.5秒

    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        //拿到InputMethodManager
        try {
            // With no focused view, getCurrentFocus returns null. The resulting
            // NullPointerException is caught and nothing happens.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException ignored) {
        }
    }


    public static String listToString(List<String> list, String separator) {
        // The separator is appended after every kept entry. Entries that are null, or are the same
        // object as the "" literal, are skipped.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && list.get(i) != "") {
                sb.append(list.get(i)).append(separator);
            }
        }
        String temp = sb.toString();
        // Exactly one trailing character is removed. For example, ["a","b"] with "," builds "a,b,"
        // and returns "a,b". An empty list returns "".
        if (temp.length() > 1) {
            temp = temp.substring(0, sb.toString().length() - 1);
        }
        return temp;
    }

    public static Activity getActivityByContext(Context context) {
        // Follows getBaseContext through wrapper layers until an Activity turns up. An Application
        // context ends the loop at its non-wrapper base, and the method returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * @return 返回系统的当前时间
     */
    public static String getSysNowTime() {
        Date now = new Date();
        // A new SimpleDateFormat is created on each call, because instances of that class must not
        // be shared across threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(now);
    }

    /**
     * @return 返回系统的当前日期
     */
    public static String getToday() {
        Date now = new Date();
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(now);
    }

    /**
     * @return 返回日期的当前月份
     */
    public static String getMonth() {
        Date now = new Date();
        String pattern = "yyyy-MM";
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(now);
    }

    public static String getDateStringShort(Calendar c) {
        // Calendar.MONTH is zero-based, hence the +1. Month and day are not zero-padded.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    public static String getDateStringMin(Calendar c) {
        // Subtracting 2000 shortens the year. A cleared Calendar's 1970 therefore appears as -30.
        int year = c.get(Calendar.YEAR) - 2000;
        return year + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    public static String getDateStringShort(String str) {
        // getCalendarFromString returns a cleared Calendar when parsing fails, so bad input prints
        // the epoch date rather than throwing.
        Calendar calendar = getCalendarFromString(str);
        return getDateStringShort(calendar);
    }

    public static String getDateHHMM(String str) {
        // Only the time of day is kept. A failed parse yields the epoch time in the default time
        // zone.
        Calendar calendar = getCalendarFromString(str);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String s = df.format(calendar.getTime()); //返回HH:mm格式的文字
        return s;
    }

    /**
     * @return 将日期字符串转换为yyyy-MM-dd格式的文字
     */
    public static String getDateSqlString(String date) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat s1;
        c.clear();
        try {
            Date d1 = new Date();
            //2018-07-18 12:01:22
            s1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The length check picks the pattern. Text of ten characters or fewer must be
            // yyyy-MM-dd. A sixteen-character value without seconds takes the long pattern, fails
            // to parse, and leaves c cleared, so the epoch date is returned.
            if (date.length() <= 10)
                s1 = new SimpleDateFormat("yyyy-MM-dd");
            d1 = s1.parse(date);
            c.setTime(d1);
        } catch (Exception ignored) {
        }
        return getDateSqlString(c);
    }


    public static String getDateSqlString(Calendar c) {
        String pattern = "yyyy-MM-dd";
        // Formats in the default time zone, with zero-padded month and day.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        String s = df.format(c.getTime()); //返回yyyy-MM-dd格式的文字
        return s;
    }

    /**
     * @return 将Date转换为yyyy-MM-dd格式的文字
     */
    public static String getDateSqlString(Date date) {
        // Wraps the Date in a Calendar so that all the yyyy-MM-dd formatting goes through one
        // overload.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getDateSqlString(calendar);
    }

    /**
     * @return 返回字符串类型，如“2013-01-01 10:00:00”
     */
    public static String getDateSqlLongString(Calendar c) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // The long form keeps seconds and uses 24-hour hours.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(c.getTime());
    }

    public static String getDateSqlLongString(String str) {
        // Parses with the shared length rule, so date-only input comes back with 00:00:00.
        Calendar calendar = getCalendarFromString(str);
        return getDateSqlLongString(calendar);
    }

    public static String getDateMinString(Calendar c) {
        String pattern = "MM-dd";
        // Drops the year. Month and day are zero-padded.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        String s = df.format(c.getTime()); //返回MM-dd格式的文字
        return s;
    }

    public static String getDateMinString(String str) {
        // Bad input falls back to the epoch Calendar and prints its month and day.
        Calendar calendar = getCalendarFromString(str);
        return getDateMinString(calendar);
    }

    public static String getDateMinStr(Calendar c) {
        // Month and day are not padded, unlike getDateMinString.
        return c.get(Calendar.MONTH) + 1 + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
    }

    /**
     * @param c 传入的Calendar
     * @return 返回Calendar的月底
     */
    public static Calendar getLastDayOfMonth(Calendar c) {
        // Works on a clone, so the caller's Calendar is unchanged. getActualMaximum gives the real
        // length of that month, from 28 to 31.
        Calendar c1 = (Calendar) c.clone();
        c1.set(Calendar.DATE, c1.getActualMaximum(Calendar.DATE));
        return c1;
    }

    /**
     * @param c 传入的Calendar
     * @return 返回Calendar的月初
     */
    public static Calendar getFirstDayOfMonth(Calendar c) {
        Calendar c1 = (Calendar) c.clone();
        // Moves back by day minus one. For example, day 17 adds -16 and lands on day 1. The time
        // of day is kept.
        c1.add(Calendar.DATE, 1 - c.get(Calendar.DATE));
        return c1;
    }

    /**
     * @return 返回此日期的最近一个星期一的日期
     */
    public static Calendar getRecentMonday(Calendar c) {
        // DAY_OF_WEEK 2 is Calendar.MONDAY. Each step back clones, so recursion is at most six
        // calls deep. When the input is already a Monday, that same instance is returned, not a
        // copy, so mutating the result also mutates the argument.
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {
            return c;
        } else {
            Calendar cx = (Calendar) c.clone();
            cx.add(Calendar.DATE, -1);
            return getRecentMonday(cx);
        }
    }

    public static Calendar getNextSunday(Calendar c) {
        // DAY_OF_WEEK 1 is Calendar.SUNDAY. The search walks forward one cloned day at a time and
        // returns the input itself if it is already a Sunday.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            return c;
        } else {
            Calendar cx = (Calendar) c.clone();
            cx.add(Calendar.DATE, 1);
            return getNextSunday(cx);
        }
    }

    public static Calendar getCalendarFromString(String str) {
        // Clearing first makes a failed parse leave the epoch rather than the current moment. Null
        // input throws inside the try and also returns the cleared Calendar.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat s1;
        c.clear();
        try {
            Date d1 = new Date();
            //2018-07-18 12:01:22
            s1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (str.length() <= 10)
                s1 = new SimpleDateFormat("yyyy-MM-dd");
            d1 = s1.parse(str);
            c.setTime(d1);
        } catch (Exception ex) {

        }
        return c;
    }


    /**
     * A failed parse gives the cleared Calendar, whose millis are the epoch shifted by the default
     * zone offset. In a UTC+8 zone that is -28,800,000, not 0.
     */
    public static long getTimeMillisFromString(String str) {
        long n = 0L;
        try {
            Calendar c = getCalendarFromString(str);
            n = c.getTimeInMillis();
        } catch (Exception ignore) {

        }
        return n;
    }

    /**
     * @return 将Calendar转换为“MM月dd日 HH:mm:ss”格式的文字
     */
    public static String getDateAlarm(Calendar c) {
        // Month and day are zero-padded, with 24-hour time.
        SimpleDateFormat df = new SimpleDateFormat("MM月dd日 HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * @return 将日期字符串转换为“MM月dd日 HH:mm:ss”格式的文字
     */
    public static String getDateAlarm(String date) {
        Calendar c = getCalendarFromString(date);
        return getDateAlarm(c);
    }

    /**
     * @return 将Calendar转换为yyyyMMdd格式的整数
     */
    public static int getDateInt(Calendar c) {
        // Eight digits in year-month-day order, so comparing the returned ints orders dates
        // correctly. The value goes through parseInt, so bad formatting collapses to 0.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String s = df.format(c.getTime()); //返回yyyyMMdd格式的文字
        return parseInt(s);
    }

    /**
     * @return 两日期部分的固定间隔（flag=0秒|1分|2小时|3天）
     */
    public static int getInterval(Calendar c1, Calendar c2, int flag) {
        // m is c2 minus c1. Flags 0 to 2 truncate and then take the absolute value, so 150,000 ms
        // with flag 1 gives 2. Flag 3 keeps the sign and rounds up: 36 hours gives ceil(1.5) = 2,
        // and -36 hours gives ceil(-1.5) = -1. Any other flag returns 0.
        int n = 0;
        try {
            long m = c2.getTimeInMillis() - c1.getTimeInMillis();
            if (flag == 0) { //秒
                n = Math.abs((int) (m / 1000));
            } else if (flag == 1) { //分
                n = Math.abs((int) (m / (1000 * 60)));
            } else if (flag == 2) { //小时
                n = Math.abs((int) (m / (1000 * 60 * 60)));
            } else if (flag == 3) { //天
                n = (int) Math.ceil((double) m / (1000 * 60 * 60 * 24));
            }

            return n;
        } catch (Exception ignored) {
        }
        return n;
    }

    /**
     * @return 日期时间用语言显示：如2013年5月8日 16：17
     */
    public static String getDateString(Calendar c) {
        // The hour and minute are not padded, so five past four in the afternoon prints as 16:5.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /**
     * @param ds yyyy-MM-dd
     * @return 日期用语言显示：如2013年5月8日,[今天]；
     */
    public static String getDateDistance(String ds) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // Uses the shared parse rule. A failed parse leaves the epoch Calendar, and both the full
        // string and the relative tag are computed from it.
        c.clear();
        try {
            Date d = new Date();
            //2018-07-18 12:01:22
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (ds.length() <= 10)
                df = new SimpleDateFormat("yyyy-MM-dd");
            d = df.parse(ds);
            c.setTime(d);
        } catch (Exception e) {

        }

        return getDateFullString(c) + getDateSpeaking(c);
    }

    public static String getDateSpeaking(Calendar c) {
        Calendar c1 = Calendar.getInstance();

        // n counts calendar days from today to c through getGapCount. Only -2 to 2 get a tag; all
        // other distances return "".
        int n = getGapCount(c1.getTime(), c.getTime());
        if (n == 0)
            return "[今天]";
        else if (n == -1)
            return "[昨天]";
        else if (n == -2)
            return "[前天]";
        else if (n == 1)
            return "[明天]";
        else if (n == 2)
            return "[后天]";
        else
            return "";
    }

    public static String getDateFullString(Calendar c) {
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Hours, minutes and seconds are zero-padded, but year, month and day are not.
        String t1 = h < 10 ? "0" + h : String.valueOf(h);
        int n = c.get(Calendar.MINUTE);
        String t2 = n < 10 ? "0" + n : String.valueOf(n);
        int s = c.get(Calendar.SECOND);
        String t3 = s < 10 ? "0" + s : String.valueOf(s);

        return y + "年" + m + "月" + d + "日" + t1 + ":" + t2 + ":" + t3;
    }

    public static int getGapCount(Date startDate, Date endDate) {

        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        // Both ends are truncated to midnight in the default zone, so the result counts
        // calendar-day boundaries. For example, 23:00 today to 01:00 tomorrow gives 1.
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);

        // The division by 86,400,000 truncates toward zero. A negative result means endDate falls
        // on an earlier day.
        return (int)((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * @param ds yyyy-MM-dd
     * @return 日期用语言显示：如2013年5月8日,[今天]；
     */
    public static String getExpireDate(String ds) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // Uses the same parse rule as getCalendarFromString, then delegates the labelling to the
        // Calendar overload.
        c.clear();
        try {
            Date d = new Date();
            //2018-07-18 12:01:22
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (ds.length() <= 10)
                df = new SimpleDateFormat("yyyy-MM-dd");
            d = df.parse(ds);
            c.setTime(d);
        } catch (Exception e) {

        }

        return getExpireDate(c);
    }

    public static boolean needAlarm(String ds){
        // True only when the parsed date falls on today's calendar day. A failed parse gives the
        // epoch and false.
        boolean result = false;

        Calendar calendar = getCalendarFromString(ds);
        int n = getGapCount(Calendar.getInstance().getTime(), calendar.getTime());
        if (n == 0)
            result = true;

        return result;
    }

    public static String getExpireDate(Calendar c) {
        Calendar c1 = Calendar.getInstance();

        String s = "";

        // The tag depends on the day gap n. Values from -2 to 2 get fixed wording, and larger gaps
        // show a count. For example, n = -5 gives "[已到期 5 天]" via 0 - n. The count tags have no
        // leading space, unlike the fixed ones.
        int n = getGapCount(c1.getTime(), c.getTime());
        if (n == 0)
            s = " [今天到期]";
        else if (n == -1)
            s = " [昨天已到期]";
        else if (n == -2)
            s = " [前天已到期]";
        else if (n == 1)
            s = " [明天即将到期]";
        else if (n == 2)
            s = " [后天即将到期]";
        else if (n > 2)
            s = "[还有 " + n + " 天]";
        else if (n < -2)
            s = "[已到期 " + (0 - n) + " 天]";
        // The full year-month-day text always comes first, followed by the tag.
        return getDateStringShort(c) + s;
    }

    /**
     * @param ds yyyy-MM-dd
     * @return 日期用语言显示：如2013年5月8日,[今天]；
     */
    public static String getShortExpireDate(String ds) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // Same parse rule as getExpireDate, handing off to the short Calendar overload.
        c.clear();
        try {
            Date d = new Date();
            //2018-07-18 12:01:22
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (ds.length() <= 10)
                df = new SimpleDateFormat("yyyy-MM-dd");
            d = df.parse(ds);
            c.setTime(d);
        } catch (Exception e) {

        }

        return getShortExpireDate(c);
    }

    public static String getShortExpireDate(Calendar c) {
        Calendar c1 = Calendar.getInstance();

        String s = "";

        // Uses the shortened year from getDateStringMin. When n > 2 it shows a due-date prefix
        // with no count, and when n < -2 it shows only the overdue count and omits the date.
        int n = getGapCount(c1.getTime(), c.getTime());
        if (n == 0)
            s = getDateStringMin(c) + " [今日到期]";
        else if (n == -1)
            s = getDateStringMin(c) + " [昨日已到期]";
        else if (n == -2)
            s = getDateStringMin(c) + " [前日已到期]";
        else if (n == 1)
            s = getDateStringMin(c) + " [明日到期]";
        else if (n == 2)
            s = getDateStringMin(c) + " [后日到期]";
        else if (n > 2)
            s = "到期日：" + getDateStringMin(c);
        else if (n < -2)
            s = "[已到期 " + (0 - n) + " 天]";
        return s;
    }

    public static String getWithOutYear(String ds) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // Same parse rule. A failed parse leaves the Calendar cleared, which the Calendar overload
        // reports as "无".
        c.clear();
        try {
            Date d = new Date();
            //2018-07-18 12:01:22
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (ds.length() <= 10)
                df = new SimpleDateFormat("yyyy-MM-dd");
            d = df.parse(ds);
            c.setTime(d);
        } catch (Exception ignored) {

        }

        return getWithOutYear(c);
    }

    public static String getWithOutYear(Calendar c) {

        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int n = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);

        String result;

        // A cleared Calendar resolves to 1970, so failed parses show "无". Any real date in 1970
        // would show "无" as well.
        if (y == 1970) {
            result = "无";
        } else
            result = m + "-" + d + " " + h + ":" + n + ":" + s;

        return result;
    }

    public static String timeFormat(int seconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        return formatter.format(seconds);
    }

    public static String trimStart(String mystring, String trim) {
        // Removes the prefix at most once. If the text does not start with it, the text comes back
        // unchanged.
        return mystring.startsWith(trim) ? mystring.substring(trim.length()) : mystring;
    }

    public static boolean isMobileNumber(String mobileNumber) {
        // All eight trims run in sequence, so a number can lose two listed prefixes if the
        // remainder starts with another one. Null input throws at startsWith.
        if (
                mobileNumber.startsWith("125831") ||
                        mobileNumber.startsWith("125832") ||
                        mobileNumber.startsWith("125833") ||
                        mobileNumber.startsWith("20133") ||
                        mobileNumber.startsWith("116451") ||
                        mobileNumber.startsWith("116452") ||
                        mobileNumber.startsWith("116453") ||
                        mobileNumber.startsWith("116454")
        ) {
            mobileNumber = trimStart(mobileNumber, "125831");
            mobileNumber = trimStart(mobileNumber, "125832");
            mobileNumber = trimStart(mobileNumber, "125833");
            mobileNumber = trimStart(mobileNumber, "20133");
            mobileNumber = trimStart(mobileNumber, "116451");
            mobileNumber = trimStart(mobileNumber, "116452");
            mobileNumber = trimStart(mobileNumber, "116453");
            mobileNumber = trimStart(mobileNumber, "116454");
        }

        if (!TextUtils.isEmpty(mobileNumber)) {
            // The pattern requires 1, a second and third digit from the listed ranges, and eight
            // more digits: eleven digits in all. For example, 13812345678 passes through 3\d,
            // while 15412345678 fails because 5[0-35-9] excludes 4.
            String telRegex = "^1"
                    + "(3\\d"
                    + "|4[04-9]"
                    + "|5[0-35-9]"
                    + "|6[2567]"
                    + "|7[0-5678]"
                    + "|8\\d"
                    + "|9[01235-9])\\d{8}$";
            return mobileNumber.matches(telRegex);
        } else {
            return false;
        }
    }


    public static boolean isTeleNumber(String telNumber) {

        if (!TextUtils.isEmpty(telNumber)) {
            // The pattern allows an optional area code of 0 plus two or three digits, then one or
            // more groups of a digit from 2 to 9 followed by six or seven digits, then an optional
            // one to six digits. For example, 26001234 matches without an area code.
            String telRegex = ""
                    + "^(0[0-9]{2,3})?"
                    + "([2-9][0-9]{6,7})+"
                    + "([0-9]{1,6})?$";

            return telNumber.matches(telRegex);
        } else {
            return false;
        }
    }

    /**
     * Check if the mobile number is TeleCom number
     */
    public static boolean isTelecom(String mobileNumber) {
        if (!TextUtils.isEmpty(mobileNumber)) {
            // TeleCom regex
            String telRegex = "^1"
                    + "(33"
                    + "|53"
                    + "|4[19]"
                    + "|7[3794]"
                    + "|8[091]"
                    + "|9[0391])\\d{8}$";
            return mobileNumber.matches(telRegex);
        } else {
            return false;
        }
    }

    /**
     * 验证号码是否全部由数字组成
     *
     * @return 验证通过返回true
     */
    public static boolean isPhoneNumberValid(String str) {
        boolean isValid = false;
        // Accepts one or more ASCII digits and nothing else, so the empty string and anything
        // containing + or - fail. A null input makes matcher throw.
        String expression = "[0-9]+";
        CharSequence inputStr = str;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static int getRandom(int nCount) {
        Random random = new Random();
        // Returns a value from 0 to nCount - 1. An nCount of zero or less throws
        // IllegalArgumentException.
        return random.nextInt(nCount);
    }

    public static void addKFWeChat(final Context context) {
        try {
            // The id goes to the clipboard and the toast appears before the launch is attempted,
            // so the copy survives even if the launch fails.
            final String wechatID = UserData.getWeChatId(context);
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("微信号", wechatID);
            cmb.setPrimaryClip(clip);
            Toasty.success(context, "客服微信号（" + wechatID + "）已复制，请打开微信搜索！", Toast.LENGTH_LONG, true).show();
            PackageManager packageManager = context.getPackageManager();

            // getLaunchIntentForPackage returns null when the package is not installed. The
            // getComponent call below then throws, and the catch shows the install hint.
            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");

            // Only the component is copied into a fresh MAIN/LAUNCHER intent.
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
            Common.intent = new Intent(Intent.ACTION_MAIN);
            Common.intent.addCategory(Intent.CATEGORY_LAUNCHER);
            Common.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Common.intent.setComponent(intent.getComponent());
            context.startActivity(Common.intent);
        } catch (final Exception e) {
            Toasty.info(context,"^_^打开微信失败了，是不是没装？", Toast.LENGTH_SHORT, true).show();
        }
    }

    public static void AddWeChatWithConfirm(final Context act) {
        // Agent accounts that are not OEM get only a close dialog. The Activity overload below
        // uses agent OR OEM instead, so the two overloads can disagree for OEM accounts.
        if (UserData.getForAgent(act) && !UserData.getForOEM(act)) {
            MessageDialog.Builder builder = new MessageDialog.Builder(act);
            builder.setMessage("若有疑问，请联系您的客户经理！");
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(act);
            // The message embeds the stored id. Confirming goes through addKFWeChat, which copies
            // the id and launches the app.
            builder.setMessage("欢迎添加我们的客服微信号：\n" + UserData.getWeChatId(act) + "\n有问题或需求可以随时沟通！\n\n将跳转到微信APP，以便您添加客服微信");
            builder.setPositiveButton("添加微信", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addKFWeChat(act);
                }
            });
            builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    public static void AddWeChatWithConfirm(final Activity act, String message) {
        // An agent or OEM account gets only the close dialog. Everyone else sees the caller's
        // message with the add and later buttons.
        if (UserData.getForAgent(act) || UserData.getForOEM(act)) {
            MessageDialog.Builder builder = new MessageDialog.Builder(act);
            builder.setMessage("若有疑问，请联系您的客户经理！");
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else {
            MessageDialog.Builder builder = new MessageDialog.Builder(act);
            builder.setMessage(message);
            builder.setPositiveButton("添加微信", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addKFWeChat(act);
                }
            });
            builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    public static void addWeChat(final Context act, String phoneNumber) {
        // Masked numbers, such as those produced by getPhoneMask, contain "****" and cannot be
        // copied usefully, so the method stops here with a toast.
        if (phoneNumber.contains("****")) {
            Toasty.info(act, "当前号码已隐藏，无法添加客户微信！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // checkPhoneNumber returns "" for anything it does not accept as a mobile number, which
        // drives the not-a-mobile toast below.
        final String newPhone = checkPhoneNumber(phoneNumber);
        if (!newPhone.equals("")) {
            // The confirmation dialog appears only while the stored flag is true. Once the user
            // ticks the box, later calls skip straight to addWeChatNext.
            if (UserData.getShowAddWechatDialog(act)) {
                final MessageCheckDialog.Builder builder = new MessageCheckDialog.Builder(act);
                builder.setMessage("即将跳转微信APP，以便您可以通过手机号码添加该客户的微信。");
                builder.setCheckText("记住本次选择");
                builder.setCheckTipOn("下次添加客户微信时，不再需要确认\n(可以在“个人中心\\授权管理”中重新开启)");
                builder.setCheckTipOff("下次添加客户微信时，依旧需要确认\n(每次加微信都会出现本弹窗)");
                builder.setCancelAble(true);
                builder.setPositiveButton("确认跳转", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored flag is the inverse of the checkbox, so ticking "remember"
                        // turns the dialog off for future calls.
                        UserData.setShowAddWechatDialog(act, !builder.getIsChecked());

                        addWeChatNext(act, newPhone);
                    }
                });
                builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                addWeChatNext(act, newPhone);
            }
        } else {
            Toasty.info(act, "当前号码非手机号码！", Toast.LENGTH_SHORT, true).show();
        }
    }

    public static void addWeChatNext(Context act, String newPhone) {
        try {
            // Same copy-then-launch sequence as addKFWeChat, but it copies the normalized customer
            // number. A missing app is reported by the toast in the catch.
            final String phoneNumber = newPhone;
            ClipboardManager cmb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("手机号码", phoneNumber);
            cmb.setPrimaryClip(clip);
            Toasty.success(act, "手机号码已复制，请打开微信搜索！", Toast.LENGTH_LONG, true).show();
            PackageManager packageManager = act.getPackageManager();

            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");

            Common.intent = new Intent(Intent.ACTION_MAIN);
            Common.intent.addCategory(Intent.CATEGORY_LAUNCHER);
            Common.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Common.intent.setComponent(intent.getComponent());
            act.startActivity(Common.intent);
        } catch (final Exception e) {
            Toasty.info(act, "^_^打开微信失败了，是不是没装？", Toast.LENGTH_SHORT, true).show();
        }
    }

    public static void addWeChatId(Activity act, String weChatId) {
        try {
            // Same copy-then-launch sequence, using the caller's id. Unlike the other two helpers
            // it takes an Activity.
            final String wechatID = weChatId;
            ClipboardManager cmb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("weChatId", wechatID);
            cmb.setPrimaryClip(clip);
            Toasty.success(act, "微信号已复制，请打开微信搜索！", Toast.LENGTH_LONG, true).show();
            PackageManager packageManager = act.getPackageManager();

            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");

            Common.intent = new Intent(Intent.ACTION_MAIN);
            Common.intent.addCategory(Intent.CATEGORY_LAUNCHER);
            Common.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Common.intent.setComponent(intent.getComponent());
            act.startActivity(Common.intent);
        } catch (final Exception e) {
            Toasty.info(act,"^_^打开微信失败了，是不是没装？", Toast.LENGTH_SHORT, true).show();
        }
    }

    public static String checkPhoneNumber(String phoneNumberString) {
        // Strips the same prefixes as isMobileNumber before validating, so the value returned is
        // the bare number.
        if (
                phoneNumberString.startsWith("125831") ||
                        phoneNumberString.startsWith("125832") ||
                        phoneNumberString.startsWith("125833") ||
                        phoneNumberString.startsWith("20133") ||
                        phoneNumberString.startsWith("116451") ||
                        phoneNumberString.startsWith("116452") ||
                        phoneNumberString.startsWith("116453") ||
                        phoneNumberString.startsWith("116454")
        ) {
            phoneNumberString = trimStart(phoneNumberString, "125831");
            phoneNumberString = trimStart(phoneNumberString, "125832");
            phoneNumberString = trimStart(phoneNumberString, "125833");
            phoneNumberString = trimStart(phoneNumberString, "20133");
            phoneNumberString = trimStart(phoneNumberString, "116451");
            phoneNumberString = trimStart(phoneNumberString, "116452");
            phoneNumberString = trimStart(phoneNumberString, "116453");
            phoneNumberString = trimStart(phoneNumberString, "116454");
        }

        // The literal 10086 is accepted as is. A twelve-character value gets one more try with its
        // first character dropped. For example, 013812345678 becomes 13812345678.
        if (isMobileNumber(phoneNumberString) || phoneNumberString.equals("10086")) {
            return phoneNumberString;
        } else if (phoneNumberString.length() == 12) {
            phoneNumberString = phoneNumberString.substring(1, phoneNumberString.length());
            if (isMobileNumber(phoneNumberString)) {
                return phoneNumberString;
            }
        }

        // The empty string is the rejection signal that addWeChat and sendSMS test for.
        return "";
    }

    public static String getFileNameWithSuffix(String pathandname){

        if (TextUtils.isEmpty(pathandname))return "";
        // Returns the text after the last slash. A value with no slash, or one ending in a slash,
        // returns "" rather than the input.
        int start=pathandname.lastIndexOf("/");
        if (start!=-1){
            return pathandname.substring(start+1);
        }else {
            return "";
        }
    }

    public static boolean isFileExit(String path){
        try {
            // A null path throws inside the constructor, and the catch turns it into false.
            File file = new File(path);

            if (file.exists()) {
                return true;
            }
        }
        catch (Exception ignore){

        }

        return false;
    }

    public static String int2ip(int i) {
        // Reads the bytes low-order first, the order in which WifiInfo packs an IPv4 address. For
        // example, 0x0101A8C0 gives 192.168.1.1.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            return int2ip(ip);
        } catch (Exception ex) {

        }

        return "0.0.0.0";
    }

    //获取Application中指定的meta-data
    public static String getAppMetaData(Context context, String key) {
        // Returns null for a null context, an empty key, a missing package, missing meta-data, or
        // a key whose value is absent or not a String.
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = null;

                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key);
                    }
                }

            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        return resultData;
    }

    public static String filterUnNumber(String str) {
        // 只允数字和-
        String regEx = "[^0-9|-]";
        // Removes every character outside the class, then trims. For example, "+86 138-0000"
        // becomes "86138-0000".
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    public static Integer abnormalTextToInt(String tel, Integer defaultInt) {
        try {
            // 只允数字
            String regEx = "[^0-9]";
            // Keeps only digits before parsing. For example, "第12号" gives 12. Empty results, null
            // input and values beyond the int range all return defaultInt.
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(tel);
            tel = m.replaceAll("").trim();
            return Integer.parseInt(tel);
        } catch (Exception e) {
            return defaultInt;
        }
    }

    /**
     * 当前的网络为WIFI网络
     *
     * @return true or false
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network getActiveNetworkInfo returns null, and the result is false. Only
        // the WiFi transport type gives true.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 启动短信
     */
    public static void sendSMS(Activity act, String phoneNumber, String message) {
        // Masked numbers cannot be messaged, so the method stops with a toast before any intent is
        // built.
        if (phoneNumber.contains("****")) {
            Toasty.info(act, "当前号码已隐藏，无法发送短信！", Toast.LENGTH_SHORT, true).show();
            return;
        }

        final String newPhone = checkPhoneNumber(phoneNumber);
        if (!newPhone.equals("")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The smsto: URI with the MMS-SMS type selects a messaging app. The number and text
            // travel in the address and sms_body extras. With no handler installed, startActivity
            // throws ActivityNotFoundException and an error toast is shown.
            intent.setDataAndType(Uri.parse("smsto:"), "vnd.android-dir/mms-sms");
            intent.putExtra("address", newPhone);
            intent.putExtra("sms_body", message);
            try {
                act.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Toasty.error(act, "短信发送失败！", Toast.LENGTH_SHORT, true).show();
            }

        } else {
            Toasty.info(act, "该号码不是手机号，不支持接收短信！", Toast.LENGTH_SHORT, true).show();
        }
    }

    //获取assets中color文件的内容，读取失败返回null
    public static String[] getColorArray(Context context) {
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Any IOException, including a missing asset named color, makes the method return
            // null. The finally block still closes the reader.
            bf = new BufferedReader(new InputStreamReader(
                    assetManager.open("color")));
            String line;

            while ((line = bf.readLine()) != null) {
                sb.append(line);
                sb.append("\r");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Lines are joined with \r and split on it again, so each array element is one line of the
        // file. Trailing empty lines are dropped by split, and an empty file gives one empty
        // element.
        return sb.toString().split("\r");
    }

    public static boolean checkExpire(Context mCtx) {
        // Returns false and opens the tip screen only when the user is logged in and expired.
        // Callers should continue only on true.
        if (UserData.getHasLogin(mCtx) && UserData.getHasExpire(mCtx)) {
            Intent intent = new Intent();
            intent.setClass(mCtx, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.mipmap.tip_expire);
            intent.putExtra("Event", "EventPay");
            mCtx.startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    public static boolean checkOverLimit(final Context context) {
        try {
            // Calls are allowed when membership is bought or fewer than 40 calls were made today.
            // For example, the 41st call gets the dialog. Any exception, including one from
            // building the dialog, returns false.
            if (UserData.getVipHasBought(context) || CallUtil.getCallToday(context) < 40)
                return true;
            else {
                MessageDialog.Builder builder = new MessageDialog.Builder(context);
                builder.setMessage("今天的外呼体验次数已用完，\n建议续费会员！\n软件会继续升级和优化");
                builder.setPositiveButton("立刻续费", (dialog, which) -> {
                    DoVipPay(context);
                });
                builder.setNegativeButton("暂不续费", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return false;
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean checkOverLimit2(final Context context) {
        // Applies the same 40-call rule as checkOverLimit, but warns with a toast instead of a
        // dialog. Only the toast is guarded, so exceptions from UserData or CallUtil propagate.
        if (UserData.getVipHasBought(context) || (CallUtil.getCallToday(context) < 40))
            return true;
        else {
            try {
                Toasty.warning(context, "今天的外呼体验次数已用完，建议续费会员！", Toast.LENGTH_LONG, true).show();
            } catch (Exception ignore) {

            }

            return false;
        }
    }

    public static void DoVipPay(final Context mCtx) {
        // Agent accounts see the sales tip screen, with an extra service event when the account is
        // OEM. Everyone else goes to the payment screen in TypeSelf mode.
        if (UserData.getForAgent(mCtx)) {
            Intent intent = new Intent();
            intent.setClass(mCtx, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.mipmap.tip_sale);

            if (UserData.getIsOEM(mCtx))
                intent.putExtra("Event2", "Event2Service");

            mCtx.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(mCtx, VipPayActivity.class);
            intent.putExtra("Type", "TypeSelf");
            mCtx.startActivity(intent);
        }
    }

    public static String getPhoneMask(String phone) {
        String result = phone;
        // Keeps the first three characters and everything from index 7. An eleven-digit number
        // keeps its last four, and a twelve-character one keeps its last five. Shorter text is
        // returned unchanged.
        if (result.length() >= 11)
            result = phone.substring(0, 3) + "****" + phone.substring(7);

        return result;
    }

    public static void ShowMessage(Activity context, String message) {
        MessageDialog.Builder builder = new MessageDialog.Builder(context);
        builder.setMessage(message);
        // The only button is the negative one, which simply dismisses the dialog.
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public static String CheckGrant(Context context) {
        StringBuilder grant = new StringBuilder();
        grant.append("APP授权：");

        // Appends eight 1/0 flags separated by colons, in a fixed order: call, call log, phone
        // state, all-files storage, camera, calendar write, audio, overlay. For example,
        // "APP授权：1:1:1:0:1:0:1:0". Reordering these checks changes what each position means.
        if (XXPermissions.isGranted(context, Manifest.permission.CALL_PHONE))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.READ_CALL_LOG))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.READ_PHONE_STATE))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.CAMERA))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.WRITE_CALENDAR))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.RECORD_AUDIO))
            grant.append("1:");
        else
            grant.append("0:");
        if (XXPermissions.isGranted(context, Manifest.permission.SYSTEM_ALERT_WINDOW))
            grant.append("1");
        else
            grant.append("0");

        return grant.toString();
    }

    /***
     * 去除字符串中的文件非法字符 例如在文件名中，不能包含以下字符： : \ / * ? | < >
     * @param str
     * 需要处理的字符串
     * @return 处理完成的字符串
     */
    public static String filenameFilter(String str) {
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and vertical bar. Null input returns null.
        Pattern p = Pattern.compile("[\\\\/:*?\"<>|]");
        if (str == null) {
            return null;
        }
        Matcher m = p.matcher(str);
        str = m.replaceAll(""); // 将非法字符替换成空
        return str;
    }

    /**
     * 过滤url参数
     */
    private static String TruncateUrlPage(String url) {
        String strAllParam = null;
        String[] arrTemp = null;
        url = url.trim();
        // Splitting on ? and keeping the last segment means "a?x=1?y=2" yields "y=2". Text without
        // a ?, or one character long, yields null. A null url throws at trim.
        arrTemp = url.split("[?]");

        if (url.length() > 1) {
            if (arrTemp.length > 1) {
                for (int i = 1; i < arrTemp.length; i++) {
                    strAllParam = arrTemp[i];
                }
            }
        }

        return strAllParam;
    }

    /**
     * 解析URL
     */
    public static Map<String, String> urlSplit(String url) {
        Map<String, String> mapRequest = new HashMap<String, String>();
        String[] arrSplit = null;

        // A null query yields an empty map rather than null, so callers can iterate without
        // checking.
        String strUrlParam = TruncateUrlPage(url);

        if (strUrlParam == null) {
            return mapRequest;
        }

        // 每个键值为一组
        arrSplit = strUrlParam.split("[&]");

        for (String strSplit : arrSplit) {
            String[] arrSplitEqual = null;
            // "k=v=w" keeps only "v". "k" and "k=" both map k to "" because split drops the
            // trailing empty piece. Later duplicate keys overwrite earlier ones, and values are
            // not URL-decoded.
            arrSplitEqual = strSplit.split("[=]");

            // 解析出键值
            if (arrSplitEqual.length > 1) {
                mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

            } else {
                String key = arrSplitEqual[0];
                if (key != "") {
                    mapRequest.put(arrSplitEqual[0], "");
                }
            }
        }
        return mapRequest;
    }

    public static String substring(String str, int start, int end) {
        try {
            // The third argument is a length, not an end index, so substring(s, 2, 3) returns
            // three characters starting at index 2. Out-of-range values or null return "".
            return str.substring(start, start + end);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "" instead of throwing when start is out of range or str is null.
     */
    public static String substring(String str, int start) {
        try {
            return str.substring(start);
        } catch (Exception e) {
            return "";
        }
    }

    public static String TrimPhoneNumber(String tel) {
        String telNumber;
        telNumber = tel;

        // Only strings longer than eleven characters lose a country prefix, and at most one is
        // removed. For example, +8613812345678 becomes 13812345678, while an eleven-digit number
        // is left alone.
        if (telNumber.length() > 11) {
            if (substring(telNumber, 0, 4).equals("0086")) {
                telNumber = substring(telNumber, 4);
            } else if (substring(telNumber, 0, 3).equals("+86")) {
                telNumber = substring(telNumber, 3);
            } else if (substring(telNumber, 0, 2).equals("86")) {
                telNumber = substring(telNumber, 2);
            } else if (substring(telNumber, 0, 5).equals("00186")) {
                telNumber = substring(telNumber, 5);
            } else if (substring(telNumber, 0, 3).equals("086")) {
                telNumber = substring(telNumber, 3);
            }

        }

        return telNumber;
    }

    public static void AlertLogin(Context act) {
        try {
            MessageDialog.Builder builder = new MessageDialog.Builder(act);
            builder.setMessage("此项操作需要登录您的账户\n\n若您还没有账户，请先创建您的账户");
            // On confirm, the Activity behind the context is finished and the login screen starts
            // with NEW_TASK and CLEAR_TASK, which empties the back stack.
            builder.setPositiveButton("去登录", (dialog, which) -> {
                getActivityByContext(act).finish();
                Intent i = new Intent();
                i.setClass(act, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(i);
            });
            builder.setNegativeButton("先等等", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } catch (Exception ignore) {

        }
    }

    /**
     * 判断是否为模拟器
     * @return  是否为模拟器
     */
    public static boolean isEmulator() {
        // Compares Build fingerprint, model, manufacturer, brand, device and product strings
        // against fixed markers. Any match returns true. Since && binds tighter than ||, each &&
        // pair must match as a whole.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic")
                || Build.DEVICE.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT)
                || Build.BRAND.contains("rockchip") && Build.MODEL.contains("SandBox")
                || Build.BRAND.contains("MCI")
                || Build.BRAND.contains("isoftstone")
                || Build.MANUFACTURER.toUpperCase().equals("VMOS");
    }

    /**
         * 检测通话记录权限是否打开，关闭权限时查询返回的数据可能为空，所以必须先判断权限是否打开。
         */
        public static boolean canGetCallLog(Context ctx) {
            // Stays true when the permission is granted and the outgoing-call query finds no rows,
            // when the cursor is null, or when the query throws. It is false without the
            // permission or when at least one outgoing row exists.
            Boolean result = true;
            try {

                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                } else {
                    Cursor cursor = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, // 查询通话记录的URI
                            new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE}, CallLog.Calls.TYPE + " = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DEFAULT_SORT_ORDER
                    );

                    if (cursor != null) {
                        Boolean bHasConfig = true;
                        // Walks the whole cursor, but only the first row matters: reaching it
                        // flips the flag to false.
                        while (cursor.moveToNext()) {
                            if (cursor.isFirst()) {
                                bHasConfig = false;
                            }
                        }
                        result = bHasConfig.booleanValue();
                        cursor.close();
                    }
                }
            } catch (Exception ignore) {

            }

            return result;
        }

    /**
     * 检测小米的空白通行证或Oppo的隐私替身是否打开，如果打开，将无法正常拨打电话。
     */
    public static boolean checkBlankCardEnabled(Context ctx){
        // True means calling may proceed. Without READ_PHONE_STATE it returns true at once, and
        // any exception keeps the value reached so far.
        boolean result = true;

        try{
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return result;
            }
                // On Android Q and later, when isMIUI is true, the warning dialog appears if there
                // are no active subscriptions or if canGetCallLog reports an empty outgoing log.
                // The second case replaces the message text.
                if (DeviceInfoModel.isMIUI() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    boolean needReOpen = false;
                    String txt = "APP外呼时，需要获取手机接通状态。\n您的小米手机开启了空白通行证，必须关闭后才能正常拨打电话。\n并设置“获取手机信息”为“始终允许”。";
                    SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                    List<SubscriptionInfo> subscriptionInfo = sm.getActiveSubscriptionInfoList();
                    if (subscriptionInfo.size()==0){
                        needReOpen = true;
                    }
                    if (Common.canGetCallLog(ctx)){
                        needReOpen = true;
                        txt = "APP外呼时，需要获取手机接通状态。\n您的小米手机开启了空白通行证，必须关闭后才能正常拨打电话。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“空白通行证”。";
                    }
                    if (needReOpen){
                        result = false;
                        MessageDialog.Builder builder = new MessageDialog.Builder(ctx);
                        builder.setMessage(txt);
                        builder.setPositiveButton("去授权", (dialog, which) -> {
                            MyPermission.openConfig(ctx);
                        });
                        builder.setNegativeButton("放弃外呼", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
                // This check runs independently of the previous one, so a device for which both
                // isMIUI and isColorOS report true could see two dialogs. Here only an empty
                // outgoing log triggers the warning.
                if (DeviceInfoModel.isColorOS() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    if (Common.canGetCallLog(ctx)){
                        result = false;
                        MessageDialog.Builder builder = new MessageDialog.Builder(ctx);
                        builder.setMessage("APP外呼时，需要读取手机通话记录。\n您的Oppo手机开启了隐私替身，必须关闭后才能正常拨打电话。\n" +
                                "\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“隐私替身”。");
                        builder.setPositiveButton("去授权", (dialog, which) -> {
                            MyPermission.openConfig(ctx);
                        });
                        builder.setNegativeButton("放弃外呼", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
        }catch (Exception ignore){

        }


        return result;
    }

    // 注销用户操作，需要清除缓存
    public static void clearLoginCache(Context mCtx) {
        // These seven flags are read before the clears below and written back afterwards, so they
        // end the call with their prior values whichever store UserData keeps them in. Moving the
        // reads below the clears would reset them.
        boolean b0 = UserData.getForAgent(mCtx);
        boolean b1 = UserData.getIsOEM(mCtx);
        boolean b2 = UserData.getRiskForbidden(mCtx);
        boolean b3 = UserData.getShowHelp(mCtx);
        boolean b4 = UserData.getForceSound(mCtx);
        boolean b5 = UserData.getDataClean(mCtx);
        boolean b6 = UserData.getHasCallRemind(mCtx);

        SharedPreferences spLogin = mCtx.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spLogin.edit();
        editor.clear();// 清空登录状态
        editor.apply();

        SharedPreferences spLineInfo = mCtx.getSharedPreferences("lineInfo", Context.MODE_PRIVATE);
        editor = spLineInfo.edit();
        editor.clear();// 清空线路信息
        editor.apply();

        SharedPreferences spCallConfig = mCtx.getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        editor = spCallConfig.edit();
        // After the clear, callType is set back to phone rather than left empty.
        editor.putString("callType", "phone");
        editor.apply();

        UserData.setForAgent(mCtx, b0);
        UserData.setIsOEM(mCtx, b1);
        UserData.setRiskForbidden(mCtx, b2);
        UserData.setShowHelp(mCtx, b3);
        UserData.setForceSound(mCtx, b4);
        UserData.setDataClean(mCtx, b5);
        UserData.setHasCallRemind(mCtx, b6);

        // Resets the stored timestamps to 0 and clears GET_EXPIRE, so code that reads these
        // CallUtil values starts from scratch after logout.
        CallUtil.setLongValue(mCtx, "LAST_UPLOAD_DEVICE", 0L);
        CallUtil.setLongValue(mCtx, "LAST_GET_SIM", 0L);
        CallUtil.setValue(mCtx, "GET_EXPIRE", "");

        // Glide requires clearDiskCache to run off the main thread, hence the background thread.
        new Thread() {
            @Override
            public void run() {
                Glide.get(mCtx).clearDiskCache();
            }
        }.start();
    }

    public static boolean isMobileStart(String phone) {
        boolean result = false;
        // True only for text longer than eleven characters whose first eleven pass isMobileNumber.
        // For example, 138123456780012 gives true, while an exact eleven-digit number gives false.
        if (phone.length() > 11) {
            String newPhone = phone.substring(0, 11);
            if (isMobileNumber(newPhone)) {
                result = true;
            }
        }

        return result;
    }

    public static String mergeMarkFollowup(String mark, String followUp) {
        // Blank means empty after trim, but non-blank values are returned untrimmed. When both are
        // non-blank, followUp is appended on a new line unless mark already contains it. Null
        // arguments throw.
        if (mark.trim().isEmpty() && followUp.trim().isEmpty())
            return "";
        else if (mark.trim().isEmpty() && !followUp.trim().isEmpty())
            return followUp;
        else if (!mark.trim().isEmpty() && followUp.trim().isEmpty())
            return mark;
        else if (!mark.trim().isEmpty() && !followUp.trim().isEmpty()) {
            if (!mark.contains(followUp)) {
                mark = mark + "\n" + followUp;
            }
        }
        return mark;
    }

    public static int getCallTypeByMode(int mode) {
        int callType = 2;
        // Maps modes 1, 3, 4, 5, 6 and 7 to call types 1, 4, 3, 5, 10 and 12. Modes 3 and 4 swap
        // their numbers. Mode 2 and every unlisted mode give the default of 2.
        switch (mode) {
            case 1:
                callType = 1;
                break;
            case 3:
                callType = 4;
                break;
            case 4:
                callType = 3;
                break;
            case 5:
                callType = 5;
                break;
            case 6:
                callType = 10;
                break;
            case 7:
                callType = 12;
                break;
        }

        return callType;
    }

}
