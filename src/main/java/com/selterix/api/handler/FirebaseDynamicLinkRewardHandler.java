/*
 * Asks the server to grant the invite reward for one hero. parse reads the event id, game server
 * id, hero id and auth base URL, and process calls the Reward endpoint with them in the query. A
 * request failure, or a server result other than 0, finishes with kResult_Error. With result 0 the
 * callback does nothing further.
 */
package com.selterix.api.handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;

public class FirebaseDynamicLinkRewardHandler extends CommandHandler{
    public static final boolean kDebug = false;
    private static FirebaseDynamicLinkRewardHandler s_currentHandler = null;
    private int eventId = 0;
    private int gameServerId = 0;
    private int accountHeroId = 0;
    private String authUrl = "";
    private String m_sUrl = "";

    @Override
    protected void process() {
        HttpRequestUtil httpRequestUtil = new HttpRequestUtil();

        // 요청 결과를 콜백으로 받음.
        httpRequestUtil.setFinishListener(new HttpRequestUtil.IFinishListener() {
            @Override
            public void onCompleted(int nResult, String sContent) {
                // kResult_Error marks a failed request. sContent becomes the error message.
                if (nResult == HttpRequestUtil.kResult_Error) {

                    JsonObject jeResponseContent = CommandHandler.createResponse(CommandHandler.kResult_Error, sContent);
                    finish(jeResponseContent);
                } else {
                    JsonParser parser = new JsonParser();
                    JsonElement jelement = parser.parse(sContent);
                    JsonObject jeResponse = GsonUtil.getAsJsonObject(jelement);
                    // The server's result field, where 0 means success.
                    int result = GsonUtil.getAsNumber(jeResponse, "result").intValue();
                    if(result != 0){
                        // The server's errMsg becomes the message of the error response.
                        String sErrMsg = GsonUtil.getAsString(jeResponse, "errMsg");
                        JsonObject jeResponseContent = CommandHandler.createResponse(CommandHandler.kResult_Error, sErrMsg);
                        finish(jeResponseContent);
                    }
                }
            }

        });

        JsonObject jsonParams = new JsonObject();
        // For example, authUrl "A", eventId 5, gameServerId 2 and accountHeroId 7 give
        // "A/Event/Invite/Reward.aspx?eventId=5&gameServerId=2&accountHeroId=7".
        m_sUrl = authUrl + "/Event/Invite/Reward.aspx?eventId=" + eventId + "&gameServerId=" + gameServerId + "&accountHeroId=" + accountHeroId;
        // The body is an empty JSON object, and the answer arrives later in the listener set
        // above.
        httpRequestUtil.HttpRequestWithHandler(m_sUrl, jsonParams);
    }

    @Override
    protected void parse() {
        // Values come from the request JSON that run stored before calling parse.
        eventId = GsonUtil.getAsNumber(m_jeContent, "eventId").intValue();
        gameServerId = GsonUtil.getAsNumber(m_jeContent, "gameServerId").intValue();
        accountHeroId = GsonUtil.getAsNumber(m_jeContent, "accountHeroId").intValue();
        authUrl = GsonUtil.getAsString(m_jeContent, "authUrl");
    }

    public static FirebaseDynamicLinkRewardHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
