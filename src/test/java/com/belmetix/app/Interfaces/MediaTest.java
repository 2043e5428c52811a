/*
 * Checks music, video and sound playback that the page drives through jsInterface.
 * ShadowMediaPlayer is configured so that every data source is playable and each created player is
 * recorded.
 */
package com.belmetix.app.Interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.belmetix.app.AppTestBase;
import com.belmetix.app.R;
import com.belmetix.app.Services.VideoDownloadingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MediaTest extends AppTestBase {
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void registerMedia() {
        // MediaInfo(60000, 0) gives each source a 60 s duration and no preparation delay, so
        // prepareAsync completes once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are appended in creation order, so lastPlayer returns the most recent one.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
        start();
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void musicPlaysPausesWithActivityAndStops() {
        activity.webView.jsInterface.trackPlay("http://127.0.0.1/track.mp3");
        idle();
        MediaPlayer track = lastPlayer();
        assertTrue(track.isPlaying());
        // Pausing the activity is expected to pause the playing track, and resuming it to restart
        // the track.
        controller.pause();
        assertFalse(track.isPlaying());
        controller.resume();
        assertTrue(track.isPlaying());
        activity.webView.jsInterface.trackPause();
        // The page paused the track itself, so the activity pause finds it not playing.
        // EFMusicPlayer keeps pausedWithActivity false, and the resume leaves the track paused.
        controller.pause().resume();
        assertFalse(track.isPlaying());
        activity.webView.jsInterface.trackResume();
        assertTrue(track.isPlaying());
        activity.webView.jsInterface.trackStop();
        // trackStop releases the player, and the shadow records that as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
    }

    @Test
    public void downloadedVideoPlaysAndBackHidesIt() throws Exception {
        // A one-byte 7.mp4 in the files folder counts as already downloaded, so showVideo plays it
        // at once.
        Files.write(new File(activity.getFilesDir(), "7.mp4").toPath(), new byte[]{1});
        activity.webView.jsInterface.showVideo("7", "0", "0", "100", "50");
        idle();
        View view = activity.findViewById(R.id.playerView);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(lastPlayer().isPlaying());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void missingVideoIsDownloadedThenPlayed() throws Exception {
        activity.webView.jsInterface.showVideo("8", "0", "0", "100", "50");
        idle();
        Intent download = lastStartedService(VideoDownloadingService.ACTION_DOWNLOAD_VIDEO);
        assertEquals("8", download.getStringExtra(VideoDownloadingService.EXTRA_ID));
        // The player exists but stays stopped until the download finishes.
        assertFalse(lastPlayer().isPlaying());
        serve("videos/8.mp4", "video");
        // Running the started download, with 8.mp4 now served, is expected to start playback.
        Robolectric.buildIntentService(VideoDownloadingService.class, download).handleIntent();
        idle();
        assertTrue(lastPlayer().isPlaying());
        activity.webView.jsInterface.hideVideo();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.playerView).getVisibility());
    }

    @Test
    public void playSoundPlaysLoadedSound() {
        activity.webView.jsInterface.playSound("start");
        // The shadow SoundPool has not yet reported the sound loaded, so the first play is
        // expected to do nothing.
        assertFalse(shadowOf(activity.soundPoolPlayer.soundPool).wasResourcePlayed(R.raw.start));
        shadowOf(activity.soundPoolPlayer.soundPool).notifyResourceLoaded(R.raw.start, true);
        activity.webView.jsInterface.playSound("start");
        assertTrue(shadowOf(activity.soundPoolPlayer.soundPool).wasResourcePlayed(R.raw.start));
        controller.pause();
        // This call after the activity pauses has no assertion; it only has to return without
        // throwing.
        activity.webView.jsInterface.playSound("start");
    }
}
