/*
 * Binds a grid of seat cards, one per map in the list, showing the user's photo, online markers,
 * name, number, department, call statistics, last call time and expiry date. getView reads every
 * field from the map by key and casts it, so each map must hold all of these keys with the
 * expected types or binding throws. A selected position set through setSelection changes one
 * card's background. Each card carries two buttons. Depending on stored user flags, they either
 * open a payment screen for that seat or show a dialog. The list itself is owned by the caller and
 * read live on every call.
 */
package com.jalnevio.mvc.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalnevio.mvc.AccountPayActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.VipPayActivity;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.BitmapTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * 员工视图Adapter
 *
 */

public class SeatGridViewAdapter extends BaseAdapter {

    private final String TAG = getClass().toString();

    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, Object>> items;
    /**
     * Holds the highlighted position. -1 matches no row because positions start at 0.
     */
    private int clickTemp = -1;

    public SeatGridViewAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 设置选中项
     */
    public void setSelection(int position) {
        // Only records the position. A card changes its background on its next getView, so the
        // grid has to be redrawn for the change to show.
        clickTemp = position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled card keeps its old listeners and visibility. Every view below is therefore
        // set on both branches, so no state from another seat leaks into this card.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_seat, null);

        CircleImageView imageView = convertView.findViewById(R.id.civUser);
        // Both flags are unboxed directly, so each map must hold non-null Boolean values under
        // these keys.
        boolean appOnlineStatus = (boolean) items.get(position).get("appOnlineStatus");
        boolean webOnlineStatus = (boolean) items.get(position).get("webOnlineStatus");
        BitmapTransformation tr;
        // Online on either channel keeps the photo in colour. A zero-radius rounded-corner
        // transform leaves the image visually unchanged, while offline users get a grayscale copy.
        if (appOnlineStatus || webOnlineStatus) {
            tr = new RoundedCornersTransformation(0, 0);
        } else {
            tr = new GrayscaleTransformation();
        }
        Glide.with(convertView.getContext())
                .load(items.get(position).get("photo").toString())
                .transform(tr)
                .into(imageView);

        ImageView ivPC = convertView.findViewById(R.id.ivPC);
        ImageView ivAPP = convertView.findViewById(R.id.ivAPP);
        // The two markers are independent, so a user online on both channels shows both icons.
        if (appOnlineStatus) {
            ivAPP.setVisibility(View.VISIBLE);
        } else {
            ivAPP.setVisibility(View.GONE);
        }

        if (webOnlineStatus) {
            ivPC.setVisibility(View.VISIBLE);
        } else {
            ivPC.setVisibility(View.GONE);
        }

        TextView tvSeatName = convertView
                .findViewById(R.id.tvSeatName);
        tvSeatName.setText(items.get(position).get("uname").toString());

        TextView tvSeatNumber = convertView
                .findViewById(R.id.tvSeatNumber);
        tvSeatNumber.setText(items.get(position).get("seatNum").toString());

        TextView tvSeatDept = convertView
                .findViewById(R.id.tvSeatDept);
        tvSeatDept.setText(items.get(position).get("departmentName").toString());

        TextView tvTotalCall = convertView
                .findViewById(R.id.tvTotalCall);
        // Each statistic is run through Common.covertToCash and then placed into its localized
        // pattern from resources with MessageFormat.
        String totalCall = MessageFormat.format(convertView.getResources().getString(R.string.seat_total_call),
                Common.covertToCash(items.get(position).get("calledMinutesTotal").toString()));
        tvTotalCall.setText(totalCall);

        TextView tvTotalPerson = convertView
                .findViewById(R.id.tvTotalPerson);
        String totalPerson = MessageFormat.format(convertView.getResources().getString(R.string.seat_total_person),
                Common.covertToCash(items.get(position).get("connectedTotal").toString()));
        tvTotalPerson.setText(totalPerson);

        TextView tvTodayCall = convertView
                .findViewById(R.id.tvTodayCall);
        String todayCall = MessageFormat.format(convertView.getResources().getString(R.string.seat_today_call),
                Common.covertToCash(items.get(position).get("todayCalledMinutesTotal").toString()));
        tvTodayCall.setText(todayCall);

        TextView tvTodayPerson = convertView
                .findViewById(R.id.tvTodayPerson);
        String todayPerson = MessageFormat.format(convertView.getResources().getString(R.string.seat_today_person),
                Common.covertToCash(items.get(position).get("todayConnectedTotal").toString()));
        tvTodayPerson.setText(todayPerson);

        TextView tvTodayOnLine = convertView
                .findViewById(R.id.tvTodayOnLine);
        String todayOnline = MessageFormat.format(convertView.getResources().getString(R.string.seat_today_online),
                Common.covertToCash(items.get(position).get("todayOnlineDurationTotal").toString()));
        tvTodayOnLine.setText(todayOnline);
        tvTodayOnLine.setVisibility(View.GONE);

        TextView tvLastCall = convertView
                .findViewById(R.id.tvLastCall);
        // The last-call time is shortened with Common.getWithOutYear before it is formatted.
        String lastCall = MessageFormat.format(convertView.getResources().getString(R.string.seat_last_call),
                Common.getWithOutYear(items.get(position).get("lastCallTime").toString()));
        tvLastCall.setText(lastCall);

        TextView tvDueDate = convertView
                .findViewById(R.id.tvDueDate);
        // The expiry label comes back already phrased from Common.getShortExpireDate. Its text
        // alone decides the colour below.
        String dueDate = Common.getShortExpireDate(items.get(position).get("validTo").toString());
        tvDueDate.setText(dueDate);
        // If the label contains the expired marker text, it turns the warning colour. Any other
        // label stays grey.
        if (dueDate.contains("已到期")) {
            tvDueDate.setTextColor(Color.parseColor("#CC3333"));
        } else {
            tvDueDate.setTextColor(Color.parseColor("#777777"));
        }

        // Example: after setSelection(3), only position 3 gets the pressed background, and every
        // other card is reset to the normal one.
        if (clickTemp == position) {
            convertView.setBackgroundResource(R.drawable.bg_item_seat_pressed);
        } else {
            convertView.setBackgroundResource(R.drawable.bg_item_seat);
        }

        TextView btnVipPay = convertView.findViewById(R.id.btnVipPay);
        btnVipPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.isNotFastDoubleClick filters out rapid repeat taps, so one burst of taps
                // opens at most one screen or dialog.
                if (Common.isNotFastDoubleClick()) {
                    boolean agent = UserData.getForAgent(context);
                    boolean oem = UserData.getForOEM(context);
                    // Users flagged as agent or OEM cannot renew here. They only get a dialog
                    // telling them to contact their account manager.
                    if (agent || oem) {
                        MessageDialog.Builder builder = new MessageDialog.Builder(context);
                        builder.setMessage("坐席续费，请联系您的客户经理！");
                        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        // The seat's id, name, number and expiry are passed as extras, with "Type"
                        // telling the pay screen that the payment is for a seat.
                        Intent in = new Intent(context, VipPayActivity.class);
                        in.putExtra("Type", "TypeSeat");
                        in.putExtra("SeatId", (int) items.get(position).get("seatId"));
                        in.putExtra("SeatName", items.get(position).get("uname").toString());
                        in.putExtra("SeatNumber", items.get(position).get("seatNum").toString());
                        in.putExtra("SeatDate", items.get(position).get("validTo").toString());
                        // The result returns to the Activity behind the context, and request code
                        // 602 lets it recognise replies from this screen.
                        Common.getActivityByContext(context).startActivityForResult(in, 602);
                    }
                }
            }
        });

        TextView btnAccountPay = convertView.findViewById(R.id.btnVipFee);
        // The top-up button appears only for the ten bind types listed. Every other value hides
        // it, but the click listener is attached either way.
        String bindType = UserData.getBindType(context);
        if (bindType.equals("SIP") || bindType.equals("CB") || bindType.equals("AXB") || bindType.equals("CBXW") || bindType.equals("CBT") || bindType.equals("CBDF") || bindType.equals("AXBDF") || bindType.equals("CBXW_V2") || bindType.equals("CBYX") || bindType.equals("CBBDY")) {
            btnAccountPay.setVisibility(View.VISIBLE);
        } else {
            btnAccountPay.setVisibility(View.GONE);
        }
        btnAccountPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    boolean agent = UserData.getForAgent(context);
                    boolean oem = UserData.getForOEM(context);
                    // Uses the same agent/OEM gate as the renewal button, with its own message.
                    if (agent || oem) {
                        MessageDialog.Builder builder = new MessageDialog.Builder(context);
                        builder.setMessage("话费充值，请联系您的客户经理！");
                        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        Intent in = new Intent();
                        in.setClass(context, AccountPayActivity.class);
                        in.putExtra("Type", "TypeSeat");
                        in.putExtra("SeatId", (int) items.get(position).get("seatId"));
                        in.putExtra("SeatName", items.get(position).get("uname").toString());
                        in.putExtra("SeatNumber", items.get(position).get("seatNum").toString());
                        // Request code 605 lets the Activity's result handler tell this reply
                        // apart from the renewal's 602.
                        Common.getActivityByContext(context).startActivityForResult(in, 605);
                    }
                }
            }
        });

        return convertView;
    }
}
