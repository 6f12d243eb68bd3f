/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc), for the Zeemote Bluetooth
 * controller device. Only the members that the game calls are here.
 */
package com.zeemote.zc;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the SDK's settings in the application's shared preferences. */
public class AndroidApplicationStorage implements IStorage {

    private final SharedPreferences preferences;

    private AndroidApplicationStorage(Context context) {
        preferences = context.getSharedPreferences("zeemote", Context.MODE_PRIVATE);
    }

    public static IStorage getStorage(Context context) {
        return new AndroidApplicationStorage(context);
    }

    public boolean isAutoConnectEnabled() {
        return preferences.getBoolean("auto_connect", true);
    }

    public IStreamConnector getLastStreamConnector(int controllerId) {
        final String name = preferences.getString("last_connector_" + controllerId, null);
        if (name == null) {
            return null;
        }
        return new IStreamConnector() {
            public String getName() {
                return name;
            }
        };
    }

    public void setLastStreamConnector(int controllerId, IStreamConnector connector) {
        preferences.edit().putString("last_connector_" + controllerId, connector.getName()).commit();
    }
}
