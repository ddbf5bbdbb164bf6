// Stand-in for the Facebook Android SDK's LoginManager: logInWithReadPermissions starts the
// sign-in screen (intent action "com.facebook.LOGIN", extra "permissions") for a result with
// LOGIN_REQUEST_CODE. The screen answers RESULT_OK with extras "application_id" and "user_id", or
// "error" with a message; anything else is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_APPLICATION_ID = "application_id";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_ERROR = "error";

    private static LoginManager s_instance = null;

    public static LoginManager getInstance() {
        if (s_instance == null) {
            s_instance = new LoginManager();
        }
        return s_instance;
    }

    private LoginManager() {
    }

    /**
     * The SDK rejects a CallbackManager not made by CallbackManager.Factory with a
     * FacebookException; here the cast throws ClassCastException instead.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String error = data.getStringExtra(EXTRA_ERROR);
                    if (error != null) {
                        callback.onError(new FacebookException(error));
                    } else {
                        callback.onSuccess(new LoginResult(new AccessToken(
                                data.getStringExtra(EXTRA_APPLICATION_ID),
                                data.getStringExtra(EXTRA_USER_ID))));
                    }
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * The SDK throws a FacebookException when a publish permission is passed here; this one
     * forwards any names unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
