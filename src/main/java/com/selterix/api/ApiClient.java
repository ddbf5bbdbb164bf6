package com.selterix.api;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.handler.CommandHandler;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;

/**
 * Runs the game's commands: "AuthServerInfo" runs com.selterix.api.handler.AuthServerInfoHandler on
 * the parsed content. Every response reaches the listener as a JSON string.
 */
public class ApiClient {

    public interface IApiClientFinishListener {
        void onFinished(final String sResult);
    }

    private Activity m_activity = null;

    private ApiClient() {
    }

    public Activity getActivity() { return m_activity; }

    public void setActivity(Activity activity) {
        m_activity = activity;
    }

    /**
     * A throw from parsing or processing, content that is not a JSON object, or an unknown command
     * answers {"result":1,"errMsg":...}.
     */
    public void run(String sCommand, String sContent, final IApiClientFinishListener apiClientFinishListener) {
        try {
            CommandHandler handler = (CommandHandler) Class.forName("com.selterix.api.handler." + sCommand + "Handler").getDeclaredConstructor().newInstance();
            handler.setFinishListener(new CommandHandler.IFinishListener() {
                @Override
                public void onFinished(JsonObject jeContent) {
                    apiClientFinishListener.onFinished(jeContent.toString());
                }
            });
            handler.run(GsonUtil.getAsJsonObject(JsonParser.parseString(sContent)));
        } catch (Exception e) {
            LogUtil.e("ApiClient.run(" + sCommand + ")", e);
            apiClientFinishListener.onFinished(CommandHandler.createResponse(CommandHandler.kResult_Error, e.getMessage()).toString());
        }
    }

    /* Singleton ======================================================================== */
    private static ApiClient s_instance = null;

    public static ApiClient getInstance() {
        if (s_instance == null) {
            s_instance = new ApiClient();
        }

        return s_instance;
    }
}
