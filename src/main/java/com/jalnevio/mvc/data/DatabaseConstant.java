/*
 * Fixes the database file name, schema version and folder, the folder placed under
 * SplashActivity.APP_PATH.
 */
package com.jalnevio.mvc.data;

import com.jalnevio.mvc.SplashActivity;

public class DatabaseConstant {
	// 数据库名称
	public static final String DATABASE_NAME = "data_file"; // 磁盘
	// 数据库版本
	public static final int DATABASE_VERSION = 11;
	// 数据库路径
	public static final String DATABASE_PATH = SplashActivity.APP_PATH
			+ "/DataBase/";
}
