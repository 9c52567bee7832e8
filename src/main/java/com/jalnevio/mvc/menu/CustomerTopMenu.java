/*
 * Shows a popup with a single tvCustomerConfig row that sends message code 1 to the caller's
 * Handler and then closes the popup. onCreate builds the view and its listener.
 */
package com.jalnevio.mvc.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.mvc.R;

public class CustomerTopMenu extends PopupWindowUtil {
    private View root;
    private Handler mHandler;

    public CustomerTopMenu(View anchor, Handler mHandler) {
        super(anchor);
        this.mHandler = mHandler;
        setViewVisible();
    }

    private void setViewVisible() {

    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_menu_customer, null);
        this.setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));
        TextView tvCustomerConfig = (TextView) root.findViewById(R.id.tvCustomerConfig);
        tvCustomerConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obtainMessage takes a Message from the pool bound to this Handler. The code 1 is
                // all the receiver gets, with no data attached.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        setContentView(root);
    }
}
