/*
 * Shows a popup offering two source rows: layWechat sends code 1 and layFile sends code 2 to the
 * caller's Handler, and each then closes the popup. The close icon only dismisses, and the help
 * text opens ShowTipActivity with an image resource id while leaving the popup open. Everything is
 * wired in onCreate, and no rows are hidden after construction.
 */
package com.jalnevio.mvc.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.mvc.ShowTipActivity;
import com.jalnevio.mvc.R;

public class FileFromMenu extends PopupWindowUtil {
    private View root;
    private Handler mHandler;
    /**
     * Kept as a field so the help listener can take its Context from this view when clicked.
     */
    private TextView tvHelp;

    public FileFromMenu(View anchor, Handler mHandler) {
        super(anchor);
        this.mHandler = mHandler;
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_file_from, null);
        View ivClose = root.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvHelp = (TextView) root.findViewById(R.id.tvHelp);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(tvHelp.getContext(), ShowTipActivity.class);
                // The extra under the key ImageSrcId carries a drawable resource id, not image
                // data. The help click does not call dismiss.
                intent.putExtra("ImageSrcId", R.mipmap.tip_data_file);
                tvHelp.getContext().startActivity(intent);
            }
        });
        // The view found here is layWechat, even though the local is named layCamera. Message code
        // 1 is all the receiver sees for it.
        View layCamera = root.findViewById(R.id.layWechat);
        layCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        View layPicture = root.findViewById(R.id.layFile);
        layPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        setContentView(root);
    }
}
