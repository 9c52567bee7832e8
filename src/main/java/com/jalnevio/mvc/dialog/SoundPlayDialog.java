/*
 * Shows a bottom-anchored popup that plays one audio source through a MediaPlayer, with
 * play/pause, a seek bar, a speed toggle and, for local files, a share button. build(url) releases
 * any previous player, creates a new one and starts asynchronous preparation. onPrepared then
 * enables the controls, sets the seek bar's range to the duration in milliseconds and starts
 * playback. A java.util.Timer polls once a second and, through a Handler, copies the current
 * position into the seek bar while the user is not dragging it. dismissPopup() releases the
 * player, cancels the timer and restores the host window's dimming.
 */
package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;
import com.jalnevio.mvc.util.UserData;
import com.jalnevio.mvc.wechat.ShareUtils;
import com.jalnevio.mvc.widget.DragFloatBtn;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPlayDialog extends PopupWindow implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "SoundPlayDialog";
    private Activity activity;
    private View view, ivClose;
    private Window window;
    /**
     * Starts false, so the popup neither takes focus nor reacts to outside touches until
     * isOutside(true) is called.
     */
    private boolean isOutside = false;
    private ImageView ivPlay;
    private TextView tvDurationNow, tvDurationAll;
    private SeekBar seekBarPlay;
    private DragFloatBtn fabSpeed,fabShare;
    private String videoUrl;
    /**
     * Set to true only after pause() has paused a playing player. This lets pause() tell a user
     * pause apart from a finished or unprepared player, where it does nothing.
     */
    private boolean pause;
    private Timer timerPlay;
    /**
     * Replaced on every build() and set to null by Exit(); play, pause and replay use it directly,
     * so build() must have run first.
     */
    public MediaPlayer mediaPlayer;
    TimerTask timerPlayTask;
    /**
     * When true, showing the popup sets the host window's alpha to 0.5 and closing it restores
     * 1.0; dimAmount changes either way.
     */
    private boolean needGray = true;

    public SoundPlayDialog(Activity activity, boolean needGray) {
        this.activity = activity;
        this.needGray = needGray;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = inflater.inflate(R.layout.popup_sound, null);
        setContentView(view);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置窗口宽度为适配手机宽度
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        setAnimationStyle(R.style.GrowFromTop);

        ivClose = view.findViewById(R.id.ivClose);
        seekBarPlay = view.findViewById(R.id.seekBarPlay);
        tvDurationNow = view.findViewById(R.id.tvDurationNow);
        tvDurationAll = view.findViewById(R.id.tvDurationAll);
        ivPlay = view.findViewById(R.id.ivPlay);
        fabSpeed = view.findViewById(R.id.fabSpeed);
        fabShare = view.findViewById(R.id.fabShare);
        // Controls stay disabled, with a zeroed seek bar and a 00:00 total, until onPrepared
        // enables them, so nothing can be pressed before the player is ready.
        setDisable();
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        fabSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the click when Common.isNotFastDoubleClick() reports a rapid repeat.
                if (!Common.isNotFastDoubleClick()) return;
                float speed = UserData.getPlaySpeed(activity);
                // Cycles the stored speed 1.0 to 1.5 to 2.0 and back to 1.0; any other stored
                // value, such as 2.0, falls back to 1.0. The new value is saved, so the next
                // build() starts at it.
                float newSpeed=1f;
                if (speed==1.0f) newSpeed=1.5f;
                else if (speed==1.5f) newSpeed=2f;
                UserData.setPlaySpeed(activity, newSpeed);
                setPlaySpeed(newSpeed);
                setPlaySpeedShow(newSpeed);
            }
        });
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick()) return;
                // videoUrl is treated as a local path; if no file exists there, the click does
                // nothing.
                File file = new File(videoUrl);
                if (!file.exists()) return;
                SharedPreferences pre = activity.getSharedPreferences(
                        "SysConfig", Activity.MODE_PRIVATE);
                // The SysConfig preference chooses the share target and defaults to WeChat when
                // the key is absent; the positive button's label and the ShareUtils call both
                // follow it.
                boolean shareByWechat = pre.getBoolean("ShareByWechat", true);
                String str_panel="通过微信发送";
                if (!shareByWechat) str_panel="通过QQ发送";
                MessageDialog.Builder builder=new MessageDialog.Builder(activity);
                builder.setMessage("是否分享本地录音文件？");
                builder.setPositiveButton(str_panel, (dialog, which) -> {
                    if (shareByWechat) ShareUtils.shareAudioWechat(activity,file);
                    else ShareUtils.shareAudioQQ(activity,file);
                });
                builder.setNegativeButton("关闭",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        seekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds, because onPrepared sets the maximum to the
                // duration; this label follows both drags and timer updates.
                tvDurationNow.setText(Common.timeFormat(seekBarPlay.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the drag ends. If nothing was playing, playback also
                // starts, so releasing the thumb resumes play.
                if (mediaPlayer == null) return;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekBarPlay.getProgress());
                    tvDurationNow.setText(Common.timeFormat(seekBarPlay.getProgress()));
                } else {
                    mediaPlayer.seekTo(seekBarPlay.getProgress());
                    tvDurationNow.setText(Common.timeFormat(seekBarPlay.getProgress()));
                    ivPlay.setImageResource(R.mipmap.player_pause);
                    play();
                }
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Common.isNotFastDoubleClick()) return;
                // Toggles between pause() and play(); play() is used whenever nothing is playing,
                // which covers a finished track that pause() would leave unchanged.
                if (mediaPlayer.isPlaying()) pause();
                else play();
            }
        });
    }

    public void build(String videoUrl) {
        this.videoUrl = videoUrl;
        try {
            // Progress is reset and the old player released first, so a repeated build() leaves
            // neither two players nor stale progress.
            seekBarPlay.setProgress(0);
            seekBarPlay.setSecondaryProgress(0);
            Exit();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Remote http(s) sources have no local file to share, so the share button is hidden.
            if (videoUrl.contains("https://") ||videoUrl.contains("http://"))
                fabShare.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        // The timer and speed are set up only when preparation started. destroyCallTimer() runs
        // first because a cancelled Timer or TimerTask cannot be scheduled again, so
        // startPlayTimer() must build fresh ones.
        if (getNetVideo()) {
            destroyCallTimer();
            startPlayTimer();
            setPlaySpeed(UserData.getPlaySpeed(activity));
            setPlaySpeedShow(UserData.getPlaySpeed(activity));
        }
    }

    private void setPlaySpeedShow(float speed){
        // Any speed other than 1.0 or 1.5 shows the 2x icon.
        if (speed==1.0f) fabSpeed.setImageResource(R.mipmap.ic_speed_1);
        else if(speed==1.5f) fabSpeed.setImageResource(R.mipmap.ic_speed_1_5);
        else fabSpeed.setImageResource(R.mipmap.ic_speed_2);
    }

    private boolean setPlaySpeed(float newSpeed) {
        // PlaybackParams exist from API 23; on older devices the speed button is hidden and false
        // is returned. setPlaybackParams can throw when the player's state rejects it; the catch
        // then returns false and leaves the speed unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                playbackParams.setSpeed(newSpeed);
                mediaPlayer.setPlaybackParams(playbackParams);
                return true;
            } catch (Exception e) {
            }
        } else {
            fabSpeed.setVisibility(View.GONE);
        }
        return false;
    }

    private void startPlayTimer() {
        // Creates the timer and task lazily; the first tick runs at once, then every 1000 ms.
        if (timerPlay == null) initPlayTimer();
        timerPlay.schedule(timerPlayTask, 0,
                1000L);
    }

    public void initPlayTimer() {
        timerPlayTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, so it only posts message 0 and the Handler
                // updates the views. Ticks are skipped while the seek bar is pressed, so the timer
                // does not move the thumb under the user's finger.
                try {
                    if (mediaPlayer == null) return;
                    if (mediaPlayer.isPlaying() && !seekBarPlay.isPressed())
                        handleProgress.sendEmptyMessage(0);
                } catch (Exception e) {
                }
            }
        };
        timerPlay = new Timer();
    }

    private void destroyCallTimer() {
        // Both are cancelled and cleared because neither can be reused after cancel; the null
        // checks let this run before any timer exists.
        if (timerPlay != null) {
            timerPlay.cancel();
            timerPlay = null;
        }
        if (timerPlayTask != null) {
            timerPlayTask.cancel();
            timerPlayTask = null;
        }
    }

    /**
     * Sets whether the popup takes focus and responds to touches outside it; returns this, so
     * calls can chain before popOutShadow().
     */
    public SoundPlayDialog isOutside(boolean isOutside) {
        this.isOutside = isOutside;
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        return this;
    }

    public SoundPlayDialog popOutShadow(View parent) {
        // Dims the host activity's window (alpha 0.5 when needGray, dimAmount 0.6) and then shows
        // the popup at the bottom-start corner. The dismiss listener restores alpha 1.0 and
        // dimAmount 0.3 whichever way the popup closes.
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置背景颜色变暗
        if (needGray) lp.alpha = 0.5f;
        lp.dimAmount = 0.6f;
        window.setAttributes(lp);
        showAtLocation(parent, Gravity.BOTTOM | Gravity.START, 0, 0);
        //添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = window.getAttributes();
                if (needGray) lp.alpha = 1.0f;
                lp.dimAmount = 0.3f;
                window.setAttributes(lp);
            }
        });
        return this;
    }

    public SoundPlayDialog dismissPopup() {
        // Releases the player and timer before dismissing, so audio and polling stop; the window
        // values set here match those the dismiss listener sets.
        Exit();
        destroyCallTimer();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (needGray) lp.alpha = 1.0f;
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        this.dismiss();
        return this;
    }

    /**
     * Errors are swallowed. mediaPlayer becomes null only when release() succeeds.
     */
    public void Exit() {
        try {
            if (mediaPlayer != null) {
                try {
                    // stop() has its own try, so a player in a state where stop fails still
                    // reaches release().
                    mediaPlayer.stop();
                } catch (Exception e) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    private void setDisable() {
        ivPlay.setEnabled(false);
        ivPlay.setImageResource(R.mipmap.player_disable);
        seekBarPlay.setProgress(0);
        seekBarPlay.setSecondaryProgress(0);
        seekBarPlay.setEnabled(false);
        tvDurationAll.setText("00:00");
    }

    private void setEnable() {
        ivPlay.setEnabled(true);
        ivPlay.setImageResource(R.mipmap.player_play);
        seekBarPlay.setEnabled(true);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so the
     * timer's messages update the seek bar and label there. A null or released player throws, and
     * the catch discards the error.
     */
    Handler handleProgress = new Handler() {
        public void handleMessage(Message msg) {
            try {
                seekBarPlay.setProgress(mediaPlayer.getCurrentPosition());
                tvDurationNow.setText(Common.timeFormat(seekBarPlay.getProgress()));
            } catch (Exception e) {
            }

        }

    };

    private boolean getNetVideo() {
        try {
            // reset() returns the player to idle, so setDataSource is allowed even after earlier
            // use. prepareAsync() returns at once and onPrepared continues the work. A bad path or
            // format ends in the catch, shows an error toast and returns false, so build() skips
            // timer and speed setup.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toasty.error(seekBarPlay.getContext(), "录音文件格式不正确！", Toast.LENGTH_SHORT, true).show();
            return false;
        }
        return true;
    }

    public void play() {
        mediaPlayer.start();
        ivPlay.setImageResource(R.mipmap.player_pause);
        pause = false;
    }

    public void replay() {
        // While playing, rewinds to the start; otherwise prepares the source again, and onPrepared
        // then starts playback.
        if (mediaPlayer.isPlaying()) mediaPlayer.seekTo(0);
        else getNetVideo();
    }

    public boolean pause() {
        // Returns the new paused state. It resumes only when this method itself paused playback;
        // on an idle or finished player nothing changes and false is returned.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pause = true;
            ivPlay.setImageResource(R.mipmap.player_play);
        } else if (pause) {
            mediaPlayer.start();
            pause = false;
            ivPlay.setImageResource(R.mipmap.player_pause);
        }
        return pause;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration in milliseconds sets both the total label and the seek bar maximum; for
        // example, a 95000 ms clip gives the seek bar a range of 0 to 95000.
        try {
            setEnable();
            tvDurationAll.setText(Common.timeFormat(mp.getDuration()));
            seekBarPlay.setMax(mp.getDuration());
            play();//启动播放
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false marks the error as unhandled, so MediaPlayer also calls onCompletion.
        replay();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        // The total label still reads 00:00 only when onPrepared never ran, so controls are
        // re-enabled only for a prepared track. Progress returns to 0 for the next play.
        if (!tvDurationAll.getText().toString().equals("00:00")) setEnable();
        seekBarPlay.setProgress(0);
        seekBarPlay.setSecondaryProgress(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        try {
            // Buffered extent is scaled to the millisecond range; with a max of 120000 and 25
            // percent buffered, the secondary progress becomes 30000.
            seekBarPlay.setSecondaryProgress(seekBarPlay.getMax() * percent / 100);
            int currentProgress = seekBarPlay.getMax() * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
        } catch (Exception e) {
        }
    }
}
