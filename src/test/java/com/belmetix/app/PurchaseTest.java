/*
 * Checks how the JavaScript bridge reports in-app purchases when the billing stub answers unpaid,
 * with response code 3 and no buy intent. Each test starts the activity, drives the bridge or
 * onActivityResult, and reads the last URL or script loaded in the web view.
 */
package com.belmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class PurchaseTest extends AppTestBase {
    private static final String FAILED = "javascript:Ef.vent.trigger(\"native:purchase:failed\", \"pro_month\");";

    @Test
    public void purchaseIsAnsweredUnpaid() {
        start();
        idle();
        activity.webView.jsInterface.requestInAppSubscription("pro_month");
        assertEquals(FAILED, lastJs());
        assertTrue(logged("IabHelper", "No buy intent for pro_month: 3"));
    }

    @Test
    public void forgedResultIsRefusedAndOtherResultsPassOn() {
        start();
        Intent forged = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro_month\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // Request code 10001 with RESULT_OK and signed purchase data still ends in a failed event
        // with an empty product.
        activity.onActivityResult(10001, Activity.RESULT_OK, forged);
        assertEquals("javascript:Ef.vent.trigger(\"native:purchase:failed\", \"\");", lastJs());
        activity.webView.jsInterface.requestInAppPurchase("pro_month");
        // The purchase request already failed against the stub; the unrelated code 42 must leave
        // that FAILED script as the last one.
        activity.onActivityResult(42, Activity.RESULT_OK, forged);
        assertEquals(FAILED, lastJs());
    }
}
