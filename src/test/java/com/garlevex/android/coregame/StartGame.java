package com.garlevex.android.coregame;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host. It creates MiniSquadronApp from the manifest, then
 * this sets up CoreGameActivity and does the GL thread's part, a touch and a key. It prints the
 * app's log. Run it with: mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void Run()
	{
		Log.i("Start", "application started: " + GameBase.TheGame.mApplication.getClass().getName());
		CoreGameActivity activity = GameHarness.Start().get();
		Log.i("Start", "CoreGameActivity resumed");
		View parent = (View)GameBase.TheGame.mGLView.getParent();
		Log.i("Start", "GL view attached inside " + activity.getResources().getResourceEntryName(parent.getId()));

		GameHarness.RunFrames(3);

		GameView view = GameBase.TheGame.mGLView;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.tag + ": " + item.msg);
	}
}
