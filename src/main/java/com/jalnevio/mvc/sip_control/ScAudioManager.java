/*
 * Keeps the wanted mute and speaker states in a process-wide singleton. Whenever either state
 * changes, both are pushed to the system AudioManager.
 */
package com.jalnevio.mvc.sip_control;

import android.content.Context;
import android.media.AudioManager;

/**
 * 网络通话的麦克风静音和免提开关（系统AudioManager）.
 * initialise之前的调用只记下状态，initialise时再应用.
 */
public class ScAudioManager {
    private static ScAudioManager instance;
    private AudioManager audioManager;
    private boolean microphoneMute;
    private boolean speakerOn;

    private ScAudioManager() {
    }

    public static synchronized ScAudioManager getInstance() {
        if (instance == null) {
            instance = new ScAudioManager();
        }
        return instance;
    }

    public void initialise(Context context) {
        // Only the first usable context is kept. The application context is used, so the singleton
        // holds no Activity.
        if (audioManager == null && context != null) {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        apply();
    }

    /** true关闭麦克风 */
    public void muteMicrophone(boolean mute) {
        microphoneMute = mute;
        apply();
    }

    /** true打开免提（外放），false听筒 */
    public void setSpeakerMode(boolean speaker) {
        speakerOn = speaker;
        apply();
    }

    private void apply() {
        if (audioManager == null) {
            return;
        }
        // Both flags are written on every call, so a state set before initialise is applied once
        // the manager exists.
        audioManager.setMicrophoneMute(microphoneMute);
        audioManager.setSpeakerphoneOn(speakerOn);
    }
}
