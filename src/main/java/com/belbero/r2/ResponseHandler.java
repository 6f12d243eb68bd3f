package com.belbero.r2;

/**
 * ResponseHandler receives the outcome of a RemoteExecutor request.
 *
 */
public interface ResponseHandler {

    /**
     * Called with the response body of a successful request.
     *
     * @param result The response body.
     */
    public void onResult(String result);

    /**
     * Called when a request fails.
     *
     * @param msg A description of the error which occurred.
     */
    public void onError(String msg);

}
