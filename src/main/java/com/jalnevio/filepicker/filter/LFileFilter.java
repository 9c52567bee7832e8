/*
 * Accepts files whose names end in one of the given extensions, ignoring case, and lets every
 * directory through so browsing can continue.
 */
package com.jalnevio.filepicker.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * 按扩展名过滤文件，文件夹总是保留以便继续浏览。类型为空时不过滤.
 */
public class LFileFilter implements FileFilter {
    private final String[] mTypes;

    public LFileFilter(String[] types) {
        this.mTypes = types;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        if (mTypes == null || mTypes.length == 0) {
            return true;
        }
        // 不区分大小写，例如 "mp3" 同时匹配 a.mp3 和 A.MP3
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String type : mTypes) {
            // Blank entries are skipped rather than matched as a bare dot.
            if (type == null || type.isEmpty()) {
                continue;
            }
            // Example: type "Mp3" becomes ".mp3", which matches "a.MP3" but not a file named "mp3"
            // with no dot.
            if (name.endsWith("." + type.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
