/*
 * Routes the WebView's navigation and load events. shouldOverrideUrlLoading keeps app-host URLs
 * inside the WebView, sends mailto links to an email chooser and opens every other URL in an
 * external app. A load error sets didError, reports to analytics and schedules a reload three
 * seconds later. onPageStarted clears the flag, and onPageFinished reads it to decide whether to
 * hide the splash and report the push token, then loads any URL the activity's URL-scheme handler
 * has queued.
 */
package com.belmetix.app.Interfaces;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Application.ExternalServices;
import com.belmetix.app.R;

import java.util.HashMap;
import java.util.Map;

public class EfWebViewClient extends WebViewClient {
    private MainActivity activity;
    /**
     * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it to tell a
     * failed load from a good one, which relies on the error arriving before the finish of the
     * same load.
     */
    public boolean didError;

    public static final String EXTERNAL_URL_MATCHING_HTTPS_DEVHUNTERS = "https://dev.fitapp.example/a";
    public static final String EXTERNAL_URL_MATCHING_HTTPS_TEST = "https://test.fitapp.example";
    public static final String EXTERNAL_URL_MATCHING_HTTPS_BELMETIX = "https://fitapp.example";
    public static final String EXTERNAL_URL_MATCHING_HTTP_DEVHUNTERS = "http://dev.fitapp.example/a";
    public static final String EXTERNAL_URL_MATCHING_HTTP_TEST = "http://test.fitapp.example";
    public static final String EXTERNAL_URL_MATCHING_HTTP_BELMETIX = "http://fitapp.example";


    public EfWebViewClient(MainActivity act) {
        activity = act;
    }

    /**
     * The toast appears only while the activity is visible, with text chosen by isOnline. The
     * no-argument Handler binds to the calling thread's looper, which here is the UI thread that
     * delivers WebViewClient callbacks. Each call schedules its own reload after 3000 ms.
     */
    public void reloadWebApp() {
        // Connecting text
        if (MainActivity.isVisible) {
            Toast.makeText(activity, isOnline() ? "Connecting..." : "No internet access", Toast.LENGTH_SHORT).show();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                activity.webView.reload();
            }
        }, 3000);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        didError = true;
        Log.e("EfWebClient", description);

        // Send errors to analytics
        Map<String, String> params = new HashMap<String, String>();
        params.put("Description", description);
        params.put("URL", failingUrl);
        ExternalServices.sendEvent("Webview", params);

        reloadWebApp();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            Log.i("url", url);
        }
        if (url == null) {
            return false;
        } else if (url.startsWith("mailto:")) {
            sendEmail(url);
            return true;
        } else if (url.contains("terms-of-use") || url.contains("privacy-policy") || url.contains("politica-privacidad") || url.contains("condiciones-de-uso")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (isAppUrl(url)) {
            return false;
        } else {
            // Any other URL, including schemes without a host such as tel:, is handed to the
            // system through ACTION_VIEW.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        if (host.equals("fitapp.example") || host.endsWith(".fitapp.example") || host.equals("127.0.0.1")) {
            return true;
        }
        String appHost = activity.getString(R.string.host);
        if (TextUtils.isEmpty(appHost)) {
            return false;
        }
        String appHostName = Uri.parse(appHost).getHost();
        if (appHostName != null && host.equalsIgnoreCase(appHostName)) {
            return true;
        }
        return host.equalsIgnoreCase(appHost) || appHost.equalsIgnoreCase(uri.getAuthority());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("WebView", "onPageStarted");
        // Clears the flag so a failure in an earlier load does not keep the splash up for this
        // one.
        didError = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("WebView", "onPageFinished " + view.getUrl());

        // Send page loaded event
        Map<String, String> params = new HashMap<String, String>();
        params.put("Description", "Page loaded");
        params.put("URL", url);
        ExternalServices.sendEvent("Webview", params);

        if (!didError) {
            activity.splash.hide();
            activity.webView.reportGCMTokens();
        }

        // Runs whether or not the load failed; a null result from getPendingIntent means nothing
        // is queued and nothing is loaded.
        checkPendingIntentToLoad(view);
    }

    private void checkPendingIntentToLoad(WebView view) {
        String url = activity.efurlSchemeInterface.getPendingIntent();
        if (url != null) {
            view.loadUrl(url);
        }
    }

    /**
     * No active network gives a null NetworkInfo and counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The message/rfc822 type makes the chooser offer mail apps. Recipient, subject and body are
     * parsed from the mailto URL, and a mailto without a recipient falls back to a fixed contact
     * address.
     */
    private void sendEmail(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
            intent.setType("message/rfc822");

            MailTo mailTo = MailTo.parse(url);
            String to = mailTo.getTo();
            if (TextUtils.isEmpty(to)) {
                to = "contact@fitapp.example";
            }
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.send_email)));
        } catch (Exception e) {
            // Failures to open the mail chooser are ignored
        }
    }
}
