package com.garlevex.android.coregame;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;

/**
 * Posts a story to the player's Facebook wall, away from the UI and GL threads.
 */
public class FacebookThread extends Thread
{
	GameBase mGame;
	String mStory;

	public FacebookThread(GameBase game, String story)
	{
		mGame = game;
		mStory = story;
	}

	@Override
	public void run()
	{
		try
		{
			Bundle parameters = new Bundle();
			parameters.putString("message", mStory);
			new Facebook(mGame.PRODUCT_NAME).request("me/feed", parameters, "POST");
			mGame.ShowDialogOnUIThread(GameBase.FACEBOOK_STORY_POSTED_ID);
		}
		catch (Exception e)
		{
			Log.e(GameBase.TAG, "facebook post failed: " + e.toString());
		}
	}
}
