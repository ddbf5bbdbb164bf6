/*
 * Wraps Facebook SDK login in one shared instance. The constructor creates a CallbackManager and
 * registers a single callback with LoginManager; login() starts a read-permission login from
 * ApiClient's activity. The activity must forward its results to onActivityResult so the
 * CallbackManager can fire that callback, which relays success, cancel or error to the listener
 * set at that moment, or only logs when none is set.
 */
package com.selterix.api;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selterix.api.util.LogUtil;

import java.util.Arrays;

/**
 * Facebook login over the Facebook SDK. login() opens the SDK's sign-in screen; its result must be
 * handed back through onActivityResult, which reports to the listener.
 */
public class FacebookProxy {

    public interface LoginListener {
        void onSuccess(String facebookAppId, String facebookUserId);
        void onCancel();
        void onError(String error);
    }

    /**
     * The same manager that was registered must receive the activity results, or the callback
     * never fires.
     */
    private CallbackManager m_callbackManager = null;
    private LoginListener m_loginListener = null;

    private FacebookProxy() {
        m_callbackManager = CallbackManager.Factory.create();

        // Registered once, since the singleton constructor runs once; the callback reads
        // m_loginListener when it fires, so a listener set later still hears the result.
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                LogUtil.i("FacebookProxy.onSuccess(" + accessToken.getUserId() + ")");
                if (m_loginListener != null) {
                    m_loginListener.onSuccess(accessToken.getApplicationId(), accessToken.getUserId());
                }
            }

            @Override
            public void onCancel() {
                LogUtil.i("FacebookProxy.onCancel");
                if (m_loginListener != null) {
                    m_loginListener.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.e("FacebookProxy.onError", error);
                if (m_loginListener != null) {
                    m_loginListener.onError(error.getMessage());
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null silences reports but keeps the logging.
     */
    public void setLoginListener(LoginListener listener) {
        m_loginListener = listener;
    }

    public void login() {
        // Asks only for public_profile; ApiClient's activity must already be set.
        LoginManager.getInstance().logInWithReadPermissions(ApiClient.getInstance().getActivity(), Arrays.asList("public_profile"));
    }

    /**
     * Returns true when the result was the login's; other results are left to the caller.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /* Singleton ======================================================================== */
    private static FacebookProxy s_instance = null;

    public static FacebookProxy getInstance() {
        if (s_instance == null) {
            s_instance = new FacebookProxy();
        }

        return s_instance;
    }
}
