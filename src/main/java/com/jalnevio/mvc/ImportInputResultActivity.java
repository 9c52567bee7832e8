/*
 * Shows the phone numbers an import rejected, duplicates and badly formatted ones, which arrive as
 * two string lists in the intent, and lets the user save them as a text file. showNotImport builds
 * the text on a worker thread and posts it to etContent. saveNotImport writes whatever etContent
 * holds, including the user's edits, then shows a dialog to share the file or close. Back is
 * honored only while the close icon is visible.
 */
package com.jalnevio.mvc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.TxtFileUtil;
import com.jalnevio.mvc.wechat.ShareUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImportInputResultActivity extends AppCompatActivity {
    private static final String TAG = "ImportInputResultActivity";
    public static final String RESULT_PHONE_CHECK_LIST = "ResultPhoneCheckList";
    public static final String RESULT_PHONE_REPEAT_LIST = "ResultPhoneRepeatList";
    private EditText etContent;
    /**
     * Replaced in onCreate by the intent extras; showNotImport calls size() on both lists, so both
     * extras are expected.
     */
    private ArrayList<String> phoneCheckList = new ArrayList<>();
    private ArrayList<String> phoneRepeatList = new ArrayList<>();

    /**
     * Base file name without extension. It is set on the save thread and read by the dialog and
     * share callbacks.
     */
    private String exportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_input_result);
        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        phoneCheckList = intent.getStringArrayListExtra(RESULT_PHONE_CHECK_LIST);
        phoneRepeatList = intent.getStringArrayListExtra(RESULT_PHONE_REPEAT_LIST);
        etContent = findViewById(R.id.etContent);
        showNotImport();
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initEvent() {
        findViewById(R.id.ivClose2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    finish();
                }
            }
        });
        findViewById(R.id.ivSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    saveNotImport();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the close icon is hidden.
        if (findViewById(R.id.ivClose2).getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    private void showNotImport() {
        new Thread(() -> {
            StringBuffer sb = new StringBuffer();
            if (phoneRepeatList.size() > 0) {
                sb.append("解析号码有重复：\n");
                // Each list is printed last to first. For example, repeats ["a","b"] give "b" then
                // "a", each on its own line.
                for (int i = phoneRepeatList.size() - 1; i >= 0; i--) {
                    sb.append(phoneRepeatList.get(i));
                    sb.append("\n");
                }
            }
            if (phoneCheckList.size() > 0) {
                // A blank line separates the two sections only when both have entries; if both
                // lists are empty the text is empty.
                if (phoneRepeatList.size() > 0)
                    sb.append("\n");
                sb.append("解析号码格式不正确：\n");
                for (int i = phoneCheckList.size() - 1; i >= 0; i--) {
                    sb.append(phoneCheckList.get(i));
                    sb.append("\n");
                }
            }
            runOnUiThread(() -> {
                etContent.setText(sb.toString());
            });
        }).start();
    }

    private static String getCurrentTime() {
        // Holds only day, hour, minute and second. For example, the 14th at 09:05:30 gives
        // "14090530", so the file is named "无效号码14090530.txt".
        SimpleDateFormat formatClean = new SimpleDateFormat("ddHHmmss");
        return formatClean.format(new Date());
    }

    private void saveNotImport() {
        new Thread(() -> {
            exportFile = "无效号码" + getCurrentTime();
            // Written under APP_PATH's export folder; the dialog shows a fixed display path rather
            // than APP_PATH itself.
            TxtFileUtil.writeTxtToFile(etContent.getText().toString(), SplashActivity.APP_PATH + "/导出数据/", exportFile + ".txt");
            runOnUiThread(() -> {
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage("号码清单已保存至：\n\n手机存储/示例应用/导出数据/" + exportFile + ".txt");
                builder.setPositiveButton("通过微信发送", (dialog, id) -> {
                    // Shares the same path that was just written.
                    ShareUtils.shareFileWechat(this, new File(SplashActivity.APP_PATH + "/导出数据/" + exportFile + ".txt"));
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                MessageDialog exportDialog = builder.create();
                exportDialog.show();
            });
        }).start();
    }

}
