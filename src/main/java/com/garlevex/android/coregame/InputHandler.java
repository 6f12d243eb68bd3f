/*
 * Turns Android input into calls on the engine's native entry points. newInstance picks the
 * handler class by API level and, when asked, registers it for accelerometer readings; the game
 * view then feeds it touches and keys. The keyboard methods work on the in-game text editor held
 * by GameBase.TheGame.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hands the game view's touches and keys, and the accelerometer when motion controls are on, to
 * the engine. Touches are in render surface units.
 */
public class InputHandler implements View.OnTouchListener, View.OnKeyListener, SensorEventListener
{
	Context mContext;
	View mGameView;

	InputHandler(Context context)
	{
		mContext = context;
	}

	public static InputHandler newInstance(Activity activity, boolean enable_motion_controls)
	{
		InputHandler input_handler;
		// API level 11 and up gets HoneycombInputHandler, 9 and 10 get GingerbreadInputHandler,
		// older devices this base class.
		if (Build.VERSION.SDK_INT >= 11)
			input_handler = new HoneycombInputHandler(activity);
		else if (Build.VERSION.SDK_INT >= 9)
			input_handler = new GingerbreadInputHandler(activity);
		else
			input_handler = new InputHandler(activity);

		if (enable_motion_controls)
		{
			SensorManager sensor_manager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Without an accelerometer, no motion events are sent.
			if (accelerometer != null)
				sensor_manager.registerListener(input_handler, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		return input_handler;
	}

	public void SetGameView(View v)
	{
		mGameView = v;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		// Touches come in view pixels; scaling gives render surface pixels, so with a scale of 0.5
		// a touch at x 400 reaches the engine as 200.
		float scale = GameBase.TheGame.mSettings.mRenderSurfaceScale;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// A second finger going down or up is reported as a plain down or up, told apart by its
		// pointer id.
		if (action == MotionEvent.ACTION_POINTER_DOWN)
			action = MotionEvent.ACTION_DOWN;
		else if (action == MotionEvent.ACTION_POINTER_UP)
			action = MotionEvent.ACTION_UP;

		// A move carries every pointer, so each is sent; other actions concern only the pointer at
		// index.
		if (action == MotionEvent.ACTION_MOVE)
		{
			for (int i = 0; i < event.getPointerCount(); ++i)
				TouchEvent(action, event.getPointerId(i), event.getX(i) * scale, event.getY(i) * scale);
		}
		else
			TouchEvent(action, event.getPointerId(index), event.getX(index) * scale, event.getY(index) * scale);
		return true;
	}

	/**
	 * The volume keys stay with the system.
	 */
	public boolean onKey(View v, int key_code, KeyEvent event)
	{
		// Returning false lets the system change the volume.
		if (key_code == KeyEvent.KEYCODE_VOLUME_UP || key_code == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		// Other key actions are consumed but not passed to the engine.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			KeyDown(key_code);
		else if (event.getAction() == KeyEvent.ACTION_UP)
			KeyUp(key_code);
		return true;
	}

	public void onSensorChanged(SensorEvent event)
	{
		AccelerometerEvent(event.values[0], event.values[1], event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	InputMethodManager GetInputMethodManager()
	{
		return (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * The keyboard types into the in-game text box.
	 */
	public void ShowKeyboard()
	{
		EditText editor = GameBase.TheGame.mTextEditor;
		if (editor != null)
		{
			editor.requestFocus();
			GetInputMethodManager().showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void HideKeyboard()
	{
		EditText editor = GameBase.TheGame.mTextEditor;
		if (editor != null)
			GetInputMethodManager().hideSoftInputFromWindow(editor.getWindowToken(), 0);
		// Gives focus back to the game view so keys reach onKey again.
		if (mGameView != null)
			mGameView.requestFocus();
	}

	/** Entry points into the engine. */
	public static native void KeyDown(int key_code);
	public static native void KeyUp(int key_code);
	public static native void JoystickEventMove(int joystick, float x, float y);
	public static native void SetControllerConnected(int controller);
	public static native void SetControllerDisconnected(int controller);
	public static native void TextEditDone(String text);
	static native void TouchEvent(int action, int pointer_id, float x, float y);
	static native void AccelerometerEvent(float x, float y, float z);
}
