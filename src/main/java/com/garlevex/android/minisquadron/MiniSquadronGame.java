/*
 * Sets up this game on the shared base. OnInit chooses the game portal, the online store (tied to
 * that portal) and analytics; PreInitialiseGame inflates the in-game layout and picks out the GL
 * parent, overlay and text editor views; once the engine is up, multiplayer and the info button
 * are turned on.
 */
package com.garlevex.android.minisquadron;

import com.garlevex.android.analytics.RecordingAnalytics;
import com.garlevex.android.androidmarketbilling.AndroidMarketStore;
import com.garlevex.android.coregame.GameBase;
import com.garlevex.android.coregame.InAppAds;
import com.garlevex.android.openfeint.OpenFeintGamePortal;

public class MiniSquadronGame extends GameBase
{
	@Override
	protected void OnInit()
	{
		mGamePortal = new OpenFeintGamePortal();
		mOnlineStore = new AndroidMarketStore();
		mOnlineStore.SetGamePortal(mGamePortal);
		mAnalytics = new RecordingAnalytics();
	}

	@Override
	protected void PreInitialiseGame()
	{
		mGameActivity.setContentView(R.layout.ingame);
		mParentView = mGameActivity.findViewById(R.id.OpenGLLayout);
		mOverlayView = mGameActivity.findViewById(R.id.OverlayLayout);
		mTextEditor = mGameActivity.findViewById(R.id.editText1);
	}

	/**
	 * The engine is up: it offers multiplayer and the info button.
	 */
	@Override
	public void PostNativeInit()
	{
		EnableMultiplayer(true);
		EnableInfoButton(true);
	}

	@Override
	public void ShowAds(boolean enable)
	{
		if (enable)
		{
			// The ads object is made once and reused, but Init runs on every enable.
			if (mAds == null)
				mAds = new InAppAds();
			mAds.Init(mGameActivity, mOverlayView, PRODUCT_NAME);
		}
		else if (mAds != null)
			mAds.Close();
	}
}
