/*
 * Records check results in check_data and looks up a phone number's status from the last two
 * hours, opening and closing a DatabaseHelper handle in each call. The lookup depends on add
 * stamping check_date with the current system time.
 */
package com.jalnevio.mvc.data.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.mvc.data.DatabaseHelper;
import com.jalnevio.mvc.data.obj.CheckDataObj;
import com.jalnevio.mvc.util.Common;

import java.util.Calendar;

public class CheckDataService {

	private static final String TAG = "CheckDataService";
	private DatabaseHelper databaseHelper;

	public CheckDataService(Context ctx) {
		databaseHelper = new DatabaseHelper(ctx);
	}

	// 添加
	// 成功返回ture 失败返回false
	public Boolean add(CheckDataObj checkdata) {

		SQLiteDatabase db = databaseHelper.openDatabase();

		try {			
			String query = "insert into check_data(check_id," +
					"check_date,check_status,check_phone) values(?,?,?,?)";
			// check_date is always the current system time, which is the value the two-hour window
			// in recentCallStatus compares against.
			db.execSQL(query, new Object[] {checkdata.getCheckId(),
					Common.getSysNowTime(),
					checkdata.getCheckStatus(),
					checkdata.getCheckPhone()});
			
		} catch (Exception e) {
			return false;
		}finally{
			if(db != null)
				db.close();
		}
		return true;
	}

	// 获取该号码两小时内记录的状态,没有则返回-1
	public int recentCallStatus(String phone_number) {

		SQLiteDatabase db = databaseHelper.readDatabase();

		int status = -1;
		Cursor cursor = null;
		try {
			Calendar cal_now = Calendar.getInstance();
			// At 15:30 the lower bound becomes 13:30, so only this number's rows stamped at or
			// after 13:30 are counted.
			cal_now.add(Calendar.HOUR, -2);//2小时之前
			String start_time = Common.getDateSqlLongString(cal_now);

			String query = "select  check_status from check_data   where check_date  >= datetime('" + start_time + "') and check_phone = ? ";
			cursor = db.rawQuery(query, new String[]{phone_number});

			// With no ORDER BY, the first row the cursor yields decides the status; no row or a
			// NULL status gives -1.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				status = cursor.getInt(0);
			} else {
				status = -1;
			}
			cursor.close();
		} catch (Exception e) {
			// A null handle or a query error also yields -1, since the exception is caught here.
			return -1;
		} catch (Throwable e) {
			return status;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return status;
	}

}
