/* Stand-in for the Facebook SDK's AppInviteContent: the invite dialog can't show here, so nothing reads it. */
package com.facebook.share.model;

public class AppInviteContent {
    public static class Builder {
        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
