/*
 * Makes sure a video identified by a string is stored as "<identifier>.mp4" in app-private
 * storage, downloading it when it is absent or empty, and reports the outcome to listeners. A
 * start request queues an intent, and the worker thread passes the identifier from onHandleIntent
 * through handleActionDownloadVideo to videoFromExternalStorage, which calls downloadVideoFiles
 * and then opens the file. Results go out two ways: a BROADCAST_VIDEO_DOWNLOADED intent carrying
 * the identifier or "-1", and BROADCAST_JS intents whose extra is a JavaScript statement raising a
 * downloaded or error event. requestConnectionStatus separately reports the active network as one
 * of four short strings.
 */
package com.belmetix.app.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.belmetix.app.Activities.Downloader.DownloadFileAsync;
import com.belmetix.app.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class VideoDownloadingService extends IntentService {
    public static final String ACTION_DOWNLOAD_VIDEO = "com.belmetix.app.Services.action.DOWNLOAD_VIDEO";

    /**
     * Sent once per handled request, with EXTRA_ID set to the identifier on success or to "-1"
     * when opening the file fails.
     */
    public static final String BROADCAST_VIDEO_DOWNLOADED = "com.belmetix.app.Services.action.VIDEO_DOWNLOADED";
    public static final String BROADCAST_JS = "com.belmetix.app.Services.action.JS";
    public static final String EXTRA_ID = "com.belmetix.app.Services.extra.ID";
    public static final String EXTRA_JS = "com.belmetix.app.Services.extra.JS";

    private static final String TAG = "VideoDownloaderService";

    public VideoDownloadingService() {
        super("VideoDownloadingService");
    }

    /**
     * The values requestConnectionStatus can return.
     */
    private static final String OFFLINE = "off";
    private static final String MOBILE = "wwan";
    private static final String WIFI = "wifi";
    private static final String NULL = "NULL";

    /**
     * Puts a JavaScript statement in a BROADCAST_JS intent under EXTRA_JS. Running the script is
     * left to whoever receives it.
     */
    private static void js(Context context, String js) {
        Intent intent = new Intent(BROADCAST_JS);
        intent.putExtra(EXTRA_JS, js);
        context.sendBroadcast(intent);
    }

    /**
     * Starts this service to perform action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDownloadVideo(Context context, String player_id) {
        Log.i(TAG, "REQUESTED " + player_id);
        Intent intent = new Intent(context, VideoDownloadingService.class);
        intent.setAction(ACTION_DOWNLOAD_VIDEO);
        intent.putExtra(EXTRA_ID, player_id);
        context.startService(intent);
    }

    /**
     * Returns null when the file is already present. After a download it returns the downloader's
     * result, which must be "Finished". It waits on get(), so the calling thread blocks until the
     * download ends.
     */
    public static String downloadVideoFiles(Context context, String fileIdentifier) {
        Log.d(TAG, "downloadVideoFiles");
        String output = null;
        try {
            if (!hasExternalStoragePrivateFile(context, fileIdentifier, ".mp4")) {
                Log.d(TAG, "downloadVideoFilesx2");
                output = new DownloadFileAsync(context.getString(R.string.url_videos_dir), null, fileIdentifier + ".mp4", context).execute().get();
                if (!output.equals("Finished")) {
                    throw new IOException("Video " + fileIdentifier + " not downloaded");
                }
                // For identifiers shaped "base.version", other stored copies with the same base
                // are removed after the download. For example, fetching "intro.3" with
                // "intro.2.mp4" present gives legacy ["intro","2","mp4"], and since 2 < 3 the old
                // file is deleted. A plain "intro.mp4" splits into two parts and is treated as
                // version 0, so it is deleted too. The fresh "intro.3.mp4" matches with an equal
                // version and is kept.
                String[] name = fileIdentifier.split("\\.");
                File dir = new File(context.getFilesDir().getPath());
                File[] files = dir.listFiles();
                if (name.length > 1) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".mp4") && file.getName().startsWith(name[0] + ".")) {
                            String[] legacy = file.getName().split("\\.");
                            if (legacy.length > 2) {
                                // A version part that is not a number throws
                                // NumberFormatException, which the catch below turns into the
                                // error event.
                                if (Integer.parseInt(legacy[1]) < Integer.parseInt(name[1])) {
                                    Log.d(TAG, "DELETED " + file.getPath() + " " + file.delete());
                                    Log.i(TAG, "updated " + name[0] + " " + legacy[1] + " -> " + name[1]);
                                } else if (Integer.parseInt(legacy[1]) > Integer.parseInt(name[1])) {
                                    // very very strange case
                                    File no = new File(dir.getPath() + "/" + fileIdentifier + ".mp4");
                                    Log.d(TAG, "DELETED " + no.getPath() + " " + no.delete());
                                    Log.w(TAG, "updated (WAT?) " + legacy[0] + " " + name[1] + " -> " + legacy[1]);
                                }

                            } else if (legacy.length > 1) {
                                Log.d(TAG, "DELETED " + file.getPath() + " " + file.delete());
                                Log.e(TAG, "updated " + legacy[0] + " " + 0 + " -> " + name[1]);
                            }
                        }
                    }
                }
                Log.d(TAG, "Started to download video files");
                // This event fires only for a new download, not when the file was already present.
                js(context, "Ef.vent.trigger('native:resources:downloaded', {type: \"video\", identifier: " + JSONObject.quote(fileIdentifier) + "});");
                return output;
            }
        } catch (Exception e) {
            e.printStackTrace();
            js(context, "Ef.vent.trigger('native:resources:error', {type: \"video\", identifier: " + JSONObject.quote(fileIdentifier) + "});");
        }
        // Reached both when the file was already present and after a caught exception. In the
        // second case output holds whatever the downloader returned before the failure, or null.
        Log.d(TAG, "Video file already downloaded");
        return output;
    }

    /**
     * If the download failed and the file is missing, openFileInput throws FileNotFoundException,
     * an IOException, so the "-1" broadcast is sent.
     */
    private static FileDescriptor videoFromExternalStorage(Context context, String identifier) {
        FileInputStream inputStream;
        Intent intent = new Intent(BROADCAST_VIDEO_DOWNLOADED);
        try {
            downloadVideoFiles(context, identifier);
            inputStream = context.openFileInput(identifier + ".mp4");
            Log.d("ExternalStorage", String.valueOf(inputStream.available()));
            FileDescriptor fd = inputStream.getFD();
            inputStream.close();
            Log.d("ExternalStorage", "NICE!");
            intent.putExtra(EXTRA_ID, identifier);
            context.sendBroadcast(intent);
            return fd;
        } catch (IOException e) {
            Log.d(TAG, e.getLocalizedMessage());
            intent.putExtra(EXTRA_ID, "-1");
            context.sendBroadcast(intent);
        }
        return null;
    }

    private static boolean hasExternalStoragePrivateFile(Context context, String player_id, String extension) {
        // The file counts as present only if it exists in private storage and is not empty.
        try (FileInputStream inputStream = context.openFileInput(player_id + extension)) {
            Log.d("FIS", String.valueOf(inputStream.available()));
            return inputStream.available() > 0;
        } catch (IOException e) {
            // A missing file throws FileNotFoundException and counts as absent.
            return false;
        }
    }

    /**
     * Handle action ACTION_DOWNLOAD_VIDEO in the provided background thread with the provided
     * parameters.
     */
    private static void handleActionDownloadVideo(Context context, String player_id) {
        Log.i(TAG, "STARTED " + player_id);
        videoFromExternalStorage(context, player_id);
    }

    /**
     * Returns "off" when there is no active network or it is not connected, and "wifi" or "wwan"
     * for those two types. Any other connected type, such as ethernet, gives "NULL".
     */
    public static String requestConnectionStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String status = OFFLINE;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                status = WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                status = MOBILE;
            } else {
                status = NULL;
            }
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Null intents and any other action are ignored.
            if (ACTION_DOWNLOAD_VIDEO.equals(action)) {
                final String player_id = intent.getStringExtra(EXTRA_ID);
                handleActionDownloadVideo(this, player_id);
            }
        }
    }

}
