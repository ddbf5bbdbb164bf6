/*
 * Hands the activity to ApiClient for the login proxies to use, saves the inviteCode query
 * parameter of a Firebase dynamic link in private preferences, and routes results back to the
 * helpers waiting for them. Activity results are offered to StoreKit, then FacebookProxy, then
 * GoogleProxy, stopping at the first that claims one. Permission answers for request code 1 reach
 * whichever access authority handlers are current.
 */
package com.gamepower7.flyon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.selterix.api.ApiClient;
import com.selterix.api.FacebookProxy;
import com.selterix.api.GoogleProxy;
import com.selterix.api.handler.AccessAuthorityHandler;
import com.selterix.api.handler.AccessAuthorityRetryHandler;
import com.selterix.storekit.StoreKit;

/**
 * The game's activity: hands itself to ApiClient, keeps the invite code of the invite link it was
 * opened with, and passes permission answers and activity results on.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before any login runs, since FacebookProxy.login and GoogleProxy.login read
        // the activity from ApiClient.
        ApiClient.getInstance().setActivity(this);

        // FirebaseDynamicLinkReceiveHandler reads the code under "pref" / "sInviteCode".
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (pendingDynamicLinkData == null)
                    return;

                String sInviteCode = pendingDynamicLinkData.getLink().getQueryParameter("inviteCode");
                // A link without inviteCode gives null here and leaves any code stored earlier
                // untouched.
                if (sInviteCode != null) {
                    SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
                    editor.putString("sInviteCode", sInviteCode);
                    // commit writes synchronously, so a read of the preference after this callback
                    // sees the new code.
                    editor.commit();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one both access authority handlers ask with.
        if (requestCode != 1)
            return;

        // An empty grantResults, as when the request is interrupted, counts as denied; only the
        // first permission's answer is used.
        boolean bGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        // Each handler is checked on its own, so both are told when both have a current one.
        if (AccessAuthorityHandler.getCurrentHandler() != null)
            AccessAuthorityHandler.getCurrentHandler().remoteFinish(bGranted);
        if (AccessAuthorityRetryHandler.getCurrentHandler() != null)
            AccessAuthorityRetryHandler.getCurrentHandler().remoteFinish(bGranted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each call returns true when it consumed the result; GoogleProxy gets what is left and
        // ignores codes other than its own.
        if (StoreKit.getInstance().handleActivityResult(requestCode, resultCode, data))
            return;
        if (FacebookProxy.getInstance().onActivityResult(requestCode, resultCode, data))
            return;
        GoogleProxy.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
