/* Stand-in for the Facebook SDK (a sign-in, sharing and app-events service, not rebuilt here). */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static final int REQUEST_CODE_OFFSET = 0xface;

    public static void sdkInitialize(Context context) {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
