package com.quasavo.sentriapp.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nestapi.lib.AuthActivity;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.ui.smartdevices.NestLoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.device.QuasavoDeviceStandIn;

/**
 * The controller against the stand-ins: the device stand-in on the P2P link, the Nest stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuasavoControllerTest {
    private static QuasavoDeviceStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = QuasavoDeviceStandIn.start(QuasavoDeviceStandIn.DEFAULT_DATA_FILE);
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    /** Runs the main looper, where every controller listener is called, until done. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The device stand-in's Quasavo, as the paired list would give it, with its channel up. */
    private static QuasavoData connect(Context context, QuasavoController controller) throws Exception {
        final String id = device.getQuasavoId();
        QuasavoManager manager = QuasavoManager.getInstance(context);
        QuasavoData data = manager.getQuasavoData(id);
        if (data != null) return data;
        data = new QuasavoData(context, id);
        QuasavoConnectInfo info = data.getConnectInfo();
        info.setCs2Did(device.getDid());
        info.setCs2InitString(device.getInitString());
        manager.putQuasavoData(id, data);

        final AtomicInteger connected = new AtomicInteger();
        controller.registerStatusListener(new QuasavoController.QuasavoStatusListener() {
            public void onChannelConnected(String cs2Did, int type) { connected.incrementAndGet(); }
            public void onChannelDisconnected(String cs2Did) { }
            public void onChannelConnectedError(String cs2Did) { }
        });
        controller.startChannelService(id, null);
        await(() -> connected.get() > 0);
        return data;
    }

    @Test
    public void sensorStatusQueryIsAnsweredByTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        QuasavoData data = connect(context, controller);

        final AtomicInteger updates = new AtomicInteger();
        QuasavoController.SensorUpdateListener listener = () -> updates.incrementAndGet();
        controller.registerSensorUpdateListener(listener);
        controller.getSensorStatus(data.getQuasavoId());
        await(() -> updates.get() == 1);
        controller.unregisterSensorUpdateListener(listener);

        assertEquals("72", data.getSensorData().getTempF());
        assertEquals("45", data.getSensorData().getHumidity());
        assertEquals("620", data.getSensorData().getCo2());
    }

    @Test
    public void armModeBroadcastIsEchoedAndKeptByTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        QuasavoData data = connect(context, controller);

        final AtomicInteger updates = new AtomicInteger();
        QuasavoController.ArmModeUpdateListener listener = () -> updates.incrementAndGet();
        controller.registerArmModeUpdateListener(listener);
        data.getSettingData().setArmModeAndBroadcast(context, 1);
        await(() -> updates.get() == 1);
        assertEquals(1, data.getSettingData().getArmMode());

        // forget it here: the device's answer to a query brings it back
        data.getSettingData().setArmMode(-1);
        controller.getArmModeStatus(data.getQuasavoId());
        await(() -> updates.get() == 2);
        controller.unregisterArmModeUpdateListener(listener);
        assertEquals(1, data.getSettingData().getArmMode());
        data.getSettingData().setArmModeAndBroadcast(context, 0);
    }

    @Test
    public void nestLoginFromItsScreenReachesNestController() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        final AtomicInteger tokens = new AtomicInteger();
        final AtomicInteger deviceUpdates = new AtomicInteger();
        QuasavoController.NestUpdateListener nest = new QuasavoController.NestUpdateListener() {
            public void onAuthTokenGot() { tokens.incrementAndGet(); }
            public void onAuthenticationFailure(int errorCode) { }
        };
        QuasavoController.DeviceUpdateListener devices = new QuasavoController.DeviceUpdateListener() {
            public void onSmartDeviceConserveListChanged() { deviceUpdates.incrementAndGet(); }
            public void onSmartDeviceNewListChanged() { }
            public void onSmartDeviceAuthStateChanged(String name, com.quasavo.lib.smartdevices.content.AuthState s) { }
            public void onNestAuthTokenChanged(String token, long expiresIn) { }
        };
        controller.registerNestUpdateListener(nest);
        controller.registerDeviceUpdateListener(devices);

        // the login screen starts the Nest sign-in; its answer comes back as the activity result
        ActivityController<NestLoginActivity> login = Robolectric.buildActivity(NestLoginActivity.class,
                new Intent(context, NestLoginActivity.class).putExtra("extras_quasavo_id", device.getQuasavoId()));
        login.setup();
        ShadowActivity.IntentForResult request = shadowOf(login.get()).getNextStartedActivityForResult();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request.intent).setup().get();
        shadowOf(login.get()).receiveResult(request.intent, shadowOf(auth).getResultCode(),
                shadowOf(auth).getResultIntent());

        await(() -> tokens.get() == 1 && deviceUpdates.get() > 0);
        controller.unregisterNestUpdateListener(nest);
        controller.unregisterDeviceUpdateListener(devices);

        int thermostats = 0;
        for (BaseSmartDevice d : SmartDeviceManager.getInstance(context).getLocalSmartDevices()) {
            if ("nest".equals(d.getProvider()) && d.getType() == 3) thermostats++;
        }
        assertEquals(2, thermostats);
        assertTrue(controller.isNestDeviceValid("structure-home", "thermostat-living"));
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }
}
