/* Stand-in for Tune, an attribution service (not rebuilt here): keeps the user it is handed and logs each measured event. */
package com.tune;

import android.content.Context;
import android.util.Log;

public class Tune {
    private static final String TAG = "Tune";
    private static Tune instance;
    private String userEmail, userId, userName;

    public static Tune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune();
        return instance;
    }

    public static Tune getInstance() {
        return instance;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void measureEvent(String eventName) {
        Log.i(TAG, "measure " + eventName + " user " + userId + " " + userName + " " + userEmail);
    }
}
