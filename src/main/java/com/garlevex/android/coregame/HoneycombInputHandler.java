/*
 * Extends the Gingerbread input handler so that setting the game view also dims the system bars
 * with the low-profile flag.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.view.View;

class HoneycombInputHandler extends GingerbreadInputHandler
{
	HoneycombInputHandler(Context context)
	{
		super(context);
	}
	
	public void SetGameView(View v)
	{
		super.SetGameView(v);
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
