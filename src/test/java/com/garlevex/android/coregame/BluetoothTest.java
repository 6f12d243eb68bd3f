/*
 * Drives the game's Bluetooth discovery and connection code through GameRenderer methods, using
 * Robolectric shadows for the adapter, devices and sockets. Results are checked against the engine
 * calls that GameHarness reads from the "Engine" log tag. Start enables discovery in settings
 * before the activity is built, then sets the adapter's enabled state. Found broadcasts a device
 * that carries a single service UUID. Broadcast idles the main looper so the receivers run before
 * the next assertion. The three tests cover the client path, the enable and compatibility rules,
 * and the listening server.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
	/**
	 * These three fields are set by Start and read by every test.
	 */
	BluetoothAdapter mAdapter;
	GameRenderer mRenderer;
	ShadowActivity mActivity;

	/**
	 * The discovery setting is written before the activity is built, so startup runs with
	 * discovery on. The enabled state is applied after the adapter exists.
	 */
	void Start(boolean enabled)
	{
		GameBase.TheGame.mSettings.UseBlueToothDiscovery = true;
		mActivity = shadowOf(GameHarness.Start().get());
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(mAdapter).setEnabled(enabled);
		mRenderer = GameBase.TheGame.mGLView.mRenderer;
	}

	static void Broadcast(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		GameHarness.Idle();
	}

	/**
	 * Only a device whose UUID is the game's app UUID gets published. The second test shows a
	 * device with the play UUID being ignored.
	 */
	static void Found(String address, String name, UUID uuid)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(uuid) });
		Broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/**
	 * Drains everything that has reached the pipe fed by the peer socket's output stream, then
	 * compares it as text.
	 */
	static void AssertSent(BluetoothSocket peer, String text) throws Exception
	{
		PipedInputStream sink = shadowOf(peer).getOutputStreamSink();
		byte[] b = new byte[sink.available()];
		sink.read(b);
		assertEquals(text, new String(b));
	}

	@Test
	public void FoundPeerIsPublishedAndConnectionCarriesBytesBothWays() throws Exception
	{
		Start(true);
		mRenderer.BeginNetworkDiscovery();
		GameHarness.Idle();
		Found("00:11:22:33:44:55", "Peer", GameBase.TheGame.mAppUUID);
		// The third value, 8765, is fixed in the expected call string.
		assertTrue(GameHarness.EngineCalls().contains("SetAvailableNetworkConnection(Peer, 00:11:22:33:44:55, 8765)"));

		mRenderer.OpenNetworkConnection("00:11:22:33:44:55");
		BluetoothSocket peer = GameBase.TheGame.mBlueTooth.mSocket;
		assertTrue(peer.isConnected());
		// The count limits what is sent, so only the first four bytes of "hello" go out, giving
		// "hell".
		mRenderer.SendNetworkData("hello".getBytes(), 4);
		AssertSent(peer, "hell");
		byte[] b = new byte[8];
		// Nothing has been fed yet, so the read returns 0 rather than blocking.
		assertEquals(0, mRenderer.ReceiveNetworkData(b, 8));
		shadowOf(peer).getInputStreamFeeder().write("abc".getBytes());
		// Of the three fed bytes "abc", at most two are read: "ab".
		assertEquals(2, mRenderer.ReceiveNetworkData(b, 2));
		assertEquals(1, mRenderer.ReceiveNetworkData(b, 8));
		// The second read wrote only "c" into b[0], so b[1] still holds "b" from before, and the
		// first two bytes read "cb".
		assertEquals("cb", new String(b, 0, 2));
		mRenderer.CloseNetworkConnection();
		assertFalse(peer.isConnected());
	}

	@Test
	public void ClientNeedsAdapterAndEnablingAndPublishesOnlyCompatiblePeers()
	{
		// With the adapter disabled, discovery asks the user to enable Bluetooth instead of
		// starting.
		Start(false);
		mRenderer.BeginNetworkDiscovery();
		GameHarness.Idle();
		Intent ask = mActivity.getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		assertFalse(mAdapter.isDiscovering());
		shadowOf(mAdapter).setEnabled(true);
		// Discovery starts only once an OK result arrives with the adapter now enabled.
		mActivity.receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(mAdapter.isDiscovering());

		ShadowLog.clear();
		Found("00:00:00:00:00:01", "Other", GameBase.TheGame.mBTPlayUUID);
		Broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Only the clear and finalise calls follow the log clear, so the device with the play UUID
		// was not published.
		assertEquals(Arrays.asList("ClearAvailableNetworkConnections()", "FinaliseAvailableNetworkConnections()"), GameHarness.EngineCalls());
		mRenderer.EndNetworkDiscovery();
		assertFalse(mAdapter.isDiscovering());
		// A device found after EndNetworkDiscovery is not published, so the count stays at 2.
		Found("00:00:00:00:00:02", "Late", GameBase.TheGame.mAppUUID);
		assertEquals(2, GameHarness.EngineCalls().size());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With no Bluetooth support, ActivateBluetooth returns false and makes no engine call.
		assertFalse(GameBase.TheGame.ActivateBluetooth(GameBase.REQUEST_ENABLE_BT_FOR_CLIENT));
		assertEquals(2, GameHarness.EngineCalls().size());
	}

	@Test
	public void ServerReportsAcceptedPeerAndRestartsOnDiscoverability() throws Exception
	{
		Start(true);
		mRenderer.BeginNetworkDiscoveryBroadcast();
		GameHarness.Idle();
		Intent ask = mActivity.getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		BluetoothDiscovery bt = GameBase.TheGame.mBlueTooth;
		// The accept happens on another thread, so the connected report is polled for.
		BluetoothSocket peer = shadowOf(bt.mServerSocket).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
		assertTrue(GameHarness.AwaitEngineCall("NotifyBluetoothPeerConnected(00:11:22:33:44:66)"));
		mRenderer.SendNetworkData("hi".getBytes(), 2);
		AssertSent(peer, "hi");
		// Once a peer is accepted, the listening server socket is cleared.
		assertNull(bt.mServerSocket);

		// For a discoverable request, the result code is the granted duration in seconds, or 0
		// when refused. A refusal opens no new listening socket, while 300 does.
		mActivity.receiveResult(ask, 0, null);
		assertNull(bt.mServerSocket);
		mActivity.receiveResult(ask, 300, null);
		assertNotNull(bt.mServerSocket);

		// End closes both listening sockets, and a peer that comes later is not reported.
		BluetoothServerSocket[] listening = { bt.mDiscoverySocket, bt.mServerSocket };
		mRenderer.EndNetworkDiscoveryBroadcast();
		// Both sockets kept from before the call report "Socket closed" on accept.
		for (BluetoothServerSocket socket : listening)
			assertEquals("Socket closed", assertThrows(IOException.class, () -> socket.accept(1)).getMessage());
		// A peer that connects to the closed listener after End is never reported.
		shadowOf(listening[1]).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
		assertFalse(GameHarness.AwaitEngineCall("NotifyBluetoothPeerConnected(00:11:22:33:44:77)"));
	}
}
