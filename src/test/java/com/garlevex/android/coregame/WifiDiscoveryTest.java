/*
 * Tests LAN game discovery under Robolectric: each test starts the game, points the shadow
 * WifiManager at a loopback network, then drives discovery through the renderer and checks the
 * recorded engine calls, the sockets, the multicast lock or the dialog shown.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryTest
{
	String mName;
	Activity mActivity;
	GameRenderer mRenderer;
	WifiManager mWifi;

	// Starts the game on a loopback "network": 127.0.0.1/255.0.0.0 broadcasts to 127.255.255.255.
	void Start()
	{
		mActivity = GameHarness.Start().get();
		mName = GameBase.GetPlayerName();
		mRenderer = GameBase.TheGame.mGLView.mRenderer;
		mWifi = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xff;
		shadowOf(mWifi).setDhcpInfo(dhcp);
	}

	@After
	public void End()
	{
		// Ending both here, even after a failed assertion, keeps the sockets and the multicast
		// lock from carrying into the next test; the player name is restored because a test
		// changes it.
		GameBase.TheGame.WifiDiscovery.EndNetworkDiscoveryBroadcast();
		GameBase.TheGame.WifiDiscovery.EndNetworkDiscovery();
		GameBase.SetDefaultPlayerName(mName);
	}

	@Test
	public void AHostsBroadcastIsFoundByAClientAndPublished() throws Exception
	{
		Start();
		GameBase.SetDefaultPlayerName("Host");
		mRenderer.BeginNetworkDiscovery();
		mRenderer.BeginNetworkDiscoveryBroadcast();
		String found = "SetAvailableNetworkConnection(Host, 127.0.0.1, 8765)";
		assertTrue(GameHarness.EngineCalls().toString(), GameHarness.AwaitEngineCall(found));
		java.util.List<String> calls = GameHarness.EngineCalls();
		int at = calls.indexOf(found);
		// One discovery round publishes its list as a clear, one set per host found, then a
		// finalise.
		assertEquals("ClearAvailableNetworkConnections()", calls.get(at - 1));
		assertEquals("FinaliseAvailableNetworkConnections()", calls.get(at + 1));
	}

	/**
	 * Returns true if any datagram arrives before the socket's timeout and false when the timeout
	 * expires; other errors propagate.
	 */
	static boolean Hears(DatagramSocket socket) throws Exception
	{
		try
		{
			socket.receive(new DatagramPacket(new byte[64], 64));
			return true;
		}
		catch (SocketTimeoutException e)
		{
			return false;
		}
	}

	@Test
	public void EndStopsAnnouncingAndListeningAndReleasesTheMulticastLock() throws Exception
	{
		Start();
		// Left unbound so reuse can be switched on before binding, letting this socket share the
		// discovery port with the game's own listener.
		DatagramSocket heard = new DatagramSocket(null);
		try
		{
			heard.setReuseAddress(true);
			heard.bind(new InetSocketAddress(MiniSquadronWifiDiscovery.DISCOVERY_PORT));
			// Bounds each wait in Hears; the final check after ending waits the full 2.5 seconds.
			heard.setSoTimeout(2500);
			mRenderer.BeginNetworkDiscovery();
			// Kept so their state can still be checked after discovery ends.
			WifiManager.MulticastLock lock = GameBase.TheGame.TheMultiCastLock;
			DatagramSocket listening = GameBase.TheGame.WifiDiscovery.mListenSocket;
			assertTrue(lock.isHeld());
			mRenderer.BeginNetworkDiscoveryBroadcast();
			assertTrue(Hears(heard));
			mRenderer.EndNetworkDiscoveryBroadcast();
			mRenderer.EndNetworkDiscovery();
			assertTrue(listening.isClosed());
			assertFalse(lock.isHeld());
			assertFalse(Hears(heard));
		}
		finally
		{
			heard.close();
		}
	}

	@Test
	public void VerifyWifiAndRefreshNetworkInformationUseTheWifiAddress() throws Exception
	{
		Start();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(mWifi).setConnectionInfo(info);
		mRenderer.VerifyWifi();
		mRenderer.RefreshNetworkInformation();
		GameHarness.Idle();
		assertNull(shadowOf(mActivity).getLastShownDialogId());
		assertTrue(GameHarness.EngineCalls().contains("SetPreferredNetworkIP(127.0.0.1)"));

		shadowOf(mWifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		mRenderer.VerifyWifi();
		GameHarness.Idle();
		// A Wifi connection with no address makes VerifyWifi show dialog id 5.
		assertEquals(Integer.valueOf(5), shadowOf(mActivity).getLastShownDialogId());
	}
}
