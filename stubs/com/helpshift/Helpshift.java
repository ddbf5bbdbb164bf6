// Stand-in for the Helpshift SDK's FAQ screens (com.helpshift.Helpshift).
package com.helpshift;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class Helpshift {
    /**
     * Helpshift opens its own FAQ screen; this only starts an implicit intent.
     */
    public static void showFAQSection(Activity activity, String sSectionPublishId, Map<String, Object> config) {
        Intent intent = new Intent("com.helpshift.FAQ");
        intent.putExtra("section", sSectionPublishId);
        intent.putExtra("config", new HashMap<String, Object>(config));
        activity.startActivity(intent);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        Intent intent = new Intent("com.helpshift.FAQ");
        intent.putExtra("config", new HashMap<String, Object>(config));
        activity.startActivity(intent);
    }
}
