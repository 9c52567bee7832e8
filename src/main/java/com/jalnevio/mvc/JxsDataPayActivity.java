/*
 * Shows up to four purchasable data-service packages fetched from the server, lets the user pick
 * one and a payment method, places an order and hands the server's reply to the Alipay or WeChat
 * payment SDK. onCreate builds the views, wires the listeners and requests the price list; agent
 * or OEM users instead get a blocking dialog and no submit button, while everyone else also gets a
 * query of the purchase status. Replies come back to `handler` as messages whose `what` code picks
 * the branch: 507 fills the package cards, 268 updates the purchased banner and 182 starts
 * payment. The fields goodsId and payWay are written by the card and radio listeners and by
 * setShow, and are read by doPay; hasDoPay makes onResume re-query the status after the user
 * returns from a payment app.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PayResult;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

/**
 * Screen for buying the data service; all network replies and payment results are handled on the
 * main thread through the two Handler fields.
 */
public class JxsDataPayActivity extends AppCompatActivity {
    private static final String TAG = "JxsDataPayActivity";
    private TextView   tvPayEnd;
    private View layProduct1;
    private TextView   bgProduct1;
    private TextView  tvProduct1;
    private TextView  tvProductPrice1;
    private TextView   tvProductPriceOld1;
    private TextView   tvProductDes1;
    /**
     * Holds the package id as text; the card's click listener parses it back into goodsId, so this
     * text is the only link between a card and its id.
     */
    private TextView   tvProductId1;
    private View layProduct2;
    private TextView   bgProduct2;
    private TextView  tvProduct2;
    private TextView  tvProductPrice2;
    private TextView   tvProductPriceOld2;
    private TextView   tvProductDes2;
    private TextView   tvProductId2;
    private View layProduct3;
    private TextView   bgProduct3;
    private TextView  tvProduct3;
    private TextView  tvProductPrice3;
    private TextView   tvProductPriceOld3;
    private TextView   tvProductDes3;
    private TextView   tvProductId3;
    private View layProduct4;
    private TextView   bgProduct4;
    private TextView  tvProduct4;
    private TextView  tvProductPrice4;
    private TextView   tvProductPriceOld4;
    private TextView   tvProductDes4;
    private TextView   tvProductId4;
    private TextView    btnSubmit;
    private View layRight;
    private ImageView   ivRight;
    /**
     * The two radio buttons only set payWay on click; their checked state is never read.
     */
    private RadioButton rdbPayAlipay;
    private RadioButton rdbPayWechat;
    /**
     * Created only when a WeChat order succeeds, using the app id returned by the server for that
     * order.
     */
    private IWXAPI api;
    /**
     * 2 selects Alipay and 1 selects WeChat, matching the radio listeners; the default of 2 means
     * Alipay is used if neither button is tapped.
     */
    private int payWay = 2;
    /**
     * Package sent with the order; setShow overwrites this default with the first listed package's
     * id, and a card tap overwrites it again.
     */
    private int goodsId = 1;
    /**
     * Set once an order request is started and never reset, so every later onResume re-queries the
     * purchase status.
     */
    private boolean hasDoPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initEvent, because the listeners are attached to views that
        // initView looks up; loadData's reply updates those same views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jxs_data_pay);
        initView();
        initEvent();
        loadData();
        // For agent or OEM accounts the status query is skipped, and the non-cancelable dialog
        // leaves closing the screen as the only way out.
        if(UserData.getForAgent(this) || UserData.getForOEM(this)){
            btnSubmit.setVisibility(View.GONE);
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setShowClose(false);
            builder.setCancelAble(false);
            builder.setMessage("想了解精线索数据服务，请联系您的客户经理！");
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        }else{
            getJxsData();
        }


    }
    /**
     * A list of 3 entries, for example, shows cards 1 to 3, hides card 4, and fills cards 1 to 3
     * on loop passes 0 to 2. A size of 0 or more than 4 matches no branch, so visibility stays as
     * the layout set it, and entries past the fourth are never shown.
     */
    private void setShow(List<Map<String, Object>> plist){
        if (plist.size() == 1) {
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.GONE);
            layProduct3.setVisibility(View.GONE);
            layProduct4.setVisibility(View.GONE);
        } else if (plist.size() == 2) {
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.GONE);
            layProduct4.setVisibility(View.GONE);
        } else if (plist.size() == 3) {
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.VISIBLE);
            layProduct4.setVisibility(View.GONE);
        } else if (plist.size() == 4) {
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.VISIBLE);
            layProduct4.setVisibility(View.VISIBLE);
        }

        // Each entry must carry packageName, discountPrice, normalPrice, goodsId and
        // packageDescription; the price fields are cast to Integer before formatting.
        for (int i = 0; i < plist.size(); i++) {

            if (i == 0) {
                tvProduct1.setText(plist.get(i).get("packageName").toString());
                tvProductPrice1.setText(Common.covertToCash((Integer) plist.get(i).get("discountPrice")));
                // The struck-through old price gets the currency suffix, but the discounted price
                // does not.
                tvProductPriceOld1.setText(Common.covertToCash((Integer) plist.get(i).get("normalPrice")) + " 元");
                tvProductId1.setText(plist.get(i).get("goodsId").toString());
                tvProductDes1.setText(plist.get(i).get("packageDescription").toString());
                // Only the first entry sets goodsId, so ordering without tapping a card buys the
                // first package even though no card is drawn as selected.
                goodsId = (Integer) plist.get(i).get("goodsId");
            }
            if (i == 1) {
                tvProduct2.setText(plist.get(i).get("packageName").toString());
                tvProductPrice2.setText(Common.covertToCash((Integer) plist.get(i).get("discountPrice")));
                tvProductPriceOld2.setText(Common.covertToCash((Integer) plist.get(i).get("normalPrice")) + " 元");
                tvProductId2.setText(plist.get(i).get("goodsId").toString());
                tvProductDes2.setText(plist.get(i).get("packageDescription").toString());
            }
            if (i == 2) {
                tvProduct3.setText(plist.get(i).get("packageName").toString());
                tvProductPrice3.setText(Common.covertToCash((Integer) plist.get(i).get("discountPrice")));
                tvProductPriceOld3.setText(Common.covertToCash((Integer) plist.get(i).get("normalPrice")) + " 元");
                tvProductId3.setText(plist.get(i).get("goodsId").toString());
                tvProductDes3.setText(plist.get(i).get("packageDescription").toString());
            }
            if (i == 3) {
                tvProduct4.setText(plist.get(i).get("packageName").toString());
                tvProductPrice4.setText(Common.covertToCash((Integer) plist.get(i).get("discountPrice")));
                tvProductPriceOld4.setText(Common.covertToCash((Integer) plist.get(i).get("normalPrice")) + " 元");
                tvProductId4.setText(plist.get(i).get("goodsId").toString());
                tvProductDes4.setText(plist.get(i).get("packageDescription").toString());
            }

        }
    }

    /**
     * Sends the purchase-status request from a new background thread; the reply is expected on
     * `handler` under code 268.
     */
    private void getJxsData(){

            new Thread(){
                @Override
                public void run() {
                    Api.getInstance().handleGetJxs(handler, JxsDataPayActivity.this);

                }

            }.start();


    }

    /**
     * Unlike getJxsData, this request is issued directly on the calling thread, which is the main
     * thread when called from onCreate; the reply arrives under code 507.
     */
    private void loadData() {
            Api.getInstance().handleListJxsPrice(handler, this);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.mine_jxs_data_pay_title);

        tvPayEnd = (TextView) findViewById(R.id.tvPayEnd);
        layProduct1 = (View) findViewById(R.id.layProduct1);
        bgProduct1 = (TextView) findViewById(R.id.bgProduct1);
        tvProduct1 = (TextView) findViewById(R.id.tvProduct1);
        tvProductPrice1 = (TextView) findViewById(R.id.tvProductPrice1);
        tvProductPriceOld1 = (TextView) findViewById(R.id.tvProductPriceOld1);
        // setFlags replaces the paint's whole flag set with the strike-through flag rather than
        // adding it to the existing flags.
        tvProductPriceOld1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvProductDes1 = (TextView) findViewById(R.id.tvProductDes1);
        tvProductId1 = (TextView) findViewById(R.id.tvProductId1);
        layProduct2 = (View) findViewById(R.id.layProduct2);
        bgProduct2 = (TextView) findViewById(R.id.bgProduct2);
        tvProduct2 = (TextView) findViewById(R.id.tvProduct2);
        tvProductPrice2 = (TextView) findViewById(R.id.tvProductPrice2);
        tvProductPriceOld2 = (TextView) findViewById(R.id.tvProductPriceOld2);
        tvProductPriceOld2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvProductDes2 = (TextView) findViewById(R.id.tvProductDes2);
        tvProductId2 = (TextView) findViewById(R.id.tvProductId2);
        layProduct3 = (View) findViewById(R.id.layProduct3);
        bgProduct3 = (TextView) findViewById(R.id.bgProduct3);
        tvProduct3 = (TextView) findViewById(R.id.tvProduct3);
        tvProductPrice3 = (TextView) findViewById(R.id.tvProductPrice3);
        tvProductPriceOld3 = (TextView) findViewById(R.id.tvProductPriceOld3);
        tvProductPriceOld3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvProductDes3 = (TextView) findViewById(R.id.tvProductDes3);
        tvProductId3 = (TextView) findViewById(R.id.tvProductId3);
        layProduct4 = (View) findViewById(R.id.layProduct4);
        bgProduct4 = (TextView) findViewById(R.id.bgProduct4);
        tvProduct4 = (TextView) findViewById(R.id.tvProduct4);
        tvProductPrice4 = (TextView) findViewById(R.id.tvProductPrice4);
        tvProductPriceOld4 = (TextView) findViewById(R.id.tvProductPriceOld4);
        tvProductPriceOld4.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvProductDes4 = (TextView) findViewById(R.id.tvProductDes4);
        tvProductId4 = (TextView) findViewById(R.id.tvProductId4);
        btnSubmit = (TextView) findViewById(R.id.btnSubmit);

        layRight = (View) findViewById(R.id.layRight);
        // The right-hand header area shows a rotating tip icon; tapping it opens the data
        // description screen with its pay option turned off.
        layRight.setVisibility(View.VISIBLE);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);
        View tvOther = findViewById(R.id.tvOther);
        tvOther.setVisibility(View.VISIBLE);


        rdbPayAlipay = (RadioButton) findViewById(R.id.rdbPayAlipay);
        rdbPayWechat = (RadioButton) findViewById(R.id.rdbPayWechat);


    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-double-click check keeps a quick second tap from finishing the screen
                // twice or from placing two orders.
                if(Common.isNotFastDoubleClick())
                finish();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Common.isNotFastDoubleClick())
                doPay();
            }
        });
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(JxsDataPayActivity.this, JxsDataActivity.class);
                intent.putExtra("ShowPay", false);
                startActivity(intent);

            }
        });
        layProduct1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each card listener highlights its own box, resets the other three, and reads
                // goodsId from that card's id text.
                bgProduct1.setBackgroundResource(R.mipmap.ic_box_select);
                bgProduct2.setBackgroundResource(R.mipmap.ic_box);
                bgProduct3.setBackgroundResource(R.mipmap.ic_box);
                bgProduct4.setBackgroundResource(R.mipmap.ic_box);
                goodsId = Common.parseInt(tvProductId1.getText().toString());

            }
        });
        layProduct2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgProduct2.setBackgroundResource(R.mipmap.ic_box_select);
                bgProduct1.setBackgroundResource(R.mipmap.ic_box);
                bgProduct3.setBackgroundResource(R.mipmap.ic_box);
                bgProduct4.setBackgroundResource(R.mipmap.ic_box);
                goodsId = Common.parseInt(tvProductId2.getText().toString());

            }
        });
        layProduct3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgProduct3.setBackgroundResource(R.mipmap.ic_box_select);
                bgProduct1.setBackgroundResource(R.mipmap.ic_box);
                bgProduct2.setBackgroundResource(R.mipmap.ic_box);
                bgProduct4.setBackgroundResource(R.mipmap.ic_box);
                goodsId = Common.parseInt(tvProductId3.getText().toString());

            }
        });
        layProduct4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgProduct4.setBackgroundResource(R.mipmap.ic_box_select);
                bgProduct1.setBackgroundResource(R.mipmap.ic_box);
                bgProduct2.setBackgroundResource(R.mipmap.ic_box);
                bgProduct3.setBackgroundResource(R.mipmap.ic_box);
                goodsId = Common.parseInt(tvProductId4.getText().toString());

            }
        });


        // Only taps change payWay, so the value sent with the order is whichever radio button was
        // tapped last, or Alipay by default.
        rdbPayAlipay.setOnClickListener(v -> payWay = 2);
        rdbPayWechat.setOnClickListener(v -> payWay = 1);
    }

    /**
     * Builds the order JSON on a background thread and posts it; the reply comes back to `handler`
     * under code 182, where the actual payment is launched.
     */
    private void doPay() {
            new Thread() {
                @Override
                public void run() {
                    // Set before the request is sent, so even a failed order makes onResume
                    // refresh the purchase status.
                    hasDoPay = true;
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    json.put("pay_way", payWay);
                    json.put("goods_type", 12);
                    json.put("goods_id", goodsId);
                    json.put("app_version_type", 1);
                       Api.getInstance().handlePayResponse(json.toString(), handler, JxsDataPayActivity.this);
                    // Runs right after the order request call on the same thread.
                    Common.setDataChangedFlag(JxsDataPayActivity.this);
                }
            }.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, and the flag keeps that first pass from
        // repeating the status query already made in onCreate.
        if(hasDoPay){
            getJxsData();
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every branch below that parses a reply reads the raw JSON string stored under
            // "result" in the message bundle.
            Bundle data = msg.getData();
            String val = data.getString("result");
            switch (msg.what) {
                case 998:    //连接超时
                    Toasty.error(JxsDataPayActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                    break;
                case 999:    //连接失败
                    Toasty.error(JxsDataPayActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;
                case 997:    //登录过期
                    Toasty.error(JxsDataPayActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                    // The flags start the login screen in a fresh task with the back stack
                    // cleared, so Back cannot return to this screen after the session has expired.
                    finish();
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), LoginActivity.class);// 初始化Intent对象
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    JxsDataPayActivity.this.startActivity(i);// 发送Intent对象
                    break;
                case 268:    //精线索开通状态
                    ResultBean respGetJxsBase = JSONObject.parseObject(val, ResultBean.class);
                    // 10000 is the only code treated as success here; any other code shows the
                    // server's message.
                    if (respGetJxsBase.getCode() == 10000) {
                        // The flag is stored first and then read back from UserData, so the banner
                        // shows whatever value UserData now holds.
                        UserData.setJxsDataEnabled(JxsDataPayActivity.this, (boolean) respGetJxsBase.getResult().get("organization_jxs_enabled"));
                        if(UserData.getJxsDataEnabled(JxsDataPayActivity.this)){
                            tvPayEnd.setText("您已购买精线索数据服务");
                            tvPayEnd.setVisibility(View.VISIBLE);
                        }else{
                            tvPayEnd.setVisibility(View.GONE);
                        }

                    } else {
                        Toasty.error(JxsDataPayActivity.this, respGetJxsBase.getMessage(), Toast.LENGTH_LONG, true).show();

                    }
                    break;
                case 507:    //精线索价格列表
                    ListResultBean respBase = JSONObject.parseObject(val, ListResultBean.class);
                    if (respBase.getCode() == 10000) {
                        // The result is cast unchecked to a list of maps; setShow then reads each
                        // map by key and casts its values.
                        List<Map<String, Object>> plist = (List<Map<String, Object>>) respBase.getResult();
                        setShow(plist);
                    } else {
                        Toasty.error(JxsDataPayActivity.this, respBase.getMessage(), Toast.LENGTH_LONG, true).show();
                    }

                    break;
                case 182:    //下单支付
                    ResultBean payResponse = JSONObject.parseObject(val, ResultBean.class);
                    if (payResponse.getCode() == 10000) {
                        // payWay is read when the reply arrives, not when the order was sent, so
                        // the SDK chosen follows the radio state at that moment.
                        if (payWay == 2) {
                            // payV2 blocks until the Alipay flow ends, so it runs on its own
                            // thread, and its result map is posted back to the main thread through
                            // mPayHandler with SDK_PAY_FLAG.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(JxsDataPayActivity.this);
                                    Map<String, String> result = alipay.payV2((String) payResponse.getResult().get("pay_result"), true);
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mPayHandler.sendMessage(msg);
                                }
                            };

                            Thread payThread = new Thread(payRunnable);
                            payThread.start();

                        } else if (payWay == 1) {
                            // Every PayReq field is copied as a string from the server's order
                            // reply, so the server must return all seven keys already signed.
                            PayReq request = new PayReq();
                            request.appId = (String) payResponse.getResult().get("appid");
                            request.partnerId = (String) payResponse.getResult().get("partnerid");
                            request.prepayId = (String) payResponse.getResult().get("prepayid");
                            request.nonceStr = (String) payResponse.getResult().get("noncestr");
                            request.timeStamp = (String) payResponse.getResult().get("timestamp");
                            request.packageValue = (String) payResponse.getResult().get("package");
                            request.sign = (String) payResponse.getResult().get("sign");
                            api = WXAPIFactory.createWXAPI(JxsDataPayActivity.this, (String) payResponse.getResult().get("appid"));
                            // Only the request is sent here; the WeChat result is not handled in
                            // this activity, and the purchased banner is updated by the status
                            // re-query in onResume when the user comes back.
                            api.sendReq(request);
                        }
                    } else {
                        Toasty.error(JxsDataPayActivity.this, payResponse.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
            }
        }
    };

    /**
     * Message code used only between the Alipay payment thread and mPayHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    @SuppressLint("HandlerLeak")
    private Handler mPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Wraps the raw result map returned by payV2 so its status string can be read.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toasty.success(JxsDataPayActivity.this, "支付宝支付完毕！", Toast.LENGTH_SHORT, true).show();
                    }
                    // Any status other than 9000 ends here without a message to the user.
                    break;
                }
            }
        }
    };
}
