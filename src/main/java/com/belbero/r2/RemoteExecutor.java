package com.belbero.r2;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * RemoteExecutor performs HTTP requests and hands their outcome to a ResponseHandler.
 *
 */
public class RemoteExecutor {

    private final HttpClient httpClient;

    public RemoteExecutor(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Performs a GET request.
     *
     * @param url The URL to get.
     * @param handler The handler to receive the response body or the error.
     */
    public void executeGet(String url, ResponseHandler handler) {
        execute(new HttpGet(url), handler);
    }

    /**
     * Performs a POST request with a JSON body.
     *
     * @param url The URL to post to.
     * @param body The JSON body.
     * @param handler The handler to receive the response body or the error.
     */
    public void executePost(String url, String body, ResponseHandler handler) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        execute(post, handler);
    }

    private void execute(HttpUriRequest request, ResponseHandler handler) {
        request.addHeader(R2Service.HEADER_ACCEPT_ENCODING, R2Service.ENCODING_GZIP);
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            String result = null;
            if (entity != null) {
                Header encoding = entity.getContentEncoding();
                if (encoding != null && R2Service.ENCODING_GZIP.equalsIgnoreCase(encoding.getValue())) {
                    entity = new GzipDecompressingEntity(entity);
                }
                result = EntityUtils.toString(entity, "UTF-8");
            }

            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                handler.onResult(result);
            }
            else {
                handler.onError("HTTP error " + status + " " + response.getStatusLine().getReasonPhrase());
            }
        }
        catch (IOException e) {
            handler.onError("Network error (IOException): " + e.getLocalizedMessage());
        }
    }
}
