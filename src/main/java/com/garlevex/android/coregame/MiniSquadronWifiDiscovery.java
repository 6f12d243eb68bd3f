package com.garlevex.android.coregame;

import java.net.InetAddress;

// SKELETON: to be written (issue 6)
public class MiniSquadronWifiDiscovery
{
	public MiniSquadronWifiDiscovery(GameBase game)
	{
	}

	public void BeginNetworkDiscovery() {}
	public void EndNetworkDiscovery() {}
	public void BeginNetworkDiscoveryBroadcast() {}
	public void EndNetworkDiscoveryBroadcast() {}
	public static InetAddress GetLocalIpAddress() { return null; }
}
