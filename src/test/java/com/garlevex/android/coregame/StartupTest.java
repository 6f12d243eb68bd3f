/*
 * Checks that starting the app under Robolectric brings the native engine up in order: after two
 * frames the recorded engine calls must show init before multiplayer is enabled and before the
 * resize.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlevex.android.minisquadron.MiniSquadronGame;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	@Test
	public void StartingTheAppInitialisesTheEngineAndRunsFrames()
	{
		assertTrue(GameBase.TheGame instanceof MiniSquadronGame);
		GameHarness.Start();
		GameHarness.RunFrames(2);

		List<String> calls = GameHarness.EngineCalls();
		int init = calls.indexOf("NativeInit(\"resources/MiniSquadron/MiniSquadron.gml\", 35, " + GameBase.TheGame.GetDeviceID() + ")");
		assertTrue(calls.toString(), init >= 0);
		int resize = calls.indexOf("NativeResize(800, 480)");
		assertTrue(init < calls.indexOf("EnableMultiplayer(true)") && init < resize);
		// The resize must be followed directly by clearing the waiting flag and then by the first
		// update, with no other engine call between them.
		assertEquals(resize + 1, calls.indexOf("SetAppWaiting(false)"));
		assertEquals(resize + 2, calls.indexOf("NativeUpdate()"));
	}
}
