/*
 * Runs R2 HTTP requests on the IntentService worker thread, handling queued intents one at a time.
 * R2.call sends each intent with a method code, a URL, a JSON body string and a ResultReceiver.
 * onHandleIntent first reports STATUS_RUNNING, then relays the executor's outcome as
 * STATUS_FINISHED with the response text or STATUS_ERROR with a message. One HTTP client, built in
 * onCreate, serves every request through the shared RemoteExecutor.
 */
package com.belbero.r2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * R2Service is an intentService used to perform network calls in the background.
 *
 */
public class R2Service extends IntentService {

    /* Methods */
    public static final int METHOD_GET = 2;
    /**
     * Only GET and POST are dispatched in onHandleIntent; PUT and DELETE reach the
     * unrecognized-method error.
     */
    public static final int METHOD_POST = 1;
    public static final int METHOD_PUT = 3;
    public static final int METHOD_DELETE = 4;

    /* Handler status */
    public static final int STATUS_RUNNING = 0x01;
    /**
     * These are sent as ResultReceiver result codes, and R2.call switches on these values.
     */
    public static final int STATUS_ERROR = 0x02;
    public static final int STATUS_FINISHED = 0x03;

    /* Extras */
    public static final String EXTRA_METHOD = "com.belbero.r2.METHOD";
    public static final String EXTRA_URL = "com.belbero.r2.URL";
    public static final String EXTRA_BODY = "com.belbero.r2.BODY";
    public static final String EXTRA_RECEIVER = "com.belbero.r2.RECEIVER";

    /* Constants */
    protected static final String ENCODING_GZIP = "gzip";
    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Set in onCreate, which the platform runs before any onHandleIntent call.
     */
    private RemoteExecutor remoteExecutor;

    public R2Service() {
        super("R2Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HttpClient httpClient = getHttpClient(this);
        remoteExecutor = new RemoteExecutor(httpClient);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without a method extra is treated as GET.
        int method = intent.getIntExtra(EXTRA_METHOD, METHOD_GET);
        final String url = intent.getStringExtra(EXTRA_URL);
        final String body = intent.getStringExtra(EXTRA_BODY);
        // Every intent must carry a receiver, since each outcome below is sent through it.
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        // Starting
        receiver.send(STATUS_RUNNING, Bundle.EMPTY);

        final ResponseHandler handler = new ResponseHandler() {

            @Override
            public void onResult(String result) {
                Bundle bundle;
                // A null or empty response sends Bundle.EMPTY, so R2.call reads no text and calls
                // onSuccess(null) instead of parsing anything.
                if (result == null || result.equals("")) {
                    bundle = Bundle.EMPTY;
                }
                else {
                    bundle = new Bundle();
                    // EXTRA_TEXT is the key R2.call reads for both response text and error
                    // messages.
                    bundle.putString(Intent.EXTRA_TEXT, result);
                }

                // Finished
                receiver.send(STATUS_FINISHED, bundle);
            }
            @Override
            public void onError(String msg) {
                // Error
                Bundle err = new Bundle();
                err.putString(Intent.EXTRA_TEXT, msg);
                receiver.send(STATUS_ERROR, err);
            }
        };

        // Do the work
        switch (method) {
            case METHOD_GET:
                // The body extra is ignored for GET.
                remoteExecutor.executeGet(url, handler);
                break;
            case METHOD_POST:
                remoteExecutor.executePost(url, body, handler);
                break;
            default:
                // STATUS_RUNNING was already sent, so for METHOD_PUT (3) the caller sees onStart,
                // then onError and onComplete.
                Bundle err = new Bundle();
                err.putString(Intent.EXTRA_TEXT, "Method not recognized");
                receiver.send(STATUS_ERROR, err);
                break;
        }
    }

    /**
     * Create an HTTP client.
     *
     * @param context The context.
     * @return The HTTP client.
     */
    private HttpClient getHttpClient(Context context) {
        HttpParams params = new BasicHttpParams();

        // Both timeouts are 20000 ms, that is 20 seconds, for connecting and for waiting on socket
        // data; the socket buffer is 8192 bytes.
        final int CONN_TIMEOUT = 20000;
        final int SO_TIMEOUT = 20000;
        final int SOCKBUF_SIZE = 8192;

        HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, SOCKBUF_SIZE);

        DefaultHttpClient httpClient = new DefaultHttpClient(params);

        // The charset goes on the same params object that was passed to the client above.
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        return httpClient;
    }

}
