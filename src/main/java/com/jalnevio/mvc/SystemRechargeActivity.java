/*
 * Reuses the AccountPayActivity payment screen for a system-balance top-up, overriding only the
 * title, the tip text and the goods type, 4.
 */
package com.jalnevio.mvc;

import android.os.Bundle;

/**
 * 系统余额充值（MyRightActivity 以 715 打开）：选择金额，用支付宝或微信支付，下单后返回 "DataChanged"="Y"。
 * 系统余额可用于购买会员等；下单与支付流程同 AccountPayActivity。
 */
public class SystemRechargeActivity extends AccountPayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText("系统余额充值");
        tvTip.setText("系统余额可用于购买会员、清洗流量等服务，请选择充值金额：");
    }

    @Override
    protected int getGoodsType() {
        return 4;
    }
}
