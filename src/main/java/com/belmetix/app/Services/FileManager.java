/*
 * Keeps the downloaded frontend in folders under the app's external files dir. offline holds
 * build.json, the latest fetched manifest, and current_build.json, the manifest of the files on
 * disk. current holds the live files, new_release_temp is the working copy during a download, and
 * new_release is a finished release waiting to go live. handleActionUpdate stops when the fetched
 * manifest matches; otherwise it copies current into the temp dir, has downloadFiles patch it,
 * promotes the manifest and renames the temp dir to new_release. replaceFrontend later swaps
 * new_release into current.
 */
package com.belmetix.app.Services;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.belmetix.app.Activities.Downloader.DownloadFileAsync;
import com.belmetix.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Scanner;

public class FileManager {
    public static final String final_tmp_dir = "new_release";
    // We load the files from this dir
    public static final String offline_cache_files_dir = "current";
    // We download the files on this temp folder then replace them in offline_cache_files_dir if the app has been restarted
    // or force-replaced from the activity
    static final String tmp_dir = "new_release_temp";
    // Manifest file where the list of files and their checksum is written
    public static final String version_file_json = "build.json";
    public static final String current_version_file_json = "current_build.json";
    public static final String root_dir = "offline";
    public static final String RELOAD_WEBVIEW = "com.belmetix.app.Services.FileManager.action.RELOAD";
    private static final String TAG = "FileManager";


    /**
     * Returns true only when a staged new_release existed. The old current tree is deleted before
     * the rename, then RELOAD_WEBVIEW is broadcast.
     */
    public static boolean replaceFrontend(Context context) {
        File ext_files_dir = context.getExternalFilesDir(null);
        if (ext_files_dir != null) {
            File new_version_file = new File(ext_files_dir.getAbsolutePath(), final_tmp_dir);
            if (new_version_file.exists()) {
                File current_file = new File(ext_files_dir.getAbsolutePath(), offline_cache_files_dir);
                delete(current_file);
                new_version_file.renameTo(current_file);
                context.sendBroadcast(new Intent(RELOAD_WEBVIEW));
                return true;
            }
        } else {
            Log.e(TAG, "No ext files dir!");
        }
        return false;
    }

    /**
     * Returns true only when current_build.json exists, the freshly fetched build.json reports
     * Finished, and the two match line by line. The download runs first on every call, so on a
     * first install build.json is already in place for downloadFiles to read.
     */
    private static boolean isUpdated(Context context, String app_path, String base_url) {
        File current_build_file = new File(app_path + File.separator + FileManager.root_dir, current_version_file_json);

        DownloadFileAsync versionBuildFile = new DownloadFileAsync(
            base_url,
            app_path + File.separator + FileManager.root_dir,
            "build.json",
            context
        );

        try {
            String downloadFileFinished = versionBuildFile.execute().get();
            if (!current_build_file.exists()) {
                return false;
            } else if (!downloadFileFinished.equals("Finished")) {
                return false;
            } else {
                File new_build_file = new File(app_path + File.separator + FileManager.root_dir, "build.json");
                String newLine, currentLine;
                try (Scanner currentScanner = new Scanner(current_build_file);
                     Scanner newScanner = new Scanner(new_build_file)) {
                    while (currentScanner.hasNextLine() && newScanner.hasNextLine()) {
                        currentLine = currentScanner.nextLine();
                        newLine = newScanner.nextLine();

                        Log.d("FileManager", currentLine);
                        Log.d("FileManager", newLine);

                        if (!currentLine.equals(newLine))
                            return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    static void copy(File src, File dst) throws IOException {
        if (src.isDirectory())
            copyDirectory(src, dst);
        else
            copyFile(src, dst);
    }

    /**
     * mkdir creates one level only, so dst's parent must already exist; copy recurses into each
     * entry.
     */
    private static void copyDirectory(File src, File dst) throws IOException {
        if (!dst.exists())
            dst.mkdir();

        for (String file : src.list()) {
            File srcFile = new File(src, file);
            File destFile = new File(dst, file);
            copy(srcFile, destFile);
        }
    }

    /**
     * A read of 0 or -1 ends the loop, and each chunk is at most 1024 bytes.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory.
     */
    public static void delete(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                delete(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns null when external storage is not available.
     */
    static String getAppPath(final Context context) {
        if (context.getExternalFilesDir(null) != null) {
            return context.getExternalFilesDir(null).getAbsolutePath();
        }
        return null;
    }

    static void handleActionUpdate(Context context) {
        Log.i("AssetsDownloaderService", "handleActionUpdate");
        File tmpDir, finalTmpDir;

        String downloadBaseUrl;
        String app_path = FileManager.getAppPath(context);
        downloadBaseUrl = context.getString(R.string.base_url);
        // Drops the last two characters of base_url for download URLs, while pingURL below still
        // checks the untrimmed value.
        downloadBaseUrl = downloadBaseUrl.substring(0, downloadBaseUrl.length() - 2);
        Log.d(TAG, "Init app_path - " + app_path);
        File rootDir = new File(app_path, FileManager.root_dir);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        // Deletes temp files dir
        File tmp_files_dir = new File(app_path, FileManager.tmp_dir);
        // A temp dir left by an interrupted run is removed, which also clears the
        // download-in-progress marker that onHandleIntent tests.
        if (tmp_files_dir.isDirectory() && tmp_files_dir.exists()) {
            delete(tmp_files_dir);
        }

        // Ping URL to see if we have Internet Connection
        if (AssetsDownloaderService.pingURL(context.getString(R.string.base_url), 2000)
            && !isUpdated(context, app_path, downloadBaseUrl)) {

            // Reached only when the server answers and the manifest differs or current_build.json
            // is missing.
            tmpDir = new File(app_path, FileManager.tmp_dir);
            finalTmpDir = new File(app_path, FileManager.final_tmp_dir);
            File current_files_dir = new File(app_path, FileManager.offline_cache_files_dir);

            // On the first download, files go straight into current with replace off, so every
            // entry is fetched. Later updates work on a copy of current in the temp dir and fetch
            // only changed entries.
            boolean first_download = !current_files_dir.exists();

            File dirToGo = first_download ? current_files_dir : tmpDir;

            // Copy previous build and its files to tmp_dir and re-download modified, deleting removed files from current build
            if (!first_download) {
                try {
                    // If the copy fails, the partial temp dir is removed and this update stops.
                    FileManager.copy(current_files_dir, tmpDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    delete(tmpDir);
                    return;
                }
            }


            //TODO: We may need to rmdir before mkdir, we'll see
            if (!dirToGo.exists()) {
                dirToGo.mkdir();
            }

            // The four asset folders are created up front in the target dir.
            File fonts_dir = new File(dirToGo, "fonts");
            if (!fonts_dir.exists()) {
                fonts_dir.mkdir();
            }

            File images_dir = new File(dirToGo, "images");
            if (!images_dir.exists()) {
                images_dir.mkdir();
            }

            File js_dir = new File(dirToGo, "javascripts");
            if (!js_dir.exists()) {
                js_dir.mkdir();
            }

            File css_dir = new File(dirToGo, "stylesheets");
            if (!css_dir.exists()) {
                css_dir.mkdir();
            }


            // Only the folder name is passed, because downloadFiles resolves it under app_path
            // again.
            boolean downloaded_all_files =
                AssetsDownloaderService.downloadFiles(
                    context,
                    dirToGo.getName(),
                    !first_download,
                    app_path,
                    downloadBaseUrl
                );

            if (downloaded_all_files) {

                File new_build_file = new File(app_path + File.separator + FileManager.root_dir, "build.json");
                File current_build_file = new File(app_path + File.separator + FileManager.root_dir, "current_build.json");
                // Renaming build.json to current_build.json records that these files are on disk,
                // so the next isUpdated finds no change.
                new_build_file.renameTo(current_build_file);

                try {
                    // TODO: Remove this!!!
                    Log.i("tmpDir files", Arrays.toString(tmpDir.listFiles()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // TODO: Remove this!!!
                    Log.i("dirToGo files", Arrays.toString(dirToGo.listFiles()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // TODO: Remove this!!!
                    Log.i("finalTmpDir files", Arrays.toString(finalTmpDir.listFiles()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On later updates the finished temp dir becomes new_release and stays there until
                // replaceFrontend swaps it into current.
                if (!first_download) {
                    // Moves the downloaded tmpDir to finalTmpDir so it can replace the current files later
                    Log.i("tmpDir to cacheDir", String.valueOf(dirToGo.renameTo(finalTmpDir)));
                }
            } else {
                // On failure the temp copy is discarded, so the next run starts again from
                // current.
                delete(tmpDir);
            }
        }
    }

    /**
     * Unlike the File overload, this loop stops only at end of stream (-1).
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Entries whose names contain a dot are copied as files, and the rest are treated as folders
     * and recursed into; for example, www/app.js is copied and www/images is entered. Results are
     * ANDed, so one failure makes the call return false while the other entries are still copied.
     */
    public static boolean copyAssetFolder(AssetManager assetManager,
                                          String fromAssetPath, File destination) {
        try {
            String[] files = assetManager.list(fromAssetPath);

            destination.mkdirs();

            boolean res = true;
            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager, fromAssetPath + "/" + file,
                        new File(destination, file));
                else
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file,
                        new File(destination, file));
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any exception, such as a missing asset, is printed and returns false.
     */
    public static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, File destination) {
        try {
            InputStream in = assetManager.open(fromAssetPath);
            destination.createNewFile();

            OutputStream out = new FileOutputStream(destination);
            FileManager.copyFile(in, out);
            in.close();
            out.flush();
            out.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
