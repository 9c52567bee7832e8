/*
 * Shows the administrator getting-started guide as three step panels (layStep1, layStep2,
 * layStep3), and the buttons move between them by hiding one panel and showing another. Step 1 can
 * open seat editing for a new seat. A result with request 204 and DataChanged "Y" advances to step
 * 2 and saves the returned phone, number and password in the private "help" preferences. Steps 2
 * and 3 offer a confirmed logout that calls Api and clears login and WebView caches on a worker
 * thread. The shared handler reports network trouble or closes the screen.
 */
package com.jalnevio.mvc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.net.Api;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.util.snake.TopSnackbar;

public class HelpCompanyManage extends AppCompatActivity {
    private static final String TAG = "HelpCompanyManage";
    /**
     * Kept as a field because initView makes it visible and initEvent attaches its click listener,
     * so initView must run before initEvent.
     */
    private View layRight;
    private ImageView ivRight;
    //region ++++++++++ 刷新界面 +++++++++++
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 999) {
                TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();

            } else if (msg.what == 998) {
                try {
                    TopSnackbar snackbar = TopSnackbar.make(getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    snackbar.show();
                } catch (Exception e) {
                }

            } else if (msg.what == 142) {
                finish();
            }
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_company_manage);
        initView();
        initEvent();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("管理员新手入门");

        // The WeChat button is hidden for agent users, and for everyone else only when the stored
        // WeChat id is empty; otherwise it keeps the layout's visibility.
        if (UserData.getForAgent(this)) {
            findViewById(R.id.btnStep1_3).setVisibility(View.GONE);
        } else {
            if (UserData.getWeChatId(this).isEmpty())
                findViewById(R.id.btnStep1_3).setVisibility(View.GONE);
        }

        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        // The tip icon in the top-right area, made visible just above, starts spinning with the
        // rotate animation as soon as the screen opens.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(animation);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        // The FAQ button stays only when getShowHelp is true.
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
        layRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent(HelpCompanyManage.this, WebActivity.class);
                data.putExtra("Url", "https://m.guide-portal.example/h-nd-133.html");
                data.putExtra("Title", "管理员入门帮助");
                // Request 103 is not one that onActivityResult acts on, so nothing happens when
                // the help page returns.
                startActivityForResult(data, 103);
            }
        });

        findViewById(R.id.btnStep1_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every step button first checks isNotFastDoubleClick, so a quick repeat tap
                // cannot open a second editor or toggle panels twice.
                if (Common.isNotFastDoubleClick()) {
                    Intent intent = new Intent(HelpCompanyManage.this, SeatEditActivity.class);
                    intent.putExtra("SeatMode", "NEW_SEAT");
                    // Request 204 lets onActivityResult recognise the seat editor's answer and
                    // move to step 2 when a seat was saved.
                    startActivityForResult(intent, 204);
                }
            }
        });
        findViewById(R.id.btnStep1_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Skips seat creation: hides step 1 and shows step 2 directly, with no data
                    // written to the "help" preferences.
                    findViewById(R.id.layStep1).setVisibility(View.GONE);
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep1_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Common.AddWeChatWithConfirm(HelpCompanyManage.this);
                }
            }
        });
        findViewById(R.id.btnStep1_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    Intent data = new Intent(HelpCompanyManage.this, WebActivity.class);
                    // Agent users get a separate FAQ page from other users; both open under the
                    // same string-resource title.
                    if (UserData.getForAgent(HelpCompanyManage.this)) {
                        data.putExtra("Url", "https://m.guide-portal.example/other_faq.html");
                    } else {
                        data.putExtra("Url", "https://m.guide-portal.example/faq.html");
                    }
                    data.putExtra("Title", getResources().getString(R.string.mine_question));
                    startActivityForResult(data, 103);
                }
            }
        });

        findViewById(R.id.btnStep2_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep2).setVisibility(View.GONE);
                    findViewById(R.id.layStep3).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.btnStep2_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Both this button and step 3's first button go through the same confirmation
                    // dialog in logOut.
                    logOut();
                }
            }
        });
        findViewById(R.id.btnStep2_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    // Goes back from step 2 to step 1, the reverse of the btnStep1_2 transition.
                    findViewById(R.id.layStep1).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep2).setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.btnStep3_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    logOut();
                }
            }
        });
        findViewById(R.id.btnStep3_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    findViewById(R.id.layStep2).setVisibility(View.VISIBLE);
                    findViewById(R.id.layStep3).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Nothing is logged out until the user confirms; choosing the negative button only dismisses
     * the dialog. On confirm, a new thread runs the Api logout with this screen's handler and then
     * clears the caches. Because of that order, caches are cleared only after handleLogout
     * returns, and the network call stays off the main thread.
     */
    private void logOut() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("是否退出，并切换登录坐席账号？");
        builder.setPositiveButton("确认切换", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    @Override
                    public void run() {
                        Api.getInstance().handleLogout(handler, HelpCompanyManage.this);
                        clearLoginCache();
                    }
                }.start();
            }
        });
        builder.setNegativeButton("暂时不用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Runs on the logout worker thread. It clears the app's login cache through Common, then the
     * WebView data.
     */
    private void clearLoginCache() {
        Common.clearLoginCache(this);
        clearWebView();
    }

    private void clearWebView() {
        try {
            // Removes all Web Storage data, then the two WebView database files by name. Any
            // exception is caught so the logout thread carries on.
            WebStorage.getInstance().deleteAllData();
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Step 2 opens only when requestCode is 204, extras are non-null and DataChanged equals
        // "Y". For example, a 204 result without extras leaves step 1 showing.
        Bundle extras = Common.getIntentExtras(data);
        if (requestCode == 204
                && extras != null
                && extras.getString("DataChanged").equals("Y")) {
            findViewById(R.id.layStep1).setVisibility(View.GONE);
            findViewById(R.id.layStep2).setVisibility(View.VISIBLE);

            String resultPhone = extras.getString("ResultPhone");
            String resultNum = extras.getString("ResultNum");
            String resultPass = extras.getString("ResultPass");

            // Each successful seat creation overwrites the three keys in the private "help" file.
            // apply() writes in the background without blocking this callback.
            SharedPreferences sharedPreferences = getSharedPreferences("help", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("ResultPhone", resultPhone);
            editor.putString("ResultNum", resultNum);
            editor.putString("ResultPass", resultPass);
            editor.apply();
        }
    }
}
