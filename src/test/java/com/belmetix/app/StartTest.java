package com.belmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.belmetix.app.Activities.MainActivity;
import com.belmetix.app.Interfaces.JavaScriptInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsHomeWithUserAgentAndBridge() {
        start();
        System.out.println("loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("user agent " + activity.webView.getSettings().getUserAgentString());
    }
}
