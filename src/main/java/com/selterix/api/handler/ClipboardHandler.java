/*
 * Copies coupon text supplied by the caller to the system clipboard and reports whether any text
 * was copied. parse reads couponText before process runs, in the order run enforces.
 */
package com.selterix.api.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.LogUtil;

public class ClipboardHandler extends CommandHandler {
    private static AccessAuthorityHandler s_currentHandler = null;

    private String m_sCouponText = "";
    private boolean m_bIsTextCopied = false;

    @Override
    protected void process() {
        ClipboardManager clipboard = (ClipboardManager) ApiClient.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty. An empty couponText still replaces whatever the clipboard held.
        ClipData clip = ClipData.newPlainText("", m_sCouponText);
        clipboard.setPrimaryClip(clip);

        // Only non-empty text sets the flag, so a couponText of "" is reported as false.
        if(!m_sCouponText.equals("")){
            m_bIsTextCopied = true;
        }

        JsonObject jeResponseContent = this.createResponse();
        // The response key is spelled "isTextCapy". Renaming it changes the response format the
        // caller receives.
        jeResponseContent.addProperty("isTextCapy", m_bIsTextCopied);

        LogUtil.i(jeResponseContent.toString());
        this.finish(jeResponseContent);
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    @Override
    protected void parse() {
        m_sCouponText = GsonUtil.getAsString(m_jeContent, "couponText");
    }

    public static AccessAuthorityHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
