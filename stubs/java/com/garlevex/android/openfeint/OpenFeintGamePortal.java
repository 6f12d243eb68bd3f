/*
 * Stand-in for the OpenFeint game portal, a sign-in service that is not rebuilt. It keeps the
 * signed-in player, the scores submitted and the achievements unlocked on this device, and logs
 * the dashboards that it is asked to show.
 */
package com.garlevex.android.openfeint;

import android.util.Log;

import com.garlevex.android.coregame.GameBase;
import com.garlevex.android.coregame.GamePortalBase;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OpenFeintGamePortal extends GamePortalBase
{
	static final String TAG = "OpenFeint";

	public String mPlayer = null;
	/** "leaderboard score text" for each score submitted. */
	public final List<String> mScores = new ArrayList<String>();
	public final Set<String> mAchievements = new LinkedHashSet<String>();

	@Override
	public void InitGamePortal(boolean enable, GameBase game)
	{
		super.InitGamePortal(enable, game);
		Log.d(TAG, "initialised, enabled " + enable);
	}

	/** Signs the device's player in; at app start there is no activity yet. */
	@Override
	public void SignIn()
	{
		if (mEnabled)
		{
			mPlayer = "local player";
			Log.d(TAG, "signed in " + mPlayer);
		}
	}

	@Override
	public void LaunchDashboard()
	{
		Log.d(TAG, "dashboard");
	}

	@Override
	public void LaunchDashboardWithLeaderboard(String leaderboard_id)
	{
		Log.d(TAG, "dashboard with leaderboard " + leaderboard_id);
	}

	@Override
	public void SubmitScoreWithString(String leaderboard_id, int score, String display_text)
	{
		if (mPlayer != null)
			mScores.add(leaderboard_id + " " + score + " " + display_text);
	}

	@Override
	public void UnlockAchievement(String achievement_id)
	{
		if (mPlayer != null)
			mAchievements.add(achievement_id);
	}
}
