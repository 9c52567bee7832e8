/*
 * Opens the app database file directly at DATABASE_PATH plus DATABASE_NAME instead of through
 * SQLiteOpenHelper's own getters. Both open methods return null when that file is absent or
 * opening throws, so every caller must cope with a null handle. The onCreate and onUpgrade hooks
 * are empty, so this helper never builds or changes tables itself.
 */
package com.jalnevio.mvc.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

//SQL操作
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
						  int version) {
		super(context, name, factory, version);
	}

	/* 构造函数：初始化数据库参数 */
	public DatabaseHelper(Context ctx) {
		super(ctx, DatabaseConstant.DATABASE_NAME, null, DatabaseConstant.DATABASE_VERSION);
	}

	/**
	 * Opens read-write without creating the file; a missing file returns null early, and any
	 * exception is swallowed, leaving db null.
	 */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase db = null;
		try {
			String path = DatabaseConstant.DATABASE_PATH
					+ DatabaseConstant.DATABASE_NAME;
			File myDataPath = new File(path);
			if (!myDataPath.exists()) {
				return null;
			}
			db = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
		}

		return db;
	}

	// 打开数据库
	public SQLiteDatabase readDatabase() {
		SQLiteDatabase db = null;
		try {
			String path = DatabaseConstant.DATABASE_PATH
					+ DatabaseConstant.DATABASE_NAME;
			File myDataPath = new File(path);
			if (!myDataPath.exists()) {
				return null;
			}
			// The existence check above has already returned null for a missing file, so this only
			// opens an existing file, read-write like openDatabase.
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
		} catch (Exception e) {
		}

		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
