/*
 * Covers the services the renderer offers the engine: the game portal, licence checks and their
 * dialogs, purchases, ads, analytics, web pages, sharing and Facebook posting. Each test calls
 * GameRenderer methods and checks engine calls, log tags, dialogs and started intents. Start takes
 * g and r only after the activity is built. Shown idles the main looper before fetching the latest
 * alert, so posted dialog work has run. Text turns an alert into its message followed by its
 * visible button labels. Reset clears the static licence status text between tests.
 */
package com.garlevex.android.coregame;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.garlevex.android.analytics.RecordingAnalytics;
import com.garlevex.android.androidmarketbilling.AndroidMarketStore;
import com.garlevex.android.openfeint.OpenFeintGamePortal;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	GameBase g;
	GameRenderer r;

	/**
	 * A licence system that counts checks and answers both the retry and the purchase question
	 * with one flag.
	 */
	static class Drm extends DRMSystem
	{
		int checks;
		boolean allow;
		public void DoCheck() { checks++; }
		public boolean AllowRetries() { return allow; }
		public boolean AllowPurchases() { return allow; }
	}

	ActivityController<CoreGameActivity> Start()
	{
		ActivityController<CoreGameActivity> c = GameHarness.Start();
		g = GameBase.TheGame;
		r = g.mGLView.mRenderer;
		return c;
	}

	static List<String> Logs(String tag)
	{
		List<String> l = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag))
			l.add(i.msg);
		return l;
	}

	static AlertDialog Shown()
	{
		GameHarness.Idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Buttons -1, -2 and -3 are the positive, negative and neutral buttons, in that order. An
	 * alert with all three visible reads like "no Retry Exit Purchase".
	 */
	static String Text(AlertDialog a)
	{
		String s = shadowOf(a).getMessage().toString();
		for (int w = -1; w > -4; w--)
			if (a.getButton(w).getVisibility() == View.VISIBLE)
				s += " " + a.getButton(w).getText();
		return s;
	}

	@After
	public void Reset() { GameBase.mLicenseStatusText = null; }

	@Test
	public void PortalSignsInAfterTheIntroAndTakesScores()
	{
		Start();
		OpenFeintGamePortal p = (OpenFeintGamePortal)g.mGamePortal;
		// By default the portal is enabled and signed in once the activity has started.
		assertTrue(GameHarness.EngineCalls().contains("EnableGamePortal(true)"));
		assertNotNull(p.mPlayer);
		// Clearing the player shows that the startup call signs in again.
		p.mPlayer = null;
		r.OpenFeintStartup("app", "name", "key", "secret");
		r.OpenFeintLaunchDashboard();
		r.OpenFeintLaunchDashboardWithLeaderboard("lb");
		r.OpenFeintSubmitScore("lb", 10);
		r.OpenFeintSubmitScoreWithString("lb", 20, "twenty");
		r.OpenFeintUnlockAchievement("ace");
		GameHarness.Idle();
		assertNotNull(p.mPlayer);
		// Each score is recorded as board, score and text, with null when no text is given.
		assertEquals(asList("lb 10 null", "lb 20 twenty"), p.mScores);
		assertTrue(p.mAchievements.contains("ace"));
		assertTrue(Logs("OpenFeint").containsAll(asList("dashboard", "dashboard with leaderboard lb")));
	}

	@Test
	public void PortalFlagsPreferenceNoticeAndFailedInit()
	{
		// Turning off auto-init in the stored preferences leaves the portal signed out after
		// start.
		RuntimeEnvironment.getApplication().getSharedPreferences(GameBase.PREFS_FILENAME, 0).edit().putBoolean("auto_init_game_portal", false).commit();
		Start();
		OpenFeintGamePortal p = (OpenFeintGamePortal)g.mGamePortal;
		assertNull(p.mPlayer);
		r.OnIntroComplete();
		r.OnIntroComplete();
		GameHarness.Idle();
		// Two intro completions still show only one portal notice.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(Text(Shown()).startsWith("Openfeint"));

		g.mSettings.mAutoInitGamePortal = g.mSettings.mInitGamePortalOnAppStartup = true;
		// With both flags set, application init signs in. A later IncrementIntro does not sign in
		// again.
		g.OnApplicationInit(g.mApplication);
		assertNotNull(p.mPlayer);
		p.mPlayer = null;
		g.IncrementIntro();
		assertNull(p.mPlayer);

		g.mGamePortal = p = new OpenFeintGamePortal()
		{
			public void InitGamePortal(boolean enable, GameBase game)
			{
				super.InitGamePortal(enable, game);
				throw new IllegalStateException();
			}
		};
		// The exception thrown by the portal's init does not escape OnApplicationInit. The portal
		// ends up disabled and the engine is told so.
		g.OnApplicationInit(g.mApplication);
		assertFalse(p.mEnabled);
		assertNull(p.mPlayer);
		assertTrue(GameHarness.EngineCalls().contains("EnableGamePortal(false)"));
	}

	@Test
	public void LicenceCheckBusyAndError()
	{
		Activity a = Start().get();
		r.InitOpenGL();
		GameHarness.Idle();
		// Under the default licence setting, InitOpenGL shows no dialog and sets no status text.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(GameBase.mLicenseStatusText);
		Drm d = new Drm();
		g.mDRMSystem = d;
		r.InitOpenGL();
		GameHarness.Idle();
		// With a licence system installed, InitOpenGL runs exactly one check.
		assertEquals(1, d.checks);

		g.OnDRMStartBusy("Checking");
		GameHarness.Idle();
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ProgressDialog && busy.isShowing());
		g.OnDRMStopBusy();
		GameHarness.Idle();
		assertFalse(busy.isShowing());

		g.OnDRMCheckError("error");
		AlertDialog e = Shown();
		assertEquals("error Ok", Text(e));
		// The positive Ok button on the error dialog finishes the activity.
		e.getButton(-1).performClick();
		GameHarness.Idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void LicenceDialogsOfferWhatTheDrmAllows()
	{
		CoreGameActivity a = Start().get();
		g.ShowLicenseMessage("note");
		assertEquals("note Ok", Text(Shown()));
		Drm d = new Drm();
		d.allow = true;
		g.mDRMSystem = d;
		g.OnDRMCheckFailure("no");
		AlertDialog n = Shown();
		assertEquals("no Retry Exit Purchase", Text(n));
		// Retry runs another check, and Purchase opens the store page for the game's package.
		n.getButton(-1).performClick();
		n.getButton(-3).performClick();
		GameHarness.Idle();
		assertEquals(1, d.checks);
		assertEquals("http://market.android.com/details?id=com.garlevex.android.minisquadron", shadowOf(a).getNextStartedActivity().getDataString());

		g.mDRMSystem = new NullDRM();
		// The dialog is removed so it is built again for the new licence system instead of being
		// reused with the old buttons.
		a.removeDialog(GameBase.DIALOG_NOT_LICENSED_ID);
		g.OnDRMCheckFailure("no");
		n = Shown();
		// NullDRM allows neither retries nor purchases, so only Exit is offered. Its negative
		// button finishes the activity.
		assertEquals("no Exit", Text(n));
		n.getButton(-2).performClick();
		GameHarness.Idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void PurchaseAnswersUnpaidUnlessSetPaid()
	{
		ActivityController<CoreGameActivity> c = Start();
		((AndroidMarketStore)g.mOnlineStore).SetProductPaid("p2");
		// Any product not marked paid answers "Purchase not completed" with false, and a paid one
		// answers "Purchased" with true.
		r.RequestPlatformProductInfo("android_market", "p1");
		r.RequestPurchaseProduct("android_market", "p1", "q1");
		r.RequestPurchaseProduct("android_market", "p2", "q2");
		GameHarness.Idle();
		assertTrue(GameHarness.EngineCalls().containsAll(asList("SetIAPAvailable(android_market, true)",
			"OnProductStatusChanged(android_market, p1, Purchase not completed, false, q1)",
			"OnProductStatusChanged(android_market, p2, Purchased, true, q2)")));
		assertTrue(Logs(GameBase.TAG).contains("RequestPlatformProductInfo android_market p1"));
		c.pause().stop();
		// The store logs each purchase as paid or unpaid, between the lifecycle entries.
		assertEquals(asList("resume", "purchase p1 unpaid", "purchase p2 paid", "pause", "stop"), Logs("android_market"));
	}

	@Test
	public void AdsShowAndRemoveTheBanner()
	{
		Start();
		ViewGroup o = g.mOverlayView;
		int n = o.getChildCount();
		r.ShowAds(true);
		// Showing ads twice still adds only one banner.
		r.ShowAds(true);
		GameHarness.Idle();
		assertEquals(n + 1, o.getChildCount());
		// The AdView is assigned to a TextView, so here it is a TextView subclass whose text can
		// be read.
		TextView ad = (AdView)o.getChildAt(n);
		assertEquals("Ad", ad.getText().toString());
		assertEquals(View.VISIBLE, ad.getVisibility());
		r.ShowAds(false);
		GameHarness.Idle();
		// Hiding ads removes the banner, and showing them again adds it back.
		assertEquals(n, o.getChildCount());
		r.ShowAds(true);
		GameHarness.Idle();
		assertEquals(n + 1, o.getChildCount());
	}

	@Test
	public void AnalyticsRecordsEventsPagesAndLifecycle()
	{
		ActivityController<CoreGameActivity> c = Start();
		r.TrackAnalyticsEvent("menu", "tap", "play", 1);
		r.TrackAnalyticsPageView("title");
		c.pause();
		// Events and page views are recorded between the lifecycle entries, in call order.
		assertEquals(asList("resume", "event menu tap play 1", "page title", "pause"), ((RecordingAnalytics)g.mAnalytics).mRecords);
	}

	@Test
	public void WebPagesSharingAndFacebook() throws Exception
	{
		ShadowActivity s = shadowOf(Start().get());
		r.ShowWebPage("http://127.0.0.1/");
		assertEquals("http://127.0.0.1/", s.getNextStartedActivity().getDataString());
		r.ShowStoreWebPage("com.x");
		assertEquals("http://market.android.com/details?id=com.x", s.getNextStartedActivity().getDataString());
		g.mSettings.mStoreButtonOverride = true;
		r.ShowStoreWebPage("com.x");
		// With the store button override set, no store page is opened.
		assertNull(s.getNextStartedActivity());

		r.ShowInfoPage();
		Intent i = s.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		// Building WebViewActivity from the started intent loads the info page from the packaged
		// assets.
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		assertEquals("file:///android_asset/infopage/index.html", shadowOf(w.mWebView).getLastLoadedUrl());
		w.getAssets().open("infopage/index.html").close();

		r.ShareSocialNetworkMessage("title", "story");
		GameHarness.Idle();
		i = s.getNextStartedActivity();
		// Sharing wraps a text intent in a chooser, and the story becomes its EXTRA_TEXT.
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals("story", ((Intent)i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		r.PublishOnFacebook("won");
		// The post completes off the main thread, so this waits up to 200 rounds of 10 ms, idling
		// the looper each round so the result dialog can be shown.
		for (int k = 0; k < 200 && ShadowDialog.getLatestDialog() == null; k++)
		{
			Thread.sleep(10);
			GameHarness.Idle();
		}
		assertEquals("Successfully posted on facebook! Ok", Text(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(Facebook.posts.contains("POST me/feed won"));
	}
}
