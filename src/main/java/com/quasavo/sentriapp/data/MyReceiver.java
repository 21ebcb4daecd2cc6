/*
 * Receives broadcasts and acts according to their action string. A proximity alert records arrival
 * at or departure from a Quasavo through the controller singleton. A Wi-Fi state change that
 * reports a connected, available Wi-Fi network starts a location send. Each action is tested in
 * its own if statement, so an intent only runs the branch for its own action.
 */
package com.quasavo.sentriapp.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.ctrl.SendLocationHelper;
import com.quasavo.sentriapp.ctrl.QuasavoController;

public class MyReceiver extends BroadcastReceiver {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		SLog.d(TAG, "onReceive , action : " + intent.getAction());
		
		// The action is matched exactly as written, so the proximity alert must be registered with
		// this same string and carry the Quasavo id under "extras_quasavo_id".
		if (intent.getAction().equals("com.quasavo.intent.action.proximityaler")) {
			String strQuasavoId = intent.getExtras().getString("extras_quasavo_id");
			String key = LocationManager.KEY_PROXIMITY_ENTERING;
			// The platform sets this extra to true on entering the alert radius and false on
			// leaving. If the extra is missing, the default false sends the intent down the
			// leaving branch.
			boolean entering = intent.getBooleanExtra(key, false);
			if (entering) {
				SLog.i(TAG, "Welcome back , QuasavoId : " + strQuasavoId);
				Toast.makeText(context, "I got home", Toast.LENGTH_SHORT).show();
				QuasavoController quasavoController = QuasavoController.getInstance(context);
				quasavoController.setArrivedHome(strQuasavoId);
			} else {
				SLog.i(TAG, "You are leaving Quasavo id : " + strQuasavoId);
				Toast.makeText(context, "I am leaving", Toast.LENGTH_SHORT).show();
				QuasavoController quasavoController = QuasavoController.getInstance(context);
				quasavoController.setLeaveHome(strQuasavoId);
			}
		}
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
		}
		if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
			// The network info comes from the Wi-Fi broadcast extra. All three checks below must
			// pass, so a Wi-Fi network that is still connecting or has disconnected sends nothing.
			NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			int type = ni.getType();
			SLog.i(TAG, "network type : " + type + " isConnected ? " + ni.isConnected() + "  isAvailable ? "+ni.isAvailable());
			if(type == ConnectivityManager.TYPE_WIFI && ni.isConnected() && ni.isAvailable()){
				// the helper does its work on construction
				new SendLocationHelper(context);
			}	
		}
	}
}
