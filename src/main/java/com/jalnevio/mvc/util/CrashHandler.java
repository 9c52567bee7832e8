/*
 * Installs itself as the process-wide handler for uncaught exceptions and, before passing a crash
 * on, may write a report file and mail it. init must run first: it saves the previous default
 * handler, registers this singleton and keeps the application context that every later step reads.
 * A report is made only when the all-files storage permission is granted, more than a minute has
 * passed since the last report, and the message matches none of a list of known texts.
 * dumpExceptionToSDCard then writes the file and sets filePath, which uploadExceptionToServer
 * attaches to the mail. Control then passes to the saved handler, or the process is killed.
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.jalnevio.mvc.SplashActivity;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * APP 异常捕获类，当APP crash的时候会调用
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{

    private static final String TAG = "CrashHandler";

    public static final boolean DEBUG = true;

    // 系统默认的UncaughtException 处理类
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;

    /**
     * Read by every step of crash handling, so it has to be set before the first crash arrives.
     */
    private Context mContext;

    /**
     * Created eagerly when the class loads, and the private constructor keeps this the only
     * instance.
     */
    private static CrashHandler sInstance = new CrashHandler();    // 只允许有一个 CrashHandler

    // crash文件名称
    public static final String FILE_NAME = "crash";
    private static final String FILE_NAME_SUFFIX = ".trace";

    // 存储路径
    private static final String PATH = SplashActivity.APP_PATH + "/log/";

    /**
     * Path of the report just written by dumpExceptionToSDCard; the upload step reads it, so the
     * dump has to run first.
     */
    private String filePath;

    // 防止外部创建
    private CrashHandler() {
    }

    /**获取单例*/
    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * 初始化方法，放在Application中.
     */
    public void init(Context context) {
        // 获得系统默认的UNcaughtException处理类
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

        // 设置为默认的未捕获异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Keeping the application context rather than the one passed in avoids holding an Activity
        // for the life of the process.
        mContext = context.getApplicationContext();
    }

    /**
     * 程序有未捕获异常的时候，会跳到这个接口中来处理.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        // 存储卡权限存在的时候抓取崩溃日志
        if (XXPermissions.isGranted(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {

            // 精准上传，一分钟内只上传一次
            SharedPreferences preferences = mContext.getSharedPreferences("CRASH", Context.MODE_PRIVATE);

            // 0 means no report has been recorded yet. For example, a crash 45000 ms after the
            // last report is not over the 60000 ms window, so no report is made.
            long last = preferences.getLong("LastUpload", 0L);
            if (last == 0 || System.currentTimeMillis() - last > 1 * 60 * 1000) {

                // A null message counts as reportable; any other message is reported only if it
                // contains none of the listed fragments, and the window-token case is skipped only
                // when both of its fragments appear. Any exception from filtering, dumping or
                // mailing is swallowed, so the crash still reaches the handler below.
                try {
                    // 过滤无用异常提示
                    if (exception.getMessage() == null || !exception.getMessage().contains("NullPointerException in DoInvoke because of null receiver")
                            && !exception.getMessage().contains("com.jalnevio.mvc.adapter.CommonChoiceListViewAdapter.getView(CommonChoiceListViewAdapter.jav")
                            && !exception.getMessage().contains("reportSizeConfigurations: ActivityRecord not found for: Token")
                            && !exception.getMessage().contains("Inconsistency detected. Invalid view holder adapter positionViewHolder")
                            && !exception.getMessage().contains("Inconsistency detected. Invalid item position")
                            && !exception.getMessage().contains("androidx.recyclerview.widget.RecyclerView$Recycler.tryGetViewHolderForPositionByDeadline")
                            && !exception.getMessage().contains("Cannot call this method while RecyclerView is computing a layout or scrolling androidx.recyclerview.widget.RecyclerView")
                            && !exception.getMessage().contains("Failure delivering result ResultInfo")
                            && !exception.getMessage().contains("Could not read input channel file descriptors from parcel")
                            && !exception.getMessage().contains("Unable to start activity ComponentInfo{com.jalnevio.mvc/com.jalnevio.mvc.SimCallActivity}: java.lang.IndexOutOfBoundsException:")
                            && !exception.getMessage().contains("The content of the adapter has changed but ListView did not receive a notification.")
                            && !(exception.getMessage().contains("Unable to add window -- token") && exception.getMessage().contains("is not valid; is your activity running"))
                            && !exception.getMessage().contains("pointerIndex out of range")) {

                        // 存本地
                        dumpExceptionToSDCard(exception);

                        // 远程发送
                        uploadExceptionToServer();

                        // The timestamp is saved only after both steps return, so a filtered
                        // crash, or one whose dump or mail throws, does not start the one-minute
                        // window. commit writes synchronously, before the process ends.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("LastUpload", System.currentTimeMillis());
                        editor.commit();

                        // Holds the crashing thread for 3000 ms before the crash is handed on
                        // below.
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                }
            }
        }

        // 如果系统提供了默认的UncaughtException处理类,交给系统结束程序
        if (mDefaultCrashHandler != null) {
            // Passing the crash to the saved handler keeps the platform's normal crash handling,
            // including ending the process.
            mDefaultCrashHandler.uncaughtException(thread, exception);
        } else {
            // With no previous handler, the process is killed directly.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 导入异常信息到SD卡
     */
    private void dumpExceptionToSDCard(Throwable exception) throws IOException {

        //判断SD卡是否存在
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // With no mounted external storage, no file is written and filePath is not set here.
            return;
        }

        // 文件不存在先创建
        File file = new File(PATH);
        if (!file.exists()) {
            // Creates the log directory and any missing parent directories.
            file.mkdirs();
        }
        long current = System.currentTimeMillis() ;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        // The name is "crash" plus a timestamp in the pattern yyyy-MM-dd HH:mm:ss plus ".trace",
        // and FileWriter replaces any existing file with that name.
        filePath = PATH + FILE_NAME + time + FILE_NAME_SUFFIX ;

        // 创建文件
        file = new File(filePath);

        /** 导入文件信息*/
        try {
            // 写入内容
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            // The file holds the timestamp line, then the device block, a blank line and the stack
            // trace.
            printWriter.println(time);

            //再抓点手机信息，方便分析是否与硬件或版本相关
            dumpPhoneInfo(printWriter);
            printWriter.println();
            // printStackTrace also writes the chain of causes.
            exception.printStackTrace(printWriter);
            // Closing flushes the BufferedWriter, so the content reaches the file only here.
            printWriter.close();
        } catch (Exception e) {

        }
    }

    //collect device info
    private void dumpPhoneInfo(PrintWriter printWriter) throws PackageManager.NameNotFoundException  {
        PackageManager pm = mContext.getPackageManager();
        // NameNotFoundException from this call is caught in dumpExceptionToSDCard, which leaves
        // the report without the time line's followers.
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

        DeviceInfoModel.getInstance();
        printWriter.println("示例外呼");
        printWriter.print("MAC：");
        printWriter.println(DeviceInfoModel.getMacAddress(mContext));
        printWriter.print("手机号：");
        printWriter.println(UserData.getPhoneNumber(mContext));
        printWriter.print("App版本号: ");
        printWriter.print(pi.versionName);
        printWriter.print(" _  版本序号：");
        printWriter.println(pi.versionCode);
        printWriter.print("OS版本：");
        printWriter.print(Build.VERSION.RELEASE);
        printWriter.print(" _  SDK版本：");
        printWriter.println(Build.VERSION.SDK_INT);
        printWriter.print("手机厂商：");
        printWriter.println(Build.MANUFACTURER);
        printWriter.print("手机型号：");
        printWriter.println(Build.MODEL);
        printWriter.print("CPU ABI: ");
        // Arrays.toString prints the ABI list as a bracketed, comma-separated line.
        printWriter.println(Arrays.toString(Build.SUPPORTED_ABIS));
    }


    /** 导入异常信息到服务器*/
    private void uploadExceptionToServer() throws PackageManager.NameNotFoundException {
        // Skips the mail when no report path was set, for example because storage was not mounted.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        //获取版本信息
        PackageManager pm = mContext.getPackageManager();
        // NameNotFoundException from this call reaches the catch in uncaughtException, which also
        // skips saving the timestamp.
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

        String versionName = pi.versionName;
        int versionCode = pi.versionCode;
        String osVersion = Build.VERSION.RELEASE;//OS版本
        int sdkVersion = Build.VERSION.SDK_INT;//SDK版本
        String vendor = Build.MANUFACTURER;//手机制造商
        String model = Build.MODEL;

        //发送邮件上传
        MailManager.getInstance().sendMailWithFile("示例外呼日志-" + UserData.getPhoneNumber(mContext),
                "App版本号: " + versionName + "      版本序号：" + versionCode + " *****  " +
                        "OS版本：" + osVersion + "      SDK版本：" + sdkVersion + "  *****    " +
                        "手机厂商：" + vendor + "   *****   手机型号：" + model + "  *****   ", filePath);
    }

}
