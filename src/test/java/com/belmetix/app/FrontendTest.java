/*
 * Covers the offline frontend in four parts. First, the bundled files extracted on first start and
 * served by EfAssets. Second, the update AssetsDownloaderService runs against files served under
 * a/. Third, the commit check the page asks for. Fourth, the swap of a new_release folder after
 * the activity sits in the background.
 */
package com.belmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.belmetix.app.Services.AssetsDownloaderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

public class FrontendTest extends AppTestBase {
    private File external(String path) {
        return new File(activity.getExternalFilesDir(null), path);
    }

    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    @Test
    public void firstStartExtractsAndServesBundledFrontend() throws Exception {
        start();
        assertTrue(external("offline/current_build.json").isFile());
        String bundled = read(external("current/index.html"));
        // home_url is fetched over real HTTP from EfAssets, and its body must match the extracted
        // current/index.html exactly.
        HttpURLConnection home = get(activity.getString(R.string.home_url));
        assertEquals(200, home.getResponseCode());
        assertEquals("text/html", home.getContentType());
        assertEquals(bundled, new String(home.getInputStream().readAllBytes()));
        assertEquals(404, get("http://127.0.0.1:16794/missing.js").getResponseCode());
    }

    /**
     * Handles the update intent synchronously, then runs the main looper so that any results reach
     * the activity.
     */
    private void runUpdate(Intent started) {
        Robolectric.buildIntentService(AssetsDownloaderService.class, started).handleIntent();
        idle();
    }

    @Test
    public void updateDownloadsChangedFilesAndReloads() throws Exception {
        start();
        Intent checked = lastStartedService(AssetsDownloaderService.ACTION_UPDATE_CHECKED);
        String bundledIndex = read(external("current/index.html"));
        // The served build.json equals the installed one, so even with a changed index.html
        // served, the update is expected to change nothing and not reload.
        serve("a/build.json", read(external("offline/current_build.json")));
        serve("a/index.html", "<html>v2</html>");
        runUpdate(checked);
        assertEquals(bundledIndex, read(external("current/index.html")));
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        serve("a/images/icons/a.png", "png");
        // The new build lists missing.js, which is not served, so the update is expected to keep
        // the old index.html and not reload; there is no partial update.
        serve("a/build.json", "{\"commit\": \"ffff00\", \"files\": {\"index.html\": \"v2\", \"missing.js\": \"1\"}}");
        runUpdate(checked);
        assertEquals(bundledIndex, read(external("current/index.html")));
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        // With every listed file served, the files are replaced, the build.json with commit ffff00
        // becomes current, and the webview reloads once.
        serve("a/build.json", "{\"commit\": \"ffff00\", \"files\": {\"index.html\": \"v2\", \"images/icons/a.png\": \"1\"}}");
        runUpdate(checked);
        assertEquals("<html>v2</html>", read(external("current/index.html")));
        assertEquals("png", read(external("current/images/icons/a.png")));
        assertTrue(read(external("offline/current_build.json")).contains("ffff00"));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void checkFrontendUpdatesComparesTheCommit() throws Exception {
        start();
        serve("a/build.json", "{\"commit\": \"abcdef0123\", \"files\": {}}");
        // The served commit starts with "abcdef" but not with "123456", and the page is told true
        // only for the version that does not match.
        activity.webView.jsInterface.checkFrontendUpdates("123456");
        assertEquals("javascript:Ef.vent.trigger(\"mh:new_frontend\", true);", lastJs());
        activity.webView.jsInterface.checkFrontendUpdates("abcdef");
        assertEquals("javascript:Ef.vent.trigger(\"mh:new_frontend\", false);", lastJs());
    }

    @Test
    @Config(instrumentedPackages = "com.belmetix.app.Activities")
    public void newReleaseReplacesCurrentAfterAnHourInBackground() throws Exception {
        start();
        File release = external("new_release/index.html");
        release.getParentFile().mkdirs();
        Files.write(release.toPath(), "<html>new</html>".getBytes());
        // pause then stop puts the activity in the background, where its HandlerThread named
        // MH-MainActivity runs the timer.
        controller.pause().stop();
        Looper repeater = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MH-MainActivity") && thread instanceof HandlerThread) {
                repeater = ((HandlerThread) thread).getLooper();
            }
        }
        // At 59 minutes the release is still waiting. Two more minutes pass the hour, and by then
        // current/index.html holds the new release.
        shadowOf(repeater).idleFor(Duration.ofMinutes(59));
        assertFalse("<html>new</html>".equals(read(external("current/index.html"))));
        shadowOf(repeater).idleFor(Duration.ofMinutes(2));
        assertEquals("<html>new</html>", read(external("current/index.html")));
    }
}
