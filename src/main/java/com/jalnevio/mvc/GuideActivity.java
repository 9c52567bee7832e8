/*
 * When the start button is pressed, sets isFirstOpen to false in the agreement preferences, then
 * opens SplashActivity and finishes so back does not return to the guide.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 首次启动的引导页：离开时记录已打开过，再进入APP
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("agreement", MODE_PRIVATE).edit();
                editor.putBoolean("isFirstOpen", false);
                // apply saves in the background without blocking the click.
                editor.apply();
                startActivity(new Intent(GuideActivity.this, SplashActivity.class));
                finish();
            }
        });
    }
}
