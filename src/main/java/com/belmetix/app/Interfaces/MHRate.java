/*
 * Configures the AppRate rating prompt and relays the user's button choice to the page loaded in
 * the activity's WebView. The constructor sets the thresholds (1 install day, 10 launches, remind
 * interval 3) and calls monitor(). showRateDialog attaches a click listener and shows the dialog,
 * and each click goes to sendClickEvent, which runs one JavaScript snippet that triggers a rate
 * event on Ef.vent.
 */
package com.belmetix.app.Interfaces;

import android.util.Log;

import com.belmetix.app.Activities.MainActivity;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class MHRate {
    private MainActivity activity;
    JavaScriptInterface jsInterface;
    private static final String TAG = "MHRate";
    /**
     * The int button code is compared with these Integer constants by unboxing them, so the ==
     * tests in sendClickEvent compare values.
     */
    private static Integer NO_THANKS = -2;
    private static Integer LATER = -3;
    private static Integer RATE_NOW = -1;

    public MHRate(final MainActivity activity) {
        this.activity = activity;
        AppRate.with(activity)
            .setInstallDays(1)
            .setLaunchTimes(10)
            .setRemindInterval(3)
            .setShowLaterButton(true)
            .setDebug(false)
            .monitor();
    }

    public static void showRateDialog(final MainActivity activity) {
        AppRate.with(activity)
            .setOnClickButtonListener( new OnClickButtonListener() { // callback listener.
                @Override
                public void onClickButton(int which) {
                    Log.d(TAG, Integer.toString(which));
                    sendClickEvent(which, activity);
                }
            })
        .showRateDialog(activity);
    }

    /**
     * Codes other than -1, -2 and -3 trigger nothing. Each snippet checks window.Ef and Ef.vent
     * first, so a page without them ignores the call.
     */
    private static void sendClickEvent(int which, final MainActivity activity) {
        if (which == NO_THANKS) {
            activity.webView.jsInterface.js("if (window.Ef && Ef.vent) { Ef.vent.trigger('rate:cancelled'); }");
        } else if (which == LATER) {
            activity.webView.jsInterface.js("if (window.Ef && Ef.vent) { Ef.vent.trigger('rate:remind'); }");
        } else if (which == RATE_NOW) {
            activity.webView.jsInterface.js("if (window.Ef && Ef.vent) { Ef.vent.trigger('rate:complete'); }");
        }
    }

    public String getLocale() {
        return jsInterface.getJs("Ef.Data.account.get('locale')");
    }
}
