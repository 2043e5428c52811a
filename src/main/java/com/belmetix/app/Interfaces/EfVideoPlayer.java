/*
 * Runs a muted, looping MediaPlayer on the activity's playerView surface, sized and placed in dp
 * from a rectangle given to showVideo. A video is named by an address whose file is
 * "<address>.mp4" in the app's files directory, and "-1" means nothing to play. If the file is
 * missing, VideoDownloadingService is asked to fetch it. The VIDEO_DOWNLOADED receiver then loads
 * the file if it still belongs to the current video. Each showVideo tears the old player down and
 * rebuilds it on the UI thread, while surface callbacks reattach the surface and reapply the
 * layout; onActivityDestroyed must be called to unregister the receiver.
 */
package com.belmetix.app.Interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Application.ExternalServices;
import com.belmetix.app.Manifest;
import com.belmetix.app.R;
import com.belmetix.app.Services.VideoDownloadingService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/*Plays downloaded videos muted and looping on a SurfaceView placed over the activity.*/
public class EfVideoPlayer implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener {

    private static String TAG = "EFVideoPlayer";
    private MainActivity activity;
    /**
     * The video to display; null means nothing to show. It survives hideVideo(false), so
     * onActivityResumed can replay it.
     */
    private EfVideo currentVideo;
    private SurfaceView surfaceVideoView;
    private MediaPlayer player;
    private SurfaceHolder holder;
    /**
     * Set when this player asked for a download. The receiver acts only while it is true and then
     * clears it, so a matching broadcast loads the file once.
     */
    private boolean calledDownloader = false;

    public EfVideoPlayer(MainActivity activity) {
        this.activity = activity;
        this.surfaceVideoView = activity.findViewById(R.id.playerView);
        // Registered with the app's BROADCAST permission, so only senders that hold it reach this
        // receiver.
        activity.registerReceiver(mReceiver, new IntentFilter("com.belmetix.app.Services.action.VIDEO_DOWNLOADED"), Manifest.permission.BROADCAST, null);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent ) {
            String action = intent.getAction();
            switch (action){
                case "com.belmetix.app.Services.action.VIDEO_DOWNLOADED":
                    Log.i(TAG, "DOWNLOADED");
                    try {
                        String videoID = intent.getExtras().getString("com.belmetix.app.Services.extra.ID");
                        // Null and "-1" ids are ignored.
                        if (videoID != null && !videoID.equals("-1")) {
                            FileInputStream inputStream = context.openFileInput(videoID+".mp4");
                            FileDescriptor fd = inputStream.getFD();
                            Log.d(TAG, "id: "+ videoID);
                            // Loads only when the id is the current video, the download was
                            // requested here and a player exists; otherwise the stream is just
                            // closed.
                            if(currentVideo != null && currentVideo.videoAddress.equals(videoID) && calledDownloader && player != null){
                                Log.d(TAG, "currentVideo.videoAddress: "+currentVideo.videoAddress);
                                calledDownloader = false;
                                if(player.isPlaying()){
                                    player.stop();
                                }
                                player.setDataSource(fd);
                                player.prepareAsync();
                                initSurfaceHolder();
                                // While the surface is still being created, surfaceCreated will
                                // attach it; otherwise it is attached now.
                                if(!holder.isCreating()){
                                    setSurfaceToPlayer();
                                }
                            }
                            // Closing the stream after setDataSource is allowed, because
                            // MediaPlayer does not need the caller's descriptor once that call
                            // returns.
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public void initPlayer() {
        player = new MediaPlayer();
        player.setOnVideoSizeChangedListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);

        // Zero volume on both left and right channels mutes playback.
        player.setVolume(0, 0);
    }

    public void initSurfaceHolder() {
        holder = surfaceVideoView.getHolder();
        holder.addCallback(this);
    }

    // The current video is shown again when the app resumes; the holder is dropped on pause.
    public void onActivityResumed() {
        showVideo();
    }

    public void onActivityPaused() {
        // The holder is dropped; the next load fetches it again through initSurfaceHolder.
        holder = null;
    }

    public void onActivityDestroyed() {
        // Must run before the activity goes away, or the receiver stays registered on a destroyed
        // activity.
        activity.unregisterReceiver(mReceiver);
    }

    public void hideVideo() {
        hideVideo(true);
    }

    public void hideVideo(boolean isNeedToRemoveData) {

        // True forgets the video, so a later resume shows nothing; false keeps it so showVideo can
        // reload it.
        if (isNeedToRemoveData) currentVideo = null;

        if (player == null) return;

        try {

            if (player.isPlaying()) {
                try {
                    player.stop();
                    player.release();
                    player.reset();

                } catch (NullPointerException e) {
                    ExternalServices.sendException(e, e.getLocalizedMessage(), activity);
                }
            }

        } catch (IllegalStateException e) {
            // The player was not in a state that allows these calls.

        } finally {
            // Runs in every case, so a later load or surface callback finds player null and builds
            // a fresh one with initPlayer.
            player.release();
            player = null;
        }

        // Posted with runOnUiThread so the view is changed on the UI thread whichever thread calls
        // hideVideo.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                surfaceVideoView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showVideo(String videoAddress, Integer x1, Integer y1, Integer x2, Integer y2) {
        Log.d(TAG, "videoAddress: "+videoAddress);
        // EfVideo's constructor takes (address, x1, x2, y1, y2), and the arguments are passed in
        // that same order, so each field gets its matching value.
        currentVideo = new EfVideo(videoAddress, x1, x2, y1, y2);
        showVideo();
    }

    public void showVideo() {
        if (currentVideo == null) {
            return;
        }

        // Stops and releases any old player but keeps currentVideo, then reloads on the UI thread.
        hideVideo(false);

        activity.runOnUiThread(new showVideoRunnable());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
            mp.setLooping(true);
        } catch (Exception e) {
            Log.e(TAG, "Error on onPrepared method: " + e);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (currentVideo == null) {
            return;
        }

        // Clip size is the corner difference. A rectangle from (10,20) to (330,200) gives a
        // 320×180 dp surface placed at (10,20).
        setFitToFillAspectRatio(mp, currentVideo.x1, currentVideo.y1, currentVideo.x2 - currentVideo.x1, currentVideo.y2 - currentVideo.y1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Error playing videoPlayer!");
        // Returning false reports the error as unhandled, which makes MediaPlayer call an
        // OnCompletionListener; none is set here.
        return false;
    }

    // Sizes and positions the surface in dp to the given clip rectangle.
    private void setFitToFillAspectRatio(MediaPlayer mp, int x, int y, int clipWidth, int clipHeight) {
        // A zero width or height, or a null player, leaves the current layout as it is.
        if (clipWidth != 0 && clipHeight != 0 && mp != null) {
            ViewGroup.LayoutParams lp = surfaceVideoView.getLayoutParams();

            // Converts dp to pixels with the screen density, truncating: at density 2.0, 320 dp
            // becomes 640 px.
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, clipWidth, activity.getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, clipHeight, activity.getResources().getDisplayMetrics());

            surfaceVideoView.setLayoutParams(lp);

            float xDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, activity.getResources().getDisplayMetrics());
            float yDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, activity.getResources().getDisplayMetrics());

            surfaceVideoView.setX(xDP);
            surfaceVideoView.setY(yDP);
        }
    }

    private void loadVideoInPlayer() {
                try {
                    initPlayer();
                    // A null or "-1" address skips loading, leaving a new idle player with no data
                    // source.
                    if(currentVideo.videoAddress != null && ! currentVideo.videoAddress.equals("-1")){
                        Log.d(TAG, currentVideo.videoAddress);

                        // This path is the same file that openFileInput and the receiver read,
                        // "<address>.mp4" in the files directory.
                        if(!new File(activity.getFilesDir().toString()+"/"+ currentVideo.videoAddress +".mp4").exists()){
                            Log.i(TAG, "Video "+currentVideo.videoAddress+" not found, axing for download");
                            // The load then finishes in the VIDEO_DOWNLOADED receiver once the
                            // file arrives.
                            VideoDownloadingService.startActionDownloadVideo(activity, currentVideo.videoAddress);
                            calledDownloader = true;
                        } else {
                            Log.i(TAG, "Video "+currentVideo.videoAddress+" found, sending broadcast? NO!!!");
                            FileInputStream inputStream;
                            try {
                                inputStream = activity.openFileInput(currentVideo.videoAddress+".mp4");
                                FileDescriptor fd = inputStream.getFD();
                                if(player != null){
                                    Log.d(TAG, "currentVideo.videoAddress: "+currentVideo.videoAddress);
                                    if(player.isPlaying()){
                                        player.stop();
                                    }
                                    player.setDataSource(fd);
                                    player.prepareAsync();
                                    initSurfaceHolder();
                                    if(!holder.isCreating()){
                                        setSurfaceToPlayer();
                                    }
                                }
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception loading video in player: " + e );
                    e.printStackTrace();
                }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        setSurfaceToPlayer();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setSurfaceToPlayer();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        hideVideo(false);
    }

    private void setSurfaceToPlayer() {
        Log.i(TAG, "setSurfaceToPlayer");
        try {
            // Recreates the player if hideVideo has released it.
            if(player == null ) initPlayer();

            // If the surface is not valid, the holder is fetched once more. If it is still
            // invalid, the player stays without a surface until surfaceCreated or surfaceChanged
            // calls this again.
            if (holder.getSurface().isValid()) {
                player.setSurface(holder.getSurface());
            } else {
                initSurfaceHolder();
                if (holder.getSurface().isValid()) {
                    player.setSurface(holder.getSurface());
                }
            }

            // A null currentVideo ends in the catch below and is only logged.
            setFitToFillAspectRatio(player, currentVideo.x1, currentVideo.y1, currentVideo.x2 - currentVideo.x1, currentVideo.y2 - currentVideo.y1);
        } catch (Exception e) {
            Log.e(TAG, "Error setting changed surface to player: " + e, e);
        }
    }

    /**
     * An address and the two corners of the display rectangle, in dp.
     */
    private class EfVideo {

        public String videoAddress;
        public Integer x1;
        public Integer y1;
        public Integer x2;
        public Integer y2;

        public EfVideo(String videoAddress, Integer x1, Integer x2, Integer y1, Integer y2) {
            this.videoAddress = videoAddress;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    private class showVideoRunnable implements Runnable {

        @Override
        public void run() {
            // Checked again because currentVideo may be cleared between posting this runnable and
            // running it.
            if (currentVideo == null) {
                return;
            }

            surfaceVideoView.setVisibility(View.VISIBLE);
            activity.getWindow().setFormat(PixelFormat.UNKNOWN);
            loadVideoInPlayer();
        }
    }
}
