/*
 * Keeps a local SQLite record of phone calls in the my_calls table and answers the lookups and
 * counts that the rest of the app needs about them. A call row is first inserted by addCall when
 * it starts, then filled in by updateCall when it ends; addOther inserts a finished row in one
 * step. Two separate upload flags travel with each row: has_upload and upload_time for the
 * recording file, and call_has_upload and call_upload_time for the call record itself. The "last
 * need" queries choose the next row to send, and setUpload or update mark it as sent. deleteOld
 * prunes rows that are both old and sent.
 */
package com.jalnevio.mvc.data.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.mvc.call.CallUtil;
import com.jalnevio.mvc.data.DatabaseHelper;
import com.jalnevio.mvc.data.obj.CallCheckObj;
import com.jalnevio.mvc.data.obj.MyCallsObj;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCallsService {

	private static final String TAG = "MyCallsService";
	/**
	 * Passed to UserData.getUserId, which scopes most queries to the current user, and to CallUtil
	 * for the SIM counts.
	 */
	private Context context;
	/**
	 * Each method opens its own connection from this helper and closes it in a finally block.
	 * Writes go through openDatabase and reads through readDatabase, so no connection is held
	 * between calls.
	 */
	private DatabaseHelper databaseHelper;
	
	public MyCallsService(Context context) {
		this.context = context;
		databaseHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Records the start of a call. call_begin is set to the current time, call_status to '6', both
	 * upload flags to 'N' and call_get to 0. The end-of-call columns stay unset until updateCall
	 * runs. Returns false if the insert throws, for example when the values clash with a table
	 * constraint.
	 */
	public Boolean addCall(MyCallsObj obj) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("insert into my_calls(call_id,phone_id,user_id,call_begin,call_status,has_upload,phone_number,call_get,call_has_upload," +
					"transfer_phone_number,is_proxy,call_way," +
					"s_task_id,s_call_id,call_type,c_name)" +				
					" values(?,?,?,?,'6','N',?,0,'N',?,?,?,?,?,?,?)",
			new Object[] { obj.getCallId(),obj.getPhoneId(),obj.getUserId(),Common.getSysNowTime(),obj.getPhoneNumber(),obj.getTransferPhoneNumber(),
					obj.getIsProxy(),obj.getCallWay(),obj.getSTaskId(),obj.getSCallId(),obj.getCallType(),obj.getCName()});
			return true;

		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Writes the end-of-call fields onto the row that addCall created, matched by call_id. execSQL
	 * gives no row count, so a call_id with no row still returns true. Every listed column is
	 * overwritten, so callers must pass the full object and not only the changed fields.
	 */
	public Boolean updateCall(MyCallsObj obj) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("update my_calls set call_end=?,call_len=?,call_status=?,call_sim=?,record_path=?,sys_call_id=?,record_size=?,call_get=?,call_has_upload=?,call_upload_time=?,transfer_phone_number = ? "
					+ " where call_id =?",
				      new Object[] {obj.getCallEnd(),obj.getCallLen(),obj.getCallStatus(),obj.getCallSim(),obj.getRecordPath(),obj.getSysCallId(),obj.getRecordSize(),obj.getCallGet(),obj.getCallHasUpload(),obj.getCallUploadTime(),obj.getTransferPhoneNumber(),obj.getCallId()});
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Inserts a call that is already complete, for example one found after it ended.
	 * call_has_upload is written as 'Y', with call_upload_time set to now, so the call-upload
	 * queries skip it. has_upload is 'N', so a recording path on the row still shows up in the
	 * recording queries.
	 */
	public Boolean addOther(MyCallsObj obj) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("insert into my_calls(call_id,phone_id,call_end,call_len,call_status,record_path,call_sim,has_upload,sys_call_id,record_size,phone_number,call_has_upload,call_upload_time,user_id,s_task_id,s_call_id,call_type)" +				
					" values(?,?,?,?,?,?,?,'N',?,?,?,'Y',?,?,?,?,?)",
			new Object[] { obj.getCallId(),obj.getPhoneId(),obj.getCallEnd(),obj.getCallLen(),obj.getCallStatus(),obj.getRecordPath(),obj.getCallSim(),obj.getSysCallId(),obj.getRecordSize(),obj.getPhoneNumber(),Common.getSysNowTime(),obj.getUserId(),obj.getSTaskId(),obj.getSCallId(),obj.getCallType()});
			return true;

		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Removes the row for callId. Failures are swallowed, so the caller cannot tell whether a row
	 * was deleted.
	 */
	public void delete(String callId) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("delete from my_calls where call_id=?", new String[] { callId });
		} catch (Exception ex) {

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Marks the recording upload state from obj's has_upload and upload_time. The call-record
	 * flags are left unchanged; setUpload handles those.
	 */
	public Boolean update(MyCallsObj obj) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("update my_calls set has_upload=?,upload_time=?  where call_id =?",
				      new Object[] {obj.getHasUpload(), obj.getUploadTime(),obj.getCallId()});
			return true;

		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Attaches a recording to calls of the given phone_id that have call_status '1' and an empty
	 * path. A NULL record_path does not match = '', so such rows are left alone. Every matching
	 * row gets the same path.
	 */
	public Boolean updateRecordPath(int phoneId, String recordPath) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("update my_calls set record_path=? where call_status = '1' and record_path = '' and phone_id =?",
				      new Object[] {recordPath, String.valueOf(phoneId)});
			
			return true;

		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Loads one call by call_id. Most nullable columns are given defaults: "N" for has_upload, ""
	 * for text and 0 for numbers. On a miss or an error, phoneId is set to 0, and callers can use
	 * that as a not-found marker.
	 */
	public MyCallsObj getObj(String callId) {
		MyCallsObj obj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			Cursor cursor = db.rawQuery(
					"select call_id, phone_id,record_path,has_upload ,upload_time,sys_call_id,phone_number,call_get,transfer_phone_number,is_proxy,call_way,call_has_upload,call_upload_time," +
					"s_task_id,s_call_id,call_type from my_calls where call_id = ?",
					new String[] { callId });
			
			// Only the first row is read, because call_id is used as the row key in every update
			// and delete here.
			if (cursor.moveToFirst()) {
				obj.setCallId(cursor.getString(0));
				obj.setPhoneId(cursor.getInt(1));
				obj.setRecordPath(cursor.getString(2));
				
				if(!cursor.isNull(3)){
					obj.setHasUpload(cursor.getString(3));
				}else{
					obj.setHasUpload("N");
				}
				if(!cursor.isNull(4)){
					obj.setUploadTime(cursor.getString(4));
				}else{
					obj.setUploadTime("");
				}
				if(!cursor.isNull(5)){
					obj.setSysCallId(cursor.getInt(5));
				}else{
					obj.setSysCallId(0);
				}
				if(!cursor.isNull(6)){
					obj.setPhoneNumber(cursor.getString(6));
				}else{
					obj.setPhoneNumber("");
				}
				if(!cursor.isNull(7)){
					obj.setCallGet(cursor.getInt(7));
				}else{
					obj.setCallGet(0);
				}
				if(!cursor.isNull(8)){
					obj.setTransferPhoneNumber(cursor.getString(8));
				}else{
					obj.setTransferPhoneNumber("");
				}
				if(!cursor.isNull(9)){
					obj.setIsProxy(cursor.getString(9));
				}else{
					obj.setIsProxy("");
				}
				if(!cursor.isNull(10)){
					obj.setCallWay(cursor.getInt(10));
				}else{
					obj.setCallWay(0);
				}
				
				if(!cursor.isNull(11)){
					obj.setCallHasUpload(cursor.getString(11));
				}else{
					obj.setCallHasUpload("");
				}
				if(!cursor.isNull(12)){
					obj.setCallUploadTime(cursor.getString(12));
				}else{
					obj.setCallUploadTime("");
				}
				
				if(!cursor.isNull(13)){
					obj.setSTaskId(cursor.getInt(13));
				}else{
					obj.setSTaskId(0);
				}
				if(!cursor.isNull(14)){
					obj.setSCallId(cursor.getInt(14));
				}else{
					obj.setSCallId(0);
				}
				if(!cursor.isNull(15)){
					obj.setCallType(cursor.getInt(15));
				}else{
					obj.setCallType(0);
				}
			} else {
				// Marks the miss; the other fields stay as the new object holds them.
				obj.setPhoneId(0);
			}
			cursor.close();
			return obj;
		} catch (Exception ex) {
			obj.setPhoneId(0);
			return obj;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Finds which call owns a recording file. Only call_id and has_upload are filled. When no row
	 * matches, the object comes back with nothing set.
	 */
	public MyCallsObj getObjByPath(String path){
		MyCallsObj obj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			Cursor cursor = db.rawQuery(
					"select call_id, has_upload  from my_calls where record_path = ?",
					new String[] { path });
			if (cursor.moveToFirst()) {
				obj.setCallId(cursor.getString(0));
				if(!cursor.isNull(1)){
					obj.setHasUpload(cursor.getString(1));
				}else{
					obj.setHasUpload("N");
				}
			}
			cursor.close();
			return obj;
		} catch (Exception ex) {
			return obj;
		} finally {
			if (db != null) {
				db.close();
			}
		}	
	}
	
	/**
	 * Fills list with one map per pending recording of the current user, newest call_end first.
	 * The map keys match the column names, and NULL columns become "" or 0. The list is cleared
	 * first, so a query error leaves it empty or holding only the rows read before the failure.
	 */
	public void queryAllSoundsObj(List<Map<String, Object>> list){
		list.clear();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			Cursor cursor = db.rawQuery(
					"select call_id, phone_id,record_path,s_call_id,phone_number,call_end,call_len,call_type from my_calls where record_path <> ''" +
					" and record_path is not null and has_upload='N' and user_id = ? order by call_end desc",
					
					new String[] { String.valueOf(UserData.getUserId(context)) });
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("call_id", cursor.getString(0));
				map.put("phone_id", cursor.getInt(1));
				if(!cursor.isNull(2)){
					map.put("record_path", cursor.getString(2));
				}else{
					map.put("record_path", "");
				}	
				if(!cursor.isNull(3)){
					map.put("s_call_id", cursor.getInt(3));
				}else{
					map.put("s_call_id", 0);
				}					
				if(!cursor.isNull(4)){
					map.put("phone_number", cursor.getString(4));
				}else{
					map.put("phone_number", "");
				}
				if(!cursor.isNull(5)){
					map.put("call_end", cursor.getString(5));
				}else{
					map.put("call_end", "");
				}
				if(!cursor.isNull(6)){
					map.put("call_len", cursor.getInt(6));
				}else{
					map.put("call_len", 0);
				}
				if(!cursor.isNull(7)){
					map.put("call_type", cursor.getInt(7));
				}else{
					map.put("call_type", 0);
				}
				list.add(map);		
			}
			cursor.close();
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}
			
		}
	}
	
	/**
	 * Collects the paths of the current user's recordings that are still waiting to upload. The
	 * SQL drops NULL and empty paths. The trim check also drops whitespace-only paths such as "
	 * ", which pass the SQL test <> ''.
	 */
	public void queryAllSounds(List<String> soundsList){
		soundsList.clear();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			Cursor cursor = db.rawQuery("select call_id,record_path from my_calls where record_path <> '' and record_path is not null and has_upload='N' and user_id = ? order by call_end desc", 
					new String[] { String.valueOf(UserData.getUserId(context)) });
			while (cursor.moveToNext()) {
				if(!cursor.getString(1).trim().isEmpty()){
					soundsList.add(cursor.getString(1));
				}			
			}
			cursor.close();
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}
			
		}
	}
	
	/**
	 * Works the same way as queryAllSounds but for recordings already marked has_upload='Y'.
	 */
	public void queryAllUploadedSounds(List<String> soundsList){
		soundsList.clear();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			Cursor cursor = db.rawQuery("select call_id,record_path from my_calls where record_path <> '' and record_path is not null and has_upload='Y' and user_id = ? order by call_end desc", 
					new String[] { String.valueOf(UserData.getUserId(context)) });
			while (cursor.moveToNext()) {
				if(!cursor.getString(1).trim().isEmpty()){
					soundsList.add(cursor.getString(1));
				}			
			}
			cursor.close();
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}
			
		}
	}
	
	/**
	 * Returns the path of the newest pending recording whose call ended at least one minute ago,
	 * or "" if there is none.
	 */
	public String getLastNeedUpload(){
		String resultStr = "";
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			// The one-minute margin keeps a call that just ended from being picked while its
			// recording may still be written. A call that ended 30 seconds ago fails call_end <=
			// now-1min and waits for a later pass.
			Calendar callEnd = Calendar.getInstance();
			callEnd.add(Calendar.MINUTE,-1);
			Cursor cursor = db.rawQuery("select call_id,record_path from my_calls where record_path <> '' and record_path is not null" +
					" and has_upload='N'  and call_end <=datetime(?) and user_id =?  order by call_end desc limit 0,1", 
					new String[] { Common.getDateSqlLongString(callEnd),String.valueOf(UserData.getUserId(context)) });

			if (cursor.moveToFirst()) {
				if(!cursor.getString(1).trim().isEmpty()){
					resultStr = cursor.getString(1);
				}			
			}
			cursor.close();
		} catch (Exception ex) {
			resultStr = "";
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return resultStr;
	}
	
	/**
	 * Returns the same row that getLastNeedUpload picks, as an object with call_id, phone_id,
	 * path, s_call_id and call_type. On no row or an error, callId is "" and phoneId and sCallId
	 * are 0.
	 */
	public MyCallsObj getLastNeedUploadSoundObj(){
		MyCallsObj resultObj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			Calendar callEnd = Calendar.getInstance();
			callEnd.add(Calendar.MINUTE,-1);
			Cursor cursor = db.rawQuery("select call_id, phone_id,record_path,s_call_id,call_type from my_calls where record_path <> ''" +
					" and record_path is not null and has_upload='N'  and call_end <=datetime(?) and user_id =?  order by call_end desc limit 0,1",
					
					new String[] { Common.getDateSqlLongString(callEnd),String.valueOf(UserData.getUserId(context)) });

			if (cursor.moveToFirst()) {
				// If the newest row's path is only whitespace, no setter runs, and the object is
				// returned as it was created.
				if(!cursor.getString(2).trim().isEmpty()){
					resultObj.setCallId(cursor.getString(0));
					resultObj.setPhoneId(cursor.getInt(1));
					resultObj.setRecordPath(cursor.getString(2));	
					
					if(!cursor.isNull(3)){
						resultObj.setSCallId(cursor.getInt(3));
					}else{
						resultObj.setSCallId(0);
					}
					if(!cursor.isNull(4)){
						resultObj.setCallType(cursor.getInt(4));
					}else{
						resultObj.setCallType(0);
					}
				}			
			} else {
				resultObj.setCallId("");
				resultObj.setPhoneId(0);
				resultObj.setSCallId(0);
			}
			cursor.close();
		} catch (Exception ex) {
			resultObj.setCallId("");
			resultObj.setPhoneId(0);
			resultObj.setSCallId(0);
		} finally {
			if (db != null) {
				db.close();
			}
			
		}
		
		return resultObj;
		
	}
	
	/**
	 * Lists the current user's calls to number that have call_status 1 or 2, newest first.
	 * phone_id is stored as a String here, unlike the Integer used in the other map builders.
	 * Callers reading phone_id should expect that.
	 */
	public void queryByPhone(List<Map<String, Object>> list,String number){
		list.clear();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			Cursor cursor = db.rawQuery(
					"select phone_id,phone_number,call_end,call_len,call_status,call_sim,c_name" +
					" from my_calls where phone_number =? and user_id = ? and (call_status = 1 or call_status = 2)  order by call_end desc",					
					new String[] { number,String.valueOf(UserData.getUserId(context)) });
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("phone_id", cursor.getString(0));
				map.put("phone_number", cursor.getString(1));
				if(!cursor.isNull(2)){
					map.put("call_end", cursor.getString(2));
				}else{
					map.put("call_end", "");
				}
				if(!cursor.isNull(3)){
					map.put("call_len", cursor.getInt(3));
				}else{
					map.put("call_len", 0);
				}
				if(!cursor.isNull(4)){
					map.put("call_status", cursor.getInt(4));
				}else{
					map.put("call_status", 0);
				}
				
				if(!cursor.isNull(5)){
					map.put("call_sim", cursor.getInt(5));
				}else{
					map.put("call_sim", 0);
				}
							
				if(!cursor.isNull(6)){
					map.put("c_name", cursor.getString(6));
				}else{
					map.put("c_name", "");
				}
				
				list.add(map);	
				
							
			}
			cursor.close();
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}			
		}
	}
	
	/**
	 * Fills map with today's SIM call totals under the today_sim_total keys. The local sys_call_id
	 * values for calls that ended between the date strings for now and for one day later are
	 * collected first. They are then passed with the same window to CallUtil.queryOnlySimCall. If
	 * anything throws, all three keys are set to -1, so callers can tell a failure from a real
	 * zero.
	 */
	public void queryCollectData(Map<String, Object> map, int simCount){
		map.clear();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);		
			
			int todaySimTotal = 0;	
			int todaySimTotal1 = 0;	
			int todaySimTotal2 = 0;	
			
			List<String> sysCallIdList = new ArrayList<String>();
			// Rows with no sys_call_id are excluded, so the list only holds ids that can be
			// matched against the system call log.
			Cursor cursor2 = db.rawQuery("select sys_call_id from my_calls where call_end >=datetime(?) and call_end <=datetime(?) and sys_call_id is not null", 					
					new String[] { Common.getDateSqlString(Calendar.getInstance()),Common.getDateSqlString(tomorrow) });
			while(cursor2.moveToNext()){		
				sysCallIdList.add(cursor2.getString(0));		
			}
			cursor2.close();
			todaySimTotal = CallUtil.queryOnlySimCall(sysCallIdList, this.context, Common.getDateSqlString(Calendar.getInstance()), Common.getDateSqlString(tomorrow));
			
			// with two SIMs count per slot, otherwise the first slot holds the whole total
			if(simCount == 2){
				// Slot indexes 0 and 1 select each SIM. With one SIM, total_2 stays 0.
				todaySimTotal1 = CallUtil.queryOnlySimCall(sysCallIdList, this.context, Common.getDateSqlString(Calendar.getInstance()), Common.getDateSqlString(tomorrow),0);
				todaySimTotal2 = CallUtil.queryOnlySimCall(sysCallIdList, this.context, Common.getDateSqlString(Calendar.getInstance()), Common.getDateSqlString(tomorrow),1);
			} else {
				todaySimTotal1 = todaySimTotal;
			}
			
			map.put("today_sim_total", todaySimTotal);
			map.put("today_sim_total_1", todaySimTotal1);
			map.put("today_sim_total_2", todaySimTotal2);
			
		} catch (Exception ex) {
			map.put("today_sim_total", -1);
			map.put("today_sim_total_1", -1);
			map.put("today_sim_total_2", -1);
		} finally {
			if (db != null) {
				db.close();
			}
			
		}
	}
	
	/**
	 * Reports whether any row already carries this system call id, so a call-log entry is not
	 * imported twice. If the query throws, the answer is true, so a failure skips the insert
	 * rather than risking a duplicate.
	 */
	public Boolean hasAdd(String sys_call_id){
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {	
			Cursor cursor = db.rawQuery("select * from my_calls where sys_call_id = ?", new String[] { sys_call_id });
			boolean hasAdd = cursor.getCount() == 0 ? false : true;
			cursor.close();
			return hasAdd;
		} catch (Exception ex) {
			return true;
		} finally {
			if (db != null) {
				db.close();
			}			
		}
	}
	
	/**
	 * Prunes old data in two steps on one Calendar. check_data rows dated up to one month ago are
	 * deleted first. The same Calendar is then moved two more months back, so my_calls rows are
	 * removed only if they ended three or more months ago. The order matters: swapping the steps
	 * would change both cutoffs.
	 */
	public void deleteOld(){
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {	
			Calendar oldBegin = Calendar.getInstance();
			oldBegin.add(Calendar.MONTH,-1);
			db.execSQL("delete from check_data where check_date <=datetime(?) ", new Object[] { Common.getDateSqlString(oldBegin) });
			oldBegin.add(Calendar.MONTH,-2);
			// Only rows that are fully sent are removed. That means the recording was uploaded, or
			// there was no recording and the call record was uploaded. Anything still pending
			// survives, whatever its age.
			db.execSQL("delete from my_calls where call_end <=datetime(?)  and (has_upload = 'Y' or (record_path = '' and call_has_upload = 'Y'))", new Object[] { Common.getDateSqlString(oldBegin) });
			// VACUUM rebuilds the file so space freed by the deletes is given back. All errors in
			// this method are ignored.
			db.execSQL("VACUUM");
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}			
		}
	}
	
	/**
	 * Picks the newest call record still to upload: call_has_upload 'N', call_status not '6',
	 * s_call_id above 0, for the current user. It must have ended at least two minutes ago. On no
	 * row or an error, callId is "". Callers test for that before sending.
	 */
	public MyCallsObj getLastNeedUploadCallObj(){
		MyCallsObj resultObj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			Calendar tomorrow = Calendar.getInstance();
			// Despite its name, this Calendar holds now minus two minutes. That gives the
			// end-of-call update time to land before the row is sent.
			tomorrow.add(Calendar.MINUTE, -2);

			Cursor cursor = db.rawQuery("select call_id, phone_id,phone_number,call_sim,transfer_phone_number,call_len,call_end,call_status,record_path,call_way,call_has_upload,call_upload_time,sys_call_id,s_task_id,s_call_id,call_type from my_calls where call_has_upload = 'N' and call_status <> '6' " +
					"and call_end <=datetime(?) and user_id =? and s_call_id > 0 order by call_end desc limit 0,1",
					new String[] { Common.getDateSqlLongString(tomorrow),String.valueOf(UserData.getUserId(context)) });
			if (cursor.moveToFirst()) {
				resultObj.setCallId(cursor.getString(0));
				resultObj.setPhoneId(cursor.getInt(1));
				resultObj.setPhoneNumber(cursor.getString(2));

				if(!cursor.isNull(3)){
					resultObj.setCallSim(cursor.getInt(3));
				}else{
					resultObj.setCallSim(0);
				}
				if(!cursor.isNull(4)){
					resultObj.setTransferPhoneNumber(cursor.getString(4));
				}else{
					resultObj.setTransferPhoneNumber("");
				}
				if(!cursor.isNull(5)){
					resultObj.setCallLen(cursor.getInt(5));
				}else{
					resultObj.setCallLen(0);
				}
				if(!cursor.isNull(6)){
					resultObj.setCallEnd(cursor.getString(6));
				}else{
					resultObj.setCallEnd("");
				}
				if(!cursor.isNull(7)){
					resultObj.setCallStatus(cursor.getInt(7));
				}else{
					// A NULL status is reported as 6, the same value addCall writes, so an
					// unfinished row is never mistaken for a finished one.
					resultObj.setCallStatus(6);
				}
				if(!cursor.isNull(8)){
					resultObj.setRecordPath(cursor.getString(8));
				}else{
					resultObj.setRecordPath("");
				}
				if(!cursor.isNull(9)){
					resultObj.setCallWay(cursor.getInt(9));
				}else{
					resultObj.setCallWay(0);
				}
				
				if(!cursor.isNull(10)){
					resultObj.setCallHasUpload(cursor.getString(10));
				}else{
					resultObj.setCallHasUpload("");
				}
				
				if(!cursor.isNull(11)){
					resultObj.setCallUploadTime(cursor.getString(11));
				}else{
					resultObj.setCallUploadTime("");
				}
				if(!cursor.isNull(12)){
					resultObj.setSysCallId(cursor.getInt(12));
				}else{
					resultObj.setSysCallId(0);
				}
				if(!cursor.isNull(13)){
					resultObj.setSTaskId(cursor.getInt(13));
				}else{
					resultObj.setSTaskId(0);
				}
				if(!cursor.isNull(14)){
					resultObj.setSCallId(cursor.getInt(14));
				}else{
					resultObj.setSCallId(0);
				}
				if(!cursor.isNull(15)){
					resultObj.setCallType(cursor.getInt(15));
				}else{
					resultObj.setCallType(0);
				}
				
				
			} else {
				resultObj.setCallId("");
			}
			cursor.close();
		} catch (Exception ex) {
			resultObj.setCallId("");
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return resultObj;
		
	}
	
	/**
	 * Uses the same query and mapping as getLastNeedUploadCallObj but for rows with s_call_id = 0.
	 * Rows with a NULL s_call_id match neither method.
	 */
	public MyCallsObj getLastNeedUploadCallObjOld(){
		MyCallsObj resultObj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.MINUTE, -2);

			Cursor cursor = db.rawQuery("select call_id, phone_id,phone_number,call_sim,transfer_phone_number,call_len,call_end,call_status,record_path,call_way,call_has_upload,call_upload_time,sys_call_id,s_task_id,s_call_id,call_type from my_calls where call_has_upload = 'N' and call_status <> '6' " +
					"and call_end <=datetime(?) and user_id =? and s_call_id = 0 order by call_end desc limit 0,1",
					new String[] { Common.getDateSqlLongString(tomorrow),String.valueOf(UserData.getUserId(context)) });
			if (cursor.moveToFirst()) {
				resultObj.setCallId(cursor.getString(0));
				resultObj.setPhoneId(cursor.getInt(1));
				resultObj.setPhoneNumber(cursor.getString(2));

				if(!cursor.isNull(3)){
					resultObj.setCallSim(cursor.getInt(3));
				}else{
					resultObj.setCallSim(0);
				}
				if(!cursor.isNull(4)){
					resultObj.setTransferPhoneNumber(cursor.getString(4));
				}else{
					resultObj.setTransferPhoneNumber("");
				}
				if(!cursor.isNull(5)){
					resultObj.setCallLen(cursor.getInt(5));
				}else{
					resultObj.setCallLen(0);
				}
				if(!cursor.isNull(6)){
					resultObj.setCallEnd(cursor.getString(6));
				}else{
					resultObj.setCallEnd("");
				}
				if(!cursor.isNull(7)){
					resultObj.setCallStatus(cursor.getInt(7));
				}else{
					resultObj.setCallStatus(6);
				}
				if(!cursor.isNull(8)){
					resultObj.setRecordPath(cursor.getString(8));
				}else{
					resultObj.setRecordPath("");
				}
				if(!cursor.isNull(9)){
					resultObj.setCallWay(cursor.getInt(9));
				}else{
					resultObj.setCallWay(0);
				}
				
				if(!cursor.isNull(10)){
					resultObj.setCallHasUpload(cursor.getString(10));
				}else{
					resultObj.setCallHasUpload("");
				}
				
				if(!cursor.isNull(11)){
					resultObj.setCallUploadTime(cursor.getString(11));
				}else{
					resultObj.setCallUploadTime("");
				}
				if(!cursor.isNull(12)){
					resultObj.setSysCallId(cursor.getInt(12));
				}else{
					resultObj.setSysCallId(0);
				}
				if(!cursor.isNull(13)){
					resultObj.setSTaskId(cursor.getInt(13));
				}else{
					resultObj.setSTaskId(0);
				}
				if(!cursor.isNull(14)){
					resultObj.setSCallId(cursor.getInt(14));
				}else{
					resultObj.setSCallId(0);
				}
				if(!cursor.isNull(15)){
					resultObj.setCallType(cursor.getInt(15));
				}else{
					resultObj.setCallType(0);
				}
				
				
			} else {
				resultObj.setCallId("");
			}
			cursor.close();
		} catch (Exception ex) {
			resultObj.setCallId("");
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return resultObj;
		
	}
	
	/**
	 * Picks the newest row that is still at status '6', the value addCall writes and updateCall
	 * replaces. call_get must be below 3 and call_begin at least two minutes old. These are calls
	 * that started but were never finished. callId is "" when none is found.
	 */
	public MyCallsObj getLastNeedRepairCallObj(){
		MyCallsObj resultObj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.MINUTE, -2);

			// call_get < 3 limits how many times a row is offered. Once something elsewhere raises
			// call_get to 3, the row stops appearing here and in the pending counts.
			Cursor cursor = db.rawQuery("select call_id, phone_id,phone_number,call_begin,call_has_upload,call_upload_time,call_status,call_get,s_task_id,s_call_id,call_type from my_calls where call_status = '6' and call_get <3 " +
					"and call_begin <=datetime(?)  and user_id =? order by call_begin desc limit 0,1",
					new String[] { Common.getDateSqlLongString(tomorrow),String.valueOf(UserData.getUserId(context)) });
			if (cursor.moveToFirst()) {
				resultObj.setCallId(cursor.getString(0));
				resultObj.setPhoneId(cursor.getInt(1));
				resultObj.setPhoneNumber(cursor.getString(2));
				if(!cursor.isNull(3)){
					resultObj.setCallBegin(cursor.getString(3));
				}else{
					resultObj.setCallBegin("");
				}
				if(!cursor.isNull(4)){
					resultObj.setCallHasUpload(cursor.getString(4));
				}else{
					resultObj.setCallHasUpload("");
				}
				if(!cursor.isNull(5)){
					resultObj.setCallUploadTime(cursor.getString(5));
				}else{
					resultObj.setCallUploadTime("");
				}
				if(!cursor.isNull(6)){
					resultObj.setCallStatus(cursor.getInt(6));
				}else{
					resultObj.setCallStatus(6);
				}
				if(!cursor.isNull(7)){
					resultObj.setCallGet(cursor.getInt(7));
				}else{
					resultObj.setCallGet(0);
				}
				
				if(!cursor.isNull(8)){
					resultObj.setSTaskId(cursor.getInt(8));
				}else{
					resultObj.setSTaskId(0);
				}
				if(!cursor.isNull(9)){
					resultObj.setSCallId(cursor.getInt(9));
				}else{
					resultObj.setSCallId(0);
				}
				if(!cursor.isNull(10)){
					resultObj.setCallType(cursor.getInt(10));
				}else{
					resultObj.setCallType(0);
				}
				
			} else {
				resultObj.setCallId("");
			}
			cursor.close();
		} catch (Exception ex) {
			resultObj.setCallId("");
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return resultObj;
		
	}
	
	
	/**
	 * Counts every call that began between the date strings for now and for one day later. There
	 * is no user_id filter, unlike getTodayNeed, so calls of all users stored on the device are
	 * included.
	 */
	public int getTodayCall(){
		int totalCount = 0;
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);		
			Cursor cursor = db.rawQuery("select count(call_id) from my_calls where call_begin >=datetime(?) and call_begin <=datetime(?) ", 					
					new String[] { Common.getDateSqlString(Calendar.getInstance()),Common.getDateSqlString(tomorrow) });
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				totalCount = cursor.getInt(0);
			} 
			cursor.close();
		} catch (Exception ex) {
			totalCount = 0;
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return totalCount;
	}
	
	/**
	 * Counts the current user's calls that began in today's window and still have call_has_upload
	 * 'N' with call_get below 3. It returns 0 on error, the same value as for an empty result.
	 */
	public int getTodayNeed(){
		int totalCount = 0;
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);		
			Cursor cursor = db.rawQuery("select count(call_id) from my_calls where call_begin >=datetime(?) and call_begin <=datetime(?) and call_has_upload = 'N'  and call_get < 3 and user_id = ?", 					
					new String[] { Common.getDateSqlString(Calendar.getInstance()),Common.getDateSqlString(tomorrow),String.valueOf(UserData.getUserId(context)) });
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				totalCount = cursor.getInt(0);
			} 
			cursor.close();
		} catch (Exception ex) {
			totalCount = 0;
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return totalCount;
	}
	
	/**
	 * Counts the same pending condition as getTodayNeed but across all dates.
	 */
	public int getTotalNeed(){
		int totalCount = 0;
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			Cursor cursor = db.rawQuery("select count(call_id) from my_calls where  call_has_upload = 'N' and call_get < 3 and user_id = ?", 					
					new String[] { String.valueOf(UserData.getUserId(context)) });
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				totalCount = cursor.getInt(0);
			} 
			cursor.close();
		} catch (Exception ex) {
			totalCount = 0;
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return totalCount;
	}
	
	/**
	 * Lists the current user's unsent call records with s_call_id above 0. A row qualifies if it
	 * began in today's window or if its call_get is still below 3, so today's calls stay listed
	 * after reaching the call_get limit. Newest call_begin comes first. call_has_upload <> 'Y'
	 * also drops NULL values, because SQL comparisons with NULL are not true.
	 */
	public void queryAllNeedUpload(List<Map<String, Object>> list){
		list.clear();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);		
			Cursor cursor = db.rawQuery("select call_id, phone_id,phone_number,call_begin,call_status,call_get,call_sim,call_len,record_path,call_way,transfer_phone_number,call_end,call_has_upload,s_task_id,s_call_id,call_type from my_calls where " +
					"call_has_upload <> 'Y' and user_id = ? and s_call_id > 0 and ((call_begin >=datetime(?) and call_begin <=datetime(?) )or call_get < 3) order by call_begin desc",
					new String[] { String.valueOf(UserData.getUserId(context)),Common.getDateSqlString(Calendar.getInstance()),
						Common.getDateSqlString(tomorrow)});
			Map<String, Object> map = new HashMap<String, Object>();
			while (cursor.moveToNext()) {
				// A fresh map per row is required; reusing one map would make every list entry the
				// same last row.
				map = new HashMap<String, Object>();
				map.put("call_id", cursor.getString(0));
				map.put("phone_id", cursor.getInt(1));
				map.put("phone_number", cursor.getString(2));	
				map.put("call_begin", cursor.getString(3));
				// call_status is stored as a String here, while other methods read it as an int.
				map.put("call_status", cursor.getString(4));
				map.put("call_get", cursor.getInt(5));
				if(!cursor.isNull(6)){
					map.put("call_sim", cursor.getInt(6));
				}else{
					// NULL call_sim and call_len become -1 here, not the 0 used elsewhere, so a
					// missing value can be told apart from SIM 0 or a zero-length call.
					map.put("call_sim", -1);
				}
				if(!cursor.isNull(7)){
					map.put("call_len", cursor.getInt(7));
				}else{
					map.put("call_len", -1);
				}
				if(!cursor.isNull(8)){
					map.put("record_path", cursor.getString(8));
				}else{
					map.put("record_path", "");
				}
				if(!cursor.isNull(9)){
					map.put("call_way", cursor.getInt(9));
				}else{
					map.put("call_way", 0);
				}
				if(!cursor.isNull(10)){
					map.put("transfer_phone_number", cursor.getString(10));
				}else{
					map.put("transfer_phone_number", "");
				}
				if(!cursor.isNull(11)){
					map.put("call_end", cursor.getString(11));
				}else{
					map.put("call_end", "");
				}
				map.put("call_has_upload", cursor.getString(12));
				if(!cursor.isNull(13)){
					map.put("s_task_id", cursor.getInt(13));
				}else{
					map.put("s_task_id", 0);
				}
				if(!cursor.isNull(14)){
					map.put("s_call_id", cursor.getInt(14));
				}else{
					map.put("s_call_id", 0);
				}
				if(!cursor.isNull(15)){
					map.put("call_type", cursor.getInt(15));
				}else{
					map.put("call_type", 0);
				}
				list.add(map);
										
			}
			cursor.close();
		} catch (Exception ex) {
		} finally {
			if (db != null) {
				db.close();
			}
			
		}
	}
	
	/**
	 * Marks the call-record upload state, for example 'Y' after a successful send.
	 * call_upload_time is set to now. The recording flags are left alone; update() handles those.
	 */
	public Boolean setUpload(String call_id,String has_upload) {
		SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.execSQL("update my_calls set call_has_upload=?,call_upload_time=?  where call_id =?",
				      new Object[] {has_upload, Common.getSysNowTime(),call_id});
			return true;

		} catch (Exception ex) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Returns call_id and call_status of the newest call, by call_begin, for phoneId. When no row
	 * exists, neither setter runs. On an error the object carries "" and -1.
	 */
	public MyCallsObj getCallStatus(int phoneId){
		MyCallsObj obj = new MyCallsObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			
			Cursor cursor = db.rawQuery(
					"select call_id,call_status from my_calls where phone_id = ? order by call_begin desc",
					new String[] { String.valueOf(phoneId) });
			if (cursor.moveToFirst()) {			
				obj.setCallId(cursor.getString(0));
				obj.setCallStatus(cursor.getInt(1));			
			}
			cursor.close();
			return obj;
		} catch (Exception ex) {
			obj.setCallId("");
			obj.setCallStatus(-1);
			return obj;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
	}
	
	/**
	 * Gathers the checks made before dialing number, all read from local history. sameName is
	 * another connected call in the same task whose name shares the prefix. callDayConnect counts
	 * connected calls to number in the last callDays days, and callDayTotal counts calls with
	 * status 1 or 2. callRepeat counts any call to number in the last callRepeatMinutes minutes.
	 * On any error every field is reset to empty or 0.
	 */
	public CallCheckObj recentCall(Context con,String number,String cName,int sTaskId, int callDays, int callRepeatMinutes){
		CallCheckObj resultObj = new CallCheckObj();
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {	
			String sameName = "";
			// a name like "prefix_123" is checked against other connected calls of the task with the same prefix
			if(cName.contains("_")){
				String namePar = cName.substring(0, cName.indexOf("_"));
				String numberPar = cName.substring(cName.indexOf("_")+1);
				// With cName "abc_12", namePar is "abc" and numberPar is "12". The LIKE pattern
				// "abc%" finds other names with that prefix, and the <> condition excludes
				// "abc_12" itself. Only the first match is kept.
				if(Common.isInt(numberPar)){
					Cursor cursor2 = db.rawQuery("select a.c_name,a.phone_number from my_calls a" +
							" where  a.call_status = 1  and a.c_name  like ? and a.c_name  <> ? and a.s_task_id  = "+ sTaskId,
							new String[] { namePar + "%", cName });
										
					if (cursor2.moveToFirst() && !cursor2.isNull(0)) {
						sameName = cursor2.getString(0);
					} 				
					else{
						sameName = "";
					}
					cursor2.close();
				}
			}
			resultObj.setSameName(sameName);
			
			Calendar cal = Calendar.getInstance();
			// callDays counts today as a day. callDays=1 moves back 0 days and callDays=3 moves
			// back 2 days, so the window starts at the date string for two days ago.
			cal.add(Calendar.DATE, -(callDays-1));
			Cursor cursor3 = db.rawQuery("select count(call_id) from my_calls  where  call_status = 1  and call_end  >= datetime('"+Common.getDateSqlString(cal)+"') and phone_number = ? ",
			new String[] { number });
			int callDayConnect = 0;
			if (cursor3.moveToFirst() && !cursor3.isNull(0)) {
				callDayConnect = cursor3.getInt(0);
			} 
			cursor3.close();
			
			Cursor cursor4 = db.rawQuery("select count(call_id) from my_calls  where  (call_status = 1 or call_status = 2) and call_end  >= datetime('"+Common.getDateSqlString(cal)+"') and phone_number = ? ",
			new String[] { number });
			int callDayTotal = 0;
			if (cursor4.moveToFirst() && !cursor4.isNull(0)) {
				callDayTotal = cursor4.getInt(0);
			} 
			cursor4.close();
			
			resultObj.setCallDayConnect(callDayConnect);
			resultObj.setCallDayTotal(callDayTotal);
			
			Calendar tomorrow = Calendar.getInstance();
			// The Calendar named tomorrow holds now minus callRepeatMinutes. With
			// callRepeatMinutes=10 at 14:30, any call to number that ended at or after 14:20
			// counts.
			tomorrow.add(Calendar.MINUTE, -callRepeatMinutes);
			Cursor cursor1 = db.rawQuery("select count(call_id) from my_calls  where call_end  >= datetime('"+Common.getDateSqlLongString(tomorrow)+"') and phone_number = ? ",
					new String[] { number });
			int callRepeat = 0;
			if (cursor1.moveToFirst() && !cursor1.isNull(0)) {
				callRepeat = cursor1.getInt(0);
			} 
			cursor1.close();
			
			resultObj.setCallRepeat(callRepeat);
			
			
		} catch (Exception ex) {
			resultObj.setSameName("");
			resultObj.setCallDayConnect(0);
			resultObj.setCallDayTotal(0);
			resultObj.setCallRepeat(0);
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return resultObj;
		
	}
	
	/**
	 * Reuses the phone_id of the newest call by userId to number that ended within the last 16
	 * days. It returns 0 when there is none or on error.
	 */
	public int getPhoneIdByNumber(String number,int userId){
		int phoneId = 0;
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, -16);		
			Cursor cursor = db.rawQuery("select call_id, phone_id from my_calls where  phone_number =? and user_id = ? and call_end >=datetime(?) order by call_end desc limit 0,1", 					
					new String[] { number,String.valueOf(userId),Common.getDateSqlString(tomorrow) });
			if (cursor.moveToFirst()) {
				phoneId = cursor.getInt(1);
			} 
			cursor.close();
		} catch (Exception ex) {
			phoneId = 0;
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		return phoneId;	
	}
	
	/**
	 * Counts the current user's recordings not yet uploaded from calls that began in today's
	 * window. It uses the same path and has_upload filter as queryAllSounds.
	 */
	public int getTodaySound(){
		int todaySound = 0;
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);		
			Cursor cursor = db.rawQuery("select count(call_id) from my_calls where call_begin >=datetime(?) and call_begin <=datetime(?) and user_id = ? and record_path <> '' and record_path is not null and has_upload='N'", 					
					new String[] { Common.getDateSqlString(Calendar.getInstance()),Common.getDateSqlString(tomorrow),String.valueOf(UserData.getUserId(context)) });
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				todaySound = cursor.getInt(0);
			} 
			cursor.close();
		} catch (Exception ex) {
			todaySound = 0;
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return todaySound;
	}
	
	/**
	 * Looks only at the newest call for the phone_id. If its path is blank, the result is "" even
	 * when an older call has a recording. A NULL path also ends in "".
	 */
	public String getRecordPathByPhoneId(int phoneId){
		String resultStr = "";
		SQLiteDatabase db = databaseHelper.readDatabase();
		try {

			Cursor cursor = db.rawQuery("select call_id,record_path from my_calls where  phone_id =?  order by call_end desc limit 0,1", 
					new String[] { String.valueOf(phoneId) });

			if (cursor.moveToFirst()) {
				// The NULL check must come first, because getString on a NULL column returns null
				// and trim would then throw.
				if(!cursor.isNull(1) && !cursor.getString(1).trim().isEmpty()){
					resultStr = cursor.getString(1);
				}			
			}
			cursor.close();
		} catch (Exception ex) {
			resultStr = "";
		} finally {
			if (db != null) {
				db.close();
			}			
		}
		
		return resultStr;
	}
	
}
