/*
 * Opens a chosen app's share screen with text or a file through an explicit ACTION_SEND intent,
 * after checking that the app's package is installed. Every file method goes through shareFile,
 * which checks that the file exists and attaches a file Uri. Every intent ends in sendTo, which
 * targets the named share activity and falls back to any ACTION_SEND handler in the same package.
 * Problems show a warning toast instead of throwing. Text meant for WeChat is handed to
 * WxShareUtils instead.
 */
package com.jalnevio.mvc.wechat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.jalnevio.mvc.util.Toasty;

import java.io.File;
import java.util.Locale;

/**
 * 分享文字和文件给微信/QQ好友。文字发微信走微信开放SDK（WxShareUtils），
 * 文件和发QQ的文字用系统的Intent.ACTION_SEND，直接打开微信/QQ的分享界面.
 */
public class ShareUtils {
    /**
     * Fixed activity names of each app's share screen; sendTo targets them directly.
     */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_SHARE_UI = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_SHARE_UI = "com.tencent.mobileqq.activity.JumpActivity";

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    public static boolean isInstallApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 发文字给微信好友 */
    public static void shareWechatContent(Context context, String content) {
        WxShareUtils.shareText(context, content);
    }

    /** 发文字给QQ好友 */
    public static void shareQQContent(Context context, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        sendTo(context, intent, QQ_PACKAGE, QQ_SHARE_UI, "QQ");
    }

    /** 发录音文件给微信好友 */
    public static void shareAudioWechat(Context context, File file) {
        shareFile(context, file, "audio/*", WECHAT_PACKAGE, WECHAT_SHARE_UI, "微信");
    }

    /** 发录音文件给QQ好友 */
    public static void shareAudioQQ(Context context, File file) {
        shareFile(context, file, "audio/*", QQ_PACKAGE, QQ_SHARE_UI, "QQ");
    }

    /** 发文件（表格、文本等）给微信好友 */
    public static void shareFileWechat(Context context, File file) {
        shareFile(context, file, getMimeType(file), WECHAT_PACKAGE, WECHAT_SHARE_UI, "微信");
    }

    /** 发文件（表格、文本等）给QQ好友 */
    public static void shareFileQQ(Context context, File file) {
        shareFile(context, file, getMimeType(file), QQ_PACKAGE, QQ_SHARE_UI, "QQ");
    }

    private static void shareFile(Context context, File file, String mimeType, String packageName, String className, String appName) {
        if (file == null || !file.exists()) {
            Toasty.warning(context, "要分享的文件不存在！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 应用没有FileProvider，这里以file:// Uri发出；发出期间暂时关掉StrictMode对file Uri的检查
        StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            sendTo(context, intent, packageName, className, appName);
        } finally {
            // Restored in finally so the relaxed policy never outlives this call, even when the
            // start throws.
            StrictMode.setVmPolicy(oldPolicy);
        }
    }

    private static void sendTo(Context context, Intent intent, String packageName, String className, String appName) {
        if (!isInstallApp(context, packageName)) {
            Toasty.warning(context, "您还没有安装" + appName + "！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        intent.setComponent(new ComponentName(packageName, className));
        // Starting an activity from a context that is not an Activity needs a new task, or Android
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // 分享界面找不到时改交给该应用处理ACTION_SEND的任一界面
            intent.setComponent(null);
            // Restricting the intent to the package keeps the fallback inside that one app.
            intent.setPackage(packageName);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toasty.warning(context, "无法打开" + appName + "分享！", Toast.LENGTH_SHORT, true).show();
            }
        }
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        // lastIndexOf takes only the final extension, e.g. "data.tar.gz" looks up "gz";
        // lower-casing lets "REPORT.XLS" match "xls".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }
}
