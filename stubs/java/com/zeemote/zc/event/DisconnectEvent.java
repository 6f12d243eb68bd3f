/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class DisconnectEvent extends ControllerEvent {
    public DisconnectEvent(Controller controller) {
        super(controller);
    }
}
