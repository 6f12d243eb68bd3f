/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

/** A joystick position, each axis from -127 to 127. */
public class JoystickEvent extends ControllerEvent {
    private final int x;
    private final int y;

    public JoystickEvent(Controller controller, int x, int y) {
        super(controller);
        this.x = x;
        this.y = y;
    }

    /** The x axis mapped linearly from -127..127 onto min..max. */
    public int getScaledX(int min, int max) {
        return min + (x + 127) * (max - min) / 254;
    }

    public int getScaledY(int min, int max) {
        return min + (y + 127) * (max - min) / 254;
    }
}
