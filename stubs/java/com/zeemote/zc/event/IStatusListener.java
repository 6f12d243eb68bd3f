/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc.event;

public interface IStatusListener {
    void batteryUpdate(BatteryEvent event);
    void connected(ControllerEvent event);
    void disconnected(DisconnectEvent event);
}
