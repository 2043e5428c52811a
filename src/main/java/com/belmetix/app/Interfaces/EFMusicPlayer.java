/*
 * Keeps at most one MediaPlayer: trackPlay releases any earlier player through trackStop, prepares
 * the new source asynchronously, and onPrepared starts it. The prepared flag keeps trackResume
 * away from a player that is still preparing. The two activity hooks must be called in
 * pause/resume order, because the flag set on pause decides whether resume restarts playback.
 */
package com.belmetix.app.Interfaces;

import android.media.MediaPlayer;
import android.util.Log;

import com.belmetix.app.Activities.MainActivity;

import java.io.IOException;

/*Plays the web app's music track; a track paused with the activity goes on when it resumes.*/
public class EFMusicPlayer implements MediaPlayer.OnPreparedListener {
    private static final String TAG = "EFMusicPlayer";
    private MediaPlayer player;
    private boolean prepared = false;
    private boolean pausedWithActivity = false;

    public EFMusicPlayer(MainActivity activity) {
    }

    public void trackPlay(String track) {
        trackStop();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        try {
            player.setDataSource(track);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Could not play " + track, e);
            trackStop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
    }

    public void trackPause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void trackResume() {
        // Until onPrepared has run, start would hit a player that is still preparing, so a resume
        // in that window is ignored.
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public void trackStop() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pausedWithActivity = false;
    }

    public void onActivityPaused() {
        // This is recorded before trackPause, since isPlaying is false afterwards. A track the
        // page had already paused records false and is not restarted on resume.
        pausedWithActivity = player != null && player.isPlaying();
        trackPause();
    }

    public void onActivityResumed() {
        if (pausedWithActivity) {
            trackResume();
        }
        pausedWithActivity = false;
    }
}
