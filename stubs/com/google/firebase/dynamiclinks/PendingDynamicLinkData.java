// Stand-in for Firebase's PendingDynamicLinkData (com.google.firebase.dynamiclinks.PendingDynamicLinkData).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Holds only the link, unlike Firebase's class, which also gives the click time.
 */
public class PendingDynamicLinkData {
    private final Uri m_link;

    PendingDynamicLinkData(Uri link) {
        m_link = link;
    }

    public Uri getLink() {
        return m_link;
    }
}
