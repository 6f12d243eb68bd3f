/*
 * Checks lifecycle handling, input routing, the on-screen text box, external controllers and the
 * exit path. Each test drives CoreGameActivity through Robolectric and reads the engine calls that
 * GameHarness collects. The game object is taken from GameBase.TheGame in @Before, before any
 * activity exists, so tests can change its settings ahead of Start. Start builds the activity and
 * caches the renderer. Restore resets static state that tests change, WaitForActivity, TAG and
 * SDK_INT, because static fields outlive a single test.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.garlevex.android.analytics.RecordingAnalytics;
import com.zeemote.zc.Controller;
import com.zeemote.zc.event.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest
{
	GameBase g;
	GameRenderer r;

	@Before
	public void Game()
	{
		g = GameBase.TheGame;
	}

	@After
	public void Restore()
	{
		GameBase.WaitForActivity = false;
		GameBase.TAG = "MiniSquadron";
		// TouchKeysAndAccelerometerReachTheEngine overwrites SDK_INT, so it is set back to 35
		// here.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	ActivityController<CoreGameActivity> Start()
	{
		ActivityController<CoreGameActivity> c = GameHarness.Start();
		r = g.mGLView.mRenderer;
		return c;
	}

	/**
	 * Checks that each call is present, in any order. The failure message prints the whole log.
	 */
	static void Has(String... calls)
	{
		List<String> l = GameHarness.EngineCalls();
		for (String s : calls)
			assertTrue(s + " in " + l, l.contains(s));
	}

	/**
	 * Reads the most recently created wake lock, so it reflects the game's lock only if the game
	 * was the last to create one.
	 */
	static boolean WakeLockHeld()
	{
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void PauseResumeStopAndBack() throws Exception
	{
		// Set before Start so that the wake lock is taken when the activity resumes.
		g.mSettings.mKeepAwakeAlways = true;
		ActivityController<CoreGameActivity> c = Start();
		assertTrue(WakeLockHeld());
		assertFalse(g.mSoundPlayer.mPaused);
		// Keeps the lock from before the pause. The check after resume reads g.TheWifiLock again
		// instead.
		WifiManager.WifiLock w = g.TheWifiLock;
		// Pausing suspends the engine, pauses the GL view and sound, and releases both locks.
		c.pause();
		Has("NativeSuspend()");
		assertTrue(g.mGLView.mPaused && g.mSoundPlayer.mPaused);
		assertFalse(WakeLockHeld() || w.isHeld());
		c.resume();
		assertTrue(g.TheWifiLock.isHeld() && WakeLockHeld() && !g.mSoundPlayer.mPaused);
		// NativeResume reaches the engine from another thread, so it is polled for.
		assertTrue(GameHarness.AwaitEngineCall("NativeResume()"));
		c.pause().stop();
		List<ShadowLog.LogItem> store = ShadowLog.getLogsForTag("android_market");
		assertEquals("stop", store.get(store.size() - 1).msg);
		// The activity's setup adds the first resume and pause pair, and the explicit resume and
		// pause add the second.
		assertEquals("[resume, pause, resume, pause]", ((RecordingAnalytics)g.mAnalytics).mRecords.toString());
		c.get().onBackPressed();
		// A back press leaves the activity running.
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void TouchKeysAndAccelerometerReachTheEngine()
	{
		SensorManager sensors = (SensorManager)g.mApplication.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is registered before Start so that enabling motion controls finds an
		// accelerometer.
		Sensor a = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(a);
		g.mSettings.mEnableMotionControls = true;
		Start();
		GameView v = g.mGLView;
		// Touch coordinates reach the engine scaled by 0.75 on both axes: (400, 240) becomes (300,
		// 180), and (40, 80) becomes (30, 60).
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		MotionEvent.PointerCoords[] p = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		p[1].x = 40;
		p[1].y = 80;
		// The pointer index, 1, is packed above ACTION_POINTER_INDEX_SHIFT. The engine receives
		// that pointer's id, 5, not its index.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, new int[] {0, 5}, p, 0, 1, 1, 0, 0, 0, 0));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		// The volume key is not consumed, and no KeyDown(24) reaches the engine.
		assertFalse(v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(a, new float[] {1, 2, 3}).build());
		Has("TouchEvent(0, 0, 300.0, 180.0)", "TouchEvent(0, 5, 30.0, 60.0)", "KeyDown(19)", "KeyUp(19)", "AccelerometerEvent(1.00, 2.00, 3.00)");
		assertFalse(GameHarness.EngineCalls().contains("KeyDown(24)"));
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, v.getSystemUiVisibility());
		// The SDK level picks the input handler: 8 gives the base handler, 10 the Gingerbread one
		// and 11 the Honeycomb one.
		int[] levels = {8, 10, 11};
		Class<?>[] handlers = {InputHandler.class, GingerbreadInputHandler.class, HoneycombInputHandler.class};
		for (int i = 0; i < 3; ++i)
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", levels[i]);
			assertEquals(handlers[i], InputHandler.newInstance(null, false).getClass());
		}
	}

	@Test
	public void TextBox()
	{
		Start();
		EditText e = g.mTextEditor;
		ShadowInputMethodManager ime = shadowOf((InputMethodManager)g.mGameActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
		// An unknown font name yields no typeface, so the text box has to cope with a null
		// typeface.
		assertNull(StringRenderer.GetTypeFace("none"));
		r.ShowTextBox(0, 0, 100, 60, "abc", "none", 12);
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)e.getLayoutParams();
		assertEquals(View.VISIBLE, e.getVisibility());
		assertEquals("abc", e.getText().toString());
		// A box requested 60 high with font size 12 is laid out 80 high.
		assertEquals(80, p.height);
		// Setting the text from code and typing into the editor both report TextEditDone with the
		// current text.
		r.SetTextBoxText("ab");
		e.append("c");
		Has("TextEditDone(ab)", "TextEditDone(abc)");
		// Runs posted work before the box is moved, so the width used in the expected x is
		// settled.
		GameHarness.Idle();
		r.SetTextBoxCenterPos(300, 150);
		assertEquals(g.mParentView.getWidth() - 200 - e.getWidth() / 2, p.x);
		assertEquals(360, p.y);
		r.ShowKeyboard();
		assertTrue(ime.isSoftInputVisible());
		ShadowLog.clear();
		// The IME's Done action reports the text again and hides the soft keyboard.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Has("TextEditDone(abc)");
		assertFalse(ime.isSoftInputVisible());
		r.ShowKeyboard();
		r.HideKeyboard();
		assertFalse(ime.isSoftInputVisible());
		r.CloseTextBox();
		assertEquals(View.INVISIBLE, e.getVisibility());
		// With no editor, SetTextBoxText must return without throwing.
		g.mTextEditor = null;
		r.SetTextBoxText("x");
	}

	@Test
	public void Zeemote() throws Exception
	{
		g.mSettings.mEnableExternalControllers = true;
		ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// Bluetooth is disabled so that SyncExternalDevices has to ask for it to be enabled.
		bluetooth.setEnabled(false);
		Activity a = Start().get();
		ZeeMoteInput z = g.mZeemote;
		r.SyncExternalDevices();
		ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, i.intent.getAction());
		bluetooth.setEnabled(true);
		// An OK result with Bluetooth now on connects controller 0 and takes the wake lock.
		shadowOf(a).receiveResult(i.intent, Activity.RESULT_OK, null);
		Has("SetControllerConnected(0)");
		assertTrue(WakeLockHeld());
		// The private controller is read so that events can be built with it as their source.
		Controller k = ReflectionHelpers.getField(z, "mController");
		z.buttonPressed(new ButtonEvent(k, 3));
		z.buttonReleased(new ButtonEvent(k, 3));
		z.joystickMoved(new JoystickEvent(k, 127, -127));
		z.disconnected(new DisconnectEvent(k));
		// Button 3 maps to key 203. Joystick values of 127 and -127 arrive as 1.00 and -1.00.
		Has("KeyDown(203)", "KeyUp(203)", "JoystickEventMove(0, 1.00, -1.00)", "SetControllerDisconnected(0)");
		assertFalse(WakeLockHeld());
		ShadowLog.clear();
		g.mZeemote = null;
		// A fresh InitZeemote reports the connection from another thread, so the call is polled
		// for.
		g.InitZeemote();
		assertTrue(GameHarness.AwaitEngineCall("SetControllerConnected(0)"));
	}

	@Test
	public void IntroLocksDeviceAndExit()
	{
		g.mSettings.mNoIntroPhase = false;
		Activity a = Start().get();
		// With the intro phase on, the intro starts at state 0.
		assertEquals(0, g.IntroState);
		r.EnableScreenLock();
		assertTrue(WakeLockHeld());
		r.DisableScreenLock();
		assertFalse(WakeLockHeld());
		WifiManager.WifiLock w = g.TheWifiLock;
		g.GetWifiLock();
		// GetWifiLock reuses the existing lock object rather than making a new one.
		assertTrue(w == g.TheWifiLock);
		g.ReleaseWifiLock();
		assertFalse(w.isHeld());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
		assertEquals("d1", g.GetDeviceID());
		r.ExitApp();
		assertTrue(a.isFinishing());
		View v = g.mGLView;
		// OnDestroy detaches the GL view, clears GameBase.TheGame and tells the engine to tear
		// down and exit.
		g.OnDestroy();
		assertNull(v.getParent());
		assertNull(GameBase.TheGame);
		Has("NativePreDestroyContext()", "NativeExit()");
	}
}
