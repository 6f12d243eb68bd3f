/*
 * Connects a Zeemote Bluetooth controller to the game's input. Init creates a controller with ID
 * 1, registers this object for its status, button and joystick events, builds the connection UI
 * and tries to reconnect to the last known device. Button events become key codes passed to
 * InputHandler and joystick moves become axis values. Connect and disconnect events update
 * InputHandler's controller state and the game's screen lock. Connect and AutoConnect rely on
 * fields set in Init.
 */
package com.garlevex.android.coregame;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;
import android.view.Menu;

import com.zeemote.zc.AndroidApplicationStorage;
import com.zeemote.zc.Controller;
import com.zeemote.zc.IStorage;
import com.zeemote.zc.IStreamConnector;
import com.zeemote.zc.event.BatteryEvent;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;
import com.zeemote.zc.event.JoystickEvent;
import com.zeemote.zc.ui.android.ControllerAndroidUi;

public class ZeeMoteInput implements IStatusListener, IJoystickListener, IButtonListener {
	String TAG = "ZeeMoteInput";

	private final static int MENU_CONTROLLER = Menu.FIRST;
	private Controller mController;
	private ControllerAndroidUi mControllerUi;
	private Context mContext;
	/**
	 * The game whose screen lock follows controller connection.
	 */
	private GameBase mGame;
	
	public void Init(Context context, GameBase game) {
		mGame = game;

        mContext = context;

		// Create the controller object as well as the user interface 
        // component.
        mController = new Controller(1);
        mController.addStatusListener(this);
        mController.addButtonListener(this);
        mController.addJoystickListener(this);
        mControllerUi = new ControllerAndroidUi(context, mController);	
        
        AutoConnect();
	}
	
	public void AutoConnect() {
        BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter at all, this check passes and auto-connect still goes on; only
        // an adapter that is present but disabled stops here.
        if( bluetooth_adapter != null && !bluetooth_adapter.isEnabled() ) {
            return;
        }
       
        IStorage zeemote_settings = AndroidApplicationStorage.getStorage(mContext);
        if( zeemote_settings == null ) {
            return;
        }
                
        Log.d(TAG, "Got zeemote settings");
        
        // get the settings and see if auto-reconnect is enabled
        if( !zeemote_settings.isAutoConnectEnabled() ) {
            return;
        }
                
        // if there is a last known connector then attempt an auto-reconnnect
        IStreamConnector connector = zeemote_settings.getLastStreamConnector(1);
        if( connector == null ) {
            Log.d(TAG, "No known last connector");
            return;
        }
                
        // Controller connection requires a separate thread from the GUI
        AutoConnectThread connect_thread = new AutoConnectThread(mController, connector);
        connect_thread.start();
	}
	
	public void Connect() {
		// Does nothing before Init has created the UI.
		if( mControllerUi != null )
			mControllerUi.startConnectionProcess();
	}
	
	public void buttonPressed(ButtonEvent event) {
		// Button IDs are shifted by 200, so button 3 is reported as key code 203; release uses the
		// same code.
		InputHandler.KeyDown(200 + event.getButtonID());
	}
	
	public void buttonReleased(ButtonEvent event) {
		InputHandler.KeyUp(200 + event.getButtonID());
	}
	
	public void joystickMoved(JoystickEvent event) {
		int controller = event.getController().getId();
		switch( controller ) {
			// Controller 1
			case 1:
				// Scaling to -100..100 and dividing by 100f gives -1.0 to 1.0, so a scaled 50
				// becomes 0.5; controller 1 feeds joystick index 0.
				InputHandler.JoystickEventMove(0, event.getScaledX(-100, 100) / 100f, event.getScaledY(-100, 100) / 100f );
				break;
		}
	}
	
	public void batteryUpdate(BatteryEvent event) {
	}
	
	public void connected(ControllerEvent event) {
		int controller = event.getController().getId();
    	Log.d(TAG, "controller " + controller + " connected");
		switch( controller ) {
			// Controller 1
			case 1:
				// Controller ID 1 maps to InputHandler index 0.
				InputHandler.SetControllerConnected( 0 );
				break;
		}
		// Runs for any controller ID, since it sits outside the switch.
		mGame.EnableScreenLock();
	}

	public void disconnected(DisconnectEvent event) {
		int controller = event.getController().getId();
    	Log.d(TAG, "controller disconnected");
		switch( controller ) {
			// Controller 1
			case 1:
				InputHandler.SetControllerDisconnected( 0 );
				break;
		}
		mGame.DisableScreenLock();
	}

	class AutoConnectThread extends Thread {
        Controller mControllerToConnectTo;
        IStreamConnector mConnector;
        AutoConnectThread(Controller controller, IStreamConnector connector) {
            super();

            mControllerToConnectTo = controller;
            mConnector = connector;
        }
        @Override
        public void run() {
            // connect the controller
            try {
                mControllerToConnectTo.connect(mConnector);
            } catch( SecurityException ex ) {
            	Log.d(TAG, "don't have permissions to connect to zeemote");
                 return;
            } catch(java.lang.IllegalStateException illegal_state_ex) {
            	Log.d(TAG, "already connected to " + mConnector.getName());
                // ignoreATM
                return;
            } catch( java.io.IOException io_ex ) {
            	Log.d(TAG, "IOException: Can't autoconnect to connect to zeemote " + mConnector.getName());
                return;
            }
            Log.d(TAG, "Autoconnect success!" );
        }
    };
}
