// Stand-in for the Fyber SDK entry point (com.fyber.Fyber).
package com.fyber;

import android.app.Activity;

public class Fyber {
    // What the last start() recorded, shared by the whole process.
    private static String s_sAppId = null;
    private static String s_sUserId = null;

    private final String m_sAppId;
    private String m_sUserId = null;

    private Fyber(String sAppId) {
        m_sAppId = sAppId;
    }

    public static Fyber with(String sAppId, Activity activity) {
        return new Fyber(sAppId);
    }

    public Fyber withUserId(String sUserId) {
        m_sUserId = sUserId;
        return this;
    }

    // The stand-in has no server to show the token to.
    public Fyber withSecurityToken(String sSecurityToken) {
        return this;
    }

    public void start() {
        synchronized (Fyber.class) {
            s_sAppId = m_sAppId;
            s_sUserId = m_sUserId;
        }
    }

    public static synchronized String getStartedAppId() {
        return s_sAppId;
    }

    public static synchronized String getStartedUserId() {
        return s_sUserId;
    }
}
