/*
 * Shows an information screen that plays a looping video, a WeChat contact button and an optional
 * pay button. onCreate reads the SHOW_PAY flag before initView, which decides the pay button's
 * visibility and starts loading the video. initEvent then attaches click handlers and the player
 * listeners. The pay button routes the user by agent status, then login state, to a tip screen, a
 * login prompt or the pay screen.
 */
package com.jalnevio.mvc;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.UserData;

public class JxsDataActivity extends AppCompatActivity {

    public static final String SHOW_PAY = "ShowPay";

    private static final String TAG = "JxsDataActivity";

    private View btnPay, btnWechat;
    /**
     * Taken from the SHOW_PAY extra; false when the caller omits it, which hides the pay button.
     */
    private boolean showPay;
    private VideoView videoView;
    private MediaController mc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jxs_data);
        showPay = getIntent().getBooleanExtra(SHOW_PAY, false);
        initView();
        initEvent();

    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_jxs_data_title);

        btnPay = findViewById(R.id.btnPay);
        btnWechat = findViewById(R.id.btnWechat);

        if (showPay){
            btnPay.setVisibility(View.VISIBLE);
        }
        else{
            btnPay.setVisibility(View.GONE);
        }

        // 加载视频
        videoView = (VideoView) findViewById(R.id.videoView);
        String juedpinUrl = "https://media.example/static/resource/video/jxs.mp4";
        Uri juedpinVideo = Uri.parse(juedpinUrl);
        // Playback starts before initEvent attaches the listeners, so onPrepared may find the
        // player already running and then leaves it as is.
        videoView.setVideoURI(juedpinVideo);
        videoView.start();
    }

    private void initEvent() {

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    JxsDataActivity.this.finish();
                }
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Common.isNotFastDoubleClick()) {
                    if (UserData.getForAgent(JxsDataActivity.this)){
                        Intent intent = new Intent();
                        intent.setClass(JxsDataActivity.this, ShowTipActivity.class);
                        // Agents get a tip screen showing a fixed image; OEM users also get an
                        // "Event2" extra.
                        intent.putExtra("ImageSrcId", R.mipmap.tip_good_data_sale);
                        if (UserData.getIsOEM(JxsDataActivity.this)){
                            intent.putExtra("Event2", "Event2Service");
                        }
                        JxsDataActivity.this.startActivity(intent);
                    }
                    else {
                        if (!UserData.getHasLogin(JxsDataActivity.this)) {
                            Common.AlertLogin(JxsDataActivity.this);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(JxsDataActivity.this, JxsDataPayActivity.class);
                            // Logged-in non-agents open the pay screen for a result with request
                            // code 714.
                            JxsDataActivity.this.startActivityForResult(intent, 714);
                        }
                    }
                }
            }
        });

        btnWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.AddWeChatWithConfirm(JxsDataActivity.this);
            }
        });


        // MediaController，显示播放、暂停等控制按钮
        mc = new MediaController(this);
        // The controller is attached but hidden, so no play or pause controls appear.
        mc.setVisibility(View.GONE);
        videoView.setMediaController(mc);

        // 为VideoView安装事件监听器
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            /**
             * 当视频媒体资源加载成功后，该方法将被调用
             */
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback if it is not already running and turns on looping, so the
                // completion listener has nothing to do.
                if (!mp.isPlaying()) {
                    mp.start();
                    mp.setLooping(true);
                }
            }
        });

        // 视频播放完毕后，该方法将被调用
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        // 播放视频出错时调用该方法
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Stops and suspends playback and removes the listeners; returning true marks the
                // error as handled, so the completion listener is not called.
                videoView.stopPlayback();
                videoView.setOnCompletionListener(null);
                videoView.setOnPreparedListener(null);
                videoView.suspend();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
