/*
 * Runs a NanoHTTPD server on the loopback address at MainActivity.PORT, started from the
 * constructor. It answers each request with the file at that path under the external files folder
 * named by FileManager.offline_cache_files_dir.
 */
package com.belmetix.app.Interfaces;

import android.util.Log;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Services.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/*Serves the offline frontend (the "current" files) to the webview on 127.0.0.1.*/
public class EfAssets extends NanoHTTPD {
    private static final String TAG = "EfAssets";
    private File root;

    public EfAssets(MainActivity activity) {
        super("127.0.0.1", MainActivity.PORT);
        root = new File(activity.getExternalFilesDir(null), FileManager.offline_cache_files_dir);
        try {
            start();
        } catch (IOException e) {
            Log.e(TAG, "Could not serve the offline frontend on port " + MainActivity.PORT, e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // The bare root maps to index.html, so a request for "/" returns the start page.
        if (uri.equals("/")) {
            uri = "/index.html";
        }
        File file = new File(root, uri);
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
        } catch (FileNotFoundException e) {
            // A file missing from the folder gets a plain-text 404 instead of an exception
            // reaching the server.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
        }
    }
}
