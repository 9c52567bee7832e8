/*
 * Shows the data-download plans a user can buy and starts payment for the chosen plan through
 * Alipay or WeChat. onCreate builds the views, attaches listeners and requests the goods list. The
 * reply comes back through the shared handler: code 193 fills up to five fixed product rows via
 * setShow, which then selects the first row. Tapping a row stores its goods id in goodsId, the
 * radio buttons set payWay, and submit runs doPay on a worker thread; the code 182 reply passes
 * the returned order fields to the Alipay or WeChat SDK. Agent and OEM users only get a blocking
 * dialog that closes the screen.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodDataPayActivity extends AppCompatActivity {

    private static final String TAG = "GoodDataPayActivity";
    /**
     * tvPayEnd is looked up in initView but nothing in this class writes to it yet; btnSubmit is
     * hidden for agent and OEM users in onCreate.
     */
    private TextView tvPayEnd, btnSubmit;
    private RadioButton rdbPayAlipay, rdbPayWechat;
    /**
     * Five fixed product rows, each with a name, a price, a hidden goods-id holder and a discount
     * flag. setShow fills them by list index 0 to 4, so showing more plans means adding views,
     * fields, lookups, a listener and another branch in setShow.
     */
    private View layProduct1, layProduct2, layProduct3, layProduct4, layProduct5;
    private TextView tvProduct1, tvProductPrice1, tvGoodsId1;
    private TextView tvProduct2, tvProductPrice2, tvGoodsId2;
    private TextView tvProduct3, tvProductPrice3, tvGoodsId3;
    private TextView tvProduct4, tvProductPrice4, tvGoodsId4;
    private TextView tvProduct5, tvProductPrice5, tvGoodsId5;
    private ImageView ivRight, ivFlag1, ivFlag2, ivFlag3, ivFlag4, ivFlag5;
    /**
     * payWay uses 1 for WeChat and 2 for Alipay, so Alipay is used until the WeChat radio is
     * clicked. goodsId starts at 1, but setShow overwrites it with the first row's id once the
     * list arrives.
     */
    private int payWay = 2, goodsId = 1;
    private boolean hasDoPay = false;
    /**
     * Recreated from the appid in every successful WeChat order reply, so it always holds the
     * client for the most recent order.
     */
    private IWXAPI api;
    private View layRight;

    /**
     * Built without a Looper argument, so it is bound to the thread that constructs the activity,
     * which is the main thread. handleMessage therefore runs on the UI thread, which the toasts,
     * view updates and startActivity calls below rely on.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ResultBean result;
            // Each reply carries its raw JSON text in the bundle under "result", and each success
            // branch parses it into a bean before reading any field.
            Bundle data = msg.getData();
            switch (msg.what) {
                // Goods list reply: code 10000 is the only code treated as success and hands the
                // parsed list to setShow. Any other code shows the server's message as an error
                // toast.
                case 193:
                    ListResultBean listResultBean;
                    listResultBean = JSONObject.parseObject(data.getString("result"), ListResultBean.class);
                    if (listResultBean.getCode() == 10000) {
                        setShow(listResultBean.getResult());
                    } else {
                        Toasty.error(GoodDataPayActivity.this, listResultBean.getMessage(), 1, true).show();
                    }
                    break;
                // Order reply: on success the branch is chosen by the current payWay, not by
                // anything in the reply. If the user switches the radio button while the request
                // is in flight, the reply is routed to the newly selected SDK.
                case 182:
                    result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (result.getCode() == 10000) {
                        if (payWay == 2) {
                            final ResultBean payResult = result;
                            // The Alipay order string sits under "pay_result". The result of pay()
                            // is discarded here, so nothing on this screen reacts when the payment
                            // finishes.
                            Runnable payRunnable = () -> {
                                PayTask alipay = new PayTask(GoodDataPayActivity.this);
                                String payInfo = (String) payResult.getResult().get("pay_result");
                                alipay.pay(payInfo, true);
                            };
                            // 必须异步调用
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else if (payWay == 1) {
                            // Each field comes from the reply map under the key WeChat's PayReq
                            // expects, and each value must arrive as a JSON string because it is
                            // cast to String. The same appid is used for the request and for the
                            // API client below.
                            PayReq req = new PayReq();
                            req.appId = (String) result.getResult().get("appid");
                            req.partnerId = (String) result.getResult().get("partnerid");
                            req.prepayId = (String) result.getResult().get("prepayid");
                            req.nonceStr = (String) result.getResult().get("noncestr");
                            req.timeStamp = (String) result.getResult().get("timestamp");
                            req.packageValue = (String) result.getResult().get("package");
                            req.sign = (String) result.getResult().get("sign");
                            api = WXAPIFactory.createWXAPI(GoodDataPayActivity.this, (String) result.getResult().get("appid"));
                            api.sendReq(req);
                        }
                    } else {
                        Toasty.error(GoodDataPayActivity.this, result.getMessage(), 1, true).show();
                    }
                    break;
                // On success, opens WebActivity with the login URL from "skb_login_url" and help
                // and service extras. The help page depends on the role type: 1, 4 or 5 get one
                // page, 2 gets another, and every other value gets a third.
                case 261:
                    result = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (result.getCode() == 10000) {
                        Intent intent = new Intent(GoodDataPayActivity.this, WebActivity.class);
                        intent.putExtra("Url", (String) result.getResult().get("skb_login_url"));
                        intent.putExtra("Title", "体验精准大数据");
                        intent.putExtra("ShowHelp", true);
                        intent.putExtra("ShowService", true);
                        // getRoleType is read again for each comparison, so a role of 3 is checked
                        // against 1, 4, 5 and 2 before reaching the final branch.
                        if (UserData.getRoleType(GoodDataPayActivity.this) == 1
                                || UserData.getRoleType(GoodDataPayActivity.this) == 4
                                || UserData.getRoleType(GoodDataPayActivity.this) == 5) {
                            intent.putExtra("HelpUrl", "https://m.help.example/h-nd-142.html");
                        } else if (UserData.getRoleType(GoodDataPayActivity.this) == 2) {
                            intent.putExtra("HelpUrl", "https://m.help.example/h-nd-154.html");
                        } else {
                            intent.putExtra("HelpUrl", "https://m.help.example/h-nd-141.html");
                        }
                        intent.putExtra("HelpTitle", "如何使用精准大数据？");
                        startActivity(intent);
                    } else {
                        Toasty.error(GoodDataPayActivity.this, result.getMessage(), 1, true).show();
                    }
                    break;
                // Codes 998 and 999 carry no payload and only show an error toast, so after a
                // network failure the product rows stay hidden until the screen is reopened.
                case 998:
                    Toasty.error(GoodDataPayActivity.this, "连接超时！", 1, true).show();
                    break;
                case 999:
                    Toasty.error(GoodDataPayActivity.this, "连接失败！", 1, true).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initEvent attaches listeners to views that initView looked up, and it
        // would throw on null views if the two were swapped. loadData comes last, so the row
        // listeners exist before setShow calls performClick.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_data_pay);
        initView();
        initEvent();
        loadData();

        // loadData has already been called, so the list request still goes out for agent and OEM
        // users even though the submit button is hidden and the dialog is shown.
        if (UserData.getForAgent(this) || UserData.getForOEM(this)) {
            btnSubmit.setVisibility(View.GONE);
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            // The dialog has no close icon and cannot be cancelled, so its single button is the
            // only way out, and that button also finishes the activity.
            builder.setShowClose(false);
            builder.setCancelAble(false);
            builder.setMessage("想了解精准大数据服务，请联系您的客户经理！");
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        } else {
            showEndDate();
        }
    }

    /**
     * Requests the plans of goods type 10. doPay sends the same goods type, as a number rather
     * than a string, so a change to one should be made to the other.
     */
    private void loadData() {
        Map<String, Object> map = new HashMap<>();
        map.put("goods_type", "10");
        map.put("app_version_type", 1);
        Api.getInstance().handleListGoods(map, handler, this);
    }

    /**
     * Looks up every view that the listeners and setShow use, so it must run before initEvent.
     */
    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_good_data_title);

        tvPayEnd = (TextView) findViewById(R.id.tvPayEnd);
        layProduct1 = findViewById(R.id.layProduct1);
        tvProduct1 = (TextView) findViewById(R.id.tvProduct1);
        tvProductPrice1 = (TextView) findViewById(R.id.tvProductPrice1);
        tvGoodsId1 = (TextView) findViewById(R.id.tvGoodsId1);
        ivFlag1 = (ImageView) findViewById(R.id.ivFlag1);
        layProduct2 = findViewById(R.id.layProduct2);
        tvProduct2 = (TextView) findViewById(R.id.tvProduct2);
        tvProductPrice2 = (TextView) findViewById(R.id.tvProductPrice2);
        tvGoodsId2 = (TextView) findViewById(R.id.tvGoodsId2);
        ivFlag2 = (ImageView) findViewById(R.id.ivFlag2);
        layProduct3 = findViewById(R.id.layProduct3);
        tvProduct3 = (TextView) findViewById(R.id.tvProduct3);
        tvProductPrice3 = (TextView) findViewById(R.id.tvProductPrice3);
        tvGoodsId3 = (TextView) findViewById(R.id.tvGoodsId3);
        ivFlag3 = (ImageView) findViewById(R.id.ivFlag3);
        layProduct4 = findViewById(R.id.layProduct4);
        tvProduct4 = (TextView) findViewById(R.id.tvProduct4);
        tvProductPrice4 = (TextView) findViewById(R.id.tvProductPrice4);
        tvGoodsId4 = (TextView) findViewById(R.id.tvGoodsId4);
        ivFlag4 = (ImageView) findViewById(R.id.ivFlag4);
        layProduct5 = findViewById(R.id.layProduct5);
        tvProduct5 = (TextView) findViewById(R.id.tvProduct5);
        tvProductPrice5 = (TextView) findViewById(R.id.tvProductPrice5);
        tvGoodsId5 = (TextView) findViewById(R.id.tvGoodsId5);
        ivFlag5 = (ImageView) findViewById(R.id.ivFlag5);
        btnSubmit = (TextView) findViewById(R.id.btnSubmit);

        layRight = findViewById(R.id.layRight);
        // The right-hand header action is shown with a tip icon and a rotating animation; clicking
        // it opens the tip screen set up in initEvent.
        layRight.setVisibility(View.VISIBLE);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);

        View tvOther = findViewById(R.id.tvOther);
        tvOther.setVisibility(View.VISIBLE);

        rdbPayAlipay = (RadioButton) findViewById(R.id.rdbPayAlipay);
        rdbPayWechat = (RadioButton) findViewById(R.id.rdbPayWechat);

        // All product rows start hidden, and only setShow makes them visible once the list
        // arrives. If the list never loads, the user sees no plans.
        layProduct1.setVisibility(View.GONE);
        layProduct2.setVisibility(View.GONE);
        layProduct3.setVisibility(View.GONE);
        layProduct4.setVisibility(View.GONE);
        layProduct5.setVisibility(View.GONE);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // isNotFastDoubleClick filters out repeated taps, so a quick double tap on back
                // closes the screen only once.
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });

        findViewById(R.id.btnDemo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Common.isNotFastDoubleClick()) {
                    Thread thread = new Thread() {
                        public void run() {
                        }
                    };
                    thread.start();
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The same guard keeps a double tap from starting two order requests, because each
                // call to doPay starts a new thread and request.
                if (Common.isNotFastDoubleClick()) {
                    doPay();
                }
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShowTipActivity always gets the tip image. The web event, title and page are
                // added only when UserData.getShowHelp is true.
                Intent intent = new Intent();
                intent.setClass(GoodDataPayActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_good_data);
                if (UserData.getShowHelp(GoodDataPayActivity.this)) {
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "查看精准大数据服务权益");
                    intent.putExtra("WebUrl", "https://m.help.example/h-nd-137.html");
                }
                startActivity(intent);
            }
        });

        // Each row listener follows the same pattern: read the goods id that setShow stored in
        // that row's hidden text view, give that row the pressed radio icon, and give the other
        // four rows the normal icon. For example, if tvGoodsId1 holds "27", tapping row 1 sets
        // goodsId to 27.
        layProduct1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsId = Common.parseInt(tvGoodsId1.getText().toString());
                Drawable drawable = getResources().getDrawable(R.mipmap.radio_normal_press);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tvProduct1.setCompoundDrawables(drawable, null, null, null);

                // One normal-icon drawable instance is shared by the four other rows. Its bounds
                // are set once, before any of them uses it.
                Drawable drawable1 = getResources().getDrawable(R.mipmap.radio_normal);
                /// 这一步必须要做,否则不会显示.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                tvProduct2.setCompoundDrawables(drawable1, null, null, null);
                tvProduct3.setCompoundDrawables(drawable1, null, null, null);
                tvProduct4.setCompoundDrawables(drawable1, null, null, null);
                tvProduct5.setCompoundDrawables(drawable1, null, null, null);
            }
        });
        // Same as row 1, using row 2's id holder.
        layProduct2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsId = Common.parseInt(tvGoodsId2.getText().toString());
                Drawable drawable = getResources().getDrawable(R.mipmap.radio_normal_press);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tvProduct2.setCompoundDrawables(drawable, null, null, null);

                Drawable drawable1 = getResources().getDrawable(R.mipmap.radio_normal);
                /// 这一步必须要做,否则不会显示.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                tvProduct1.setCompoundDrawables(drawable1, null, null, null);
                tvProduct3.setCompoundDrawables(drawable1, null, null, null);
                tvProduct4.setCompoundDrawables(drawable1, null, null, null);
                tvProduct5.setCompoundDrawables(drawable1, null, null, null);
            }
        });
        // Same as row 1, using row 3's id holder.
        layProduct3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsId = Common.parseInt(tvGoodsId3.getText().toString());
                Drawable drawable = getResources().getDrawable(R.mipmap.radio_normal_press);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tvProduct3.setCompoundDrawables(drawable, null, null, null);

                Drawable drawable1 = getResources().getDrawable(R.mipmap.radio_normal);
                /// 这一步必须要做,否则不会显示.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                tvProduct2.setCompoundDrawables(drawable1, null, null, null);
                tvProduct1.setCompoundDrawables(drawable1, null, null, null);
                tvProduct4.setCompoundDrawables(drawable1, null, null, null);
                tvProduct5.setCompoundDrawables(drawable1, null, null, null);
            }
        });
        // Same as row 1, using row 4's id holder.
        layProduct4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsId = Common.parseInt(tvGoodsId4.getText().toString());
                Drawable drawable = getResources().getDrawable(R.mipmap.radio_normal_press);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tvProduct4.setCompoundDrawables(drawable, null, null, null);

                Drawable drawable1 = getResources().getDrawable(R.mipmap.radio_normal);
                /// 这一步必须要做,否则不会显示.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                tvProduct2.setCompoundDrawables(drawable1, null, null, null);
                tvProduct1.setCompoundDrawables(drawable1, null, null, null);
                tvProduct3.setCompoundDrawables(drawable1, null, null, null);
                tvProduct5.setCompoundDrawables(drawable1, null, null, null);
            }
        });
        // Same as row 1, using row 5's id holder.
        layProduct5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsId = Common.parseInt(tvGoodsId5.getText().toString());
                Drawable drawable = getResources().getDrawable(R.mipmap.radio_normal_press);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tvProduct5.setCompoundDrawables(drawable, null, null, null);

                Drawable drawable1 = getResources().getDrawable(R.mipmap.radio_normal);
                /// 这一步必须要做,否则不会显示.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                tvProduct2.setCompoundDrawables(drawable1, null, null, null);
                tvProduct1.setCompoundDrawables(drawable1, null, null, null);
                tvProduct3.setCompoundDrawables(drawable1, null, null, null);
                tvProduct4.setCompoundDrawables(drawable1, null, null, null);
            }
        });

        // These are click listeners, not checked-change listeners, so payWay changes only when the
        // user taps a radio button, not when the check state is set in code.
        rdbPayAlipay.setOnClickListener((v) -> payWay = 2);
        rdbPayWechat.setOnClickListener((v) -> payWay = 1);

    }

    /**
     * Expects each map to hold "number", "price", "id" and "is_discounted". The first three are
     * read with toString(), so a missing key throws; the last is cast to Boolean and unboxed, so
     * it must be present and boolean.
     */
    private void setShow(List<Map<String,Object>> list) {
        // Only sizes 1 to 5 change visibility. For 0 or more than 5 items the rows keep their
        // previous state, which on the first load is all GONE from initView.
        if(list.size() == 1){
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.GONE);
            layProduct3.setVisibility(View.GONE);
            layProduct4.setVisibility(View.GONE);
            layProduct5.setVisibility(View.GONE);
        }
        if(list.size() == 2){
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.GONE);
            layProduct4.setVisibility(View.GONE);
            layProduct5.setVisibility(View.GONE);
        }
        if(list.size() == 3){
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.VISIBLE);
            layProduct4.setVisibility(View.GONE);
            layProduct5.setVisibility(View.GONE);
        }
        if(list.size() == 4){
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.VISIBLE);
            layProduct4.setVisibility(View.VISIBLE);
            layProduct5.setVisibility(View.GONE);
        }
        if(list.size() == 5){
            layProduct1.setVisibility(View.VISIBLE);
            layProduct2.setVisibility(View.VISIBLE);
            layProduct3.setVisibility(View.VISIBLE);
            layProduct4.setVisibility(View.VISIBLE);
            layProduct5.setVisibility(View.VISIBLE);
        }
        // Index i fills row i+1, and entries from index 5 onward are ignored. For example,
        // {number: 50, price: 99, id: 3, is_discounted: true} at index 0 puts 50 into row 1's
        // download text and "99 元" into its price, stores "3" as its goods id, and shows its
        // discount flag.
        for(int i=0;i< list.size();i++){
            if(i==0){
                tvProduct1.setText("每天可下载"+ list.get(i).get("number").toString() +"家企业数据");
                tvProductPrice1.setText(list.get(i).get("price").toString() +" 元");
                tvGoodsId1.setText(list.get(i).get("id").toString());
                // INVISIBLE rather than GONE keeps the flag's space, so rows with and without a
                // discount keep the same layout.
                if((Boolean)list.get(i).get("is_discounted")){
                    ivFlag1.setVisibility(View.VISIBLE);
                }else{
                    ivFlag1.setVisibility(View.INVISIBLE);
                }
            }
            if(i==1){
                tvProduct2.setText("每天可下载"+ list.get(i).get("number").toString() +"家企业数据");
                tvProductPrice2.setText(list.get(i).get("price").toString() +" 元");
                tvGoodsId2.setText(list.get(i).get("id").toString());
                if((Boolean)list.get(i).get("is_discounted")){
                    ivFlag2.setVisibility(View.VISIBLE);
                }else{
                    ivFlag2.setVisibility(View.INVISIBLE);
                }
            }
            if(i==2){
                tvProduct3.setText("每天可下载"+ list.get(i).get("number").toString() +"家企业数据");
                tvProductPrice3.setText(list.get(i).get("price").toString() +" 元");
                tvGoodsId3.setText(list.get(i).get("id").toString());
                if((Boolean)list.get(i).get("is_discounted")){
                    ivFlag3.setVisibility(View.VISIBLE);
                }else{
                    ivFlag3.setVisibility(View.INVISIBLE);
                }
            }
            if(i==3){
                tvProduct4.setText("每天可下载"+ list.get(i).get("number").toString() +"家企业数据");
                tvProductPrice4.setText(list.get(i).get("price").toString() +" 元");
                tvGoodsId4.setText(list.get(i).get("id").toString());
                if((Boolean)list.get(i).get("is_discounted")){
                    ivFlag4.setVisibility(View.VISIBLE);
                }else{
                    ivFlag4.setVisibility(View.INVISIBLE);
                }
            }
            if(i==4){
                tvProduct5.setText("每天可下载"+ list.get(i).get("number").toString() +"家企业数据");
                tvProductPrice5.setText(list.get(i).get("price").toString() +" 元");
                tvGoodsId5.setText(list.get(i).get("id").toString());
                if((Boolean)list.get(i).get("is_discounted")){
                    ivFlag5.setVisibility(View.VISIBLE);
                }else{
                    ivFlag5.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Selects the first plan by running row 1's listener, so goodsId matches a loaded product
        // before the user taps anything. This also runs for an empty list, and then goodsId comes
        // from whatever tvGoodsId1 already contains.
        layProduct1.performClick();
    }

    /**
     * Runs the order request on a new thread so the main thread is not blocked. The reply comes
     * back to the handler under code 182, where payWay decides which SDK receives it.
     */
    private void doPay() {
        Thread thread = new Thread() {
            public void run() {
                hasDoPay = true;
                JSONObject jsonObject = new JSONObject();
                /// 支付方式：1：微信，2：支付宝
                jsonObject.put("pay_way", payWay);
                /// 购买类型：10:大数据
                jsonObject.put("goods_type", 10);
                // goodsId and payWay are read when this thread runs, so they reflect the row and
                // payment radio selected at the moment of the tap.
                jsonObject.put("goods_id", goodsId);
                jsonObject.put("app_version_type", 1);
                // The data-changed flag is set right after handlePayResponse returns, whether or
                // not the order succeeded or was paid.
                Api.getInstance().handlePayResponse(jsonObject.toString(), handler, GoodDataPayActivity.this);
                Common.setDataChangedFlag(GoodDataPayActivity.this);
            }
        };
        thread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showEndDate(){
    }

}
