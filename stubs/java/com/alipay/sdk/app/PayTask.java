/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), not served by any registry here: only
 * the members this app calls. There is no Alipay app or service to pay through, so every payment
 * answers as cancelled by the user (resultStatus 6001): nothing is ever paid through it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String STATUS_CANCELLED = "6001";
    private static final String MEMO_CANCELLED = "用户中途取消";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays the order and returns Alipay's result fields: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_CANCELLED);
        result.put("result", "");
        result.put("memo", MEMO_CANCELLED);
        return result;
    }

    /** Pays the order and returns the result as Alipay's "key={value};..." string. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={" + STATUS_CANCELLED + "};memo={" + MEMO_CANCELLED + "};result={}";
    }
}
