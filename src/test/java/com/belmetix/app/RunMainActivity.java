package com.belmetix.app;

import com.belmetix.app.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/* Starts the app in its host, Robolectric (see README): not one of the tests. */
public class RunMainActivity extends AppTestBase {
    @Test
    public void run() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        System.out.println("WebView loaded: " + lastJs());
        controller.start().resume();
        System.out.println("User agent: " + activity.webView.getSettings().getUserAgentString());
    }
}
