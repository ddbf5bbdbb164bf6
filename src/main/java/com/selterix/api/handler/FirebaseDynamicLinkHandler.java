/*
 * Creates an invite link and opens a share sheet for it. parse reads the event, server and hero
 * ids, the message text, the iOS store id and the auth base URL. process asks the server for an
 * invite code at the Invite endpoint; on result 0 it stores the code and calls onDynamicLinkClick.
 * That builds a Firebase short dynamic link whose deep link carries the code, then shares content
 * plus the short link as plain text. Network errors, server errors and link-building failures
 * finish with kResult_Error and a message.
 */
package com.selterix.api.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;
import com.selterix.api.util.LogUtil;

public class FirebaseDynamicLinkHandler extends CommandHandler {
    /**
     * When true, the ids, request URL, raw response and invite code are logged.
     */
    public static final boolean kDebug = true;
    private static FirebaseDynamicLinkHandler s_currentHandler = null;
    private int eventId = 0;
    private int gameServerId = 0;
    private int accountHeroId = 0;
    private String content = "";
    private String appStoreId = "";
    private String authUrl = "";
    /**
     * Filled from the server response and read by getDeepLink, so it must be set before
     * onDynamicLinkClick runs.
     */
    public String inviteCode = "";
    private String m_sUrl = "";

    @Override
    protected void process() {
        Log.d("testShortLink","다이나믹링크 시작");
        if (kDebug) {
            LogUtil.d(eventId + " :: " + gameServerId + " :: " + accountHeroId + " :: " + content);
        }
        // A new request helper is created per call. Its listener captures this handler, so finish
        // reaches this instance's finish listener.
        HttpRequestUtil httpRequestUtil = new HttpRequestUtil();

        // 요청 결과를 콜백으로 받음.
        httpRequestUtil.setFinishListener(new HttpRequestUtil.IFinishListener() {
            @Override
            public void onCompleted(int nResult, String sContent) {
                // kResult_Error marks a failed request. sContent is forwarded as the error message.
                if (nResult == HttpRequestUtil.kResult_Error) {
                    LogUtil.i("----------------------Complete-Error:" + sContent);

                    JsonObject jeResponseContent = CommandHandler.createResponse(CommandHandler.kResult_Error, sContent);
                    finish(jeResponseContent);
                } else {
                    if (kDebug) {
                        LogUtil.i("RESPONSE:" + sContent);
                    }
                    JsonParser parser = new JsonParser();
                    JsonElement jelement = parser.parse(sContent);
                    JsonObject jeResponse = GsonUtil.getAsJsonObject(jelement);
                    // Any result other than 0 is a server-side error, and the body's errMsg
                    // becomes the response message.
                    int result = GsonUtil.getAsNumber(jeResponse, "result").intValue();
                    if(result != 0){
                        String sErrMsg = GsonUtil.getAsString(jeResponse, "errMsg");
                        LogUtil.i("----------------------Request-Error:" + sContent);

                        JsonObject jeResponseContent = CommandHandler.createResponse(CommandHandler.kResult_Error, sErrMsg);
                        finish(jeResponseContent);
                    }else{
                        // With result 0, the code is stored before the link is built, because
                        // getDeepLink reads this field.
                        inviteCode = GsonUtil.getAsString(jeResponse, "inviteCode");
                        if(kDebug)LogUtil.d(inviteCode);
                        onDynamicLinkClick();
                    }
                }
            }

        });

        JsonObject jsonParams = new JsonObject();
        // Values are joined into the query as decimal text. For example, authUrl "A", eventId 5,
        // gameServerId 2 and accountHeroId 7 give
        // "A/Event/Invite/Invite.aspx?eventId=5&gameServerId=2&accountHeroId=7".
        m_sUrl = authUrl + "/Event/Invite/Invite.aspx?eventId=" + eventId + "&gameServerId=" + gameServerId + "&accountHeroId=" + accountHeroId;
        if(kDebug)LogUtil.d(m_sUrl);
        // jsonParams is an empty object, so every input travels in the URL query.
        httpRequestUtil.HttpRequestWithHandler(m_sUrl, jsonParams);
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    /**
     * Builds the short link asynchronously. The completion listener is tied to the current
     * activity and either shares the link or finishes with an error.
     */
    private void onDynamicLinkClick (){
        Log.d("testShortLink","다이나믹링크 시작222");
        // The Android parameters use this app's package name, with its Play Store page as
        // fallback. The iOS parameters use the same package name as bundle id, and appStoreId both
        // as the App Store id and in the fallback page address.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(getDeepLink())
                .setDynamicLinkDomain("invite.example") // 이부분은 파이어베이스 콘솔에서 받은 링크 주소를 넣어주세요
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(ApiClient.getInstance().getActivity().getPackageName())
                                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + ApiClient.getInstance().getActivity().getPackageName()))
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(ApiClient.getInstance().getActivity().getPackageName())
                                .setAppStoreId(appStoreId)
                                .setFallbackUrl(Uri.parse("https://itunes.apple.com/app/id" + appStoreId)) // 아이폰의 각 서비스상 앱스토어 주소입니다
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(ApiClient.getInstance().getActivity(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            // getResult is read only after isSuccessful is true, when the task
                            // holds a result.
                            Uri invitationUrl = task.getResult().getShortLink(); // 생성된 단축 링크
                            try {
                                Log.d("testShortLink",invitationUrl.toString());
                                Intent shareIntent = new Intent();
                                // The shared text is content, a newline, then the short link. For
                                // example, content "Join" gives two lines: "Join" and the link.
                                String message = content + "\n" +invitationUrl.toString();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message );
                                shareIntent.setType("text/plain");
                                // createChooser lets the user pick which app shares the text, with
                                // "Share" as the chooser title.
                                ApiClient.getInstance().getActivity().startActivity(Intent.createChooser(shareIntent, "Share"));
                            } catch (ActivityNotFoundException e) {

                            }
                        } else {
                            // 실패시 로그
                            if(kDebug)LogUtil.d(task.toString());
                            // The task's exception message becomes errMsg in the error response.
                            finish(CommandHandler.createResponse(CommandHandler.kResult_Error, task.getException().getMessage()));
                        }
                    }
                });
    }

    private Uri getDeepLink() {
        // Puts inviteCode into the inviteCode query value of the Play Store details address, so
        // the deep link inside the short link carries the code.
        return Uri.parse("https://play.google.com/store/apps/details?inviteCode=" + inviteCode);
    }

    @Override
    protected void parse() {
        // Each value comes from the request JSON that run stored just before calling parse.
        eventId = GsonUtil.getAsNumber(m_jeContent, "eventId").intValue();
        gameServerId = GsonUtil.getAsNumber(m_jeContent, "gameServerId").intValue();
        accountHeroId = GsonUtil.getAsNumber(m_jeContent, "accountHeroId").intValue();
        content = GsonUtil.getAsString(m_jeContent, "content");
        appStoreId = GsonUtil.getAsString(m_jeContent, "appStoreId");
        authUrl = GsonUtil.getAsString(m_jeContent, "authUrl");
    }

    public static FirebaseDynamicLinkHandler getCurrentHandler() {
        return s_currentHandler;
    }
}
