/*
 * Shows a three-option chooser dialog with a close icon and reports which option was tapped
 * through caller-supplied DialogInterface listeners. The nested Builder stores one listener per
 * option, and create() inflates the layout and connects each option view to its listener. A tap on
 * an option calls that option's listener and then dismisses the dialog. The close icon dismisses
 * the dialog without calling any listener.
 */
package com.jalnevio.mvc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.mvc.R;

public class MessageDemoChoseDialog extends Dialog {

    public MessageDemoChoseDialog(Context context, int theme) {
        super(context, theme);
    }

    public MessageDemoChoseDialog(Context context) {
        super(context);
    }

    /**
     * Holds the three listeners until create(), then keeps the created dialog and its option views
     * in fields that the click handlers read.
     */
    public static class Builder {
        private Context context;
        /**
         * All three start null; create() attaches click handlers whether or not they were set.
         */
        private DialogInterface.OnClickListener
                singleButtonClickListener, manageButtonClickListener, seatButtonClickListener;
        private View ivClose;
        private TextView tvDemoSingle;
        private TextView tvDemoCompanyManage;
        private TextView tvDemoCompanySeat;

        private MessageDemoChoseDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSingleButton(
                OnClickListener listener) {
            this.singleButtonClickListener = listener;
            return this;
        }

        public Builder setManageButton(
                OnClickListener listener) {
            this.manageButtonClickListener = listener;
            return this;
        }

        public Builder setSeatButton(
                OnClickListener listener) {
            this.seatButtonClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog and rewires the views, so listeners must be set before
         * calling it.
         */
        public MessageDemoChoseDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            dialog = new MessageDemoChoseDialog(context, R.style.MessageDialog);

            dialog.setContentView(R.layout.dialog_demo_chose);
            View layout = inflater.inflate(R.layout.dialog_demo_chose, null);
            //当前视图
            ivClose = layout.findViewById(R.id.ivClose);
            tvDemoSingle = (TextView) layout.findViewById(R.id.tvDemoSingle);
            tvDemoCompanyManage = (TextView) layout.findViewById(R.id.tvDemoCompanyManage);
            tvDemoCompanySeat = (TextView) layout.findViewById(R.id.tvDemoCompanySeat);

            // Dismisses only; none of the option listeners are told about the close.
            ivClose.setOnClickListener(view -> dialog.dismiss());
            // A listener left unset throws NullPointerException here; it is logged, so the
            // dialog simply stays open. The same holds when a listener throws.
            tvDemoSingle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Single and company-manage both report BUTTON_POSITIVE, so a listener
                        // shared between them cannot tell them apart by the which argument.
                        singleButtonClickListener.onClick(dialog,
                                DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e("MessageDemoChoseDialog", "option listener failed", e);
                    }
                }
            });
            tvDemoCompanyManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        manageButtonClickListener.onClick(dialog,
                                DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e("MessageDemoChoseDialog", "option listener failed", e);
                    }
                }
            });
            tvDemoCompanySeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Seat is the only option that reports BUTTON_NEUTRAL.
                        seatButtonClickListener.onClick(dialog,
                                DialogInterface.BUTTON_NEUTRAL);
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e("MessageDemoChoseDialog", "option listener failed", e);
                    }
                }
            });

            // The inflated view with its handlers replaces the content set from the layout id
            // earlier in create().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
