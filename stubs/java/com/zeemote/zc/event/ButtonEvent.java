/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class ButtonEvent extends ControllerEvent {
    private final int buttonId;

    public ButtonEvent(Controller controller, int buttonId) {
        super(controller);
        this.buttonId = buttonId;
    }

    public int getButtonID() {
        return buttonId;
    }
}
