/*
 * Reuses AccountPayActivity's order and payment flow to buy data-cleaning packages, changing only
 * the title, the options and the order fields. After the base onCreate has wired the submit
 * button, the fixed options are removed and a worker thread asks Api for the package list.
 * priceHandler then fills rgAmount with one button per package and checks the first one. The order
 * sends goodsType 3 and the selected goodsId instead of totalFee.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.util.Toasty;

import java.util.List;
import java.util.Map;

/**
 * 购买数据清洗流量（DataCleanActivity、MyRightActivity 以 209 打开）：列出清洗流量包，用支付宝或微信支付，
 * 下单后返回 "DataChanged"="Y"。下单与支付流程同 AccountPayActivity。
 */
public class DataCleanPayActivity extends AccountPayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText("购买清洗流量");
        tvTip.setText("清洗流量用于检测号码状态（空号、停机等），每检测一个号码消耗一条。请选择流量包：");
        // 流量包由服务器提供
        rgAmount.removeAllViews();
        new Thread() {
            @Override
            public void run() {
                // Until this reply arrives rgAmount is empty, so an early submit only shows the
                // select warning.
                Api.getInstance().handleListCleanPackagePrice(priceHandler, DataCleanPayActivity.this);
            }
        }.start();
    }

    @Override
    protected int getGoodsType() {
        return 3;
    }

    @Override
    protected void putGoods(JSONObject jo, int value) {
        // Replaces totalFee: here the tag value is a package id, not an amount.
        jo.put("goodsId", value);
    }

    /**
     * 每个流量包：goodsId、packageName、discountPrice（元）
     */
    private void setPackages(List<Map<String, Object>> list) {
        rgAmount.removeAllViews();
        for (Map<String, Object> item : list) {
            RadioButton rb = new RadioButton(this);
            // generateViewId gives each button a unique id, so the base click handler can find the
            // checked button again by its id.
            rb.setId(View.generateViewId());
            // The tag is the goodsId as text. The base submit handler parses it, and putGoods
            // sends it; for example, goodsId 7 becomes "goodsId":7 in the order.
            rb.setTag(item.get("goodsId").toString());
            rb.setText(item.get("packageName") + "    " + item.get("discountPrice") + " 元");
            rgAmount.addView(rb);
        }
        // With an empty list nothing is checked, and submit shows the select warning.
        if (!list.isEmpty()) {
            rgAmount.check(rgAmount.getChildAt(0).getId());
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler priceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 504 carries the package list. With code 10000 the options are rebuilt; otherwise
            // they stay empty and the server message is shown.
            if (msg.what == 504) {
                ListResultBean res = JSONObject.parseObject(msg.getData().getString("result"), ListResultBean.class);
                if (res.getCode() == 10000) {
                    setPackages(res.getResult());
                } else {
                    Toasty.error(DataCleanPayActivity.this, res.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 998) {
                Toasty.error(DataCleanPayActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 999) {
                Toasty.error(DataCleanPayActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                // Reuses the base re-login path.
                toLogin();
            }
        }
    };
}
