/*
 * Stand-in for the Facebook Android SDK's Facebook class. Facebook is a sign-in service and is
 * not rebuilt: a request is kept on this device as the post that the service would hold, and
 * answered with its id.
 */
package com.facebook.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

    /** The requests made, as "METHOD path message". */
    public static final List<String> posts = new ArrayList<String>();

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) {
        synchronized (posts) {
            posts.add(httpMethod + " " + graphPath + " " + parameters.getString("message"));
            return "{\"id\":\"" + appId + "_" + posts.size() + "\"}";
        }
    }
}
