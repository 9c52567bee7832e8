/*
 * Shows a small info screen that, unless the FloatNoInfo flag is set, stores FloatBack as true
 * through CallUtil; it closes through its close icon or on resume.
 */
package com.jalnevio.mvc;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.call.CallUtil;

public class PersonInfoShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info_show);

        if (!CallUtil.getBooleanValue(this, "FloatNoInfo")) {
            CallUtil.setBooleanValue(this, "FloatBack", true);
        }

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonInfoShowActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes on every resume, including the first one right after onCreate, so the screen
        // does not persist.
        finish();
    }

}
