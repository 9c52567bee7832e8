/*
 * Stores the application context in a static field when the process starts, so that code without
 * an Activity can use it once onCreate has run.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * 应用入口：保存全局Context，供悬浮窗服务等没有Activity的地方使用
 */
public class BaseApp extends Application {
    @SuppressLint("StaticFieldLeak")
    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }
}
