/*
 * Finds call-recording settings and audio files on the device by branching on the lower-cased
 * Build.BRAND. goToRecordConfig opens a settings screen, checkRecordOpen reads a setting value,
 * and the two storage getters build a recording directory from the path constants. searchFiles and
 * searchFilesByAll walk directory trees and collect audio files by extension, and getLastFile
 * picks the newest of them. getLastCallRecordFile adds a phone-number check and a time-window
 * check to choose the recording for one call. All shared state is static constants, so calls can
 * come in any order.
 */
package com.jalnevio.mvc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.jalnevio.filepicker.utils.StorageUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundFile {
    private static final String TAG = "SoundFile";

    /**
     * Suffixes appended to the external storage root by getSoundRecordStorage. Some brands share
     * the same value.
     */
    public static final String SOUND_RECORD_HUAWEI = "/Sounds/CallRecord";
    public static final String SOUND_RECORD_HONOR = "/Sounds/CallRecord";
    public static final String SOUND_RECORD_SAMSUNG = "/Call";
    public static final String SOUND_RECORD_MI = "/MIUI/sound_recorder/call_rec";
    public static final String SOUND_RECORD_VIVO = "/Record/Call";
    public static final String SOUND_RECORD_OPPO = "/Music/Recordings/Call Recordings";
    public static final String SOUND_RECORD_REALME = "/Music/Recordings/Call Recordings";
    public static final String SOUND_RECORD_ONEPLUS = "/Record/PhoneRecord";
    public static final String SOUND_RECORD_MEIZU = "/Android/data/com.android.soundrecorder/files/call";

    /**
     * Upper-case fragments that searchFiles matches by substring against upper-cased directory
     * names. For example, "Sound_Recorder" upper-cases to "SOUND_RECORDER", which contains
     * "SOUND", so that folder is walked.
     */
    public static final String[] SOUND_FOLDER = new String[]{"CALLRECORD", "CALL_REC", "CALL", "RECORDINGS", "RECORDER", "SOUNDS", "SOUND_RECORDER", "RECORD", "MIUI", "录音", "通话录音", "VOICE", "CALL RECORDINGS", "AMIGO", "MUSIC", "MY RECORDS", "CALL RECORDS", "CALLRECORDS", "PHONERECORD", "SOUNDRECORD"};
    /**
     * Lower-case extensions tested with endsWith against lower-cased names, so "A.M4A" matches
     * ".m4a".
     */
    public static final String[] SOUND_RULE = new String[]{".m4a", ".mp3", ".amr", ".aac", ".3gp", ".3gpp", ".wav", ".raw", ".ogg", ".awb"};

    /**
     * Starts an explicit settings component chosen by brand. FLAG_ACTIVITY_NEW_TASK is set because
     * context need not be an Activity. An unmatched brand gets an info toast and the generic
     * CallFeaturesSetting component.
     */
    public static void goToRecordConfig(final Context context) {
        try {
            String manufacturer = Build.BRAND.toLowerCase();
            if (manufacturer.equals("huawei") || manufacturer.equals("honor")) {
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.MSimCallFeaturesSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (manufacturer.equals("xiaomi") || manufacturer.equals("redmi")) {
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.settings.CallRecordSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (manufacturer.equals("oppo")) {
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.OppoCallFeaturesSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (manufacturer.equals("realme")) {
                // This branch and the next start the same component as the branch above.
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.OppoCallFeaturesSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (manufacturer.equals("oneplus")) {
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.OppoCallFeaturesSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (manufacturer.equals("vivo")) {
                ComponentName cn = new ComponentName("com.android.incallui", "com.android.incallui.record.CallRecordSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Toasty.info(context, "未能识别当前机型，您也可以在手机设置中开启录音！", Toast.LENGTH_LONG, true).show();
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.CallFeaturesSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Reached when any branch above throws, for example when its component does not exist
            // on the device. It retries the generic component, and a warning toast is the last
            // fallback.
            try {
                Toasty.info(context, "未能识别当前机型，您也可以在手机设置中开启录音！", Toast.LENGTH_LONG, true).show();
                ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.CallFeaturesSetting");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ee) {
                Toasty.warning(context, "未能识别当前机型，请在手机设置中开启录音！", Toast.LENGTH_LONG, true).show();
            }
        }
    }

    /**
     * Returns the raw integer stored under a brand-specific key in the Secure, System or Global
     * settings table. It returns -1 when no branch matches or when the key is absent, because
     * SettingNotFoundException is swallowed and result keeps its initial value.
     */
    public static int checkRecordOpen(Context context) {
        int result = -1;
        String manufacturer = Build.BRAND.toLowerCase();
        if (manufacturer.equals("huawei")) {
            try {
                result = Settings.Secure.getInt(context.getContentResolver(), "enable_record_auto_key");
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else if (manufacturer.equals("xiaomi") || manufacturer.equals("redmi")) {
            try {
                result = Settings.System.getInt(context.getContentResolver(), "button_auto_record_call");
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else if (manufacturer.equals("oppo")) {
            try {
                result = Settings.Global.getInt(context.getContentResolver(), "oppo_all_call_audio_record");
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else if (manufacturer.equals("vivo")) {
            try {
                result = Settings.Global.getInt(context.getContentResolver(), "call_record_state_global");
                // For this brand a stored 2 is reported as 0, so callers get 0 for both values.
                if (result == 2) result = 0;
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else if (manufacturer.equals("realme")) {
            try {
                result = Settings.Global.getInt(context.getContentResolver(), "oppo_all_call_audio_record");
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else if (manufacturer.equals("oneplus")) {
            try {
                result = Settings.Global.getInt(context.getContentResolver(), "oppo_all_call_audio_record");
            } catch (Settings.SettingNotFoundException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns the external storage root plus the brand's suffix, or the bare root for an unmatched
     * brand. For example, a brand mapped to SOUND_RECORD_VIVO yields root + "/Record/Call".
     */
    public static String getSoundRecordStorage() {
        String recordPath = Environment.getExternalStorageDirectory().toString();
        String manufacturer = Build.BRAND.toLowerCase();
        switch (manufacturer) {
            case "huawei":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_HUAWEI;
                break;
            case "honor":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_HONOR;
                break;
            case "samsung":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_SAMSUNG;
                break;
            case "xiaomi":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_MI;
                break;
            case "redmi":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_MI;
                break;
            case "vivo":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_VIVO;
                break;
            case "oppo":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_OPPO;
                break;
            case "realme":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_REALME;
                break;
            case "oneplus":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_ONEPLUS;
                break;
            case "meizu":
                recordPath = Environment.getExternalStorageDirectory() + SOUND_RECORD_MEIZU;
                break;
        }
        // If the path exists as a regular file, it is deleted and a directory is made in its
        // place. Failures are ignored, and the path is returned either way.
        try {
            File rootFile = new File(recordPath);
            if (rootFile.isFile()) {
                rootFile.delete();
                rootFile.mkdirs();
            }
        } catch (Exception ignored) {
        }
        return recordPath;
    }

    /**
     * Uses the same brand mapping but returns only the suffix, without the storage root. An
     * unmatched brand falls back to the full absolute root, so the result is relative or absolute
     * depending on the brand.
     */
    public static String getSoundRecordStorageMin() {
        String recordPath = Environment.getExternalStorageDirectory().toString();
        String manufacturer = Build.BRAND.toLowerCase();
        switch (manufacturer) {
            case "huawei":
            case "honor":
                recordPath = SOUND_RECORD_HUAWEI;
                break;
            case "xiaomi":
            case "redmi":
                recordPath = SOUND_RECORD_MI;
                break;
            case "vivo":
                recordPath = SOUND_RECORD_VIVO;
                break;
            case "oppo":
            case "realme":
                recordPath = SOUND_RECORD_OPPO;
                break;
            case "oneplus":
                recordPath = SOUND_RECORD_ONEPLUS;
                break;
            case "meizu":
                recordPath = SOUND_RECORD_MEIZU;
                break;
        }
        return recordPath;
    }

    /**
     * 在录音相关的文件夹中递归查找音频文件
     */
    public static List<File> searchFiles(File folder) {
        // A folder argument that is actually a file is returned as a one-element list.
        List<File> result = new ArrayList<File>();
        if (folder.isFile()) {
            result.add(folder);
        }
        // The filter keeps directories whose names contain a SOUND_FOLDER fragment, plus any entry
        // with a SOUND_RULE extension. listFiles returns null for a non-directory or on an I/O
        // error, hence the null check below.
        File[] subFolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory() && checkFileName(file.getName())) {
                    return true;
                }
                if (checkFileNameEnd(file.getName())) {
                    return true;
                }
                return false;
            }
        });

        if (subFolders != null) {
            for (File file : subFolders) {
                if (file.isFile()) {
                    result.add(file);
                } else {
                    // Recursion depth follows the folder nesting. Only the directories accepted by
                    // the filter are descended into.
                    result.addAll(searchFiles(file));
                }
            }
        }
        return result;
    }

    /**
     * Case-insensitive substring test of a directory name against every SOUND_FOLDER fragment.
     */
    private static boolean checkFileName(String name) {
        for (String sound : SOUND_FOLDER) {
            if (name.toUpperCase().contains(sound)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkFileNameEnd(String name) {
        for (String sound : SOUND_RULE) {
            if (name.toLowerCase().endsWith(sound)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the file with the greatest lastModified; on a tie the earlier file in the list is
     * kept. It returns null for an empty list, or when every lastModified is 0, since the
     * comparison is strictly greater than 0.
     */
    public static File getLastFile(List<File> files) {
        File lastFile = null;
        long finalCreateTime = 0;
        for (File f : files) {
            if (f.lastModified() > finalCreateTime) {
                finalCreateTime = f.lastModified();
                lastFile = f;
            }
        }
        return lastFile;
    }

    /**
     * Collects audio files from the SD card root (when StorageUtil.getSDCard is non-empty) and the
     * external storage root, then returns the newest path. It returns "" when nothing is found or
     * any exception is thrown.
     */
    public static String getLastAudioFile() {
        String result = "";
        try {
            long time = System.currentTimeMillis();
            List<File> files = new ArrayList<>();

            String directory = StorageUtil.getSDCard();
            if (!directory.isEmpty()) {
                files.addAll(searchFiles(new File(directory)));
            }

            directory = Environment.getExternalStorageDirectory().toString();
            files.addAll(searchFiles(new File(directory)));

            if (files.size() > 0) {
                File f = getLastFile(files);
                result = f.getPath();
                time = System.currentTimeMillis() - time;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * 取出最新的音频文件路径
     */
    public static String getLastAudioFileByAll() {
        // Same as getLastAudioFile, but it walks every directory instead of only recording-named
        // ones. It has no try block, so an exception thrown during the walk reaches the caller.
        long time = System.currentTimeMillis();
        List<File> files = new ArrayList<>();
        String directory = StorageUtil.getSDCard();
        if (!directory.isEmpty()) {
            files.addAll(searchFilesByAll(new File(directory)));
        }
        directory = Environment.getExternalStorageDirectory().toString();
        files.addAll(searchFilesByAll(new File(directory)));
        String result = "";
        if (files.size() > 0) {
            File f = getLastFile(files);
            result = f.getPath();
            time = System.currentTimeMillis() - time;
        }
        return result;
    }

    /**
     * Accepts every directory, so the entire tree under folder is traversed, keeping only files
     * with SOUND_RULE extensions.
     */
    public static List<File> searchFilesByAll(File folder) {
        List<File> result = new ArrayList<File>();
        if (folder.isFile()) {
            result.add(folder);
        }

        File[] subFolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                if (checkFileNameEnd(file.getName())) {
                    return true;
                }
                return false;
            }
        });

        if (subFolders != null) {
            for (File file : subFolders) {
                if (file.isFile()) {
                    result.add(file);
                } else {
                    result.addAll(searchFilesByAll(file));
                }
            }
        }
        return result;
    }

    /**
     * True when the file was modified no earlier than one second before the recordTime start and
     * within 30 minutes (1,800,000 ms) of curTime in either direction. For example, start
     * 10:00:00, modified 10:05 and curTime 10:20 give a 15-minute gap, so the result is true.
     */
    public static boolean checkFileTime(File file, long curTime, String recordTime) {
        boolean isTime = false;
        long startTime = Common.getTimeMillisFromString(recordTime);
        if ((file.lastModified() > (startTime - 1000 * 1)) && Math.abs(curTime - file.lastModified()) < (1000 * 60 * 30)) {
            isTime = true;
        }
        return isTime;
    }

    /**
     * True when lastModified is within 30,000 ms of curTime, before or after.
     */
    public static boolean checkFileTime(File file, long curTime) {
        boolean isTime = false;
        if (Math.abs(curTime - file.lastModified()) < (1000 * 30)) {
            isTime = true;
        }
        return isTime;
    }

    /**
     * Scans only the top level of directory, with no recursion. end "*" accepts any SOUND_RULE
     * extension; otherwise end is compared against the lower-cased name, so it must itself be
     * lower-case. The newest file is checked first, then the second newest. A name that holds a
     * valid mobile number not containing phone rejects that file, while a name with no number
     * passes. The survivor must then pass checkFileTime. Any failure gives "".
     */
    public static String getLastCallRecordFile(final String directory, final String end, String recordTime, String phone) {
        String value = "";
        try {
            File root = new File(directory);
            List<File> files = new ArrayList<>();
            File[] subFolders = root.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (end.equals("*")) {
                        for (String sound : SOUND_RULE) {
                            if (file.getName().toLowerCase().endsWith(sound)) {
                                return true;
                            }
                        }
                    } else if (file.getName().toLowerCase().endsWith(end)) {
                        return true;
                    }
                    return false;
                }
            });
            if (subFolders != null) {
                for (File file : subFolders) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
            if (files.size() > 0) {
                File f = getLastFile(files);
                String name = f.getName();
                // Whitespace is removed so a number written as "123 4567 8901" becomes one run of
                // digits for getMobilePhones.
                name = name.replaceAll("\\s", "");
                String phone2 = SoundFile.getMobilePhones(name);
                if (Common.isMobileNumber(phone2) && !phone2.contains(phone)) {
                    files.remove(f);
                    f = getLastFile(files);
                    name = f.getName();
                    name = name.replaceAll("\\s", "");
                    phone2 = SoundFile.getMobilePhones(name);
                    if (Common.isMobileNumber(phone2) && !phone2.contains(phone)) {
                        f = null;
                    }
                }
                if (f != null && SoundFile.checkFileTime(f, System.currentTimeMillis(), recordTime)) {
                    value = f.getPath();
                }
            }
        } catch (Exception ignored) {
        }
        return value;
    }
    /**
     * Strips hyphens, collects runs of 17, 12, 11 or 10 digits, and returns the last run that
     * Common.isMobileNumber accepts, or "" if none is accepted. For example,
     * "call-123-4567-8901.m4a" becomes "call12345678901.m4a", which yields the 11-digit run
     * "12345678901". The alternatives are tried in order, so a 15-digit run matches its first 12
     * digits.
     */
    public static String getMobilePhones(String input){
        String mobileNumber = "";
        //去掉连字符
        String str = input.replaceAll("-", "");
        //匹配17、12、11或10位连续数字
        Pattern p = Pattern.compile("[\\d]{17}|[\\d]{12}|[\\d]{11}|[\\d]{10}");
        Matcher m = p.matcher(str);
        // Matches are joined with commas and then split back; the trailing comma is removed before
        // the split.
        StringBuffer bf = new StringBuffer(64);
        //每次获取一个
        while (m.find()) {
            bf.append(m.group()).append(",");
        }
        int len = bf.length();
        if(len>0) {
            bf.deleteCharAt(len - 1);
            String[] phones = bf.toString().split(",");
            for (String number : phones) {
                if (Common.isMobileNumber(number)) {
                    mobileNumber = number;
                }
            }
        }
        return mobileNumber;
    }
}
