/*
 * Exercises QuasavoController against the shared servers and devices from StandIns: sign-in and
 * the paired list, event and trend fetches, sensor and arm-mode traffic over the device's P2P
 * channel, and the Nest sign-in flow. Results come back through registered listeners on the main
 * looper. Each test therefore registers a listener, makes a call, and spins the looper with await
 * until a counter or list shows the callback. Static state lives across the tests in one JVM, so
 * the P2P channel is opened at most once. This state includes the device handle, the sLinked flag,
 * and the QuasavoManager entries. Update listeners are unregistered once their callback has been
 * awaited, while the status listener that connect adds stays registered.
 */
package com.quasavo.sentriapp.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nestapi.lib.AuthActivity;
import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.ui.smartdevices.NestLoginActivity;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.device.QuasavoDeviceStandIn;

/**
 * The controller against the stand-ins: the cloud server, the device stand-in on the P2P link,
 * the Nest stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuasavoControllerTest {
    /**
     * Reassigned before every test. connect reads the device's Quasavo id, DID and init string
     * from it.
     */
    private static QuasavoDeviceStandIn device;

    /** The stand-ins of the JVM, shared with the app's other tests (StandIns): started once, never stopped. */
    @Before
    public void startStandIns() throws Exception {
        device = StandIns.start();
    }

    /** Runs the main looper, where every controller listener is called, until done. */
    static void await(Callable<Boolean> done) throws Exception {
        // The deadline is measured in wall-clock time, not on the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Runs every task already due on the main looper; without this pass, callbacks posted
            // there would never run and done would stay false.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background network threads make progress between passes.
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(done.call());
    }

    /**
     * Set after the first successful channel connect. It is static, so later tests in the class
     * reuse the open channel instead of starting another.
     */
    private static boolean sLinked;

    /** The device stand-in's Quasavo, as the paired list gives it, with its channel up. */
    private static QuasavoData connect(Context context, QuasavoController controller) throws Exception {
        final String id = device.getQuasavoId();
        QuasavoManager manager = QuasavoManager.getInstance(context);
        // The entry may already exist from an earlier test's paired-list load; a new one is built
        // only when it is absent.
        QuasavoData data = manager.getQuasavoData(id);
        if (data == null) {
            data = new QuasavoData(context, id);
            // The connect info is filled in before the entry is stored, because
            // startChannelService below is given only the id.
            QuasavoConnectInfo info = data.getConnectInfo();
            info.setCs2Did(device.getDid());
            info.setCs2InitString(device.getInitString());
            manager.putQuasavoData(id, data);
        }
        if (!sLinked) {
            // Any onChannelConnected call, for any DID, ends the wait.
            final AtomicInteger connected = new AtomicInteger();
            controller.registerStatusListener(new QuasavoController.QuasavoStatusListener() {
                public void onChannelConnected(String cs2Did, int type) { connected.incrementAndGet(); }
                public void onChannelDisconnected(String cs2Did) { }
                public void onChannelConnectedError(String cs2Did) { }
            });
            controller.startChannelService(id, null);
            // A disconnect or error callback does not end the wait; the test then fails at await's
            // 15 s deadline.
            await(() -> connected.get() > 0);
            sLinked = true;
        }
        return data;
    }

    /** The demo account signed in and its paired list loaded, as MainActivity starts. */
    private static void pairedFromCloud(Context context, QuasavoController controller) throws Exception {
        // Starts at -1 so that await can tell when the callback has run; the code itself is
        // checked afterwards.
        final AtomicInteger login = new AtomicInteger(-1);
        AuthManager.getInstance().login(context, "demo@quasavo.example", "demo1234", code -> login.set(code));
        await(() -> login.get() != -1);
        assertEquals(AuthManager.RESULT_LOGIN_SUCCESS, login.get());

        // 0 means pending, 1 means done and 2 means failed, so await stops on either answer and
        // the assert rejects a failure.
        final AtomicInteger done = new AtomicInteger();
        controller.getConnectInfo(context, new QuasavoController.OnGetConnectInfoListener() {
            public void onGetConnectInfoDone() { done.set(1); }
            public void onGetConnectInfoFail() { done.set(2); }
        });
        await(() -> done.get() != 0);
        assertEquals(1, done.get());
    }

    @Test
    public void connectInfoFillsQuasavoManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        pairedFromCloud(context, controller);

        QuasavoManager manager = QuasavoManager.getInstance(context);
        QuasavoData data = manager.getQuasavoData("QSV000001");
        // These fields and the access key come from the cloud's answer to getConnectInfo.
        assertEquals("Living Room", data.getQuasavoName());
        assertEquals("QSV-000001-STAND", data.getConnectInfo().getCs2Did());
        assertEquals("STANDIN-INIT", data.getConnectInfo().getCs2InitString());
        assertEquals("2.0.180501", data.getConnectInfo().getVersion());
        assertEquals("STANDINACCESSKEY", manager.getAwsAccessKey());
        // After the load, the Quasavo id saved in shared preferences is one of the paired ids.
        assertTrue(manager.getQuasavoIdSet().contains(QuasavoAppSharedPrefs.getInstance(context).getQuasavoId()));
    }

    @Test
    public void eventsAndTrendPointsAreFetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        pairedFromCloud(context, controller);
        // The user token set by pairedFromCloud's login; every fetch below is made with it.
        String token = QuasavoUser.getCurrentUser(context).getUserToken();

        // Each callback adds its whole page, so a list's size counts the calls.
        final List<List<EventInfo>> latest = new ArrayList<>();
        final List<List<EventInfo>> prev = new ArrayList<>();
        QuasavoController.EventUpdateListener events = new QuasavoController.EventUpdateListener() {
            public void onEventGetLatest(List<EventInfo> list) { latest.add(list); }
            public void onEventGetPrev(List<EventInfo> list) { prev.add(list); }
        };
        controller.registerEventUpdateListener(events);
        controller.getEventData("QSV000001", token);
        await(() -> latest.size() == 1);
        List<EventInfo> page = latest.get(0);
        assertTrue(page.size() > 1);
        assertEquals("Living Room", page.get(0).getQuasavoName());
        // The first page runs newest first.
        assertTrue(page.get(0).getReportedTime() >= page.get(1).getReportedTime());

        // pulling up asks for what is older than the first event shown
        long newest = page.get(0).getReportedTime();
        // With the cutoff one millisecond below the newest time, the first event is excluded. The
        // older page must therefore hold at least the rest of the first page: a first page of 10
        // means at least 9.
        controller.getPrevEventData("QSV000001", token, newest - 1);
        await(() -> prev.size() == 1);
        controller.unregisterEventUpdateListener(events);
        assertTrue(prev.get(0).size() >= page.size() - 1);
        for (EventInfo e : prev.get(0)) assertTrue(e.getReportedTime() < newest);

        final AtomicInteger trends = new AtomicInteger();
        // The listener takes no arguments, so the points are read from QuasavoData once it fires.
        QuasavoController.TrendUpdateListener trend = () -> trends.incrementAndGet();
        controller.registerTrendUpdateListener(trend);
        // The same type and range key, 102 and "day", read the stored points back below.
        controller.getSensorTrendData(token, "QSV000001", 102, "day", System.currentTimeMillis());
        await(() -> trends.get() == 1);
        controller.unregisterTrendUpdateListener(trend);
        LinkedList<TrendingDataItem> points = QuasavoManager.getInstance(context).getQuasavoData("QSV000001")
                .getTrendingDataWrapper().getTrendingData(102, "day");
        assertTrue(points.size() > 1);
        // The stored points run oldest first.
        assertTrue(points.getFirst().getTimepoint() < points.getLast().getTimepoint());
    }

    @Test
    public void sensorStatusQueryIsAnsweredByTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        // Needs the live channel, because the device answers the status request over it.
        QuasavoData data = connect(context, controller);

        final AtomicInteger updates = new AtomicInteger();
        QuasavoController.SensorUpdateListener listener = () -> updates.incrementAndGet();
        controller.registerSensorUpdateListener(listener);
        // The device's answer fills data's SensorData, and then the listener fires once.
        controller.getSensorStatus(data.getQuasavoId());
        await(() -> updates.get() == 1);
        controller.unregisterSensorUpdateListener(listener);

        // The readings are kept as strings, exactly as the device sends them.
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
        // Sends the new mode over the channel; the listener fires when the device's echo arrives.
        data.getSettingData().setArmModeAndBroadcast(context, 1);
        await(() -> updates.get() == 1);
        assertEquals(1, data.getSettingData().getArmMode());

        // forget it here: the device's answer to a query brings it back
        data.getSettingData().setArmMode(-1);
        // Only the device's answer to this query can restore the mode cleared just above.
        controller.getArmModeStatus(data.getQuasavoId());
        await(() -> updates.get() == 2);
        controller.unregisterArmModeUpdateListener(listener);
        assertEquals(1, data.getSettingData().getArmMode());
        // Resets the device to mode 0, because later tests share the same device and its kept
        // mode.
        data.getSettingData().setArmModeAndBroadcast(context, 0);
    }

    @Test
    public void nestLoginFromItsScreenReachesNestController() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoController controller = QuasavoController.getInstance(context);
        final AtomicInteger tokens = new AtomicInteger();
        final AtomicInteger deviceUpdates = new AtomicInteger();
        // Only onAuthTokenGot is counted; a failure leaves the counter at zero and the wait times
        // out.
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
        // setup runs the screen through create, start and resume, and during these the screen
        // starts the Nest sign-in for a result.
        login.setup();
        // Taken from the shadow's record of started activities, because Robolectric does not
        // launch it.
        ShadowActivity.IntentForResult request = shadowOf(login.get()).getNextStartedActivityForResult();
        // AuthActivity is run on the request's own intent; its result code and data are handed
        // back below.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request.intent).setup().get();
        // Delivers the sign-in result to NestLoginActivity's onActivityResult, as the system
        // would; the token reaches the controller from there.
        shadowOf(login.get()).receiveResult(request.intent, shadowOf(auth).getResultCode(),
                shadowOf(auth).getResultIntent());

        // The conserve-list listener may fire more than once, so at least one call is enough.
        await(() -> tokens.get() == 1 && deviceUpdates.get() > 0);
        controller.unregisterNestUpdateListener(nest);
        controller.unregisterDeviceUpdateListener(devices);

        // Counts the local devices whose provider is "nest" and whose type is 3; the Nest account
        // should hold exactly two.
        int thermostats = 0;
        for (BaseSmartDevice d : SmartDeviceManager.getInstance(context).getLocalSmartDevices()) {
            if ("nest".equals(d.getProvider()) && d.getType() == 3) thermostats++;
        }
        assertEquals(2, thermostats);
        assertTrue(controller.isNestDeviceValid("structure-home", "thermostat-living"));
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }
}
