/*
 * Tests the R2 client's static API under Robolectric against two local HTTP servers: an
 * R2ApiServer on port 5000, and an HttpServer on a free loopback port that answers fixed bodies by
 * path. Before each test, tokens() sets the shared static tokens. Each call then goes through
 * R2Host.run, and its returned string, in the form "start | success ... | complete", is compared.
 * The gzipped flag is shared between the second server's handler and the tests, and it records
 * whether the latest request asked for gzip. Any test that repoints R2's private static host
 * restores it in finally, so later tests still reach the API server.
 */
package com.belbero.r2;

import static com.belbero.r2.R2Host.app;
import static com.belbero.r2.R2Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.belbero.r2.stub.R2ApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class R2Test {

    /**
     * Started once for the whole class and stopped in stopServers. The identify and event tests
     * expect their answers from it.
     */
    static R2ApiServer api;
    static HttpServer other;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    static volatile boolean gzipped;
    /**
     * Only these four paths have answers. The identify path is given an empty body so identify can
     * be tested against an answer that holds no token.
     */
    static final Map<String, String> ANSWERS = Map.of("/json", "{\"a\":1}", "/text", "not json", "/empty", "",
            "/api/v2/games/game/identify", "");

    @BeforeClass
    public static void startServers() throws Exception {
        api = new R2ApiServer(5000);
        api.start();
        // Answers by path, gzipped when the call accepts gzip.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs once per request. It compresses only when Accept-Encoding is exactly "gzip", so a
        // header listing several encodings is answered uncompressed.
        other.createContext("/", x -> {
            byte[] b = ANSWERS.get(x.getRequestURI().getPath()).getBytes();
            gzipped = "gzip".equals(x.getRequestHeaders().getFirst("Accept-Encoding"));
            if (gzipped) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer, so it must close before toByteArray
                // is read.
                try (GZIPOutputStream g = new GZIPOutputStream(o)) { g.write(b); }
                b = o.toByteArray();
                x.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // Sends the length of the compressed bytes, so the declared length matches what is
            // written.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        other.start();
    }

    @AfterClass
    public static void stopServers() {
        api.stop();
        other.stop(0);
    }

    @Before
    public void tokens() {
        R2.setDevToken("dev");
        R2.setGameToken("game");
        R2.setGameKey("key");
        // No environment setter, as in the class's usage: calls go to production.
    }

    /**
     * Sends an empty JSON object as the body, to a full URL.
     */
    static String call(int method, String url) {
        return run(h -> R2.call(method, url, new JSONObject(), app(), h));
    }

    /**
     * other("") gives the bare host, which the identify test uses in place of R2's host.
     */
    static String other(String path) {
        return "http://127.0.0.1:" + other.getAddress().getPort() + path;
    }

    @Test
    public void launch() throws Exception {
        R2.setPlayerToken("pt");
        R2.launch("/home/login", R2Host.activity());
        Intent sent = shadowOf(app()).peekNextStartedActivity();
        assertEquals(R2Activity.class.getName(), app().getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        WebView view = R2Host.launched();
        assertEquals("file:///android_asset/www/loader/loader.html", shadowOf(view).getLastLoadedUrl());
        // Opening the asset throws if the loader page is not packaged.
        app().getAssets().open("www/loader/loader.html").close();
        assertEquals("window.r2 = {\"launch_url\":\"r2:\\/\\/key\\/home\\/login\",\"dev_token\":\"dev\","
                + "\"game_token\":\"game\",\"player_token\":\"pt\",\"game_key\":\"key\"}",
                shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void identify() {
        // Clears the player token so that only identify can set it.
        R2.setPlayerToken(null);
        // The expected token is "player", the game token and the name joined by '-', with the name
        // form-encoded: "red baron" becomes "red+baron".
        assertEquals("start | success {\"response\":{\"token\":\"player-game-red+baron\"}} | complete",
                run(h -> R2.identify("red baron", "Ann", app(), h)));
        assertEquals("player-game-red+baron", R2.getPlayerToken());
        // The token goes in the next call's path, and the server records the event under it.
        assertTrue(run(h -> R2.event(R2.getPlayerToken(), "hit", 0, 0, null, null, app(), h))
                .startsWith("start | success {\"response\":{\"player_token\":\"player-game-red+baron\""));
        // An answer with no body holds no token.
        String host = ReflectionHelpers.getStaticField(R2.class, "host");
        // The second server answers the identify path with an empty body.
        ReflectionHelpers.setStaticField(R2.class, "host", other(""));
        try {
            assertEquals("start | error No player token: no response body | complete",
                    run(h -> R2.identify("red baron", "Ann", app(), h)));
        } finally {
            ReflectionHelpers.setStaticField(R2.class, "host", host);
        }
    }

    @Test
    public void event() {
        String answer = run(h -> R2.event("pt", "hit", 1.5f, -2.25f, List.of("t1", "t2"), Map.of("k", "v"), app(), h));
        // The timestamp is yyyy-MM-ddTHH:mm:ss plus a four-digit zone offset. It changes every
        // run, so it is replaced by "T" before comparing.
        assertEquals("start | success {\"response\":{\"player_token\":\"pt\",\"event\":{\"type\":\"hit\","
                + "\"location\":{\"latitude\":1.5,\"longitude\":-2.25},\"timestamp\":\"T\","
                + "\"target_ids\":[\"t1\",\"t2\"],\"data\":{\"k\":\"v\"}}}} | complete",
                answer.replaceFirst("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}", "T"));
    }

    @Test
    public void callGetAndPost() {
        // Reset because the flag persists from earlier requests.
        gzipped = false;
        assertEquals("start | success {\"a\":1} | complete", call(R2Service.METHOD_GET, other("/json")));
        assertTrue("the answer came gzipped and was decoded", gzipped);
        // Only the body is checked for POST, not compression.
        assertEquals("start | success {\"a\":1} | complete", call(R2Service.METHOD_POST, other("/json")));
    }

    @Test
    public void errorsAndAnswers() throws Exception {
        int closed;
        // Binds a free port and releases it at once, so nothing listens there and the next call
        // gets a connection error.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertEquals("start | error HTTP error 404 Not Found | complete",
                call(R2Service.METHOD_GET, R2.createUrl("/api/v2/nothing")));
        assertTrue(call(R2Service.METHOD_GET, "http://127.0.0.1:" + closed + "/x")
                .matches("start \\| error Network error \\(IOException\\): .+ \\| complete"));
        assertTrue(call(R2Service.METHOD_GET, other("/text")).matches("start \\| error Unable to parse JSON: .+ \\| complete"));
        // An empty body counts as success with a null result, not as a parse error.
        assertEquals("start | success null | complete", call(R2Service.METHOD_GET, other("/empty")));
        assertEquals("start | error Method not recognized | complete", call(R2Service.METHOD_PUT, other("/json")));
    }
}
