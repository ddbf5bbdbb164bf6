/*
 * Runs a Facebook login through the shared FacebookProxy and turns its callback into the command's
 * result. The listener is registered before login is called so any callback finds it; success
 * finishes with facebookAppId and facebookUserId, cancellation with kResult_Canceled and a
 * message, and an error with the inherited kResult_Error and the proxy's text.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.selterix.api.FacebookProxy;
import com.selterix.api.util.LogUtil;

public class LoginWithFacebookHandler extends CommandHandler
{
    /**
     * Result code for a user-cancelled login, kept apart from the inherited kResult_Error.
     */
    public static final int kResult_Canceled = 2;

    // region Override Members
    @Override
    protected void process()
    {
        LogUtil.i("Facebook Login");

        FacebookProxy.getInstance().setLoginListener(new FacebookProxy.LoginListener() {
            @Override
            public void onSuccess(String facebookAppId, String facebookUserId)
            {
                // Inside the anonymous listener, getClass() is the listener's own class, so the
                // log reads like LoginWithFacebookHandler$1.onSuccess rather than the handler's
                // name.
                LogUtil.i(getClass().getName() + ".onSuccess");
                JsonObject joResponse = createResponse();
                joResponse.addProperty("facebookAppId", facebookAppId);
                joResponse.addProperty("facebookUserId", facebookUserId);

                finish(joResponse);
            }

            @Override
            public void onCancel()
            {
                LogUtil.i(getClass().getName() + ".onCancel");
                finish(kResult_Canceled, "user canceled.");
            }

            @Override
            public void onError(String error)
            {
                LogUtil.i(getClass().getName() + ".onError(" + error + ")");
                finish(kResult_Error, error);
            }
        });

        FacebookProxy.getInstance().login();
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }
    // endregion

    // region Current Handler
    private static LoginWithFacebookHandler s_currentHandler = null;
    public static LoginWithFacebookHandler getCurrentHandler() { return s_currentHandler; }
    // endregion
}
