/*
 * Shares a link through Facebook. shareLinkFacebookDialog uses the activity's own ShareDialog
 * instance, while shareLinkFacebookMessenger uses the static MessageDialog.show. Each first asks
 * the SDK whether link content can be shown and does nothing if it cannot.
 */
package com.belmetix.app.Interfaces;

import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.belmetix.app.Activities.MainActivity;

public class FacebookShare {
    private static String TAG = "FacebookShare";
    MainActivity activity;

    public FacebookShare(MainActivity activity) {
        this.activity = activity;
    }

    public void shareLinkFacebookDialog(String url) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            // Relies on the activity having created shareDialog before this is called.
            activity.shareDialog.show(linkContent);
        }
    }

    public void shareLinkFacebookMessenger(String url) {
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            MessageDialog.show(activity, linkContent);
        }
    }
}
