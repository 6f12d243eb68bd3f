/*
 * Serves as the shared Android-side base of a game whose logic lives in a native library. It loads
 * that library, registers the app's packaged assets and storage paths with it, and passes activity
 * lifecycle events, licensing results, Wi-Fi and Bluetooth discovery and saved-game file I/O
 * between the platform and native code. Startup runs in a fixed order: the constructor sets the
 * static TheGame and calls the subclass OnInit, OnApplicationInit hands file-system paths, locale
 * and version to native code, and StartGame runs InitialiseGame, which ends by building the GL
 * view either directly or after an intro sequence. Static entry points reach the live instance
 * through TheGame, and the saved-game functions share static stream fields, so they hold one open
 * write file and one open read file at a time.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public abstract class GameBase implements DRMSystem.DRMSystemCallback, BluetoothDiscovery.BluetoothDiscoveryCallback {

	/**
	 * Single live instance, set in the constructor and cleared in OnDestroy; static methods such
	 * as DoLicenseCheck, ShowKeyboard and the saved-game file functions dereference it, so they
	 * work only between those two points.
	 */
	public static GameBase TheGame;
	
	public String PRODUCT_NAME = "MiniSquadron";
	public static String TAG = "MiniSquadron";										// logging tag
	public static String PREFS_FILENAME = "AppPrefs";
	
    public Activity mGameActivity;
    public ViewGroup mOverlayView;
    public ViewGroup mParentView;
    public InputHandler mInputHandler;
    public GameView mGLView;														// main game GL view
    /**
     * Static flag raised in OnPause and SyncExternalDevices and lowered again in OnResume; this
     * class only writes it.
     */
    public static boolean WaitForActivity = false;		
    public EditText mTextEditor;
    public SoundPlayerBase mSoundPlayer;
    public Application mApplication;
    public GamePortalBase mGamePortal;
    boolean mWantsGamePortalAutoLogin = false;
    
	UUID mAppUUID = UUID.fromString("075f9ab0-dbaf-11df-937b-0800200c9a66");
	UUID mBTPlayUUID = UUID.fromString("eec1d060-e7aa-11df-9492-0800200c9a66");
	BluetoothDiscovery mBlueTooth;		// Bluetooth stuff
	ZeeMoteInput mZeemote;
	
    public OnlineStoreBase mOnlineStore;
	
    /**
     * Display facts computed by UpdateDeviceInfo once an activity exists; before that
     * mIsLandscapeByDefault keeps its default of false.
     */
    public class DeviceInfo {
    	public boolean mIsLandscapeByDefault;
    }
    
    public DeviceInfo mDeviceInfo = new DeviceInfo();
    
    // file IO
    public static FileOutputStream SavedGameDataOutputStream;
    /**
     * OpenGameDataFileForRead and OpenGameDataFileForWrite open these internal-storage streams;
     * the SD-card twins stay null when no card is mounted or the card file cannot be used, and the
     * read and write functions check the SD twins first.
     */
    public static FileInputStream SavedGameDataInputStream;
    public static FileInputStream SDSavedGameDataInputStream;
    public static FileOutputStream SDSavedGameDataOutputStream;

    // ***********************************************
    // Settings
    // ***********************************************
    public class GameSettings {
    	public boolean mAutoInit = true;
    	public boolean mEnableMotionControls = false;									// enable accelerometer and other motion controls
    	public boolean mEnableExternalControllers = false;
    	public boolean mAutoChooseGLContext = true;
    	public int mGLVersion = 1;
    	public float mRenderSurfaceScale = 0.75f;
    	public String mUncompressedFileExtension = ".mp3";								// files with this extension will be marked as 'uncompressed'
    	/**
    	 * Asset folder scanned by RegisterFileSystem; its length is cut from each found path, so
    	 * native asset names start just below this folder.
    	 */
    	public String mNativeRootDirectory = "resources";								// location of files relative to root assets directory
        public boolean UseOpenFeint = true;
        /**
         * InitialiseGame replaces this with the stored auto_init_game_portal preference when one
         * exists; mInitGamePortalOnAppStartup chooses when the automatic sign-in happens, in
         * OnApplicationInit when true and otherwise once the intro ends.
         */
        public boolean mAutoInitGamePortal = true;
        public boolean mInitGamePortalOnAppStartup = false;
        public boolean UseBlueToothDiscovery = false;
        public boolean mKeepAwakeAlways = false;
        public String mNativeLibraryName = "minisquadron";
        
        public String mStoreURLPrefix = "http://market.android.com/details?id=";
        public boolean mStoreButtonOverride = false;
    	public String mStoreButtonTextOverride = "";
    	
    	public boolean mAsyncMusicPlaying = true;										// music playing is handled asynchronously
    	public boolean mUseSoundPoolAudio = false;										// use the SoundPool based player on older devices
    	public boolean mNoIntroPhase = true;											// there is no separate intro state before native game - game starts instantly
    }
    public GameSettings mSettings = new GameSettings();
    
    
    // *************************************
    // Ads
    // *************************************
    public InAppAds mAds = null;
    
    // wifi
    MiniSquadronWifiDiscovery WifiDiscovery;
    WifiManager.MulticastLock TheMultiCastLock = null;
    WifiManager.WifiLock TheWifiLock = null;

    // analytics
    public AnalyticsBase mAnalytics = null;
    
    // wakelock
    private PowerManager.WakeLock mWakeLock = null;									// Used for preventing screen lock when gaming only
    /**
     * When set, OnResume posts a finish of the activity to the UI thread.
     */
    protected boolean mExitOnResume = false;
    // licensing
    protected DRMSystem mDRMSystem;
    
	/**
	 * TheGame is assigned before OnInit so subclass code can already reach it, and OnInit runs
	 * before the native library loads so it can change mNativeLibraryName. Because OnInit is
	 * called from this superclass constructor, the subclass's own field initialisers have not run
	 * yet when it executes. A library that fails to load only logs a warning; later native calls
	 * then throw UnsatisfiedLinkError, which several startup calls catch.
	 */
	public GameBase() {
		WifiDiscovery = null;
        mAds = null;
        // licensing
        mDRMSystem = new NullDRM();
        
        Log.d(TAG, "1");
        TheGame = this;
        Log.d(TAG, "running on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        
        
        OnInit();
        
	    LoadNativeLibrary(mSettings.mNativeLibraryName);							// primary native library containing game

	    // optional library containing android specific JNI calls
	    LoadNativeLibrary("api10");
	}
	
	public void LoadNativeLibrary(String library_name) {
	    // load the native library
	    try {
	    	System.loadLibrary(library_name);
	    } catch (UnsatisfiedLinkError e) {
	        Log.w(TAG, "unable to load native library "+library_name);
	    }
	}

	abstract protected void OnInit();
	
	/**
	 * Must run before StartGame, because the asset-registration callback in RegisterFileSystem
	 * reads mApplication. Native code receives the APK path with offset 0, the SD data directory
	 * from WadFileReader and the internal files directory. SetLocale gets a language code such as
	 * "en". The locale and version calls share one try, so when the native library is missing the
	 * version call is skipped as well.
	 */
	public void OnApplicationInit(Application app) {
	    // register filesystem

	    mApplication = app;
	    
	    PackageManager pkmgr = app.getPackageManager();
	    try {
	         ApplicationInfo appinfo=pkmgr.getApplicationInfo(app.getPackageName(), 0);
	         String internal_storage_path = app.getFilesDir().getAbsolutePath();
	         NativeFileSystemInit(appinfo.sourceDir, 0, WadFileReader.GetSDDataDir(app.getPackageName()).getAbsolutePath(), internal_storage_path);
	    } catch(PackageManager.NameNotFoundException pnnfe){
	        Log.e(TAG, pnnfe.getMessage());
	    }
	    
	    try {

		    // set locale
			String locale = Locale.getDefault().getLanguage();
			Log.d(TAG, "Locale is "+locale);
	        SetLocale(locale);
	        
	        // set version string
	        SetAppVersionString(pkmgr.getPackageInfo(app.getPackageName(), 0).versionName);
		} catch (UnsatisfiedLinkError ex) {} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		
        // openfeint init
        if (mSettings.UseOpenFeint && mGamePortal != null) {
        	InitGamePortal();
            
            if (mSettings.mAutoInitGamePortal && mSettings.mInitGamePortalOnAppStartup) {
        		mGamePortal.SignIn();
        	}
        }
	}
	
	public void PostNativeInit() {
	}
	
	/**
	 * Any exception from portal setup disables both the Java portal and its native counterpart, so
	 * the game keeps running without it.
	 */
	public void InitGamePortal() {
		if (mGamePortal != null) {
            try {
            	
                mGamePortal.InitGamePortal(true, this);
                EnableGamePortal(mSettings.UseOpenFeint);
            } catch (Exception e) {
            	mGamePortal.Enable(false);
            	EnableGamePortal(false);										// inform native code that openfeint is disabled
            }
    	}
	}
    
	/**
	 * Stores the activity that every later call uses, then runs the whole InitialiseGame sequence
	 * synchronously.
	 */
	public void StartGame(Activity activity) {
	
		mGameActivity = activity;
		
		InitialiseGame();
	}
	
    /**
     * A display of 800x480 pixels gives true and 480x800 gives false; a square display counts as
     * portrait. The metrics describe the orientation at the moment of the call.
     */
    void UpdateDeviceInfo() {
    	DisplayMetrics dm = new DisplayMetrics();
    	mGameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	// determine if display is landscape by default, or portrait
    	mDeviceInfo.mIsLandscapeByDefault = (dm.widthPixels > dm.heightPixels);
    }
    
    protected void PreInitialiseGame() {}
    
	/**
	 * The DRM check starts first, and assets are registered with native code before anything
	 * native might read them. Sound, the Wi-Fi lock and discovery, device info, stored
	 * preferences, the wake lock, external controllers, the store and the subclass hook follow.
	 * IncrementIntro comes last, and it is the step that leads to the GL view. Native calls that
	 * may be missing are each wrapped in their own UnsatisfiedLinkError catch.
	 */
	protected void InitialiseGame() {
	    PreInitialiseGame();
	    
	    mDRMSystem.Init(mGameActivity, this);
	    
	    Log.d(TAG, "4");
	    	
	    AssetManager assetManager = mGameActivity.getAssets();	        
	    
	    // register custom filesystem with native code
	    RegisterFileSystem(assetManager, mSettings.mNativeRootDirectory);
	    Log.d(TAG, "5");

	    // initialise sounds
	    if (mSoundPlayer == null) {
	    	if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9)
	    		mSoundPlayer = new SoundPlayerBase(this);
	    	else if (mSettings.mUseSoundPoolAudio)
	    		mSoundPlayer = new SoundPlayerSoundPool(this);
	    	else
	    		mSoundPlayer = new SoundPlayerAudioTrack(this);					// default audio implementation
	    }
	    Log.d(TAG, "6");
	    
	    // do initial wifi lock
	    GetWifiLock();
	    
	    // initialise network discovery
	    WifiDiscovery = new MiniSquadronWifiDiscovery(this);
	    // initialise bluetooth discovery
	    try {
	    	SetUseBluetoothDiscovery(mSettings.UseBlueToothDiscovery);
	    } catch(UnsatisfiedLinkError e) {}
	    
	    try {
	        SetDeviceInfo(android.os.Build.MANUFACTURER,
	        android.os.Build.MODEL);
	    } catch (UnsatisfiedLinkError ex) { }

	    UpdateDeviceInfo();
	    Log.d(TAG, "7");

	    // access shared preferences
		SharedPreferences settings = mGameActivity.getSharedPreferences(PREFS_FILENAME, 0);
		mSettings.mAutoInitGamePortal = settings.getBoolean("auto_init_game_portal", mSettings.mAutoInitGamePortal);
		
	    // create wake lock
	    PowerManager pm = (PowerManager) mGameActivity.getSystemService(Context.POWER_SERVICE); 
	    
	    // Reference counting is off, so the repeated acquire calls from OnResume and network
	    // discovery are all undone by the single release in DisableScreenLock; ON_AFTER_RELEASE
	    // resets the user-activity timer on release, so the screen does not go dark at that
	    // instant.
	    mWakeLock =
	    	pm.newWakeLock(
	    		PowerManager.ON_AFTER_RELEASE |
	    		PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
	    		"MyWakeLock");
	    mWakeLock.setReferenceCounted(false);
	    if (mSettings.mKeepAwakeAlways)
	    	EnableScreenLock();
	    
	    try {
	    	EnableExternalControllers(mSettings.mEnableExternalControllers);
	    } catch (UnsatisfiedLinkError ex) { }
	    // An empty override leaves the native store button text untouched.
	    if (mSettings.mStoreButtonTextOverride.length() != 0)
	    	SetStoreButtonTextOverride(mSettings.mStoreButtonTextOverride);
	    
	    InitZeemote();
	    
	    // initialise online store
	    if (mOnlineStore != null) {
	    	mOnlineStore.Init(mGameActivity);
	    }
	    
	    OnInitialised();
	    
	    InitAds();
	    
	    IncrementIntro();
	}

	protected void OnInitialised() {}
	
	public void SetDeviceID(String id) {}
	
	/**
	 * Reads the activity through TheGame rather than this instance, so StartGame must have run on
	 * the current game first.
	 */
	public String GetDeviceID() {
		return Settings.Secure.getString(GameBase.TheGame.mGameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Without an intro phase the view is built at once on the calling thread, after a portal
	 * sign-in when auto-init is on and no sign-in took place at startup. Otherwise the first intro
	 * step is posted to the UI thread.
	 */
	public void IncrementIntro() {
		
		if (mSettings.mNoIntroPhase) {
			if (mGamePortal != null && mSettings.mAutoInitGamePortal && !mSettings.mInitGamePortalOnAppStartup)
        		mGamePortal.SignIn();
			
			OnReadyForMainActivity();
		} else {
			mGameActivity.runOnUiThread(new Runnable() {
				public void run() {
					UpdateIntro();
				}
			});
		}
	}
	
	/**
	 * Starts at -1 so the first UpdateIntro call reports state 0.
	 */
	protected int IntroState = -1;
	
	// advance the intro state
	public void UpdateIntro() {
		// Each call advances one step and asks OnIntroStateChanged whether the intro is over. The
		// default answers true, so without an override the first call, with state 0, already ends
		// it. An override that returns false leaves the GL view unbuilt until UpdateIntro is
		// called again and the hook returns true.
		IntroState++;
		
		if (OnIntroStateChanged(IntroState)) {
			// all intro over - begin openfeint login
			mGameActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mGamePortal != null && mSettings.mAutoInitGamePortal && !mSettings.mInitGamePortalOnAppStartup)
		        		mGamePortal.SignIn();
					OnReadyForMainActivity();
				}
			});
		}
	}
	
	public boolean OnIntroStateChanged(int state) {return true;}
	
	/**
	 * The notice appears only when a portal exists, is enabled and does not sign in automatically.
	 * The flag is committed before the dialog is shown, so the notice never repeats, even if the
	 * app closes while it is open.
	 */
	public void OnNativeIntroComplete() {
		// check if user wants openfeint for the first time
		if (mGamePortal != null && mSettings.UseOpenFeint && !mSettings.mAutoInitGamePortal) {
			// access shared preferences
			SharedPreferences settings = mGameActivity.getSharedPreferences(PREFS_FILENAME, 0);
			
			boolean done_notice = settings.getBoolean("done_game_portal_autoinit_notice", false);
			if (!done_notice) {
				// mark as done
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("done_game_portal_autoinit_notice", true);
				editor.commit();
		    	AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
		    	builder.setMessage("Openfeint allows your high scores to to be shared across the world. Tap the icon in the bottom right corner to join/sign in")
		    	.setCancelable(false)
		    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		}
	}
	
	/**
	 * Builds the GL view from the GL settings and links the input handler with the view in both
	 * directions. The view fills mParentView when a parent was given and otherwise becomes the
	 * whole content view. Focus is requested through the UI thread, and the null check there
	 * covers OnDestroy clearing the view before that runnable runs.
	 */
	public void OnReadyForMainActivity() {
	    
	    // create and attach renderer
	    mGLView = GameView.newInstance(mGameActivity, this, mSettings.mAutoChooseGLContext, true, mSettings.mGLVersion, mSettings.mRenderSurfaceScale);

	    // create and attach motion controls
	    mInputHandler = InputHandler.newInstance(mGameActivity, mSettings.mEnableMotionControls);
	    mGLView.SetInputHandler(mInputHandler);

	    // attach directly to content view
	    if (mParentView != null) {
	    	mParentView.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    } else
	    	mGameActivity.setContentView(mGLView);
	    
	    mInputHandler.SetGameView(mGLView);
	    
	    // set focus to renderer
	    mGameActivity.runOnUiThread(new Runnable() {
	    	public void run() {
	    	    if (mGLView != null) {
	    	    	mGLView.requestFocus();
	    	    }
	    	}
	    	});
	    
	    // successfully initialised activity
	    Log.d(TAG, "8");		
	}
	
	/**
	 * Both lock methods do nothing before InitialiseGame creates the wake lock, and release is
	 * skipped while the lock is not held.
	 */
	void EnableScreenLock() {
		if (mWakeLock != null)
			mWakeLock.acquire();
	}
	
	void DisableScreenLock() {
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
	}
	
	/* LICENSE HANDLING */
	static String mLicenseStatusText;
    
	/**
	 * The outcome arrives later through the DRMSystemCallback methods below, not as a return
	 * value.
	 */
	public static void DoLicenseCheck() {
		TheGame.mDRMSystem.DoCheck();
	}
	
    private void displayResult(final String result) {
    	mLicenseStatusText = result;
    }
    
	/**
	 * Activity.showDialog has to run on the UI thread, so DialogLauncher carries the id there; the
	 * ids are the ones handled by OnCreateDialog.
	 */
	public void ShowDialogOnUIThread(int code) {
		mGameActivity.runOnUiThread(new DialogLauncher(code));
	}
	

    class DialogLauncher implements Runnable {
    	int mCode;
    	DialogLauncher(int code) {
    		mCode = code;
    	}
        public void run() {
            mGameActivity.showDialog(mCode);
        }
    }
	
	@Override
	public void OnDRMStartBusy(String message) {
		ShowProgressDialog(true, message);
	}
	@Override
	public void OnDRMStopBusy() {
		ShowProgressDialog(false, "");
	}
	/**
	 * Success only records the text and requests no dialog.
	 */
	@Override
	public void OnDRMCheckSuccess() {
		if (!mGameActivity.isFinishing())
			displayResult("User is licensed");
	}
	/**
	 * The failure, message and error paths each store the text and then request their dialog, and
	 * all three skip both steps while the activity is finishing.
	 */
	@Override
	public void OnDRMCheckFailure(String error_string) {
		if (!mGameActivity.isFinishing()) {
			displayResult(error_string);
			ShowDialogOnUIThread(DIALOG_NOT_LICENSED_ID);
		}
	}
	public void ShowLicenseMessage(String error_string) {
		if (!mGameActivity.isFinishing()) {
			displayResult(error_string);
			ShowDialogOnUIThread(DIALOG_LICENSE_MESSAGE);
		}
	}
	@Override
	public void OnDRMCheckError(String error_string) {
		if (!mGameActivity.isFinishing()) {
			displayResult(error_string);
			ShowDialogOnUIThread(DIALOG_LICENSE_ERROR_ID);
		}
	}
	
// *************************************
// Ads manager functions
// *************************************
	

	public void InitAds() {
	}

	public void ShowAds(boolean enable) {
	}
	
	public void OnCreateOptionsMenu(Menu menu) {
	}
	
	public boolean OnOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	public void OnStoreButtonPressed() {
		// used by some activities that require it
	}
	
	/**
	 * Opens the bundled info page from the APK assets in WebViewActivity, passed as the "url"
	 * extra.
	 */
	public void OnInfoButtonPressed() {
		Intent intent = new Intent(mGameActivity, WebViewActivity.class);
		intent.putExtra("url", "file:///android_asset/infopage/index.html");
		mGameActivity.startActivity(intent);
	}
	
	ProgressDialog mProgressDialog;
	
	
	/**
	 * Starter and stopper both run on the UI thread, so mProgressDialog is only read and written
	 * there; a stop with no open dialog does nothing.
	 */
	private class ProgressDialogStarter implements Runnable {
		String mText;
		ProgressDialogStarter(String text) {
			mText = text;
		}
        public void run() {
        	mProgressDialog = ProgressDialog.show(mGameActivity, "", mText);
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
	
	private class ProgressDialogStopper implements Runnable {
        public void run() {
        	if (mProgressDialog != null) {
        		mProgressDialog.dismiss();
        		mProgressDialog = null;
        	}
        }
    }

	public void ShowProgressDialog(boolean enable, String text) {
		if (enable) {
			mGameActivity.runOnUiThread(new ProgressDialogStarter(text));
		} else {
			mGameActivity.runOnUiThread(new ProgressDialogStopper());
		}
	}
	
    /**
     * Each value serves as a showDialog id and must stay distinct from the others.
     */
    final static int DIALOG_NOT_LICENSED_ID = 0;
    final static int DIALOG_LICENSED_ID = 1;
    final static int DIALOG_LICENSE_ERROR_ID = 2;
    final static int FACEBOOK_STORY_POSTED_ID = 3;
    final static int OPENFEINT_ACHIEVEMENT_UNLOCKED_ID = 4;
    final static int DIALOG_CHECK_WIFI = 5;
    final static int DIALOG_LICENSE_MESSAGE = 6;
    
	/**
	 * Opens the store listing for this package through an ACTION_VIEW intent; the address prefix
	 * is written out here rather than read from mStoreURLPrefix.
	 */
	protected AlertDialog.Builder Dialog_NotLicensed_AddNeutralButton(AlertDialog.Builder builder) {
    	return (builder
    	    	.setNeutralButton("Purchase", new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int id) {
    	    			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+mGameActivity.getPackageName()));
    	    			mGameActivity.startActivity(marketIntent);
    	    		}
    	    	}));
	}
	
	/**
	 * The button closes the activity; the DRM system supplies its caption.
	 */
	protected AlertDialog.Builder Dialog_NotLicensed_AddNegativeButton(AlertDialog.Builder builder) {
    	return (builder
    		.setNegativeButton(mDRMSystem.GetExitButtonText(), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				mGameActivity.finish();
    			}
    		}));
	}
	
	// functions to call on dialog creation
	protected Dialog Dialog_NotLicensed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);

        // Without braces this if governs only the Retry button, whose click runs the DRM check
        // again; the purchase test and the exit button that follow apply every time. The dialog
        // cannot be cancelled, so its buttons are the only way to close it.
        if (mDRMSystem.AllowRetries())		// retries allowed
	        builder = (builder
	            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	mDRMSystem.DoCheck();
	                }
	            }));
	        
	        if (mDRMSystem.AllowPurchases())	// purchases allowed
		        builder = Dialog_NotLicensed_AddNeutralButton(builder);
	        
	        builder = Dialog_NotLicensed_AddNegativeButton(builder);
	        
	        return builder.setMessage(mLicenseStatusText)
	        	.setCancelable(false)
	        	.create();
	}
	
protected Dialog Dialog_ShowLicenseMessage() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        builder = (builder
            			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int id) {
            				}
            			}));
        

        return builder.setMessage(mLicenseStatusText)
        	.setCancelable(false)
        	.create();
	}
	
	
	protected Dialog Dialog_Licensed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        return builder.setMessage(mLicenseStatusText)
        	.setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .create();
	}
	
	protected Dialog Dialog_CheckWifi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        return builder.setMessage("Please ensure that you are connected to a wifi network")
        	.setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .create();
	}
	
	/**
	 * Shown for DRM check errors; unlike the other Ok dialogs, its Ok button also finishes the
	 * activity.
	 */
	protected Dialog Dialog_Error() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        return builder.setMessage(mLicenseStatusText)
        	.setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	mGameActivity.finish();
                }
            })
            .create();
	}
	
	/**
	 * Maps each dialog id to its builder; an id with no case, such as 4 or 1's neighbours not
	 * listed here, returns null.
	 */
	public Dialog OnCreateDialog(int id) {
        switch(id) {
        case DIALOG_NOT_LICENSED_ID:
            return Dialog_NotLicensed();
        case DIALOG_LICENSED_ID:
        	return Dialog_Licensed();
        case DIALOG_LICENSE_ERROR_ID:
            return Dialog_Error();
        case DIALOG_CHECK_WIFI:
            return Dialog_CheckWifi();
        case DIALOG_LICENSE_MESSAGE: 
        	return Dialog_ShowLicenseMessage();
        case FACEBOOK_STORY_POSTED_ID:
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
	        	return builder.setMessage("Successfully posted on facebook!")
	        	.setCancelable(false)
	            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            })
	            .create();
	        }
        default:
            return null;
        }
	}
    
	/**
	 * Created once and kept until ReleaseWifiLock. Reference counting is off, so the repeated
	 * acquires from InitialiseGame and OnResume are undone by one release. If setup or acquire
	 * throws, the field is cleared and the next call creates a fresh lock. All four lock methods
	 * are synchronized, so creation and release of the shared lock fields never interleave.
	 */
	public synchronized void GetWifiLock() {
		if (TheWifiLock == null)
			TheWifiLock = ((WifiManager)mGameActivity.getSystemService( Context.WIFI_SERVICE )).
        createWifiLock("minisquadron_wifi"); 		// Create a lock on wifi. This enables the app to stay connected to wifi and not use a cell
		if (TheWifiLock != null) {
			try {			
				TheWifiLock.setReferenceCounted(false);
				TheWifiLock.acquire();
			} catch (Exception e) { TheWifiLock = null; }
		}
	}

	public synchronized void ReleaseWifiLock() {
		if (TheWifiLock != null) {
				TheWifiLock.release();
				TheWifiLock = null;
		}
	}
	
	/**
	 * Unlike the Wi-Fi lock, a new multicast lock is created on every call and replaces the field.
	 */
	public synchronized void GetMulticastLock() {
		TheMultiCastLock = ((WifiManager)mGameActivity.getSystemService( Context.WIFI_SERVICE )).
			createMulticastLock("fliing_lock");

		if (TheMultiCastLock != null) {
			TheMultiCastLock.setReferenceCounted(false);
			TheMultiCastLock.acquire();
		}
	}

	public synchronized void ReleaseMulticastLock() {
		if (TheMultiCastLock != null) {
			TheMultiCastLock.release();
			TheMultiCastLock = null;
		}
	}
	
	/**
	 * Creates the discovery helper on first use and returns false when the device has no Bluetooth
	 * adapter. The native connection list is emptied and finalised first, so no old entries show
	 * until devices are found. For a server, the user is asked to make the device discoverable for
	 * 300 seconds while the server starts at once. For a client, a disabled adapter leads to an
	 * enable request and an early false, and StartClient is left to onActivityResult. Any other
	 * request code starts nothing but still returns true.
	 */
	public boolean ActivateBluetooth(int request_code) {
		boolean result;
		if (mBlueTooth == null)
			mBlueTooth = new BluetoothDiscovery(this, "discover"+TAG, mAppUUID, TAG, mBTPlayUUID, this);
		BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth_adapter == null) {
			result = false;
		} else {
			ClearAvailableNetworkConnections();
			FinaliseAvailableNetworkConnections();
			
			if (request_code == REQUEST_ENABLE_BT_FOR_SERVER) {
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				mGameActivity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT_DISCOVERABILITY);
				mBlueTooth.StartServer();
			} else if (request_code == REQUEST_ENABLE_BT_FOR_CLIENT) {
				if (!bluetooth_adapter.isEnabled()) {
		    		Intent enable_bt_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                mGameActivity.startActivityForResult(enable_bt_intent, request_code);
	                return false;
				} else {
	        	    mBlueTooth.StartClient();
				}
			}
			result = true;
		}
		return result;
	}
	
	public void OnBluetoothDiscoveryCompleted() {
		// device discovery procedure completed
		ClearAvailableNetworkConnections();
		// Rebuilds the whole native list from the valid discovered devices each time. Every entry
		// uses the game port.
		for (int i=0; i<mBlueTooth.mDevicesInfo.size(); ++i) {
			// Entries whose mValid is false are left out of the native list.
			if (mBlueTooth.mDevicesInfo.elementAt(i).mValid) {
				// update list of available devices
				Log.d(TAG, "Bluetooth opponent "+mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName()+" at "+mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress);
				SetAvailableNetworkConnection(mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName(),
						mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress, MiniSquadronWifiDiscovery.GAME_PORT);
			}
		}
		FinaliseAvailableNetworkConnections();
	}
	
	public void OnBluetoothDeviceFound(BluetoothDevice device) {
	}
	
	/**
	 * Each time a matching device appears, this rebuilds the whole list exactly as
	 * OnBluetoothDiscoveryCompleted does, so the native list holds every valid device found so far
	 * and not just the new one.
	 */
	public void OnCompatibleBluetoothDeviceFound(BluetoothDevice device) {
		// new device found
		ClearAvailableNetworkConnections();
		for (int i=0; i<mBlueTooth.mDevicesInfo.size(); ++i) {
			if (mBlueTooth.mDevicesInfo.elementAt(i).mValid) {
				// update list of available devices
				Log.d(TAG, "Bluetooth opponent "+mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName()+" at "+mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress);
				SetAvailableNetworkConnection(mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName(),
						mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress, MiniSquadronWifiDiscovery.GAME_PORT);
			}
		}
		FinaliseAvailableNetworkConnections();
	}
    
	/**
	 * Returns 0 bytes while no Bluetooth helper exists; otherwise it passes on the helper's count.
	 */
	int ReceiveNetworkData(byte[] buffer, int num_bytes) {
		if (mBlueTooth == null)
			return 0;
		return mBlueTooth.ReceiveNetworkData(buffer, num_bytes);
	}
	
	void SendNetworkData(byte[] buffer, int num_bytes) {
		if (mBlueTooth != null)
			mBlueTooth.SendNetworkData(buffer, num_bytes);
	}
	
	/**
	 * Finds the device by the name that SetAvailableNetworkConnection gave to native code.
	 */
	void OpenNetworkConnection(String device_name) {
		if (mBlueTooth != null)
			mBlueTooth.OpenNetworkConnection(mBlueTooth.FindDiscoveredDevice(device_name));
	}
	
	void CloseNetworkConnection() {
		mBlueTooth.CloseNetworkConnection();
	}
	
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult;
     * REQUEST_ENABLE_BT_FOR_SERVER is only compared in ActivateBluetooth and never sent to the
     * system.
     */
    static final int REQUEST_ENABLE_BT_FOR_SERVER = 1;
    static final int REQUEST_ENABLE_BT_FOR_CLIENT = 2;
    static final int REQUEST_ENABLE_BT_DISCOVERABILITY = 3;
    static final int REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES = 4;
    
    /**
     * For the discoverability request the platform returns the granted duration as the result
     * code, so any positive value counts as accepted and the server is started; a refusal starts
     * nothing. The other two requests need RESULT_OK. External-device sync re-enters
     * SyncExternalDevices, which now finds the adapter enabled.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES) {
            if (resultCode == Activity.RESULT_OK) {
            	SyncExternalDevices();
            }
        } else if (requestCode == REQUEST_ENABLE_BT_DISCOVERABILITY) {
        	if (resultCode > 0) {
        		mBlueTooth.StartServer();
        	}
        }
        else if (requestCode == REQUEST_ENABLE_BT_FOR_CLIENT) {
            if (resultCode == Activity.RESULT_OK) {
        	    mBlueTooth.StartClient();
            }
        }
    }

    // network discovery control
	void BeginNetworkDiscovery() {
		// Keeps the screen on while searching. Bluetooth activation is posted to the UI thread
		// because it may start system activities, while Wi-Fi discovery is called directly.
		Log.d("MINISQUADRON", "Begin network discovery");
		
		EnableScreenLock();
		if (mSettings.UseBlueToothDiscovery) {
			mGameActivity.runOnUiThread(new Runnable() {
	        	public void run() {
	        		ActivateBluetooth(REQUEST_ENABLE_BT_FOR_CLIENT);
	        		}});
		}
		else
			WifiDiscovery.BeginNetworkDiscovery();
	}
	/**
	 * Releases the wake lock whether or not it was taken, and stops the Bluetooth client only if
	 * the helper was ever created.
	 */
	void EndNetworkDiscovery() {
		Log.d("MINISQUADRON", "End network discovery");
		
		DisableScreenLock();
		if (mSettings.UseBlueToothDiscovery) {
			if (mBlueTooth != null)
				mBlueTooth.StopClient();
		}
		else
			WifiDiscovery.EndNetworkDiscovery();
	}
	/**
	 * Host-side counterpart of BeginNetworkDiscovery: Bluetooth mode takes the server path of
	 * ActivateBluetooth and Wi-Fi mode starts broadcasting.
	 */
	void BeginNetworkDiscoveryBroadcast() {
		Log.d("MINISQUADRON", "Begin network discovery broadcast");
		EnableScreenLock();
		if (mSettings.UseBlueToothDiscovery) {
			mGameActivity.runOnUiThread(new Runnable() {
	        	public void run() {
	        		ActivateBluetooth(REQUEST_ENABLE_BT_FOR_SERVER);
	        		}});
		}
		else
			WifiDiscovery.BeginNetworkDiscoveryBroadcast();
	}
	void EndNetworkDiscoveryBroadcast() {
		Log.d("MINISQUADRON", "End network discovery broadcast");
		
		DisableScreenLock();
		if (mSettings.UseBlueToothDiscovery) {
			if (mBlueTooth != null)
				mBlueTooth.StopClient();
		}
		else
			WifiDiscovery.EndNetworkDiscoveryBroadcast();
	}
	
/* system file system callbacks */
	interface ProcessAssetsListener {
		/**
		 * Called once per file found, with an offset and size that locate its bytes inside the
		 * APK; compressed is false only for names that carry the uncompressed suffix.
		 */
		public void OnAssetFound(String asset_name, long offset, long size, boolean compressed) throws IOException;
	}
	
	/**
	 * Starts the scan at depth 0.
	 */
	void ProcessAssets(AssetManager assetManager, String path, ProcessAssetsListener callback) {
		ProcessAssets(assetManager, path, callback, 0);
	}

	/**
	 * Walks the asset tree depth first. Each name is first opened as a file; when openFd throws,
	 * the name is treated as a folder and scanned one level deeper. Recursion stops past depth 10,
	 * which allows eleven levels counting the start. A failure to list a folder is logged and ends
	 * the scan of that folder.
	 */
	void ProcessAssets(AssetManager assetManager, String path, ProcessAssetsListener callback, int level) {
      AssetFileDescriptor fd;
      if (level > 10)
    	return;
      try {
        String [] files=assetManager.list(path);
        if (path.length()>0)
          path += "/";
        for(int i=0; i<files.length; ++i) {
          fd = null;
          try {
        	  String file_name = files[i];
        	  fd = assetManager.openFd(path+file_name);
        	  long start_offset = fd.getStartOffset();
        	  long length = fd.getLength();
        	  fd.close();

        	  // A name counts as uncompressed when it ends with the configured suffix and has a
        	  // dot eight characters from its end. With the default ".mp3", "music.ogg.mp3" has a
        	  // dot at index 5 of 13, qualifies, and is reported as "music.ogg". "music.mp3" fails
        	  // the dot test and stays compressed under its full name. The fixed cut of four
        	  // characters matches a four-character suffix.
        	  boolean uncompressed = file_name.endsWith(mSettings.mUncompressedFileExtension) && file_name.length() > 8 && (file_name.charAt(file_name.length() - 8) == '.');
        	  // strip trailing extension if found
        	  if (uncompressed)
        		  file_name = file_name.substring(0, file_name.length() - 4);
        	  // The root prefix is removed: with root "resources" and path "resources/sounds/",
        	  // the name becomes "/sounds/music.ogg".
        	  callback.OnAssetFound(path.substring(mSettings.mNativeRootDirectory.length()) + file_name, start_offset, length, !uncompressed);
          } catch (IOException e) {
        	  if (fd != null)
        		  fd.close();
        	  // if failed to load file then it is a directory
        	  if (files[i] != "") {	// skip empty names
        		  ProcessAssets(assetManager, path + files[i], callback, level + 1);
        	  }
          }
        }
      }catch(IOException e) {
        Log.e(TAG, e.getMessage());
      }
    }
	
  protected static native void NativeRegisterAsset(String asset_name, long offset, long size, String apk_path);
  /**
   * Registers each asset found with native code, together with the APK path, which is looked up
   * through mApplication for each asset, so OnApplicationInit must have run first. The compressed
   * flag from the scan is not passed on.
   */
  void RegisterFileSystem(AssetManager asset_manager, String path) {
	  ProcessAssets(asset_manager, path, new ProcessAssetsListener() {
		  public void OnAssetFound(String asset_name, long offset, long size, boolean compressed) throws IOException {
			  PackageManager pkmgr = mApplication.getPackageManager();
			  try {
				  ApplicationInfo appinfo=pkmgr.getApplicationInfo(mApplication.getPackageName(), 0);
				  NativeRegisterAsset(asset_name, offset, size, appinfo.sourceDir);
			  } catch(PackageManager.NameNotFoundException pnnfe){
				  Log.e(TAG, pnnfe.toString());
			  }
		  }
	  });
  }
	
	  
	/**
	   * This is the main file handling setup.
	   */
	  private static native void NativeFileSystemInit(String apk_path, long offset, String sd_data_dir, String internal_data_dir);

	  /**
	   * The native connection list is updated as a batch: clear it, make one
	   * SetAvailableNetworkConnection call per entry, then finalise, as the Bluetooth callbacks
	   * do.
	   */
	  protected static native void ClearAvailableNetworkConnections();
	  protected static native void SetAvailableNetworkConnection(String name, String ip_address, int port);
	  protected static native void FinaliseAvailableNetworkConnections();
	  protected static native void SetUseBluetoothDiscovery(boolean use_bluetooth);
	  private static native void SetDeviceInfo(String manufacturer, String model);
	  protected static native String GetPlayerName();
	  protected static native void SetLocale(String country_code);
	  public static native void SetAppVersionString(String version);
	  protected static native void NotifyBluetoothPeerConnected(String address);
	  
	    /**
	     * Only the fully mounted read-write state counts, so read-only media fails this test.
	     */
	    public static boolean IsSDCardAvailable() {
	        String state = Environment.getExternalStorageState();

	        return Environment.MEDIA_MOUNTED.equals(state);
	    }
	  
	  /*
	   * Saved game data is written both to the SD card (when available) and to
	   * internal storage; reads prefer the SD card copy.
	   */
	  static boolean OpenGameDataFileForWrite(String file_name) {
		  // The result reflects only the internal file: any SD failure is swallowed and just
		  // leaves SDSavedGameDataOutputStream null. Both files are opened with truncation, so
		  // each write session replaces the earlier contents.
		  boolean result = true;
		  try {
			  SDSavedGameDataOutputStream = null;
			  
			  if (IsSDCardAvailable()) {
				  File sd_card = Environment.getExternalStorageDirectory();
				  
				  String data_dir_rel_path = "android/data/" + TheGame.mGameActivity.getPackageName() + "/files/";
				  File data_dir = new File(sd_card, data_dir_rel_path);
				  // The results of mkdirs and createNewFile are ignored; the exists check below
				  // decides whether the SD stream opens, which also covers a file that was already
				  // there.
				  data_dir.mkdirs();
				  
				  File output_file = new File(data_dir, file_name);
				  output_file.createNewFile();
				  
				  if (!output_file.exists())
					  Log.w(TAG, "Can't create save file on SD card: " + data_dir_rel_path + file_name);
				  else
					  SDSavedGameDataOutputStream = new FileOutputStream(output_file);
			  }
		  } catch (IOException e) {
		  }

		  try {
			  SavedGameDataOutputStream = TheGame.mGameActivity.openFileOutput(file_name, Context.MODE_PRIVATE);
		  } catch (IOException e) {
		    result = false;
		  }
		  return result;
	  }

	  static boolean OpenGameDataFileForRead(String file_name) {
		  // When an SD copy exists it is read and the internal file is never opened; otherwise the
		  // internal file is opened, and a missing one makes the result false. An error on the SD
		  // side also returns false without trying internal storage.
		  boolean result;
		  try {
			  SDSavedGameDataInputStream = null;
			  if (IsSDCardAvailable()) {
				  File sd_card = Environment.getExternalStorageDirectory();
				  
				  File input_file = new File(sd_card, "android/data/" + TheGame.mGameActivity.getPackageName() + "/files/" + file_name);
				  
				  if (input_file.exists())
					  SDSavedGameDataInputStream = new FileInputStream(input_file);
			  }
			  if (SDSavedGameDataInputStream == null)
				  SavedGameDataInputStream = TheGame.mGameActivity.openFileInput(file_name);
			  result = true;
		  } catch (IOException e) {
		    result = false;
		  }
		  return result;
	  }

	  /**
	   * Reads from whichever stream OpenGameDataFileForRead chose. The result is the count read,
	   * -1 at end of file as InputStream.read gives, or 0 after an I/O error, so 0 and -1 both
	   * mean that no bytes arrived.
	   */
	  static int GameDataFileRead(byte[] buffer, int num_bytes) {
	  	int bytes_read = 0;
	    try {
	    	if (SDSavedGameDataInputStream != null) {
	    		bytes_read = SDSavedGameDataInputStream.read(buffer, 0, num_bytes);
	    	} else
	    		bytes_read = SavedGameDataInputStream.read(buffer, 0, num_bytes);
		  } catch (IOException e) {
		    Log.e("Savegamedata", "read error");
		  }
	    return bytes_read;
	  }

	  /**
	   * Each buffer goes to the SD copy first and then to the internal file, keeping both copies
	   * identical; an exception on the SD write skips the internal write for that buffer.
	   */
	  static void GameDataFileWrite(byte[] buffer, int num_bytes) {
	    try {
	    	if (SDSavedGameDataOutputStream != null)
	    		SDSavedGameDataOutputStream.write(buffer, 0, num_bytes);
	    	SavedGameDataOutputStream.write(buffer, 0, num_bytes);
	    } catch (IOException e) {
	      Log.e("Savegamedata", "write  error");
	    }
	  }

	  /**
	   * Flushes and closes both write streams; the fields are not cleared, and the next
	   * OpenGameDataFileForWrite replaces them.
	   */
	  static void CloseWriteGameDataFile() {
	    try {
	    		if (SavedGameDataOutputStream != null) {
	    			SavedGameDataOutputStream.flush();
	    			SavedGameDataOutputStream.close();
	    		}
	    		if (SDSavedGameDataOutputStream != null) {
	    			SDSavedGameDataOutputStream.flush();
	          SDSavedGameDataOutputStream.close();
	    		}
	    } catch (IOException e) {}
	  }

	  static void CloseReadGameDataFile() {
		  try {
			  if (SavedGameDataInputStream != null) {
			      SavedGameDataInputStream.close();
			  }
			  if (SDSavedGameDataInputStream != null) {
	          SDSavedGameDataInputStream.close();
			  }
		  } catch (IOException e) {}
	  }
	  
	  public void DownloadDataFile(String url) {
	  }
	  
	  // request exit from activity (i.e. app button 'Exit')
	  public void RequestExit() {
		  mGameActivity.finish();
	  }

	  /**
	   * Tears down the store, sound and GL view, detaching the view from its parent before
	   * dropping the reference. TheGame is cleared last, after which static entry points that go
	   * through it can no longer reach this instance.
	   */
	  public void OnDestroy() {
		    if (mOnlineStore != null)
		    	mOnlineStore.OnDestroy();
		    
		    mSoundPlayer.OnDestroy();

		    mGLView.OnDestroy();
		    // get parent view
		    ViewGroup vg = (ViewGroup)mGLView.getParent();
		    // detach renderer from view hierarchy
		    vg.removeView(mGLView);
		    TAG = null;
		    mGLView = null;
		    
		    TheGame = null;
	  }
	  
	  /**
	   * WaitForActivity is raised first, and native code is suspended before the GL view is asked
	   * to pause. The wake lock and Wi-Fi lock are dropped here and taken again in OnResume.
	   */
	  public void OnPause() {
		    if (mOnlineStore != null)
		    	mOnlineStore.OnPause();
		    
		    WaitForActivity = true;

		    if (mGLView != null) {
		    	mGLView.mRenderer.NativeSuspend();
		    	mGLView.RequestPause();
		    }

		    // Locks taken for gameplay are dropped while paused; OnResume takes the wifi lock again,
		    // and the wake lock when mKeepAwakeAlways is set.
		    DisableScreenLock();
		    ReleaseWifiLock();
		    
		    mSoundPlayer.OnPause();

		    if (mAnalytics != null)
		    	mAnalytics.OnAppPause();
		    
	  }

	  public void OnResume() {

		    Log.d(TAG, "onResume");
		    
		    // The finish is only posted, so the resume steps in the block below still run once
		    // even when the activity is about to close.
		    if (mExitOnResume)
		    	mGameActivity.runOnUiThread(new Runnable() {
		    		public void run() {
				    	mGameActivity.finish();
		    		}});
		    
		    {
		    	GetWifiLock();
		    	if (mSettings.mKeepAwakeAlways)
		    		EnableScreenLock();
			    WaitForActivity = false;
			    
			    if (mGLView != null) {
			    	mGLView.onResume();
				    mGLView.requestFocus();
			    }
			    
			    mSoundPlayer.OnResume();
		        
		        if (mOnlineStore != null)
		        	mOnlineStore.OnResume();
			    
			    if (mAnalytics != null)
			    	mAnalytics.OnAppResume();
			}
	  }

	  public void OnStop() {
		    if (mOnlineStore != null)
		    	mOnlineStore.OnStop();
	  }

	  /**
	   * Both keyboard methods go through TheGame and its input handler, which exists only after
	   * OnReadyForMainActivity has run.
	   */
	  public static void ShowKeyboard() {
		  Log.d(TAG, "Showkeyboard");
		  TheGame.mInputHandler.ShowKeyboard();
	  }
	  
	  public static void HideKeyboard() {
		  Log.d(TAG, "HideKeyboard");
		  TheGame.mInputHandler.HideKeyboard();
	  }
	  
	  /**
	   * Creates and initialises the controller helper at most once, and only when external
	   * controllers are enabled.
	   */
	  public void InitZeemote() {
    	if (mSettings.mEnableExternalControllers && mZeemote == null) {
	    	mZeemote = new ZeeMoteInput();
	    	mZeemote.Init(mGameActivity, this);
    	}
	  }
	
	  /**
	   * Does nothing unless external controllers are enabled, and sets WaitForActivity before
	   * either path. A disabled adapter leads to an enable request whose RESULT_OK re-enters this
	   * method. A device with no adapter goes straight to connecting.
	   */
	  public void SyncExternalDevices() {
		  if (mSettings.mEnableExternalControllers) {
	    		WaitForActivity = true;
	            BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
	            if ((bluetooth_adapter != null) && (!bluetooth_adapter.isEnabled()))
	            {
	                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	                mGameActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES);
	            } else {
	            	InitZeemote();
	            	mZeemote.Connect();
	            }
		  }
	  }
	  
	  /** Native methods that call into the  NDK code. */
	  public static native void SetDefaultPlayerName(String player_name);			// set name of player
	  public static native void SetNativeDeviceID(String device_id);				// set system specific device id
	  protected static native void SetAppWaiting(boolean is_waiting);
	  protected static native void EnableGamePortal(boolean enable);
	  protected static native void EnableInfoButton(boolean enable);
	  protected static native void EnableMultiplayer(boolean enable);
	  protected static native void SetStoreButtonTextOverride(String text);
	  
	  protected static native void SetPreferredNetworkIP(String ip_string);
	  
	  protected static native void EnableExternalControllers(boolean enable);
	  private static native void SetLowSpecGPU(boolean setlowspecgpu); 
}
