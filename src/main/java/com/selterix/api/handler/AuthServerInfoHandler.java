/*
 * Answers synchronously with the client's server settings. It sends a fixed platform id, money
 * type and exchange flag, plus the gate server URL, asset bundle path, service code and service
 * mode read from app resources. The response also carries result 0 and a null errMsg from
 * createResponse.
 */
package com.selterix.api.handler;

import com.gamepower7.flyon.R;
import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.LogUtil;

public class AuthServerInfoHandler extends CommandHandler {
    /**
     * These three constants go unchanged into every response, as platformId, moneyType and
     * exChange.
     */
    public static final int kPlatformId = 1;
    public static final int kMoneyType = 3;
    public static final boolean bExChange = false;
    private static AuthServerInfoHandler s_currentHandler = null;

    @Override
    protected void process() {
        LogUtil.i("AuthServerInfo");
        JsonObject jeResponseContent = this.createResponse();
        jeResponseContent.addProperty("platformId", kPlatformId);
        // Resources are read through the application context of the current activity, so the
        // values come from the build's string and integer resources rather than from the request.
        jeResponseContent.addProperty("gateServerApiUrl", ApiClient.getInstance().getActivity().getApplicationContext().getResources().getString(R.string.gateServerApiUrl));
        jeResponseContent.addProperty("assetBundlePath", ApiClient.getInstance().getActivity().getApplicationContext().getResources().getString(R.string.assetBundlePath));
        jeResponseContent.addProperty("serviceCode", ApiClient.getInstance().getActivity().getApplicationContext().getResources().getInteger(R.integer.serviceCode));
        jeResponseContent.addProperty("serviceMode", ApiClient.getInstance().getActivity().getApplicationContext().getResources().getInteger(R.integer.serviceMode));
        jeResponseContent.addProperty("exChange", bExChange);
        jeResponseContent.addProperty("moneyType", kMoneyType);
        // Logs the full response, server URL included, before handing it to finish.
        LogUtil.i(jeResponseContent.toString());
        this.finish(jeResponseContent);
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    public static AuthServerInfoHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
