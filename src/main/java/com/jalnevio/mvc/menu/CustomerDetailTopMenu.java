/*
 * Shows a popup with five action rows, each of which puts its own code into a Message when
 * clicked: tvCustomerEdit 1, tvCustomerRelease 2, tvAddAppointment 3, tvAddWeChat 4 and tvAddCall
 * 5. The row sends that Message to the caller's Handler and then closes the popup. onCreate
 * inflates the rows and wires the listeners. The constructor then hides rows according to two
 * flags, which needs root to be inflated already when it runs. The receiving Handler tells rows
 * apart only by these what values.
 */
package com.jalnevio.mvc.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.mvc.R;

public class CustomerDetailTopMenu extends PopupWindowUtil {
    private View root;
    private Handler mHandler;
    private boolean isSeat;
    private boolean isManage;

    public CustomerDetailTopMenu(View anchor, Handler mHandler, boolean isSeat, boolean isManage) {
        super(anchor);
        this.mHandler = mHandler;
        this.isSeat = isSeat;
        this.isManage = isManage;
        // This runs after super(anchor) and after mHandler and the flags are set. It reads root,
        // so onCreate must have filled root by this point, or findViewById fails with a null
        // pointer.
        setViewVisible();
    }

    private void setViewVisible() {
        if (!isSeat) {
            root.findViewById(R.id.tvCustomerRelease).setVisibility(View.GONE);
            root.findViewById(R.id.line1).setVisibility(View.GONE);
        }
        // The two checks are independent. For example, with isSeat false and isManage true, the
        // release and add-call rows and their dividers disappear, and only the edit, appointment
        // and WeChat rows stay. Nothing here sets a row back to VISIBLE, so any row that is not
        // hidden keeps the layout's visibility.
        if (isManage) {
            root.findViewById(R.id.tvAddCall).setVisibility(View.GONE);
            root.findViewById(R.id.line4).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_menu_customer_detail, null);
        this.setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));
        TextView tvCustomerEdit = (TextView) root.findViewById(R.id.tvCustomerEdit);
        tvCustomerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads mHandler when clicked, not when set up, so the field assigned
                // after super(anchor) is already in place. sendMessage only queues the message, so
                // the Handler acts on it after this click returns and dismiss has run.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvCustomerRelease = root.findViewById(R.id.tvCustomerRelease);
        tvCustomerRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddAppointment = root.findViewById(R.id.tvAddAppointment);
        tvAddAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddWeChat = root.findViewById(R.id.tvAddWeChat);
        tvAddWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 4;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddCall = root.findViewById(R.id.tvAddCall);
        tvAddCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 5;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        setContentView(root);
    }
}
