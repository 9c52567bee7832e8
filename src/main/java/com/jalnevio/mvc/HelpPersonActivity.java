/*
 * Shows the personal-edition getting-started screen: it sets the title, then hides the WeChat and
 * FAQ buttons according to stored user flags. The back area closes the screen, and the first step
 * opens ProtectActivity. Another button asks Common to add WeChat after confirmation, and the FAQ
 * button opens a personal-edition web page chosen by the agent flag. The screen keeps no state and
 * handles no results.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

public class HelpPersonActivity extends AppCompatActivity {
    private static final String TAG = "HelpPersonActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_person);
        initView();
        initEvent();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("个人版新手入门");

        // The WeChat button is hidden for agents, and for others only when the stored WeChat id is
        // empty; the FAQ button needs getShowHelp to be true.
        if(UserData.getForAgent(this)){
            findViewById(R.id.btnStep1_3).setVisibility(View.GONE);
        } else {
            if(UserData.getWeChatId(this).isEmpty())
                findViewById(R.id.btnStep1_3).setVisibility(View.GONE);
        }

        if(!UserData.getShowHelp(this)){
            findViewById(R.id.btnStep1_4).setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnStep1_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-double-click check stops a rapid second tap from opening
                // ProtectActivity twice.
                if (Common.isNotFastDoubleClick()){
                    Intent intent = new Intent(HelpPersonActivity.this, ProtectActivity.class);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.btnStep1_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Common.AddWeChatWithConfirm(HelpPersonActivity.this);
                }
            }
        });
        findViewById(R.id.btnStep1_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Agent users get a different personal FAQ page from other users. Request 103
                    // has no matching onActivityResult here, so the web page's result is ignored.
                    Intent data = new Intent(HelpPersonActivity.this, WebActivity.class);
                    if(UserData.getForAgent(HelpPersonActivity.this)) {
                        data.putExtra("Url", "https://m.guide-portal.example/other_faq_personal.html");
                    } else {
                        data.putExtra("Url", "https://m.guide-portal.example/faq_personal.html");
                    }
                    data.putExtra("Title", getResources().getString(R.string.mine_question));
                    startActivityForResult(data, 103);
                }
            }
        });
    }
}
