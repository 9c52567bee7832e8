/*
 * Mutable holder for a location string, device hardware info and a canNext flag, each read and
 * written through its own getter and setter; fields start as null, null and false.
 */
package com.jalnevio.mvc.util;

public class UserInfo {
    // 地理位置
    public String getLoacation() {
        return loacation;
    }

    public void setLoacation(String loacation) {
        this.loacation = loacation;
    }

    private String loacation;
    // 硬件信息
    private String deviceInfo;

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean getCanNext() {
        return canNext;
    }

    public void setCanNext(boolean canNext) {
        this.canNext = canNext;
    }

    private boolean canNext;
}
