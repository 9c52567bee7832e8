/*
 * Keeps a snapshot of which SIM slots hold active cards and their subscription ids.
 * updateTelephonyInfo builds a new TelephonyInfo from SubscriptionManager on API 22 and up, with
 * the lower slot as SIM1. When that list cannot be read, it uses TelephonyManager's single SIM
 * state. The snapshot replaces the old one at the end. Before the first update, getTelephonyInfo
 * returns an object with no cards.
 */
package com.jalnevio.mvc.dualsim;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * 双卡信息：卡槽（0 主卡、1 副卡）和订阅id。用法：
 * TelephonyManagement.getInstance().updateTelephonyInfo(context).getTelephonyInfo(context)。
 * 读取需要READ_PHONE_STATE权限，没有权限时按单卡处理（只看TelephonyManager的SIM状态）.
 */
public class TelephonyManagement {
    private static TelephonyManagement instance;
    private TelephonyInfo telephonyInfo = new TelephonyInfo();

    private TelephonyManagement() {
    }

    public static synchronized TelephonyManagement getInstance() {
        if (instance == null) {
            instance = new TelephonyManagement();
        }
        return instance;
    }

    /**
     * 重新读取当前的SIM卡信息.
     */
    public TelephonyManagement updateTelephonyInfo(Context context) {
        // Filled in a local object and stored only after all reads finish, so the shared field
        // holds the last complete reading.
        TelephonyInfo info = new TelephonyInfo();
        boolean read = false;
        // getActiveSubscriptionInfoList exists only from API 22 (LOLLIPOP_MR1). Older devices go
        // straight to the single-SIM fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> list = manager == null ? null : manager.getActiveSubscriptionInfoList();
                if (list != null) {
                    // Any non-null list, even an empty one, counts as read. A phone with no active
                    // cards then skips the fallback and reports no SIM.
                    read = true;
                    for (SubscriptionInfo item : list) {
                        int slot = item.getSimSlotIndex();
                        if (slot < 0) {
                            continue;
                        }
                        // 按卡槽顺序：卡槽小的为SIM1
                        if (info.slotIdSIM1 < 0 || slot < info.slotIdSIM1) {
                            // The old SIM1 moves down before the new card takes SIM1, so the two
                            // lowest slots are kept. Example: slot 1 arrives first and becomes
                            // SIM1; then slot 0 pushes it to SIM2 and takes SIM1.
                            info.slotIdSIM2 = info.slotIdSIM1;
                            info.subIdSIM2 = info.subIdSIM1;
                            info.slotIdSIM1 = slot;
                            info.subIdSIM1 = item.getSubscriptionId();
                        } else if (info.slotIdSIM2 < 0 || slot < info.slotIdSIM2) {
                            info.slotIdSIM2 = slot;
                            info.subIdSIM2 = item.getSubscriptionId();
                        }
                    }
                }
            } catch (SecurityException ignored) {
                // 没有读取手机状态的权限
            }
        }
        // Reached without permission, below API 22, or when the list is null. A ready SIM is then
        // reported as slot 0, and from API 24 with the default subscription id.
        if (!read) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                info.slotIdSIM1 = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    info.subIdSIM1 = SubscriptionManager.getDefaultSubscriptionId();
                }
            }
        }
        telephonyInfo = info;
        return this;
    }

    /**
     * 最近一次updateTelephonyInfo读到的信息.
     */
    public TelephonyInfo getTelephonyInfo(Context context) {
        return telephonyInfo;
    }

    public static class TelephonyInfo {
        private int slotIdSIM1 = -1;
        private int slotIdSIM2 = -1;
        private int subIdSIM1 = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        private int subIdSIM2 = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

        /** 两个卡槽都有卡 */
        public boolean isDualSIM() {
            return slotIdSIM1 >= 0 && slotIdSIM2 >= 0;
        }

        /** 第一张卡的卡槽（0 主卡，1 副卡），没有卡为-1 */
        public int getSlotIdSIM1() {
            return slotIdSIM1;
        }

        /** 第二张卡的卡槽，没有为-1 */
        public int getSlotIdSIM2() {
            return slotIdSIM2;
        }

        /** 第一张卡的订阅id，没有为-1 */
        public int getSubIdSIM1() {
            return subIdSIM1;
        }

        /** 第二张卡的订阅id，没有为-1 */
        public int getSubIdSIM2() {
            return subIdSIM2;
        }
    }
}
