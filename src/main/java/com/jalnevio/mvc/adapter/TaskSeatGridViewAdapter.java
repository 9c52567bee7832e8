/*
 * Binds a grid of seat cards for one task. Each card shows the user's photo and online markers,
 * name, number, department, assigned count, completion progress, a pause toggle and a recall
 * button. Taps on the toggle or the recall button send a request through Api along with the
 * adapter's handler. The handler then parses a "result" JSON string from the message's data into a
 * ResultBean and shows a toast. When a pause change is refused, the handler undoes it in the item
 * stored in pausedItem and redraws the grid.
 */
package com.jalnevio.mvc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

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

@SuppressLint("SetTextI18n")
public class TaskSeatGridViewAdapter extends BaseAdapter {

    private final String TAG = getClass().toString();

    /**
     * 消息响应处理
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // Dispatches on msg.what. A result code of 10000 counts as success, and any other code
        // shows the server's message.
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            ResultBean result =
                    JSONObject.parseObject(msg.getData().getString("result"), ResultBean.class);
            switch (msg.what) {
                // Used as the pause-toggle reply. This is the only case that touches pausedItem,
                // and it relies on a toggle having set that field first.
                case 508:
                    if (result.getCode() == 10000) {
                        Toasty.success(context, "坐席操作设置成功！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        // The refused change is taken back, and the toggle redrawn from the item.
                        pausedItem.put("isPaused", !(boolean) pausedItem.get("isPaused"));
                        notifyDataSetChanged();
                        Toasty.error(context, result.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                // Used as the recall reply. Success asks the user to pull to refresh, because the
                // adapter does not reload its data itself.
                case 232:
                    if (result.getCode() == 10000) {
                        Toasty.success(context, "号码回收成功，请下拉刷新数据！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        Toasty.error(context, result.getMessage(), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                // 999 and 998 show fixed connection-failure and timeout toasts and do not look at
                // the result.
                case 999:
                    Toasty.error(context, "连接失败！", Toast.LENGTH_LONG, true).show();
                    break;
                case 998:
                    try {
                        Toasty.error(context, "连接超时！", Toast.LENGTH_LONG, true).show();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };
    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, Object>> items;
    /**
     * Sent with every pause and recall request, so a single adapter instance serves exactly one
     * task.
     */
    private int taskId;
    /**
     * The item of the last pause toggle, so that a refused change can be taken back.
     */
    private Map<String, Object> pausedItem;

    public TaskSeatGridViewAdapter(Context context, List<Map<String, Object>> items, int taskId) {
        this.context = context;
        this.items = items;
        this.taskId = taskId;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_task_seat, null);

        CircleImageView imageView = convertView.findViewById(R.id.civUser);
        // Both flags are unboxed directly, so each map must hold non-null Boolean values under
        // these keys.
        boolean appOnlineStatus = (boolean) items.get(position).get("appOnlineStatus");
        boolean webOnlineStatus = (boolean) items.get(position).get("webOnlineStatus");
        BitmapTransformation tr;
        // Online on either channel keeps the photo in colour through a zero-radius corner
        // transform. Offline users are drawn in grayscale.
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

        final TextView tvSeatName = convertView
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
        String totalCall = MessageFormat.format(convertView.getResources().getString(R.string.task_seat_assign),
                Common.covertToCash(items.get(position).get("assignPhoneTotal").toString()));
        tvTotalCall.setText(totalCall);

        ProgressBar pbComplete = convertView.findViewById(R.id.pbComplete);
        // calledRate feeds both the bar and the label. Example: 40 fills the bar to 40 (its
        // default maximum is 100) and prints "40%".
        int calledRate = (int) items.get(position).get("calledRate");
        pbComplete.setProgress(calledRate);
        TextView tvProgressValue = convertView.findViewById(R.id.tvProgressValue);
        tvProgressValue.setText(calledRate + "%");

        ToggleButton tbSeat = convertView.findViewById(R.id.tbSeat);
        // The toggle is checked when the seat is running, so isPaused true shows as unchecked.
        boolean isPause = (boolean) items.get(position).get("isPaused");
        if (isPause) {
            tbSeat.setChecked(false);
        } else {
            tbSeat.setChecked(true);
        }
        // setChecked above runs while the recycled view still carries its previous listener, which
        // could belong to another row.
        tbSeat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a press by the user passes this check, so the programmatic setChecked calls
            // made during binding never send a request.
            if (buttonView.isPressed()) {
                // The item keeps the new state, so a redrawn row shows it.
                pausedItem = items.get(position);
                pausedItem.put("isPaused", !isChecked);
                // The request runs on a new thread, so the network call stays off the UI thread.
                // The reply comes back only through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        JSONObject postData = new JSONObject();
                        postData.put("taskId", taskId);
                        postData.put("seatId", (int) items.get(position).get("seatId"));
                        // isPaused is the inverse of the checked state. Example: unchecking sends
                        // isPaused true.
                        postData.put("isPaused", !isChecked);
                        Api.getInstance().handleAssignTaskPause(postData.toString(), handler, context);
                    }
                }.start();
            }
        });

        // The seat name is read back from the bound TextView when the button is clicked. That is
        // why tvSeatName is final above.
        TextView btnRecover = convertView.findViewById(R.id.btnRecover);
        btnRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    MessageDialog.Builder builder = new MessageDialog.Builder(context);
                    builder.setMessage("即将撤回“" + tvSeatName.getText() + "”名下所有尚未拨打的号码，\n是否确认？");
                    // Confirming sends the recall for this seat and task from the dialog's click
                    // callback. The dialog is not dismissed explicitly here.
                    builder.setPositiveButton("确认回收", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            JSONObject postData = new JSONObject();
                            postData.put("taskId", taskId);
                            postData.put("seatId", (int) items.get(position).get("seatId"));
                            Api.getInstance().handleSeatRollbackTaskPhone(postData.toJSONString(), handler, context);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });

        return convertView;
    }
}
