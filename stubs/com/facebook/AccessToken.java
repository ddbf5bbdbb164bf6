// Stand-in for the Facebook Android SDK's AccessToken: the app and user a login was made for.
package com.facebook;

public class AccessToken {

    private final String m_applicationId;
    private final String m_userId;

    public AccessToken(String applicationId, String userId) {
        m_applicationId = applicationId;
        m_userId = userId;
    }

    public String getApplicationId() {
        return m_applicationId;
    }

    public String getUserId() {
        return m_userId;
    }
}
