/*
 * Broadcast receiver whose only work is to log a line each time it receives an intent.
 */
package com.belmetix.app.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MH-OnBoot", "Started!");
    }
}
