/*
 * Keeps the online and registration flags in static fields behind an eagerly created singleton, so
 * every instance and every caller of getInstance share the same values, which start as false.
 */
package com.jalnevio.mvc.net;

public class LineStatusManager {

    private static boolean onlineStatus; //网络状态
    private static boolean regStatus;   //注册状态
    private static int callType;
    private static LineStatusManager lineStatusManager = new LineStatusManager();

    public boolean getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(boolean onlineStatus) {
        LineStatusManager.onlineStatus = onlineStatus;
    }

    public boolean getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(boolean regStatus) {
        LineStatusManager.regStatus = regStatus;
    }

    public static LineStatusManager getInstance() {
        return lineStatusManager;
    }
}
