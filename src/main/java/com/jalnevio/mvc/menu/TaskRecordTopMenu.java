/*
 * Popup menu whose eight text items each turn a tap into a Handler message with a fixed what code,
 * 1 to 8 in the order the listeners are attached, and then close the popup. The owner of the
 * Handler performs the real action. onCreate inflates the layout into root and wires the taps. The
 * constructor stores the Handler and type value, then calls setViewVisible, which reads root and
 * the login flags in UserData to choose which items and divider lines are shown. Because
 * setViewVisible runs from the constructor, root must already be inflated by the time
 * super(anchor) returns.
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

public class TaskRecordTopMenu extends PopupWindowUtil {

    /**
     * Inflated menu layout, written in onCreate and read by setViewVisible, so it stays null until
     * onCreate has run.
     */
    private View root;
    /**
     * Receives one message per tap. Listeners read this field only when tapped, so assigning it
     * after super(anchor) works as long as no tap arrives before the constructor finishes.
     */
    private Handler mHandler;
    /**
     * Compared with "2" in setViewVisible through equals, so it must not be null.
     */
    private String typeValue;

    @Override
    protected void onCreate() {
        // The anchor view's context supplies the inflater and resources, so the anchor must be set
        // before onCreate runs.
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to the popup later by setContentView.
        root = inflater.inflate(R.layout.popup_menu_task_record, null);
        setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));
        TextView text = root.findViewById(R.id.tvDataInput);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obtainMessage returns a pooled Message already targeted at mHandler. what 1
                // marks the data-input item, and the receiver tells items apart only by this
                // number.
                Message mes = mHandler.obtainMessage();
                mes.what = 1;
                mHandler.sendMessage(mes);
                // Every listener sends first and then dismisses, so one tap produces exactly one
                // message and closes the menu.
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvDataOcr);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                mes.what = 2;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvDataFromFile);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                mes.what = 3;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvDataFromArea);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                // setViewVisible hides this item for every user, so as the menu is set up here
                // code 4 is not reachable by a tap.
                mes.what = 4;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvDataFromGoodData);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                mes.what = 5;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvDataClean);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                mes.what = 6;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvRecordAssign);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                // Codes 7 and 8 can arrive only when typeValue is not "2", since only then are
                // these two items shown.
                mes.what = 7;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });
        text = root.findViewById(R.id.tvRecordReceive);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                mes.what = 8;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });

        // Content is set after all listeners are attached.
        this.setContentView(root);
    }

    public TaskRecordTopMenu(View anchor, Handler mHandler, String typeValue) {
        super(anchor);
        this.mHandler = mHandler;
        this.typeValue = typeValue;
        // Must follow the typeValue assignment, because setViewVisible reads it, and needs root
        // from onCreate.
        setViewVisible();
    }

    /**
     * 根据需求是否显示“数据分配”和“数据领取”按钮
     */
    private void setViewVisible() {
        // Example: typeValue "2" hides assign and receive together with their lines; "1" or any
        // other string makes all four visible.
        if (typeValue.equals("2")) {
            root.findViewById(R.id.tvRecordAssign).setVisibility(View.GONE);
            root.findViewById(R.id.lineRecordAssign).setVisibility(View.GONE);
            root.findViewById(R.id.tvRecordReceive).setVisibility(View.GONE);
            root.findViewById(R.id.lineRecordReceive).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.tvRecordAssign).setVisibility(View.VISIBLE);
            root.findViewById(R.id.lineRecordAssign).setVisibility(View.VISIBLE);
            root.findViewById(R.id.tvRecordReceive).setVisibility(View.VISIBLE);
            root.findViewById(R.id.lineRecordReceive).setVisibility(View.VISIBLE);
        }
        // Hidden unconditionally, so the OEM check below can only leave the area item and line1
        // hidden.
        root.findViewById(R.id.tvDataFromArea).setVisibility(View.GONE);
        root.findViewById(R.id.line1).setVisibility(View.GONE);
        //根据所登录的用户是否是跟单员来显示“好数据”选项
        if (UserData.getForAgent(root.getContext())) {
            root.findViewById(R.id.tvDataFromGoodData).setVisibility(View.GONE);
            root.findViewById(R.id.lineDataFromGoodData).setVisibility(View.GONE);
        }
        //根据所登录用户是否是外包人员来显示“地区库”选项
        if (UserData.getIsOEM(root.getContext())) {
            root.findViewById(R.id.tvDataFromArea).setVisibility(View.GONE);
            root.findViewById(R.id.line1).setVisibility(View.GONE);
        }
        //根据所登录的用户的原始数据在公司数据池还是员工回收站中来显示”数据净化“
        if (!UserData.getDataClean(root.getContext())) {
            // Hidden only when the flag is false; when true, the item keeps the visibility the
            // layout gives it.
            root.findViewById(R.id.lineDataClean).setVisibility(View.GONE);
            root.findViewById(R.id.tvDataClean).setVisibility(View.GONE);
        }
        // Runs after the agent check, so the good-data item and its line end up hidden whatever
        // getForAgent returned.
        root.findViewById(R.id.tvDataFromGoodData).setVisibility(View.GONE);
        root.findViewById(R.id.lineDataFromGoodData).setVisibility(View.GONE);
    }
}
