package com.garlevex.android.coregame;

import android.graphics.Typeface;
import android.util.Log;

public class StringRenderer
{
	/**
	 * Loads a font shipped in the assets as "fonts/<font_name>.ttf". Returns null when the game
	 * has no such font.
	 */
	public static Typeface GetTypeFace(String font_name)
	{
		try
		{
			return Typeface.createFromAsset(GameBase.TheGame.mGameActivity.getAssets(), "fonts/" + font_name + ".ttf");
		}
		catch (RuntimeException e)
		{
			Log.w(GameBase.TAG, "no font " + font_name);
			return null;
		}
	}
}
