/*
 * Serves a small HTTP API on the loopback address, and each request is handled under the object's
 * lock, so the files and sessions maps are not touched by two requests at once. A path under
 * /files/ returns the stored bytes, or 404. Any other path gets a JSON object with ret_code and
 * ret_msg, after the access pair, any token, any order id and any named image are checked in that
 * order. An /upload must come first, since recognition calls name its returned filename. A front
 * read then opens the session whose token or order id a back read must carry, and /auth needs that
 * token.
 */
package com.lorritor.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the identity-check auth server at AuthBuilder's domain, which can't be had here (see
 * README). It listens on 127.0.0.1. Reading a card (OCR) is not rebuilt: every card reads as the one
 * holder it was started with. The rest is done for real: it stores uploads, checks the credentials,
 * files, tokens and order ids it is sent, and keys each session by the token and order id that it
 * issues at front recognition.
 * Port 0 takes any free port; getDomain() tells where it listens.
 */
public class AuthServer implements HttpHandler {
    private final HttpServer server;
    private final String accessId;
    private final String accessKey;
    private final String[] holder;
    private final Map<String, byte[]> files = new HashMap<>();
    // token -> oid_authorder of each session
    private final Map<String, String> sessions = new HashMap<>();

    public AuthServer(int port, String accessId, String accessKey, String name, String idNo,
                      String office, String validity) throws IOException {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.holder = new String[]{name, idNo, office, validity};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getDomain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        synchronized (this) {
            reply = path.startsWith("/files/") ? files.get(path.substring(7))
                    : answer(path, params(exchange, body), body).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null) out.write(reply);
        }
    }

    /** The query's parameters, and the JSON body's fields for every request but an upload. */
    private static Map<String, String> params(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!exchange.getRequestURI().getPath().equals("/upload")) {
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(
                    new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                params.put(field.getKey(), field.getValue().getAsString());
            }
        }
        return params;
    }

    private JsonObject answer(String path, Map<String, String> p, byte[] body) {
        if (!accessId.equals(p.get("access_id")) || !accessKey.equals(p.get("access_key"))) {
            return result("100001", "access_id或access_key错误");
        }
        String token = p.get("token");
        String order = p.get("oid_authorder");
        if (token != null && !sessions.containsKey(token)) return result("300001", "token无效");
        if (order != null && !sessions.containsValue(order)) return result("300002", "订单不存在");
        for (String card : new String[]{"front_card", "back_card", "photo_card", "photo_get"}) {
            if (p.containsKey(card) && !files.containsKey(p.get(card))) return result("200001", "图片不存在");
        }
        boolean hasCard = p.containsKey("front_card") || p.containsKey("back_card") || p.containsKey("photo_card");
        boolean back = path.equals("/recognize/back") || "back".equals(p.get("side_card"));
        JsonObject reply = result("0000", "交易成功");
        switch (path) {
            case "/upload":
                String filename = UUID.randomUUID() + ".jpg";
                files.put(filename, body);
                reply.addProperty("filename", filename);
                return reply;
            case "/recognize/front":
            case "/recognize/back":
            case "/recognize/single":
                if (!hasCard) return result("200001", "图片不存在");
                if (back) {
                    if (token == null && order == null) return result("300001", "token无效");
                    reply.addProperty("branch_issued", holder[2]);
                    reply.addProperty("start_card", holder[3]);
                    String card = p.containsKey("back_card") ? p.get("back_card") : p.get("photo_card");
                    reply.addProperty("url_backcard", getDomain() + "/files/" + card);
                    return reply;
                }
                token = UUID.randomUUID().toString();
                sessions.put(token, "OA" + System.nanoTime());
                reply.addProperty("token", token);
                return holder(reply, token);
            case "/auth":
                if (token == null) return result("300001", "token无效");
                reply.addProperty("ret_msg", "认证成功");
                return holder(reply, token);
            default:
                return result("404", "no such request: " + path);
        }
    }

    private JsonObject holder(JsonObject reply, String token) {
        reply.addProperty("oid_authorder", sessions.get(token));
        reply.addProperty("id_name", holder[0]);
        reply.addProperty("id_no", holder[1]);
        return reply;
    }

    private static JsonObject result(String code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("ret_code", code);
        result.addProperty("ret_msg", message);
        return result;
    }
}
