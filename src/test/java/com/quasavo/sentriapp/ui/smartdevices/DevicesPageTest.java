package com.quasavo.sentriapp.ui.smartdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nestapi.lib.API.Listener;
import com.nestapi.lib.API.NestAPI;
import com.nestapi.lib.API.Structure;
import com.nestapi.lib.API.Thermostat;
import com.nestapi.lib.AuthManager;
import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.HaierThermostat;
import com.quasavo.lib.smartdevices.third_party.NestHelper;
import com.quasavo.lib.widget.AbsThermostatSeekBar;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshExtListView;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshListView;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.SmartDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The smart devices driven through their screens, with the cloud, device and Nest
 * stand-ins running.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesPageTest {

    /** The screens a test opened that came up, then those that finished at once. */
    private static final List<ActivityController<?>> sShown = new ArrayList<>(), sGone = new ArrayList<>();

    /**
     * The screens end as the system ends them, so the main screen's channel stops and no screen
     * listens to the controller in the tests after.
     */
    @After
    public void endScreens() {
        for (ActivityController<?> c : sShown) c.pause().stop().destroy();
        for (ActivityController<?> c : sGone) c.destroy();
        sShown.clear();
        sGone.clear();
    }

    /** The screen that this one started last, brought up as the system does. */
    private static Activity open(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
        if (c.get().isFinishing()) {
            sGone.add(c);
        } else {
            sShown.add(c.start().postCreate(null).resume().visible());
        }
        return c.get();
    }

    /** The main screen of the demo account on its Devices page, once its rows are there. */
    private static Activity devicesPage(String... rows) throws Exception {
        StandIns.start();
        StandIns.signIn(RuntimeEnvironment.getApplication());
        // as in a new app process: no Nest session yet (the Quasavo's copy of the token signs in)
        QuasavoController.getInstance(RuntimeEnvironment.getApplication()).handleLogoutNestService(false);
        Activity main = open(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        StandIns.await(() -> {
            for (String row : rows) if (row(main, row) == null) return false;
            return true;
        });
        StandIns.settle(2000);  // the rest of the Quasavo's and Nest's first answers
        return main;
    }

    /** The shown row whose name is that text. */
    private static View row(Activity main, String name) {
        ExpandableListView rows = ((PullToRefreshExtListView) main.findViewById(R.id.device_list)).getRefreshableView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.device_name);
            if (text != null && name.contentEquals(text.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /** Nest's thermostats and the Quasavo's conserved devices; a pull asks the Quasavo again. */
    @Test
    public void j23DevicesPageListsNestThermostatsAndTheQuasavosDevicesAndRefreshes() throws Exception {
        Activity main = devicesPage("Living Room", "Bedroom", "Desk Lamp", "Hallway Light");
        StandIns.picture(main, "devices-page");
        refresh(main);
    }

    /** Whether the row's button shows "on". */
    private static boolean shownOn(Activity main, String name) {
        ImageView button = row(main, name).findViewById(R.id.control_btn);
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.btn_taggle_on_selector;
    }

    /** Pulls the list down and waits for the Quasavo's list that the pull asks for. */
    private static void refresh(Activity main) throws Exception {
        AtomicInteger lists = new AtomicInteger();
        QuasavoController.DeviceUpdateListener counter = new Counter(lists);
        QuasavoController.getInstance(main).registerDeviceUpdateListener(counter);
        View pull = main.findViewById(R.id.device_list);
        drag(pull, 20, 400);
        assertTrue(pull.getScrollY() < 0);  // the header shows while the refresh runs
        // the page asks the Quasavo 1.5 s after the pull; its answer ends the refresh
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        StandIns.await(() -> lists.get() > 0 && pull.getScrollY() == 0);
        QuasavoController.getInstance(main).unregisterDeviceUpdateListener(counter);
    }

    /** A switch's button and a light's row each toggle the device at the Quasavo. */
    @Test
    public void j24TogglingASwitchAndALightChangesThemAtTheQuasavo() throws Exception {
        Activity main = devicesPage("Desk Lamp", "Hallway Light");
        boolean lamp = shownOn(main, "Desk Lamp");
        boolean light = shownOn(main, "Hallway Light");
        row(main, "Desk Lamp").findViewById(R.id.control_btn).performClick();
        ExpandableListView list = ((PullToRefreshExtListView) main.findViewById(R.id.device_list)).getRefreshableView();
        View row = row(main, "Hallway Light");
        list.performItemClick(row, list.getPositionForView(row), 0);
        // the Quasavo answers each with the device as it now is
        StandIns.await(() -> shownOn(main, "Desk Lamp") == !lamp && shownOn(main, "Hallway Light") == !light);

        refresh(main);  // the Quasavo's whole list holds them so
        assertEquals(!lamp, shownOn(main, "Desk Lamp"));
        assertEquals(!light, shownOn(main, "Hallway Light"));
    }

    /** The row of AddNewDevices whose text starts so, or null. */
    private static View offered(Activity add, String name) {
        ListView rows = ((PullToRefreshListView) add.findViewById(R.id.other_device_list)).getRefreshableView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.group_text);
            if (text.getText().toString().startsWith(name)) return rows.getChildAt(i);
        }
        return null;
    }

    private static void choose(Activity add, String name) {
        ListView rows = ((PullToRefreshListView) add.findViewById(R.id.other_device_list)).getRefreshableView();
        View row = offered(add, name);
        rows.performItemClick(row, rows.getPositionForView(row), 0);
    }

    /**
     * The Quasavo's new devices offered by provider; a WeMo added; Hue's link started and
     * stopped at the Quasavo; a Nest sign-in handed to the Quasavo and to NestController.
     */
    @Test
    public void j25AddingAWemoHueAndNestFromTheQuasavosNewDevices() throws Exception {
        Activity main = devicesPage("Desk Lamp");
        NestHelper.cleanAuthToken(main);  // a phone that has not signed in to Nest itself
        List<String> seen = new CopyOnWriteArrayList<>();
        QuasavoController.DeviceUpdateListener recorder = new Counter(new AtomicInteger()) {
            public void onSmartDeviceAuthStateChanged(String provider, AuthState state) { seen.add(provider + " " + state); }
            public void onNestAuthTokenChanged(String token, long expiresIn) { seen.add(token); }
        };
        QuasavoController controller = QuasavoController.getInstance(main);
        controller.registerDeviceUpdateListener(recorder);

        main.findViewById(R.id.add_new_device).performClick();
        Activity add = open(main);
        StandIns.await(() -> offered(add, "Belkin switch") != null && offered(add, "Philips Hue") != null
                && offered(add, "Nest thermostat") != null);
        StandIns.picture(add, "add-new-devices");

        choose(add, "Belkin switch");  // the Quasavo conserves its new WeMo, which leaves this list
        StandIns.await(() -> offered(add, "Belkin switch") == null && row(main, "Fan Switch") != null);

        choose(add, "Philips Hue");
        Intent hueIntent = shadowOf(add).getNextStartedActivity();
        ActivityController<HueConnectActivity> hue = Robolectric.buildActivity(HueConnectActivity.class, hueIntent).setup();
        sGone.add(hue);
        StandIns.await(() -> hue.get().isFinishing());  // the Quasavo's answer: linked
        int started = seen.size();
        hue.pause().stop();  // leaving the screen stops the link at the Quasavo, which stays linked
        StandIns.await(() -> seen.size() > started);
        assertEquals(List.of("hue DONE"), seen.stream().filter(e -> e.startsWith("hue")).distinct()
                .collect(Collectors.toList()));

        choose(add, "Nest thermostat");
        Activity login = nestSignIn(open(add));
        String token = NestHelper.loadAuthToken(main).getToken();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), null);
        assertTrue(add.isFinishing());
        StandIns.await(() -> seen.contains(token));  // the Quasavo holds the new token
        controller.unregisterDeviceUpdateListener(recorder);
        StandIns.await(() -> row(main, "Living Room") != null && row(main, "Bedroom") != null);
    }

    /** The Nest sign-in screen, signed in through the Nest service's sign-in. */
    private static Activity nestSignIn(Activity login) throws Exception {
        Activity signIn = open(login);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return login;
    }

    /** Taps the dial's up button. */
    private static void tapUp(AbsThermostatSeekBar bar) {
        Bitmap pointer = BitmapFactory.decodeResource(bar.getResources(), R.drawable.ic_nest_pointer);
        Bitmap up = BitmapFactory.decodeResource(bar.getResources(), R.drawable.btn_nestup_n);
        float radius = Math.min(bar.getWidth() - pointer.getWidth(), bar.getHeight() - pointer.getHeight()) / 3f;
        float x = bar.getWidth() / 2 + up.getWidth() / 2f, y = bar.getHeight() / 2 + radius * 0.9f + up.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void clickDialogButton(int id) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
    }

    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A Nest thermostat's mode, set point and away through the Nest service, the screen
     * following Nest's updates; signing out revokes the token at the Nest service.
     */
    @Test
    public void j26NestThermostatControlAndSignOut() throws Exception {
        Activity main = devicesPage("Desk Lamp");
        // signed in to Nest on this phone itself, as AddNewDevices opens the sign-in
        NestHelper.cleanAuthToken(main);
        nestSignIn(open(NestLoginActivity.class, new Intent(main, NestLoginActivity.class)
                .putExtra("extras_quasavo_id", StandIns.start().getQuasavoId())));
        StandIns.await(() -> row(main, "Living Room") != null);
        Map<String, Thermostat> nest = new HashMap<>();  // what the Nest service holds
        Listener watcher = new Listener.Builder().setThermostatListener(t -> nest.put(t.getDeviceID(), t)).build();
        NestAPI.getInstance().addUpdateListener(watcher);
        ExpandableListView list = ((PullToRefreshExtListView) main.findViewById(R.id.device_list)).getRefreshableView();
        View row = row(main, "Living Room");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity control = open(main);
        StandIns.await(() -> nest.containsKey("thermostat-living"));
        assertEquals("Home - Living Room", ((TextView) control.findViewById(R.id.sub_title)).getText().toString());

        control.findViewById(R.id.ctl_heat).performClick();
        StandIns.await(() -> nest.get("thermostat-living").getHVACmode() == Thermostat.HVACMode.HEAT
                && image(control, R.id.ctl_heat) == R.drawable.btn_nesttabh_on);
        long target = nest.get("thermostat-living").getTargetTemperatureF();
        AbsThermostatSeekBar dial = control.findViewById(R.id.nest_seek_bar);
        tapUp(dial);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);  // the screen sends the last value after 3 s
        StandIns.await(() -> nest.get("thermostat-living").getTargetTemperatureF() == target + 1);

        // away set elsewhere (the Nest app): the dial follows; a tap on it offers to end away
        NestAPI.getInstance().setStructureAway("structure-home", Structure.AwayState.AWAY, null);
        StandIns.await(dial::isAway);
        tapUp(dial);
        clickDialogButton(com.quasavo.lib.R.id.btn_left);  // end away
        StandIns.await(() -> !dial.isAway());
        StandIns.picture(control, "nest-control");

        String token = NestHelper.loadAuthToken(control).getToken();
        assertTrue(AuthManager.isTokenIssued(token));
        control.findViewById(R.id.sub_logout).performClick();
        clickDialogButton(com.quasavo.lib.R.id.btn_right);  // sign out
        assertTrue(control.isFinishing());
        StandIns.await(() -> !AuthManager.isTokenIssued(token) && row(main, "Bedroom") == null);
        NestAPI.getInstance().removeUpdateListener(watcher);
    }

    /** The Quasavo's Haier AC as the phone last heard of it. */
    private static HaierThermostat haier(Activity main) throws Exception {
        for (BaseSmartDevice d : SmartDeviceManager.getInstance(main).getConserveSmartDeviceList(main, StandIns.start().getQuasavoId())) {
            if ("haier-ac-1".equals(d.getDeviceId())) return (HaierThermostat) d;
        }
        return null;
    }

    /** A Haier AC's heat mode, set point and power, each sent to the Quasavo. */
    @Test
    public void j27HaierAcControlSetsTheQuasavosAc() throws Exception {
        Activity main = devicesPage("Bedroom AC");
        ExpandableListView list = ((PullToRefreshExtListView) main.findViewById(R.id.device_list)).getRefreshableView();
        View row = row(main, "Bedroom AC");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity ac = open(main);
        assertEquals("Bedroom AC", ((TextView) ac.findViewById(R.id.sub_title)).getText().toString());
        double temp = haier(main).getTempC();

        ac.findViewById(R.id.ctl_heat).performClick();
        tapUp(ac.findViewById(R.id.nest_seek_bar));
        StandIns.picture(ac, "haier-ac");
        ac.findViewById(R.id.ctl_off).performClick();
        StandIns.await(() -> image(ac, R.id.ctl_off) == R.drawable.btn_nestpower_off);
        StandIns.settle(1000);  // the Quasavo's answers to the three

        refresh(main);  // the Quasavo's list holds what the screen sent
        HaierThermostat held = haier(main);
        assertEquals("302004", held.getMode());
        assertEquals(temp + 1, held.getTempC(), 0);
        assertFalse(held.getIsOn());
    }

    static class Counter implements QuasavoController.DeviceUpdateListener {
        final AtomicInteger count;
        Counter(AtomicInteger count) { this.count = count; }
        public void onSmartDeviceConserveListChanged() { count.incrementAndGet(); }
        public void onSmartDeviceNewListChanged() { }
        public void onSmartDeviceAuthStateChanged(String provider, AuthState state) { }
        public void onNestAuthTokenChanged(String token, long expiresIn) { }
    }
}
