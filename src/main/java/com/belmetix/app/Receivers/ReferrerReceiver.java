/*
 * Captures the referrer extra of the com.android.vending.INSTALL_REFERRER broadcast, URL-decodes
 * it and stores it in the private referrer preferences file, where getReferrer reads it back.
 * Every received intent is then passed on to TuneTracker and CampaignTrackingReceiver for their
 * own attribution. An exception anywhere in onReceive is logged and ends the call, including the
 * forwarding.
 */
package com.belmetix.app.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tune.TuneTracker;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {
    final static String TAG = ReferrerReceiver.class.getSimpleName();

    public ReferrerReceiver() {
        Log.d(TAG, " ReferrerReceiver constructor");
    }

    public static String getReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
        // Returns null until onReceive has stored a referrer.
        return prefs.getString("referrer", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"Intent Received: "+intent.toString());
        try {
            if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");
                Log.d(TAG,"raw: "+referrer);

                if (referrer != null) {
                    // Decoding turns an escaped value such as a%3D1%26b%3D2 into a=1&b=2.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                    Log.d(TAG, "decoded: " + referrer);
                    // here we save the referral source in sharedpreferences so it can be accessed elsewhere
                    SharedPreferences prefs = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the value is saved before the trackers run.
                    prefs.edit().putString("referrer", referrer).commit();
                } else {
                    Log.e(TAG, "referrer is null");
                }
            }
            // Pass the intent along to the other attribution trackers
            new TuneTracker().onReceive(context, intent);
            new CampaignTrackingReceiver().onReceive(context, intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
