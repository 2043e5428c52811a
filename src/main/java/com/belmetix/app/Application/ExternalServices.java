/*
 * Static hub that connects the main activity to analytics and attribution: Firebase, a Google
 * Analytics tracker, a Facebook app events logger and Tune. initExternalServices must run first,
 * because sendEvent, sendFacebookTrackChargeEvent and getReferrer use the logger and activity it
 * stores. It also starts a thread that reads the advertising id, the limit-ad-tracking flag and,
 * when phone-state permission is granted, the device id. Resume and pause forward to Facebook app
 * activation and to the activity's getIabHelper() object. sendEvent sends each event to Google
 * Analytics, Facebook and, for login or sign-up, Tune.
 */
package com.belmetix.app.Application;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.R;
import com.belmetix.app.Receivers.ReferrerReceiver;
import com.tune.Tune;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;
import java.util.Map;

public class ExternalServices {

    /**
     * Written by the background thread in initExternalServices; the getters return null or false
     * until it finishes, and keep them if it fails.
     */
    private static String deviceId, mh_uid, googleAdvertisingId;
    private static boolean limitAdTrackingEnabled;
    private static String GA_APP_ID;
    private static Activity context;
    private static AppEventsLogger logger;
    private static GoogleAnalytics GAnalytics;
    private static Tracker GATracker;
    /**
     * Request code passed to requestPermissions; the grant result is delivered to the activity's
     * permission callback with this code.
     */
    private static Integer permision_request = 1;
    private static String TAG = "ExternalServices";

    public static void initExternalServices(final MainActivity context) {
        ExternalServices.context = context;
        FirebaseApp.initializeApp(context);
        GA_APP_ID = context.getResources().getString(R.string.ga_app_id);
        // The tracker is static and created only once per process, so it is reused when the
        // activity is recreated.
        if (GATracker == null) {
            GATracker = GoogleAnalytics.getInstance(context).newTracker(GA_APP_ID);
        }
        logger = AppEventsLogger.newLogger(context);

        new Thread(new Runnable() {
            public void run() {

                AdvertisingIdClient.Info adInfo;
                // getAdvertisingIdInfo blocks while it talks to Google Play services, which is why
                // it runs on this separate thread.
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    googleAdvertisingId = adInfo.getId();
                    limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

                    // Asks for READ_CONTACTS on each init; the answer comes back asynchronously to
                    // the activity.
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            permision_request);

                    // The device id is read only if phone-state permission is already granted;
                    // otherwise deviceId keeps its earlier value, null on first run.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = telephonyManager.getDeviceId();
                    }

                    // Log.d throws NullPointerException for a null message. Because the catch
                    // below lists it, a missing id ends the thread here without a crash.
                    Log.d(TAG, googleAdvertisingId);
                    Log.d(TAG, String.valueOf(limitAdTrackingEnabled));
                    Log.d(TAG, deviceId);
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
                    // Google Play services unavailable or a value missing; the ids stay unset.
                }
            }
        }).start();
    }

    public static void stopExternalServices(Context context) {

    }

    public static String getGoogleAdvertisingId() { return googleAdvertisingId; }
    public static boolean isLATEnabled() { return limitAdTrackingEnabled; }
    public static String getDeviceId() {
        return deviceId;
    }

    public static void onActivityResumed(MainActivity activity) {
        // Paired with deactivateApp in onActivityPaused so that each resume and pause brackets one
        // app session for Facebook; both read the app id from resources.
        AppEventsLogger.activateApp(activity, activity.getResources().getString(R.string.facebook_app_id));
        activity.getIabHelper().onActivityResumed();
    }

    public static void onActivityPaused(MainActivity activity) {
        AppEventsLogger.deactivateApp(activity, activity.getResources().getString(R.string.facebook_app_id));
        activity.getIabHelper().onActivityPaused();
    }

    public static void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public static void onActivityStopped(Activity activity) {

    }

    public static void onActivityDestroyed(Activity activity) {


    }

    public static void onActivityStarted(Activity activity) {

    }

    public static void onActivityCreated(MainActivity activity, Bundle savedInstanceState) {

    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {


    }

    /**
     * The value string is parsed as a double, so "4.99" becomes BigDecimal 4.99. A non-numeric
     * value throws NumberFormatException, and a currency code that is not ISO 4217 throws
     * IllegalArgumentException. Needs the logger created in initExternalServices.
     */
    public static void sendFacebookTrackChargeEvent(String value, String productID, String currencyISO) {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productID);
        logger.logPurchase(BigDecimal.valueOf(Double.parseDouble(value)), Currency.getInstance(currencyISO), parameters);
    }

    public static String getReferrer() {
        // Uses the activity stored by initExternalServices, which is null before that call.
        return ReferrerReceiver.getReferrer(context);
    }

    /*Facebook, GA and Tune events are sent from here*/

    public static void sendEvent(String eventName, Map params) {
        Log.d("ExternalServices", eventName);
        // Only events named "Webview" become Google Analytics screen views, with the map's "URL"
        // value as the screen name.
        if (GATracker != null && eventName.equals("Webview")) {
            GATracker.setScreenName((String) params.get("URL"));
            GATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Every event reaches Facebook. With a map, each entry is copied into the bundle, and keys
        // and values must be Strings or the casts throw ClassCastException. For example, {"URL":
        // "x"} becomes a bundle with URL = x.
        if (params == null) {
            logger.logEvent(eventName);
        } else {
            Bundle eventPayload = new Bundle();
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                eventPayload.putString((String) pair.getKey(), (String) pair.getValue());
            }
            logger.logEvent(eventName, eventPayload);
        }

        // Only LOGGED_IN and SIGNED_UP reach Tune, and only if Tune has been initialized. The
        // email, id and name found in params are set on the user, then the event is measured as
        // "login" or "registration".
        switch (eventName) {
            case "LOGGED_IN":
            case "SIGNED_UP":
                Tune tune = Tune.getInstance();
                if (tune == null) break;
                // An exception while setting user fields is only printed, so the measureEvent call
                // below still runs.
                try {
                    if (params != null) {
                        if (params.containsKey("email")) {
                            tune.setUserEmail((String) params.get("email"));
                        }
                        if (params.containsKey("id")) {
                            tune.setUserId((String) params.get("id"));
                        }
                        if (params.containsKey("name")) {
                            tune.setUserName((String) params.get("name"));
                        }
                        if (params.containsKey("email")) {
                            Log.d("TUNE", (String) params.get("email"));
                        }
                        if (params.containsKey("id")) {
                            Log.d("TUNE", (String) params.get("id"));
                        }
                        if (params.containsKey("name")) {
                            Log.d("TUNE", (String) params.get("name"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switch (eventName) {
                    case "LOGGED_IN":
                        tune.measureEvent("login");
                        break;
                    case "SIGNED_UP":
                        tune.measureEvent("registration");
                        break;
                }
                break;
        }
    }

    public static void sendException(Exception e, String description, Context context) {
        // Sends the exception as non-fatal, with a description built by StandardExceptionParser
        // from the current thread name and the exception. Nothing is sent before
        // initExternalServices has created the tracker.
        if (GATracker != null) {
            GATracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new StandardExceptionParser(context, null)
                            // The context is used to extract information from
                            // any Google Play services AppExceptions.
                            .getDescription(Thread.currentThread().getName(), e))
                    .setFatal(false)
                    .build());
        }
    }

}
