/*
 * Accepts a tracking request, checks that it carries a token, and answers with a plain success
 * response without sending anything itself. The instance is exposed through getCurrentHandler, set
 * after finish in process and cleared again in onFinished.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.StringUtil;

public class SendTrackingHandler extends CommandHandler {

    // region Command Members
    private String m_sLocationId = null;
    private String m_sToken = null;
    private String m_sValue =null;
    // endregion

    // region Override Members
    @Override
    protected void process() {

        JsonObject joResponse = createResponse();
        finish(joResponse);

        s_currentHandler = this;
    }

    @Override
    protected void onFinished() {
        super.onFinished();

        s_currentHandler = null;
    }

    @Override
    protected void parse()
    {
        m_sLocationId = GsonUtil.getAsString(m_jeContent, "locationId");
        m_sToken = GsonUtil.getAsString(m_jeContent, "token");
        m_sValue = GsonUtil.getAsString(m_jeContent, "value");
        // A missing token key already fails inside GsonUtil with IllegalStateException; this check
        // catches a JSON null or an empty string.
        if (StringUtil.isNullOrEmpty(m_sToken)) {
            throw new RuntimeException("'token' 프로퍼티가 유효하지 않습니다.");
        }
    }
    // endregion

    // region Current Handler
    private static SendTrackingHandler s_currentHandler = null;
    public static SendTrackingHandler getCurrentHandler() { return s_currentHandler; }
    // endregion
}
