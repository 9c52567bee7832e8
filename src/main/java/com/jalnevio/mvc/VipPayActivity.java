/*
 * Screen for buying or renewing a membership, either for the signed-in user or for a seat whose
 * details arrive as intent extras. The price list is requested on a worker thread and drawn into
 * four fixed package slots. Tapping a slot sets goodsIndex and previews the new expiry date.
 * Submit turns the checked radio button into a payWay code. A balance payment first goes through a
 * server balance check, which may add an online top-up. Any other way creates the order directly.
 * Replies reach the main-thread handler as messages keyed by msg.what. From there it launches the
 * Alipay SDK, the WeChat SDK, a QR-code screen or a success dialog.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dialog.MessagePayDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.PayResult;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class VipPayActivity extends AppCompatActivity {

    /**
     * Intent extra keys, where TYPE holds TYPE_SELF or TYPE_SEAT. initView treats any TYPE other
     * than TYPE_SELF as a seat purchase. TYPE must be present, because initView calls equals on
     * it.
     */
    public static final String TYPE = "Type";
    public static final String TYPE_SELF = "TypeSelf";
    public static final String TYPE_SEAT = "TypeSeat";
    public static final String SEAT_NAME = "SeatName";
    public static final String SEAT_NUMBER = "SeatNumber";
    public static final String SEAT_DATE = "SeatDate";
    public static final String SEAT_ID = "SeatId";

    /**
     * Besides 2 and 1, the codes sent are 4 for system balance, 5 for WeChat QR code and 6 for
     * Alipay QR code. The value is reassigned on each submit from the radio buttons. If no radio
     * is checked, it keeps its last value.
     */
    private int payWay = 2;//支付方式：2-支付宝，1：微信
    /**
     * Position in the price list of the selected package, 0 to 3. It starts at 2 to match setData,
     * which previews the third package's date on load.
     */
    private int goodsIndex = 2;
    /**
     * Both maps are rebuilt in setData with the list position as key, so goodsIndex indexes them
     * directly. checkPay and doPay read the goods id from goodsMap. The QR screen gets its price
     * from goodsPrice.
     */
    private Map<Integer, Integer> goodsMap = new HashMap<Integer, Integer>();//商品ID，key：序号
    private Map<Integer, Integer> goodsPrice = new HashMap<Integer, Integer>();//商品价格，key：序号
    private String type;
    private int seatId;
    private String seatName;
    private String seatNumber;
    private String seatDate;
    /**
     * Base date for renewal previews: the user's stored expiry for TYPE_SELF, otherwise the seat's
     * date. setResultDate only works on clones of it, so it never moves while the screen is open.
     */
    private Calendar cdNow;

    private View laySeat;
    private TextView tvSeatName;
    private TextView tvSeatDate;
    private TextView tvDateResult;
    private View layProduct0;
    private TextView bgProduct0;
    private View layProduct1;
    private TextView bgProduct1;
    private View layProduct2;
    private TextView bgProduct2;
    private View layProduct3;
    private TextView bgProduct3;
    private View layProductA;
    private TextView bgProductA;
    private RadioButton rdbPayAlipay;
    private RadioButton rdbPayWechat;
    private RadioButton rdbPayBalance;
    private TextView btnSubmit;
    private TextView btnOther;
    private TextView tvProductPriceOld0;
    private TextView tvProductPriceOld1;
    private TextView tvProductPriceOld2;
    private TextView tvProductPriceOld3;
    private TextView tvProductPrice0;
    private TextView tvProductDes0;
    private TextView tvProductPrice1;
    private TextView tvProductDes1;
    private TextView tvProductPrice2;
    private TextView tvProductDes2;
    private TextView tvProductPrice3;
    private TextView tvProductDes3;
    private TextView tvProduct0;
    private TextView tvProduct1;
    private TextView tvProduct2;
    private TextView tvProduct3;
    private TextView tvTip;
    private TextView tvLimit;
    private ImageView ivDiscounted0;
    private ImageView ivDiscounted1;
    private ImageView ivDiscounted2;
    private ImageView ivDiscounted3;
    private FloatingActionButton fabWeChat;
    /**
     * Created anew for each WeChat payment, using the app id from that order's reply.
     */
    private IWXAPI api;

    /**
     * Filled from the balance check reply (625). doPay sends them with every order, so they stay 0
     * until a balance check succeeds and keep their last values afterwards.
     */
    private int forecastComplimentaryPaymentFee = 0;
    private int forecastSystemPaymentFee = 0;
    /**
     * Online top-up channel picked in MessagePayDialog when the balance falls short; 0 means none.
     * The order reply consults it only when payWay is none of 1, 2, 5 or 6.
     */
    private int onlinePayWay = 0;

    private static final String TAG = "VipPayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_pay);

        Intent it = getIntent();
        type = it.getStringExtra(TYPE);
        seatName = it.getStringExtra(SEAT_NAME);
        seatNumber = it.getStringExtra(SEAT_NUMBER);
        seatDate = it.getStringExtra(SEAT_DATE);
        seatId = it.getIntExtra(SEAT_ID, 0);

        // initView must run first. initEvent attaches listeners to the views it looks up, and
        // loadData hides layProductA, whose clickability the slot listeners test.
        initView();
        initEvent();
        loadData();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.vip_pay_title);

        laySeat = (View)findViewById(R.id.laySeat);
        tvSeatName = (TextView)findViewById(R.id.tvSeatName);
        tvSeatDate = (TextView)findViewById(R.id.tvSeatDate);
        tvDateResult = (TextView)findViewById(R.id.tvDateResult);
        layProduct0 = (View)findViewById(R.id.layProduct0);
        bgProduct0 = (TextView) findViewById(R.id.bgProduct0);
        layProduct1 = (View)findViewById(R.id.layProduct1);
        bgProduct1 = (TextView) findViewById(R.id.bgProduct1);
        layProduct2 = (View)findViewById(R.id.layProduct2);
        bgProduct2 = (TextView) findViewById(R.id.bgProduct2);
        layProduct3 = (View)findViewById(R.id.layProduct3);
        bgProduct3 = (TextView) findViewById(R.id.bgProduct3);
        layProductA = (View)findViewById(R.id.layProductA);
        bgProductA = (TextView) findViewById(R.id.bgProductA);
        rdbPayAlipay = (RadioButton)findViewById(R.id.rdbPayAlipay);
        rdbPayWechat = (RadioButton)findViewById(R.id.rdbPayWechat);
        rdbPayBalance = (RadioButton)findViewById(R.id.rdbPayBalance);
        btnSubmit = (TextView) findViewById(R.id.btnSubmit);
        btnOther = (TextView) findViewById(R.id.btnOther);
        tvProductPriceOld0 = (TextView) findViewById(R.id.tvProductPriceOld0);
        tvProductPriceOld1 = (TextView) findViewById(R.id.tvProductPriceOld1);
        tvProductPriceOld2 = (TextView) findViewById(R.id.tvProductPriceOld2);
        tvProductPriceOld3 = (TextView) findViewById(R.id.tvProductPriceOld3);
        // setFlags installs the strike-through flag, so each market price is drawn crossed out
        // next to the discounted price.
        tvProductPriceOld0.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG);
        tvProductPriceOld1.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG);
        tvProductPriceOld2.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG);
        tvProductPriceOld3.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG);
        tvProductPrice0 = (TextView) findViewById(R.id.tvProductPrice0);
        tvProductDes0 = (TextView) findViewById(R.id.tvProductDes0);
        tvProductPrice1 = (TextView) findViewById(R.id.tvProductPrice1);
        tvProductDes1 = (TextView) findViewById(R.id.tvProductDes1);
        tvProductPrice2 = (TextView) findViewById(R.id.tvProductPrice2);
        tvProductDes2 = (TextView) findViewById(R.id.tvProductDes2);
        tvProductPrice3 = (TextView) findViewById(R.id.tvProductPrice3);
        tvProductDes3 = (TextView) findViewById(R.id.tvProductDes3);
        ivDiscounted0 = (ImageView) findViewById(R.id.ivDiscounted0);
        ivDiscounted1 = (ImageView) findViewById(R.id.ivDiscounted1);
        ivDiscounted2 = (ImageView) findViewById(R.id.ivDiscounted2);
        ivDiscounted3 = (ImageView) findViewById(R.id.ivDiscounted3);
        tvProduct0 = (TextView)findViewById(R.id.tvProduct0);
        tvProduct1 = (TextView)findViewById(R.id.tvProduct1);
        tvProduct2 = (TextView)findViewById(R.id.tvProduct2);
        tvProduct3 = (TextView)findViewById(R.id.tvProduct3);
        tvTip = (TextView)findViewById(R.id.tvTip);
        fabWeChat = (FloatingActionButton)findViewById(R.id.fabWeChat);
        tvLimit = (TextView)findViewById(R.id.tvLimit);
        // The add-WeChat button is shown only when UserData holds a non-empty WeChat id.
        if (UserData.getWeChatId(VipPayActivity.this).isEmpty()) {
            fabWeChat.setVisibility(View.GONE);
        }

        // The self case bases previews on the stored expiry from UserData. The seat case uses
        // seatDate and also labels the seat with its name and number.
        if (type.equals(TYPE_SELF)) {
            laySeat.setVisibility(View.GONE);
            cdNow = Common.getCalendarFromString(UserData.getExpireDate(VipPayActivity.this));
        }
        else {
            cdNow = Common.getCalendarFromString(seatDate);
            tvSeatName.setText("座席姓名：" + seatName + "【" + seatNumber + "】");
            tvSeatDate.setText(Common.getExpireDate(seatDate));

            // The seat's expiry text, as formatted by Common.getExpireDate, turns red when it
            // contains the marker 已到期.
            if (tvSeatDate.getText().toString().contains("已到期")){
                tvSeatDate.setTextColor(Color.parseColor("#CC3333"));
            }
        }

        tvLimit.setText("非会员，在免费体验期可每天外呼 40 次");

        // Role types 2 and 3 do not get the system-balance option.
        if (UserData.getRoleType(VipPayActivity.this) == 2 || UserData.getRoleType(VipPayActivity.this) == 3) {
            rdbPayBalance.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Most controls are wrapped in Common.isNotFastDoubleClick so a quick double tap
                // fires only once. The back arrow ends the same way as the system back key.
                if (Common.isNotFastDoubleClick()) {
                    refreshBeforeClose();
                }
            }
        });

        findViewById(R.id.layPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent it = new Intent(VipPayActivity.this, WebActivity.class);
                    it.putExtra("Url", "https://m.appsite.example/privacy.html");
                    it.putExtra("Title", getResources().getString(R.string.mine_privacy));
                    // Request code 103 has no branch in onActivityResult, so returning from the
                    // web page changes nothing here.
                    VipPayActivity.this.startActivityForResult(it, 103);
                }
            }
        });

        findViewById(R.id.layVipService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent it = new Intent(VipPayActivity.this, WebActivity.class);
                    it.putExtra("Url", "https://m.appsite.example/vip_service.html");
                    it.putExtra("Title", getResources().getString(R.string.mine_vip_service));
                    VipPayActivity.this.startActivityForResult(it, 103);
                }
            }
        });

        layProduct0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setResultDate runs before goodsIndex changes. If the tag is still null because
                // prices have not loaded, or cannot be parsed, the exception skips the whole
                // selection and only clears the preview text.
                try {
                    setResultDate(Common.parseInt(layProduct0.getTag().toString()));

                    goodsIndex = 0;
                    bgProduct0.setBackgroundResource(R.mipmap.ic_box_select);
                    bgProduct1.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct2.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct3.setBackgroundResource(R.mipmap.ic_box);
                    // layProductA is hidden by loadData, and its background is reset only while it
                    // is clickable.
                    if (layProductA.isClickable()) {
                        bgProductA.setBackgroundResource(R.mipmap.ic_box);
                    }
                }
                catch (Exception ex) {
                    tvDateResult.setText("");
                }
            }
        });
        // Same pattern as layProduct0, selecting list position 1 and highlighting only bgProduct1.
        layProduct1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    setResultDate(Common.parseInt(layProduct1.getTag().toString()));

                    goodsIndex = 1;
                    bgProduct1.setBackgroundResource(R.mipmap.ic_box_select);
                    bgProduct0.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct2.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct3.setBackgroundResource(R.mipmap.ic_box);
                    if (layProductA.isClickable()) {
                        bgProductA.setBackgroundResource(R.mipmap.ic_box);
                    }
                }
                catch (Exception ex) {
                    tvDateResult.setText("");
                }
            }
        });
        // List position 2, which is also the slot previewed by default after setData.
        layProduct2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    setResultDate(Common.parseInt(layProduct2.getTag().toString()));

                    goodsIndex = 2;
                    bgProduct2.setBackgroundResource(R.mipmap.ic_box_select);
                    bgProduct0.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct1.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct3.setBackgroundResource(R.mipmap.ic_box);
                    if (layProductA.isClickable()) {
                        bgProductA.setBackgroundResource(R.mipmap.ic_box);
                    }
                }
                catch (Exception ex) {
                    tvDateResult.setText("");
                }
            }
        });
        // List position 3, the last slot that setData fills.
        layProduct3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    setResultDate(Common.parseInt(layProduct3.getTag().toString()));

                    goodsIndex = 3;
                    bgProduct3.setBackgroundResource(R.mipmap.ic_box_select);
                    bgProduct0.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct1.setBackgroundResource(R.mipmap.ic_box);
                    bgProduct2.setBackgroundResource(R.mipmap.ic_box);
                    if (layProductA.isClickable()) {
                        bgProductA.setBackgroundResource(R.mipmap.ic_box);
                    }
                }
                catch (Exception ex) {
                    tvDateResult.setText("");
                }
            }
        });

        // The QR-code button applies only to Alipay and WeChat, so choosing balance hides it.
        rdbPayAlipay.setOnClickListener(v -> btnOther.setVisibility(View.VISIBLE));
        rdbPayWechat.setOnClickListener(v -> btnOther.setVisibility(View.VISIBLE));
        rdbPayBalance.setOnClickListener(v -> btnOther.setVisibility(View.GONE));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // The radio state is read when submit is tapped, not when it changes.
                    if (rdbPayAlipay.isChecked()) {
                        payWay = 2;//支付宝
                    }
                    else if (rdbPayWechat.isChecked()) {
                        payWay = 1;//微信
                    }
                    else if (rdbPayBalance.isChecked()) {
                        payWay = 4;//系统余额
                    }

                    // A balance payment needs a confirmation and a server balance check first
                    // (checkPay, then the 625 reply), which can add an online top-up. The other
                    // ways create the order at once.
                    if (payWay == 4) {
                        checkPay();
                    }
                    else {
                        doPay();
                    }
                }
            }
        });

        //点击加微信号
        fabWeChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Common.AddWeChatWithConfirm(VipPayActivity.this);
                }
            }
        });

        //扫码支付
        btnOther.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Maps the checked radio to its QR variant: Alipay 2 becomes 6 and WeChat 1
                    // becomes 5. The order reply then opens PayQrcodeActivity instead of an SDK.
                    // The button is hidden while balance is chosen.
                    if (rdbPayAlipay.isChecked()) {
                        payWay = 6;//支付宝二维码
                    }
                    else if (rdbPayWechat.isChecked()) {
                        payWay = 5;//微信二维码
                    }

                    doPay();
                }
            }
        });
    }

    /**
     * 设置续期后的日期
     * @param days
     */
    private void setResultDate(int days) {
        // Works on a copy so cdNow never shifts; without the clone, each tap would stack its days
        // on the previous tap's result. When Common.getGapCount from now to cdNow is 0 or less,
        // the renewal counts from today, otherwise from cdNow. Example with a 30-day package: a
        // gap of 10 gives cdNow plus 30, and a gap of 0 gives today plus 30.
        Calendar cdNow2;
        if (Common.getGapCount(Calendar.getInstance().getTime(), cdNow.getTime()) <= 0) {
            cdNow2 = Calendar.getInstance();
        }
        else {
            cdNow2 = (Calendar)cdNow.clone();
        }
        cdNow2.add(Calendar.DATE, days);
        tvDateResult.setText(Common.getDateStringShort(cdNow2) + "，实际续期 " + days + " 天");
    }

    /**
     * 显示成功提示
     * @param message
     */
    private void showSuccess(String message) {
        // The dialog cannot be cancelled, so its close button is the only way out. That button
        // refreshes the expiry and finishes the screen.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelAble(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                refreshBeforeClose();
            }
        });
        builder.create().show();
    }

    /**
     * 储存订单号
     */
    private void setOrderId(Context ctx, int orderId) {
        // The last order's id sits in the PayData preferences so cancelPay can read it later from
        // a worker thread. apply updates the in-memory values at once, and each new order
        // overwrites them.
        SharedPreferences prefs = ctx.getSharedPreferences("PayData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ORDER_ID", orderId);
        editor.apply();
    }

    /**
     * 获取订单号
     */
    public static int getOrderId(Context ctx) {
        // Returns 0 when nothing is stored or the read throws; cancelPay treats 0 as no order to
        // cancel.
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("PayData", Context.MODE_PRIVATE);
            return prefs.getInt("ORDER_ID", 0);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * 储存订单流水号
     */
    private void setOrderNumber(Context ctx, String ord) {
        // Stored next to ORDER_ID in the same PayData file, and overwritten by the same order
        // reply.
        SharedPreferences prefs = ctx.getSharedPreferences("PayData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ORDER_NUMBER", ord);
        editor.apply();
    }

    /**
     * 获取订单流水号
     */
    public static String getOrderNumber(Context ctx) {
        // Returns an empty string when nothing is stored or the read throws.
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("PayData", Context.MODE_PRIVATE);
            return prefs.getString("ORDER_NUMBER", "");
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * 设置数据
     * @param vipPriceArray
     * @param vipTip
     */
    private void setData(JSONArray vipPriceArray, String vipTip) {
        // Rebuilds both maps for every entry, but fills slot views only for positions 0 to 3.
        // Entries past the fourth enter the maps and get no slot. The goodsId and discountPrice
        // casts need fastjson to have returned Integer values.
        tvTip.setText(vipTip);

        goodsMap.clear();
        goodsPrice.clear();
        for(int i = 0; i < vipPriceArray.size(); i++) {
            goodsMap.put(i, (int)vipPriceArray.getJSONObject(i).get("goodsId"));
            goodsPrice.put(i, (int)vipPriceArray.getJSONObject(i).get("discountPrice"));

            if (i == 0) {
                // Price and day count become doubles so the division keeps its fraction. For
                // example, 300 over 30 days gives 10.0, which Common.keepTwo formats for the
                // per-day label.
                double pp = Common.parseInt(vipPriceArray.getJSONObject(i).get("discountPrice").toString());
                double np = Common.parseInt(vipPriceArray.getJSONObject(i).get("numberOfDays").toString());
                String xx = Common.keepTwo(pp / np);// 每天价钱

                tvProductPrice0.setText(((int)pp) + " 元");
                tvProductDes0.setText(xx + " 元/天");
                tvProduct0.setText(vipPriceArray.getJSONObject(i).get("packageName").toString());
                tvProductPriceOld0.setText("市场价 " + Common.parseInt(vipPriceArray.getJSONObject(i).get("normalPrice").toString()) + " 元");
                // The day count is stored as the slot's tag; the tap listeners parse it back to
                // preview the renewal date.
                layProduct0.setTag(np);

                // isDiscounted must arrive as a JSON boolean for this cast; it toggles the
                // discount badge for the slot.
                if ((boolean)(vipPriceArray.getJSONObject(i).get("isDiscounted"))) {
                    ivDiscounted0.setVisibility(View.VISIBLE);
                }
                else {
                    ivDiscounted0.setVisibility(View.GONE);
                }
            }
            else if (i == 1) {
                double pp = Common.parseInt(vipPriceArray.getJSONObject(i).get("discountPrice").toString());
                double np = Common.parseInt(vipPriceArray.getJSONObject(i).get("numberOfDays").toString());
                String xx = Common.keepTwo(pp / np);// 每天价钱

                tvProductPrice1.setText(((int)pp) + " 元");
                tvProductDes1.setText(xx + " 元/天");
                tvProduct1.setText(vipPriceArray.getJSONObject(i).get("packageName").toString());
                tvProductPriceOld1.setText("市场价 " + Common.parseInt(vipPriceArray.getJSONObject(i).get("normalPrice").toString()) + " 元");
                layProduct1.setTag(np);

                if ((boolean)(vipPriceArray.getJSONObject(i).get("isDiscounted"))) {
                    ivDiscounted1.setVisibility(View.VISIBLE);
                }
                else {
                    ivDiscounted1.setVisibility(View.GONE);
                }
            }
            else if (i == 2) {
                double pp = Common.parseInt(vipPriceArray.getJSONObject(i).get("discountPrice").toString());
                double np = Common.parseInt(vipPriceArray.getJSONObject(i).get("numberOfDays").toString());
                String xx = Common.keepTwo(pp / np);// 每天价钱

                tvProductPrice2.setText(((int)pp) + " 元");
                tvProductDes2.setText(xx + " 元/天");
                tvProduct2.setText(vipPriceArray.getJSONObject(i).get("packageName").toString());
                tvProductPriceOld2.setText("市场价 " + Common.parseInt(vipPriceArray.getJSONObject(i).get("normalPrice").toString()) + " 元");
                layProduct2.setTag(np);

                if ((boolean)(vipPriceArray.getJSONObject(i).get("isDiscounted"))) {
                    ivDiscounted2.setVisibility(View.VISIBLE);
                }
                else {
                    ivDiscounted2.setVisibility(View.GONE);
                }
            }
            else if (i == 3) {
                double pp = Common.parseInt(vipPriceArray.getJSONObject(i).get("discountPrice").toString());
                double np = Common.parseInt(vipPriceArray.getJSONObject(i).get("numberOfDays").toString());
                String xx = Common.keepTwo(pp / np);// 每天价钱

                tvProductPrice3.setText(((int)pp) + " 元");
                tvProductDes3.setText(xx + " 元/天");
                tvProduct3.setText(vipPriceArray.getJSONObject(i).get("packageName").toString());
                tvProductPriceOld3.setText("市场价 " + Common.parseInt(vipPriceArray.getJSONObject(i).get("normalPrice").toString()) + " 元");
                layProduct3.setTag(np);
            }
        }

        //当前选中第三项
        setResultDate(Common.parseInt(layProduct2.getTag().toString()));
    }

    /**
     * Returns at once after starting the price request on a worker thread. The slots keep their
     * layout contents until the handler receives the list and calls setData.
     */
    private void loadData() {
        //获取商品价格
        new Thread() {
            public void run() {
                Api.getInstance().handleListVipPrice(handler, VipPayActivity.this);
            }
        }.start();

        layProductA.setVisibility(View.GONE);
        // Only the four numbered slots are used, and layProductA stays hidden.
        layProduct0.setVisibility(View.VISIBLE);
    }

    private void checkPay() {
        // The confirm button starts the balance check on a worker thread with the selected goods
        // id; the reply is handled under 625. This request uses the key goods_id, while doPay
        // sends goodsId.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否确认用系统余额支付会员？");
        builder.setCancelAble(false);
        builder.setPositiveButton("支付", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put("goods_id", goodsMap.get(goodsIndex));

                        Api.getInstance().handleValidSystemBalance(map, handler, VipPayActivity.this);
                    }
                }.start();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Cancels the order saved by the last successful order reply; with no saved order (id 0),
     * nothing is sent. It is called only from mPayHandler when the Alipay status is not 9000.
     */
    private void cancelPay() {
        new Thread() {
            public void run() {
                int orderId = getOrderId(VipPayActivity.this);
                String orderNumber = getOrderNumber(VipPayActivity.this);
                if (orderId > 0) {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("orderId", orderId);
                    jo2.put("orderNumber", orderNumber);

                    Api.getInstance().handleCancelPay(jo2.toString(), handler, VipPayActivity.this);
                }
            }
        }.start();
    }

    //支付
    private void doPay() {
        // Builds the order from the fields as they stand when the worker thread runs. payWay,
        // goodsIndex, seatId and the forecast and online fields must all be set before this call.
        new Thread() {
            public void run() {
                JSONObject jo = new JSONObject();
                jo.put("payWay", payWay);
                jo.put("goodsType", 1);//会员
                jo.put("goodsId", goodsMap.get(goodsIndex));
                // A seatId of 0 leaves targetUserId out of the order.
                if (seatId != 0) {
                    jo.put("targetUserId", seatId);
                }

                // These are sent with every order, direct Alipay or WeChat ones included, holding
                // whatever the last balance check left.
                jo.put("forecastComplimentaryPayAmount", forecastComplimentaryPaymentFee);
                jo.put("forecastSystemPayAmount", forecastSystemPaymentFee);
                jo.put("onlinePayWay", onlinePayWay);

                Api.getInstance().handlePay(jo.toString(), handler, VipPayActivity.this);

                // Runs right after handlePay returns on the worker thread, before any payment has
                // been completed.
                Common.setDataChangedFlag(VipPayActivity.this);
            }
        }.start();
    }

    /**
     * Back does not call super. The expiry refresh (166) is requested and the screen closes; its
     * reply still updates UserData.
     */
    public void onBackPressed() {
        refreshBeforeClose();
    }

    private void refreshBeforeClose() {
        // Used by the back arrow, the back key, the success dialog and a changed QR-screen result.
        // finish is not delayed until the reply arrives.
        Api.getInstance().handleUserExpireDate(handler, VipPayActivity.this);
        finish();
    }

    //Activity的网络请求
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        // The handler is constructed with the activity on the main thread, so it is bound to the
        // main looper. Replies posted from worker threads are therefore handled where views may be
        // touched. Each branch except the network errors parses data result into ResultBean and
        // treats code 10000 as success; any other code shows the server message.
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            switch (msg.what) {
                // Price list reply: vipPriceArray and vipTip feed setData.
                case 503:
                    ResultBean dd1 = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (dd1.getCode() == 10000) {
                        setData((JSONArray) dd1.getResult().get("vipPriceArray"), (String) dd1.getResult().get("vipTip"));
                    }
                    else {
                        Toasty.error(VipPayActivity.this, dd1.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;

                case 509:
                    ResultBean dd = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (dd.getCode() == 10000) {
                        // The order id and number are saved before any payment starts, so
                        // cancelPay can find them if the Alipay flow later fails.
                        int orderId = (int)dd.getResult().get("orderId");
                        String orderNumber = (String)dd.getResult().get("orderNumber");
                        setOrderId(VipPayActivity.this, orderId);
                        setOrderNumber(VipPayActivity.this, orderNumber);

                        // payWay picks the channel first. Only when it is none of 2, 1, 5 or 6
                        // (the balance path, 4) does onlinePayWay choose between an Alipay top-up,
                        // a WeChat top-up or a plain balance success.
                        if (payWay == 2) {//支付宝
                            // PayTask.payV2 blocks until the Alipay flow ends, so it runs on its
                            // own thread. It hands the result map to mPayHandler on the main
                            // thread.
                            Runnable payRunnable = () -> {
                                PayTask alipay = new PayTask(VipPayActivity.this);
                                Map<String,String> result = alipay.payV2((String)dd.getResult().get("alipayPayParams"), true);
                                Message msg0 = new Message();
                                msg0.what = SDK_PAY_FLAG;
                                msg0.obj = result;
                                mPayHandler.sendMessage(msg0);
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                        else if (payWay == 1) {//微信
                            // The request is filled from the reply's wechatPay fields and sent
                            // through the WeChat SDK; no result for it is handled in this class.
                            PayReq request = new PayReq();
                            request.appId = (String)dd.getResult().get("wechatPayAppId");
                            request.partnerId = (String)dd.getResult().get("wechatPayPartnerId");
                            request.prepayId = (String)dd.getResult().get("wechatPayPrepayId");
                            request.nonceStr = (String)dd.getResult().get("wechatPayNonceStr");
                            request.timeStamp = (String)dd.getResult().get("wechatPayTimeStamp");
                            request.packageValue = (String)dd.getResult().get("wechatPayPackage");
                            request.sign = (String)dd.getResult().get("wechatPaySign");

                            api = WXAPIFactory.createWXAPI(VipPayActivity.this, (String)dd.getResult().get("wechatPayAppId"));
                            api.sendReq(request);
                        }
                        else if (payWay == 5) {//微信二维码
                            String url = (String)dd.getResult().get("wechatPayCodeUrl");

                            Intent it = new Intent(VipPayActivity.this, PayQrcodeActivity.class);
                            it.putExtra("Type", "W");
                            it.putExtra("Url", url);
                            // PayTotal is the selected package's discount price from goodsPrice.
                            // Both QR branches use request code 716, which onActivityResult
                            // checks.
                            it.putExtra("PayTotal", goodsPrice.get(goodsIndex));
                            it.putExtra("OrderId", orderId);
                            it.putExtra("OrderNumber", orderNumber);

                            VipPayActivity.this.startActivityForResult(it, 716);
                        }
                        else if (payWay == 6) {//支付宝二维码
                            String url = (String)dd.getResult().get("alipayCodeUrl");

                            Intent it = new Intent(VipPayActivity.this, PayQrcodeActivity.class);
                            it.putExtra("Type", "A");
                            it.putExtra("Url", url);
                            it.putExtra("PayTotal", goodsPrice.get(goodsIndex));
                            it.putExtra("OrderId", orderId);
                            it.putExtra("OrderNumber", orderNumber);

                            VipPayActivity.this.startActivityForResult(it, 716);
                        }

                        //系统产生的付款
                        else if (onlinePayWay == 2) {
                            // Same Alipay flow as payWay 2, reached when the balance check led to
                            // an Alipay top-up.
                            Runnable payRunnable = () -> {
                                PayTask alipay = new PayTask(VipPayActivity.this);
                                Map<String,String> result = alipay.payV2((String)dd.getResult().get("alipayPayParams"), true);
                                Message msg0 = new Message();
                                msg0.what = SDK_PAY_FLAG;
                                msg0.obj = result;
                                mPayHandler.sendMessage(msg0);
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                        else if (onlinePayWay == 1) {
                            // Same WeChat request as payWay 1, reached when the balance check led
                            // to a WeChat top-up.
                            PayReq request = new PayReq();
                            request.appId = (String)dd.getResult().get("wechatPayAppId");
                            request.partnerId = (String)dd.getResult().get("wechatPayPartnerId");
                            request.prepayId = (String)dd.getResult().get("wechatPayPrepayId");
                            request.nonceStr = (String)dd.getResult().get("wechatPayNonceStr");
                            request.timeStamp = (String)dd.getResult().get("wechatPayTimeStamp");
                            request.packageValue = (String)dd.getResult().get("wechatPayPackage");
                            request.sign = (String)dd.getResult().get("wechatPaySign");

                            api = WXAPIFactory.createWXAPI(VipPayActivity.this, (String)dd.getResult().get("wechatPayAppId"));
                            api.sendReq(request);
                        }
                        else {
                            // onlinePayWay is 0 here, so the balance covered the whole amount.
                            showSuccess("系统余额支付完毕！");
                        }
                    }
                    else {
                        Toasty.error(VipPayActivity.this, dd.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;

                // Balance check reply: stores the forecast system and complimentary amounts, then
                // either asks about an online top-up or places the order at once.
                case 625:
                    ResultBean dd3 = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (dd3.getCode() == 10000) {

                        // Fastjson hands decimals back as BigDecimal and whole numbers as Integer.
                        // intValue() drops the fraction, so 12.80 becomes 12.
                        forecastSystemPaymentFee = ((Number)dd3.getResult().get("forecast_system_payment_fee")).intValue();
                        forecastComplimentaryPaymentFee = ((Number)dd3.getResult().get("forecast_complimentary_payment_fee")).intValue();

                        int industryPayment = ((Number)dd3.getResult().get("forecast_online_payment_fee")).intValue();
                        // A positive shortfall asks the user to pay it online, and the chosen
                        // channel becomes onlinePayWay before doPay runs. Cancelling keeps the
                        // forecasts already stored above.
                        if (industryPayment > 0) {
                            MessagePayDialog.Builder builder = new MessagePayDialog.Builder(VipPayActivity.this);
                            builder.setMessage("系统余额不足，还需要支付" + industryPayment + "元，是否确认支付？");// 消息提示框确认
                            builder.setPositiveButton("确认支付", (dialog, which) -> {
                                onlinePayWay = builder.getPayWay();
                                doPay();
                            });

                            builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                        else {
                            // No shortfall, so the order is placed with onlinePayWay as it stands.
                            // With 0, the order reply ends in the balance success dialog.
                            doPay();
                        }
                    }
                    else {
                        Toasty.error(VipPayActivity.this, dd3.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;

                // Cancel reply from cancelPay; it only shows a toast and the screen stays open.
                case 640:
                    //关闭之前的支付申请
                    ResultBean rs = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (rs.getCode() == 10000) {
                        Toasty.info(VipPayActivity.this, "已取消支付！", Toast.LENGTH_LONG, true).show();
                    }
                    else {
                        Toasty.error(VipPayActivity.this, rs.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;

                // Expiry reply: copies hasExpired, expireDate and vipIsBought into UserData, then
                // finishes. The boolean casts need fastjson Boolean values.
                case 166:
                    ResultBean dd4 = JSONObject.parseObject(data.getString("result"), ResultBean.class);
                    if (dd4.getCode() == 10000) {
                        boolean hasExpired = (boolean)dd4.getResult().get("hasExpired");
                        UserData.setHasExpire(VipPayActivity.this, hasExpired);
                        UserData.setExpireDate(VipPayActivity.this, (String)dd4.getResult().get("expireDate"));
                        UserData.setVipHasBought(VipPayActivity.this, (boolean)dd4.getResult().get("vipIsBought"));

                        finish();
                    }
                    else {
                        Toasty.error(VipPayActivity.this, dd4.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;

                // The network-error codes carry no result payload, so they only show a toast.
                case 998:
                    Toasty.error(VipPayActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                    break;

                case 999:
                    Toasty.error(VipPayActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;

                // Finishes this screen and starts LoginActivity in a cleared new task, so no
                // screen remains on the back stack.
                case 997:
                    Toasty.error(VipPayActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                    VipPayActivity.this.finish();
                    Intent it = new Intent();
                    it.setClass(VipPayActivity.this.getApplicationContext(), LoginActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    VipPayActivity.this.startActivity(it);
                    break;
            }
        }
    };

    /**
     * The msg.what that the Alipay worker threads use when posting the SDK result to mPayHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mPayHandler = new Handler() {
        // Also bound to the main looper, and it wraps the SDK result map in PayResult. Any status
        // other than 9000 cancels the saved order on the server.
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String,String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    showSuccess("支付宝支付成功！");
                }
                else {
                    cancelPay();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // extras may be null, which skips the refresh. Only a return to request 716 whose
        // DataChanged extra equals Y refreshes the expiry and closes the screen.
        Bundle extras = Common.getIntentExtras(data);

        //支付成功之后
        if (requestCode == 716 && extras != null && extras.getString("DataChanged").equals("Y")) {
            refreshBeforeClose();
        }
    }
}
