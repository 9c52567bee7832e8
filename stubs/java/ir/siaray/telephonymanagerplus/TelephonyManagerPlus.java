/*
 * Stand-in for TelephonyManagerPlus (ir.siaray.telephonymanagerplus), not served by any registry
 * here: only the members this app calls, per SIM slot (1 = first slot, 2 = second slot), read
 * from the system's SubscriptionManager and TelephonyManager.
 */
package ir.siaray.telephonymanagerplus;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class TelephonyManagerPlus {

    private final Context context;

    private TelephonyManagerPlus(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static TelephonyManagerPlus getInstance(Context context) {
        return new TelephonyManagerPlus(context);
    }

    /** Mobile network code of the SIM in the first slot, -1 when unknown. */
    public int getMnc1() {
        return getMnc(0);
    }

    /** Mobile network code of the SIM in the second slot, -1 when unknown. */
    public int getMnc2() {
        return getMnc(1);
    }

    /** Subscription id of the SIM in the first slot, SubscriptionManager.INVALID_SUBSCRIPTION_ID when empty. */
    public int getSubscriptionId1() {
        return getSubscriptionId(0);
    }

    /** Subscription id of the SIM in the second slot, SubscriptionManager.INVALID_SUBSCRIPTION_ID when empty. */
    public int getSubscriptionId2() {
        return getSubscriptionId(1);
    }

    private int getSubscriptionId(int slotIndex) {
        SubscriptionInfo info = getSubscriptionInfo(slotIndex);
        return info != null ? info.getSubscriptionId() : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    private int getMnc(int slotIndex) {
        SubscriptionInfo info = getSubscriptionInfo(slotIndex);
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        String operator = null;
        if (info != null) {
            String mnc = info.getMncString();
            if (mnc != null && !mnc.isEmpty()) return parse(mnc);
            if (tm != null) operator = tm.createForSubscriptionId(info.getSubscriptionId()).getSimOperator();
        } else if (slotIndex == 0 && tm != null) {
            // Without subscription details the default SIM stands for the first slot.
            operator = tm.getSimOperator();
        }
        // The SIM operator is MCC (3 digits) followed by MNC.
        if (operator != null && operator.length() > 3) return parse(operator.substring(3));
        return -1;
    }

    private SubscriptionInfo getSubscriptionInfo(int slotIndex) {
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            return sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted.
            return null;
        }
    }

    private static int parse(String digits) {
        try {
            return Integer.parseInt(digits.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
