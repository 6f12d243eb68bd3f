package com.garlevex.android.coregame;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the engine's own mix through an AudioTrack: a thread pulls 16 bit stereo PCM with
 * MixAudio and writes it to the track while the player is not paused. Music stays with the base.
 */
public class SoundPlayerAudioTrack extends SoundPlayerBase
{
	static final int SAMPLE_RATE = 22050;

	AudioTrack mAudioTrack;
	Thread mMixThread;
	boolean mDestroyed = false;

	SoundPlayerAudioTrack(GameBase game)
	{
		super(game);

		int buffer_size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffer_size, AudioTrack.MODE_STREAM);
		final short[] samples = new short[buffer_size / 2];
		final byte[] bytes = new byte[buffer_size];
		mMixThread = new Thread("MixAudio")
		{
			public void run()
			{
				while (MixAndWrite(samples, bytes)) {}
			}
		};
		mMixThread.start();
	}

	/**
	 * Waits while paused, then hands one buffer of the engine's mix to the track. Holding the lock
	 * means that once OnPause returns, nothing more is pulled. False once the player is destroyed.
	 */
	synchronized boolean MixAndWrite(short[] samples, byte[] bytes)
	{
		try
		{
			while (mPaused && !mDestroyed)
				wait();
		}
		catch (InterruptedException e)
		{
			return false;
		}
		if (mDestroyed)
			return false;

		int length = MixAudio(samples);
		ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(samples, 0, length);
		mAudioTrack.write(bytes, 0, length * 2);
		return true;
	}

	public synchronized void OnPause()
	{
		super.OnPause();
		mAudioTrack.pause();
	}

	public synchronized void OnResume()
	{
		super.OnResume();
		mAudioTrack.play();
		notifyAll();
	}

	void OnDestroy()
	{
		super.OnDestroy();
		synchronized (this)
		{
			mDestroyed = true;
			notifyAll();
		}
		try
		{
			mMixThread.join();
		}
		catch (InterruptedException e) {}
		mAudioTrack.stop();
		mAudioTrack.release();
	}

	static native int MixAudio(short[] buffer);
}
