// Stand-in for the game's invite event server (the /Event/Invite/*.aspx pages the invite handlers post to).
package com.selterix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Players are keyed by "eventId/gameServerId/accountHeroId". Codes are "INV1", "INV2", ... in order
 * of each inviter's first Invite.aspx request. The request body is ignored.
 */
public class InviteServer {
    private static class Inviter {
        String m_sCode;
        Set<String> m_invitees = new HashSet<String>();
        int m_nRewards = 0;
    }

    private final HttpServer m_server;
    private final Map<String, Inviter> m_inviterByPlayer = new HashMap<String, Inviter>();
    private final Map<String, Inviter> m_inviterByCode = new HashMap<String, Inviter>();

    private InviteServer(HttpServer server) {
        m_server = server;
    }

    public static InviteServer start(int nPort) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final InviteServer inviteServer = new InviteServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                inviteServer.reply(exchange);
            }
        });
        server.start();
        return inviteServer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void reply(HttpExchange exchange) throws IOException {
        String sPath = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String sPlayer = null;
        if (query.containsKey("eventId") && query.containsKey("gameServerId") && query.containsKey("accountHeroId")) {
            sPlayer = query.get("eventId") + "/" + query.get("gameServerId") + "/" + query.get("accountHeroId");
        }
        String sBody;
        if (sPath.equals("/Event/Invite/Invite.aspx")) {
            sBody = sPlayer == null ? error("missing eventId, gameServerId or accountHeroId") : invite(sPlayer);
        } else if (sPath.equals("/Event/Invite/InviteReceive.aspx")) {
            sBody = sPlayer == null || !query.containsKey("inviteCode")
                    ? error("missing eventId, gameServerId, accountHeroId or inviteCode")
                    : receive(sPlayer, query.get("inviteCode"));
        } else if (sPath.equals("/Event/Invite/Reward.aspx")) {
            sBody = sPlayer == null ? error("missing eventId, gameServerId or accountHeroId") : reward(sPlayer);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = sBody.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private synchronized String invite(String sPlayer) {
        Inviter inviter = m_inviterByPlayer.get(sPlayer);
        if (inviter == null) {
            inviter = new Inviter();
            inviter.m_sCode = "INV" + (m_inviterByPlayer.size() + 1);
            m_inviterByPlayer.put(sPlayer, inviter);
            m_inviterByCode.put(inviter.m_sCode, inviter);
        }
        return "{\"result\":0,\"inviteCode\":\"" + inviter.m_sCode + "\"}";
    }

    private synchronized String receive(String sPlayer, String sCode) {
        Inviter inviter = m_inviterByCode.get(sCode);
        if (inviter == null) {
            return error("unknown invite code");
        }
        inviter.m_invitees.add(sPlayer);
        return "{\"result\":0}";
    }

    private synchronized String reward(String sPlayer) {
        Inviter inviter = m_inviterByPlayer.get(sPlayer);
        if (inviter == null || inviter.m_invitees.size() <= inviter.m_nRewards) {
            return error("no reward to claim");
        }
        inviter.m_nRewards++;
        return "{\"result\":0}";
    }

    private static String error(String sErrMsg) {
        return "{\"result\":1,\"errMsg\":\"" + sErrMsg + "\"}";
    }

    private static Map<String, String> parseQuery(String sRawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (sRawQuery == null) {
            return query;
        }
        for (String sPair : sRawQuery.split("&")) {
            int nEq = sPair.indexOf('=');
            if (nEq > 0) {
                query.put(URLDecoder.decode(sPair.substring(0, nEq), "UTF-8"), URLDecoder.decode(sPair.substring(nEq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
