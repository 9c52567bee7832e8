/*
 * Popup menu with seven text items; each tap sends what codes 1 to 7 to a caller-supplied Handler
 * and then dismisses. The constructor only stores the Handler and taskId, so item visibility
 * changes only when the caller invokes setViewVisible. That method dereferences root and must
 * therefore run after onCreate has inflated the layout. A taskId of 0 hides the clean and edit
 * items, the clean item also depends on a UserData flag, and the area and good-data items are
 * hidden for every user.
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

public class TrackTopMenu extends PopupWindowUtil {
    /**
     * Null until onCreate inflates the track layout; setViewVisible reads it.
     */
    private View root;
    private Handler mHandler;
    /**
     * Zero is treated specially by setViewVisible, which then hides the clean and edit items.
     */
    private int taskId;

    @Override
    protected void onCreate() {
        // The anchor's context supplies both the inflater and the background drawable.
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_menu_track, null);
        setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.mipmap.popup_window_down));
        TextView text = root.findViewById(R.id.tvDataInput);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes follow the listener order below, from 1 for data input to 7 for the edit
                // item.
                Message mes = mHandler.obtainMessage();
                mes.what = 1;
                mHandler.sendMessage(mes);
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
                    // Code 6 can only come from a visible clean item, which needs a non-zero
                    // taskId and a true data-clean flag.
                    mes.what = 6;
                    mHandler.sendMessage(mes);
                    dismiss();
                }
            }
        );
        text = root.findViewById(R.id.tvTrackEdit);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message mes = mHandler.obtainMessage();
                // Code 7 marks the edit item, shown only for a non-zero taskId.
                mes.what = 7;
                mHandler.sendMessage(mes);
                dismiss();
            }
        });

        this.setContentView(root);

    }

    public TrackTopMenu(View anchor, Handler mHandler, int taskId) {
        super(anchor);
        this.mHandler = mHandler;
        // No visibility pass happens here, so every item keeps its layout default until
        // setViewVisible is called.
        this.taskId = taskId;
    }

    /**
     * 根据需求是否显示“数据净化”和“编辑跟进”按钮
     */
    public void setViewVisible(){
        // Example: taskId 0 hides clean and edit with their lines; taskId 15 makes edit visible
        // and leaves clean to the flag check below.
        if(taskId == 0){
            root.findViewById(R.id.tvDataClean).setVisibility(View.GONE);
            root.findViewById(R.id.lineDataClean).setVisibility(View.GONE);
            root.findViewById(R.id.tvTrackEdit).setVisibility(View.GONE);
            root.findViewById(R.id.lineTrackEdit).setVisibility(View.GONE);
        }else{
            // Clean is not forced visible in this branch; it keeps its layout visibility unless
            // the data-clean check hides it.
            root.findViewById(R.id.tvTrackEdit).setVisibility(View.VISIBLE);
            root.findViewById(R.id.lineTrackEdit).setVisibility(View.VISIBLE);
        }
        // Hidden unconditionally, whatever the taskId or user flags.
        root.findViewById(R.id.tvDataFromArea).setVisibility(View.GONE);
        root.findViewById(R.id.line1).setVisibility(View.GONE);
        //根据是否是跟单员来表示“好数据”选项
        if(UserData.getForAgent(root.getContext())){
            // line1 is already hidden above. The good-data lines here are repeated at the end for
            // all users.
            root.findViewById(R.id.line1).setVisibility(View.GONE);
            root.findViewById(R.id.tvDataFromGoodData).setVisibility(View.GONE);
            root.findViewById(R.id.lineDataFromGoodData).setVisibility(View.GONE);
        }
        //根据用户的跟踪数据是否在员工回收站里面来显示“数据净化”
        if(!UserData.getDataClean(root.getContext())){
            root.findViewById(R.id.lineDataClean).setVisibility(View.GONE);
            root.findViewById(R.id.tvDataClean).setVisibility(View.GONE);
        }
        // Last step, so good data stays hidden whatever getForAgent returned.
        root.findViewById(R.id.tvDataFromGoodData).setVisibility(View.GONE);
        root.findViewById(R.id.lineDataFromGoodData).setVisibility(View.GONE);
    }
}
