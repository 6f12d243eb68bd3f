package com.garlevex.android.coregame;

/**
 * The DRM system of a game that has no licensing. It checks nothing and reports nothing, so it
 * grants no licence.
 */
public class NullDRM extends DRMSystem
{
	@Override
	public void DoCheck()
	{
	}
}
