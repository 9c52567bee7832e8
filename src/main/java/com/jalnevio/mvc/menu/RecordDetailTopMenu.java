/*
 * Shows a popup of seven action rows, each posting its own code to the caller's Handler and then
 * closing: tvAddAppointment 1, tvHistory 2, tvAddBlack 3, tvAddCustomer 4, tvAddWeChat 5,
 * tvSendSMS 6 and tvAddCall 7. onCreate inflates and wires the rows. The constructor then hides
 * rows based on its two flags and on values UserData reads for the view's Context. Hiding only
 * ever sets GONE, so a row stays hidden if any one rule hides it.
 */
package com.jalnevio.mvc.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.util.UserData;

public class RecordDetailTopMenu extends PopupWindowUtil {
    private View root;
    private Handler mHandler;
    private boolean canCall;
    private boolean isSeat;

    public RecordDetailTopMenu(View anchor, Handler mHandler, boolean canCall, boolean isSeat) {
        super(anchor);
        this.mHandler = mHandler;
        this.canCall = canCall;
        this.isSeat = isSeat;
        // This must come after the fields are set, since it reads canCall and isSeat. It also
        // reads root, which has to be inflated already.
        setViewVisible();
    }

    private void setViewVisible() {
        // Each row is hidden together with the divider paired to it here (line1, line6, line4,
        // line5), so no stray line is left between visible rows. Keep these pairs in step with the
        // layout.
        if (!isSeat) {
            root.findViewById(R.id.tvAddAppointment).setVisibility(View.GONE);
            root.findViewById(R.id.line1).setVisibility(View.GONE);
            root.findViewById(R.id.tvAddCall).setVisibility(View.GONE);
            root.findViewById(R.id.line6).setVisibility(View.GONE);
        }
        // This overlaps with the isSeat rule, so the call row shows only when isSeat and canCall
        // are both true. Hiding a row that is already hidden changes nothing.
        if (!canCall) {
            root.findViewById(R.id.tvAddCall).setVisibility(View.GONE);
            root.findViewById(R.id.line6).setVisibility(View.GONE);
        }
        // Role types 1, 4 and 5 may not add customers
        if (UserData.getRoleType(root.getContext()) == 1
                || UserData.getRoleType(root.getContext()) == 4
                || UserData.getRoleType(root.getContext()) == 5) {
            // Each comparison calls getRoleType again, so a role of 5 is only matched on the third
            // lookup. Any role other than 1, 4 or 5 leaves the add-customer row as the layout has
            // it.
            root.findViewById(R.id.tvAddCustomer).setVisibility(View.GONE);
            root.findViewById(R.id.line4).setVisibility(View.GONE);
        }
        // The OEM check hides the appointment row even when isSeat is true, and it also hides the
        // SMS row. For example, with isSeat true, canCall true and OEM set, the call row stays but
        // the appointment and SMS rows go.
        if (UserData.getIsOEM(root.getContext())) {
            root.findViewById(R.id.tvAddAppointment).setVisibility(View.GONE);
            root.findViewById(R.id.line1).setVisibility(View.GONE);
            root.findViewById(R.id.tvSendSMS).setVisibility(View.GONE);
            root.findViewById(R.id.line5).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_menu_record_detail, null);
        this.setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));
        TextView tvAddAppointment = (TextView) root.findViewById(R.id.tvAddAppointment);
        tvAddAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendMessage queues the message on the Handler's thread and returns at once, so
                // dismiss runs before the receiver handles code 1.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvHistory = (TextView) root.findViewById(R.id.tvHistory);
        tvHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddBlack = (TextView) root.findViewById(R.id.tvAddBlack);
        tvAddBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddCustomer = (TextView) root.findViewById(R.id.tvAddCustomer);
        tvAddCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 4;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddWeChat = (TextView) root.findViewById(R.id.tvAddWeChat);
        tvAddWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 5;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvSendSMS = (TextView) root.findViewById(R.id.tvSendSMS);
        tvSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 6;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvAddCall = (TextView) root.findViewById(R.id.tvAddCall);
        tvAddCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 7;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        setContentView(root);
    }
}
