/*
 * Wraps Google Sign-In with the default options in one shared instance. login() launches the
 * sign-in screen from ApiClient's activity under kRequestCode_SignIn, and the activity must hand
 * its results to onActivityResult. That method turns the returned intent into an account and tells
 * the listener of success with the account id, of a cancel, or of an error with the exception
 * message.
 */
package com.selterix.api;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.selterix.api.util.LogUtil;

/**
 * Google login over Google Sign-In. login() starts the sign-in intent for kRequestCode_SignIn; its
 * result must be handed back through onActivityResult, which reports to the listener.
 */
public class GoogleProxy {

    /**
     * Results are matched by this code alone, so it must differ from codes that handlers asked
     * earlier claim, since MainActivity offers results to StoreKit and FacebookProxy first.
     */
    public static final int kRequestCode_SignIn = 9001;

    public interface LoginListener {
        void onSuccess(String googleUserId);
        void onCancel();
        void onError(String error);
    }

    private LoginListener m_loginListener = null;

    private GoogleProxy() {
    }

    public void setLoginListener(LoginListener listener) {
        m_loginListener = listener;
    }

    public void login() {
        Activity activity = ApiClient.getInstance().getActivity();
        Intent signInIntent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        activity.startActivityForResult(signInIntent, kRequestCode_SignIn);
    }

    /**
     * Returns true when the result was the login's; other results are left to the caller.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests return false untouched, so the caller can pass them on.
        if (requestCode != kRequestCode_SignIn) {
            return false;
        }

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        GoogleSignInAccount account;
        try {
            // getResult rethrows a failed sign-in as ApiException; a SIGN_IN_CANCELLED status
            // becomes onCancel, any other status onError.
            account = task.getResult(ApiException.class);
        } catch (ApiException e) {
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                LogUtil.i("GoogleProxy.onCancel");
                if (m_loginListener != null) {
                    m_loginListener.onCancel();
                }
            } else {
                LogUtil.e("GoogleProxy.onError", e);
                if (m_loginListener != null) {
                    m_loginListener.onError(e.getMessage());
                }
            }
            // True even on failure: the result belonged to this request, it just did not succeed.
            return true;
        }

        LogUtil.i("GoogleProxy.onSuccess(" + account.getId() + ")");
        if (m_loginListener != null) {
            m_loginListener.onSuccess(account.getId());
        }
        return true;
    }

    /* Singleton ======================================================================== */
    private static GoogleProxy s_instance = null;

    public static GoogleProxy getInstance() {
        if (s_instance == null) {
            s_instance = new GoogleProxy();
        }

        return s_instance;
    }
}
