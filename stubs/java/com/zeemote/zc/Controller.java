/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc;

import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One controller. The device's button and joystick events go to its listeners. */
public class Controller {

    private final int id;
    private IStreamConnector connector;
    private final List<IStatusListener> statusListeners = new CopyOnWriteArrayList<IStatusListener>();
    private final List<IButtonListener> buttonListeners = new CopyOnWriteArrayList<IButtonListener>();
    private final List<IJoystickListener> joystickListeners = new CopyOnWriteArrayList<IJoystickListener>();

    public Controller(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isConnected() {
        return connector != null;
    }

    public void addStatusListener(IStatusListener listener) {
        statusListeners.add(listener);
    }

    public void addButtonListener(IButtonListener listener) {
        buttonListeners.add(listener);
    }

    public void addJoystickListener(IJoystickListener listener) {
        joystickListeners.add(listener);
    }

    /** Connects to the device, and tells the status listeners. */
    public void connect(IStreamConnector connector) throws IOException {
        if (isConnected()) {
            throw new IllegalStateException("already connected");
        }
        this.connector = connector;
        for (IStatusListener listener : statusListeners) {
            listener.connected(new ControllerEvent(this));
        }
    }
}
