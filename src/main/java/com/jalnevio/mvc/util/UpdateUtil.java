/*
 * Decides from an update JSON whether to offer an app update: if the installed version code is
 * below its "versionCode", the shared AppUpdateUtils singleton is configured and given the same
 * JSON; otherwise a toast may say the app is current.
 */
package com.jalnevio.mvc.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.autoupdate.utils.AppUpdateUtils;

public class UpdateUtil {
    public static void getUpdate(Context context, String json, boolean showToast) {
        final JSONObject data = JSONObject.parseObject(json);
        // Equal codes count as current: installed 5 against JSON 5 takes this branch, and nothing
        // is shown unless showToast is true.
        if (Common.getVersionCode(context) >= data.getIntValue("versionCode")) {
            if (showToast) {
                Toasty.info(context, "当前已是最新版本！", 0, true).show();
            }
        } else {
            AppUpdateUtils.getInstance().getUpdateConfig().setUiThemeType(307);
            AppUpdateUtils.getInstance().getUpdateConfig().setNeedFileMD5Check(false);
            AppUpdateUtils.getInstance().getUpdateConfig().setDataSourceType(12);
            AppUpdateUtils.getInstance().getUpdateConfig().setAutoDownloadBackground(false);
            AppUpdateUtils.getInstance().getUpdateConfig().setShowNotification(true);
            AppUpdateUtils.getInstance().checkUpdate(json);
        }

    }
}
