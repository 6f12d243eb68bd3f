package com.belbero.r2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * R2 provides methods for accessing the R2 platform.
 * <p/>
 * To launch a feature:
 * <pre>
 *     // Replace the given token strings with real values:
 *     R2.setDevToken("devtokengoeshere");
 *     R2.setGameToken("gametokengoeshere");
 *     R2.setPlayerToken("playertokengoeshere");
 *     R2.setGameKey("gamekeygoeshere");
 *
 *     // Launch a feature defined in R2 by its relative path:
 *     R2.launch("/my/feature/path", context);
 * </pre>
 */
public class R2 {

    /* Extras */
    public static final String EXTRA_DEV_TOKEN = "com.belbero.r2.DEV_TOKEN";
    public static final String EXTRA_GAME_TOKEN = "com.belbero.r2.GAME_TOKEN";
    public static final String EXTRA_PLAYER_TOKEN = "com.belbero.r2.PLAYER_TOKEN";
    public static final String EXTRA_GAME_KEY = "com.belbero.r2.GAME_KEY";

    /* Constants */
    public static final String TAG = "R2";
    private static final String R2_VIEW = "com.belbero.r2.R2_VIEW";
    private static final String R2_EXEC = "com.belbero.r2.R2_EXEC";
    private static final String HOST_PRODUCTION = "http://api.example:5000";
    private static final String HOST_STAGING = "http://staging.example";

    /* Variables */
    private static String devToken;
    private static String gameToken;
    private static String playerToken;
    private static String gameKey;
    private static String host = HOST_PRODUCTION;

    private static SimpleDateFormat ISO8601FORMAT;
    private static SimpleDateFormat RFC822DATEFORMAT;
    
    static {
        RFC822DATEFORMAT = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);
        
        ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }
    
    /**
     * Gets the dev token.
     *
     * @return The dev token.
     */
    public static String getDevToken() {
        return devToken;
    }

    /**
     * Sets the dev token.
     *
     * @param token The dev token.
     */
    public static void setDevToken(String token) {
        devToken = token;
    }

    /**
     * Gets the current game token.
     *
     * @return The game token.
     */
    public static String getGameToken() {
        return gameToken;
    }

    /**
     * Sets the game token.
     *
     * @param token The game token.
     */
    public static void setGameToken(String token) {
        gameToken = token;
    }

    /**
     * Gets the current player token.
     *
     * @return The player token.
     */
    public static String getPlayerToken() {
        return playerToken;
    }

    /**
     * Sets the current player token.
     *
     * @param token The player token.
     */
    public static void setPlayerToken(String token) {
        playerToken = token;
    }

    /**
     * Gets the current game key.
     *
     * @return The game key.
     */
    public static String getGameKey() {
        return gameKey;
    }

    /**
     * Sets the current game key.
     *
     * @param key The game key.
     */
    public static void setGameKey(String key) {
        gameKey = key;
    }

    /**
     * Switches to the staging environmet.
     */
    public static void setEnvironmentStaging() {
        host = HOST_STAGING;
    }

    /**
     * Switches to the production environment, the default.
     */
    public static void setEnvironmentProduction() {
        host = HOST_PRODUCTION;
    }

    /**
     * Launches a feature based on its URL.
     *
     * @param featurePath URL of the feature, not including the scheme or host.  Example: "/home/login".
     * @param context The current context.
     */
    public static void launch(String featurePath, Context context) {
        String uriStr = "r2://" + gameKey + featurePath;
        Intent intent = new Intent(R2_VIEW, Uri.parse(uriStr));
        intent.putExtra(EXTRA_DEV_TOKEN, devToken);
        intent.putExtra(EXTRA_GAME_TOKEN, gameToken);
        intent.putExtra(EXTRA_PLAYER_TOKEN, playerToken);
        intent.putExtra(EXTRA_GAME_KEY, gameKey);

        context.startActivity(intent);
    }

    /**
     * Identify a player, obtaining an R2 player token as a result.
     *
     * @param playerId The player ID.
     * @param playerName The player name, a.k.a. gamer tag.
     * @param context The context.
     * @param handler The handler response from the identification attempt.
     */
    public static void identify(String playerId, String playerName, Context context, final Handler handler) {
        String path = "/api/v2/games/" + gameToken + "/identify";
        String url = R2.createUrl(path);

        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("identity", playerId);
            body.put("name", playerName);
        } catch (JSONException e) {
            handler.onError("Unable to construct body");
            handler.onComplete();
            return;
        }

        R2.call(R2Service.METHOD_POST, url, body, context, new Handler() {

            public void onStart() {
                handler.onStart();
            }

            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject == null) throw new JSONException("no response body");
                    JSONObject responseObj = jsonObject.getJSONObject("response");
                    String token = (String) responseObj.get("token");
                    R2.log("got player token");
                    playerToken = token;
                } catch (JSONException e) { 
                    // No token: the identification failed
                    handler.onError("No player token: " + e.getLocalizedMessage());
                    return;
                }
                
                handler.onSuccess(jsonObject);
            }

            public void onError(String error) {
                handler.onError(error);
            }

            public void onComplete() {
                handler.onComplete();
            }
        });
    }

    /**
     * Post an event to R2.
     *
     * @param playerToken The player token.
     * @param type The type of the event, such as "player_moved" or "object_activated".
     * @param lat Latitude of the event.
     * @param lng Longitude of the event.
     * @param targetIds IDs of targets relative to the event.  Optional; can be null.
     * @param data Additional data relative to the event.  Optional; can be null.
     * @param context The context.
     * @param handler The handler response from the event attempt.
     */
    public static void event(String playerToken, String type, float lat, float lng,
                             List<String> targetIds, Map<String, String> data,
                             Context context, Handler handler) {
        String path = "/api/v2/games/" + gameToken + "/players/" + playerToken + "/events";
        String url = R2.createUrl(path);

        JSONObject body = null;
        try {
            JSONObject locationObj = new JSONObject();
            locationObj.put("latitude", lat);
            locationObj.put("longitude", lng);

            body = new JSONObject();
            body.put("type", type);
            body.put("location", locationObj);
            body.put("timestamp", getTimestamp());

            if (targetIds != null && targetIds.size() > 0) {
                body.put("target_ids", new JSONArray(targetIds));
            }

            if (data != null && data.size() > 0) {
                body.put("data", new JSONObject(data));
            }
        } catch (JSONException e) {
            handler.onError("Unable to construct body");
            handler.onComplete();
            return;
        }

        R2.call(R2Service.METHOD_POST, url, body, context, handler);
    }

    /**
     * Performs an asynchronous R2Service call.
     *
     * @param method Use R2Service.METHOD_* to specify the HTTP method.
     * @param url URL to call; use R2.createUrl to create the URL if desired.
     * @param body Body for the method, specified in JSON.
     * @param context Context to use for the call.
     * @param handler Handler to receive the result of the call.
     */
    public static void call(int method, String url, JSONObject body, Context context,
                            final Handler handler) {
        Intent intent = new Intent(R2_EXEC, null, context, R2Service.class);
        intent.putExtra(R2Service.EXTRA_METHOD, method);
        intent.putExtra(R2Service.EXTRA_URL, url);
        intent.putExtra(R2Service.EXTRA_BODY, body.toString());

        ResultReceiver receiver = new ResultReceiver(new android.os.Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode)  {
                    case R2Service.STATUS_RUNNING:
                        // Started execution
                        handler.onStart();
                        break;

                    case R2Service.STATUS_ERROR:
                        // Error occurred
                        String error = resultData.getString(Intent.EXTRA_TEXT);
                        handler.onError(error);
                        handler.onComplete();
                        break;

                    case R2Service.STATUS_FINISHED:
                        // Finished successfully
                        String jsonStr = resultData.getString(Intent.EXTRA_TEXT);
                        if (jsonStr != null) {
                            try {
	                            JSONObject jsonObject = new JSONObject(jsonStr);
	                            R2.log("jsonObject: " + jsonObject.toString());
	                            handler.onSuccess(jsonObject);
	                            handler.onComplete();
                            }
                            catch (JSONException e) {
                                handler.onError("Unable to parse JSON: " + e.getLocalizedMessage());
	                            handler.onComplete();
                            }
                        }
                        else {
                            handler.onSuccess(null);
                            handler.onComplete();
                        }
                        break;
                }
            }
        };

        intent.putExtra(R2Service.EXTRA_RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Creates a full URL from a relative path.
     *
     * @param path The relative path.
     * @return A full URL, including scheme and host.
     */
    public static String createUrl(String path) {
        return R2.host + path;
    }

    /**
     * Log a message.
     *
     * @param vals A list of values to log.
     */
    public static void log(Object ...vals) {
        if (vals == null) {
            vals = new String[] { "null" };
        }

        int len = vals.length;
        if (len == 0) {
            vals = new String[] { "" };
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                sb.append(" ");
            }

            Object obj = vals[i];
            if (obj == null) {
                sb.append("null");
            }
            else {
                sb.append(obj.toString());
            }
        }

        String msg = sb.toString();

        Log.d(TAG, msg);
    }

    public static String getTimestamp() {
        return ISO8601FORMAT.format(new Date());
    }
}
