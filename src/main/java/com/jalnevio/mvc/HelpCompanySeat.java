/*
 * Shows the seat-user getting-started screen: it sets the title, then hides the WeChat and FAQ
 * buttons according to stored user flags. The back area closes the screen, and the first step
 * opens ProtectActivity. Another button asks Common to add WeChat after confirmation, and the FAQ
 * button opens a seat-specific web page chosen by the agent flag. There are no step panels and no
 * result handling.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

public class HelpCompanySeat extends AppCompatActivity {
    private static final String TAG = "HelpCompanySeat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_company_seat);
        initView();
        initEvent();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("坐席新手入门");

        // The WeChat button is hidden for agent users, and for others only when no WeChat id is
        // stored; the FAQ button needs getShowHelp to be true.
        if (UserData.getForAgent(this)) {
            findViewById(R.id.btnStep1_3).setVisibility(View.GONE);
        } else {
            if (UserData.getWeChatId(this).isEmpty())
                findViewById(R.id.btnStep1_3).setVisibility(View.GONE);
        }

        if (!UserData.getShowHelp(this)) {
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
                // The fast-double-click check stops a quick second tap from opening
                // ProtectActivity twice.
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(HelpCompanySeat.this, ProtectActivity.class);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.btnStep1_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Common.AddWeChatWithConfirm(HelpCompanySeat.this);
                }
            }
        });
        findViewById(R.id.btnStep1_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Agent users get a different seat FAQ page from other users. Request 103 is
                    // started for a result, but this class has no onActivityResult, so the
                    // returned result is ignored.
                    Intent data = new Intent(HelpCompanySeat.this, WebActivity.class);
                    if (UserData.getForAgent(HelpCompanySeat.this)) {
                        data.putExtra("Url", "https://m.guide-portal.example/other_faq_seat.html");
                    } else {
                        data.putExtra("Url", "https://m.guide-portal.example/faq_seat.html");
                    }
                    data.putExtra("Title", getResources().getString(R.string.mine_question));
                    startActivityForResult(data, 103);
                }
            }
        });
    }
}
