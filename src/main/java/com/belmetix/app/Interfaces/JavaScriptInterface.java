/*
 * Bridge object exposed to page script under the name JSInterface. Methods marked
 * @JavascriptInterface are callable from the page and run on a WebView background thread, so
 * several of them post WebView work to the UI thread. Native code calls into the page through js,
 * and many bridge methods reply by triggering Ef.vent events that way. Most other methods forward
 * to the activity's players, Facebook helpers, purchase and camera helpers, download service or
 * analytics. getJs and onData share a latch to read one value back from script.
 */
package com.belmetix.app.Interfaces;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Application.ExternalServices;
import com.belmetix.app.R;
import com.belmetix.app.Receivers.ReferrerReceiver;
import com.belmetix.app.Services.VideoDownloadingService;
import com.belmetix.app.Vendor.EFAPIClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    private static final String TAG = "JAVASCRIPTINTERFACE";
    public static final String interfaceName = "JSInterface";
    /**
     * returnValue and latch are shared by getJs and onData; getJs replaces the latch on every
     * call, so only one read can be pending at a time.
     */
    private String returnValue;
    private CountDownLatch latch = null;
    private MainActivity activity;
    private EFAPIClient apiClient;

    public JavaScriptInterface(MainActivity act) {
        activity = act;
        apiClient = new EFAPIClient(act);
    }

    // Actions to be run javascript onUI thread
    public void js(final String expression) {
        // A javascript: URL runs the expression in the current page and discards its result. The
        // expression is inserted as is, so callers must build valid script with any quotes inside
        // values escaped.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("JS", expression);
                activity.webView.loadUrl("javascript:" + expression);
            }
        });
    }

    /**
     * Wraps the expression in a call back to onData and waits up to one second for the page to
     * answer. For example, getJs("document.title") loads
     * javascript:JSInterface.onData(document.title). It returns null on timeout or interrupt, or
     * otherwise the value onData stored.
     */
    public String getJs(String expression) {
        latch = new CountDownLatch(1);
        returnValue = null;

        final String url = "javascript:" + interfaceName + ".onData(" + expression + ")";
        try {
            activity.webView.loadUrl(url);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                return null;
            }

        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted", e);
            return null;
        }
        return returnValue;
    }

    @JavascriptInterface
    public void onData(String value) {
        returnValue = value;
        try {
            latch.countDown();
        } catch (Exception ex) {

        }
    }

    @JavascriptInterface
    public void showVideo(String src, String x, String y, String width, String height) {
        Log.d("VIDEO", src + " at (" + x + ", " + y + ") with size (" + width + ", " + height + ")");

        Integer left = Integer.parseInt(x);
        Integer top = Integer.parseInt(y);
        Integer right = Integer.parseInt(width) + left;
        Integer bottom = Integer.parseInt(height) + top;

        activity.videoPlayer.showVideo(src, left, top, right, bottom);
    }

    @JavascriptInterface
    public void hideVideo() {
        activity.videoPlayer.hideVideo();
    }

    @JavascriptInterface
    public void event(final String event) {
        Log.d("JS", "Event: " + event);
        if (event.equals("OPEN_WORKOUTS")) {
        }

        if (event.equals("LOGGED_IN") || event.equals("SIGNED_UP")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.webView.evaluateJavascript("(function() { return { email: Ef.Data.account.get('email'), name: Ef.Data.account.get('name'), id: Ef.Data.account.get('id')}; })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Log.d("JS", value);
                                // value is the JSON text of the returned object, which sendEvent
                                // parses back into string parameters.
                                sendEvent(event, value);
                            }
                        });
                    }
                });
            } else {
                activity.webView.jsInterface.js("");

                // TODO: load Ef.Data.account into string and call sendEvent
            }
        }

        if (event.equals("LOGGED_OUT")) {
            EFAPIClient.removeAuthToken();
        }
    }

    @JavascriptInterface
    public void clearCache() {
        Log.d("JS", "Clearing web client cache");
        activity.webView.clearCacheFromUiThread();
    }

    @JavascriptInterface
    public void reloadFrontend() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.webView.reload();
            }
        });
    }

    // Fetches build.json from the server and tells the web app whether the
    // first 6 characters of the remote commit differ from the local version.
    @JavascriptInterface
    public void checkFrontendUpdates(String commit) {
        try {
            // The URL drops the last two characters of base_url and appends /build.json, so a base
            // ending in app#/ yields one ending in app/build.json.
            final String url = activity.getString(R.string.base_url);
            final String finalAssets_url =
                    url.substring(0, url.length() - 2) + "/build.json";
            // A one-element array lets the download thread write a result that this method can
            // read, since captured locals must be effectively final.
            final String[] response = {null};
            Thread getJsonBuild = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(finalAssets_url);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();
                        BufferedInputStream resultStream =
                                new BufferedInputStream(conn.getInputStream());
                        response[0] = new String(IOUtils.toByteArray(resultStream));
                        resultStream.close();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
            getJsonBuild.start();
            // The bridge thread polls every 100 ms until the download thread ends, so the method
            // returns only after the request finishes or fails; a failed request leaves
            // response[0] null.
            while(getJsonBuild.isAlive()) {
                Thread.sleep(100);
            }
            // Nothing was downloaded
            if (response[0] == null) {
                return;
            }
            // Invalid JSON or a missing commit key throws JSONException, which is caught below, so
            // the page gets no event.
            JSONObject obj = new JSONObject(response[0]);
            String remoteCommit =  obj.getString("commit");
            // Example: a remote commit of abcdef123 is cut to abcdef; a local abcdef then gives
            // false and abc123 gives true. The result goes into the trigger call as a bare
            // JavaScript boolean.
            String remoteVersion = remoteCommit.substring(0, Math.min(remoteCommit.length(), 6));
            String updateAvailable = Boolean.toString(!commit.equals(remoteVersion));
            Log.d(TAG,"Remote version: "+remoteVersion);
            Log.d(TAG,"Local version: "+commit);
            Log.d(TAG,updateAvailable);
            activity.webView.jsInterface.js(String.format("Ef.vent.trigger(\"mh:new_frontend\", %s);", updateAvailable));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void playSound(String path) {
        activity.soundPoolPlayer.playSound(path);
    }

    @JavascriptInterface
    public void trackPlay(final String track) {
        activity.musicPlayer.trackPlay(track);
    }

    @JavascriptInterface
    public void trackPause() {
        activity.musicPlayer.trackPause();
    }

    @JavascriptInterface
    public void trackStop() {
        activity.musicPlayer.trackStop();
    }

    @JavascriptInterface
    public void trackResume() {
        activity.musicPlayer.trackResume();
    }

    @JavascriptInterface
    public String getAnalyticsGAId() {
        String id = ExternalServices.getGoogleAdvertisingId();
        Log.d(TAG, "GAID: " + id);
        return id;
    }

    @JavascriptInterface
    public boolean isAnalyticsLATEnabled() {
        return ExternalServices.isLATEnabled();
    }

    @JavascriptInterface
    public String getAndroidDeviceId() {
        return ExternalServices.getDeviceId();
    }

    @JavascriptInterface
    public String getReferrer() {
        String referrer = ReferrerReceiver.getReferrer(activity.getApplicationContext());
        Log.d(TAG, "Referrer: " + referrer);
        return referrer;
    }

    @JavascriptInterface
    public void onBackPressed(String event) {
        // Intentionally empty
    }

    @JavascriptInterface
    public void facebookLogin() {
        // The login result reaches the page later as script injected by FacebookLogin, not as a
        // return value.
        activity.facebook.login();
    }

    @JavascriptInterface
    public void facebookShare(String url) {
        activity.facebookShare.shareLinkFacebookDialog(url);
    }

    @JavascriptInterface
    public void facebookSend(String url) {
        activity.facebookShare.shareLinkFacebookMessenger(url);
    }

    @JavascriptInterface
    public void facebookInvite(String urlForApp, String urlForPreviewImage) {
        activity.facebookInvite.appInviteDialog(urlForApp, urlForPreviewImage);
    }

    @JavascriptInterface
    public void facebookTrackCharge(String price, String currency, String workoutName) {
        // Passes workoutName before currency, the reverse of this method's own parameter order.
        ExternalServices.sendFacebookTrackChargeEvent(price, workoutName, currency);
    }

    @JavascriptInterface
    public void facebookEvent(String event, String contentIds) {
        // contentIds must be a JSON object string, since sendEvent parses it that way.
        sendEvent(event, contentIds);
    }

    @JavascriptInterface
    public void sendEvent(String event, String jsonData) {
        JSONObject result;

        try {
            result = new JSONObject(jsonData);
        } catch (JSONException e) {
            ExternalServices.sendException(e, e.getLocalizedMessage(), null);
            e.printStackTrace();

            return;
        }

        Iterator<?> keys = result.keys();
        Map<String, String> params = new HashMap<String, String>();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                if (result.get(key) instanceof String) {
                    params.put(key, (String) result.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        ExternalServices.sendEvent(event, params);
    }

    @JavascriptInterface
    public void promptRate() {
        MHRate.showRateDialog(activity);
    }

    @JavascriptInterface
    public void requestResource(String type, String id, String url) {
        // Only the video type is handled; any other type is ignored.
        if (type.equals("video")) {
            Log.i("requestResource", "video:" + id);
            VideoDownloadingService.startActionDownloadVideo(activity, id);
        }
    }

    @JavascriptInterface
    public void requestConnectionStatus() {
        String status = VideoDownloadingService.requestConnectionStatus(activity);
        Log.i("requestConnectionStatus", status);
        // The status string is wrapped in single quotes, so it arrives in the page as a JavaScript
        // string.
        activity.webView.jsInterface.js("Ef.vent.trigger('native:connection:status', '" + status + "');");
    }

    @JavascriptInterface
    public void requestInAppSubscription(String tierCode) {
        Log.i("requestInAppSub", tierCode);
        // The second argument to purchase is true here and false in requestInAppPurchase, which is
        // the only difference between the two paths.
        activity.getIabHelper().purchase(tierCode, true);
    }

    @JavascriptInterface
    public void requestInAppPurchase(String productId) {
        Log.i("requestInAppPurchase", productId);
        activity.getIabHelper().purchase(productId, false);
    }


    @JavascriptInterface
    public void requestResourceCache() {
        // Lists the .mp4 files in the app's private files directory and replies with their ids. A
        // file 42.mp4 becomes "video:42", and Arrays.toString adds brackets and comma separators,
        // so the script receives a valid array such as ["video:42"].
        ArrayList<String> idList = new ArrayList<String>();
        File inFile = new File(activity.getFilesDir().getPath());
        for (File f : inFile.listFiles()) {
            String filename = f.getName();
            if (f.isFile() && filename.endsWith(".mp4")) {
                idList.add("\"video:" + filename.substring(0, filename.length() - 4) + "\"");
            }
        }
        Log.i("requestResourceCache", Arrays.toString(idList.toArray()));
        activity.webView.jsInterface.js("Ef.vent.trigger('native:resources:cache', " + Arrays.toString(idList.toArray()) + ");");
    }

    // Passes the camera options from the web app to the camera helper.
    @JavascriptInterface
    public void executeCamera(String options){
        try{
            // options must be a JSON array string; if parsing fails the error is only printed, and
            // the page gets no camera result.
            JSONArray jsonOptions = new JSONArray(options);
            activity.getCameraHelper().execute(jsonOptions);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Has no bridge annotation, so page script cannot call it. image is inserted unquoted, so it
     * must already be a valid JavaScript value. Both this and onCameraError trigger the same
     * event, and the page tells them apart by the payload.
     */
    public void onCameraSuccess(String image){
        activity.webView.jsInterface.js(String.format("Ef.vent.trigger(\"native:camera:result\", %s);", image));
    }

    public void onCameraError(String error){
        activity.webView.jsInterface.js(String.format("Ef.vent.trigger(\"native:camera:result\", %s);", error));
    }
}
