/*
 * Blank test: trim also strips control characters, so a tab-only string counts as empty.
 */
package com.jalnevio.filepicker.utils;

public class StringUtils {

    /**
     * null、空串或只有空白字符都视为空.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
