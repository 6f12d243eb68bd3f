package com.garlevex.android.coregame;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;
import java.util.Vector;

// SKELETON: to be written (issue 7)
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

	public BluetoothDiscovery(GameBase game, String discovery_service_name, UUID app_uuid, String play_service_name, UUID play_uuid, BluetoothDiscoveryCallback callback)
	{
	}

	public void StartServer() {}
	public void StartClient() {}
	public void StopClient() {}
	public int ReceiveNetworkData(byte[] buffer, int num_bytes) { return 0; }
	public void SendNetworkData(byte[] buffer, int num_bytes) {}
	public DeviceInfo FindDiscoveredDevice(String address) { return null; }
	public void OpenNetworkConnection(DeviceInfo device) {}
	public void CloseNetworkConnection() {}
}
