/*
 * Bluetooth play between two devices: a host opens two RFCOMM listeners and its accept thread
 * takes the first peer on the play service, while a client runs a discovery scan and records each
 * device it hears. A device counts as a game when its service UUIDs include the app UUID, and
 * OpenNetworkConnection then connects to its play service. Whichever side connects, the socket
 * lands in mSocket, which ReceiveNetworkData and SendNetworkData read. StopClient ends both the
 * scan and any listening, but leaves mSocket open.
 */
package com.garlevex.android.coregame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * Bluetooth multiplayer. A host registers the discovery service (app UUID) and listens on the
 * play service; a client discovers devices and counts as games those whose service records
 * include the app UUID. The open connection is an RFCOMM socket to the play service.
 */
public class BluetoothDiscovery
{
	public interface BluetoothDiscoveryCallback
	{
		public void OnBluetoothDiscoveryCompleted();
		public void OnBluetoothDeviceFound(BluetoothDevice device);
		public void OnCompatibleBluetoothDeviceFound(BluetoothDevice device);
	}

	public class DeviceInfo
	{
		public BluetoothDevice mDevice;
		public boolean mValid;
		public String mIPAddress;
	}

	public Vector<DeviceInfo> mDevicesInfo = new Vector<DeviceInfo>();

	GameBase mGame;
	String mDiscoveryServiceName, mPlayServiceName;
	UUID mAppUUID, mPlayUUID;
	BluetoothDiscoveryCallback mCallback;
	BluetoothAdapter mAdapter;
	BroadcastReceiver mReceiver;
	/**
	 * Volatile because the accept thread reads and clears these while the UI thread may reset them
	 * in StopClient.
	 */
	volatile BluetoothServerSocket mDiscoverySocket, mServerSocket;
	volatile BluetoothSocket mSocket;

	public BluetoothDiscovery(GameBase game, String discovery_service_name, UUID app_uuid, String play_service_name, UUID play_uuid, BluetoothDiscoveryCallback callback)
	{
		mGame = game;
		mDiscoveryServiceName = discovery_service_name;
		mAppUUID = app_uuid;
		mPlayServiceName = play_service_name;
		mPlayUUID = play_uuid;
		mCallback = callback;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	// Listens until one peer connects; that peer becomes the open connection.
	public void StartServer()
	{
		// Calling again while already listening does nothing.
		if (mServerSocket != null)
			return;
		try
		{
			// No accept is ever made on the discovery socket; it is held open only for its service
			// record, which clients look for in OnDeviceFound.
			mDiscoverySocket = mAdapter.listenUsingRfcommWithServiceRecord(mDiscoveryServiceName, mAppUUID);
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(mPlayServiceName, mPlayUUID);
		}
		catch (IOException e)
		{
			Log.e("Bluetooth", "Listen failed", e);
			// If the second listen fails, the first is closed so nothing is left advertised.
			Close(mDiscoverySocket);
			mDiscoverySocket = null;
			return;
		}
		// Final copies let the thread tell later whether StopClient replaced or cleared the fields
		// in the meantime.
		final BluetoothServerSocket discovery = mDiscoverySocket, server = mServerSocket;
		new Thread()
		{
			public void run()
			{
				BluetoothSocket socket = null;
				try
				{
					// Blocks until a peer connects; closing the server socket makes it throw,
					// leaving socket null.
					socket = server.accept();
				}
				catch (IOException e)
				{
					Log.e("Bluetooth", "Accept failed", e);
				}
				// Both listeners close after one accept, so a host serves one peer per
				// StartServer.
				Close(discovery);
				Close(server);
				// A peer that comes after StopClient closed this server is not taken.
				if (mServerSocket != server)
				{
					Close(socket);
					return;
				}
				mDiscoverySocket = null;
				mServerSocket = null;
				if (socket != null)
				{
					mSocket = socket;
					GameBase.NotifyBluetoothPeerConnected(socket.getRemoteDevice().getAddress());
				}
			}
		}.start();
	}

	public void StartClient()
	{
		// Unregisters any earlier receiver and cancels its scan first, so only one receiver is
		// ever registered.
		StopClient();
		mDevicesInfo.clear();
		mReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				// The filter admits only two actions, so anything that is not ACTION_FOUND is the
				// end of discovery.
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
					OnDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				else
					mCallback.OnBluetoothDiscoveryCompleted();
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mGame.mGameActivity.registerReceiver(mReceiver, filter);
		mAdapter.startDiscovery();
	}

	void OnDeviceFound(BluetoothDevice device)
	{
		// A device heard twice reuses its entry, keeping one entry per Bluetooth address, which is
		// stored in mIPAddress.
		DeviceInfo info = FindDiscoveredDevice(device.getAddress());
		if (info == null)
		{
			info = new DeviceInfo();
			info.mDevice = device;
			info.mIPAddress = device.getAddress();
			mDevicesInfo.add(info);
		}
		mCallback.OnBluetoothDeviceFound(device);
		ParcelUuid[] uuids = device.getUuids();
		// Recomputed on every sighting; getUuids may return null, which counts as not a game.
		info.mValid = uuids != null && Arrays.asList(uuids).contains(new ParcelUuid(mAppUUID));
		if (info.mValid)
			mCallback.OnCompatibleBluetoothDeviceFound(device);
	}

	// Also stops a host listening; the open connection stays until CloseNetworkConnection.
	public void StopClient()
	{
		Close(mDiscoverySocket);
		Close(mServerSocket);
		mDiscoverySocket = null;
		mServerSocket = null;
		// A null receiver means no scan was started since the last stop.
		if (mReceiver == null)
			return;
		mAdapter.cancelDiscovery();
		mGame.mGameActivity.unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	// Returns the bytes that have arrived, at most num_bytes, without waiting for more.
	public int ReceiveNetworkData(byte[] buffer, int num_bytes)
	{
		// A local copy, so a concurrent CloseNetworkConnection cannot null the field between the
		// check and the use.
		BluetoothSocket socket = mSocket;
		if (socket == null)
			return 0;
		try
		{
			// Never blocks: with 10 bytes available and num_bytes 4, at most 4 are read; with none
			// available it returns 0.
			int available = Math.min(socket.getInputStream().available(), num_bytes);
			return (available > 0) ? socket.getInputStream().read(buffer, 0, available) : 0;
		}
		catch (IOException e)
		{
			Log.e("Bluetooth", "Receive failed", e);
			return 0;
		}
	}

	public void SendNetworkData(byte[] buffer, int num_bytes)
	{
		BluetoothSocket socket = mSocket;
		if (socket == null)
			return;
		try
		{
			// Failures are only logged; the caller is not told.
			socket.getOutputStream().write(buffer, 0, num_bytes);
		}
		catch (IOException e)
		{
			Log.e("Bluetooth", "Send failed", e);
		}
	}

	public DeviceInfo FindDiscoveredDevice(String address)
	{
		for (DeviceInfo info : mDevicesInfo)
			if (info.mIPAddress.equals(address))
				return info;
		return null;
	}

	public void OpenNetworkConnection(DeviceInfo device)
	{
		if (device == null)
			return;
		// An ongoing discovery slows connecting, so it is cancelled first.
		mAdapter.cancelDiscovery();
		BluetoothSocket socket = null;
		try
		{
			socket = device.mDevice.createRfcommSocketToServiceRecord(mPlayUUID);
			// Blocks the calling thread until connected or failed; on failure mSocket keeps its
			// previous value.
			socket.connect();
			mSocket = socket;
		}
		catch (IOException e)
		{
			Log.e("Bluetooth", "Connect failed", e);
			Close(socket);
		}
	}

	public void CloseNetworkConnection()
	{
		Close(mSocket);
		mSocket = null;
	}

	/**
	 * Accepts null and ignores errors from close.
	 */
	static void Close(java.io.Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
		}
	}
}
