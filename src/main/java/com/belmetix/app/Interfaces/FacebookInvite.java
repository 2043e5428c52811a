/*
 * Shows the Facebook SDK app-invite dialog over the main activity for a given app link and preview
 * image URL; when the SDK reports that the dialog cannot be shown, the call does nothing.
 */
package com.belmetix.app.Interfaces;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.belmetix.app.Activities.MainActivity;

public class FacebookInvite {
    MainActivity activity;

    public FacebookInvite(MainActivity activity) {
        this.activity = activity;
    }

    public void appInviteDialog(String urlForApp, String urlForImagePreview) {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(urlForApp)
                    .setPreviewImageUrl(urlForImagePreview)
                    .build();
            AppInviteDialog.show(activity, content);
        }
    }

}
