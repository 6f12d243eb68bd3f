/*
 * Drives the native game engine from a GLSurfaceView and gives that engine Java calls back into
 * the game. Surface creation runs NativeInit and then posts PostNativeInit to the UI thread. A
 * surface change passes the new size to NativeResize. Each frame marks the app as waiting on the
 * activity and then runs NativeUpdate. Most other methods forward to the shared GameBase.TheGame
 * or to the mGame passed in, for sound, save files, networking, text input, stores and analytics.
 * Calls that touch views or start activities are posted with runOnUiThread, because renderer
 * callbacks run on the GLSurfaceView render thread.
 */
package com.garlevex.android.coregame;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.net.InetAddress;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The suppression covers the deprecated Build.VERSION.SDK string and AbsoluteLayout, both used
 * below.
 */
@SuppressWarnings("deprecation")
public class GameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Last size reported by onSurfaceChanged. It stays 0 until the first surface change.
	 */
	int mSurfaceSizeX, mSurfaceSizeY;
	GameBase mGame;
	/**
	 * Holds the watcher added by the latest ShowTextBox, so the next call can remove it before
	 * adding a new one.
	 */
	TextWatcher mTextWatcher;
	
	GameRenderer(GameBase game)
	{
		mGame = game;
		
		Log.w("renderer", "About to init");
		
		// Calling TestNative here means the native library must already be loaded when a renderer
		// is built, or construction throws UnsatisfiedLinkError.
		Log.w("Renderer", "Test Native:" + TestNative());
	}
	
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	// Build.VERSION.SDK is the API level as a string, so "8" parses to 8, and that number is
    	// passed on to NativeInit.
    	int sdk_version = Integer.parseInt(Build.VERSION.SDK);

		Log.w("Renderer", "Surface created. api level " + sdk_version);
		String device_id = mGame.GetDeviceID();
		
		// The path keeps literal quote characters: for a product name Foo, the argument is
		// "resources/Foo/Foo.gml" with the quotes included.
		NativeInit("\"resources/" + mGame.PRODUCT_NAME + "/" + mGame.PRODUCT_NAME + ".gml\"", sdk_version, device_id);
		
		Log.w("renderer", "Done NativeInit");
        
        // finish initialization on the UI thread
        mGame.mGameActivity.runOnUiThread(new Runnable() {
            	public void run()
            	{
            		// Runs on the UI thread only after NativeInit has returned on the render
            		// thread, so the native side is set up before PostNativeInit.
            		mGame.PostNativeInit();
            	}
            });
    }
	
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
    	mSurfaceSizeX = w;
    	mSurfaceSizeY = h;
    	
		Log.w("renderer", "Surface changed to size:" + mSurfaceSizeX + " x " + mSurfaceSizeY);
    	// Called on every size change, including the first one after creation, so the native side
    	// always gets the current surface size.
    	NativeResize(mSurfaceSizeX, mSurfaceSizeY);
    }
	
	public void onDrawFrame(GL10 gl)
	{
		try
		{
			// An UnsatisfiedLinkError from this call is swallowed, so NativeUpdate still runs each
			// frame.
			GameBase.SetAppWaiting(GameBase.WaitForActivity);
		}
		catch(UnsatisfiedLinkError e) {}

		NativeUpdate();
	}
	
	/**
	 * Volume calls go straight to the sound player on the calling thread, with no UI thread hop.
	 */
	public void            SetMusicVolume  (float v)      { GameBase.TheGame.mSoundPlayer.SetMusicVolume(v); }
	public void            SetSFXVolume    (float v)      { GameBase.TheGame.mSoundPlayer.SetSFXVolume(v); }
	
	public int     LoadAudioFile   (String file_name)         {return GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name);}
	/**
	 * This overload appends the extension: "shot" is loaded as "shot.ogg" under the given sample
	 * id. The one-argument form passes the name unchanged.
	 */
	public void            LoadAudioFile   (String file_name, int sample_id)  {GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name + ".ogg", sample_id);}
	public int     PlayAudioSample (int sample_index, int loop_flags, float pitch_scale){return GameBase.TheGame.mSoundPlayer.PlayAudioSample(sample_index, loop_flags);}
	public void            StopAudioSample (int sample_index, int stream_id)    {GameBase.TheGame.mSoundPlayer.StopAudioSample(sample_index, stream_id);}
	
	/**
	 * Static twins of the methods above, with the same routing through GameBase.TheGame, usable
	 * without a renderer instance.
	 */
	public static int     StaticLoadAudioFile   (String file_name)         {return GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name);}
	public static void            StaticLoadAudioFile   (String file_name, int sample_id)  {GameBase.TheGame.mSoundPlayer.LoadAudioFile(file_name + ".ogg", sample_id);}
	public static int     StaticPlayAudioSample (int sample_index, int loop_flags, float pitch_scale){return GameBase.TheGame.mSoundPlayer.PlayAudioSample(sample_index, loop_flags);}
	public static void            StaticStopAudioSample (int sample_index, int stream_id)    {GameBase.TheGame.mSoundPlayer.StopAudioSample(sample_index, stream_id);}

	public void            SetStreamPitchScale(int stream_id, float pitch_scale) {GameBase.TheGame.mSoundPlayer.SetStreamPitchScale(stream_id, pitch_scale);}
	public void            SetStreamVolume(int stream_id, float volume) {GameBase.TheGame.mSoundPlayer.SetStreamVolume(stream_id, volume);}
	
	public void 			LoadMusic(final String file_name)
	{
		//optionally run the music call on the UI thread
		final boolean use_async_music = GameBase.TheGame.mSettings.mAsyncMusicPlaying;
		
		// The flag is read at call time. When it is set, this returns before the load happens, and
		// later music calls queue behind it on the UI thread in the same order.
		if(use_async_music)
		{
	        GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
	        	public void run() 
	        	{
	        		GameBase.TheGame.mSoundPlayer.LoadMusic(file_name);
	        	}
	        });
		}
		else
		{
	        GameBase.TheGame.mSoundPlayer.LoadMusic(file_name);
		}
	}
	
	//Plays looping music
	void PlayMusic(final int num_loops)
	{
		//optionally run the music call on the UI thread
		final boolean use_async_music = GameBase.TheGame.mSettings.mAsyncMusicPlaying;

		if(use_async_music)
		{
			GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
			      public void run() 
			      {
			    	  GameBase.TheGame.mSoundPlayer.PlayMusic(num_loops);
			      }});
		}
		else
		{
			GameBase.TheGame.mSoundPlayer.PlayMusic(num_loops);
		}
	}
	
	//Stops music, on the UI thread when music calls are async
	void StopMusic()
	{
		// Follows mAsyncMusicPlaying as LoadMusic and PlayMusic do, so a stop stays in order with them.
		if(!GameBase.TheGame.mSettings.mAsyncMusicPlaying)
		{
			GameBase.TheGame.mSoundPlayer.StopMusic();
			return;
		}
	    GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
	      public void run() 
	      {
	    	  GameBase.TheGame.mSoundPlayer.StopMusic();
	      }});
	}
	
	
	/**
	 * Save file calls delegate to static GameBase methods: open a file, read or write with a byte
	 * count, then close the matching side.
	 */
	boolean OpenGameDataFileForWrite(String file_name) {return GameBase.OpenGameDataFileForWrite(file_name);}
	boolean OpenGameDataFileForRead(String file_name) {return GameBase.OpenGameDataFileForRead(file_name);}
	int     GameDataFileRead(byte[] b, int bytes) {return GameBase.GameDataFileRead(b, bytes);}
	void    GameDataFileWrite(byte[] b, int bytes) {GameBase.GameDataFileWrite(b, bytes);}
	void    CloseReadGameDataFile() {GameBase.CloseReadGameDataFile();}
	void    CloseWriteGameDataFile() {GameBase.CloseWriteGameDataFile();}
	void    BeginNetworkDiscovery() { GameBase.TheGame.BeginNetworkDiscovery(); }
	void    EndNetworkDiscovery() { GameBase.TheGame.EndNetworkDiscovery(); }
	void    BeginNetworkDiscoveryBroadcast() { GameBase.TheGame.BeginNetworkDiscoveryBroadcast(); }
	void    EndNetworkDiscoveryBroadcast() { GameBase.TheGame.EndNetworkDiscoveryBroadcast(); }
	
	public void ShowKeyboard()
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
		      public void run() 
		      {
		    	  GameBase.ShowKeyboard();
		      }});
	}
	
	public void HideKeyboard()
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
		      public void run() 
		      {
		    	  GameBase.HideKeyboard();
		      }});
	}
	
    void ShowWebPage(String url_name)
    {
    	Uri uri = Uri.parse(url_name);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	mGame.mGameActivity.startActivity(intent);
    }

	void ShowStoreWebPage(String url_name)
	{
		// With the override set, the game's own handler runs and url_name is ignored. Otherwise
		// the prefix and the name are joined with no separator added.
		if(mGame.mSettings.mStoreButtonOverride)
		{
			mGame.OnStoreButtonPressed();
		}
		else
		{
			Log.d(GameBase.TAG, "showing store webpage: " + mGame.mSettings.mStoreURLPrefix + url_name);
			Uri uri = Uri.parse(mGame.mSettings.mStoreURLPrefix + url_name);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mGame.mGameActivity.startActivity(intent);
		}
	}
	
	void ShowInfoPage()
	{
		mGame.OnInfoButtonPressed();
	}

	void PublishOnFacebook(String story)
	{
		// A new thread is started for each call. Nothing here waits for it.
		FacebookThread fb_thread = new FacebookThread(mGame, story);
        fb_thread.start();
	}
	
	void ShareSocialNetworkMessage(final String title, final String story)
	{
		// Share via implicit intent
    	mGame.mGameActivity.runOnUiThread(new Runnable() {
    		public void run()
    		{
    			// The story goes in the message text and the title in the subject. The chooser
    			// lets the player pick the app that receives them.
    			Intent sharing_intent = new Intent(android.content.Intent.ACTION_SEND);     
    			sharing_intent.setType("text/plain");
    			sharing_intent.putExtra(android.content.Intent.EXTRA_TEXT, story);
    			sharing_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
    			mGame.mGameActivity.startActivity(Intent.createChooser(sharing_intent, "Share using"));
    		}
    	});
	}
	
	void OpenFeintStartup(String app_name, String display_name, String product_key, String secret_key)
	{
		//wait a second before signing in
		try
		{
			// Blocks the calling thread for one second before posting the sign-in.
			Thread.sleep(1000);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		mGame.mGameActivity.runOnUiThread(new Runnable() {
		      public void run()
		      {
		    	  // The null check runs later, on the UI thread, so a portal set during the wait
		    	  // is still used.
		    	  if(mGame.mGamePortal != null)
		    	  {
		    		  mGame.mGamePortal.SignIn();
		    	  }
		      }
		});
	}
	
	void OpenFeintLaunchDashboard()
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		if(mGame.mGamePortal != null)
	    		{
	    			mGame.mGamePortal.LaunchDashboard();
	    		}
	    	}});
	}
	
	void OpenFeintLaunchDashboardWithLeaderboard(final String leaderboard_id)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		if(mGame.mGamePortal != null)
	    		{
	    			mGame.mGamePortal.LaunchDashboardWithLeaderboard(leaderboard_id);
	    		}
	    	}
	    });
	}
	
	void OpenFeintSubmitScore(final String leaderboard_id, final int score)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		if(mGame.mGamePortal != null)
	    		{
	    			// Reuses the string variant, with null in place of the extra string.
	    			mGame.mGamePortal.SubmitScoreWithString(leaderboard_id, score, null);
	    		}
	    	}});
	}
	
	void OpenFeintSubmitScoreWithString(final String leaderboard_id, final int score, final String string)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		if(mGame.mGamePortal != null)
	    		{
	    			mGame.mGamePortal.SubmitScoreWithString(leaderboard_id, score, string);
	    		}
	    	}});
	}
	
	void OpenFeintUnlockAchievement(final String string)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		if(mGame.mGamePortal != null)
	    		{
	    			mGame.mGamePortal.UnlockAchievement(string);
	    		}
	    	}});
	}
	
	int    ReceiveNetworkData(byte[] b, int bytes) {return mGame.ReceiveNetworkData(b, bytes);}
	void   SendNetworkData(byte[] b, int bytes) {mGame.SendNetworkData(b, bytes);}
	void    OpenNetworkConnection(String ip_address) {mGame.OpenNetworkConnection(ip_address);}
	void    CloseNetworkConnection() {mGame.CloseNetworkConnection();}

	/**
	 * Despite its name, this only posts GameBase.DoLicenseCheck to the UI thread.
	 */
	void InitOpenGL()
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		GameBase.DoLicenseCheck();
	    	}});
	}
	
	void RequestPlatformProductInfo(String platform, String product_id)
	{
		// Only logs the request. No product info is fetched here.
		Log.d(GameBase.TAG, "RequestPlatformProductInfo " + platform + " " + product_id);
	}
	
	void RequestPurchaseProduct(String platform, final String product_id, final String request_id)
	{
		Log.d(GameBase.TAG, "RequestPurchaseProduct " + platform + " " + product_id);
		
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		// If no online store is set, the purchase request is dropped with no reply.
	    		if(GameBase.TheGame.mOnlineStore != null)
	    		{
	    			GameBase.TheGame.mOnlineStore.RequestPurchaseProduct(product_id, request_id);
	    		}
	    	}});
	}
	
	void ExitApp()
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				mGame.RequestExit();
			}});
	}
	
	/**
	 * Native methods throw UnsatisfiedLinkError unless a matching native implementation has been
	 * loaded.
	 */
	private static native String TestNative();
	private       native void   NativeInit(String resource_path, int sdk_version, String device_id);
	private       native void   NativeUpdate();
	private       native void   NativeResize(int w, int h);
	public        native void   NativeSuspend();
	public        native void   NativeResume();
	public        native void   NativeExit();
	public static native void   NativePreDestroyContext();
	public static native float  GetFrameTime();
	void EnableScreenLock()       { mGame.EnableScreenLock(); }
	void DisableScreenLock()      { mGame.DisableScreenLock(); }
	
	void RefreshNetworkInformation()
	{
		InetAddress ip_address = MiniSquadronWifiDiscovery.GetLocalIpAddress();

		if(ip_address != null)
		{
			String ip_string = ip_address.toString().substring(1);
			GameBase.SetPreferredNetworkIP(ip_string);
		}
	}
	
	void VerifyWifi()
	{
		InetAddress ip_address = MiniSquadronWifiDiscovery.GetLocalIpAddress();

		// A null address means no local network address was found.
		if(ip_address == null)
		{
			// Asks the player to check the wifi connection when no local address is found.
			mGame.ShowDialogOnUIThread(GameBase.DIALOG_CHECK_WIFI);
		}
	}
	
	void SyncExternalDevices()
	{
		GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		mGame.SyncExternalDevices();
	    	}
		});
	}
	
	void OnIntroComplete()
	{
		GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				mGame.OnNativeIntroComplete();
			}
		});
	}
	
	public void ShowAds(final boolean enable)
	{
		GameBase.TheGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		mGame.ShowAds(enable);
	    	}
		});
	}
	
	void DownloadDataFile(final String url)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable() {
	    	public void run()
	    	{
	    		mGame.DownloadDataFile(url);
	    	}
		});
	}
	
	/**
	 * View changes are posted to the UI thread, while the listeners below are attached on the
	 * calling thread.
	 */
	void ShowTextBox(int x, int y, final int sizex, final int sizey, String text, final String font_name, final float font_size)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(mGame.mTextEditor != null)
				{
					Typeface font = StringRenderer.GetTypeFace(font_name);
					if(font != null)
					{
						mGame.mTextEditor.setTypeface(font);
					}

					mGame.mTextEditor.setVisibility(View.VISIBLE);
					mGame.mTextEditor.setTextSize(font_size);
					mGame.mTextEditor.setText(text);

					AbsoluteLayout.LayoutParams layout_params = (AbsoluteLayout.LayoutParams) mGame.mTextEditor.getLayoutParams();
					layout_params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					// The height is converted from render-surface units to view pixels: sizey 60
					// with scale 2.0 gives 30.
					layout_params.height = (int)(sizey / mGame.mSettings.mRenderSurfaceScale);
					mGame.mTextEditor.setLayoutParams(layout_params);
				}
			}
		});
		
	    if(mGame.mTextEditor != null)
	    {
	    	mGame.mTextEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView v, int action_id, KeyEvent event)
				{
					//finish editing on done/go/send, enter, back or key release
					if(action_id == EditorInfo.IME_ACTION_DONE
					   ||action_id == EditorInfo.IME_ACTION_GO
					   ||action_id == EditorInfo.IME_ACTION_SEND
					   ||action_id == EditorInfo.IME_ACTION_UNSPECIFIED
					   ||(event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
					                        ||event.getKeyCode() == KeyEvent.KEYCODE_BACK
					                        ||event.getAction() == KeyEvent.ACTION_UP)))
					{
						// Hands the whole current text to the input handler, then hides the
						// keyboard through the UI thread.
						InputHandler.TextEditDone(mGame.mTextEditor.getText().toString());
						HideKeyboard();
						
						//consume event
						return true;
					}
					
					// Returning false lets the default editor handling run for other actions.
					return false;
				}
			});

	    	// One watcher at a time, so each change is reported once however often the box is shown.
	    	mGame.mTextEditor.removeTextChangedListener(mTextWatcher);
	    	mGame.mTextEditor.addTextChangedListener(mTextWatcher = new TextWatcher() {

	    	    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
	    	    	// Reports the full current text on every change, not just the changed part.
	    	    	InputHandler.TextEditDone(mGame.mTextEditor.getText().toString());
	    	    }

	    	    public void afterTextChanged(Editable s) {} 

	    	    public void beforeTextChanged(CharSequence s, int arg1,int arg2, int arg3) {}});
	    }
	}
	
	void CloseTextBox()
	{
		mGame.mGameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(mGame.mTextEditor != null)
				{
					// Only hides the box. Its text stays until the next ShowTextBox or
					// SetTextBoxText.
					mGame.mTextEditor.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	void SetTextBoxText(final String text)
	{
		//only update the editor when the text differs
		if(mGame.mTextEditor != null && !text.equals(mGame.mTextEditor.getText().toString()))
		{
			mGame.mGameActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Checked again because the editor can change between posting and running.
					if(mGame.mTextEditor != null)
					{
						mGame.mTextEditor.setText(text);
					}
				}
			});
		}
	}
	
	void SetTextBoxCenterPos(final int x, final int y)
	{
		mGame.mGameActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(mGame.mTextEditor != null)
				{
					AbsoluteLayout.LayoutParams layout_params = (AbsoluteLayout.LayoutParams) mGame.mTextEditor.getLayoutParams();
					//the coordinates are rotated relative to the parent view
					layout_params.x = (int)(mGame.mParentView.getWidth() - y / mGame.mSettings.mRenderSurfaceScale - mGame.mTextEditor.getWidth() / 2);
					// Centering uses the height that ShowTextBox set, so it should run after
					// ShowTextBox. Both calls post to the same UI queue, so they run in call
					// order. Example: x 300, scale 2, height 30 gives 150 - 15 = 135; with parent
					// width 800, y 200 and an editor width of 100, the new x is 800 - 100 - 50 =
					// 650.
					layout_params.y = (int)(x / mGame.mSettings.mRenderSurfaceScale) - layout_params.height / 2;
					mGame.mTextEditor.setLayoutParams(layout_params);
				}
			}
		});
	}
	
	public static AssetManager NativeGetAssetManager()
	{
		// Requires GameBase.TheGame and its activity to be set before the call.
		return GameBase.TheGame.mGameActivity.getAssets();
	}
	
	public void TrackAnalyticsEvent(String cat, String action, String label, int value)
	{
		// Analytics is optional. With no tracker set, events are ignored.
		if(GameBase.TheGame.mAnalytics != null)
		{
			GameBase.TheGame.mAnalytics.TrackEvent(cat, action, label, value);
		}
	}
	
	public void TrackAnalyticsPageView(String page)
	{
		if(GameBase.TheGame.mAnalytics != null)
		{
			GameBase.TheGame.mAnalytics.TrackPageView(page);
		}
	}
}
