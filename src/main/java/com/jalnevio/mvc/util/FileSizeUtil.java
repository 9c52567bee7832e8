/*
 * Measures a file, or a folder tree by recursively summing every file in it, then converts the
 * byte count into the unit picked by a SIZETYPE constant, rounded to two decimals.
 * getFolderOrFileSize is the entry point, getFolderSize walks the tree, and formatFileSize divides
 * and rounds.
 */
package com.jalnevio.mvc.util;

import java.io.File;
import java.math.BigDecimal;

/**
 * 计算文件或文件夹大小
 */
public class FileSizeUtil {
    /** 大小单位：1 B，2 KB，3 MB，4 GB */
    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /**
     * 获取文件或文件夹（含子文件夹）的大小，按sizeType换算并保留两位小数；路径不存在时为0
     */
    public static double getFolderOrFileSize(String filePath, int sizeType) {
        // A null or empty path, a path that does not exist, or an exception while reading all give
        // 0.
        if (filePath == null || filePath.isEmpty()) {
            return 0;
        }
        File file = new File(filePath);
        long blockSize = 0;
        try {
            if (file.isDirectory()) {
                blockSize = getFolderSize(file);
            } else if (file.exists()) {
                blockSize = file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatFileSize(blockSize, sizeType);
    }

    private static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable folder, which then counts as 0 bytes instead of
        // aborting the whole sum.
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                size += getFolderSize(f);
            } else {
                size += f.length();
            }
        }
        return size;
    }

    private static double formatFileSize(long fileSize, int sizeType) {
        double value;
        switch (sizeType) {
            case SIZETYPE_KB:
                // Units are binary (1024-based), so 1536 bytes as SIZETYPE_KB is 1.5.
                value = fileSize / 1024.0;
                break;
            case SIZETYPE_MB:
                value = fileSize / 1048576.0;
                break;
            case SIZETYPE_GB:
                value = fileSize / 1073741824.0;
                break;
            // An unknown sizeType, such as 0, falls back to plain bytes.
            default:
                value = fileSize;
                break;
        }
        // Rounds half up to two places, so 1000000 bytes in MB (0.9537) returns 0.95.
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
