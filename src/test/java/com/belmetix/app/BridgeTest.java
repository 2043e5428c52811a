/*
 * Checks calls the page makes through activity.webView.jsInterface, and the JavaScript or side
 * effects that result. It covers camera capture across a recreated activity, video download
 * failures, logout, and Facebook purchase tracking.
 */
package com.belmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

public class BridgeTest extends AppTestBase {
    /* The device's media scanner, which the framework asks about a capture's file: it answers with the file's URI. */
    public static class MediaScanner extends ContentProvider {
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle found = new Bundle();
            found.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return found;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Takes the next activity started for a result, asserts that it is a camera capture, and
     * returns it for its request code and output extra.
     */
    private ShadowActivity.IntentForResult startedCapture() {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture;
    }

    @Test
    public void cameraAsksPermissionThenReportsPictureOrCancel() {
        // Registered before start so that file lookups the capture makes through
        // MediaStore.AUTHORITY reach MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        start();
        activity.webView.jsInterface.executeCamera("[\"camera\"]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Also granted on the application shadow, so the later checkSelfPermission in
        // CameraHelper.execute passes and the second capture starts without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = startedCapture();
        // This is the path CameraHelper stored as pendingPath, read back from the capture's
        // EXTRA_OUTPUT.
        String path = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();

        // The old activity's asset server is stopped first so the recreated activity can bind
        // MainActivity.PORT again.
        activity.assets.stop();
        controller.recreate();
        activity = controller.get();
        // The result reaches the recreated activity with null data, so the path can only come from
        // the state CameraHelper saved and restored.
        activity.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertEquals("javascript:Ef.vent.trigger(\"native:camera:result\", " + JSONObject.quote(path) + ");", lastJs());

        activity.webView.jsInterface.executeCamera("[\"camera\"]");
        activity.onActivityResult(startedCapture().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled capture reports its fixed text through the same native:camera:result event.
        assertEquals("javascript:Ef.vent.trigger(\"native:camera:result\", \"Camera cancelled\");", lastJs());
    }

    @Test
    public void videoDownloadFailsWhenMissingOrOffline() throws Exception {
        start();
        // An older version file, 9.1, is expected to survive a failed download of version 9.2.
        File old = new File(activity.getFilesDir(), "9.1.mp4");
        Files.write(old.toPath(), new byte[]{1});
        // Only video 8 is served, so the request for 9.2 finds nothing on the server.
        serve("videos/8.mp4", "video 8");
        downloadVideo("9.2");
        assertEquals("javascript:Ef.vent.trigger('native:resources:error', {type: \"video\", identifier: \"9.2\"});", lastJs());
        assertTrue(old.exists());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the download of 9 is expected to fail and leave no 9.mp4.
        shadowOf(cm).setActiveNetworkInfo(null);
        downloadVideo("9");
        assertEquals("javascript:Ef.vent.trigger('native:resources:error', {type: \"video\", identifier: \"9\"});", lastJs());
        assertFalse(new File(activity.getFilesDir(), "9.mp4").exists());
    }

    @Test
    public void loggedOutRemovesAuthToken() {
        start();
        // Uses the same file name and key as EFAPIClient's PREFS_NAME and KEY_AUTH_TOKEN, so this
        // checks that LOGGED_OUT clears the value removeAuthToken deletes.
        SharedPreferences prefs = activity.getSharedPreferences("EFAPIClient", Context.MODE_PRIVATE);
        prefs.edit().putString("auth_token", "secret").commit();
        activity.webView.jsInterface.event("LOGGED_OUT");
        assertFalse(prefs.contains("auth_token"));
    }

    @Test
    public void facebookTrackChargeLogsPurchase() {
        start();
        activity.webView.jsInterface.facebookTrackCharge("9.99", "EUR", "Core Workout");
        // Price, currency and content name are expected together in one purchase log line under
        // AppEventsLogger.
        assertTrue(logged("AppEventsLogger", "purchase 9.99 EUR Bundle[{fb_content_id=Core Workout}]"));
    }
}
