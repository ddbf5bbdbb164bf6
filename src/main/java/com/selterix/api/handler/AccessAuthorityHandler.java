/*
 * Answers a permission check for writing to external storage. Constructing the handler registers
 * it in a static slot. process either answers "true" at once or asks the system and waits.
 * remoteFinish, reached through getCurrentHandler, then sends the user's answer and clears the
 * slot. Each answer uses the key "checkpermission" with a string value.
 */
package com.selterix.api.handler;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;

//APP's OS Android permission handling file
public class AccessAuthorityHandler extends CommandHandler {
    /**
     * Pending handler. The constructor sets it and remoteFinish clears it, so a later construction
     * replaces any earlier registration.
     */
    private static AccessAuthorityHandler s_currentHandler = null;

    @Override
    protected void process() {
        // When denied, the request is shown and this handler stays open until remoteFinish reports
        // the user's choice.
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
        // Clearing the slot before finishing means a repeated call does nothing until another
        // handler is constructed, so one registration yields one answer.
        if( s_currentHandler != null){
            s_currentHandler = null;

            JsonObject jeResponseContent = CommandHandler.createResponse();
            // String.valueOf turns the flag into "true" or "false", the same string form the
            // immediate answer in process uses.
            jeResponseContent.addProperty("checkpermission", String.valueOf(isgranted));
            this.finish(jeResponseContent);
        }
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    public AccessAuthorityHandler() {
        s_currentHandler = this;
    }

    public static AccessAuthorityHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
