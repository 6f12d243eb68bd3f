package com.belbero.r2;

import org.json.JSONObject;

/**
 * Handler defines a handler for an R2 API call.
 *
 */
public interface Handler {

    /**
     * Called when an API call has begun.
     */
    public void onStart();

    /**
     * Called when an API call completes successfully.
     *
     * @param json The JSON response.  This can be null.
     */
    public void onSuccess(JSONObject json);

    /**
     * Called when an API call fails.
     *
     * @param error A description of the error which occurred.
     */
    public void onError(String error);

    /**
     * Called when an API call completes.
     */
    public void onComplete();

}
