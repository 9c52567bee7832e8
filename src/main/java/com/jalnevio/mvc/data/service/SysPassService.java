/*
 * Stores and reads key/value parameters in the sys_pass table, opening a database from
 * DatabaseHelper for each call and closing it in finally before returning. add writes with an
 * update followed, if needed, by an insert, and getValue reads one value; both turn every failure
 * into false or "" instead of throwing.
 */
package com.jalnevio.mvc.data.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.mvc.data.DatabaseHelper;

/**
 * 系统参数表 sys_pass(pass_id, pass_value) 的读写，例如数据库版本"version"、设备校验"MAC1"~"MAC4".
 */
public class SysPassService {

	private DatabaseHelper databaseHelper;

	public SysPassService(Context ctx) {
		databaseHelper = new DatabaseHelper(ctx);
	}

	// 保存参数：已有则更新，没有则插入
	// 成功返回ture 失败返回false
	public Boolean add(String passId, String passValue) {

		SQLiteDatabase db = databaseHelper.openDatabase();
		if (db == null) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("pass_value", passValue);
			// Updating first keeps a single row for an existing pass_id. Only when no row matched
			// (updated is 0) is pass_id added to the same values and a new row inserted.
			int updated = db.update("sys_pass", values, "pass_id = ?", new String[]{passId});
			if (updated == 0) {
				values.put("pass_id", passId);
				if (db.insert("sys_pass", null, values) == -1) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	// 读取参数，没有或读取失败时返回""
	public String getValue(String passId) {

		SQLiteDatabase db = databaseHelper.readDatabase();
		if (db == null) {
			return "";
		}
		String value = "";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select pass_value from sys_pass where pass_id = ?", new String[]{passId});
			// A missing row and a NULL column both leave value as "", the same result a stored
			// empty string gives.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			value = "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return value;
	}
}
