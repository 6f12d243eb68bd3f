/*
 * Plays background music with MediaPlayer and supplies no-op sound-effect hooks that subclasses
 * override. Construction first extracts mp3 entries from any wad asset to external storage, then
 * records whether other music is already active; if it is, LoadMusic and PlayMusic do nothing for
 * the object's lifetime. LoadMusic must come before PlayMusic and prefers the extracted file over
 * a raw resource. OnPause pauses the player, and OnResume reloads CurrentMusic and loops it.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundPlayerBase
{
	public float MusicVolume = 1.0f;
	
	/**
	 * Path of the last loaded track; OnResume reloads it, and StopMusic and OnDestroy clear it so
	 * nothing restarts.
	 */
	String CurrentMusic = null;
	MediaPlayer MusicPlayer = null;
	AudioManager mAudioManager = null;
	GameBase mGame;
	boolean mExternalMusicPlaying = false;	
	/**
	 * Starts true, so IsPaused reports paused until the first OnResume.
	 */
	boolean mPaused = true;		
   
	SoundPlayerBase(GameBase game) 
	{
		mGame = game;

		// false limits extraction to mp3 music; sound effects stay in the wad.
		ExtractAudioToLocalStorage(false);

		mAudioManager = (AudioManager) game.mGameActivity.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null)
		{
			mExternalMusicPlaying = mAudioManager.isMusicActive();
			if (mExternalMusicPlaying)
			{
				Log.d("SoundPlayerBase", "External music is playing");
			}
			else
			{
				Log.d("SoundPlayerBase", "No External music");
			}

		}

	}
	
	/**
	 * Base stub: -1 means no sample, so callers get nothing playable unless a subclass overrides
	 * this.
	 */
	public int LoadAudioFile(String file_name)
	{
		return -1;
	} ;  
	
	public void LoadAudioFile(String file_name, int sample_id) {};  

	public int PlayAudioSample(int id, int looping)
	{
		return -1;
	}; 
		
	public void StopAudioSample(int sound_id, int stream_id) {};  
	
	public void SetSFXVolume(float new_volume) {}; 
	
	public void SetStreamPitchScale(int stream_id, float pitch_scale) {}; 
	
	public void SetStreamVolume(int stream_id, float volume) {}; 

	boolean IsPaused()
	{
		return mPaused;
	}

	public void OnPause()
	{
		mPaused = true;

		if (MusicPlayer != null)
		{
			if (MusicPlayer.isPlaying())
				MusicPlayer.pause();
		}
	}
	
	public void OnResume()
	{
		mPaused = false;	
    
		if (CurrentMusic != null)
		{
			// LoadMusic releases the paused player and creates a fresh one, so the track restarts
			// from its beginning; -1 makes PlayMusic loop it.
			LoadMusic(CurrentMusic);
			PlayMusic(-1);
		}
	}	
	
	void OnDestroy()
	{
		if (MusicPlayer != null) 
		{
			try
			{
				MusicPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				Log.e(GameBase.TAG, "Mediaplayer can't be stopped - " + e.toString());
			}
			MusicPlayer.release();
			MusicPlayer = null;
		}
		CurrentMusic = null;
	}

	public void LoadMusic(String path)
	{
		// don't bother loading music if external music is playing
		if (mExternalMusicPlaying) return;
	
		CurrentMusic = path;

		// Releasing first keeps only one MediaPlayer alive; if the new track is not found,
		// MusicPlayer stays null and PlayMusic does nothing.
		if (MusicPlayer != null) 
		{
			MusicPlayer.stop();
			MusicPlayer.release();
			MusicPlayer=null;
		}

		File sd_music_file = new File(WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()), path);
		if (sd_music_file.exists())
		{
			MusicPlayer = MediaPlayer.create(mGame.mGameActivity,Uri.fromFile(sd_music_file));
		}
		else
		{
			Resources res = mGame.mGameActivity.getResources();
			
			Log.w("music", "LoadMusic  looking for " + path.substring(0, path.length()-4).replace('-', '_').toLowerCase());
			// The raw resource name drops the last four characters and maps '-' to '_' in lower
			// case: "Level-Two.mp3" becomes "level_two". A path shorter than four characters
			// throws here.
			int resource_id = res.getIdentifier(path.substring(0, path.length()-4).replace('-', '_').toLowerCase(), "raw", mGame.mGameActivity.getPackageName());
			if (resource_id != 0) 
			{
				MusicPlayer = MediaPlayer.create(mGame.mGameActivity,resource_id);
			}
			else
				Log.e("MINISQUADRON", "can't  find music resource");			
		}
		
	}
		
	public	void PlayMusic(int num_loops)
	{
		// don't bother playing music if other music is playing
		if (mExternalMusicPlaying) return;
	
		if (MusicPlayer != null) 		
		{
			try
			{					
				Log.d(GameBase.TAG, "Play music " + num_loops + " volume" + MusicVolume);			
			
				// Any count but 1 loops forever: 0, -1 and 3 all loop, and only 1 plays once.
				MusicPlayer.setLooping(num_loops != 1);			
				MusicPlayer.setVolume(MusicVolume, MusicVolume);
				MusicPlayer.start(); 						
			}
			catch (IllegalStateException e)
			{
				Log.e("Minisquadron", "can't start music");
			}
		}
	}	

	
	public void StopMusic()
	{
		// A stopped track is not restarted by OnResume.
		CurrentMusic = null;
		// Stop leaves the player in MediaPlayer's stopped state, where start throws, so LoadMusic
		// is needed before PlayMusic works again.
		if (MusicPlayer != null)
		{
			try
			{
				if (MusicPlayer.isPlaying())
				{
					MusicPlayer.stop();
				}
			}
			catch (IllegalStateException e)
			{
				Log.e("Minisquadron", "can't stop music");
			}
		}
	}
	
	public void SetMusicVolume(float new_volume)
	{
		float volume_change = MusicVolume - new_volume;
		// Changes under 0.0001 are ignored, e.g. going from 0.5 to 0.50005 keeps 0.5.
		if (Math.abs(volume_change) < 0.0001) return;
	
		MusicVolume = new_volume;
		
		if (MusicPlayer != null)
		{
			try
			{
				MusicPlayer.setVolume(MusicVolume, MusicVolume);
			}
			catch (IllegalStateException e)
			{
				Log.e(GameBase.TAG, "Can't set music volume " + e.toString());
			}
		}
	}	
	


/**
 * Scans the assets under the native root directory; for each wad asset the APK itself is opened
 * and read from the reported offset and size, and mp3 entries (plus ogg when extract_sfx is set)
 * are copied to the external data directory, skipping files already present at the entry's size.
 */
void ExtractAudioToLocalStorage(boolean extract_sfx)
{
	// extract compressed music and sounds from assets to local storage

	// if compressed music in assets
	mGame.ProcessAssets(mGame.mGameActivity.getAssets(), mGame.mSettings.mNativeRootDirectory,
		new GameBase.ProcessAssetsListener()
		{
			
			public void OnAssetFound(String asset_name, long offset, long size, boolean compressed) throws IOException
			{
				if (asset_name.endsWith(".mp3"))
				{
					Log.w(GameBase.TAG, "Found mp3 in assets but extrqct from apk not yet implemented");
				}
				else if (asset_name.endsWith(".wad"))
				{
					// found compressed audio in wad file				
					try
					{
						ApplicationInfo appinfo = mGame.mGameActivity.getPackageManager().getApplicationInfo(mGame.mGameActivity.getPackageName(), 0);			
						File apk_file = new File(appinfo.sourceDir);
						WadFileReader wad_file = new WadFileReader(apk_file, (int)offset, (int)size);
						// extract music, and sound effects only if requested
						wad_file.ExtractFilesOfType("mp3", WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()).getPath(), false);
						if (extract_sfx)
						{
							wad_file.ExtractFilesOfType("ogg", WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()).getPath(), false);
						}
					} 
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}				
				};			
			}			
		}
	);
}
  
}
