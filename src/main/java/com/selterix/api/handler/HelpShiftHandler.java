/*
 * Opens Helpshift help screens chosen by processType from the request. parse reads accountHeroId,
 * serverId and processType. process shows one FAQ section for types 1 and 2, or the full FAQ list
 * for type 3 with the hero and server ids attached as config. Any other type shows nothing.
 */
package com.selterix.api.handler;

import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.helpshift.Helpshift;
import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class HelpShiftHandler extends CommandHandler {
    private String m_accountHeroId = "";
    private String m_serverId = "";
    private int m_processType = 0;

    private static Intent offerwallIntent;

    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onAdAvailable(Intent intent) {
            offerwallIntent = intent;
            ApiClient.getInstance().getActivity().startActivity(offerwallIntent);
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            offerwallIntent = null;
        }

        @Override
        public void onRequestError(RequestError requestError) {
            offerwallIntent = null;
        }
    };

    @Override
    protected void process() {
            // Types 1 and 2 take the same action and differ only in their log line.
            if(m_processType == 1)
            {
                LogUtil.i("m_processType :" + ":");
                Map<String, Object> config = new HashMap<String, Object>();
                // The section opens with an empty config map, so no account data is attached.
                Helpshift.showFAQSection(ApiClient.getInstance().getActivity(), "12", config);
            }else if(m_processType == 2)
            {
                LogUtil.i("m_processType222:" + ":");
                Map<String, Object> config = new HashMap<String, Object>();
                Helpshift.showFAQSection(ApiClient.getInstance().getActivity(), "12", config);
            }else if(m_processType == 3)
            {
                LogUtil.i("m_processType3333 ::" + m_accountHeroId + " :: serverId : "+m_serverId);
                Map<String, Object> config = new HashMap<String, Object>();
                // For type 3, both ids go into the config as strings under the keys accountHeroId
                // and serverId.
                config.put("accountHeroId", m_accountHeroId);
                config.put("serverId", m_serverId);
                Helpshift.showFAQs(ApiClient.getInstance().getActivity(), config);
            }
    }

    @Override
    protected void parse() {
        m_accountHeroId = GsonUtil.getAsString(m_jeContent, "accountHeroId");
        m_serverId = GsonUtil.getAsString(m_jeContent, "serverId");
        // The ids are read as strings and processType as a number, matching how process uses them.
        m_processType = GsonUtil.getAsNumber(m_jeContent, "processType").intValue();
    }
}
