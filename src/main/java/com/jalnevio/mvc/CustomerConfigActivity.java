/*
 * Shows a server-held on/off setting for receiving and saves the user's changes to it. onCreate
 * starts a background load through Api, and the result comes back to the handler as message 236,
 * which puts the value on the switch. A user press sends the new value from another thread.
 * Messages 999 and 998 put the switch back to lastOpen and show a top snackbar. The switch and
 * lastOpen are shared by the listener and the handler.
 */
package com.jalnevio.mvc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.snake.TopSnackbar;

public class CustomerConfigActivity extends AppCompatActivity {

    private static final String TAG = CustomerConfigActivity.class.getSimpleName();

    private Switch switchOpen;

    /**
     * Setting value last known to be held by the server, shown again when a save cannot complete.
     */
    private boolean lastOpen;

    /**
     * Built during activity construction on the main thread, so handleMessage runs there too and
     * may change the switch safely from results that worker threads post.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 236: receive setting loaded, 999: network failure, 998: request timeout
            if (msg.what == 236) {
                String result = msg.getData().getString("result");
                ResultBean resultBean = JSONObject.parseObject(result, ResultBean.class);
                // Only code 10000 applies the loaded value; any other code leaves the switch as it
                // is and shows the server's message in an error toast.
                if (resultBean.getCode() == 10000) {
                    boolean open = (boolean) resultBean.getResult().get("allow_receive");
                    // The listener set in initEvent saves only the user's presses, so applying the
                    // loaded value sends nothing back.
                    lastOpen = open;
                    switchOpen.setChecked(open);
                } else {
                    Toasty.error(CustomerConfigActivity.this, resultBean.getMessage(), 0, true).show();
                }
            } else if (msg.what == 999) {
                // Undoes an optimistic press: if the switch was off and the user turned it on,
                // lastOpen is false, so the switch returns to off.
                switchOpen.setChecked(lastOpen);
                TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(),
                        "\n网络连接失败，请检查手机网络...",
                        0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (msg.what == 998) {
                switchOpen.setChecked(lastOpen);
                TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(),
                        "\n网络连接超时，请检查手机网络...",
                        0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_config);
        initView();
        // The switch listener is attached before initData starts the load; it ignores the loaded
        // value, which is not a press.
        initEvent();
        initData();
    }

    private void initView() {
        TextView titleView = findViewById(R.id.tvTitle);
        titleView.setText(R.string.customer_config);
        switchOpen = findViewById(R.id.switchOpen);
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish runs only when Common.isNotFastDoubleClick returns true.
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });

        switchOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    // Records the value from before the press, the opposite of the new state, so a
                    // failed save can restore it; for example, pressing to true stores false.
                    lastOpen = !isChecked;
                    modifyCustomerSetting(isChecked);
                }
            }
        });
    }

    /**
     * Sends {"allow_receive": isChecked} as a JSON string on a new thread; Api gets the handler so
     * that it can report back on the main thread.
     */
    private void modifyCustomerSetting(final boolean isChecked) {
        new Thread() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("allow_receive", isChecked);
                Api.getInstance().handleModifyCustomerReceiveSetting(jsonObject.toJSONString(),
                        handler, CustomerConfigActivity.this);
            }
        }.start();
    }

    /**
     * Loads the current setting off the main thread; the reply arrives at the handler and is
     * applied there.
     */
    private void initData() {
        new Thread() {
            @Override
            public void run() {
                Api.getInstance().handleGetCustomerReceiveSetting(handler, CustomerConfigActivity.this);
            }
        }.start();
    }
}
