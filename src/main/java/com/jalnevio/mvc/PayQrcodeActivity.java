/*
 * Shows a payment QR code, drawn on the device from the URL in the launching intent, and polls the
 * server once a second for that order's payment status. onCreate reads the extras, fills the views
 * and starts the timer. The timer task and the cancel thread call Api off the main thread and pass
 * the shared handler, which switches on msg.what to show toasts, close the screen or go to login.
 * destroyPayTimer stops polling; it is called on a final payment status, in onPause while
 * finishing, and in onDestroy.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PayQrcodeActivity extends AppCompatActivity {
    private static final String TAG = "PayQrcodeActivity";
    // 支付类型
    public static final String TYPE = "Type";
    // 支付总金额
    public static final String PAY_TOTAL = "PayTotal";
    // 订单ID
    public static final String ORDER_ID = "OrderId";
    // 订单号
    public static final String ORDER_NUMBER = "OrderNumber";
    // 支付类型 A-支付宝，其他-微信支付
    private String type;
    // 支付总金额
    private int payTotal;
    // 订单ID
    private int orderId;
    // 订单号
    private String orderNumber;
    // 二维码链接
    public static final String URL = "Url";
    // 二维码链接
    private String url;

    private TextView tvPayTotal;
    private TextView tvType;
    private ImageView ivQrcode;

    /**
     * The task and the timer are created together in initPayTimer and both set back to null in
     * destroyPayTimer.
     */
    TimerTask timerPayTask;
    private Timer timerPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_qrcode);
        Intent intent = getIntent();
        type = intent.getStringExtra(TYPE);
        // Missing int extras default to 0, and cancelPay sends nothing unless orderId is above 0.
        payTotal = intent.getIntExtra(PAY_TOTAL, 0);
        orderId = intent.getIntExtra(ORDER_ID, 0);
        orderNumber = intent.getStringExtra(ORDER_NUMBER);
        url = intent.getStringExtra(URL);
        // initView reads the fields set above, so the extras must be read first.
        initView();
        initEvent();
        startPayTimer();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        tvPayTotal = (TextView) findViewById(R.id.tvPayTotal);
        tvType = (TextView) findViewById(R.id.tvType);
        ivQrcode = (ImageView) findViewById(R.id.ivQrcode);

        // The integer is shown exactly as passed with no unit conversion, so 25 displays as ￥25.
        tvPayTotal.setText("待支付金额：￥" + payTotal);
        // 支付宝
        if (type.equals("A")) {
            tvType.setText("请用支付宝扫码支付");
            tvType.setTextColor(getResources().getColor(R.color.bluePrimaryDark));
        } else {
            tvType.setText("请用微信扫码支付");
            tvType.setTextColor(getResources().getColor(R.color.greenPrimaryDark));
        }
        // If encoding fails, encodeAsBitmap returns null and the ImageView shows no image.
        Bitmap qrCodeBitmap = encodeAsBitmap(url, 800, 800);
        ivQrcode.setImageBitmap(qrCodeBitmap);
    }

    /**
     * 生成二维码
     *
     * @param text   二维码内容
     * @param width  二维码宽度
     * @param height 二维码高度
     * @return 二维码
     */
    public Bitmap encodeAsBitmap(String text, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        Bitmap mBitmap = null;
        try {
            Map<EncodeHintType, Object> hst = new HashMap<>();
            // A margin of 0 removes the writer's default white border, so the modules fill the
            // requested size.
            hst.put(EncodeHintType.MARGIN, 0);
            BitMatrix bt = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hst);
            // The size is read from the matrix rather than reused from width and height, because
            // the writer can return a larger matrix when the code has more modules than the
            // requested pixels can hold.
            int w = bt.getWidth();
            int h = bt.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row by row at y*w+x, so with w=800 the point (5,2) goes to
                    // index 1605; set modules become opaque black and the rest opaque white.
                    pixels[offset + x] = bt.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The stride is w because each row in the array is exactly w pixels long.
            mBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that this helper rejects are ignored, so a quick double tap does not send
                // two cancel requests.
                if (!Common.isNotFastDoubleClick()) {
                    return;
                }
                // 取消支付
                cancelPay();
            }
        });
        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick()) {
                    return;
                }
                // 标记数据已变更并关闭界面
                Common.setDataChangedFlag(PayQrcodeActivity.this);
                // This does not stop the timer itself; finishing makes onPause run with
                // isFinishing true, and polling stops there.
                finish();
            }
        });
    }

    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * activity, the main thread; replies posted from the timer or cancel thread are therefore
     * handled on the UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result;
            ResultBean resultBean;
            switch (msg.what) {
                case 640: // 已取消支付
                    result = data.getString("result");
                    resultBean = JSONObject.parseObject(result, ResultBean.class);
                    // Any code other than 10000 shows the server's message and leaves the screen
                    // open, so the user can try to cancel again.
                    if (resultBean.getCode() == 10000) {
                        Toasty.info(PayQrcodeActivity.this, "已取消支付！", Toast.LENGTH_LONG, true).show();
                        finish();
                    } else {
                        Toasty.error(PayQrcodeActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 641: // 返回支付结果
                    result = data.getString("result");
                    resultBean = JSONObject.parseObject(result, ResultBean.class);
                    if (resultBean.getCode() == 10000) { // 成功
                        // A status other than 2, 3 or 4 matches no branch, so nothing happens and
                        // the next timer run polls again.
                        if ((int) resultBean.getResult().get("payStatus") == 2) { // 支付成功
                            // The timer is stopped before finish so that no later poll produces a
                            // second toast while the screen is closing.
                            destroyPayTimer();
                            // Only the success branch sets the data-changed flag; the failure and
                            // cancel branches close without it.
                            Common.setDataChangedFlag(PayQrcodeActivity.this);
                            Toasty.success(PayQrcodeActivity.this, "支付成功！", Toast.LENGTH_LONG, true).show();
                            finish();
                        } else if ((int) resultBean.getResult().get("payStatus") == 3) { // 支付失败
                            destroyPayTimer();
                            Toasty.error(PayQrcodeActivity.this, "支付失败！", Toast.LENGTH_LONG, true).show();
                            finish();
                        } else if ((int) resultBean.getResult().get("payStatus") == 4) { // 已取消支付
                            destroyPayTimer();
                            Toasty.error(PayQrcodeActivity.this, "已取消支付！", Toast.LENGTH_LONG, true).show();
                            finish();
                        }
                    } else {
                        Toasty.error(PayQrcodeActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                case 999: // 连接失败
                    Toasty.error(PayQrcodeActivity.this, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;
                case 998: // 连接超时
                    Toasty.error(PayQrcodeActivity.this, "连接超时！", Toast.LENGTH_LONG, true).show();
                    break;
                case 997: // 需重新登录
                    Toasty.error(PayQrcodeActivity.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    // The application context is used, so NEW_TASK is required, and CLEAR_TASK
                    // removes the existing task so that login becomes its only screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    // ----------- 取消支付 -----------//
    private void cancelPay() {
        // The request runs on a new background thread, and its reply comes back through the
        // handler, whose case 640 reports the cancellation.
        new Thread() {
            @Override
            public void run() {
                if (orderId > 0) {
                    JSONObject requestData = new JSONObject();
                    requestData.put("orderId", orderId);
                    requestData.put("orderNumber", orderNumber);
                    Api.getInstance().handleCancelPay(requestData.toString(), handler, PayQrcodeActivity.this);
                }
            }
        }.start();
    }

    // ----------- 支付，定时器处理 -----------//
    private void startPayTimer() {
        // A TimerTask can be scheduled only once, so this must run only after initPayTimer has
        // made a fresh task, as it does once from onCreate.
        if (null == timerPay) {
            initPayTimer();
        }
        // The first run starts immediately on the Timer's own background thread and then repeats
        // every 1000 ms.
        timerPay.schedule(timerPayTask, 0, 1000); // 延时0ms，每隔1000ms毫秒执行一次
    }

    public void initPayTimer() {
        timerPayTask = new TimerTask() {
            @Override
            public void run() {
                // A new map is built on every run, so each poll sends the order fields as they are
                // at that moment.
                Map<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("orderId", orderId);
                requestData.put("orderNumber", orderNumber);
                Api.getInstance().handlePayResult(requestData, handler, PayQrcodeActivity.this);
            }
        };
        timerPay = new Timer();
    }

    /**
     * 销毁定时器
     */
    private void destroyPayTimer() {
        // Setting both fields to null makes repeated calls harmless, which matters because the
        // handler, onPause and onDestroy can all reach this method.
        if (timerPay != null) {
            timerPay.cancel();
            timerPay = null;
        }
        if (timerPayTask != null) {
            timerPayTask.cancel();
            timerPayTask = null;
        }
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        // Polling keeps running while the screen is only paused, so a payment completed in the
        // meantime is still picked up; it stops here only when the activity is really finishing, which
        // also covers the cancel and re-login paths that do not stop the timer themselves.
        if (isFinishing()) {
            destroyPayTimer();
            // 清空传递的数据
            Intent mIntent = getIntent();
            // When the screen is truly closing, the order extras are removed from the launching
            // intent.
            mIntent.removeExtra(TYPE);
            mIntent.removeExtra(PAY_TOTAL);
            mIntent.removeExtra(ORDER_ID);
            mIntent.removeExtra(ORDER_NUMBER);
            mIntent.removeExtra(URL);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This also covers a destroy that was not preceded by a finishing onPause.
        destroyPayTimer();
        super.onDestroy();
    }
}
