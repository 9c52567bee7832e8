/*
 * Drives a MediaPlayer for one audio URL and keeps a seek bar, two time labels and a play/pause
 * button in step with it. The constructor disables the controls, starts asynchronous preparation
 * and schedules a once-a-second Timer. onPrepared then enables the controls and sets the seek
 * range to the duration in milliseconds. The timer thread only posts a message, and the Handler
 * updates the seek bar and current-time label. Seek releases and button clicks call play and
 * pause. Exit stops the timer and releases the player, after which the timer task does nothing.
 */
package com.jalnevio.mvc.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.mvc.R;

import java.util.Timer;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public MediaPlayer mediaPlayer;        //媒体播放器
    private SeekBar skbProgress;           //进度条
    private TextView tvNow;        //当前播放进度
    private TextView tvAll;        //总进度/长度
    private ImageView ivPlay;           //播放/暂停按钮
    private Timer mTimer = new Timer();  //计时器
    private String videoUrl;   //播放地址（网络/本地）
    private Activity activity; //播放窗口
    /**
     * pause is true only after pause() paused a playing player, and it lets the next pause() call
     * resume.
     */
    private boolean pause;
    //播放
    public Player(Activity activity,
                  String videoUrl, //播放地址
                  SeekBar skbProgress,   //进度条
                  TextView tvNow, //当前播放进度
                  TextView tvAll, //总进度/长度
                  ImageView ivPlay   //播放/暂停按钮
    ) {
        super();
        this.activity          = activity;
        this.skbProgress       = skbProgress;
        this.tvNow     = tvNow;
        this.tvAll     = tvAll;
        this.ivPlay        = ivPlay;
        this.videoUrl      = videoUrl;
        //控件不可用
        setDisable();
        //地址为空，中止播放
        if (videoUrl.trim().isEmpty()) {
            return;
        }
        //实例化播放器
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
        }
        //获取网络文件
        if(getNetVideo()){
            //开启计时器
            mTimer.schedule(mTimerTask, 0, 1000);
        }
        //进度条控制播放进度(根据松手时的进度来控制)
        this.skbProgress.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    //拖动条停止拖动的时候调用
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (mediaPlayer == null) return;
                        if (mediaPlayer.isPlaying()) {
                            // Seek bar progress is in milliseconds because onPrepared set its max
                            // to the duration, so it goes straight to seekTo.
                            mediaPlayer.seekTo(Player.this.skbProgress.getProgress());
                            Player.this.tvNow.setText(Common.timeFormat(Player.this.skbProgress.getProgress()));
                        } else {
                            // Releasing the thumb while not playing seeks, switches the icon to
                            // pause and then starts playback.
                            mediaPlayer.seekTo(Player.this.skbProgress.getProgress());
                            Player.this.tvNow.setText(Common.timeFormat(Player.this.skbProgress.getProgress()));
                            Player.this.ivPlay.setImageResource(R.mipmap.player_pause);
                            play();
                        }
                    }

                    //拖动条开始拖动的时候调用
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    //拖动条进度改变的时候调用
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Updates the label for both user drags and timer-driven progress changes.
                        Player.this.tvNow.setText(Common.timeFormat(Player.this.skbProgress.getProgress()));
                    }
                }
        );

        //点击播放按钮控制播放与暂停
        this.ivPlay.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks rejected by Common.isNotFastDoubleClick are ignored, so rapid
                        // taps do not toggle twice.
                        if (Common.isNotFastDoubleClick()) {
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    pause();
                                    Player.this.ivPlay.setImageResource(
                                            R.mipmap.player_play);
                                } else {
                                    play();
                                    Player.this.ivPlay
                                            .setImageResource(
                                                    R.mipmap.player_pause);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
        );
    }

    //播放器控件不可用
    private void setDisable() {
        ivPlay.setEnabled(false);
        ivPlay.setImageResource(R.mipmap.player_disable);
        // Zero progress plus the "00:00" total marks the not-yet-prepared state that onCompletion
        // checks for.
        skbProgress.setProgress(0);
        skbProgress.setSecondaryProgress(0);
        skbProgress.setEnabled(false);
        tvAll.setText("00:00");
    }

    //播放器控件可用
    private void setEnable(){
        ivPlay.setEnabled(true);
        ivPlay.setImageResource(R.mipmap.player_play);
        skbProgress.setEnabled(true);
    }

    //播放速度控制
    private boolean setPlaySpeed(float speed){
        // PlaybackParams exists only from API 23; on older versions the speed is left unchanged
        // and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                params.setSpeed(speed);
                mediaPlayer.setPlaybackParams(params);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    //获取网络文件
    private boolean getNetVideo() {
        try {
            // reset returns the player to the idle state, so setDataSource is legal even after an
            // earlier preparation.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this.videoUrl);
            // prepareAsync returns at once, and the controls stay disabled until onPrepared runs.
            mediaPlayer.prepareAsync();
        } catch (Exception e1) {
            Toasty.error(skbProgress.getContext(),"录音文件格式不正确！", Toast.LENGTH_SHORT, true).show();
            return false;
        }
        return true;
    }

    //播放
    public void play() {
        try {
            // Speed is reapplied on every start, so a changed UserData setting takes effect at the
            // next play.
            setPlaySpeed(UserData.getPlaySpeed(activity));
            mediaPlayer.start();
            pause = false;
        } catch (Exception e) {
        }
    }

    //重新播放
    public void replay() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(0);
            } else {
                // When not playing, the source is prepared again from the URL, and onPrepared sets
                // up the controls once that finishes.
                getNetVideo();
            }
        } catch (Exception e) {
        }
    }

    //暂停
    public boolean pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pause = true;
        } else {
            // Not playing and not paused means stopped or finished, so nothing starts and false is
            // returned.
            if (pause) {
                mediaPlayer.start();
                pause = false;
            }
        }//播放与暂停切换
        return pause;
    }

    //播放准备就绪后所做的工作
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            setEnable();
            // getDuration is in milliseconds, for example 95000 for a 1:35 recording, and it
            // becomes both the total label and the seek range.
            tvAll.setText(Common.timeFormat(mp.getDuration()));
            skbProgress.setMax(mp.getDuration());
        } catch (Exception e) {
        }
    }

    //播放出错后的处理
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        replay();
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion.
        return false;
    }

    //播放结束后所做的工作
    @Override
    public void onCompletion(MediaPlayer mp) {
        // "00:00" means onPrepared never ran, so the controls are re-enabled, with the play icon,
        // only for a prepared source.
        if(!tvAll.getText().toString().equals("00:00")){
            setEnable();
        }
        skbProgress.setProgress(0);
        skbProgress.setSecondaryProgress(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            // Multiplying before dividing keeps integer precision: max 180000 at 40 percent gives
            // 72000. The product stays in int range while the duration is under about 21.4 million
            // ms.
            skbProgress.setSecondaryProgress(
                    skbProgress.getMax() * percent / 100);
            int playProgress = skbProgress.getMax() *
                    mediaPlayer.getCurrentPosition() /
                    mediaPlayer.getDuration();
        } catch (Exception e) {
        }
    }

    //计数器
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            try {
            	// Once the player is null the timer does nothing.
            	if(mediaPlayer==null){
            		return;
            	}
                // No update is sent while the user presses the seek bar, so the timer does not
                // move the thumb under their finger.
                if (mediaPlayer.isPlaying()
                        && !skbProgress.isPressed()) {
                    // The Timer runs on its own thread, so UI changes are posted to the Handler,
                    // which runs on the looper of the thread that created this Player.
                    handleProgress.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                return;
            }
        }
    };

    //进度条处理
    Handler handleProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                skbProgress.setProgress(
                        mediaPlayer.getCurrentPosition());
                tvNow.setText(
                        Common.timeFormat(skbProgress.getProgress()));
            } catch (Exception e) {
            }
        }
    };

    //退出，释放播放器
    public void Exit() {
        // A cancelled Timer cannot be rescheduled, so this Player cannot be used again after Exit.
        mTimer.cancel();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            // Nulling the field makes the timer task and the seek listener return early instead of
            // touching a released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

}
