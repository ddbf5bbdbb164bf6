// Stand-in for Fyber's offer wall requester (com.fyber.requesters.OfferWallRequester).
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;

public class OfferWallRequester {
    private final RequestCallback m_callback;

    private OfferWallRequester(RequestCallback callback) {
        m_callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    /**
     * Answers at once, on the calling thread: the offer wall intent once Fyber was started with a
     * user id, otherwise SDK_NOT_STARTED.
     */
    public void request(Context context) {
        String sUserId = Fyber.getStartedUserId();
        if (sUserId == null || sUserId.isEmpty()) {
            m_callback.onRequestError(RequestError.SDK_NOT_STARTED);
            return;
        }
        Intent intent = new Intent("com.fyber.OFFER_WALL");
        intent.putExtra("appId", Fyber.getStartedAppId());
        intent.putExtra("userId", sUserId);
        m_callback.onAdAvailable(intent);
    }
}
