/*
 * Shows a popup with two source rows: layCamera sends code 1 and layPicture sends code 2 to the
 * caller's Handler, and each then dismisses the popup. The close icon only dismisses. The help
 * text opens WebActivity on a fixed page with a fixed title and leaves the popup open behind it.
 * All wiring happens in onCreate.
 */
package com.jalnevio.mvc.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.WebActivity;

public class OcrFromMenu extends PopupWindowUtil {
    private View root;
    private Handler mHandler;
    private TextView tvHelp;

    public OcrFromMenu(View anchor, Handler mHandler) {
        super(anchor);
        this.mHandler = mHandler;
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.popup_ocr_from, null);
        View ivClose = root.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The help click starts WebActivity through this view's Context, read at click time, and
        // does not call dismiss.
        tvHelp = (TextView) root.findViewById(R.id.tvHelp);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(tvHelp.getContext(), WebActivity.class);
                // WebActivity is handed two string extras, under the keys Url and Title, both
                // fixed here.
                intent.putExtra("Url", "https://m.vendor.example/h-nd-73.html");
                intent.putExtra("Title", "观看拍照取号视频");
                tvHelp.getContext().startActivity(intent);
            }
        });
        View layCamera = root.findViewById(R.id.layCamera);
        layCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1 marks the camera row and code 2 the picture row. The receiving Handler
                // must switch on the same numbers.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
                dismiss();
            }
        });
        View layPicture = root.findViewById(R.id.layPicture);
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
