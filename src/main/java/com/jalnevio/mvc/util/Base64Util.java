/*
 * Converts strings to and from Base64 over their UTF-8 bytes without line breaks. Any failure,
 * such as null or malformed input, becomes an empty string instead of an exception.
 */
package com.jalnevio.mvc.util;

import android.util.Base64;

/*
 * base64工具类
 */

public class Base64Util {

    /**
     * 将字符串进行base64编码
     */
    public static String encodeWord(String word){
        try {
            // 编码
            return Base64.encodeToString(word.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            // Encoding "" also returns "", so callers cannot tell a failure from empty input.
            return "";
        }

    }

    /**
     * 将字符串base64解码
     */
    public static String decodeWord(String word){
        try {
            // 解码
            return new String(Base64.decode(word, Base64.NO_WRAP), "utf-8");
        } catch (Exception e) {
            return "";
        }
    }
}
