// Stand-in for Google Sign-In's GoogleSignIn: hands out the client whose intent opens the sign-in
// screen, and reads that screen's result. The screen answers with extra "id" (the account) or
// "error" (a message); no data or neither extra is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_ERROR = "error";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, data.getStringExtra(EXTRA_ERROR))));
        }
        if (data != null && data.hasExtra(EXTRA_ID)) {
            return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID)));
        }
        return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
    }
}
