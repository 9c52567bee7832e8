/*
 * Persists the signed-in user's profile, account flags and app settings as typed key-value pairs
 * in one private SharedPreferences file, named by CONFIG. Every public member is a static
 * getter/setter pair, and each call reopens that same file by name. Getters return a hard-coded
 * fallback when a key is absent. Setters stage one value in an Editor and call apply(), so the
 * in-memory copy changes at once and the disk write happens in the background. A few getters wrap
 * the read in try/catch and return a fixed value on any exception. Beyond plain storage, the class
 * has a role-number-to-label lookup and a daily valid-code counter whose three methods share a
 * date stamp compared with Common.getToday().
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * The class has only static members and holds no fields with state of its own, so every value
 * lives in the preference file and is shared by all callers in the process that pass a Context for
 * the same app.
 */
public class UserData {
    /**
     * File name passed to getSharedPreferences by every accessor below. Changing it points all of
     * them at a new, empty file, so every getter falls back to its default until values are
     * written again.
     */
    public static final String CONFIG = "login";
    /**
     * Each constant is the on-disk key for one setting. The string value, not the constant name,
     * is what gets stored, so editing a value orphans data saved under the old string. Keys are
     * case-sensitive, so "forOEM" here and "IsOEM" below are separate entries.
     */
    public static final String FOR_OEM = "forOEM";
    public static final String FOR_AGENT = "ForAgent";
    public static final String PHOTO = "photo";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String SIM1_PHONE_NUMBER = "SIM1PhoneNumber";
    public static final String SIM2_PHONE_NUMBER = "SIM2PhoneNumber";
    public static final String SIM1_ICCID = "SIM1ICCID";
    public static final String SIM2_ICCID = "SIM2ICCID";
    public static final String USER_ID = "userId";
    public static final String ORG_NAME = "organizationName";
    public static final String ORG_TYPE = "organizationType";
    public static final String SEAT_NUMBER ="seatNumber";
    public static final String ROLE_TYPE = "roleType";
    public static final String USER_NAME = "userName";
    public static final String EXPIRE_DATE = "expireDate";
    public static final String WE_CHAT_ID = "wechatId";
    public static final String HAS_EXPIRE = "hasExpire";
    public static final String SOUND_STATUS = "soundStatus";
    public static final String TRANSFER_STATUS = "transferStatus";
    /**
     * The stored key is "vipIsBought", which differs from the constant's name; code that reads the
     * raw string has to use the value, not the name.
     */
    public static final String VIP_HAS_BOUGHT = "vipIsBought";
    public static final String HAS_LOGIN = "hasLogin";
    public static final String HAS_CALL_REMIND = "hasCallRemind";
    public static final String HAS_CALL_REMIND_NET = "hasCallRemindNet";
    /**
     * Kept separate from TOKEN: the two strings are written and read through independent methods,
     * and nothing in this class derives one from the other.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String TOKEN = "token";
    public static final String ABOUT_URL = "aboutUrl";
    public static final String CUSTOMER_REFRESH = "customerRefresh";
    public static final String GOOD_DATA_ENABLED = "goodDataEnabled";//优质数据池是否可用
    public static final String JXS_DATA_ENABLED = "jxsDataEnabled";
    public static final String GOOD_DATA_VALID_TO = "goodDataValidTo";//优质数据有效期
    public static final String CB_SHOW_NUM = "callbackShowNum";//回呼中显示的主叫
    /**
     * The stored key string is "caller", so any code reading that raw key from this file shares
     * this value.
     */
    public static final String CB_PHONE = "caller";//回呼时呼叫坐席手机
    public static final String AXB_PHONE = "AXBPhone";//AXB时呼叫坐席手机
    public static final String CALL_TYPE = "callType";//拨打电话类型
    public static final String PROVINCE = "province";//省
    public static final String CITY = "city";//市
    public static final String CATCH_GRAY = "CatchGray";//灰度
    /**
     * A separate key from FOR_OEM above; setting one flag never changes the other.
     */
    public static final String IS_OEM = "IsOEM";
    public static final String RISK_STATUS = "riskStatus";
    public static final String SHOW_ADD_WECHAT_DIALOG = "ShowAddWechatDialog";
    public static final String SHOW_XBH = "ShowXBH";

    public static final String FORCE_SOUND = "ForceSound";//强行开启外放
    public static final String RISK_FORBIDDEN = "RiskForbidden";//禁用风控
    public static final String SHOW_HELP = "ShowHelp";//显示帮助
    public static final String DATA_CLEAN = "DataClean";//数据清洗
    public static final String NEED_BUSINESS_TYPE = "NeedBusinessType";
    public static final String HAS_BUSINESS_TYPE = "HasBusinessType";//是否已经配置业务类型
    public static final String BUSINESS_TYPE = "BusinessType";//业务类型的值
    public static final String BUSINESS_TYPE_NAME = "BusinessTypeName"; //业务类型的名称
    public static final String PLAY_SPEED = "PlaySpeed";
    public static final String DELETE_AUDIO_AFTER_UPLOAD = "DeleteAudioAfterUpload";
    public static final String SEAT_DATA_SECRET = "SeatDataSecret";
    public static final String SEAT_REPORT_SORT = "SeatReportSort";//坐席排行榜排序字段
    /**
     * Written only together with VALID_CODE_DATE by the counter methods near the end. Reading it
     * directly with getInt skips the date check that makes the count reset each day.
     */
    public static final String TOTAL_VALID_CODE = "TotalValidCode";//有效码总数
    /**
     * Date stamp that limits TOTAL_VALID_CODE to one day. Its contents come from Common.getToday()
     * and are only compared with equals, so its format is whatever that method returns.
     */
    public static final String VALID_CODE_DATE = "ValidCodeDate";//有效码日期
    public static final String BIND_TYPE = "BindType";//绑定方式
    public static final String BIND_STATUS = "BindStatus";//绑定状态

    public static final String CALL_NEED_AUTO_LOAD = "callNeedAutoLoad";//是否补录
    public static final String IMPORT_TASK_ID = "ImportTaskId";//导入任务Id

    //是否为贴牌*******************************************************************************************
    public static boolean getIsOEM(Context context)
    {
        // MODE_PRIVATE keeps the file readable by this app only. Android caches one
        // SharedPreferences object per name within a process, so repeating this lookup in every
        // method does not reload the file from disk each time.
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to false, so a fresh install or a cleared file reads as not OEM until
        // setIsOEM stores a value.
        return preferences.getBoolean(IS_OEM, false);
    }
    public static void setIsOEM(Context context,boolean  isOEM){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(IS_OEM,isOEM);
        // apply() updates the in-memory map at once and writes to disk asynchronously, with no
        // result reported. A getter called right after sees the new value, but if the process dies
        // before the write finishes, the value can be lost.
        editor.apply();
    }

    //ForAgent*****************************************************************************************
    public static boolean getForAgent(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unlike most flags here, the fallback is true, so an unset key reads as enabled.
        return preferences.getBoolean(FOR_AGENT, true);
    }
    public static void setForAgent(Context context,boolean  forAgent){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(FOR_AGENT,forAgent);
        editor.apply();
    }
    //登录token*****************************************************************************************
    public static String getToken(Context context)
    {
        // The try/catch returns "" both when the key is missing and when the read throws. For
        // example, a non-String value under "token" makes getString throw ClassCastException, and
        // a null context throws NullPointerException. The caller cannot tell these cases apart.
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            return preferences.getString(TOKEN, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setToken(Context context,String   token){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Passing null to putString removes the key, so the next getToken returns "" rather than
        // null.
        editor.putString(TOKEN,token);
        editor.apply();
    }

    //鉴权token****************************************************************************************************
    public static String getAuthorization(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Same pattern as getToken: "" stands for absent, unreadable, or a null context.
            return preferences.getString(AUTHORIZATION, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setAuthorization(Context context,String   authorization){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(AUTHORIZATION,authorization);
        editor.apply();
    }
    //头像*****************************************************************************************
    public static String getPhoto(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Returns the stored string as written by setPhoto; this class does not check or
            // reshape its contents.
            return preferences.getString(PHOTO, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setPhoto(Context context,String   photo){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(PHOTO,photo);
        editor.apply();
    }

    //手机号*******************************************************************************************
    public static String getPhoneNumber(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            return preferences.getString(PHONE_NUMBER, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setPhoneNumber(Context context,String   phoneNumber){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(PHONE_NUMBER,phoneNumber);
        editor.apply();
    }

    //SIM手机号********************************************************************************************
    public static String getSIM1PhoneNumber(Context context)
    {
        // Not wrapped in try/catch, so a wrongly typed stored value or a null context propagates
        // the exception to the caller instead of yielding "".
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getString(SIM1_PHONE_NUMBER, "");
    }
    /**
     * The SIM1 number and the SIM1 ICCID are separate keys; storing one leaves the other
     * untouched.
     */
    public static void setSIM1PhoneNumber(Context context,String   _SIM1PhoneNumber){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();


        editor.putString(SIM1_PHONE_NUMBER,_SIM1PhoneNumber);
        editor.apply();
    }
    public static String getSIM2PhoneNumber(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getString(SIM2_PHONE_NUMBER, "");
    }
    public static void setSIM2PhoneNumber(Context context,String   _SIM2PhoneNumber){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        editor.putString(SIM2_PHONE_NUMBER,_SIM2PhoneNumber);
        editor.apply();
    }

    public static String getSIM1IccId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // "" when no ICCID has been stored for the first slot.
        return preferences.getString(SIM1_ICCID, "");
    }
    public static void setSIM1IccId(Context context,String   iccId){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        editor.putString(SIM1_ICCID,iccId);
        editor.apply();
    }
    public static String getSIM2IccId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getString(SIM2_ICCID, "");
    }
    /**
     * Whatever is passed here is written under SIM2_ICCID, so getSIM2IccId returns it and
     * getSIM2PhoneNumber is unaffected.
     */
    public static void setSIM2IccId(Context context,String   Sim2PhoneNumber){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(SIM2_ICCID,Sim2PhoneNumber);
        editor.apply();
    }

    //用户ID*********************************************************************************************
    public static int getUserId(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // 0 is returned both when no id was stored and when the read fails, so a stored id of
            // 0 cannot be told apart from absence.
            return preferences.getInt(USER_ID, 0);
        }catch (Exception ex)
        {
            return 0;
        }
    }
    public static void setUserId(Context context,int   userId){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(USER_ID,userId);
        editor.apply();
    }

    //用户名*************************************************************************************
    public static String getUserName(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unguarded read: "" when unset, but exceptions reach the caller.
        return preferences.getString(USER_NAME, "");
    }
    public static void setUserName(Context context,String   userName){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(USER_NAME,userName);
        editor.apply();
    }

    //座位号*****************************************************************************************
    public static String getSeatNumber(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getString(SEAT_NUMBER, "");
    }
    public static void setSeatNumber(Context context,String   seatNumber){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(SEAT_NUMBER,seatNumber);
        editor.apply();
    }

    //公司名******************************************************************************************
    public static String getOrgName(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getString(ORG_NAME, "");
    }
    public static void setOrgName(Context context,String   orgName){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(ORG_NAME,orgName);
        editor.apply();
    }

    //公司类型*********************************************************************************************
    public static int getOrgType(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to 0 when unset; there is no catch, so a non-int value under
        // "organizationType" throws ClassCastException to the caller.
        return preferences.getInt(ORG_TYPE, 0);
    }
    public static void setOrgType(Context context,int    orgType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(ORG_TYPE,orgType);
        editor.apply();
    }

    //到期时间*****************************************************************************************
    public static String getExpireDate(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // The expiry date is kept as an opaque string; nothing here parses it or compares it with
        // the clock, and the separate HAS_EXPIRE flag is not derived from it.
        return preferences.getString(EXPIRE_DATE, "");
    }
    public static void setExpireDate(Context context,String   expireDate){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(EXPIRE_DATE,expireDate);
        editor.apply();
    }

    //微信Id****************************************************************************************
    public static String getWeChatId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // The only string getter here with a non-empty fallback: when no id has been stored,
        // callers get "example-support" instead of "".
        return preferences.getString(WE_CHAT_ID, "example-support");
    }
    public static void setWeChatId(Context context,String   weChatId){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(WE_CHAT_ID,weChatId);
        editor.apply();
    }

    //是否已过期*****************************************************************************************
    public static Boolean getHasExpire(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Falls back to true, so until setHasExpire stores false the account reads as expired.
            return preferences.getBoolean(HAS_EXPIRE, true);
        }catch (Exception ex)
        {
            // A failed read is also treated as expired.
            return true;
        }
    }
    /**
     * The Boolean parameter is auto-unboxed for putBoolean, so passing null throws
     * NullPointerException before anything is staged; the same holds for every setter below that
     * takes Boolean.
     */
    public static void setHasExpire(Context context, Boolean hasExpire){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(HAS_EXPIRE,hasExpire);
        editor.apply();
    }

    //增值服务*****************************************************************************************
    public static Boolean getVipHasBought(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            return preferences.getBoolean(VIP_HAS_BOUGHT, false);
        }catch (Exception ex)
        {
            return false;
        }
    }
    /**
     * The argument is stored under VIP_HAS_BOUGHT, so it is what getVipHasBought returns;
     * HAS_EXPIRE is not touched.
     */
    public static void setVipHasBought(Context context, Boolean hasExpire){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(VIP_HAS_BOUGHT,hasExpire);
        editor.apply();
    }

    public static Boolean getHasLogin(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unguarded read that falls back to false, so a new or cleared file reads as logged out.
        return preferences.getBoolean(HAS_LOGIN, false);
    }
    public static void setHasLogin(Context context, Boolean hasLogin){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(HAS_LOGIN,hasLogin);
        editor.apply();
    }

    /**
     * This flag and the "Net" variant below use two independent keys with the same false fallback;
     * setting one does not change the other.
     */
    public static Boolean getHasCallRemind(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getBoolean(HAS_CALL_REMIND, false);
    }
    public static void setHasCallRemind(Context context, Boolean remind){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(HAS_CALL_REMIND,remind);
        editor.apply();
    }
    public static Boolean getHasCallRemindNet(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getBoolean(HAS_CALL_REMIND_NET, false);
    }
    public static void setHasCallRemindNet(Context context, Boolean remind){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(HAS_CALL_REMIND_NET,remind);
        editor.apply();
    }

    public static Boolean getForOEM(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Reads FOR_OEM, which is distinct from the IS_OEM key behind getIsOEM.
        return preferences.getBoolean(FOR_OEM, false);
    }
    public static void setForOEM(Context context, Boolean forOEM){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(FOR_OEM,forOEM);
        editor.apply();
    }

    public static int getRoleType(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // 0 when unset or unreadable; getRoleName below reads the same key.
            return preferences.getInt(ROLE_TYPE, 0);
        }catch (Exception ex)
        {
            return 0;
        }
    }
    public static void setRoleType(Context context,int    roleType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(ROLE_TYPE,roleType);
        editor.apply();
    }
    /**
     * Derives a label from the same ROLE_TYPE int that getRoleType returns, so no label is stored.
     * 5, 4, 2 and 1 each map to a fixed label, checked in that order. For example, after
     * setRoleType(ctx, 4), getRoleType returns 4 and this method returns "主管".
     */
    public static String getRoleName(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            int roleType = preferences.getInt(ROLE_TYPE, 0);
            if(roleType == 5)
            {
                return "普通管理员";
            }
            else if(roleType == 4)
            {
                return "主管";
            }
            else if(roleType == 2)
            {
                return "坐席";
            }
            else if(roleType == 1)
            {
                return "超级管理员";
            }
            // Any other number, including 0 from an unset key and 3, falls through to "".
            return "";
        }catch (Exception ex)
        {
            return "";
        }
    }
    /**
     * Unguarded string read; "" when nothing has been stored.
     */
    public static String getAboutUrl(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getString(ABOUT_URL, "");
    }

    public static void setAboutUrl(Context context,String   aboutUrl){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(ABOUT_URL,aboutUrl);
        editor.apply();
    }
    public static Boolean getCustomerRefresh(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Falls back to false both when unset and, through the catch, when the read fails.
            return preferences.getBoolean(CUSTOMER_REFRESH, false);
        }catch (Exception ex)
        {
            return false;
        }
    }
    public static void setCustomerRefresh(Context context, Boolean customerRefresh){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(CUSTOMER_REFRESH,customerRefresh);
        editor.apply();
    }
    public static Boolean getGoodDataEnabled(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Missing and unreadable values both come back as false.
            return preferences.getBoolean(GOOD_DATA_ENABLED, false);
        }catch (Exception ex)
        {
            return false;
        }
    }
    public static void setGoodDataEnabled(Context context, Boolean goodDataEnabled){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(GOOD_DATA_ENABLED,goodDataEnabled);
        editor.apply();
    }
    
    public static String getGoodDataValidTo(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Stored verbatim as a string; nothing in this class parses it or checks it against
            // today's date.
            return preferences.getString(GOOD_DATA_VALID_TO, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setGoodDataValidTo(Context context,String   goodDataValidTo){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(GOOD_DATA_VALID_TO,goodDataValidTo);
        editor.apply();
    }
    public static Boolean getJxsDataEnabled(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Independent of GOOD_DATA_ENABLED; each flag has its own key and its own false
            // fallback.
            return preferences.getBoolean(JXS_DATA_ENABLED, false);
        }catch (Exception ex)
        {
            return false;
        }
    }
    public static void setJxsDataEnabled(Context context, Boolean jxsDataEnabled){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(JXS_DATA_ENABLED,jxsDataEnabled);
        editor.apply();
    }


    public static String getCBShowNum(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // "" both when unset and when the read throws.
            return preferences.getString(CB_SHOW_NUM, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setCBShowNum(Context context,String   cbShowNum){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(CB_SHOW_NUM,cbShowNum);
        editor.apply();
    }
    public static String getCBPhone(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            return preferences.getString(CB_PHONE, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setCBPhone(Context context,String   cbPhone){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(CB_PHONE,cbPhone);
        editor.apply();
    }

    public static String getAXBPhone(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Kept apart from CB_PHONE; the two numbers are written and read independently.
            return preferences.getString(AXB_PHONE, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setAXBPhone(Context context,String   axbPhone){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(AXB_PHONE,axbPhone);
        editor.apply();
    }

    public static int getCallType(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Falls back to 2 both when unset and when the read fails, unlike the other int
            // getters here, which fall back to 0.
            return preferences.getInt(CALL_TYPE, 2);
        }catch (Exception ex)
        {
            return 2;
        }
    }
    public static void setCallType(Context context,int    callType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(CALL_TYPE,callType);
        editor.apply();
    }

    public static String getProvince(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Province and city are two independent keys; setting one does not clear or check the
            // other.
            return preferences.getString(PROVINCE, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setProvince(Context context,String   province){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(PROVINCE,province);
        editor.apply();
    }

    public static String getCity(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            return preferences.getString(CITY, "");
        }catch (Exception ex)
        {
            return "";
        }
    }
    public static void setCity(Context context,String   city){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(CITY,city);
        editor.apply();
    }

    public static Boolean getCatchGray(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Guarded read with false for both a missing key and a failed read.
            return preferences.getBoolean(CATCH_GRAY, false);
        }catch (Exception ex)
        {
            return false;
        }
    }
    public static void setCatchGray(Context context, Boolean catchGray){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(CATCH_GRAY,catchGray);
        editor.apply();
    }
    public static boolean getRiskStatus(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to true, so an unset key reads as enabled.
        return preferences.getBoolean(RISK_STATUS, true);
    }
    public static void setRiskStatus(Context context, boolean riskStatus){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(RISK_STATUS,riskStatus);
        editor.apply();
    }
    public static boolean getTransferStatus(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Also falls back to true when the key has never been written.
        return preferences.getBoolean(TRANSFER_STATUS, true);
    }
    public static void setTransferStatus(Context context, boolean transferStatus){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(TRANSFER_STATUS,transferStatus);
        editor.apply();
    }
    public static boolean getSoundStatus(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Reads as true when the key has never been written.
            return preferences.getBoolean(SOUND_STATUS, true);
        }catch (Exception ex)
        {
            return false;
        }
    }
    public static void setSoundStatus(Context context, boolean soundStatus){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(SOUND_STATUS,soundStatus);
        editor.apply();
    }

    public static boolean getForceSound(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unguarded; false when unset.
        return preferences.getBoolean(FORCE_SOUND, false);
    }
    public static void setForceSound(Context context, boolean forceSound){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(FORCE_SOUND,forceSound);
        editor.apply();
    }
    public static boolean getRiskForbidden(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Separate key from RISK_STATUS above; each is stored and read independently.
        return preferences.getBoolean(RISK_FORBIDDEN, false);
    }
    public static void setRiskForbidden(Context context, boolean riskForbidden){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(RISK_FORBIDDEN,riskForbidden);
        editor.apply();
    }

    public static boolean getShowHelp(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Reads as true when the key has never been written.
            return preferences.getBoolean(SHOW_HELP, true);
        }catch (Exception ex)
        {
            return false;
        }
    }
    public static void setShowHelp(Context context, boolean showHelp){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(SHOW_HELP,showHelp);
        editor.apply();
    }

    public static boolean getDataClean(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to true, so an unset key reads as enabled.
        return preferences.getBoolean(DATA_CLEAN, true);
    }
    public static void setDataClean(Context context, boolean dataClean){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(DATA_CLEAN,dataClean);
        editor.apply();
    }

    /**
     * NEED_BUSINESS_TYPE, HAS_BUSINESS_TYPE, BUSINESS_TYPE and BUSINESS_TYPE_NAME are four
     * independent keys. Writing one through these setters never updates the others.
     */
    public static Boolean getNeedBusinessType(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getBoolean(NEED_BUSINESS_TYPE, false);
    }
    public static void setNeedBusinessType(Context context, Boolean needBusinessType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(NEED_BUSINESS_TYPE,needBusinessType);
        editor.apply();
    }
    public static Boolean getHasBusinessType(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return preferences.getBoolean(HAS_BUSINESS_TYPE, false);
    }
    public static void setHasBusinessType(Context context, Boolean hasBusinessType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(HAS_BUSINESS_TYPE,hasBusinessType);
        editor.apply();
    }
    public static int getBusinessTypeValue(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to 0 when no value has been stored.
        return preferences.getInt(BUSINESS_TYPE, 0);
    }
    public static void setBusinessTypeValue(Context context, int businessType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(BUSINESS_TYPE,businessType);
        editor.apply();
    }
    public static String getBusinessTypeName(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // The name is stored separately from the int value above, so the two can disagree if only
        // one is set.
        return preferences.getString(BUSINESS_TYPE_NAME, "");
    }
    public static void setBusinessTypeName(Context context, String businessTypeName){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(BUSINESS_TYPE_NAME,businessTypeName);
        editor.apply();
    }

    public static float getPlaySpeed(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to 1.0f when never set. Values are stored as 32-bit floats, so a value such
        // as 1.25f comes back unchanged.
        return preferences.getFloat(PLAY_SPEED, 1.0f);
    }
    public static void setPlaySpeed(Context context, float playSpeed){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putFloat(PLAY_SPEED,playSpeed);
        editor.apply();
    }
    public static boolean getDeleteAudioAfterUpload(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // False when unset; the setter stores whatever it is given, with no check.
        return preferences.getBoolean(DELETE_AUDIO_AFTER_UPLOAD, false);
    }
    public static void setDeleteAudioAfterUpload(Context context, boolean deleteAudioAfterUpload){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(DELETE_AUDIO_AFTER_UPLOAD,deleteAudioAfterUpload);
        editor.apply();
    }

    public static boolean getSeatDataSecret(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to true when the key has never been written.
        return preferences.getBoolean(SEAT_DATA_SECRET, true);
    }
    public static void setSeatDataSecret(Context context, boolean seatDataSecret){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(SEAT_DATA_SECRET,seatDataSecret);
        editor.apply();
    }

    public static int getSeatReportSort(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unguarded int read with fallback 0.
        return preferences.getInt(SEAT_REPORT_SORT, 0);
    }
    public static void setSeatReportSort(Context context, int sort){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(SEAT_REPORT_SORT,sort);
        editor.apply();
    }
    //设置今日有效码总数
    public static void setTotalValidCode(Context context, int total)
    {
        // Any exception is swallowed. Because apply() is never reached on failure, neither key
        // changes.
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            String date = preferences.getString(VALID_CODE_DATE, "");
            // The stamp is rewritten only when it differs from today; when it already matches,
            // only the total is staged.
            if(date.isEmpty() || !date.equals(Common.getToday()))
            {
                editor.putString(VALID_CODE_DATE, Common.getToday());
            }

            // Written for every call, with no range check, so 0 or a negative total is stored as
            // given.
            editor.putInt(TOTAL_VALID_CODE, total);
            editor.apply();
        }catch (Exception ex)
        {

        }
    }
    //查询今日有效码总数
    public static int getTotalValidCode(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        String date = preferences.getString(VALID_CODE_DATE, "");
        if(date.isEmpty() || !date.equals(Common.getToday()))
        {
            return 0;
        }
        // Also 0 when today's stamp exists but no total has been stored yet.
        return preferences.getInt(TOTAL_VALID_CODE, 0);
    }
    //有效码总数增加1
    public static void updateTotalValidCode(Context context)
    {
        // Not wrapped in try/catch, unlike setTotalValidCode, so failures reach the caller.
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        String date = preferences.getString(VALID_CODE_DATE, "");
        if(date.isEmpty() || !date.equals(Common.getToday()))
        {
            editor.putString(VALID_CODE_DATE, Common.getToday());
            editor.putInt(TOTAL_VALID_CODE, 1);
        }
        else
        {
            // Reads the in-memory value. Since apply() updates memory at once, two calls in a row
            // on one thread move 4 to 6 even before either reaches disk.
            int totalValidCode = preferences.getInt(TOTAL_VALID_CODE, 0);
            editor.putInt(TOTAL_VALID_CODE, totalValidCode + 1);
        }
        // The date and count go out in one apply(), so a reader never sees the new date paired
        // with the previous day's total.
        editor.apply();
    }
    //绑定方式*************************************************************************
    public static String getBindType(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // "" when no bind type has been stored.
        return preferences.getString(BIND_TYPE, "");
    }
    public static void setBindType(Context context, String bindType){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(BIND_TYPE,bindType);
        editor.apply();
    }
    //绑定状态*************************************************************************
    public static boolean getBindStatus(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // False until setBindStatus stores true; this flag is separate from BIND_TYPE.
        return preferences.getBoolean(BIND_STATUS, false);
    }
    public static void setBindStatus(Context context, boolean bindStatus){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(BIND_STATUS,bindStatus);
        editor.apply();
    }
    /*****************************
     *增值功能补录*/
    //是否需要补录数据
    public static Boolean getCallNeedAutoLoad(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unguarded read that falls back to false.
        return preferences.getBoolean(CALL_NEED_AUTO_LOAD, false);
    }
    /**
     * A null argument throws on unboxing instead of clearing the flag.
     */
    public static void setCallNeedAutoLoad(Context context, Boolean serviceAutoLoad){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(CALL_NEED_AUTO_LOAD,serviceAutoLoad);
        editor.apply();
    }
    /*****************************
     *导入任务Id */
    public static int getImportTaskId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // 0 when no task id has been stored, so 0 and absence look the same.
        return preferences.getInt(IMPORT_TASK_ID, 0);
    }
    public static void setImportTaskId(Context context, int importTaskId){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(IMPORT_TASK_ID, importTaskId);
        editor.apply();
    }
    /*****************************
     * 是否显示添加微信弹窗
     * */
    public static boolean getShowAddWechatDialog(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Reads as true when the key has never been written.
            return preferences.getBoolean(SHOW_ADD_WECHAT_DIALOG, true);
        }catch (Exception ex)
        {
            // A failed read also returns true.
            return true;
        }
    }
    public static void setShowAddWechatDialog(Context context, boolean showAddWechatDialog){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(SHOW_ADD_WECHAT_DIALOG,showAddWechatDialog);
        editor.apply();
    }
    /*****************************
     * 是否显示小白号
     * */
    public static boolean getShowXBH(Context context)
    {
        try {
            SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            // Falls back to false when the key has never been written.
            return preferences.getBoolean(SHOW_XBH, false);
        }catch (Exception ex)
        {
            return true;
        }
    }
    public static void setShowXBH(Context context, boolean showXBH){
        SharedPreferences preferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Stores the flag that getShowXBH reads back through the same key.
        editor.putBoolean(SHOW_XBH,showXBH);
        editor.apply();
    }
}
