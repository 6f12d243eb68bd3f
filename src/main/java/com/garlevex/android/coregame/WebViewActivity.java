/*
 * A full-screen activity whose only content is a WebView, loading the URL given in the launching
 * intent's "url" extra.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "url" extra.
 */
public class WebViewActivity extends Activity
{
	WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
