/*
 * Redeems a stored invite code with the server. parse reads the event, server and hero ids and the
 * auth base URL. process reads sInviteCode from the "pref" shared preferences and, if a code is
 * there, calls the InviteReceive endpoint with it and deletes it. Request failures finish with
 * kResult_Error, while a server result other than 0 is only logged.
 */
package com.selterix.api.handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;
import com.selterix.api.util.LogUtil;

public class FirebaseDynamicLinkReceiveHandler extends CommandHandler{
    /**
     * When true, the start of process, the parse of the response and the request URL are logged.
     */
    public static final boolean kDebug = true;
    private static FirebaseDynamicLinkReceiveHandler s_currentHandler = null;
    private int eventId = 0;
    private int gameServerId = 0;
    private int accountHeroId = 0;
    public String inviteCode = "";
    public String authUrl = "";
    private String m_sUrl = "";

    @Override
    protected void process() {
        if (kDebug) {
            LogUtil.d("-------------------FirebaseDynamicLinkReceiveHandler start");
        }
        HttpRequestUtil httpRequestUtil = new HttpRequestUtil();

        // 요청 결과를 콜백으로 받음.
        httpRequestUtil.setFinishListener(new HttpRequestUtil.IFinishListener() {
            @Override
            public void onCompleted(int nResult, String sContent) {
                // On a transport failure, sContent becomes the errMsg of the error response.
                if (nResult == HttpRequestUtil.kResult_Error) {
                    LogUtil.i("----------------------Complete-Error:" + sContent);

                    JsonObject jeResponseContent = CommandHandler.createResponse(CommandHandler.kResult_Error, sContent);
                    finish(jeResponseContent);
                } else {
                    JsonParser parser = new JsonParser();
                    JsonElement jelement = parser.parse(sContent);
                    JsonObject jeResponse = GsonUtil.getAsJsonObject(jelement);
                    // The server's own result code. A value of 0 leads to no further use of the
                    // body.
                    int result = GsonUtil.getAsNumber(jeResponse, "result").intValue();
                    if (kDebug) {
                        LogUtil.d("-------------------FirebaseDynamicLinkReceiveHandler start2222");
                    }
                    if(result != 0){
                        LogUtil.i("----------------------Request-Error:" + sContent);
                    }
                }
            }

        });
        Activity activity = ApiClient.getInstance().getActivity();
        // The code lives under key "sInviteCode" in file "pref".
        SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The default "NoData" is used only for this log line. The real read below defaults to "",
        // so a missing key and an empty value both take the no-request branch.
        LogUtil.i("---------------- inviteCode ::" + pref.getString("sInviteCode", "NoData"));
        inviteCode = pref.getString("sInviteCode", "");
        // With no stored code, no request is sent and the preferences are left unchanged.
        if("".equals(inviteCode)){
            if (kDebug) {
                LogUtil.d("-------------------inviteCode NoData");
            }
        }else{
            JsonObject jsonParams = new JsonObject();
            // The code is appended last. For example, eventId 5, gameServerId 2, accountHeroId 7
            // and code "AB" give a query ending
            // "?eventId=5&gameServerId=2&accountHeroId=7&inviteCode=AB".
            m_sUrl = authUrl + "/Event/Invite/InviteReceive.aspx?eventId=" + eventId + "&gameServerId=" + gameServerId + "&accountHeroId=" + accountHeroId + "&inviteCode=" + inviteCode;
            // jsonParams is an empty object, so everything the server needs travels in the URL.
            httpRequestUtil.HttpRequestWithHandler(m_sUrl, jsonParams);
            if (kDebug) {
                LogUtil.d("-------------------FirebaseDynamicLinkReceiveHandler 444444 : " + m_sUrl);
            }
            // Only sInviteCode is removed from "pref", and commit writes synchronously. The code is
            // gone whatever the server answers.
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("sInviteCode");
            editor.commit();
        }
    }

    @Override
    protected void parse() {
        eventId = GsonUtil.getAsNumber(m_jeContent, "eventId").intValue();
        gameServerId = GsonUtil.getAsNumber(m_jeContent, "gameServerId").intValue();
        accountHeroId = GsonUtil.getAsNumber(m_jeContent, "accountHeroId").intValue();
        authUrl = GsonUtil.getAsString(m_jeContent, "authUrl");
    }

    public static FirebaseDynamicLinkReceiveHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
