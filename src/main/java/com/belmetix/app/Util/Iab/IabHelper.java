/*
 * Binds to the store's billing service while the activity is resumed, asks it for a buy intent and
 * launches that intent under REQUEST_PURCHASE. The activity result comes back through
 * handleActivityResult. That method checks both result codes and the RSA signature of the purchase
 * data before firing native:purchase:complete into the page. Every other outcome fires
 * native:purchase:failed with the product id. mPendingProductId links the launch to its result,
 * because the id is not read back from the result intent.
 */
package com.belmetix.app.Util.Iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.belmetix.app.Interfaces.EfWebView;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/*Buys products and subscriptions through the store's in-app billing service (version 3)
 and tells the web app the outcome once the purchase's signature verifies.*/
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int REQUEST_PURCHASE = 10001;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private Activity activity;
    private EfWebView.OnJsAction listener;
    private String base64PublicKey;
    private IInAppBillingService mService;
    private boolean mBound = false;
    private String mPendingProductId;

    /**
     * Binding is asynchronous, so mService is only set once onServiceConnected runs, and purchase
     * fails at once while it is still null.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public IabHelper(Activity activity, EfWebView.OnJsAction listener, String base64PublicKey) {
        this.activity = activity;
        this.listener = listener;
        this.base64PublicKey = base64PublicKey;
    }

    public void onActivityResumed() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The return value records whether unbindService must be called on pause.
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void onActivityPaused() {
        if (mBound) {
            activity.unbindService(mConnection);
            mBound = false;
        }
        // Clearing the binder here makes a purchase made while paused report failure instead of
        // calling an unbound service.
        mService = null;
    }

    public void purchase(String id, boolean isSubscription) {
        if (mService == null) {
            Log.e(TAG, "Billing service not connected");
            purchaseFailed(id);
            return;
        }
        try {
            // Uses API version 3, the product type chosen by isSubscription, and an empty
            // developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), id, isSubscription ? "subs" : "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (buyIntentBundle.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                Log.e(TAG, "No buy intent for " + id + ": " + buyIntentBundle.getInt("RESPONSE_CODE"));
                purchaseFailed(id);
                return;
            }
            // Set only when the launch is about to happen, so handleActivityResult can name this
            // product if the purchase fails.
            mPendingProductId = id;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "Purchase of " + id + " failed", e);
            purchaseFailed(id);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A result without RESPONSE_CODE counts as success here. A null intent gets -1 and so
        // always fails.
        int responseCode = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // All three checks must pass. A cancelled flow, a store error, or a bad or missing
        // signature each ends in purchaseFailed.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && verifyPurchase(purchaseData, signature)) {
            listener.onJsAction(String.format("Ef.vent.trigger(\"native:purchase:complete\", %s);", JSONObject.quote(purchaseData)));
        } else {
            purchaseFailed(mPendingProductId);
        }
        mPendingProductId = null;
        return true;
    }

    private boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded from base64PublicKey as X.509 SubjectPublicKeyInfo on every
            // check. A malformed key throws and is caught below, so the purchase counts as
            // unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact purchase JSON string, so it is checked over that
            // string's bytes in the platform default charset.
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified", e);
            return false;
        }
    }

    private void purchaseFailed(String id) {
        // quote escapes the id into a JavaScript string literal for the event payload.
        listener.onJsAction(String.format("Ef.vent.trigger(\"native:purchase:failed\", %s);", JSONObject.quote(id)));
    }
}
