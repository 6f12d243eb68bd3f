package com.belbero.r2;

import org.json.JSONObject;

/**
 * HandlerAdapter provides empty implementations of the Handler methods.
 *
 */
public class HandlerAdapter implements Handler {

    public void onStart() { }

    public void onSuccess(JSONObject jsonObject) { }

    public void onError(String error) { }

    public void onComplete() { }

}
