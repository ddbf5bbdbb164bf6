/*
 * Runs a Google login through the shared GoogleProxy and maps its callback to the command's
 * result: googleUserId on success, kResult_Canceled with a message on cancel, and the inherited
 * kResult_Error with the proxy's text on error. The listener is set before login so the callback
 * has a target.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.selterix.api.GoogleProxy;
import com.selterix.api.util.LogUtil;

public class LoginWithGoogleHandler extends CommandHandler
{
    /**
     * Cancel code, separate from the inherited kResult_Error; the Facebook handler uses the same
     * value 2.
     */
    public static final int kResult_Canceled = 2;

    // region Override Members
    @Override
    protected void process()
    {
        LogUtil.i("Google Login");

        GoogleProxy.getInstance().setLoginListener(new GoogleProxy.LoginListener() {
            @Override
            public void onSuccess(String googleUserId)
            {
                // getClass() here names the anonymous listener class, not the handler.
                LogUtil.i(getClass().getName() + ".onSuccess");
                JsonObject joResponse = createResponse();
                joResponse.addProperty("googleUserId", googleUserId);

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

        GoogleProxy.getInstance().login();
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }
    // endregion

    // region Current Handler
    private static LoginWithGoogleHandler s_currentHandler = null;
    public static LoginWithGoogleHandler getCurrentHandler() { return s_currentHandler; }
    // endregion
}
