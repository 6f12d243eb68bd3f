/*
 * Shows a full-screen, landscape Cordova web view on a bundled loader page, then passes the launch
 * URI and the four R2 values from the starting Intent to that page's script as a global window.r2
 * object; R2.launch builds that Intent.
 */
package com.belbero.r2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import org.apache.cordova.DroidGap;
import org.json.JSONException;
import org.json.JSONObject;

public class R2Activity extends DroidGap {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.clearCache();
        super.loadUrl("file:///android_asset/www/loader/loader.html");

        try {
            // Build r2 params
            Intent intent = getIntent();
            JSONObject r2Params = new JSONObject();

            Uri uri = intent.getData();
            if (uri != null) {
                r2Params.put("launch_url", uri.toString());
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                String devToken = extras.getString(R2.EXTRA_DEV_TOKEN);
                // putOpt skips null values, so any token missing from the extras is left out of
                // window.r2 instead of being written as null.
                r2Params.putOpt("dev_token", devToken);

                String gameToken = extras.getString(R2.EXTRA_GAME_TOKEN);
                r2Params.putOpt("game_token", gameToken);

                String playerToken = extras.getString(R2.EXTRA_PLAYER_TOKEN);
                r2Params.putOpt("player_token", playerToken);

                String gameKey = extras.getString(R2.EXTRA_GAME_KEY);
                r2Params.putOpt("game_key", gameKey);
            }

            // Builds a statement such as window.r2 = {"launch_url":...,"game_key":...} and hands
            // it to the web view to run.
            String js = "window.r2 = " + r2Params.toString();
            sendJavascript(js);

        }
        catch (JSONException e) {
            R2.log("Unable to set r2 params: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly rather than passing the key on to the parent class.
        finish();
    }

}
