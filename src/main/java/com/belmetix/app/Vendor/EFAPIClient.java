/*
 * Deletes the stored auth_token from the private EFAPIClient preferences file.
 */
package com.belmetix.app.Vendor;

import android.content.Context;
import android.content.SharedPreferences;

/*Keeps the app's API auth token in the app's shared preferences.*/
public class EFAPIClient {
    private static final String PREFS_NAME = "EFAPIClient";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    /**
     * The field is static but only set by the constructor, so an EFAPIClient must be created
     * before removeAuthToken is called.
     */
    private static SharedPreferences mPreferences;

    public EFAPIClient(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void removeAuthToken() {
        mPreferences.edit().remove(KEY_AUTH_TOKEN).apply();
    }
}
