/*
 * Application start-up: after the base setup, installs a MiniSquadronGame as the game.
 */
package com.garlevex.android.minisquadron;

import com.garlevex.android.coregame.CoreGameApp;

public class MiniSquadronApp extends CoreGameApp
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		SetGame(new MiniSquadronGame());
	}
}
