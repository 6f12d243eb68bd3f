/*
 * Adds sound effects through a SoundPool to the music player it extends. Each distinct file name
 * gets a slot from 0 to 59: mFileNames maps slot to name and SoundLookup maps slot to the
 * SoundPool sound id. LoadAudioFile(name) returns that slot, loading the file on first use, and
 * callers pass the slot to PlayAudioSample and StopAudioSample. Pausing and resuming also pause
 * and resume every SoundPool stream.
 */
package com.garlevex.android.coregame;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundPlayerSoundPool  extends SoundPlayerBase
{
	public float SFXVolume = 1.0f;
	
	/**
	 * Holds SLOT_FREE until a load succeeds, so a slot whose file failed to open stays unplayable.
	 */
	public int[] SoundLookup = new int[60];
	public String[] mFileNames = new String[60];	
	public SoundPool GameSounds;
	public int mPausedSounds [] = new int[64];
	
  private final int SLOT_FREE = -2;
  private final int SLOT_ALLOCATED = -1;
	   
	SoundPlayerSoundPool(GameBase game) 
	{
		super(game);
		
		// At most 12 streams at once, on the music stream type.
		GameSounds = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);				
		for (int i=0;i<SoundLookup.length;i++)
		{
			SoundLookup[i]=SLOT_FREE;
		}
	}

	public  int LoadAudioFile(String file_name)  
	{
		int sample_id = -1;
		
		// A name already seen returns its slot, so each file is loaded once.
		for (int s=0;s<mFileNames.length;s++)
		{			
			if (mFileNames[s] != null)
			{				
				if (mFileNames[s].equals(file_name))
				{
					return s;
				}
			}
		}
		
		if (sample_id == -1)
		{
			// new sound file - allocate a slot in the buffer
			sample_id = AllocateAudioFile(file_name);
			
			// load it to the new slot, if one was free; -1 is returned when none was
			if (sample_id >= 0)
				LoadAudioFile(file_name, sample_id);			
		}



		return sample_id;
	} 

	/**
	 * Takes the first slot with no name and claims it before loading; with all 60 named it returns
	 * -1.
	 */
	public  int AllocateAudioFile(String file_name)
	{						
		for (int s=0;s<SoundLookup.length;s++)
		{			
			if (mFileNames[s] == null)
			{				
				mFileNames[s] = file_name;
				return s;
			}
		}		
		return -1;
	}
		
	public  void LoadAudioFile(String file_name, int sample_id)  
	{
		AssetManager assets =mGame.mGameActivity.getAssets();	
		
		File sd_music_file = new File(WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()), file_name);
		if (sd_music_file.exists())
		{
			// A file extracted to external storage wins over the copy packed under resources/ in
			// the assets.
			SoundLookup[sample_id] = GameSounds.load(sd_music_file.getPath(), 1);
			Log.w("audio", "slot  " + sample_id + " ["+SoundLookup[sample_id]+"]used for audio file "+sd_music_file.getPath());
		}
		else
		{				
			try
			{ 
				AssetFileDescriptor fd = assets.openFd("resources/"+file_name);
				SoundLookup[sample_id] = GameSounds.load(fd, 1); 
				Log.w("audio", "slot  " + sample_id + " ["+SoundLookup[sample_id]+"]used for audio file resources/"+file_name);
				fd.close();
			} catch (IOException e) 
			{
				Log.e("MINISQUADRON", e.getMessage());
			}
		}	
	}
	
	public int PlayAudioSample(int id, int looping)  
	{				
		// Plays only when GameBase.WaitForActivity is false and id is a slot holding a loaded sound id.
		// Otherwise it returns -1 in place of a stream id. looping goes straight to SoundPool as
		// its loop count.
		return (!GameBase.WaitForActivity	&& id >= 0 && (SoundLookup[id] >= 0)) ? GameSounds.play(SoundLookup[id], SFXVolume, SFXVolume, 1, looping, 1.0f) : -1;
	}
	
	public void StopAudioSample(int sound_id, int stream_id) 
	{		 
		if (sound_id >= 0 && SoundLookup[sound_id] >= 0)
		{
			GameSounds.stop(stream_id);
		}
	}
	
	/**
	 * Only later PlayAudioSample calls use the new volume; running streams keep theirs.
	 */
	public void SetSFXVolume(float new_volume) 
	{
		SFXVolume = new_volume;
	}; 
	
	public  void SetStreamPitchScale(int stream_id, float pitch_scale)
	{				
		// Rate is clamped to 0.5 through 2.0: 3.0 plays at 2.0, and 0.2 plays at 0.5.
		GameSounds.setRate(stream_id, Math.max (0.5f, Math.min (pitch_scale, 2.0f)));							
	}
	
	public	void SetStreamVolume(int stream_id, float volume)
	{								
		GameSounds.setVolume(stream_id, volume, volume);					
	}

	public void OnPause()
	{
		super.OnPause();
		GameSounds.autoPause();
	}
	
	public void OnResume() 
	{
		super.OnResume();
		GameSounds.autoResume();
	}
		
	 void OnDestroy()
	 {
		super.OnDestroy();
		// The null check makes a second OnDestroy harmless.
		if (GameSounds != null)
		{
			GameSounds.release();
			GameSounds = null;
		}
	 }
}
