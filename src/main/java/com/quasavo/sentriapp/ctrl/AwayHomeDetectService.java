/*
 * Runs as a sticky service. On each start command it registers one proximity alert around the
 * location of every stored Quasavo. Each alert's broadcast carries that Quasavo's id. A single
 * MyReceiver is registered for that action and for Wi-Fi state changes, and onDestroy unregisters
 * it.
 */
package com.quasavo.sentriapp.ctrl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.data.MyReceiver;
import com.quasavo.sentriapp.data.QuasavoData;

import java.util.Iterator;
import java.util.Set;

/**
 * Registers a proximity alert around each stored Quasavo's location and listens for those
 * broadcasts and for Wi-Fi state changes.
 */
public class AwayHomeDetectService extends Service {

  private static final String TAG = AwayHomeDetectService.class.getSimpleName();

  private LocationManager mLocationManager = null;
  private MyReceiver mReceiver = null;
  /**
   * The radius is in meters, as LocationManager.addProximityAlert expects.
   */
  private float PROXIMITY_RADIUS = 200;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SLog.i(TAG, "AwayHomeDetectService : onStartCommand");
    addProximityAlert();
    // START_STICKY lets the system restart the service after it is killed, and the restart calls
    // onStartCommand again, which adds the alerts again.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only started.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SLog.i(TAG, "AwayHomeDetectService : onCreate");
  }

  private void addProximityAlert() {
    Set<String> quasavoSet = QuasavoManager.getInstance(this).getQuasavoIdSet();
    // With no Quasavo stored, nothing is registered and mReceiver stays null, so onDestroy skips
    // unregistering.
    if (quasavoSet.size() > 0) {
      if (mLocationManager == null) {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      }
      if (mReceiver == null) {
        mReceiver = new MyReceiver();
      }

      Iterator<String> iter = quasavoSet.iterator();
      int index = 0;
      while (iter.hasNext()) {
        QuasavoData aQuasavo = QuasavoManager.getInstance(this).getQuasavoData(iter.next());
        Intent intent = new Intent("com.quasavo.intent.action.proximityaler");
        intent.putExtra("extras_quasavo_id", aQuasavo.getQuasavoId());
        SLog.i(TAG, "EXTRAS_QUASAVO_ID : " + aQuasavo.getQuasavoId());
        // Using the loop index as the request code keeps each Quasavo's PendingIntent separate.
        // Intents with the same action and code would match, and FLAG_UPDATE_CURRENT would
        // overwrite the earlier id extra. Three Quasavos get codes 0, 1 and 2.
        PendingIntent proximityIntent = PendingIntent.getBroadcast(getApplicationContext(), index, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        // An expiration of -1 means the alert never expires on its own.
        mLocationManager.addProximityAlert(aQuasavo.getLatitude(), aQuasavo.getLongitude(), PROXIMITY_RADIUS, -1L,
            proximityIntent);
        index++;
      }

      IntentFilter filter = new IntentFilter("com.quasavo.intent.action.proximityaler");
      filter.addAction("com.quasavo.intent.action.proximityaler");
      filter.addAction("android.net.wifi.STATE_CHANGE");
      registerReceiver(mReceiver, filter);
    }
  }
}
