/*
 * Requests a Fyber offer wall and opens it when one is available. process starts the request, and
 * requestCallback receives the outcome. The last launch intent is kept in a static field shared by
 * all instances.
 */
package com.selterix.api.handler;

import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.selterix.api.ApiClient;

public class FyberOfferWallHandler extends CommandHandler {
    private static FyberOfferWallHandler s_currentHandler = null;
    private static Intent offerwallIntent;

    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onAdAvailable(Intent intent) {
            // The intent is stored first, then launched on the current activity.
            offerwallIntent = intent;
            ApiClient.getInstance().getActivity().startActivity(offerwallIntent);
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            // When no wall is available, or the request fails, the stored intent is cleared, so it
            // holds a value only after a wall was offered.
            offerwallIntent = null;
        }

        @Override
        public void onRequestError(RequestError requestError) {
            offerwallIntent = null;
        }
    };

    @Override
    protected void process() {
        OfferWallRequester.create(requestCallback)
                .request(ApiClient.getInstance().getActivity());
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    public static FyberOfferWallHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
