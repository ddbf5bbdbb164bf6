/*
 * Starts the Fyber SDK for the current activity with the user id and security token from the
 * request. parse must fill both before process runs, and run ensures that order.
 */
package com.selterix.api.handler;

import com.fyber.Fyber;
import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;

public class FyberInitHandler extends CommandHandler {
    private static FyberInitHandler s_currentHandler = null;

    private String m_sUid = "";
    private String m_sWithSecurityToken = "";
    @Override
    protected void process() {
        // Both values stay "" until parse sets them from "uid" and "withSecurityToken".
        Fyber.with("YOUR_FYBER_APP_ID", ApiClient.getInstance().getActivity())
                .withUserId(m_sUid)
                .withSecurityToken(m_sWithSecurityToken)
                .start();
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    @Override
    protected void parse() {
        m_sUid = GsonUtil.getAsString(m_jeContent, "uid");
        m_sWithSecurityToken = GsonUtil.getAsString(m_jeContent, "withSecurityToken");
    }

    public static FyberInitHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
