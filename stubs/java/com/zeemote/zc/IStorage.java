/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc;

/** The SDK's saved settings. */
public interface IStorage {
    boolean isAutoConnectEnabled();

    IStreamConnector getLastStreamConnector(int controllerId);

    void setLastStreamConnector(int controllerId, IStreamConnector connector);
}
