/*
 * Encodes a byte array as a single Base64 string with no line breaks, using Android's Base64
 * codec.
 */
package com.zl.tesseract.scanner.utils;

import android.util.Base64;

/**
 * Base64编码工具
 */
public class Base64Util {

    /**
     * 字节数组编码为不换行的Base64字符串.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
