package com.garlevex.android.coregame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as the program joins it, and reads what the engine stand-in logged.
 */
class GameHarness
{
	/** Creates, starts and resumes CoreGameActivity for the game that MiniSquadronApp made. */
	static ActivityController<CoreGameActivity> Start()
	{
		return Robolectric.buildActivity(CoreGameActivity.class).setup();
	}

	/** Does the GL thread's part: surface created, 800x480, and the given number of frames. */
	static void RunFrames(int frames)
	{
		GameRenderer renderer = GameBase.TheGame.mGLView.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < frames; ++i)
			renderer.onDrawFrame(null);
		Idle();
	}

	static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calls that reached the engine, in order. */
	static List<String> EngineCalls()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			calls.add(item.msg);
		return calls;
	}

	/** Waits up to two seconds for a call made on another thread to reach the engine. */
	static boolean AwaitEngineCall(String call) throws InterruptedException
	{
		for (int i = 0; i < 200 && !EngineCalls().contains(call); ++i)
			Thread.sleep(10);
		return EngineCalls().contains(call);
	}
}
