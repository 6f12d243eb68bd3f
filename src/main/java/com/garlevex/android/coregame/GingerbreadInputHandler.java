package com.garlevex.android.coregame;

import android.content.Context;

/**
 * The input handler from API 9.
 */
class GingerbreadInputHandler extends InputHandler
{
	GingerbreadInputHandler(Context context)
	{
		super(context);
	}
}
