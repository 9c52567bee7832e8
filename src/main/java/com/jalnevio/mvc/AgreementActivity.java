/*
 * Shows links to the service terms and the privacy policy, and returns the user's choice to the
 * caller as an Agreement extra with RESULT_OK. The result is AgreementYES on agree, and
 * AgreementNO on disagree or on back.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.WebConstant;

/**
 * 用户协议和隐私政策：返回 Agreement，"AgreementNO" 表示不同意
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.tvService).setOnClickListener(v -> openWeb(WebConstant.SERVICE, R.string.mine_service));
        findViewById(R.id.tvPrivacy).setOnClickListener(v -> openWeb(WebConstant.PRIVACY, R.string.mine_privacy));
        findViewById(R.id.btnAgree).setOnClickListener(v -> back("AgreementYES"));
        findViewById(R.id.btnDisagree).setOnClickListener(v -> back("AgreementNO"));
    }

    /**
     * Opens WebActivity with the page URL and a title taken from the given string resource.
     */
    private void openWeb(String url, int title) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("Url", url);
        intent.putExtra("Title", getString(title));
        startActivity(intent);
    }

    private void back(String agreement) {
        Intent intent = new Intent();
        intent.putExtra("Agreement", agreement);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is treated as refusal, so the caller gets AgreementNO with RESULT_OK instead of a
        // cancelled result.
        back("AgreementNO");
    }
}
