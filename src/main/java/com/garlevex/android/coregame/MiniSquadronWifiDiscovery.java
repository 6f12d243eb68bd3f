/*
 * Finds Wi-Fi LAN games by UDP broadcast. A host's thread sends a fixed packet to the subnet
 * broadcast address until its socket is closed; a client's thread receives on DISCOVERY_PORT, and
 * OnGameHeard records each game keyed by address and port, republishing the engine's list when an
 * entry is new or renamed. Begin and end methods and OnGameHeard are synchronized on this object,
 * so a restart and the listen thread do not interleave their changes to mGames and mListenSocket.
 */
package com.garlevex.android.coregame;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wi-Fi LAN game discovery. A host announces "<game port> <player name>" by UDP broadcast on
 * DISCOVERY_PORT every second; a client listens there and hands every distinct game it hears
 * to the engine.
 */
public class MiniSquadronWifiDiscovery
{
	static final int DISCOVERY_PORT = 8766;
	static final int GAME_PORT = 8765;				// the port the game's connections use
	static final int BROADCAST_INTERVAL_MS = 1000;

	GameBase mGame;
	DatagramSocket mListenSocket = null;
	DatagramSocket mBroadcastSocket = null;
	/**
	 * Insertion order keeps games in the order first heard each time the list is republished.
	 */
	Map<String, String> mGames = new LinkedHashMap<String, String>();	// "ip port" -> player name

	public MiniSquadronWifiDiscovery(GameBase game)
	{
		mGame = game;
	}

	public synchronized void BeginNetworkDiscovery()
	{
		// Closing the old socket ends the old listen thread, whose receive then throws.
		EndNetworkDiscovery();
		mGames.clear();
		// Publishing the now empty map clears the engine's list.
		Publish();
		try
		{
			// Created unbound so that address reuse is set before the bind takes effect.
			final DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(DISCOVERY_PORT));
			mListenSocket = socket;
			// Android may drop broadcast packets on Wi-Fi unless a multicast lock is held.
			mGame.GetMulticastLock();
			new Thread(new Runnable()
			{
				public void run() { Listen(socket); }
			}).start();
		}
		catch (IOException e)
		{
			Log.e(GameBase.TAG, "Cannot listen for games", e);
		}
	}

	public synchronized void EndNetworkDiscovery()
	{
		if (mListenSocket != null)
			mListenSocket.close();
		mListenSocket = null;
		mGame.ReleaseMulticastLock();
	}

	public synchronized void BeginNetworkDiscoveryBroadcast()
	{
		EndNetworkDiscoveryBroadcast();
		try
		{
			InetAddress broadcast_address = GetBroadcastAddress();
			if (broadcast_address == null)
			{
				Log.e(GameBase.TAG, "No wifi network to announce the game on");
				return;
			}
			// For example, a player named Pilot sends "8765 Pilot".
			byte[] data = (GAME_PORT + " " + GameBase.GetPlayerName()).getBytes("UTF-8");
			final DatagramPacket packet = new DatagramPacket(data, data.length, broadcast_address, DISCOVERY_PORT);
			final DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			mBroadcastSocket = socket;
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Closing the socket makes send throw, and the check ends the loop if it
						// was closed during the sleep.
						while (!socket.isClosed())
						{
							socket.send(packet);
							Thread.sleep(BROADCAST_INTERVAL_MS);
						}
					}
					catch (Exception e) { }		// the socket was closed by EndNetworkDiscoveryBroadcast
				}
			}).start();
		}
		catch (IOException e)
		{
			Log.e(GameBase.TAG, "Cannot announce the game", e);
		}
	}

	public synchronized void EndNetworkDiscoveryBroadcast()
	{
		if (mBroadcastSocket != null)
			mBroadcastSocket.close();
		mBroadcastSocket = null;
	}

	void Listen(DatagramSocket socket)
	{
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		try
		{
			while (true)
			{
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				// With no space, substring(0, -1) throws, and a non-numeric port throws
				// NumberFormatException; both are dropped.
				int space = text.indexOf(' ');
				try
				{
					int port = Integer.parseInt(text.substring(0, space));
					OnGameHeard(socket, packet.getAddress().getHostAddress() + " " + port, text.substring(space + 1));
				}
				catch (RuntimeException e) { }		// not an announcement
			}
		}
		catch (IOException e) { }		// the socket was closed by EndNetworkDiscovery
	}

	synchronized void OnGameHeard(DatagramSocket socket, String address, String name)
	{
		// Packets from a replaced listener are ignored; put returns null for a new game or the old
		// name, so only new or renamed games republish.
		if (socket == mListenSocket && !name.equals(mGames.put(address, name)))
			Publish();
	}

	void Publish()
	{
		// The whole list is rebuilt each time: cleared, filled, then finalised.
		GameBase.ClearAvailableNetworkConnections();
		for (Map.Entry<String, String> game : mGames.entrySet())
		{
			String[] address = game.getKey().split(" ");
			GameBase.SetAvailableNetworkConnection(game.getValue(), address[0], Integer.parseInt(address[1]));
		}
		GameBase.FinaliseAvailableNetworkConnections();
	}

	static WifiManager GetWifiManager()
	{
		return (WifiManager)GameBase.TheGame.mGameActivity.getSystemService(Context.WIFI_SERVICE);
	}

	// Android gives IPv4 addresses as little-endian ints: the first byte is the lowest.
	static InetAddress ToInetAddress(int address) throws UnknownHostException
	{
		// Example: the int 0x0501A8C0 gives bytes C0 A8 01 05, which is 192.168.1.5.
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte)(address >> (i * 8));
		return InetAddress.getByAddress(bytes);
	}

	static InetAddress GetBroadcastAddress() throws UnknownHostException
	{
		DhcpInfo dhcp = GetWifiManager().getDhcpInfo();
		// An address of 0 means Wi-Fi is not connected.
		if (dhcp == null || dhcp.ipAddress == 0)
			return null;
		return ToInetAddress(dhcp.ipAddress | ~dhcp.netmask);
	}

	public static InetAddress GetLocalIpAddress()
	{
		int address = GetWifiManager().getConnectionInfo().getIpAddress();
		try
		{
			return address == 0 ? null : ToInetAddress(address);
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
