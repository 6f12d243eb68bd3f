/*
 * Tests music through the media player, effects through SoundPool, mixing through AudioTrack,
 * registration of APK assets, saved-game files and WAD archive reading. SD resolves names in the
 * external data directory returned by GetSDDataDir. Sd switches the simulated external storage
 * state. OnThread runs work on another thread and waits for it, so any work that thread posts to
 * the main looper waits until Idle. RecordingSoundPool records stream calls into a static list
 * that tests clear before use. Wad builds archive images in the layout that ValidateWADFile
 * accepts.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.garlevex.android.coregame.WadFileReader.*;

import android.media.*;
import android.net.Uri;
import android.os.Environment;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundAndDataTest
{
	// Records SoundPool's native stream calls (named in robolectric.properties).
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool
	{
		/**
		 * Static, so it keeps entries across tests until cleared.
		 */
		static List<String> Calls = new ArrayList<String>();
		@Implementation protected void stop(int s) { Calls.add("stop " + s); }
		@Implementation protected void setRate(int s, float r) { Calls.add("rate " + s + " " + r); }
		/**
		 * Only the left volume is recorded.
		 */
		@Implementation protected void _setVolume(int s, float l, float r) { Calls.add("volume " + s + " " + l); }
		@Implementation protected void autoPause() { Calls.add("pause"); }
		@Implementation protected void autoResume() { Calls.add("resume"); }
	}

	static String Pkg() { return RuntimeEnvironment.getApplication().getPackageName(); }
	static File SD(String name) { return new File(GetSDDataDir(Pkg()), name); }
	static GameBase G() { return GameBase.TheGame; }
	static GameRenderer R() { return G().mGLView.mRenderer; }
	static File Write(File f, byte[] b) throws Exception { f.getParentFile().mkdirs(); Files.write(f.toPath(), b); return f; }
	static String Read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }
	static void Sd(String state) { ShadowEnvironment.setExternalStorageState(state); }
	static void OnThread(Runnable r) throws Exception { Thread t = new Thread(r); t.start(); t.join(); }

	// A WAD holding name, content pairs.
	static byte[] Wad(int v, String... e)
	{
		// The header is 12 bytes for version 1 (magic, version, count) and 20 bytes above version
		// 1. Each table entry takes 20 bytes plus its name, and d sums the content lengths. For
		// Wad(2, "d.mp3", "dd"): t = 20 + 25 = 45 and d = 2.
		int t = v > 1 ? 20 : 12, d = 0;
		for (int i = 0; i < e.length; i += 2) { t += 20 + e[i].length(); d += e[i + 1].length(); }
		ByteBuffer b = ByteBuffer.allocate(t + d).order(ByteOrder.LITTLE_ENDIAN).put("WAD0".getBytes()).putInt(v).putInt(e.length / 2);
		// Above version 1, the header also holds the total size and a zero.
		if (v > 1) b.putInt(t + d).putInt(0);
		// t advances by each content's length, so every entry's offset points just past the
		// previous content. The first offset is the table's end, for example 45.
		for (int i = 0; i < e.length; t += e[i + 1].length(), i += 2)
			b.putInt(e[i].length()).put(e[i].getBytes()).putInt(t).putInt(e[i + 1].length()).putInt(e[i + 1].length()).putInt(0);
		// The contents follow the table, in the same order as the entries.
		for (int i = 1; i < e.length; i += 2) b.put(e[i].getBytes());
		return b.array();
	}

	@Test
	public void StartRegistersEachAssetAtItsApkBytes() throws Exception
	{
		GameHarness.Start();
		var assets = G().mGameActivity.getAssets();
		String apk = G().mGameActivity.getApplicationInfo().sourceDir, dir = "resources/MiniSquadron/";
		byte[] all = Files.readAllBytes(new File(apk).toPath());
		List<String> calls = GameHarness.EngineCalls(), names = Arrays.asList(assets.list("resources/MiniSquadron"));
		assertTrue(names.contains("shot.ogg.mp3"));
		for (String name : names)
		{
			var fd = assets.openFd(dir + name);
			int at = (int)fd.getStartOffset(), n = (int)fd.getLength();
			// Every file in the asset folder is registered by offset and length inside the APK,
			// with ".ogg.mp3" names reported as ".ogg".
			assertTrue(calls.contains("NativeRegisterAsset(/MiniSquadron/" + name.replace(".ogg.mp3", ".ogg") + ", " + at + ", " + n + ", " + apk + ")"));
			// The bytes at that range of the APK equal the asset's contents, so the engine can
			// read them straight from the file.
			assertArrayEquals(assets.open(dir + name).readAllBytes(), Arrays.copyOfRange(all, at, at + n));
			fd.close();
		}
	}

	@Test
	public void MusicFromTheApkWadPlays() throws Exception
	{
		Sd(Environment.MEDIA_MOUNTED);
		var activity = GameHarness.Start();
		var title = Uri.fromFile(SD("title.mp3"));
		// Media info with a 1000 ms duration is registered for the file's URI so the shadow player
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(G().mGameActivity, title), new ShadowMediaPlayer.MediaInfo(1000, 0));
		var r = R();
		var p = G().mSoundPlayer;
		OnThread(() -> { r.LoadMusic("title.mp3"); r.PlayMusic(1); });
		// Loading and playing from another thread only posts work, so no player exists until the
		// looper idles.
		assertNull(p.MusicPlayer);
		GameHarness.Idle();
		assertEquals(title, shadowOf(p.MusicPlayer).getSourceUri());
		// A play count of 1 does not loop, while -1 below does.
		assertTrue(p.MusicPlayer.isPlaying() && !p.MusicPlayer.isLooping());
		r.SetMusicVolume(0.5f);
		assertEquals(0.5f, shadowOf(p.MusicPlayer).getLeftVolume(), 0);
		OnThread(r::StopMusic);
		// The stop is also posted, so the music keeps playing until Idle.
		assertTrue(p.MusicPlayer.isPlaying());
		GameHarness.Idle();
		assertEquals("STOPPED", "" + shadowOf(p.MusicPlayer).getState());

		G().mSettings.mAsyncMusicPlaying = false;
		OnThread(() -> { r.StopMusic(); r.LoadMusic("title.mp3"); r.PlayMusic(-1); });
		GameHarness.Idle();
		assertTrue(p.MusicPlayer.isPlaying() && p.MusicPlayer.isLooping());
		activity.pause();
		// Pausing the activity pauses the music, and resuming plays it again, still looping.
		assertEquals("PAUSED", "" + shadowOf(p.MusicPlayer).getState());
		activity.resume();
		assertTrue(p.MusicPlayer.isPlaying() && p.MusicPlayer.isLooping());

		shadowOf(G().mGameActivity.getSystemService(AudioManager.class)).setIsMusicActive(true);
		p = G().mSoundPlayer = new SoundPlayerBase(G());
		r.LoadMusic("title.mp3");
		// While other music is active, a new player does not load music.
		assertNull(p.MusicPlayer);
	}

	@Test
	public void SoundPoolEffectsLoadPlayStopAndClamp() throws Exception
	{
		var activity = GameHarness.Start();
		var p = new SoundPlayerSoundPool(G());
		G().mSoundPlayer = p;
		var r = R();
		RecordingSoundPool.Calls.clear();
		File boom = Write(SD("boom.ogg"), new byte[4]);
		// The first load takes slot 0. Loading the same name again returns slot 0 with the same
		// sound id.
		assertEquals(0, r.LoadAudioFile("boom.ogg"));
		int sound = p.SoundLookup[0];
		assertEquals(0, r.LoadAudioFile("boom.ogg"));
		assertEquals(sound, p.SoundLookup[0]);
		assertEquals(1, r.LoadAudioFile("MiniSquadron/shot.ogg.mp3"));
		// A missing file still gets a slot, but playing it returns -1.
		assertEquals(2, r.LoadAudioFile("missing.ogg"));
		assertEquals(-1, r.PlayAudioSample(2, 0, 1f));

		int stream = r.PlayAudioSample(0, 2, 1f);
		r.SetSFXVolume(0.25f);
		r.PlayAudioSample(0, 0, 1f);
		// The third argument is the loop count. SetSFXVolume(0.25) applies to both channels of the
		// next playback.
		assertEquals(Arrays.asList(new ShadowSoundPool.Playback(sound, 1f, 1f, 1, 2, 1f), new ShadowSoundPool.Playback(sound, 0.25f, 0.25f, 1, 0, 1f)), shadowOf(p.GameSounds).getPathPlaybacks(boom.getPath()));
		GameBase.WaitForActivity = true;
		// While WaitForActivity is set, playback returns -1. The flag is reset in finally because
		// it is static.
		try { assertEquals(-1, r.PlayAudioSample(0, 0, 1f)); } finally { GameBase.WaitForActivity = false; }

		r.SetStreamPitchScale(stream, 3f);
		r.SetStreamPitchScale(stream, 0.2f);
		// Pitch is clamped to the range 0.5 to 2.0: 3 becomes 2.0, 0.2 becomes 0.5, and 1.5 passes
		// unchanged.
		r.SetStreamPitchScale(stream, 1.5f);
		r.SetStreamVolume(stream, 0.5f);
		// Slot 2 holds no loaded sound, so stopping through it records nothing. Only slot 0's stop
		// is recorded.
		r.StopAudioSample(2, stream);
		r.StopAudioSample(0, stream);
		assertEquals(String.format("[rate %1$d 2.0, rate %1$d 0.5, rate %1$d 1.5, volume %1$d 0.5, stop %1$d]", stream), "" + RecordingSoundPool.Calls);
		// Slots 3 to 59 can still be allocated, which makes 60 in all. The next allocation returns
		// -1.
		for (int i = 3; i < 60; i++)
			assertEquals(i, p.AllocateAudioFile("f" + i));
		assertEquals(-1, p.AllocateAudioFile("full"));
		assertEquals(-1, r.LoadAudioFile("full"));
		assertEquals(-1, r.PlayAudioSample(-1, 0, 1f));
		r.StopAudioSample(-1, stream);
		RecordingSoundPool.Calls.clear();
		activity.pause().resume();
		// Pausing and resuming the activity map to SoundPool's autoPause and autoResume.
		assertEquals("[pause, resume]", "" + RecordingSoundPool.Calls);
	}

	@Test
	public void AudioTrackPlaysAndFollowsPause() throws Exception
	{
		var activity = GameHarness.Start();
		var t = new SoundPlayerAudioTrack(G());
		G().mSoundPlayer = t;
		var bytes = new AtomicInteger();
		// Counts the bytes written to any AudioTrack.
		ShadowAudioTrack.addAudioDataListener((a, d, f) -> bytes.addAndGet(d.length));
		Thread.sleep(50);
		// Nothing is written before OnResume.
		assertEquals(0, bytes.get());
		t.OnResume();
		for (int i = 0; i < 200 && bytes.get() == 0; i++) Thread.sleep(10);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, t.mAudioTrack.getPlayState());
		activity.pause();
		int n = bytes.get();
		assertTrue(n > 0);
		Thread.sleep(50);
		// After pausing, the count stops growing.
		assertEquals(n, bytes.get());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, t.mAudioTrack.getPlayState());
		activity.resume();
		t.OnDestroy();
		// OnDestroy ends the mix thread and releases the track.
		assertFalse(t.mMixThread.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, t.mAudioTrack.getState());
	}

	@Test
	public void SavedGamesRoundTrip() throws Exception
	{
		Sd(Environment.MEDIA_MOUNTED);
		GameHarness.Start();
		var r = R();
		byte[] in = new byte[16];
		// With the card mounted, the first name is written both internally and to the card. The
		// card is then removed, so the second name is written only internally.
		for (String name : new String[] { "save.dat", "nosd.dat" })
		{
			assertTrue(r.OpenGameDataFileForWrite(name));
			r.GameDataFileWrite("level 3".getBytes(), 7);
			r.CloseWriteGameDataFile();
			assertEquals("level 3", Read(G().mGameActivity.getFileStreamPath(name)));
			Sd(Environment.MEDIA_REMOVED);
		}
		assertEquals("level 3", Read(SD("save.dat")));
		assertFalse(SD("nosd.dat").exists());
		// The first read runs with the card removed and gets the internal copy. The card is then
		// given a different copy and mounted, and the second read returns "sd copy", so a mounted
		// card's copy is read first.
		for (String expected : new String[] { "level 3", "sd copy" })
		{
			assertTrue(r.OpenGameDataFileForRead("save.dat"));
			assertEquals(7, r.GameDataFileRead(in, 16));
			r.CloseReadGameDataFile();
			assertEquals(expected, new String(in, 0, 7));
			Write(SD("save.dat"), "sd copy".getBytes());
			Sd(Environment.MEDIA_MOUNTED);
		}
		assertFalse(r.OpenGameDataFileForRead("missing.dat"));
	}

	@Test
	public void WadFilesValidateReadAndExtract() throws Exception
	{
		String big = "x".repeat(1500);
		byte[] v1 = Wad(1, "a.mp3", big, "sfx\\b.ogg", "bb", "sfx\\c.mp3", "ccc"), v2 = Wad(2, "d.mp3", "dd"), bad = v1.clone();
		// Changing the fourth magic byte makes validation fail.
		bad[3] = '1';
		File f1 = Write(SD("v1.wad"), v1), out = SD("out"), c = new File(out, "sfx/c.mp3");
		assertTrue(ValidateWADFile(f1.getPath(), 0));
		assertFalse(ValidateWADFile(Write(SD("bad.wad"), bad).getPath(), 0));
		// An archive one byte shorter than its recorded size fails validation.
		assertFalse(ValidateWADFile(Write(SD("short.wad"), Arrays.copyOf(v2, v2.length - 1)).getPath(), 0));

		byte[] inside = new byte[v2.length + 9];
		// The archive is placed 5 bytes into a larger file. Entry offsets stay relative to the
		// archive start, so d.mp3 is at 45, not 50.
		System.arraycopy(v2, 0, inside, 5, v2.length);
		File f2 = Write(SD("in.bin"), inside);
		assertTrue(ValidateWADFile(f2.getPath(), 5));
		var entries = new ArrayList<String>();
		var r2 = new WadFileReader(f2, 5, v2.length);
		assertTrue(r2.ReadWADFile((n, o, z, w, f) -> entries.add(n + " " + o + " " + z)));
		assertEquals(Arrays.asList("d.mp3 45 2"), entries);
		r2.ExtractFile("d.mp3", SD("d").getPath());
		assertEquals("dd", Read(SD("d")));

		var r1 = new WadFileReader(f1);
		// Only entries with the mp3 extension are extracted, and backslashes in names become
		// directories: "sfx\c.mp3" becomes sfx/c.mp3.
		r1.ExtractFilesOfType("mp3", out.getPath(), false);
		assertEquals(big, Read(new File(out, "a.mp3")));
		assertEquals("ccc", Read(c));
		assertFalse(new File(out, "sfx/b.ogg").exists());
		Write(c, "zzz".getBytes());
		// With the last argument false, an existing file is kept. With true, it is overwritten.
		r1.ExtractFilesOfType("mp3", out.getPath(), false);
		assertEquals("zzz", Read(c));
		r1.ExtractFilesOfType("mp3", out.getPath(), true);
		assertEquals("ccc", Read(c));

		entries.clear();
		assertTrue(ReadWADFileFromSDCard("v1.wad", Pkg(), (n, o, z, w, f) -> entries.add(n)));
		assertEquals(Arrays.asList("a.mp3", "sfx\\b.ogg", "sfx\\c.mp3"), entries);
		// A missing archive returns false before any callback is used.
		assertFalse(ReadWADFileFromSDCard("none.wad", Pkg(), null));

		new WadFileReader(Write(SD("up.wad"), Wad(1, "..\\up.mp3", "u"))).ExtractFilesOfType("mp3", out.getPath(), true);
		// An entry named with a "..\" prefix is not written to the parent of the output directory.
		assertFalse(SD("up.mp3").exists());
	}
}
