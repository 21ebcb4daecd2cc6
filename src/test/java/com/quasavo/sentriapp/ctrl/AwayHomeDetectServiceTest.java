package com.quasavo.sentriapp.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quasavo.lib.restapi.OobeRequestKeyMap;
import com.quasavo.lib.restapi.QuasavoSignUpLoginKeyMap;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.lan.LanQuasavoStandIn;

/**
 * With two Quasavos paired (the demo's and the Den stand-in, the second and current one),
 * MainActivity starts the away/home service once the current Quasavo and its stored coordinates are
 * loaded; leaving and entering the current one's radius reach its hub, whose answers (802, 657)
 * come back; a Wi-Fi connect sends the phone's location to the Quasavo on the LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class AwayHomeDetectServiceTest {
    private static final String ACTION = "com.quasavo.intent.action.proximityaler";
    private static final String DEN_TOKEN = "qt-QSV000003-standin";

    private static long handled(String type) {
        return ShadowLog.getLogsForTag("Quasavo").stream()
                .filter(l -> l.msg.contains("handleCommand " + type + " from QSV000003")).count();
    }

    @Test
    public void leaveEnterAndWifi() throws Exception {
        StandIns.start();
        LanQuasavoStandIn lan = LanQuasavoStandIn.start();
        StandIns.den();
        // the demo user signs in on the Den hub, which pairs it as the account's second Quasavo
        RestApi.oobe().login_quasavo(DEN_TOKEN, new QuasavoSignUpLoginKeyMap.QuasavoSignUpLoginKeyMapBuilder()
                .setEmail(StandIns.EMAIL).setPassword(StandIns.PASSWORD).build());
        Application app = RuntimeEnvironment.getApplication();
        StandIns.signIn(app);
        QuasavoAppSharedPrefs.getInstance(app).setQuasavoId("QSV000003");
        QuasavoAppSharedPrefs.getInstance(app).saveQuasavoLatitude("QSV000003", "37.7749");
        QuasavoAppSharedPrefs.getInstance(app).saveQuasavoLongitude("QSV000003", "-122.4194");

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        StandIns.await(() -> shadowOf(main).peekNextStartedService() != null && handled("QUASAVO_RESPONSE_ARM_MODE") > 0);
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(AwayHomeDetectService.class.getName(), start.getComponent().getClassName());
        ServiceController<AwayHomeDetectService> service =
                Robolectric.buildService(AwayHomeDetectService.class, start).create().startCommand(0, 1);

        // Robolectric's LocationManager keeps no proximity alerts: the alert's intent is sent as the
        // system sends it when the phone crosses the radius. The cloud lists the Den second: index 1.
        PendingIntent alert = PendingIntent.getBroadcast(app, 1, new Intent(ACTION), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(alert);
        assertEquals("QSV000003", shadowOf(alert).getSavedIntent().getStringExtra("extras_quasavo_id"));
        alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        StandIns.await(() -> handled("QUASAVO_ASK_SET_ARM_MODE_NOW") > 0);
        long answered = handled("QUASAVO_RESPONSE_ARM_MODE");
        alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        StandIns.await(() -> handled("QUASAVO_RESPONSE_ARM_MODE") > answered);

        PairQuasavoHelperTest.onLan(app, lan.getAddress());
        Location home = new Location(LocationManager.PASSIVE_PROVIDER);
        home.setLatitude(37.7749);
        home.setLongitude(-122.4194);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, home);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        StandIns.await(() -> "[37.7749,-122.4194]".equals(lan.getPhoneLocation()));
        service.destroy();
        activity.pause().stop().destroy();
        RestApi.oobe().resetQuasavo(DEN_TOKEN, new OobeRequestKeyMap.OobeRequestKeyBuilder().setQuasavoId("QSV000003").build());
    }

    /** The service starts again after the paired list changed: the alert at index 0 names the Quasavo now there. */
    @Test
    public void restartAfterThePairedListChanged() {
        Application app = RuntimeEnvironment.getApplication();
        QuasavoManager manager = QuasavoManager.getInstance(app);
        manager.clearQuasavoDataList();
        manager.putQuasavoData("QSV000001", new QuasavoData(app, "QSV000001"));
        Robolectric.buildService(AwayHomeDetectService.class).create().startCommand(0, 1).destroy();
        manager.clearQuasavoDataList();
        manager.putQuasavoData("QSV000003", new QuasavoData(app, "QSV000003"));
        Robolectric.buildService(AwayHomeDetectService.class).create().startCommand(0, 1).destroy();
        manager.clearQuasavoDataList();

        PendingIntent alert = PendingIntent.getBroadcast(app, 0, new Intent(ACTION), PendingIntent.FLAG_NO_CREATE);
        assertEquals("QSV000003", shadowOf(alert).getSavedIntent().getStringExtra("extras_quasavo_id"));
    }
}
