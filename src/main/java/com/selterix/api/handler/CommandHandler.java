/*
 * Base for command handlers. run stores the request JSON, then calls parse and then process.
 * Subclasses call finish with a response, which runs onFinished and then passes the response to
 * the listener set by setFinishListener. createResponse builds the result/errMsg object that every
 * response starts from.
 */
package com.selterix.api.handler;

import com.google.gson.JsonObject;
import com.selterix.api.util.LogUtil;
import com.selterix.api.util.ThrowableMessage;

public abstract class CommandHandler {
    public final static int kResult_OK = 0;
    public final static int kResult_Error = 1;

    protected JsonObject m_jeContent = null;

    protected abstract void process();

    // 넘겨 받은 파라미터 파싱
    protected void parse() { }

    protected IFinishListener m_finishListener = null;
    public void setFinishListener(IFinishListener listener) {
        m_finishListener = listener;
    }

    public void run(JsonObject jeContent) {
        if (jeContent == null) {
            // A null request is rejected before any field is set, so parse and process never see a
            // null m_jeContent.
            throw new IllegalArgumentException(ThrowableMessage.argumentNull("jeContent"));
        }

        m_jeContent = jeContent;
        // parse must run before process because process reads the fields that parse fills.
        this.parse();
        this.process();
    }

    protected void finish(JsonObject jeContent) {
        this.onFinished();

        // Without a listener, the response is dropped after onFinished has run.
        if (m_finishListener != null) {
            m_finishListener.onFinished(jeContent);
        }
    }

    protected void finish(int nResult, String sErrMes) {
        JsonObject jeResponseContent = this.createResponse(nResult, sErrMes);
        this.finish(jeResponseContent);
        // The message is logged only after the listener has already received the response.
        LogUtil.i("------------ ::: " + sErrMes);
    }

    public static JsonObject createResponse(int nResult, String sErrMes) {
        JsonObject je = new JsonObject();
        je.addProperty("result", nResult);
        je.addProperty("errMsg", sErrMes);
        return je;
    }

    public static JsonObject createResponse() {
        // Result 0 with errMsg null. Gson stores the null as JsonNull, so the errMsg key is still
        // present.
        return createResponse(CommandHandler.kResult_OK, null);
    }

    protected void onFinished() { }

    public interface IFinishListener {
        void onFinished(JsonObject jeContent);
    }
}
