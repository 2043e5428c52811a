/*
 * Wraps Facebook SDK login for the web app. The constructor registers a result callback on the
 * activity's callbackManager, so that manager must exist before this object is built. login starts
 * the SDK flow with read permissions; on success the new access token is passed into the page's
 * FacebookLogin.loginWithApi, while cancel or error trigger ef:facebook:failed in the page, and
 * cancel also shows a toast.
 */
package com.belmetix.app.Interfaces;

import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belmetix.app.Activities.MainActivity;

import java.util.Arrays;

public class FacebookLogin {
    MainActivity activity;
    AccessToken accessToken;

    public FacebookLogin(MainActivity activity) {
        this.activity = activity;
        this.accessToken = AccessToken.getCurrentAccessToken();

        LoginManager.getInstance().registerCallback(this.activity.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        sendSessionToWebView(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(FacebookLogin.this.activity, "Please re-authenticate",
                                Toast.LENGTH_SHORT).show();
                        reactivateLoginButton();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("FACEBOOK", "State: " + exception);
                        reactivateLoginButton();
                    }
                });
        // Only an existing, expired token is refreshed; a null token means there is no earlier
        // session, and nothing is done.
        if (accessToken != null && accessToken.isExpired()) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    public void login() {
        Log.d("FACEBOOK", "FacebookLogin.login ----------------------------------");
        LoginManager.getInstance().logInWithReadPermissions(this.activity,
                Arrays.asList("email", "user_location", "user_birthday", "user_friends"));
    }

    private void sendSessionToWebView(LoginResult result) {
        String token = result.getAccessToken().getToken();

        Log.d("FACEBOOK", "Logging in with Facebook access token");
        activity.webView.jsInterface.js("FacebookLogin.loginWithApi('" + token + "')");
    }

    private void reactivateLoginButton() {
        // The guard keeps the script from throwing when the page has not yet defined Ef or
        // Ef.vent.
        activity.webView.jsInterface.js("if (window.Ef && Ef.vent) { Ef.vent.trigger('ef:facebook:failed'); }");
    }
}
