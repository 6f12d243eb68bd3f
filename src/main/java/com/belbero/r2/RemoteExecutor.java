package com.belbero.r2;

import org.apache.http.client.HttpClient;

// SKELETON: to be written (issue 3)
public class RemoteExecutor {

    private final HttpClient httpClient;

    public RemoteExecutor(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void executeGet(String url, ResponseHandler handler) {
    }

    public void executePost(String url, String body, ResponseHandler handler) {
    }
}
