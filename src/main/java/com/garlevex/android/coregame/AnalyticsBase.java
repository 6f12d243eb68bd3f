/*
 * Base for analytics back ends: session and resume hooks default to no-ops, while event and page
 * tracking must be implemented.
 */
package com.garlevex.android.coregame;

import android.content.Context;

public abstract class AnalyticsBase
{
	public void StartSession(Context activity_context){}
	public void OnAppResume(){}
	public void OnAppPause(){}
	public abstract void TrackEvent(String cat, String action, String label, int value);
	public abstract void TrackPageView(String page);
}
