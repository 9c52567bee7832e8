/*
 * Shows a dialog-styled update prompt built from four intent extras: an optional version name,
 * release notes, a download address and a force flag. The force flag drives several things
 * together: tapping outside and the back key stop closing the dialog, the "later" button is
 * hidden, and the dialog stays open after the download address is handed on. The download is
 * passed to whatever activity handles ACTION_VIEW for the URL; nothing is downloaded here.
 */
package com.jalnevio.autoupdate.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.mvc.R;

/**
 * 版本更新窗口（对话框样式），由AppUpdateUtils.checkUpdate打开.
 * "立即更新"用浏览器打开下载地址；强制更新时没有"以后再说"，返回键和点窗口外都不能关闭.
 */
public class UpdateDialogActivity extends Activity {
    /**
     * Keys shared with AppUpdateUtils.checkUpdate, which fills them; if the two sides disagree,
     * the dialog falls back to its default texts, an empty address and a non-forced update.
     */
    public static final String EXTRA_VERSION_NAME = "VersionName";
    public static final String EXTRA_CONTENT = "Content";
    public static final String EXTRA_DOWNLOAD_URL = "DownloadUrl";
    public static final String EXTRA_FORCE = "Force";

    /**
     * Read once in onCreate and consulted later by the update button's listener and by
     * onBackPressed.
     */
    private boolean isForce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, because views are
        // inflated with the theme that is active at that point.
        setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        Intent intent = getIntent();
        String versionName = intent.getStringExtra(EXTRA_VERSION_NAME);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        final String downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        isForce = intent.getBooleanExtra(EXTRA_FORCE, false);

        // With a forced update, a tap outside the window does nothing, which matches the blocked
        // back key.
        setFinishOnTouchOutside(!isForce);
        TextView tvTitle = findViewById(R.id.tvUpdateTitle);
        tvTitle.setText(TextUtils.isEmpty(versionName) ? "发现新版本" : "发现新版本 V" + versionName);
        TextView tvContent = findViewById(R.id.tvUpdateContent);
        // The received text may contain a literal backslash followed by n; each such pair becomes
        // a real line break, so "fix\\nnew UI" is shown on two lines.
        String text = TextUtils.isEmpty(content) ? "新版本已发布，请更新后使用。" : content.replace("\\n", "\n");
        if (isForce) {
            text += "\n\n当前版本已停止使用，请更新到最新版本。";
        }
        tvContent.setText(text);

        findViewById(R.id.btnUpdateNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty address only shows a toast, and the dialog stays open.
                if (TextUtils.isEmpty(downloadUrl)) {
                    Toast.makeText(UpdateDialogActivity.this, "下载地址有误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // If no app can open the URL, ActivityNotFoundException is caught and the
                    // dialog stays, so the user can try again.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(UpdateDialogActivity.this, "没有找到可以打开下载地址的浏览器！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 强制更新时窗口一直留着，直到装好新版本
                if (!isForce) {
                    finish();
                }
            }
        });
        View btnLater = findViewById(R.id.btnUpdateLater);
        // Hidden for forced updates, so the update button is the only way out of the dialog.
        btnLater.setVisibility(isForce ? View.GONE : View.VISIBLE);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // For a forced update super is skipped, so the back key does not finish the activity.
        if (!isForce) {
            super.onBackPressed();
        }
    }
}
