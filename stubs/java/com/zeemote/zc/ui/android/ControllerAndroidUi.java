/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc.ui.android;

import android.content.Context;
import android.util.Log;

import com.zeemote.zc.AndroidApplicationStorage;
import com.zeemote.zc.Controller;
import com.zeemote.zc.IStorage;
import com.zeemote.zc.IStreamConnector;

import java.io.IOException;

/**
 * The SDK's connection screens. The stand-in has one device, "Zeemote", and connects to it at
 * once, remembering it for auto-connect.
 */
public class ControllerAndroidUi {

    private final Context context;
    private final Controller controller;

    public ControllerAndroidUi(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    public void startConnectionProcess() {
        IStreamConnector connector = new IStreamConnector() {
            public String getName() {
                return "Zeemote";
            }
        };
        try {
            controller.connect(connector);
            IStorage storage = AndroidApplicationStorage.getStorage(context);
            storage.setLastStreamConnector(controller.getId(), connector);
        } catch (IOException | IllegalStateException e) {
            Log.w("Zeemote", "can't connect: " + e);
        }
    }
}
