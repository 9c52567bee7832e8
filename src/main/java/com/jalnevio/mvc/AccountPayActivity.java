/*
 * Recharges phone credit for the user or for one seat through Alipay or WeChat Pay, and is the
 * base whose order-and-pay flow subclasses reuse by overriding getGoodsType and putGoods. Tapping
 * submit reads the chosen pay way and the tag of the checked option, then doPay builds the order
 * JSON on a worker thread and hands it to Api together with handler. A successful 509 reply stores
 * orderId and orderNumber in fields and starts the chosen payment SDK. The Alipay outcome comes
 * back through mPayHandler, and both a failed WeChat launch and an unpaid Alipay result call
 * cancelPay, which closes the order using those stored fields.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.jalnevio.mvc.dialog.LoadingDialog;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PayResult;
import com.jalnevio.mvc.util.Toasty;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 话费充值：为自己(Type=TypeSelf)或某个坐席(Type=TypeSeat，SeatId/SeatName/SeatNumber)的线路话费充值，
 * 用支付宝或微信支付。下单后返回 "DataChanged"="Y"，到账以服务器为准。
 * 系统余额充值、清洗流量购买沿用本页的下单与支付流程，只改商品类型和可选项。
 */
public class AccountPayActivity extends AppCompatActivity {

    /**
     * Intent extra keys. TYPE holds TYPE_SELF or TYPE_SEAT, and only TYPE_SEAT shows the seat
     * line, built from SEAT_NAME and SEAT_NUMBER.
     */
    public static final String TYPE = "Type";
    public static final String TYPE_SELF = "TypeSelf";
    public static final String TYPE_SEAT = "TypeSeat";
    public static final String SEAT_ID = "SeatId";
    public static final String SEAT_NAME = "SeatName";
    public static final String SEAT_NUMBER = "SeatNumber";

    /**
     * The what value that the Alipay thread posts to mPayHandler, which ignores any other value.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Is 0 when the SeatId extra is absent; doPay only adds targetUserId when this is non-zero.
     */
    private int seatId;
    private int payWay = 2;//支付方式：2-支付宝，1：微信
    /**
     * Set from the 509 reply and read by cancelPay. orderId stays 0 until an order exists, so
     * cancelPay does nothing before then.
     */
    private int orderId;
    private String orderNumber;
    /**
     * Protected so subclasses can retitle the page and replace the options after super.onCreate,
     * as DataCleanPayActivity does.
     */
    protected RadioGroup rgAmount;
    protected TextView tvTitle;
    protected TextView tvTip;
    private RadioButton rdbPayWechat;
    private LoadingDialog progressDialog;
    /**
     * Created per WeChat order with the app id that the server returned.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_pay);

        Intent it = getIntent();
        // 为自己充值时没有 SeatId，下单时不带 targetUserId
        seatId = it.getIntExtra(SEAT_ID, 0);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("话费充值");
        tvTip = findViewById(R.id.tvTip);
        TextView tvSeatName = findViewById(R.id.tvSeatName);
        if (TYPE_SEAT.equals(it.getStringExtra(TYPE))) {
            tvSeatName.setText("座席姓名：" + it.getStringExtra(SEAT_NAME) + "【" + it.getStringExtra(SEAT_NUMBER) + "】");
        } else {
            tvSeatName.setVisibility(View.GONE);
        }
        rgAmount = findViewById(R.id.rgAmount);
        rdbPayWechat = findViewById(R.id.rdbPayWechat);

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        // Taps are ignored while Common.isNotFastDoubleClick returns false.
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                // The pay way is fixed at submit time: 1 if the WeChat button is checked,
                // otherwise 2 (Alipay).
                payWay = rdbPayWechat.isChecked() ? 1 : 2;
                // getCheckedRadioButtonId returns -1 when nothing is checked, findViewById then
                // returns null, and the warning is shown instead of an order.
                View checked = findViewById(rgAmount.getCheckedRadioButtonId());
                if (checked == null) {
                    Toasty.warning(this, "请选择要购买的项目！", Toast.LENGTH_SHORT, true).show();
                } else {
                    // Each option's tag holds its value as text. For example, a tag of "50" passes
                    // 50 to doPay, and the base putGoods writes it as totalFee.
                    doPay(Common.parseInt(checked.getTag().toString()));
                }
            }
        });
    }

    /**
     * 商品类型：1 会员，2 话费充值，3 清洗流量，4 系统余额充值
     */
    protected int getGoodsType() {
        return 2;
    }

    /**
     * 把选中项（RadioButton 的 tag）写入订单：充值为金额 totalFee（元）
     */
    protected void putGoods(JSONObject jo, int value) {
        jo.put("totalFee", value);
    }

    /**
     * Shows a non-cancelable loading dialog and builds the order off the main thread. The dialog
     * stays up until handler receives any reply, since handler dismisses it first thing.
     */
    private void doPay(final int value) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setTitle("正在下单...");
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                JSONObject jo = new JSONObject();
                // For a self recharge of 50 paid by Alipay the body is {payWay:2, goodsType:2,
                // totalFee:50}. Subclasses change only goodsType and the fields added by putGoods.
                jo.put("payWay", payWay);
                jo.put("goodsType", getGoodsType());
                putGoods(jo, value);
                if (seatId != 0) {
                    jo.put("targetUserId", seatId);
                }
                Api.getInstance().handlePay(jo.toString(), handler, AccountPayActivity.this);
            }
        }.start();
    }

    /**
     * Asks the server to close the stored order, and returns at once if no order has been created
     * yet (orderId 0 or less). The reply arrives at handler as 640.
     */
    private void cancelPay() {
        if (orderId <= 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                JSONObject jo = new JSONObject();
                jo.put("orderId", orderId);
                jo.put("orderNumber", orderNumber);
                Api.getInstance().handleCancelPay(jo.toString(), handler, AccountPayActivity.this);
            }
        }.start();
    }

    /**
     * The dialog cannot be cancelled, so the user must press 关闭, which both dismisses it and
     * finishes the page.
     */
    private void showSuccess(String message) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.create().show();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before any branch runs, so error and unknown replies also clear the
            // spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String val = msg.getData().getString("result");
            // The 509 reply holds the created order. Any code other than 10000 shows the server
            // message and starts no payment.
            if (msg.what == 509) {
                ResultBean dd = JSONObject.parseObject(val, ResultBean.class);
                if (dd.getCode() != 10000) {
                    Toasty.error(AccountPayActivity.this, dd.getMessage(), Toast.LENGTH_LONG, true).show();
                    return;
                }
                // 订单已生成，返回后调用方重新查询余额与交易记录
                Common.setDataChangedFlag(AccountPayActivity.this);
                Map<String, Object> result = dd.getResult();
                // Stored so that cancelPay can close this order if payment is not completed.
                orderId = (int) result.get("orderId");
                orderNumber = (String) result.get("orderNumber");
                // payWay still holds the value read at submit, so the SDK matches the pay way sent
                // in the order.
                if (payWay == 2) {//支付宝
                    // payV2 会阻塞到支付宝流程结束，放在子线程中
                    new Thread(() -> {
                        PayTask alipay = new PayTask(AccountPayActivity.this);
                        Message msg0 = new Message();
                        msg0.what = SDK_PAY_FLAG;
                        // payV2 returns the result map. The map is posted to mPayHandler so that
                        // the dialogs and toasts it leads to run on the main thread.
                        msg0.obj = alipay.payV2((String) result.get("alipayPayParams"), true);
                        mPayHandler.sendMessage(msg0);
                    }).start();
                } else {//微信
                    // Each PayReq field is copied from the matching wechatPay* entry of the server
                    // result.
                    PayReq request = new PayReq();
                    request.appId = (String) result.get("wechatPayAppId");
                    request.partnerId = (String) result.get("wechatPayPartnerId");
                    request.prepayId = (String) result.get("wechatPayPrepayId");
                    request.nonceStr = (String) result.get("wechatPayNonceStr");
                    request.timeStamp = (String) result.get("wechatPayTimeStamp");
                    request.packageValue = (String) result.get("wechatPayPackage");
                    request.sign = (String) result.get("wechatPaySign");
                    api = WXAPIFactory.createWXAPI(AccountPayActivity.this, request.appId);
                    // A false return from sendReq is treated as WeChat being unavailable, and the
                    // just-created order is cancelled.
                    if (!api.sendReq(request)) {
                        Toasty.warning(AccountPayActivity.this, "无法打开微信支付，请确认已安装微信！", Toast.LENGTH_LONG, true).show();
                        cancelPay();
                    }
                }
            } else if (msg.what == 640) {
                ResultBean rs = JSONObject.parseObject(val, ResultBean.class);
                if (rs.getCode() == 10000) {
                    Toasty.info(AccountPayActivity.this, "已取消支付！", Toast.LENGTH_LONG, true).show();
                } else {
                    Toasty.error(AccountPayActivity.this, rs.getMessage(), Toast.LENGTH_LONG, true).show();
                }
            } else if (msg.what == 998) {
                Toasty.error(AccountPayActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 999) {
                Toasty.error(AccountPayActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 997) {
                toLogin();
            }
        }
    };

    /**
     * 登录失效：关闭本页并回到登录页
     */
    protected void toLogin() {
        Toasty.error(this, "请重新登录！", Toast.LENGTH_LONG, true).show();
        finish();
        Intent it = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so only the login page
        // remains.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }

    @SuppressLint("HandlerLeak")
    private final Handler mPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // WeChat results are not handled here; only the Alipay thread posts to this handler.
            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                // resultStatus 为9000代表支付成功，其余（取消、失败）关闭该订单
                if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    // Only resultStatus 9000 reaches this branch. Every other status, including a
                    // user cancel, cancels the order.
                    showSuccess("支付宝支付成功！到账后可在“我的权益”中查看。");
                } else {
                    cancelPay();
                }
            }
        }
    };
}
