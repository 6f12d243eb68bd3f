package com.garlevex.android.coregame;

// SKELETON: to be written (issue 5)
public class SoundPlayerAudioTrack extends SoundPlayerBase
{
	SoundPlayerAudioTrack(GameBase game)
	{
		super(game);
	}

	static native int MixAudio(short[] buffer);
}
