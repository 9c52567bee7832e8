/*
 * Static helpers for a calling app that cover three concerns: values kept in the private
 * SharedPreferences file named by CONFIG, turning call forwarding on and off, and reading the
 * device call log and SIM details. Daily counters store a day stamp beside each count and compare
 * it with Common.getToday(). A new day therefore restarts a count on its next update, and reads
 * give 0 until then. Forwarding changes first send a USSD request on SIM1's subscription, then try
 * a second USSD form, and finally place an ACTION_CALL intent. Success is recorded in the
 * TransferSet flags. Call-log readers use SupportA to choose between a simid column and
 * subscription_id, and return flat string maps or counts.
 */
package com.jalnevio.mvc.call;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.jalnevio.mvc.data.obj.CallCheckObj;
import com.jalnevio.mvc.dualsim.TelephonyManagement;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state. All shared state lives in the CONFIG preferences file and in system
 * telephony services, so every method takes a Context and can be called statically from anywhere
 * that has one.
 */
public class CallUtil {

    /**
     * No method in this class reads any of the strings from here to TASK_ID. Any key passed to the
     * generic setValue and get*Value accessors below is stored in the CONFIG preferences file.
     */
    public final static String CALL_ID = "CallId";
    public final static String  LOCAL_CALL_ID = "LocalCallId";
    public final static String CALL_DURATION = "Duration";
    public final static String CALL_WAY = "CallWay";
    public final static String NUMBER_SHOW = "NumberShow";
    public final static String CALL_BEGIN = "CallBegin";
    public final static String TYPE = "Type";
    public final static String STATUS = "Status";
    public final static String LAST_CALL_END = "LastCallEndTime";
    public final static String IS_PROXY = "IsProxy";
    public final static String TASK_ID = "TaskId";

    //绿网转接标识
    public final static String TRANSFER_GREEN = "TransferGreen";
    //呼叫转移标识
    public final static String TRANSFER_SET1 = "TransferSet1";
    /**
     * TRANSFER_SET1 and TRANSFER_SET2 are boolean flags. makeTransfer and makeTransfer2 clear the
     * flag picked by type before sending and set it only when a USSD answer arrives. Type 0 uses
     * SET1 and any other type uses SET2.
     */
    public final static String TRANSFER_SET2 = "TransferSet2";

    //获取本机号码的间隔
    public final static String GET_SIM_SPIN = "GetSimSpin";

    public final static String LAST_SOUND_FILE = "LastSoundFile";

    /**
     * Integer counter behind setDetailCallIndex, addDetailCallIndex and subDetailCallIndex. Unlike
     * CALL_INDEX it can also be stepped down, and nothing here keeps it at or above 0.
     */
    public final static String DETAIL_CALL_INDEX = "DetailCallIndex";

    public final static String GRANT_GET = "GrantGet";

    //通话状态
    public final static String STATUS_CANCEL = "Cancel";  //挂机
    /**
     * No method in this class compares against the status strings from here to STATUS_EMPTY. Their
     * meaning comes from callers.
     */
    public final static String STATUS_ERROR = "Error";
    public final static String STATUS_CALL = "Call";
    public final static String STATUS_END = "End";

    public final static String STATUS_EMPTY = "";

    //通话类型
    public final static String TYPE_SIM = "SIM";
    /**
     * The type strings down to TYPE_XW2_CB are only declared here. No method in this class
     * branches on them.
     */
    public final static String TYPE_SIP = "SIP";
    public final static String TYPE_CB = "CB";
    public final static String TYPE_CB_BDY = "CBBDY";
    public final static String TYPE_CB_YX = "CBYX";
    public final static String TYPE_CBT = "CBT";
    public final static String TYPE_CBD = "CBDF";
    public final static String TYPE_AXB = "AXB";
    public final static String TYPE_AXBD = "AXBDF";

    public final static String TYPE_XW_CB = "CBXW";

    public final static String TYPE_XW2_CB = "CBXW_V2";

    /**
     * Interval in milliseconds: 2*60*60*1000 = 7,200,000, which is two hours. It is the default of
     * getSimSpin and is stored after a USSD reply that carried a number.
     */
    public final static int VALUE_SIM_SPIN_MIN = 2*60*60*1000;

    /**
     * 24*60*60*1000 = 86,400,000 milliseconds, which is one day. This still fits in an int. It is
     * stored whenever the SIM number lookups fall back to the subscription list.
     */
    public final static int VALUE_SIM_SPIN_MAX = 24*60*60*1000;

    /**
     * Name of the SharedPreferences file that every accessor in this class opens with
     * MODE_PRIVATE. Changing it would orphan every stored counter, flag and index.
     */
    public final static String CONFIG = "CallData";
    /**
     * DATE and CALL_COUNT hold the global daily call counter. The per-prefix counters reuse them
     * as key prefixes: prefix "A" and sim "1" give the keys DateA1 and CallCountA1. The per-SIM
     * counter reuses DATE only as the prefix of its day stamp.
     */
    public final static String DATE = "Date";
    public final static String CALL_COUNT = "CallCount";
    /**
     * Day stamp and count for uploads. updateUploadToday and getUploadToday keep them apart from
     * the call counter.
     */
    public final static String UPLOAD_DATE = "UploadDate";
    public final static String UPLOAD_COUNT = "UploadCount";
    /**
     * Day stamp and count for the OCR counter, handled by updateOCRCallToday and getOCRCallToday
     * with the same reset-on-new-day rule.
     */
    public final static String OCR_DATE = "OcrDate";
    public final static String OCR_CALL_COUNT = "OcrCallCount";

    /**
     * WS_RECENT holds one string that counts only for the day in WS_DATE. getWSToday hides it once
     * the stamp is no longer today.
     */
    public final static String WS_DATE = "WSDate";
    public final static String WS_RECENT = "WSRecent";

    /**
     * BT_DATE and BT_RECENT follow the same one-string-per-day rule as the WS pair, through
     * setBTToday and getBTToday.
     */
    public final static String BT_DATE = "BTDate";
    public final static String BT_RECENT = "BTRecent";

    /**
     * The strings from here to CALL_PREFIX_INDEX2 are not read by any method in this class.
     */
    public final static String SIM1 = "Sim1";
    public final static String SIM2 = "Sim2";

    public final static String RESULT_CALL_STATUS = "ResultCallStatus";
    public final static String RESULT_PHONE_ID = "ResultCallId";

    public final static String CALL_UPLOADING = "CallUploading";
    public final static String CALL_PREFIX = "CallPrefix";

    public final static String CALL_PREFIX_INDEX1 = "CallPrefixIndex1";
    public final static String CALL_PREFIX_INDEX2 = "CallPrefixIndex2";

    /**
     * Long value written with commit by setLastLoadHome. It reads back as 0 when it has never been
     * set.
     */
    public final static String LAST_LOAD_HOME = "LastLoadHome";

    public final static String RECENT_CALL_IN = "RecentCallIn";

    public final static String NAME = "Name";
    public final static String NUMBER = "Number";
    public final static String CALL_DATE = "CallDate";

    /**
     * Apart from CALL_INDEX, none of the keys from here to CRM_PHONE_ID is read inside this class.
     */
    public final static String NEED_CALL = "NeedCall";
    public final static String AUTO_CLOSE = "AutoClose";
    public final static String FLOAT_Y = "FloatY";
    public final static String FLOAT_Y_BACK = "FloatYBack";
    public final static String FLOAT_AUTO_BACK = "FloatAutoBack";
    public final static String FLOAT_BACK = "FloatBack";
    /**
     * Counter behind setCallIndex, getCallIndex and addCallIndex. It counts as 0 while the key is
     * absent.
     */
    public final static String CALL_INDEX = "CallIndex";
    public final static String PHONE_ID = "PhoneId";
    public final static String FLOAT_NO_INFO = "FloatNoInfo";
    public final static String IS_MINE_RECORD = "IsMineRecord";
    public final static String INCOMING_FLOAT_Y = "IncomingFloatY";
    public final static String QuickCallAutoClose = "QuickCallAutoClose";

    public final static String COMPANY = "Company";

    public final static String CRM_PHONE_ID = "CrmPhoneId";


    //记录通话编号：
    public static void setCallIndex(Context context , int callIndex){
        // apply updates the in-memory preferences at once and writes the file in the background. A
        // getCallIndex right after this call already sees the new value.
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(CALL_INDEX,callIndex);
        editor.apply();
    }
    public static int  getCallIndex(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        return sp.getInt(CALL_INDEX,0);
    }
    public static void addCallIndex(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Increments from the stored value, with an absent key read as 0, so the first call stores
        // 1. The read and the write are two separate steps on the same preferences object.
        editor.putInt(CALL_INDEX,sp.getInt(CALL_INDEX,0)+1);
        editor.apply();
    }

    /**
     * Plain overwrite of the detail index. A later addDetailCallIndex or subDetailCallIndex steps
     * from this value.
     */
    public static void setDetailCallIndex(Context context , int callIndex){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DETAIL_CALL_INDEX,callIndex);
        editor.apply();
    }
    public static int  getDetailCallIndex(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        return sp.getInt(DETAIL_CALL_INDEX,0);
    }
    public static void addDetailCallIndex(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DETAIL_CALL_INDEX,sp.getInt(DETAIL_CALL_INDEX,0)+1);
        editor.apply();
    }
    /**
     * Mirrors addDetailCallIndex with -1. Starting from an absent key it stores -1.
     */
    public static void subDetailCallIndex(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(DETAIL_CALL_INDEX,sp.getInt(DETAIL_CALL_INDEX,0)-1);
        editor.apply();
    }

    /**
     * Returns the stored interval in milliseconds, or VALUE_SIM_SPIN_MIN when nothing has been
     * stored. If reading throws, it returns 0; getInt throws ClassCastException when a non-int
     * value sits under the key.
     */
    public static int getSimSpin(Context context){
        try{
            SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
            return sp.getInt(GET_SIM_SPIN,VALUE_SIM_SPIN_MIN);
        }catch (Exception ex){
            return 0;
        }
    }
    /**
     * The SIM number lookups call this to record which source worked. They store MIN after a USSD
     * reply that contained a number and MAX after relying on the subscription list.
     */
    public static void setSimSpin(Context context,int times){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(GET_SIM_SPIN,times);
        editor.apply();
    }
    /**
     * Uses commit, which writes the file synchronously before returning, unlike the apply used by
     * the counters. getValue returns the empty string for an absent key.
     */
    public static void setValue(Context context ,String key,String status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, status);
        editor.commit();
    }
    public static String getValue(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    /**
     * Same as setValue, but a static synchronized method locks on CallUtil.class. It cannot
     * interleave with getValue2 or another setValue2, while setValue and getValue do not take that
     * lock.
     */
    public synchronized static void setValue2(Context context ,String key,String status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, status);
        editor.commit();
    }
    public synchronized static String getValue2(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * The typed pairs from here to getBooleanValue all write with commit. On read they default to
     * 0, 0L and false.
     */
    public static void setIntValue(Context context ,String key,int status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, status);
        editor.commit();
    }
    public static int getIntValue(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public static void setLongValue(Context context ,String key,long status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, status);
        editor.commit();
    }
    public static long getLongValue(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return sp.getLong(key, 0);
    }
    public static void setBooleanValue(Context context ,String key,boolean status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, status);
        editor.commit();
    }
    public static boolean getBooleanValue(Context context,String key){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }
    /**
     * Keys combine the base name with prefix and sim. With today's stamp and 4 stored, the count
     * becomes 5. With a stamp from another day, or none, the method writes today's stamp and 1.
     */
    public static void updatePrefixCallToday(Context context,String prefix,String sim){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(DATE+prefix+sim,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            int num = sp.getInt(CALL_COUNT+prefix+sim,0);
            editor.putInt(CALL_COUNT+prefix+sim,num+1);
        }else{
            editor.putString(DATE+prefix+sim,Common.getToday());
            editor.putInt(CALL_COUNT+prefix+sim,1);
        }
        editor.apply();
    }
    /**
     * Writes only when count exceeds the stored count, and that comparison ignores the day stamp.
     * For example, 10 stored under an earlier day and count 5 leave both keys as they were. When
     * the method does write, the stamp becomes today.
     */
    public static void setPrefixCallToday(Context context,int count,String prefix,String sim){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(DATE+prefix+sim,"");
        if(count>sp.getInt(CALL_COUNT+prefix+sim,0)) {
            if(!date.isEmpty() && date.equals(Common.getToday())){
                editor.putInt(CALL_COUNT+prefix+sim,count);
            }else{
                editor.putString(DATE+prefix+sim,Common.getToday());
                editor.putInt(CALL_COUNT+prefix+sim,count);
            }
            editor.apply();
        }
    }
    /**
     * Gives 0 unless the stamp for this prefix and sim equals today, even when an older count is
     * still stored.
     */
    public static int getPrefixCallToday(Context context,String prefix,String sim){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(DATE+prefix+sim,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getInt(CALL_COUNT+prefix+sim,0);
        }else {
            return 0;
        }
    }
    /**
     * Uses exactly the same DATE+prefix+sim and CALL_COUNT+prefix+sim keys as
     * updatePrefixCallToday. For equal prefix and sim, both methods step one shared counter.
     */
    public static void updateLimitCallToday(Context context,String prefix,String sim){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(DATE+prefix+sim,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            int num = sp.getInt(CALL_COUNT+prefix+sim,0);
            editor.putInt(CALL_COUNT+prefix+sim,num+1);
        }else{
            editor.putString(DATE+prefix+sim,Common.getToday());
            editor.putInt(CALL_COUNT+prefix+sim,1);
        }
        editor.apply();
    }
    /**
     * Same key rule and same count-must-rise condition as setPrefixCallToday, on the same keys.
     */
    public static void setLimitCallToday(Context context,int count,String prefix,String sim){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(DATE+prefix+sim,"");
        if(count>sp.getInt(CALL_COUNT+prefix+sim,0)) {
            if(!date.isEmpty() && date.equals(Common.getToday())){
                editor.putInt(CALL_COUNT+prefix+sim,count);
            }else{
                editor.putString(DATE+prefix+sim,Common.getToday());
                editor.putInt(CALL_COUNT+prefix+sim,count);
            }
            editor.apply();
        }
    }
    /**
     * Reads the keys shared with getPrefixCallToday, so for equal arguments both getters return
     * the same number.
     */
    public static int getLimitCallToday(Context context,String prefix,String sim){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(DATE+prefix+sim,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getInt(CALL_COUNT+prefix+sim,0);
        }else {
            return 0;
        }
    }
    /**
     * Stored with commit, so the value is on disk before the method returns.
     */
    public static void setLastLoadHome(Context context,long time){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(LAST_LOAD_HOME,time);
        editor.commit();
    }
    public static long getLastLoadHome(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return sp.getLong(LAST_LOAD_HOME,0);
    }
    /**
     * Per-SIM daily counter keyed by simNumber itself, with its own day stamp DATE+simNumber.
     */
    public static void updateSimToday(Context context,String simNumber){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(DATE+simNumber,"");
        // With today's stamp and 2 stored under the number key, the count becomes 3. Any other
        // stamp writes today and 1.
        if(!date.isEmpty() && date.equals(Common.getToday())){
            int num = sp.getInt(simNumber,0);
            editor.putInt(simNumber,num+1);
        }else{
            editor.putString(DATE+simNumber,Common.getToday());
            editor.putInt(simNumber,1);
        }
        editor.apply();
    }

    /**
     * Gives 0 whenever the SIM's day stamp is not today.
     */
    public static int getSimToday(Context context,String simNumber){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(DATE+simNumber,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getInt(simNumber,0);
        }else {
            return 0;
        }
    }

    /**
     * Daily call counter under DATE and CALL_COUNT. On a new day it restarts at 1.
     */
    public static void updateCallToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            int num = sp.getInt(CALL_COUNT,0);
            editor.putInt(CALL_COUNT,num+1);
        }else{
            editor.putString(DATE,Common.getToday());
            editor.putInt(CALL_COUNT,1);
        }
        editor.apply();
    }
    /**
     * Overwrites CALL_COUNT with number even when it is lower than the stored count, unlike
     * setPrefixCallToday. Any exception is swallowed without a message.
     */
    public static void setCallToday(Context context,int number){
        try {
            SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String date = sp.getString(DATE, "");
            // The stamp is refreshed only when it is not already today, so the count written below
            // always belongs to today.
            if (date.isEmpty() || !date.equals(Common.getToday())) {
                editor.putString(DATE, Common.getToday());
            }

            editor.putInt(CALL_COUNT, number);
            editor.apply();
        }catch (Exception e){

        }
    }
    public static int getCallToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getInt(CALL_COUNT,0);
        }else {
            return 0;
        }
    }
    /**
     * Same day-stamp scheme as updateCallToday, on UPLOAD_DATE and UPLOAD_COUNT, which move
     * independently of the call counter.
     */
    public static void updateUploadToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(UPLOAD_DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            int num = sp.getInt(UPLOAD_COUNT,0);
            editor.putInt(UPLOAD_COUNT,num+1);
        }else{
            editor.putString(UPLOAD_DATE,Common.getToday());
            editor.putInt(UPLOAD_COUNT,1);
        }
        editor.apply();
    }
    public static int getUploadToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(UPLOAD_DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getInt(UPLOAD_COUNT,0);
        }else {
            return 0;
        }
    }

    /**
     * Daily OCR counter. If OCR_DATE is today the count steps by one; otherwise the method writes
     * today's stamp and 1.
     */
    public static void updateOCRCallToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(OCR_DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            int num = sp.getInt(OCR_CALL_COUNT,0);
            editor.putInt(OCR_CALL_COUNT,num+1);
        }else{
            editor.putString(OCR_DATE,Common.getToday());
            editor.putInt(OCR_CALL_COUNT,1);
        }
        editor.apply();
    }
    public static int getOCRCallToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(OCR_DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getInt(OCR_CALL_COUNT,0);
        }else {
            return 0;
        }
    }

    /**
     * Always replaces WS_RECENT. The stamp changes only when it is not already today.
     */
    public static void setWSToday(Context context,String recent){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(WS_DATE,"");
        if(date.isEmpty() || !date.equals(Common.getToday())) {
            editor.putString(WS_DATE, Common.getToday());
        }

        editor.putString(WS_RECENT,recent);
        editor.apply();
    }
    /**
     * Returns "" once the stamp is from another day, although the earlier string is still in the
     * file until the next setWSToday.
     */
    public static String getWSToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(WS_DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getString(WS_RECENT,"");
        }else {
            return "";
        }
    }
    /**
     * Same one-string-per-day rule as setWSToday, on BT_DATE and BT_RECENT.
     */
    public static void setBTToday(Context context,String recent){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String date = sp.getString(BT_DATE,"");
        if(date.isEmpty() || !date.equals(Common.getToday())) {
            editor.putString(BT_DATE, Common.getToday());
        }
        editor.putString(BT_RECENT,recent);
        editor.apply();
    }
    public static String getBTToday(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        String date = sp.getString(BT_DATE,"");
        if(!date.isEmpty() && date.equals(Common.getToday())){
            return sp.getString(BT_RECENT,"");
        }else {
            return "";
        }
    }


    /**
     * The flag getters default to false. The setters use apply, and passing a null Boolean makes
     * putBoolean's unboxing throw NullPointerException.
     */
    public static Boolean getTransferGreen(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        return sp.getBoolean(TRANSFER_GREEN,false);
    }
    public static void setTransferGreen(Context context,Boolean status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(TRANSFER_GREEN,status);
        editor.apply();
    }

    public static Boolean getTransferSet1(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        return sp.getBoolean(TRANSFER_SET1,false);
    }
    public static void setTransferSet1(Context context,Boolean status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(TRANSFER_SET1,status);
        editor.apply();
    }
    public static Boolean getTransferSet2(Context context){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        return sp.getBoolean(TRANSFER_SET2,false);
    }
    public static void setTransferSet2(Context context,Boolean status){
        SharedPreferences sp = context.getSharedPreferences(CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(TRANSFER_SET2,status);
        editor.apply();
    }

    /**
     * Shows the success toast by default. Callers pass isShowMsg false to the other overload to
     * close forwarding silently.
     */
    public static void closeTransfer(Context context,int type,boolean isAll){
       closeTransfer(context,type,isAll,true);
    }
    /**
     * Does nothing unless UserData.getCallType returns 4. With CALL_PHONE granted and SDK above O,
     * it sends a USSD request whose failure callback moves on to closeTransfer2. On SDK O or lower
     * it goes straight to closeTransferByCall. Without the permission it only shows a warning
     * toast.
     */
    public static void closeTransfer(final Context context, final int type, final boolean isAll, final boolean isShowMsg){
        if(UserData.getCallType(context) != 4){
          //退出
            return;
        }
        //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            // Build.VERSION_CODES.O is API 26, and the test is strictly greater, so the USSD
            // branch needs API 27 or later. API 26 itself takes the call-intent branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The no-argument Handler binds to the calling thread's Looper, and creating it
                // throws if that thread has none. The USSD callbacks and their toasts later run on
                // that thread.
                Handler handler = new Handler();
                // Refreshes the SIM info, then targets SIM1's subscription id. The request goes
                // through that subscription whatever type is passed.
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                // If the telephony service is null, manager stays null and the send below is
                // skipped. No callback then fires and no fallback runs.
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM1());

                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);
                        // isShowMsg controls only this success toast. The failure path never shows
                        // one here.
                        if (isShowMsg) {
                            Toasty.success(context,"呼叫转移已成功关闭！",Toast.LENGTH_SHORT,true).show();
                        }
                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                        // Passes isShowMsg along, so a silent close stays silent through the
                        // second USSD attempt.
                        closeTransfer2(context,type,isAll,isShowMsg);
                    }
                };
                try {
                    if(manager !=null) {
                        // Code table: type 0 sends #21# with isAll and #67# without. Any other
                        // type sends *720 with isAll and *900 without.
                        if (type == 0) {
                            if (isAll) {
                                manager.sendUssdRequest("#21#", callback, handler);
                            } else {
                                manager.sendUssdRequest("#67#", callback, handler);
                            }
                        } else {
                            if (isAll) {
                                manager.sendUssdRequest("*720", callback, handler);
                            } else {
                                manager.sendUssdRequest("*900", callback, handler);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception from sendUssdRequest ends up here and stops the chain. No
                    // callback fires and no intent fallback is started.
                    String message = e.getMessage();
                }
            }else{
                closeTransferByCall(context,type,isAll);
            }
        }else{
            Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
        }
    }

    private static void closeTransfer2(final Context context, final int type, final boolean isAll){
        closeTransfer2(context,type,isAll,true);
    }
    /**
     * Second stage of closeTransfer, with the same call-type gate, permission check and SIM1
     * subscription. For type 0 it sends ##21# or ##67#; other types repeat *720 or *900.
     */
    private static void closeTransfer2(final Context context, final int type, final boolean isAll, final boolean isShowMsg){
        if(UserData.getCallType(context) != 4){
            //退出
            return;
        }
        //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Handler handler = new Handler();
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM1());

                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);
                        if (isShowMsg) {
                            Toasty.success(context,"呼叫转移已成功关闭！",Toast.LENGTH_SHORT,true).show();
                        }
                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                        // closeTransferByCall takes no isShowMsg and shows no success toast, so
                        // the last stage of the chain is always quiet on success.
                        closeTransferByCall(context,type,isAll);
                    }
                };
                try {
                    if(manager !=null) {
                        // The type 0 codes differ from closeTransfer only by the doubled leading
                        // #. The codes for other types are identical to the first attempt.
                        if (type == 0) {
                            if (isAll) {
                                manager.sendUssdRequest("##21#", callback, handler);
                            } else {
                                manager.sendUssdRequest("##67#", callback, handler);
                            }
                        } else {
                            if (isAll) {
                                manager.sendUssdRequest("*720", callback, handler);
                            } else {
                                manager.sendUssdRequest("*900", callback, handler);
                            }
                        }
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }else{
                closeTransferByCall(context,type,isAll);
            }
        }else{
            Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
        }
    }

    /**
     * Sends number as the whole USSD string on SIM1's subscription, with no UserData call-type
     * gate. Both callbacks ignore the outcome.
     */
    public static void closeOtherTransfer(final Context context,String number){
       //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            // When the permission is granted and the SDK is O or lower, the method returns without
            // sending anything.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Handler handler = new Handler();
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM1());

                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);

                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);

                    }
                };
                try {
                    if(manager !=null)
                        manager.sendUssdRequest(number, callback, handler);
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }
        }else{
            Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
        }
    }

    /**
     * Places the code as a real call through ACTION_CALL, which needs the CALL_PHONE permission
     * checked here. Unlike the USSD path it gives no result back. Any exception is swallowed.
     */
    public static void closeTransferByCall(Context context,int type,boolean isAll){
    try{
        //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            Intent intent;
            if(type == 0){
                intent = new Intent(Intent.ACTION_CALL);
                if (isAll) {
                    // %23 is the percent-encoding of #, so for type 0 the dialled string is #21#
                    // with isAll and #67# without. These match closeTransfer's first USSD form.
                    intent.setData(Uri.parse("tel:" + "%2321%23"));
                } else {
                    intent.setData(Uri.parse("tel:" + "%2367%23"));
                }
                // On SDK above M, the first call-capable phone account is attached as the account
                // extra. With an empty account list get(0) throws, the outer catch swallows it,
                // and no call starts.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M)
                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getCallCapablePhoneAccounts().get(0));
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as a service or the
                // application context, start the call screen. Without it startActivity throws from
                // such contexts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                intent = new Intent(Intent.ACTION_CALL);
                if (isAll) {
                    intent.setData(Uri.parse("tel:" + "*720"));
                } else {
                    intent.setData(Uri.parse("tel:" + "*900"));
                }
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M)
                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getCallCapablePhoneAccounts().get(0));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }else{
            Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
        }
    }catch (Exception ex){

    }
    }

    /**
     * Second stage of makeTransfer. Type 0 sends **21*number# or **67*number#, while other types
     * resend *72number or *90number. Failure goes on to makeTransferByCall. On success it sets the
     * flag and shows the same toast as the first stage.
     */
    private static void makeTransfer2(final Context context, final String number, final int type, final boolean isAll){
        //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // When reached from makeTransfer's failure callback, this runs on the main Looper,
                // so this Handler also binds to the main thread.
                Handler handler = new Handler();
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM1());

                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);
                        Toasty.success(context,"呼叫转移已成功开启！",Toast.LENGTH_SHORT,true).show();
                        if(type == 0) {
                            setTransferSet1(context, true);
                        }
                        else {
                            setTransferSet2(context, true);
                        }
                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                        makeTransferByCall(context,number,type,isAll);
                    }
                };
                try {
                    // Repeats the flag reset, so the flag can end true only through this stage's
                    // success callback.
                    if(type == 0)
                        setTransferSet1(context,false);
                    else
                        setTransferSet2(context,false);
                    if(manager != null){
                        if(type == 0){
                            if(isAll){
                                manager.sendUssdRequest("**21*"+number+"#", callback,handler);
                            }else{
                                manager.sendUssdRequest("**67*"+number+"#", callback,handler);
                            }
                        }else{
                            if(isAll){
                                manager.sendUssdRequest("*72"+number, callback,handler);
                            }else {
                                manager.sendUssdRequest("*90"+number, callback,handler);
                            }
                        }
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }else{
                makeTransferByCall(context,number,type,isAll);
            }
        }else{
            Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
        }
    }
    /**
     * Turns on forwarding to number. It needs CALL_PHONE. Above SDK O it sends a USSD request on
     * SIM1's subscription, falling back to makeTransfer2 and then makeTransferByCall. On SDK O or
     * lower it calls makeTransferByCall directly. Unlike closeTransfer it has no UserData
     * call-type gate.
     */
    public static void makeTransfer(final Context context, final String number, final int type, final boolean isAll){
        //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Unlike the other USSD helpers here, this method posts its callbacks to the main
                // Looper. Its toast and the chained makeTransfer2 call run on the main thread
                // whichever thread called it.
                Handler handler = new Handler(android.os.Looper.getMainLooper());
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM1());


                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);
                        Toasty.success(context,"呼叫转移已成功开启！",Toast.LENGTH_SHORT,true).show();
                        if(type == 0) {
                            setTransferSet1(context, true);
                        }
                        else {
                            setTransferSet2(context, true);
                        }
                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                        makeTransfer2(context,number,type,isAll);
                    }
                };
                try {
                    // The flag is cleared before sending and is set true only by a USSD success
                    // callback. makeTransferByCall never sets it, so a chain that ends in the call
                    // intent leaves it false.
                    if(type == 0)
                        setTransferSet1(context,false);
                    else
                        setTransferSet2(context,false);

                    if (manager != null) {
                        if (type == 0) {
                            if (isAll) {
                                // For number 123: type 0 with isAll sends *21*123#, and type 0
                                // without sends *67*123#. Type 1 with isAll sends *72123 and
                                // without sends *90123, with no separator after the prefix.
                                manager.sendUssdRequest("*21*" + number + "#", callback, handler);
                            } else {
                                manager.sendUssdRequest("*67*" + number + "#", callback, handler);
                            }
                        } else {
                            if (isAll) {
                                manager.sendUssdRequest("*72" + number, callback, handler);
                            } else {
                                manager.sendUssdRequest("*90" + number, callback, handler);
                            }
                        }
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                }
            }else{
                makeTransferByCall(context,number,type,isAll);
            }
        }else{
            Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
        }
    }

    /**
     * Dials the enabling code as a real call under the CALL_PHONE check. Type 0 builds the Uri
     * with fromParts. Other types use *72* or *90* followed by number, a different shape from the
     * *72number used on the USSD path. Exceptions, including an empty phone-account list, are
     * swallowed.
     */
    public static void makeTransferByCall(Context context, String number, int type, boolean isAll){
        try{
            //获取权限
            int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
            if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                //直接进入拨打电话界面

                if (type == 0) {
                    // For number 123, type 0 dials *21*123# with isAll and *67*123# without, with
                    // the fragment argument given as "#".
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    Uri uri;
                    // Uri.parse 会把 # 当作片段，所以用 fromParts
                    if (isAll) {
                        uri = Uri.fromParts("tel", "*21*" + number + "#", "#");
                    } else {
                        uri = Uri.fromParts("tel", "*67*" + number + "#", "#");
                    }
                    intent.setData(uri);
                    //多卡
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M)
                        intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getCallCapablePhoneAccounts().get(0));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Intent intent;
                    Uri uri;
                    if (isAll) {
                        // For number 123, these give *72*123 and *90*123. Uri.parse is enough here
                        // because no # appears.
                        uri = Uri.parse("tel:" + "*72*" + number);
                    } else {
                        uri = Uri.parse("tel:" + "*90*" + number);
                    }
                    intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(uri);
                    // 双卡
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M)
                        intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", ((TelecomManager)context.getSystemService(Context.TELECOM_SERVICE)).getCallCapablePhoneAccounts().get(0));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }else{
                Toasty.warning(context,"没有拨打电话权限，无法测试呼叫转移！",Toast.LENGTH_SHORT,true).show();
            }
        }catch (Exception ex){

        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the code filled in, and the user must press call. It
     * needs no CALL_PHONE permission, so there is no check. Exceptions from startActivity are not
     * caught.
     */
    public static void closeTransferByDial(Context context,int type,boolean isAll){
        if(type == 0){
            Intent intent =new Intent(Intent.ACTION_DIAL);
            if (isAll) {
                // %23%2321%23 and %23%2367%23 decode to ##21# and ##67#, the same forms that
                // closeTransfer2 sends by USSD.
                intent.setData(Uri.parse("tel:%23%2321%23"));
            } else {
                intent.setData(Uri.parse("tel:%23%2367%23"));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            Intent intent =new Intent(Intent.ACTION_DIAL);
            if (isAll) {
                intent.setData(Uri.parse("tel:" + "*720"));
            } else {
                intent.setData(Uri.parse("tel:" + "*900"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    /**
     * Dialer-only counterpart of makeTransferByCall. Nothing is placed until the user confirms,
     * and no TransferSet flag is touched.
     */
    public static void makeTransferByDial(Context context, String number, int type, boolean isAll){
        if(type == 0){
            Uri uri;
            if (isAll) {
                // Appending %23 keeps the trailing # from starting a Uri fragment: number 123 with
                // isAll dials *21*123#. Other types below use the *72number and *90number shape of
                // the USSD path, not the *72* shape of makeTransferByCall.
                uri = Uri.parse("tel:" + "*21*" + number+"%23");
            } else {
                uri = Uri.parse("tel:" + "*67*" + number+"%23");
            }
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            Uri uri;
            if (isAll) {
                uri = Uri.parse("tel:" + "*72" + number);
            } else {
                uri = Uri.parse("tel:" + "*90" + number);
            }
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 判断是否支持获取双卡
     */
    public static boolean    SupportA(Context context) {
        // Probes the call log with a projection of only the simid column. Any non-null cursor
        // means true. A null cursor or any exception means false, including a SecurityException
        // when READ_CALL_LOG is missing. No row is read.
        try{
            ContentResolver resolver = context.getContentResolver();
            int checkSelfPermission = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"simid"}, null, null, "date DESC");
            if (cursor != null) {
                cursor.close();
                return true;
            } else {
                return false;
            }
        }catch (Exception ex){
            return false;
        }
    }

    //最近通话记录
    public static Map<String, String> getRecentData(Context context) {
        // Builds a map for the newest outgoing call, with keys id, number, myNumber, date,
        // duration, type, callStatus and sim. An empty call log gives an empty map, not null.
        // Missing READ_PHONE_STATE on the simid path gives null. Any exception retries through
        // getOldRecentData.
        try {
            if (SupportA(context)) {
                int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                // Maps subscription id to SIM slot index, so that the simid stored in a call-log
                // row can be turned into a slot.
                Map<Integer,Integer> subInfo = new HashMap<>();
                SubscriptionManager lManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfos = lManager.getActiveSubscriptionInfoList();
                for (SubscriptionInfo item : subInfos) {
                    //记录了一组SIM ID和卡槽
                    int subId = item.getSubscriptionId();
                    int phoneId = item.getSimSlotIndex();
                    subInfo.put(subId, phoneId);
                }
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "name", "number", "date", "duration","phone_account_address", "simid", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, "date DESC");
                Map<String, String> map = new HashMap();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Rows are sorted date DESC, so only the newest outgoing call fills the
                        // map. The loop still steps through the remaining rows without reading
                        // them.
                        if (cursor.isFirst()) {
                            String sim = "0";
                            int simid = cursor.getInt(cursor.getColumnIndex("simid"));
                            // A simid found in slot 1 gives sim "2". Slot 0, any other slot, or a
                            // simid missing from the active subscriptions (slot -1) gives "1".
                            int slide = subInfo.containsKey(simid)?subInfo.get(simid):-1;
                            if (1==slide) {
                                sim = "2";
                            } else {
                                sim = "1";
                            }
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            String numberMine = "";
                            // If reading phone_account_address throws or gives null, myNumber is
                            // left as the empty string.
                            try {
                                numberMine = cursor.getString(cursor.getColumnIndex("phone_account_address"));
                            }catch (Exception e){

                            }
                            if(numberMine == null)
                                numberMine = "";
                            long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                            // The stored date is milliseconds since the epoch. It is formatted as
                            // yyyy-MM-dd HH:mm:ss in the default locale and time zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String date = sdf.format(new Date(dateLong));
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            String callStatus = "1";
                            // callStatus is "1" when duration is above 0 and "2" when it is 0 or
                            // less.
                            if (duration > 0) {
                                callStatus = "1";
                            } else {
                                callStatus = "2";
                            }
                            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                            String type = "";
                            // The query already filters to OUTGOING_TYPE, so only the outgoing
                            // label is expected here. A type outside the four cases would leave
                            // type as an empty string.
                            switch (fileType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    type = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    type = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    type = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    type = "拒绝";
                                    break;
                            }
                            map.put("id", id);
                            map.put("number", number);
                            map.put("myNumber", numberMine);
                            map.put("date", date);
                            map.put("duration", String.valueOf(duration));
                            map.put("type", type);
                            map.put("callStatus", callStatus);
                            map.put("sim", sim);
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
                return map;
            }
            else {
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                // This path projects subscription_id instead of simid and does not need the
                // subscription list or READ_PHONE_STATE.
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "name", "number", "date", "duration", "subscription_id", "phone_account_address", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, "date DESC");
                Map<String, String> map = new HashMap();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.isFirst()) {
                            String sim = "0";
                            String subscription_id = cursor.getString(cursor.getColumnIndex("subscription_id"));
                            // subscription_id is read as a string. Exactly "1" gives sim "2", any
                            // other non-null value gives "1", and null keeps "0".
                            if (subscription_id != null) {
                                if (subscription_id.equals("1")) {
                                    sim = "2";
                                } else {
                                    sim = "1";
                                }
                            }
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            String numberMine = "";
                            try {
                                numberMine = cursor.getString(cursor.getColumnIndex("phone_account_address"));
                            }catch (Exception e){

                            }
                            if(numberMine == null)
                            numberMine = "";
                            long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String date = sdf.format(new Date(dateLong));
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            String callStatus = "1";
                            if (duration > 0) {
                                callStatus = "1";
                            } else {
                                callStatus = "2";
                            }
                            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                            String type = "";
                            switch (fileType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    type = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    type = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    type = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    type = "拒绝";
                                    break;
                            }
                            map.put("id", id);
                            map.put("myNumber", numberMine);
                            map.put("number", number);
                            map.put("date", date);
                            map.put("duration", String.valueOf(duration));
                            map.put("type", type);
                            map.put("callStatus", callStatus);
                            map.put("sim", sim);
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
                return map;
            }
        } catch (Exception ex) {
            // An exception on either path lands here, including a null active-subscription list on
            // the simid path. The caller then gets the reduced map from getOldRecentData.
            return getOldRecentData(context);
        }
    }

    //获取旧接口
    public static Map<String, String> getOldRecentData(Context context) {
        // Uses only the basic call-log columns, so sim is always "0" and myNumber always empty.
        // The other keys follow the same rules as getRecentData. Returns null on any exception.
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id","name", "number", "date", "duration", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, "date DESC");
            Map<String, String> map = new HashMap();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.isFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String number = cursor.getString(cursor.getColumnIndex("number"));
                        long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String date = sdf.format(new Date(dateLong));
                        int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        String callStatus = "1";
                        if (duration > 0) {
                            callStatus = "1";
                        } else {
                            callStatus = "2";
                        }
                        int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                        String type = "";
                        switch (fileType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                type = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                type = "拒绝";
                                break;
                        }
                        map.put("id", id);
                        map.put("myNumber", "");
                        map.put("number", number);
                        map.put("date", date);
                        map.put("duration", String.valueOf(duration));
                        map.put("type", type);
                        map.put("callStatus", callStatus);
                        map.put("sim", "0");
                    }
                }
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
            return map;
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Incoming counterpart of getRecentData, filtered on INCOMING_TYPE, with the same sim and
     * callStatus rules. It has no myNumber key. An exception returns null rather than falling
     * back.
     */
    public static Map<String, String> getRecentInData(Context context) {
        try {
            if (SupportA(context)) {
                int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                Map<Integer, Integer> subInfo = new HashMap<>();
                SubscriptionManager lManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfos = lManager.getActiveSubscriptionInfoList();
                for (SubscriptionInfo item : subInfos) {
                    //记录了一组SIM ID和卡槽
                    int subId = item.getSubscriptionId();
                    int phoneId = item.getSimSlotIndex();
                    subInfo.put(subId, phoneId);
                }
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "name", "number", "date", "duration", "simid", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)}, "date DESC");
                Map<String, String> map = new HashMap();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.isFirst()) {
                            String sim = "0";
                            int simid = cursor.getInt(cursor.getColumnIndex("simid"));
                            int slide = subInfo.containsKey(simid) ? subInfo.get(simid) : -1;
                            if (1 == slide) {
                                sim = "2";
                            } else {
                                sim = "1";

                            }
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String date = sdf.format(new Date(dateLong));
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            String callStatus = "1";
                            if (duration > 0) {
                                callStatus = "1";
                            } else {
                                callStatus = "2";
                            }
                            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                            String type = "";
                            switch (fileType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    type = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    type = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    type = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    type = "拒绝";
                                    break;
                            }
                            map.put("id", id);
                            map.put("number", number);
                            map.put("date", date);
                            map.put("duration", String.valueOf(duration));
                            map.put("type", type);
                            map.put("callStatus", callStatus);
                            map.put("sim", sim);
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
                return map;
            } else {
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "name", "number", "date", "duration", "subscription_id", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)}, "date DESC");
                Map<String, String> map = new HashMap();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.isFirst()) {
                            String sim = "0";
                            String subscription_id = cursor.getString(cursor.getColumnIndex("subscription_id"));
                            if (subscription_id != null) {
                                if (subscription_id.equals("1")) {
                                    sim = "2";
                                } else {
                                    sim = "1";
                                }
                            }
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String date = sdf.format(new Date(dateLong));
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            String callStatus = "1";
                            if (duration > 0) {
                                callStatus = "1";
                            } else {
                                callStatus = "2";
                            }
                            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                            String type = "";
                            switch (fileType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    type = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    type = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    type = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    type = "拒绝";
                                    break;
                            }
                            map.put("id", id);
                            map.put("number", number);
                            map.put("date", date);
                            map.put("duration", String.valueOf(duration));
                            map.put("type", type);
                            map.put("callStatus", callStatus);
                            map.put("sim", sim);
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
                return map;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Counts outgoing calls strictly between start and end whose _id is not in list. Both bounds
     * are converted by Common.getTimeMillisFromString. Returns -1 on any exception.
     */
    public static int queryOnlySimCall(List<String> list , Context context,String start,String end){
        try {
            ContentResolver resolver = context.getContentResolver();
            int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
            Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "date", "subscription_id", "type"},
                    "type = ?  and date>? and date < ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(Common.getTimeMillisFromString(start)), String.valueOf(Common.getTimeMillisFromString(end))}, "date DESC");
            int result = 0;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    // Ids are compared as strings by List.contains. Four rows in range with ids 1
                    // to 4 and list {"2","4"} give 2.
                    if (!list.contains(id)) {
                        result = result + 1;
                    }
                }
            }
            cursor.close();
            return result;
        }catch (Exception ex){
            return -1;
        }
    }

    /**
     * Per-SIM version of the count. On the simid path sim is a slot index looked up in the active
     * subscriptions; on the other path it is used as the subscription_id value. Missing
     * READ_PHONE_STATE returns 0, while an exception returns -1.
     */
    public static int queryOnlySimCall(List<String> list , Context context,String start,String end,int sim) {
        try {
            if (SupportA(context)) {
                int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    return 0;
                }
                int result = 0;
                int simSub = 0;
                SubscriptionManager lManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfos = lManager.getActiveSubscriptionInfoList();
                // If no active subscription sits in slot sim, simSub stays 0 and the query below
                // filters on simid = 0.
                for (SubscriptionInfo item : subInfos) {
                    //记录了一组SIM ID和卡槽
                    int subId = item.getSubscriptionId();
                    int phoneId = item.getSimSlotIndex();
                    if (phoneId == sim) {    //获取该卡槽的 sim Id
                        simSub = subId;
                    }
                }
                    ContentResolver resolver = context.getContentResolver();
                    int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                    Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "date", "simid", "type"},
                            "type = ?  and date>? and date < ? and simid = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(Common.getTimeMillisFromString(start)), String.valueOf(Common.getTimeMillisFromString(end)), String.valueOf(simSub)}, "date DESC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            if (!list.contains(id)) {
                                result = result + 1;
                            }
                        }
                    }
                    cursor.close();
                    return result;
            } else {
                // Here sim is matched against subscription_id exactly as given, with no slot
                // lookup.
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "date", "subscription_id", "type"},
                        "type = ?  and date>? and date < ? and subscription_id = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(Common.getTimeMillisFromString(start)), String.valueOf(Common.getTimeMillisFromString(end)), String.valueOf(sim)}, "date DESC");
                int result = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        if (!list.contains(id)) {
                            result = result + 1;
                        }
                    }
                }
                cursor.close();
                return result;
            }
        }catch (Exception ex){
            return -1;
        }
    }

    /**
     * Finds SIM1's own number and stores it with UserData.setSIM1PhoneNumber. It also records in
     * GET_SIM_SPIN which source produced the number. Without READ_PHONE_STATE it does nothing.
     * Above SDK O it asks by USSD #99# on SIM1's subscription; on SDK O or lower it uses the
     * subscription list only.
     */
    public static void getSIM1PhoneNumber(final Context context){
       //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Handler handler = new Handler();
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM1());

                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);
                        //解析电话号码：
                        String phoneNumber = "";
                        // A reply containing MSISDN: is taken as the number: the label is removed
                        // and all whitespace stripped, so "MSISDN: 123 45" becomes "12345", and
                        // the interval drops to MIN. Any other reply sets MAX and uses
                        // readSIMNumber instead.
                        if(response.toString().contains("MSISDN:")){
                            setSimSpin(context,VALUE_SIM_SPIN_MIN);
                            phoneNumber = response.toString().replace("MSISDN:","").replaceAll("\\s","");

                        }else{
                            setSimSpin(context,VALUE_SIM_SPIN_MAX);
                            phoneNumber = readSIMNumber(context,1);
                        }

                        phoneNumber = Common.TrimPhoneNumber(phoneNumber);

                        // A number is stored only if it is non-empty after Common.TrimPhoneNumber
                        // and passes Common.isMobileNumber. Otherwise the earlier stored number
                        // stays.
                        if(!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)){
                            UserData.setSIM1PhoneNumber(context,phoneNumber);
                        }
                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                        //增加其他获取方式：
                        String phoneNumber = Common.TrimPhoneNumber(readSIMNumber(context,1));
                        // On USSD failure, the interval moves to MAX only when the list gave a
                        // non-empty number, even if that number then fails isMobileNumber.
                        if(!phoneNumber.isEmpty()){
                            setSimSpin(context,VALUE_SIM_SPIN_MAX);
                            if(Common.isMobileNumber(phoneNumber)){
                                UserData.setSIM1PhoneNumber(context,phoneNumber);
                            }
                        }

                    }
                };
                try {
                    if(manager !=null)
                        manager.sendUssdRequest("#99#", callback,handler);
                } catch (Exception e) {
                    //直接读取SIM卡号码：
                    setSimSpin(context,VALUE_SIM_SPIN_MAX);
                    // If sendUssdRequest throws, MAX is set before the list is tried. The failure
                    // callback instead sets MAX only on a non-empty result.
                    String phoneNumber = Common.TrimPhoneNumber(readSIMNumber(context,1));
                    if(!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)){
                        UserData.setSIM1PhoneNumber(context,phoneNumber);
                    }

                }
            }else{
                // On SDK O or lower the list is the only source, and GET_SIM_SPIN is left
                // unchanged.
                String phoneNumber = Common.TrimPhoneNumber(readSIMNumber(context,1));
                if(!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)){
                    UserData.setSIM1PhoneNumber(context,phoneNumber);
                }
            }
        }
    }


    /**
     * which selects by position among the active subscriptions that report a non-null number, not
     * by slot. If the first reports null and the second reports 123, which 1 returns 123 and which
     * 2 returns "". Any other which, a missing permission or no subscriptions give "".
     */
    public static String readSIMNumber(Context context,int which) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            String simNumber = "";
            List<String> simData = new ArrayList<String>();
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subsInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            if (subsInfoList != null && subsInfoList.size() > 0) {
                for (int i = 0; i < subsInfoList.size(); i++) {
                    SubscriptionInfo subscriptionInfo = subsInfoList.get(i);
                    // Only null is skipped, so a subscription that reports an empty string still
                    // takes a position in simData.
                    if(subscriptionInfo.getNumber() != null)
                        simData.add(subscriptionInfo.getNumber());

                }
            }
            if (simData.size() > 0) {
                if (which == 1) simNumber = simData.get(0);
                if (which == 2 && simData.size() > 1) simNumber = simData.get(1);
            }
            return simNumber;
        }else{
            return "";
        }

    }

   /**
    * Same flow as getSIM1PhoneNumber, but on SIM2's subscription id, reading position 2 from
    * readSIMNumber and storing with setSIM2PhoneNumber. Both methods write one shared GET_SIM_SPIN
    * value, so whichever finishes last decides it.
    */
   public static void getSIM2PhoneNumber(final Context context){
        //获取权限
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Handler handler = new Handler();
                TelephonyManagement.TelephonyInfo telephonyInfo = TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context);
                if(manager != null)
                    manager = manager.createForSubscriptionId(telephonyInfo.getSubIdSIM2());

                // USSD 回调
                TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                        super.onReceiveUssdResponse(telephonyManager, request, response);
                        //解析电话号码：
                        String phoneNumber = "";
                        if(response.toString().contains("MSISDN:")){
                            setSimSpin(context,VALUE_SIM_SPIN_MIN);
                            phoneNumber = response.toString().replace("MSISDN:","").replaceAll("\\s","");

                        }else{
                            setSimSpin(context,VALUE_SIM_SPIN_MAX);
                            phoneNumber = readSIMNumber(context,2);
                        }
                        phoneNumber = Common.TrimPhoneNumber(phoneNumber);

                        if(!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)){
                            UserData.setSIM2PhoneNumber(context,phoneNumber);

                        }
                    }
                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                        super.onReceiveUssdResponseFailed(telephonyManager, request, failureCode);
                        //增加其他获取方式：
                        String phoneNumber = Common.TrimPhoneNumber(readSIMNumber(context,2));
                        if(!phoneNumber.isEmpty()){
                            setSimSpin(context,VALUE_SIM_SPIN_MAX);
                            if(Common.isMobileNumber(phoneNumber)){
                                UserData.setSIM2PhoneNumber(context,phoneNumber);
                            }
                        }

                    }
                };
                try {
                    if(manager !=null)
                        manager.sendUssdRequest("#99#", callback,handler);
                } catch (Exception e) {
                    //直接读取SIM卡号码：
                    setSimSpin(context,VALUE_SIM_SPIN_MAX);
                    String phoneNumber =  Common.TrimPhoneNumber(readSIMNumber(context,2));
                    if(!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)){
                        UserData.setSIM2PhoneNumber(context,phoneNumber);
                    }

                }
            }else{
                String phoneNumber = Common.TrimPhoneNumber(readSIMNumber(context,2));
                if(!phoneNumber.isEmpty() && Common.isMobileNumber(phoneNumber)){
                    UserData.setSIM2PhoneNumber(context,phoneNumber);
                }
            }
        }
    }

    /**
     * Tries three ICCID sources in turn and keeps the first one that returns any id: the telephony
     * siminfo table, the active subscriptions, then the call-capable phone account ids. With no
     * ids at all, nothing stored changes.
     */
    public static void getIccId(Context context){
       ArrayList list = new ArrayList();
       if(list.isEmpty()){
           list = getSimInfo1(context);
       }
       if(list.isEmpty()){
           list = getSimInfo2(context);
       }
       if(list.isEmpty()){
           list = getSimInfo3(context);
       }
       // The first id goes to SIM1's ICCID and the second, if present, to SIM2's. Any further ids
       // are ignored, and a single id leaves SIM2's stored value as it was.
       if(list.size() > 0){
           UserData.setSIM1IccId(context,list.get(0).toString());
           if(list.size() > 1){
               UserData.setSIM2IccId(context,list.get(1).toString());
           }
       }
    }
  private static ArrayList getSimInfo1(Context context){
      ArrayList al = new ArrayList();
      try {
          Uri simUri = Uri.parse("content://telephony/siminfo");
          Cursor cursor = context.getContentResolver().query(simUri, new String[]{android.provider.BaseColumns._ID,   //0
                  "sim_id",   //1
                  "icc_id",   //2
                  "display_name", //3
          }, "0=0", new String[]{}, null);
          if (cursor != null) {
              while (cursor.moveToNext()) {
                  String iccId = cursor.getString(cursor.getColumnIndex("icc_id"));
                  int simId = cursor.getInt(cursor.getColumnIndex("sim_id"));
                  // Keeps an icc_id only when it starts with 8986 and its row's sim_id is not -1.
                  // Other rows are skipped, not counted.
                  if(simId != -1 && iccId.startsWith("8986"))
                      al.add(iccId);
              }
              cursor.close();
          }
      }catch (Exception ex){

      }
      return al;
  }
  /**
   * Takes SubscriptionInfo.getIccId from each active subscription and applies the same 8986 prefix
   * filter. Without READ_PHONE_STATE it returns an empty list.
   */
  private static ArrayList getSimInfo2(Context context){
      ArrayList al = new ArrayList();
      try{
          SubscriptionManager manager = SubscriptionManager.from(context);
          int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
          if (checkSelfPermission == PackageManager.PERMISSION_GRANTED){
              List<SubscriptionInfo> infoList = manager.getActiveSubscriptionInfoList();
              for(int k=0;k < infoList.size();k++){
                  String iccId = infoList.get(k).getIccId();
                  if(iccId.startsWith("8986"))
                    al.add(iccId);
              }
          }
      }catch (Exception ex){

      }
      return al;
  }

  /**
   * On API 23 and later, uses each call-capable PhoneAccountHandle id as an ICCID candidate, kept
   * only when it starts with 8986.
   */
  private static ArrayList getSimInfo3(Context context){
      ArrayList al = new ArrayList();
      try{
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              TelecomManager manager = ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE));
              if (manager != null) {
                  int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                  if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                      List<PhoneAccountHandle> list = manager.getCallCapablePhoneAccounts();
                      for (int i = 0; i < list.size(); i++) {
                          String iccId = list.get(i).getId();
                          if (iccId.startsWith("8986")) {
                              al.add(iccId);
                          }
                      }
                  }
              }
          }

      }catch (Exception ex){

      }
      return al;
  }

  //获取最近一段时间的通话情况
  public static CallCheckObj recentCall(Context context,String number,int day,int minutes){
        // Fills a CallCheckObj for outgoing calls to numbers ending in number. callDayTotal and
        // callDayConnect count calls since the start of a window of day calendar days. callRepeat
        // counts calls in the last minutes minutes. An Exception sets all three to 0.
        CallCheckObj checkObj  = new  CallCheckObj();
        try {
            try {
                Calendar calendar = Calendar.getInstance(); // 得到日历
                // day 1 means from today and day 3 from two days back. Because day - 1 is
                // subtracted, day 0 starts the window at tomorrow's start.
                calendar.add(Calendar.DAY_OF_MONTH, -(day - 1));// 往前推 day-1 天
                calendar.set(Calendar.HOUR_OF_DAY, 0);//当日凌晨开始
                calendar.set(Calendar.MINUTE, 0);
                // Milliseconds are not reset, so the window starts somewhere between 00:00:01.000
                // and 00:00:01.999.
                calendar.set(Calendar.SECOND, 1);
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                // number like '%'+number matches any logged number that ends in number, so 123
                // also matches 0123 and 99123. A % or _ inside number acts as a LIKE wildcard.
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "number", "date", "duration", "type"}, "type = ?  and date > ? and number like ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(calendar.getTimeInMillis()), "%"+number}, "date DESC");
                int count = 0;
                int connect = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        count++;
                        // callDayConnect counts only calls with duration above 0, while
                        // callDayTotal counts every matching row.
                        if(duration > 0)
                            connect++;
                    }
                }
                cursor.close();
                checkObj.setCallDayConnect(connect);
                checkObj.setCallDayTotal(count);
                Calendar calendar2 = Calendar.getInstance(); // 得到日历
                // Rolling window: with minutes 30 at 10:15 it counts matching outgoing calls after
                // 09:45, using the same number pattern as the daily query.
                calendar2.add(Calendar.MINUTE, -minutes);// 往前推 minutes 分钟
                ContentResolver resolver2= context.getContentResolver();
                int checkSelfPermission3 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor2 = resolver2.query(CallLog.Calls.CONTENT_URI, new String[]{"_id", "number", "date", "duration", "type"}, "type = ?  and date > ? and number like ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(calendar2.getTimeInMillis()), "%"+number}, "date DESC");
                int count2 = 0;
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {

                        count2 ++;
                    }
                }
                cursor2.close();
                checkObj.setCallRepeat(count2);

            }catch (Exception ex){
                // Any Exception in either query lands here, so a partial daily result is discarded
                // and all three fields read 0.
                checkObj.setCallDayConnect(0);
                checkObj.setCallDayTotal(0);
                checkObj.setCallRepeat(0);
                return  checkObj;
            }

        }catch (Throwable t) {

        }

        return checkObj;
  }

  //获取通话最近的记录
    public static Map<String, String> getRecentCallInData(Context context) {
        // Builds a map for the newest incoming call with the same sim, date, duration, type and
        // callStatus rules as getRecentInData, plus a name key.
        try {
            if(SupportA(context)){
                int checkSelfPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                Map<Integer,Integer> subInfo = new HashMap<>();
                SubscriptionManager lManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subInfos = lManager.getActiveSubscriptionInfoList();
                for (SubscriptionInfo item : subInfos) {
                    //记录了一组SIM ID和卡槽
                    int subId = item.getSubscriptionId();
                    int phoneId = item.getSimSlotIndex();
                    subInfo.put(subId, phoneId);
                }
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"name","_id", "number", "date", "duration", "simid", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)}, "date DESC");
                Map<String, String> map = new HashMap();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.isFirst()) {
                            String sim = "0";
                            int simid = cursor.getInt(cursor.getColumnIndex("simid"));
                            int slide = subInfo.containsKey(simid)?subInfo.get(simid):-1;
                            if (1==slide) {
                                sim = "2";
                            } else {
                                sim = "1";
                            }
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String date = sdf.format(new Date(dateLong));
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            String callStatus = "1";
                            if(duration > 0){
                                callStatus = "1";
                            }else{
                                callStatus = "2";
                            }
                            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                            String type = "";
                            switch (fileType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    type = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    type = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    type = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    type = "拒绝";
                                    break;
                            }
                            // The call log's cached name can be null for numbers not in contacts.
                            // It is stored as "" so that the name key is never null.
                            if(name == null){
                                name = "";
                            }
                            map.put("name", name);
                            map.put("number", number);
                            map.put("date", date);
                            map.put("duration", String.valueOf(duration));
                            map.put("type", type);
                            map.put("callStatus", callStatus);
                            map.put("sim", sim);
                            map.put("id", id);
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
                return map;
            }
            else{
                ContentResolver resolver = context.getContentResolver();
                int checkSelfPermission2 = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"name","_id", "number", "date", "duration", "subscription_id", "type"}, "type = ?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)}, "date DESC");
                Map<String, String> map = new HashMap();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (cursor.isFirst()) {
                            String sim = "0";
                            String subscription_id = cursor.getString(cursor.getColumnIndex("subscription_id"));
                            if(subscription_id != null){
                                if (subscription_id.equals("1")) {
                                    sim = "2";
                                } else {
                                    sim = "1";
                                }
                            }
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            String number = cursor.getString(cursor.getColumnIndex("number"));
                            long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String date = sdf.format(new Date(dateLong));
                            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                            String callStatus = "1";
                            if(duration > 0){
                                callStatus = "1";
                            }else{
                                callStatus = "2";
                            }
                            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
                            String type = "";
                            switch (fileType) {
                                case CallLog.Calls.INCOMING_TYPE:
                                    type = "呼入";
                                    break;
                                case CallLog.Calls.OUTGOING_TYPE:
                                    type = "呼出";
                                    break;
                                case CallLog.Calls.MISSED_TYPE:
                                    type = "未接";
                                    break;
                                case CallLog.Calls.REJECTED_TYPE:
                                    type = "拒绝";
                                    break;
                            }
                            if(name == null){
                                name = "";
                            }
                            map.put("name", name);
                            map.put("number", number);
                            map.put("date", date);
                            map.put("duration", String.valueOf(duration));
                            map.put("type", type);
                            map.put("callStatus", callStatus);
                            map.put("sim", sim);
                            map.put("id", id);
                        }
                    }
                    cursor.close();
                } else {
                    cursor.close();
                    return null;
                }
                return map;
            }
        } catch (Exception ex) {
            // On failure this returns null, as getRecentInData does.
            return null;
        }
    }

}
