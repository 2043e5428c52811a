/*
 * Sets up the app's WebView and its hooks into native code. init must run once before any other
 * method, because it stores the activity and creates the client, the preferences handle and the
 * JavaScript bridge that the other methods use. It enables JavaScript and DOM storage, sets a
 * custom user agent, clears the HTTP cache on first launch, registers the bridge and then loads
 * the start URL. The bridge is kept in a public field so other classes can push script into the
 * page through it.
 */
package com.belmetix.app.Interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.R;

public class EfWebView extends WebView {

    private MainActivity activity;
    public EfWebViewClient client;

    private SharedPreferences mSharedPreferences;

    public JavaScriptInterface jsInterface;

    /**
     * Used by layout inflation; the view does nothing custom until init is called.
     */
    public EfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(final MainActivity act, String url) {
        activity = act;
        client = new EfWebViewClient(activity);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(client);

        setUserAgent(act);

        // Enable localStorage
        WebSettings webSettings = getSettings();
        webSettings.setDomStorageEnabled(true);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        clearCacheIfFirstRun();

        // Registered before loadUrl because the WebView injects bridge objects on the next page
        // load, so the very first page can already call it.
        this.jsInterface = new JavaScriptInterface(activity);
        addJavascriptInterface(this.jsInterface, JavaScriptInterface.interfaceName);

        loadUrl(url);
    }

    /**
     * Joins the features resource array with comma and space inside parentheses after version,
     * Android release and SDK level; version 1.2 on Android 9 (SDK 28) with features a and b gives
     * belmetix-Android-1.2/9-28 (a, b), and an empty array gives ().
     */
    private void setUserAgent(MainActivity activity) {
        StringBuilder userAgentExtra = new StringBuilder();
        userAgentExtra.append("(");
        String[] features = activity.getResources().getStringArray(R.array.features);
        int size = features.length;
        for (int i = 0; i < size; i++) {
            userAgentExtra.append(features[i]);
            if (i != size - 1) {
                userAgentExtra.append(", ");
            }
        }
        userAgentExtra.append(")");

        getSettings().setUserAgentString("belmetix-Android-" + activity.getVersion() + "/" + android.os.Build.VERSION.RELEASE + "-" + android.os.Build.VERSION.SDK_INT + " " + userAgentExtra.toString());
    }

    public void reportGCMTokens() {
        // Needs init first, since it uses the preferences handle and bridge created there; a
        // missing or empty token is only logged.
        String token = mSharedPreferences.getString("token", null);

        if (!TextUtils.isEmpty(token)) {
            String data = "{ app_id: 'mh-android', token: '" + token + "' }";
            this.jsInterface.js("ReportDevice(" + data + ");");
        } else {
            Log.d("PUSH", "No device token");
        }
    }


    /**
     * Clears the web cache the first time the app runs.
     * A preference flag records whether the first run has happened.
     */
    public void clearCacheIfFirstRun() {
        // The flag lives in its own private preferences file, and a missing flag counts as first
        // run; it is set to false before clearing, so the clear happens once until app data is
        // wiped.
        SharedPreferences mPrefs = activity.getSharedPreferences("last_run", Context.MODE_PRIVATE);
        if (mPrefs.getBoolean("first_run", true)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("first_run", false);
            editor.apply();
            clearCacheFromUiThread();
        }
    }

    /**
     * clearCache(true) also removes disk-cached files; posting to the UI thread lets the bridge
     * thread call this, since WebView methods belong on the UI thread.
     */
    public void clearCacheFromUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearCache(true);
            }
        });
    }

    public interface OnJsAction {
        void onJsAction(String data);
    }
}
