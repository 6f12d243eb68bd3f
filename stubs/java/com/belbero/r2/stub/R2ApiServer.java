/*
 * Stand-in for the R2 platform's API server, the SDK's production host http://api.example:5000,
 * which the test and example runs point at 127.0.0.1 through a hosts file. It answers the SDK's
 * two calls and nothing else:
 *   POST /api/v2/games/{game_token}/identify                       {"response":{"token":...}}, a
 *        player token made from the game token and the posted identity, URL-encoded so that the
 *        token is safe in a URL path;
 *   POST /api/v2/games/{game_token}/players/{player_token}/events  {"response":{"player_token":...,
 *        "event":...}}, the event as it was recorded.
 * Other paths answer 404; a body that is not JSON, or an identify body without "identity", 400.
 * Answers are gzipped when the call accepts gzip.
 */
package com.belbero.r2.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class R2ApiServer {

    private static final Pattern IDENTIFY = Pattern.compile("/api/v2/games/([^/]+)/identify");
    private static final Pattern EVENTS = Pattern.compile("/api/v2/games/([^/]+)/players/([^/]+)/events");

    private final HttpServer server;

    /** Serves on 127.0.0.1 at the given port; call start(). */
    public R2ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Matcher identify = IDENTIFY.matcher(path);
        Matcher events = EVENTS.matcher(path);
        boolean post = "POST".equals(exchange.getRequestMethod());
        boolean identifying = post && identify.matches(), recording = post && events.matches();
        int status = 200;
        String answer;
        try {
            JSONObject body = identifying || recording ? readJson(exchange) : null;
            if (body == null) {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            } else if (identifying && !body.has("identity")) {
                status = 400;
                answer = "{\"error\":\"body has no identity\"}";
            } else if (identifying) {
                String token = "player-" + identify.group(1) + "-"
                        + URLEncoder.encode(body.getString("identity"), StandardCharsets.UTF_8);
                answer = new JSONObject().put("response", new JSONObject().put("token", token)).toString();
            } else {
                JSONObject recorded = new JSONObject().put("player_token", events.group(2))
                        .put("event", body);
                answer = new JSONObject().put("response", recorded).toString();
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"body is not JSON\"}";
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = accept != null && accept.contains("gzip");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, gzip ? 0 : bytes.length);
        OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}
