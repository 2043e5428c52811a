/*
 * Downloads one remote file in the background and writes it to local storage. The task returns
 * "Finished" when the whole body is copied and "Failed" after any exception. The constructor
 * builds the request URL from base and file name and fixes the destination. doInBackground copies
 * the response there in 1 KB chunks and removes a partial file on failure. When the device is
 * offline, the task cancels itself before opening any connection.
 */
package com.belmetix.app.Activities.Downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.app.Vendor.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DownloadFileAsync extends AsyncTask<String, Void, String> {

    private String downloadUrl, destinationPath;
    private Context mContext;
    private final String TAG = "DownloadFileAsync";

    /**
     * The URL is always base + separator + file name. A relative path of "videos" and a file of
     * "a.mp4" give the destination "videos/a.mp4". A null relative path leaves just "a.mp4", which
     * doInBackground treats as a bare name.
     */
    public DownloadFileAsync(String downloadUrlBase, String downloadRelativePath, String downloadFile, Context context) {
        downloadUrl = downloadUrlBase + File.separator + downloadFile;

        if (downloadRelativePath != null) {
            destinationPath = downloadRelativePath + File.separator + downloadFile;
        } else {
            destinationPath = downloadFile;
        }

        mContext = context;
        Log.d(TAG, "downloadFileSync : downloadURl - " + downloadUrl + ", dstPath - " + destinationPath);
    }

    @Override
    protected String doInBackground(String... aurl) {
        int count;

        if (!NetworkUtils.isOnline(mContext)) {
            Log.d(TAG, "when offline, cancel");
            this.cancel(true);
            return null;
        }
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.connect();

            //stream of the remote file
            inputStream = new BufferedInputStream(url.openStream());
            //the downloaded data is written here

            // a path with separators is used as is, a bare file name goes to the app's private files
            if (destinationPath.contains(File.separator)) {
                outputStream = new FileOutputStream(new File(destinationPath));

            } else {
                outputStream = mContext.openFileOutput(destinationPath, mContext.MODE_PRIVATE);
            }

            //this is where we will store data temporarily till its written into the file
            byte data[] = new byte[1024];
            Log.d(TAG, "download size : " + data.length);

            // read returns up to 1024 bytes, or -1 at the end, and only count bytes are written. A
            // 2500-byte file reads as 1024, 1024 and 452, so no stale bytes from the previous
            // chunk reach the file.
            while ((count = inputStream.read(data)) != -1) {
                //Writing data to file
                outputStream.write(data, 0, count);
            }
            //closing output stream
            outputStream.close();

            //closing input stream
            inputStream.close();
            Log.d(TAG, "ok");
            return "Finished";
        } catch (Exception e) {
            Log.d(TAG, "Downloading error: " + e.getMessage());
            // The stream is closed before the delete. The file is removed only if it was opened,
            // and the same separator test as the open picks the same file.
            IOUtils.closeQuietly(outputStream);
            if (outputStream != null) {
                // drop the partial file
                (destinationPath.contains(File.separator) ? new File(destinationPath) : mContext.getFileStreamPath(destinationPath)).delete();
            }
        } finally {
            // Runs on success and on failure; closeQuietly tolerates a stream that is already
            // closed or null.
            IOUtils.closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after an exception, because the success path returns earlier.
        return "Failed";
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "done : " + destinationPath + "\nresult : " + result);
    }
}
