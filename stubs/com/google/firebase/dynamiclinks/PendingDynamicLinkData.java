/*
 * Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData, which can't be had here: the deep link that
 * FirebaseDynamicLinks found in an intent.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
