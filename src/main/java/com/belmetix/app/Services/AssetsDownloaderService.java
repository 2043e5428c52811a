/*
 * Background service that keeps a local copy of the web frontend in step with a remote manifest.
 * Intents run one at a time on the IntentService worker thread. ACTION_UPDATE calls
 * FileManager.handleActionUpdate at once. ACTION_UPDATE_CHECKED first requires that no temp
 * download dir exists and that the base URL answers, then updates and, if asked, swaps in the
 * staged release. handleActionUpdate calls downloadFiles, which diffs build.json against
 * current_build.json and fetches what changed. startActionUpdatePeriodically adds a HandlerThread
 * whose Repeater sends ACTION_UPDATE every TIMEOUT.
 */
package com.belmetix.app.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belmetix.app.Activities.Downloader.DownloadFileAsync;
import com.belmetix.app.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

public class AssetsDownloaderService extends IntentService {
    private static final String TAG = "AssetsDownloader";
    public static final String ACTION_UPDATE = "com.belmetix.app.Services.action.UPDATE";
    public static final String ACTION_UPDATE_CHECKED = "com.belmetix.app.Services.action.UPDATE_CHECKED";
    public static final String PARAM_REPLACE = "com.belmetix.app.Services.param.REPLACE";
    /**
     * 1000 ms x 60 x 30 = 1,800,000 ms, the wait before the first Repeater tick and between later
     * ones.
     */
    private static final int TIMEOUT = 1000 * 60 * 30; // m30
    /**
     * Static, so a new repeater thread is started only when none exists or the previous one has
     * stopped.
     */
    private static HandlerThread mThread;


    public AssetsDownloaderService() {
        super("AssetsDownloaderService");
    }

    public static void startActionUpdateChecked(Context context, boolean replace) {
        Intent intent = new Intent(context, AssetsDownloaderService.class);
        intent.setAction(ACTION_UPDATE_CHECKED);
        intent.putExtra(PARAM_REPLACE, replace);
        context.startService(intent);
    }

    public static void startActionUpdateChecked(Context context) {
        startActionUpdateChecked(context, false);
    }

    public static void startActionUpdate(Context context) {
        Intent intent = new Intent(context, AssetsDownloaderService.class);
        intent.setAction(ACTION_UPDATE);
        context.startService(intent);
    }

    /**
     * The first update comes after TIMEOUT, not immediately.
     */
    public static void startActionUpdatePeriodically(Context context) {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new HandlerThread(TAG);
            mThread.start();
            Repeater repeater = new Repeater(context, mThread.getLooper());
            repeater.sendEmptyMessageDelayed(0, TIMEOUT);
        }
    }

    /**
     * A leading https is swapped for http before the check, and the same timeout in milliseconds
     * bounds both connecting and reading. A HEAD reply from 200 to 399 counts as reachable, so 301
     * gives true and 404 gives false; an IOException, including a timeout, gives false.
     */
    static boolean pingURL(String url, int timeout) {
        url = url.replaceFirst("^https", "http");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            Log.i("PING", url + " " + responseCode);
            return (200 <= responseCode && responseCode <= 399);
        } catch (IOException exception) {
            Log.e("PING", url + " failed!", exception);
            return false;
        }
    }

    /**
     * Returns true only when every entry left to fetch downloads with the result Finished. The
     * first other result, or any exception such as a missing build.json or malformed JSON, returns
     * false and leaves files already written in place. Files go under app_path/dirname, and
     * replace turns on incremental mode against current_build.json.
     */
    static boolean downloadFiles(final Context context,
                                 final String dirname,
                                 final boolean replace,
                                 final String app_path,
                                 String base_url) {
        Log.d("downloadFiles", dirname + " " + replace);
        try {
            // Read build.json for new files
            File build_json_file = new File(app_path + File.separator + FileManager.root_dir, FileManager.version_file_json);
            File current_build_json_file = new File(app_path + File.separator + FileManager.root_dir, FileManager.current_version_file_json);

            StringBuilder text = new StringBuilder();
            Scanner scanner = new Scanner(build_json_file);
            ArrayList<ManifestFile> newManifestsFilesList = new ArrayList<ManifestFile>();

            while (scanner.hasNextLine()) {
                text.append(scanner.nextLine()).append("\n");
            }
            scanner.close();
            // Each manifest is a JSON object whose files member maps a relative path to a per-file
            // key, and each pair becomes a ManifestFile.
            JSONObject files = new JSONObject(text.toString()).getJSONObject("files");

            for (Iterator iterator = files.keys(); iterator.hasNext(); ) {
                String fileKey = (String) iterator.next();
                ManifestFile newManifestsFile = new ManifestFile(fileKey, files.getString(fileKey));
                Log.i("newManifestJSON", newManifestsFile.toString());
                newManifestsFilesList.add(newManifestsFile);
            }
            // We add it so the empty one goes to the root dir
            newManifestsFilesList.add(new ManifestFile(FileManager.version_file_json, ""));

            // The list also holds build.json itself with an empty key; its path has no slash, so
            // it is fetched from base_url into the top of dirname. In replace mode entries match
            // only when path and key are both equal. With current {a.js:k1, b.css:k2} and new
            // {a.js:k1, b.css:k3, c.png:k4}, b.css is deleted, a.js is dropped from the list, and
            // b.css, c.png and build.json are downloaded.
            if (replace) {
                // Read current_build.json for current files to remove
                ArrayList<ManifestFile> currentManifestsFilesList = new ArrayList<ManifestFile>();

                StringBuilder current_text = new StringBuilder();

                // Without current_build.json the current list stays empty, so nothing is deleted
                // and every entry is downloaded.
                if (current_build_json_file.exists()) {
                    Scanner current_scanner = new Scanner(current_build_json_file);

                    while (current_scanner.hasNextLine()) {
                        current_text.append(current_scanner.nextLine()).append("\n");
                    }
                    current_scanner.close();

                    JSONObject current_files = new JSONObject(current_text.toString()).getJSONObject("files");

                    for (Iterator iterator = current_files.keys(); iterator.hasNext(); ) {
                        String fileKey = (String) iterator.next();
                        ManifestFile currentManifestsFile = new ManifestFile(fileKey, current_files.getString(fileKey));
                        Log.i("currentManifestJSON", currentManifestsFile.toString());
                        currentManifestsFilesList.add(currentManifestsFile);
                    }
                }

                // Find current files that are not in the manifest so we can delete them
                for (ManifestFile currentManifest : currentManifestsFilesList) {
                    if (!newManifestsFilesList.contains(currentManifest)) {
                        Log.d(TAG, "Remove: " + currentManifest);
                        // Delete file
                        File delete_file = new File(app_path + File.separator + dirname, currentManifest.getPath());
                        // Each manifest path is resolved and checked before deletion, so an entry
                        // like ../other/x cannot reach outside the target dir.
                        if (!isInsideDir(new File(app_path + File.separator + dirname), delete_file)) {
                            Log.e(TAG, "Skipping path outside of " + dirname + ": " + currentManifest.getPath());
                            continue;
                        }
                        Log.d("remove", delete_file.toString());
                        FileManager.delete(delete_file);
                    }
                }

                // Delete the files that did not change from newest manifest build.json so we don't download them
                for (int i = 0; i < newManifestsFilesList.size(); i++) {
                    // Stepping i back after remove keeps the element that shifted into slot i from
                    // being skipped.
                    if (currentManifestsFilesList.contains(newManifestsFilesList.get(i))) {
                        newManifestsFilesList.remove(i);
                        i--;
                    }
                }
            }

            for (ManifestFile newManifest : newManifestsFilesList) {
                // For javascripts/app.js the split gives two parts, so the request URL is base_url
                // plus /javascripts and the file is saved as app.js in dirname/javascripts. A
                // one-part path uses base_url unchanged.
                String[] path = newManifest.getPath().split("/");
                File target_file = new File(app_path + File.separator + dirname, newManifest.getPath());
                if (!isInsideDir(new File(app_path + File.separator + dirname), target_file)) {
                    Log.e(TAG, "Skipping path outside of " + dirname + ": " + newManifest.getPath());
                    continue;
                }
                Log.d(TAG, "Download: " + newManifest);
                // Parent folders are made first because the download writes straight into
                // target_file's parent.
                target_file.getParentFile().mkdirs();
                // Download and save file
                String downloadFileFinished = new DownloadFileAsync(
                    base_url +
                        (path.length > 1 ? (File.separator + newManifest.getPath().replace(File.separator + path[path.length - 1], "")) : ""),
                    target_file.getParent(),
                    path[path.length - 1],
                    context
                ).execute().get();
                // get() waits for each download's result, so files are fetched one after another
                // and the loop stops at the first failure.
                if (!downloadFileFinished.equals("Finished")) {
                    return false;
                }
            }
            return true; // Downloaded correctly
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links. Requiring the base path plus a separator as
     * prefix rejects the base dir itself and siblings such as current2 next to current.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_UPDATE.equals(action)) {
                FileManager.handleActionUpdate(this);
            } else if (ACTION_UPDATE_CHECKED.equals(action)) {
                // The temp dir only exists while a download is in progress
                boolean downloading = new File(FileManager.getAppPath(this), FileManager.tmp_dir).exists();

                // Ping URL to see if we have Internet Connection
                if (!downloading && pingURL(getString(R.string.base_url), 2000)) {
                    // The update runs before the replace step, so a release it stages in
                    // new_release can be swapped in by replaceFrontend in the same intent.
                    FileManager.handleActionUpdate(this);
                    if (intent.getBooleanExtra(PARAM_REPLACE, false)) {
                        Log.i(TAG, "replacing");
                        FileManager.replaceFrontend(this);
                    } else {
                        Log.i(TAG, "not replacing");
                    }
                }
            }
        }
    }

    /**
     * One manifest entry. equals compares both path and key, which the ArrayList.contains calls in
     * downloadFiles rely on.
     */
    private static class ManifestFile {
        private String path;
        private String key;

        public ManifestFile(String path, String key) {
            this.path = path;
            this.key = key;
        }

        public String getPath() {
            return this.path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getKey() {
            return this.key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean equals(Object object) {

            if (this == object) {
                return true;
            } else if (!(object instanceof ManifestFile)) {
                return false;
            } else {
                ManifestFile other = (ManifestFile) object;
                return this.path.equals(other.path) && this.key.equals(other.key);
            }
        }

        public String toString() {
            return "ManifestFile{key='" + this.key + "', path='" + this.path + "'}";
        }
    }

    private static class Repeater extends Handler {
        private Context mContext;

        Repeater(Context context, Looper looper) {
            super(looper);
            this.mContext = context;
        }

        /**
         * Each tick starts an ACTION_UPDATE and schedules the next one TIMEOUT later, so ticks go
         * on while the thread's looper runs.
         */
        public void handleMessage(Message message) {
            Log.e(TAG, String.format("%d tick", TIMEOUT));
            AssetsDownloaderService.startActionUpdate(mContext);
            this.sendEmptyMessageDelayed(0, TIMEOUT);
        }
    }
}
