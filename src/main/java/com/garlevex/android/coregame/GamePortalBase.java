package com.garlevex.android.coregame;

/**
 * A game portal, such as OpenFeint: sign-in, dashboards, leaderboards and achievements.
 */
public abstract class GamePortalBase
{
	protected GameBase mGame;
	protected boolean mEnabled = false;

	/**
	 * Throws if the portal can't start; GameBase then disables it.
	 */
	public void InitGamePortal(boolean enable, GameBase game)
	{
		mGame = game;
		mEnabled = enable;
	}

	public void Enable(boolean enable)
	{
		mEnabled = enable;
	}

	public abstract void SignIn();
	public abstract void LaunchDashboard();
	public abstract void LaunchDashboardWithLeaderboard(String leaderboard_id);
	public abstract void SubmitScoreWithString(String leaderboard_id, int score, String display_text);
	public abstract void UnlockAchievement(String achievement_id);
}
