/*
 * Shows a full-width popup at the bottom of the host activity with a vertical list of reminder
 * rows, each row being a map of fields. Call order: construct, then build(list) to attach the
 * adapter, then popOutShadow(anchor) to dim the host window and show the popup. Both the close
 * button and any other dismissal set the host window's alpha and dim values back. Each row can
 * open a detail screen. For most role types it can also be deleted: the delete removes the
 * calendar event and the row on the UI thread, then sends the server and local deletes on a worker
 * thread that reports back through a Handler.
 */
package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.CustomerDetailActivity;
import com.jalnevio.mvc.LoginActivity;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.RecordDetailActivity;
import com.jalnevio.mvc.calendar.CalendarProviderManager;
import com.jalnevio.mvc.data.service.AppointmentService;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.widget.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 回访提醒明细框
 */
public class AppointmentContentDialog extends PopupWindow {
    private static final String TAG = AppointmentContentDialog.class.getSimpleName();
    private Activity activity;
    private View view;
    private View ivClose;
    private Window window;
    /**
     * When true, the host window's alpha drops to 0.5 while the popup is shown and goes back to
     * 1.0 when it is dismissed.
     */
    private boolean needGray;
    /**
     * Sets whether the popup takes focus and whether a touch outside it closes it; the constructor
     * sets true before initView so initView applies it.
     */
    private boolean isOutside;
    /**
     * Replaced by build; until build runs the RecyclerView has no adapter, so this initial empty
     * list is never displayed.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * activity must be assigned before initView, which uses it for the inflater, the host window
     * and the layout manager.
     */
    public AppointmentContentDialog(Activity activity, boolean needGray) {
        this.isOutside = true;
        this.activity = activity;
        this.needGray = needGray;
        initView();
    }

    /**
     * 加载 layout view
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = inflater.inflate(R.layout.popup_appointment_content, null);
        this.setContentView(view);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty BitmapDrawable gives the popup a non-null, transparent background.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(isOutside);
        this.setOutsideTouchable(isOutside);
        // 动画效果 从右边弹出
        this.setAnimationStyle(R.style.GrowFromRight);
        this.ivClose = view.findViewById(R.id.ivClose);

        recyclerView = view.findViewById(R.id.appointment_item_list);
        // Vertical and not reversed, so the first map in the list is drawn at the top.
        LinearLayoutManager mLinearLayoutManager = new WrapContentLinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Closing goes through dismissPopup so the host window attributes are changed back before
        // dismiss runs.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });
    }

    /**
     * The list is kept by reference, not copied, so deletes made in the adapter also shrink the
     * caller's list. Calling build again replaces the adapter.
     */
    public void build(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(activity, this.dataList));
    }

    /**
     * Chainable; overrides the constructor's default of true for both focus and outside-touch
     * dismissal.
     */
    public AppointmentContentDialog isOutside(boolean isOutside) {
        this.isOutside = isOutside;
        this.setFocusable(isOutside);
        this.setOutsideTouchable(isOutside);
        return this;
    }

    /**
     * Window attributes are set before showAtLocation, so the dimming is in place when the popup
     * appears. The dismiss listener is registered afterwards, so an outside-touch dismissal also
     * runs the reset. The reset writes the fixed values 1.0 and 0.3 rather than the values that
     * were read here.
     */
    public AppointmentContentDialog popOutShadow(View view) {
        // 获取window属性
        WindowManager.LayoutParams lp = window.getAttributes();
        if (needGray) {
            lp.alpha = 0.5f;
        }
        // 取值范围是[0,1]
        // 设置window的透明度
        lp.dimAmount = 0.6f;
        // 切换属性
        window.setAttributes(lp);
        // 展示PopupWindow
        this.showAtLocation(view, Gravity.BOTTOM | Gravity.START, 0, 0);
        // 设置一个监听，等弹窗被dismiss的时候
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // 获取window属性
                WindowManager.LayoutParams lp = window.getAttributes();
                if (needGray) {
                    lp.alpha = 1.0f;
                }
                // 取值范围是[0,1]
                lp.dimAmount = 0.3f;
                // 设置window的透明度
                window.setAttributes(lp);
            }
        });
        return this;
    }

    /**
     * 还原背景透明度
     */
    public AppointmentContentDialog dismissPopup() {
        // 获取window属性
        WindowManager.LayoutParams lp = window.getAttributes();
        if (needGray) {
            lp.alpha = 1.0f;
        }
        // 取值范围是[0,1]
        lp.dimAmount = 0.3f;
        // 设置window的透明度
        window.setAttributes(lp);
        // dismiss PopupWindow
        this.dismiss();
        return this;
    }

    /**
     * Binds each row map to a list item and handles opening a row and deleting one. Every per-row
     * action reads fields from mValues at the position captured when the row was bound.
     */
    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<Map<String, Object>> mValues;
        private final Activity mParent;
        /**
         * Created with no Looper argument, so it is bound to the thread that constructs the
         * adapter, which is the thread that called build. The worker thread's API call is given
         * this handler to post results back.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 999) {
                    Toasty.error(mParent, "连接失败！", Toast.LENGTH_LONG, true).show();
                } else if (msg.what == 998) {
                    Toasty.error(mParent, "连接超时！", Toast.LENGTH_LONG, true).show();
                } else if (msg.what == 997) {
                    Toasty.error(mParent, "请重新登录！", Toast.LENGTH_LONG, true).show();
                    // The activity is finished, then the login screen is started with
                    // NEW_TASK|CLEAR_TASK, which also clears the rest of the back stack.
                    activity.finish();
                    Intent intent = new Intent();
                    intent.setClass(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            }
        };

        /**
         * items is the same list object the dialog holds; removals made here also remove from it.
         */
        SimpleItemRecyclerViewAdapter(Activity parent,
                                      List<Map<String, Object>> items) {
            mValues = items;
            mParent = parent;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_appointment_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // cname, tagName and tagColor must be non-null Strings, because isEmpty is called on
            // them. For example, cname "Li" shows as "（Li）", and an empty cname shows nothing.
            String cName = (String) mValues.get(position).get("cname");
            String cNameShow = cName.isEmpty() ? "" : "（" + cName + "）";
            String tagName = (String) mValues.get(position).get("tagName");
            holder.tvPhone.setText((String) mValues.get(position).get("phoneNumber"));
            holder.tvName.setText(cNameShow);
            holder.tvAppointmentDate.setText("提醒时间：" + Common.getDateDistance((String)
                    mValues.get(position).get("visitDatetime")));
            holder.tvAppointmentContent.setText("提醒内容：" + mValues.get(position).get("visitContent"));
            // For role types 1, 4 or 5 the "uname" field is shown as the seat line and the delete
            // icon is hidden; for every other role type the seat line is gone and delete is
            // enabled.
            if (UserData.getRoleType(activity) == 1 || UserData.getRoleType(activity) == 4
                    || UserData.getRoleType(activity) == 5) {
                holder.tvSeatName.setText("坐席：" + mValues.get(position).get("uname"));
                holder.tvSeatName.setVisibility(View.VISIBLE);
            } else {
                holder.tvSeatName.setVisibility(View.GONE);
            }
            // The tag label is shown only when tagName is non-empty; its colour is taken from
            // tagColor.
            if (tagName.isEmpty()) {
                holder.tvRecordFlag.setVisibility(View.GONE);
            } else {
                String color = (String) mValues.get(position).get("tagColor");
                // An empty colour restores the layout's default background; a non-empty one must be a
                // format Color.parseColor accepts, or binding throws.
                if (!color.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.parseColor(color));
                    drawable.setCornerRadius(20.0F);
                    holder.tvRecordFlag.setBackground(drawable);
                } else {
                    // The holder is recycled, so without this reset a row with no colour would
                    // keep the previous row's custom background.
                    holder.tvRecordFlag.setBackground(holder.defaultRecordFlagBackground);
                }
                holder.tvRecordFlag.setText(tagName);
                holder.tvRecordFlag.setVisibility(View.VISIBLE);
            }
            // The itemView's tag is set to the row map, so later code can read the row's data from
            // the view.
            holder.itemView.setTag(mValues.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A remindType of 1 opens RecordDetailActivity for a single record keyed by
                    // phoneId. Any other value opens CustomerDetailActivity, with phoneId passed
                    // as CustomerId. These casts need the map values to be Integer.
                    if (((int) mValues.get(position).get("remindType")) == 1) {
                        Intent intent = new Intent(mParent, RecordDetailActivity.class);
                        intent.putExtra("PhoneId", ((int) mValues.get(position).get("phoneId")));
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("FromTask", false);
                        intent.putExtra("IsSameTAGS", false);
                        mParent.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mParent, CustomerDetailActivity.class);
                        intent.putExtra("CustomerId", ((int) mValues.get(position).get("phoneId")));
                        mParent.startActivity(intent);
                    }
                }
            });
            if (UserData.getRoleType(activity) == 1 || UserData.getRoleType(activity) == 4
                    || UserData.getRoleType(activity) == 5) {
                holder.ivAppointmentDelete.setVisibility(View.GONE);
            } else {
                holder.ivAppointmentDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Continues only when Common.isNotFastDoubleClick returns true, which
                        // filters out rapid repeated taps before a second confirm dialog can open.
                        if (Common.isNotFastDoubleClick()) {
                            // The ids are read now, before the row is removed, so the worker
                            // thread still has them after mValues changes.
                            final int recordId =
                                    (int) mValues.get(position).get("visitId");
                            final int phoneId =
                                    (int) mValues.get(position).get("phoneId");

                            MessageDialog.Builder builder = new MessageDialog.Builder(mParent);
                            builder.setMessage("是否确认删除该回访提醒记录？");
                            // 设置dialog按钮的确定事件
                            builder.setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // eventId is stored as an Integer; it is unboxed to int and
                                    // then widened to long for the calendar call.
                                    final long eventID = (int) mValues.get(position).get("eventId");
                                    CalendarProviderManager.deleteCalendarEvent(mParent, eventID);
                                    // The row is removed and the list updated before the server
                                    // request is even sent.
                                    mValues.remove(position);
                                    SimpleItemRecyclerViewAdapter.this.notifyItemRemoved(position);
                                    // The rows after the deleted one are rebound so their click
                                    // listeners capture their new positions. Example: with 5 rows,
                                    // deleting position 1 leaves 4 rows, and
                                    // notifyItemRangeChanged(1, 3) rebinds positions 1 to 3.
                                    SimpleItemRecyclerViewAdapter.this.notifyItemRangeChanged(position,
                                            mValues.size() - position);
                                    // The network and local-store deletes run off the UI thread;
                                    // any result from the API call comes back through handler.
                                    Thread thread = new Thread() {
                                        @Override
                                        public void run() {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("visitId", recordId);
                                            jsonObject.put("phoneId", phoneId);
                                            String data = jsonObject.toJSONString();
                                            Api.getInstance().handleDeleteAppointment(data, handler,
                                                    activity);
                                            // The local record is deleted by phoneId and eventId,
                                            // passed as Strings, after the API call returns on
                                            // this thread.
                                            new AppointmentService(mParent).delete(String.valueOf(phoneId),
                                                    String.valueOf(eventID));
                                        }
                                    };
                                    thread.start();
                                }
                            });
                            // 设置dialog按钮的取消事件
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the shared list, so it drops as soon as a row is
            // removed.
            return mValues.size();
        }

        /**
         * Looks up each child view once, when the item layout is inflated, so binding does no view
         * lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPhone;
            final TextView tvName;
            final TextView tvAppointmentDate;
            final TextView tvAppointmentContent;
            final TextView tvRecordFlag;
            final Drawable defaultRecordFlagBackground;
            final ImageView ivAppointmentDelete;
            final TextView tvSeatName;

            ViewHolder(View view) {
                super(view);
                tvPhone = (TextView) view.findViewById(R.id.tvPhone);
                tvName = (TextView) view.findViewById(R.id.tvName);
                tvAppointmentDate = (TextView) view.findViewById(R.id.tvAppointmentDate);
                tvAppointmentContent = (TextView) view.findViewById(R.id.tvAppointmentContent);
                tvRecordFlag = (TextView) view.findViewById(R.id.tvRecordFlag);
                // Saved before any binding changes it, so it is the layout's own background and
                // can be put back when a row has an empty tagColor.
                defaultRecordFlagBackground = tvRecordFlag.getBackground();
                ivAppointmentDelete = (ImageView) view.findViewById(R.id.ivAppointmentDelete);
                tvSeatName = (TextView) view.findViewById(R.id.tvSeatName);
            }
        }
    }
}
