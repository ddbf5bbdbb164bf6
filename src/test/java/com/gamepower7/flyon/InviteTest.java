/*
 * Tests the invite-link commands against an InviteServer that is started on a free port before
 * each test and stopped after it. It also tests HttpRequestUtil's JSON posting against a bare JDK
 * HttpServer. share runs the link command and takes the link back out of the share chooser's text,
 * and the other tests then reuse it as the deep link. ids leaves the JSON object open, so callers
 * can append fields and the closing brace.
 */
package com.gamepower7.flyon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.selterix.api.util.HttpRequestUtil;
import com.selterix.stub.InviteServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InviteTest extends AppTest {
    private InviteServer m_server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port, so tests don't clash over a fixed one.
        m_server = InviteServer.start(0);
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void inviteSharesALinkWithTheServersCode() throws Exception {
        String sLink = share(77);
        // The shared link carries the deep link in its link query parameter, and the deep link
        // carries inviteCode.
        Uri deepLink = Uri.parse(Uri.parse(sLink).getQueryParameter("link"));
        assertEquals("INV1", deepLink.getQueryParameter("inviteCode"));
        assertEquals(m_activity.getPackageName(), Uri.parse(sLink).getQueryParameter("apn"));
        // isi repeats the appStoreId that share sent, 123456.
        assertEquals("123456", Uri.parse(sLink).getQueryParameter("isi"));
        // Sharing again for the same hero gives the same link.
        assertEquals(sLink, share(77));

        // A server path that does not exist makes the command report result 1.
        JsonObject failed = run("FirebaseDynamicLink", ids(77) + ",\"content\":\"c\",\"appStoreId\":\"1\",\"authUrl\":\"" + m_server.getUrl() + "/none\"}");
        assertEquals(1, failed.get("result").getAsInt());
    }

    @Test
    public void anInviteeOpeningTheLinkEarnsTheInviterOneReward() throws Exception {
        String sLink = share(77);
        // Before any invitee has arrived, there is no reward to claim.
        assertEquals("no reward to claim", run("FirebaseDynamicLinkReward", request(77)).get("errMsg").getAsString());

        // Without a stored code nothing is sent, so still no reward.
        send("FirebaseDynamicLinkReceive", request(88));
        // No reply is expected at all, not even an error.
        assertNull(next(300));
        assertEquals(1, run("FirebaseDynamicLinkReward", request(77)).get("result").getAsInt());

        // Reopening the app with the link as its data is expected to store the invite code.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(sLink), m_application, MainActivity.class));
        // The reply is ignored; the call only runs the main looper so the stored code is in place.
        next(100);
        assertEquals("INV1", m_activity.getSharedPreferences("pref", 0).getString("sInviteCode", null));
        // With a code stored, the receive command is expected to use it up.
        send("FirebaseDynamicLinkReceive", request(88));
        assertNull(next(300));
        assertFalse(m_activity.getSharedPreferences("pref", 0).contains("sInviteCode"));

        // The claim gives no reply. Only one reward exists, so the next claim reports nothing to
        // claim.
        send("FirebaseDynamicLinkReward", request(77));
        assertNull(next(300));
        assertEquals("no reward to claim", run("FirebaseDynamicLinkReward", request(77)).get("errMsg").getAsString());
    }

    @Test
    public void postedJsonKeepsNonAsciiText() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler puts the request body on m_responses, so next reads the posted JSON
            // back.
            m_responses.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        JsonObject params = new JsonObject();
        // Korean text checks that the body goes over the wire as UTF-8 and comes back unchanged.
        params.addProperty("content", "초대합니다");
        HttpRequestUtil request = new HttpRequestUtil();
        request.setFinishListener((nResult, sContent) -> { });
        request.HttpRequestWithHandler("http://127.0.0.1:" + server.getAddress().getPort() + "/", params);
        // JsonObject equality compares every member, so any lost or altered character fails the
        // test.
        assertEquals(params, next(5000));
        server.stop(0);
    }

    /** Runs FirebaseDynamicLink for the hero and gives the link of the share chooser it opens. */
    private String share(int nHeroId) throws Exception {
        send("FirebaseDynamicLink", ids(nHeroId) + ",\"content\":\"Join me\",\"appStoreId\":\"123456\",\"authUrl\":\"" + m_server.getUrl() + "\"}");
        // The command is expected to reply with a screen, not with a queued response.
        assertNull(next(300));
        Intent chooser = nextScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. Its text is the content, then a
        // newline, then the link.
        String sText = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sText.startsWith("Join me\n"));
        // For example, "Join me\n" followed by a link leaves just the link.
        return sText.substring("Join me\n".length());
    }

    private String request(int nHeroId) {
        return ids(nHeroId) + ",\"authUrl\":\"" + m_server.getUrl() + "\"}";
    }

    private static String ids(int nHeroId) {
        return "{\"eventId\":1,\"gameServerId\":2,\"accountHeroId\":" + nHeroId;
    }
}
