/*
 * Stand-in for Apache Cordova's DroidGap activity, which the served Cordova no longer has.
 * A plain Activity with one WebView: it loads pages and runs the JavaScript sent to it once
 * the page has finished loading.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class DroidGap extends Activity {

    protected WebView appView;
    private boolean pageLoaded = false;
    private final List<String> pendingJavascript = new ArrayList<String>();

    /**
     * Created on first use, so that a subclass can request window features after onCreate.
     */
    private WebView getAppView() {
        if (appView == null) {
            appView = new WebView(this);
            appView.getSettings().setJavaScriptEnabled(true);
            appView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    pageLoaded = true;
                    for (String js : pendingJavascript) {
                        view.evaluateJavascript(js, null);
                    }
                    pendingJavascript.clear();
                }
            });
            setContentView(appView);
        }
        return appView;
    }

    public void loadUrl(String url) {
        pageLoaded = false;
        getAppView().loadUrl(url);
    }

    public void clearCache() {
        getAppView().clearCache(true);
    }

    public void sendJavascript(String statement) {
        if (pageLoaded) {
            getAppView().evaluateJavascript(statement, null);
        } else {
            pendingJavascript.add(statement);
        }
    }
}
