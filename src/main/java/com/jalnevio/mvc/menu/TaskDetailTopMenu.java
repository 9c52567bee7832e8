/*
 * Shows a popup of five action rows: tvTaskGuide 1, tvTaskModify 2, tvComplete 3, tvTerminate 4
 * and tvSeatJoin 5. Each row posts its code to the caller's Handler and then closes the popup.
 * onCreate inflates and wires the rows. The constructor then shows or hides rows based on
 * typeValue and on UserData's OEM value, and this requires root to be inflated before it runs.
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

public class TaskDetailTopMenu extends PopupWindowUtil {
    private View root;
    private Handler mHandler;
    /**
     * Compared only against the string "1". It must not be null, since equals is called on it.
     */
    private String typeValue;

    public TaskDetailTopMenu(View anchor, Handler mHandler, String typeValue) {
        super(anchor);
        this.mHandler = mHandler;
        this.typeValue = typeValue;
        setViewVisible();
    }

    private void setViewVisible() {
        // Unlike the other menus, both branches set visibility here. The seat-join row and its
        // divider end up VISIBLE for any typeValue other than "1", whatever the layout says.
        if (typeValue.equals("1")) {
            root.findViewById(R.id.tvSeatJoin).setVisibility(View.GONE);
            root.findViewById(R.id.lineSeatJoin).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.tvSeatJoin).setVisibility(View.VISIBLE);
            root.findViewById(R.id.lineSeatJoin).setVisibility(View.VISIBLE);
        }
        // This is checked after the type rule and touches different rows, so the two rules never
        // override each other. When OEM is set, the guide row and line1 are dropped.
        if (UserData.getIsOEM(root.getContext())) {
            root.findViewById(R.id.tvTaskGuide).setVisibility(View.GONE);
            root.findViewById(R.id.line1).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_menu_task_detail, null);
        this.setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));
        TextView tvTaskGuide = (TextView) root.findViewById(R.id.tvTaskGuide);
        tvTaskGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mHandler is read at click time, after the constructor has stored it. The code
                // identifies the row, and dismiss closes the menu right after the message is
                // queued.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvTaskModify = (TextView) root.findViewById(R.id.tvTaskModify);
        tvTaskModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvComplete = (TextView) root.findViewById(R.id.tvComplete);
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvTerminate = (TextView) root.findViewById(R.id.tvTerminate);
        tvTerminate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 4;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        TextView tvSeatJoin = (TextView) root.findViewById(R.id.tvSeatJoin);
        tvSeatJoin.setOnClickListener(new View.OnClickListener() {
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
