/*
 * The constructor handles the intent that started the activity, and the activity passes later
 * intents to onNewIntent. getPendingIntent hands out the stored URL once.
 */
package com.belmetix.app.Interfaces;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.R;

/*Loads https URLs of the app's host received through intents into the webview and keeps the last one pending.*/

public class EFURLSchemeInterface {
    MainActivity activity;
    private static String TAG = "EFURLSchemeInterface";
    private String pendingIntent;

    public EFURLSchemeInterface(MainActivity activity) {
        this.activity = activity;
        onNewIntent(activity.getIntent());
    }

    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        // The host comparison ignores case. An "http" link, or a link to any other host, is
        // dropped without loading.
        if (data == null || !"https".equals(data.getScheme()) || !activity.getString(R.string.host).equalsIgnoreCase(data.getHost())) {
            return;
        }
        Log.d(TAG, "New intent received: " + data);
        activity.webView.loadUrl(data.toString());
        this.pendingIntent = data.toString();
    }

    /**
     * Read-and-clear: a second call returns null until another matching intent arrives.
     */
    public String getPendingIntent() {
        String data = this.pendingIntent;
        this.pendingIntent = null;
        return data;
    }
}
