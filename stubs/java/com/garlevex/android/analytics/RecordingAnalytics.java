/*
 * Stand-in for the game's analytics service, which is not rebuilt. It records what it is given.
 */
package com.garlevex.android.analytics;

import com.garlevex.android.coregame.AnalyticsBase;

import java.util.ArrayList;
import java.util.List;

public class RecordingAnalytics extends AnalyticsBase
{
	/** "event cat action label value", "page name", "pause" and "resume", in order. */
	public final List<String> mRecords = new ArrayList<String>();

	@Override
	public void OnAppResume()
	{
		mRecords.add("resume");
	}

	@Override
	public void OnAppPause()
	{
		mRecords.add("pause");
	}

	@Override
	public void TrackEvent(String cat, String action, String label, int value)
	{
		mRecords.add("event " + cat + " " + action + " " + label + " " + value);
	}

	@Override
	public void TrackPageView(String page)
	{
		mRecords.add("page " + page);
	}
}
