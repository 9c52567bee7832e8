/*
 * Reports device facts: model and OS strings, screen size in pixels, a per-device identifier, a
 * root check and manufacturer checks. Most methods are static and read Build, the file system or
 * network interfaces directly. getOS and getResolution are instance methods, reached through the
 * lazily created single instance from getInstance. Apart from that instance, nothing is kept
 * between calls.
 */
package com.jalnevio.mvc.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 设备信息：型号、系统、分辨率、MAC、是否root、厂商系统
 */
public class DeviceInfoModel {
    private static DeviceInfoModel instance;

    private DeviceInfoModel() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DeviceInfoModel getInstance() {
        if (instance == null) {
            instance = new DeviceInfoModel();
        }
        return instance;
    }

    /**
     * 手机型号，如 "Xiaomi MI 8"
     */
    public static String getPhoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * 系统版本，如 "Android 10 (API 29)"
     */
    public String getOS() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * 屏幕分辨率，宽x高
     */
    public String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * 设备标识：优先取wlan0的MAC地址；Android 6以后系统不再返回真实MAC（02:00:00:00:00:00），
     * 这时改用ANDROID_ID，保证同一台手机每次得到相同的值
     */
    public static String getMacAddress(Context context) {
        String mac = "";
        try {
            // Every interface is scanned, but only the one named wlan0 (ignoring case) is used.
            // Any exception here leaves mac empty and leads to the fallback below.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) continue;
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // Each byte prints as two uppercase hex digits and a colon, negative bytes
                    // included: {0x1A, 0xAB} gives "1A:AB:", and the trailing colon is removed
                    // next.
                    sb.append(String.format("%02X:", b));
                }
                sb.deleteCharAt(sb.length() - 1);
                mac = sb.toString();
            }
        } catch (Exception ignored) {
        }
        if (mac.isEmpty() || "02:00:00:00:00:00".equals(mac)) {
            try {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // If reading ANDROID_ID throws or returns null, mac keeps its earlier value, which
                // may be empty or the 02:00:00:00:00:00 value.
                if (androidId != null) mac = androidId;
            } catch (Exception ignored) {
            }
        }
        return mac;
    }

    /**
     * 是否已root：常见位置存在su文件
     */
    public static boolean isSystemRoot() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"};
        for (String path : paths) {
            // Returns true at the first listed path that exists; only the file's presence is
            // checked, not whether it can run.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * 小米MIUI
     */
    public static boolean isMIUI() {
        // Case-insensitive equality on Build.MANUFACTURER; no system property is read.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * OPPO ColorOS（含一加、realme）
     */
    public static boolean isColorOS() {
        String m = Build.MANUFACTURER;
        // True when the manufacturer equals any of the three names, ignoring case.
        return "OPPO".equalsIgnoreCase(m) || "OnePlus".equalsIgnoreCase(m) || "realme".equalsIgnoreCase(m);
    }
}
