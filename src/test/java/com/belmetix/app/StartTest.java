/*
 * Checks the activity's start-up under Robolectric: the home page on a loopback address, a user
 * agent listing the app's features, and the attached bridge. It also checks that a version change
 * clears the web view cache, and that the content view resizes when the visible display height
 * drops and then returns.
 */
package com.belmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.belmetix.app.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsHomeWithUserAgentAndBridge() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Only create has run, and the first load is already the home page served over loopback,
        // not a file URL.
        assertEquals("http://127.0.0.1:16794/index.html", lastJs());
        String userAgent = activity.webView.getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.startsWith("belmetix-Android-1/"));
        assertTrue(userAgent, userAgent.endsWith(" (video, sound, music, camera, facebook, rate, purchases, offline)"));
        assertSame(activity.webView.jsInterface, shadowOf(activity.webView).getJavascriptInterface("JSInterface"));
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void versionChangeClearsWebViewCacheKeepingIndex() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored version 0 differs from the current version, which the last assertion shows is 1,
        // so start takes the version-change path.
        prefs.edit().putInt("CURRENT_VERSION", 0).commit();
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir().getParent(), "app_webview/Cache");
        cache.mkdirs();
        // After start, index must survive the clearing while data_1 must be gone.
        new File(cache, "index").createNewFile();
        new File(cache, "data_1").createNewFile();
        start();
        assertTrue(new File(cache, "index").exists());
        assertFalse(new File(cache, "data_1").exists());
        assertEquals(1, prefs.getInt("CURRENT_VERSION", -1));
    }

    @Test
    public void keyboardShrinksContentToVisibleFrameAndBack() {
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View child = content.getChildAt(0);
        int full = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Halving the display height mimics a shown keyboard: after a global-layout pass the first
        // child's height becomes the visible height, full / 2.
        display.setHeight(full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, child.getLayoutParams().height);
        display.setHeight(full);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the full height back, the child returns to MATCH_PARENT rather than to a fixed
        // pixel height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, child.getLayoutParams().height);
    }
}
