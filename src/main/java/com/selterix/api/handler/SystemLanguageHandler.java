/*
 * Answers with the app's serviceCode integer resource and the device's default locale, once as a
 * bare language code and once as the full locale string.
 */
package com.selterix.api.handler;

import com.gamepower7.flyon.R;
import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.StringUtil;

import java.util.Locale;

public class SystemLanguageHandler extends CommandHandler
{
    // region Override Members
    @Override
    protected void process()
    {
        LogUtil.i("SystemLanguageHandler");
        JsonObject joResponse = createResponse();

        int nServiceCode = ApiClient.getInstance().getActivity().getApplicationContext().getResources().getInteger(R.integer.serviceCode);
        joResponse.addProperty("serviceCode",nServiceCode);

        // Locale.toString() is empty only when both language and country are empty; then both
        // fields fall back to "en_US". Otherwise SystemLanguage gets only the language, e.g. "ko",
        // while values gets the full form, e.g. "ko_KR".
        if (StringUtil.isNullOrEmpty(Locale.getDefault().toString()))
            joResponse.addProperty("SystemLanguage", "en_US");
        else
            joResponse.addProperty("SystemLanguage", Locale.getDefault().getLanguage());

        if (StringUtil.isNullOrEmpty(Locale.getDefault().toString()))
            joResponse.addProperty("values", "en_US");
        else
            joResponse.addProperty("values", Locale.getDefault().toString());

        finish(joResponse);
    }

    @Override
    protected void onFinished()
    {
        super.onFinished();
    }
    // endregion

    // region Current Handler
    private static SystemLanguageHandler s_currentHandler = null;
    public static SystemLanguageHandler getCurrentHandler() { return s_currentHandler; }
    // endregion
}
