/*
 * Turns a JSON update description into a launch of UpdateDialogActivity. The string is parsed with
 * fastjson, four fields are copied into intent extras, and the activity is started from the
 * process's Application, which is found by reflection. A lazily created singleton also holds an
 * UpdateConfig with chained setters; checkUpdate builds the dialog from the JSON alone.
 */
package com.jalnevio.autoupdate.utils;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.autoupdate.ui.UpdateDialogActivity;

/**
 * 版本更新：checkUpdate(json)弹出更新窗口（UpdateDialogActivity），"立即更新"用浏览器（ACTION_VIEW）打开下载地址.
 * json的字段：versionCode（int）、versionName、modifyContent（更新内容）、downloadUrl（安装包地址）、
 * isForceUpdate（2为强制更新：不能关闭窗口，没有"以后再说"）.
 * 下载交给浏览器，所以更新配置里的下载相关项（后台下载、通知、MD5校验）只保存.
 */
public class AppUpdateUtils {
    /**
     * Created on the first getInstance call; the method is synchronized so that concurrent first
     * calls receive the same object.
     */
    private static AppUpdateUtils instance;
    private final UpdateConfig updateConfig = new UpdateConfig();

    private AppUpdateUtils() {
    }

    public static synchronized AppUpdateUtils getInstance() {
        if (instance == null) {
            instance = new AppUpdateUtils();
        }
        return instance;
    }

    /**
     * Returns the single shared config, so settings made by one caller are seen by every other
     * caller of getInstance.
     */
    public UpdateConfig getUpdateConfig() {
        return updateConfig;
    }

    /**
     * 按json里的版本信息弹出更新窗口；json无法解析或取不到应用时不弹.
     */
    public void checkUpdate(String json) {
        JSONObject data;
        try {
            // A malformed string is swallowed and no dialog appears; a null result is handled by
            // the check below.
            data = JSONObject.parseObject(json);
        } catch (Exception e) {
            return;
        }
        Context context = getApplicationContext();
        if (data == null || context == null) {
            return;
        }
        Intent intent = new Intent(context, UpdateDialogActivity.class);
        intent.putExtra(UpdateDialogActivity.EXTRA_VERSION_NAME, data.getString("versionName"));
        intent.putExtra(UpdateDialogActivity.EXTRA_CONTENT, data.getString("modifyContent"));
        intent.putExtra(UpdateDialogActivity.EXTRA_DOWNLOAD_URL, data.getString("downloadUrl"));
        // Only the value 2 means a forced update; getIntValue reads a missing field as 0, so
        // {"isForceUpdate":1} and an absent field both give a dialog that can be closed.
        intent.putExtra(UpdateDialogActivity.EXTRA_FORCE, data.getIntValue("isForceUpdate") == 2);
        // Needed because the context is the Application and not an Activity, and starting an
        // activity from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 调用方没有传Context，这里取当前进程的Application.
     */
    private static Context getApplicationContext() {
        try {
            // Calls the hidden framework method ActivityThread.currentApplication through
            // reflection; any exception gives null, and checkUpdate then does nothing.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 更新配置
     */
    public static class UpdateConfig {
        private int uiThemeType;
        private boolean needFileMD5Check;
        private int dataSourceType;
        private boolean autoDownloadBackground;
        private boolean showNotification;

        /**
         * Each setter stores its value and returns the same instance, so calls can be chained,
         * e.g. getUpdateConfig().setUiThemeType(1).setShowNotification(true).
         */
        public UpdateConfig setUiThemeType(int uiThemeType) {
            this.uiThemeType = uiThemeType;
            return this;
        }

        public UpdateConfig setNeedFileMD5Check(boolean needFileMD5Check) {
            this.needFileMD5Check = needFileMD5Check;
            return this;
        }

        public UpdateConfig setDataSourceType(int dataSourceType) {
            this.dataSourceType = dataSourceType;
            return this;
        }

        public UpdateConfig setAutoDownloadBackground(boolean autoDownloadBackground) {
            this.autoDownloadBackground = autoDownloadBackground;
            return this;
        }

        public UpdateConfig setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }
    }
}
