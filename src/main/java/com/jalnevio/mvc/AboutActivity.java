/*
 * Static screen that fills in the title, app name and version when created, and opens WebActivity
 * with a URL and a title for each of the two agreement rows.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.WebConstant;

/**
 * 关于我们：APP名称、版本号，以及服务协议、隐私政策的入口
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_about);
        TextView tvAppName = findViewById(R.id.tvAppName);
        tvAppName.setText(SplashActivity.APP_NAME);
        TextView tvVersion = findViewById(R.id.tvVersion);
        // The version name comes from Common.getVerName and is prefixed with a version label.
        tvVersion.setText("版本 " + Common.getVerName(this));

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.layService).setOnClickListener(v -> showWeb(WebConstant.SERVICE, "服务协议"));
        findViewById(R.id.layPrivacy).setOnClickListener(v -> showWeb(WebConstant.PRIVACY, getString(R.string.mine_privacy)));
    }

    private void showWeb(String url, String title) {
        // A tap rejected by Common.isNotFastDoubleClick opens nothing.
        if (Common.isNotFastDoubleClick()) {
            Intent intent = new Intent(this, WebActivity.class);
            // WebActivity.URL and WebActivity.TITLE are the extra keys passed to the web screen.
            intent.putExtra(WebActivity.URL, url);
            intent.putExtra(WebActivity.TITLE, title);
            startActivity(intent);
        }
    }
}
