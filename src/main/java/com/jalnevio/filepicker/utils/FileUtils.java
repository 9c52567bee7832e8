/*
 * Lists one directory in display order and formats byte counts as text; getFileList applies the
 * caller's FileFilter first, then the size bound, which covers plain files only, then puts folders
 * before files.
 */
package com.jalnevio.filepicker.utils;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件列表工具
 */
public class FileUtils {

    /**
     * 列出目录下经过滤器的文件与文件夹：文件夹在前，再按名称排序（不区分大小写）.
     * isGreater为true时只保留不小于fileSize字节的文件，为false时只保留不大于fileSize字节的文件；
     * 文件夹不受大小限制。目录不存在或不可读时返回空列表.
     */
    public static List<File> getFileList(String path, FileFilter filter, boolean isGreater, long fileSize) {
        List<File> result = new ArrayList<>();
        if (path == null) {
            return result;
        }
        // listFiles returns null when the path is not a directory or cannot be read, and that
        // gives the empty list below.
        File[] files = new File(path).listFiles(filter);
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isFile()) {
                long length = file.length();
                // Example: with isGreater true and fileSize 1024, a 500-byte file is dropped but a
                // 1024-byte file is kept, because the bound is inclusive.
                if (isGreater ? length < fileSize : length > fileSize) {
                    continue;
                }
            }
            result.add(file);
        }
        Collections.sort(result, (f1, f2) -> {
            if (f1.isDirectory() && !f2.isDirectory()) {
                return -1;
            }
            if (!f1.isDirectory() && f2.isDirectory()) {
                return 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        });
        return result;
    }

    /**
     * 文件大小转为可读文字，例如 1536 → "1.5 KB".
     */
    public static String getReadableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Counts whole powers of 1024: for 1536, log10(1536)/log10(1024) is about 1.06, which
        // truncates to 1, so the value shown is 1.5 with the unit KB.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1024^5 bytes or more stay in TB instead of indexing past the end of the array.
        if (digitGroups >= units.length) {
            digitGroups = units.length - 1;
        }
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
