// Stand-in for the Firebase Dynamic Links entry point (com.google.firebase.dynamiclinks.FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks s_instance = null;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseDynamicLinks();
        }
        return s_instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The deep link is the "link" query parameter of the intent's data. No data or no such
     * parameter gives a task with a null result.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String sLink = data.getQueryParameter("link");
        if (sLink == null) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(sLink)));
    }
}
