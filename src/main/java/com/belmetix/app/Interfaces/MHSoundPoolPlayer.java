/*
 * Plays two bundled clips, countdown and start, through a SoundPool tied to the activity
 * lifecycle. onActivityResumed builds the pool and queues both loads, and the constructor also
 * calls it. onActivityPaused releases the pool. The load callback sets loaded, and playSound does
 * nothing until it is set; soundsMap links each name to the sample id that load returned.
 */
package com.belmetix.app.Interfaces;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.R;

import java.util.HashMap;

public class MHSoundPoolPlayer implements SoundPool.OnLoadCompleteListener{
    private static final String TAG = "MHSoundPool";
    MainActivity activity;
    SoundPool soundPool;
    AudioManager audioManager;
    HashMap<String, Integer> soundsMap;
    /**
     * Set to true by the first sample that loads with status 0 and reset on pause, so playback is
     * skipped between a pause and the next completed load.
     */
    boolean loaded = false;

    public MHSoundPoolPlayer(MainActivity activity) {
        this.activity = activity;
        this.audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        soundsMap = new HashMap<String, Integer>();
        onActivityResumed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();

        soundPool = new SoundPool.Builder()
            .setMaxStreams(10)
            .setAudioAttributes(audioAttributes)
            .build();
    }

    /**
     * Each call builds a new pool and reloads both clips, replacing the ids stored in soundsMap;
     * releasing the earlier pool is left to onActivityPaused.
     */
    public void onActivityResumed() {
        // SoundPool.Builder and AudioAttributes exist only from Lollipop on, so older devices use
        // the legacy constructor with the music stream and 10 streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initializeSoundPool();
        } else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // The listener is set before any load starts, so no completion callback is missed.
        soundPool.setOnLoadCompleteListener(this);

        soundsMap.put("countdown", soundPool.load(activity, R.raw.countdown, 1));
        soundsMap.put("start", soundPool.load(activity, R.raw.start, 1));
    }

    public void onActivityPaused() {
        if (soundPool == null) return;
        soundPool.release();
        soundPool = null;
        loaded = false;
    }

    public void playSound(String sound_name){
        // Volume is the music stream's current level over its maximum; for example, 5 of 15 gives
        // about 0.33. It is applied to both channels at priority 1, with no loop and normal rate.
        float actual_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actual_volume / max_volume;
        if(loaded){
            soundPool.play(soundsMap.get(sound_name),
                volume, volume, 1, 0, 1f);
            Log.i(TAG, "Played sound:" + sound_name);
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0) {
            switch (sampleId){
                case 1:
                    Log.i(TAG, "countdown sound loaded, id:" + Integer.toString(sampleId));
                    break;
                case 2:
                    Log.i(TAG, "start sound loaded, id:" + Integer.toString(sampleId));
                    break;
            }
            loaded = true;
        }
    }
}
