package com.garlevex.android.coregame;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game's GL view. Its render surface is mRenderSurfaceScale times the view's size, and its
 * touches and keys go to the input handler.
 */
public class GameView extends GLSurfaceView
{
	GameRenderer mRenderer;
	float mRenderSurfaceScale;
	boolean mPaused;

	GameView(Activity activity)
	{
		super(activity);
	}

	/**
	 * With auto_choose_gl_context off, a 16 bit RGB surface with a depth buffer is chosen.
	 * preserve_gl_context keeps the GL context while the game is paused.
	 */
	public static GameView newInstance(Activity activity, GameBase game, boolean auto_choose_gl_context, boolean preserve_gl_context, int gl_version, float render_surface_scale)
	{
		GameView view = new GameView(activity);
		view.mRenderSurfaceScale = render_surface_scale;
		if (gl_version > 1)
			view.setEGLContextClientVersion(gl_version);
		if (!auto_choose_gl_context)
			view.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		view.setPreserveEGLContextOnPause(preserve_gl_context);
		view.mRenderer = new GameRenderer(game);
		view.setRenderer(view.mRenderer);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		return view;
	}

	@Override
	protected void onSizeChanged(int w, int h, int old_w, int old_h)
	{
		super.onSizeChanged(w, h, old_w, old_h);
		getHolder().setFixedSize((int)(w * mRenderSurfaceScale), (int)(h * mRenderSurfaceScale));
	}

	public void SetInputHandler(InputHandler input_handler)
	{
		setOnTouchListener(input_handler);
		setOnKeyListener(input_handler);
	}

	public void RequestPause()
	{
		mPaused = true;
		onPause();
	}

	/**
	 * The engine is resumed only after a pause, so it never gets a resume before its init.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (!mPaused)
			return;
		mPaused = false;
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.NativeResume();
			}});
	}

	/**
	 * Tears the engine down on the GL thread, and waits for it before the view is detached.
	 */
	public void OnDestroy()
	{
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			public void run() {
				GameRenderer.NativePreDestroyContext();
				mRenderer.NativeExit();
				done.countDown();
			}});
		try {
			done.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {}
	}
}
