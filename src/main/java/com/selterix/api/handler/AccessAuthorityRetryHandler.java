/*
 * Runs the same write-storage permission check and request as AccessAuthorityHandler but keeps its
 * own static slot, so a pending retry and a pending first request are tracked apart. process
 * answers "checkpermission" with "true" when permission is already granted. Otherwise the system
 * prompt is shown, and whoever obtains the handler through getCurrentHandler passes the result to
 * remoteFinish.
 */
package com.selterix.api.handler;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;

//APP's Handling method for additional confirmation before access authority
public class AccessAuthorityRetryHandler extends CommandHandler {
    /**
     * Set when an instance is constructed and cleared by remoteFinish, which is what limits
     * remoteFinish to acting once per registration.
     */
    private static AccessAuthorityRetryHandler s_currentHandler = null;

    @Override
    protected void process() {
        // Denied asks again and leaves the response to remoteFinish. Granted answers "true" at
        // once.
        if(ContextCompat.checkSelfPermission(ApiClient.getInstance().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            String[] str = new String[1];
            str[0]= Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(ApiClient.getInstance().getActivity(),str, 1);
        }else {
            JsonObject jeResponseContent = CommandHandler.createResponse();
            jeResponseContent.addProperty("checkpermission", "true");
            this.finish(jeResponseContent);
        }
    }

    public void remoteFinish(boolean isgranted){
        // The static slot, not this instance, gates the answer: if any handler is still
        // registered, remoteFinish finishes the instance it was called on.
        if( s_currentHandler != null){
            s_currentHandler = null;

            JsonObject jeResponseContent = CommandHandler.createResponse();
            // String.valueOf turns the flag into "true" or "false".
            jeResponseContent.addProperty("checkpermission", String.valueOf(isgranted));
            this.finish(jeResponseContent);
        }
    }

    public AccessAuthorityRetryHandler() {
        s_currentHandler = this;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    public static AccessAuthorityRetryHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
