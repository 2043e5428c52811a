/*
 * Exercises MainActivity's work around the webview. It covers deep links, link handling, page load
 * and load errors, lifecycle and back events, video downloads and the resource cache, connection
 * status, analytics events, Facebook login, the rate dialog, the install referrer and cache
 * clearing. Each test reads the outcome from the last URL or script the webview loaded, or from
 * started activities, logs or stored files.
 */
package com.belmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Interfaces.EfWebViewClient;
import com.belmetix.app.Services.VideoDownloadingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class JobsTest extends AppTestBase {
    private static final String HOME = "http://127.0.0.1:16794/index.html";

    @Test
    public void deepLinkLoadsAtStartAfterPageAndOnNewIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fitapp.example/a#/plans"));
        // Only create runs, so the page has not finished loading when the deep link arrives; the
        // home page loads first and the link waits for onPageFinished.
        controller = Robolectric.buildActivity(MainActivity.class, link).create();
        activity = controller.get();
        assertEquals(HOME, lastJs());
        activity.webView.client.onPageFinished(activity.webView, HOME);
        assertEquals("https://fitapp.example/a#/plans", lastJs());
        controller.start().resume().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fitapp.example/a#/me")));
        assertEquals("https://fitapp.example/a#/me", lastJs());
        // A link to another host is ignored, leaving the last load unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/a#/me")));
        assertEquals("https://fitapp.example/a#/me", lastJs());
    }

    /**
     * Asserts that the webview does not load url itself, and returns the activity started in its
     * place.
     */
    private Intent opened(String url) {
        assertTrue(url, activity.webView.client.shouldOverrideUrlLoading(activity.webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkPolicy() {
        start();
        // A mailto with no address gets the default contact address; the subject and body come
        // from the query.
        Intent mail = opened("mailto:?subject=Hi&body=Text").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@fitapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        mail = opened("mailto:coach@fitapp.example").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("coach@fitapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The terms page on the app's host opens in another app, as does a page on another host.
        // The app's #/ route and the local start page stay in the webview, and nothing else is
        // started.
        assertEquals(Intent.ACTION_VIEW, opened("https://fitapp.example/terms-of-use").getAction());
        assertEquals("https://other.example/x", opened("https://other.example/x").getDataString());
        assertFalse(activity.webView.client.shouldOverrideUrlLoading(activity.webView, "https://fitapp.example/a#/home"));
        assertFalse(activity.webView.client.shouldOverrideUrlLoading(activity.webView, HOME));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageFinishedHidesSplashAndReportsTokenErrorReloads() {
        // The token stored under TOKEN_PREF before start is the one ReportDevice sends after the
        // page loads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(MainActivity.TOKEN_PREF, "tok1").commit();
        start();
        EfWebViewClient client = activity.webView.client;
        client.onPageFinished(activity.webView, HOME);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_view).getVisibility());
        assertEquals("javascript:ReportDevice({ app_id: 'mh-android', token: 'tok1' });", lastJs());
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the client is expected to show a toast
        // and schedule a reload.
        client.onReceivedError(activity.webView, -2, "offline", HOME);
        assertEquals("Connecting...", ShadowToast.getTextOfLatestToast());
        // No reload at 2900 ms and one at 3000 ms, so the retry is delayed three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        start();
        controller.pause();
        assertEquals("javascript:if (window.Ef && Ef.vent) { Ef.vent.trigger('native:pause'); }", lastJs());
        // Cleared so the check below only sees logs written on resume; the resume script is looked
        // for under the JS log tag, not in lastJs.
        ShadowLog.clear();
        controller.resume();
        assertTrue(logged("JS", "Ef.vent.trigger('native:resume')"));
    }

    @Test
    public void backGoesHomeOnlyWhenPageCannotGoBack() throws Exception {
        start();
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The page is asked whether it can go back, and the answer is expected through
        // JSInterface.onData.
        assertEquals("javascript:JSInterface.onData(Ef.navigateBack())", lastJs());
        // Another thread answers "undefined" 200 ms after it starts, while the second press is
        // being handled on the test thread.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            activity.webView.jsInterface.onData("undefined");
        }).start();
        activity.onBackPressed();
        // With the page answering "undefined", the press is expected to send the app to the home
        // screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void videoDownloadReplacesOlderVersionAndTellsPage() throws Exception {
        start();
        File old = new File(activity.getFilesDir(), "42.1.mp4");
        Files.write(old.toPath(), new byte[]{1});
        // 421.1.mp4 shares the leading digits 42 but belongs to another video, so only 42.1.mp4 is
        // expected to be removed.
        File other = new File(activity.getFilesDir(), "421.1.mp4");
        Files.write(other.toPath(), new byte[]{1});
        serve("videos/42.2.mp4", "video 42");
        downloadVideo("42.2");
        assertEquals("video 42", read(new File(activity.getFilesDir(), "42.2.mp4")));
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertEquals("javascript:Ef.vent.trigger('native:resources:downloaded', {type: \"video\", identifier: \"42.2\"});", lastJs());
        // Any receiver registered for BROADCAST_JS is expected to require
        // Manifest.permission.BROADCAST from its senders.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(VideoDownloadingService.BROADCAST_JS)) {
                assertEquals(Manifest.permission.BROADCAST, receiver.broadcastPermission);
            }
        }
    }

    @Test
    public void resourceCacheListsDownloadedVideos() throws Exception {
        start();
        new File(activity.getFilesDir(), "5.mp4").createNewFile();
        // Only .mp4 files count as cached videos, listed as video:<id>; notes.txt is left out.
        new File(activity.getFilesDir(), "notes.txt").createNewFile();
        activity.webView.jsInterface.requestResourceCache();
        assertEquals("javascript:Ef.vent.trigger('native:resources:cache', [\"video:5\"]);", lastJs());
    }

    @Test
    public void connectionStatus() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi maps to wifi, mobile to wwan, and no active network (the -1 entry) to off.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        String[] answers = {"wifi", "wwan", "off"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            activity.webView.jsInterface.requestConnectionStatus();
            assertEquals("javascript:Ef.vent.trigger('native:connection:status', '" + answers[i] + "');", lastJs());
        }
    }

    @Test
    public void loginEventReachesAnalytics() {
        start();
        activity.webView.jsInterface.event("LOGGED_IN");
        // LOGGED_IN makes the app evaluate a script for the user. Answering its callback with user
        // JSON is expected to reach Tune as a login carrying the id, name and email.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("{\"email\":\"ann@fitapp.example\",\"name\":\"Ann\",\"id\":\"7\"}");
        assertTrue(logged("Tune", "measure login user 7 Ann ann@fitapp.example"));
        assertTrue(logged("AppEventsLogger", "event LOGGED_IN"));
        // A payload that is not JSON is expected to log a JSONException under GATracker and not
        // reach AppEventsLogger.
        activity.webView.jsInterface.sendEvent("SIGNED_UP", "not json");
        assertTrue(logged("GATracker", "JSONException"));
        assertFalse(logged("AppEventsLogger", "event SIGNED_UP"));
    }

    @Test
    public void facebookLoginFailsWithoutFacebook() {
        start();
        // Without Facebook, the login is expected to report back to the page at once with
        // ef:facebook:failed.
        activity.webView.jsInterface.facebookLogin();
        assertEquals("javascript:if (window.Ef && Ef.vent) { Ef.vent.trigger('ef:facebook:failed'); }", lastJs());
    }

    @Test
    public void rateDialogButtonsTellThePage() {
        start();
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        String[] events = {"rate:complete", "rate:remind", "rate:cancelled"};
        for (int i = 0; i < buttons.length; i++) {
            activity.webView.jsInterface.promptRate();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(buttons[i]).performClick();
            idle();
            assertTrue(lastJs().contains(events[i]));
        }
        // The first activity started, from the positive button, is the store page for the app's
        // package.
        assertEquals("market://details?id=com.belmetix.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void installReferrerIsStoredDecoded() {
        start();
        // The referrer extra arrives URL-encoded, and %3D is stored back as =.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews"));
        idle();
        assertEquals("utm_source=news", activity.webView.jsInterface.getReferrer());
    }

    @Test
    public void clearCacheAndReloadFrontend() {
        // Setting first_run to false before start is expected to stop launch from clearing the
        // webview cache, so the test sees only the page's clearCache call.
        RuntimeEnvironment.getApplication().getSharedPreferences("last_run", 0).edit().putBoolean("first_run", false).commit();
        start();
        assertFalse(shadowOf(activity.webView).wasClearCacheCalled());
        activity.webView.jsInterface.clearCache();
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        activity.webView.jsInterface.reloadFrontend();
        // reloadFrontend is expected to reload the webview exactly once.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }
}
