/*
 * Shows a scanned bitmap and the phone numbers recognized from it in a dialog, and lets the user
 * choose an action. The builder-style setters store fields that onCreate reads, so they must be
 * called before the dialog is first shown. Each action button writes an EVENT string to the
 * private "ScannerConfig" preferences and then cancels the dialog. Closing the dialog recycles the
 * bitmap.
 */
package com.zl.tesseract.scanner.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zl.tesseract.R;

public class ImageDialog extends Dialog {

    private Context mContext;
    private Bitmap bmp;
    private String title;
    private String[] array;
    private boolean forImport;

    public ImageDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * 显示图片
     *
     * @param bmp
     */
    public ImageDialog addBitmap(Bitmap bmp) {
        // A null argument is ignored, so an earlier bitmap stays in place; returning this allows
        // chained calls.
        if (bmp != null) {
            this.bmp = bmp;
        }
        return this;
    }

    /**
     * 显示号码
     *
     * @param title
     */
    public ImageDialog addTitle(String title) {
        //接收电话号码列表
        if (title != null) {
            // Expects newline-separated numbers; the first line becomes the main number.
            this.title = title;
        }
        return this;
    }

    /**
     * 是否为导入模式
     *
     * @param forImport
     */
    public ImageDialog setForImport(boolean forImport) {
        // Import mode hides the single-number actions and relabels tvCallAll, as applied at the
        // end of the title handling in onCreate.
        this.forImport = forImport;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.image_dialog);
        ImageView imageView = findViewById(R.id.image_dialog_imageView);
        TextView tvPhone = findViewById(R.id.tvPhone);
        TextView tvAll = findViewById(R.id.tvAll);
        TextView tvTotal = findViewById(R.id.tvTotal);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }
        if (title != null) {
            // For example, "a\nb\nc" gives three entries, so tvTotal reads "共识别3个号码" and the full
            // list appears in tvAll.
            String[] array = title.split("\n");
            // The list view and the call-all action appear for more than one number, or always in
            // import mode.
            if (array.length > 1 || forImport) {
                View tvLine = findViewById(R.id.tvLine);
                tvLine.setVisibility(View.VISIBLE);
                TextView tvCallAll = findViewById(R.id.tvCallAll);
                tvCallAll.setVisibility(View.VISIBLE);
                tvAll.setText(title);
                tvAll.setVisibility(View.VISIBLE);
                tvAll.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvTotal.setText("共识别" + array.length + "个号码");
                tvTotal.setVisibility(View.VISIBLE);
            }
            // With seven or more lines, the image is hidden to leave room for the list.
            if (array.length > 6) {
                imageView.setVisibility(View.GONE);
            }
            tvPhone.setText(array[0]);
        }
        // This runs after the title block, so in import mode it hides tvPhone even though its text
        // was set above.
        if (forImport) {
            View tvCall = findViewById(R.id.tvCall);
            tvCall.setVisibility(View.GONE);
            View tvPhone1 = findViewById(R.id.tvPhone);
            tvPhone1.setVisibility(View.GONE);
            View tvWechat = findViewById(R.id.tvWechat);
            tvWechat.setVisibility(View.GONE);
            //更改CallAll文字
            TextView tvCallAll = findViewById(R.id.tvCallAll);
            tvCallAll.setText("导入");
        }

        //关闭
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //记录拨打事件
        findViewById(R.id.tvCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes asynchronously. cancel() ends in dismiss(), so the bitmap is
                // recycled here too.
                SharedPreferences.Editor mEditor = mContext.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE).edit();
                mEditor.putString("EVENT", "CALL");
                mEditor.apply();
                cancel();
            }
        });
        findViewById(R.id.tvCallAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor mEditor = mContext.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE).edit();
                mEditor.putString("EVENT", "CALL_ALL");
                mEditor.apply();
                cancel();
            }
        });
        findViewById(R.id.tvWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor mEditor = mContext.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE).edit();
                mEditor.putString("EVENT", "WECHAT");
                mEditor.apply();
                cancel();
            }
        });
    }


    /**
     * The back key does not close the dialog; only its buttons do.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void dismiss() {
        // The bitmap passed to addBitmap becomes unusable after this. Nulling it prevents a second
        // recycle if dismiss runs again.
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        System.gc();
        super.dismiss();
    }
}
