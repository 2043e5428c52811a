/*
 * Base class for the app's Robolectric tests. start builds and resumes MainActivity, and the
 * helpers drive the main looper, search captured logs, read files and started services, and write
 * files for the local server to return. stopServers runs after each test and stops both the
 * activity's asset server and the test server, which frees their ports again.
 */
package com.belmetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Services.VideoDownloadingService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import fi.iki.elonen.SimpleWebServer;

/* Starts MainActivity as the device would; the web server behind base_url and url_videos_dir
 * (src/test/res) is a stand-in, SimpleWebServer, serving a temporary folder on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected File served;
    private SimpleWebServer server;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper so that posted work finishes before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    protected Intent lastStartedService(String action) {
        Intent last = null;
        // Drains the whole queue of started services and keeps the last one with the given action;
        // earlier matches and other services are consumed.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            if (action.equals(next.getAction())) {
                last = next;
            }
        }
        return last;
    }

    protected void downloadVideo(String id) {
        activity.webView.jsInterface.requestResource("video", id, null);
        // The service is built with its started intent and handles that intent synchronously on
        // the test thread.
        Robolectric.buildIntentService(VideoDownloadingService.class, lastStartedService(VideoDownloadingService.ACTION_DOWNLOAD_VIDEO)).handleIntent();
        idle();
    }

    protected String lastJs() {
        // The webview shadow records loadUrl calls, so javascript: URLs the app runs through
        // loadUrl appear here too.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    protected File serve(String path, String content) throws IOException {
        // One server per test instance, started on the first serve call on port 16795; later calls
        // only add files to its folder.
        if (server == null) {
            served = Files.createTempDirectory("served").toFile();
            server = new SimpleWebServer("127.0.0.1", 16795, served, true);
            server.start();
        }
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @After
    public void stopServers() {
        if (activity != null) {
            activity.assets.stop();
        }
        if (server != null) {
            server.stop();
        }
    }
}
