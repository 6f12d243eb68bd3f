package com.garlevex.android.coregame;

import android.app.Application;

//TODO: Can move your static members statuses in to this application class. Extending
//Application allows Android to create and maintain a global instance of this class
//when the application starts.

//This is a good place to stuff other system wide initialization, which should only be
//ran once.

public class CoreGameApp extends Application
{
	protected GameBase mGame;
	
	public GameBase GetGame() { return mGame; }
	/**
	 * The game is stored and then initialised at once, so game must be non-null or
	 * OnApplicationInit throws.
	 */
	public void SetGame(GameBase game) 
	{ 
		mGame = game; 
		mGame.OnApplicationInit(this);
	}
}
