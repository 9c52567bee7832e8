/*
 * Holds display names for the two storage roots and a lookup for the removable one. The lookup
 * stops at the first readable candidate, so the order of the checks decides which card is returned
 * when several are mounted.
 */
package com.jalnevio.filepicker.utils;

import android.os.Environment;

import java.io.File;

/**
 * 存储卡路径
 */
public class StorageUtil {
    /** 手机内部存储在路径显示中的名称 */
    public static final String SD_INNER = "手机存储";
    /** 外置存储卡在路径显示中的名称 */
    public static final String SD_OUTER = "SD卡";

    /**
     * 外置（可移除）存储卡的根路径，没有时返回"".
     * 先看系统的 SECONDARY_STORAGE，再看 /storage 下除 emulated、self 和内部存储以外可读的目录.
     */
    public static String getSDCard() {
        String inner = Environment.getExternalStorageDirectory().getAbsolutePath();
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            // The variable holds a colon-separated list of paths, in the same form as PATH.
            for (String item : secondary.split(":")) {
                File dir = new File(item);
                if (!item.isEmpty() && !item.equals(inner) && dir.isDirectory() && dir.canRead()) {
                    return dir.getAbsolutePath();
                }
            }
        }
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File dir : volumes) {
                String name = dir.getName();
                // The prefix test skips any volume whose path begins the internal storage path.
                if (name.equals("emulated") || name.equals("self") || inner.startsWith(dir.getAbsolutePath())) {
                    continue;
                }
                if (dir.isDirectory() && dir.canRead()) {
                    return dir.getAbsolutePath();
                }
            }
        }
        return "";
    }
}
