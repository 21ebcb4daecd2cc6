/*
 * Signs in against the cloud and device that StandIns starts, then checks what the main screen
 * shows. The cases are the update dialog, the connectivity banner as the network and paired list
 * change, switching between two paired devices from the title dropdown, the arm-mode popup round
 * trip to the device's settings, and the Monitor readings. Each test logs in through the login
 * screen and keeps the main activity in mMain so tearDown destroys it. Each then polls the main
 * looper with StandIns.await until the expected state appears. SettingTest reuses the static
 * helpers login, close, awaitBanner and title.
 */
package com.quasavo.sentriapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasavo.lib.restapi.OobeRequestKeyMap;
import com.quasavo.lib.restapi.QuasavoSignUpLoginKeyMap;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.widget.ConnectivityUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import retrofit.RetrofitError;
import standin.device.QuasavoDeviceStandIn;

/** The update dialog, paired Quasavos and the banner, switch, arm mode, readings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The device returned by StandIns.start(). Its settings let a test read back what the app
     * sent, such as is_arm.
     */
    private QuasavoDeviceStandIn mDevice;
    /**
     * Set only by openMain, and left null if a test fails before logging in, in which case close()
     * does nothing.
     */
    private Activity mMain;

    @Before
    public void setUp() throws Exception {
        // Called before every test, but StandIns starts the servers only once per JVM and returns
        // the same device each time.
        mDevice = StandIns.start();
    }

    @After
    public void tearDown() {
        close(mMain);
    }

    /** The screen goes away as the system ends it (the main screen closes its link to the device). */
    static void close(Activity activity) {
        // Skips null and already destroyed activities, so teardown still works after a test ended
        // the screen itself or failed before opening it.
        if (activity != null && !activity.isDestroyed()) {
            // Goes through instrumentation so the activity's onDestroy runs without a finish()
            // call.
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        }
    }

    /** The main screen that the login screen opens for this account. */
    static Activity login(String email, String password) throws Exception {
        Activity login = StandIns.launch(com.quasavo.sentriapp.ui.LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.user_name)).setText(email);
        ((TextView) login.findViewById(R.id.user_pws)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Returns only after the login screen finishes itself. If it never does, await fails its
        // assertion after 15 s.
        StandIns.await(login::isFinishing);
        // follow() launches the activity the login screen started, or else the one the application
        // started last.
        return StandIns.follow(login);
    }

    private Activity openMain(String email, String password) throws Exception {
        return mMain = login(email, password);
    }

    /** What the banner says: the gray connecting line, the red title, or "hidden". */
    static String banner(Activity main) {
        ConnectivityUI ui = main.findViewById(R.id.connectivity_ui);
        // Reads "hidden" when the view is not visible or its status is GENERAL. Otherwise the gray
        // line is read if it is visible, else the red title. Example: visible, a status other than
        // GENERAL and the gray line gone give the title's text.
        if (ui.getVisibility() != View.VISIBLE || "GENERAL".equals(ui.getStatus())) return "hidden";
        TextView gray = ui.findViewById(R.id.connectivity_ui_gray);
        return (gray.getVisibility() == View.VISIBLE ? gray : (TextView) ui.findViewById(R.id.connectivity_title))
                .getText().toString();
    }

    static void awaitBanner(Activity main, String text) throws Exception {
        StandIns.await(() -> text.equals(banner(main)));
    }

    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        // Connected Wi-Fi when up and no active network when down. The CONNECTIVITY_ACTION
        // broadcast that follows lets the app's receivers see the change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.device_dropdown)).getText().toString();
    }

    private static PopupWindow popup() {
        // The popup window most recently shown in the application, as Robolectric records it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void updateDialogWhenTheServerAsksForANewerApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // an install older than the stand-in's lowest supported versionCode (stubs/cloud.json)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
        Activity main = openMain(StandIns.EMAIL, StandIns.PASSWORD);
        String message = main.getString(R.string.message_update_available);
        // The dialog comes only after the server has answered, so the poll accepts no dialog yet,
        // or one without message_text, as not done.
        StandIns.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null ? null : d.findViewById(R.id.message_text);
            return text != null && d.isShowing() && message.equals(text.getText().toString());
        });
    }

    @Test
    public void bannerFollowsTheLinkAndTheNetwork() throws Exception {
        Activity main = openMain(StandIns.EMAIL, StandIns.PASSWORD);
        awaitBanner(main, "hidden");
        // Waits for the paired list to load and title the screen with the first device's name
        // before the list is emptied.
        StandIns.await(() -> "Living Room".equals(title(main)));
        // the paired list emptied while the link is up
        QuasavoManager.getInstance(main).clearQuasavoDataList();
        // Three network changes in a row. With no paired device, then with no network, and then
        // with the network back, the banner is expected to read the connecting text with "Quasavo"
        // appended.
        network(true);
        awaitBanner(main, main.getString(R.string.connectivity_quasavo_no_paired_quasavo));
        network(false);
        awaitBanner(main, main.getString(R.string.connectivity_network_not_available));
        network(true);
        awaitBanner(main, main.getString(R.string.connectivity_quasavo_connecting) + "Quasavo");
    }

    @Test
    public void accountWithoutQuasavosGetsNoPairedList() throws Exception {
        Activity main = openMain("guest@quasavo.example", "guest1234");
        // This account signs in, but the banner settles on the service_unavailable text.
        awaitBanner(main, main.getString(R.string.service_unavailable));
    }

    @Test
    public void switchQuasavoFromTheTitle() throws Exception {
        // a second Quasavo, whose hub is not running, registers under its name (an earlier test may
        // have renamed it) and pairs the demo account as a hub does
        String token = "qt-QSV000002-standin";
        try {
            RestApi.oobe().register_quasavo(new OobeRequestKeyMap.OobeRequestKeyBuilder().setQuasavoId("QSV000002")
                    .setPublicKey("pk").setQuasavoName("Quasavo").build());
        } catch (RetrofitError alreadyRegistered) {
        }
        // Signs the demo account in on the second device, so the title dropdown lists two rows.
        RestApi.oobe().login_quasavo(token, new QuasavoSignUpLoginKeyMap.QuasavoSignUpLoginKeyMapBuilder()
                .setEmail(StandIns.EMAIL).setPassword(StandIns.PASSWORD).build());
        try {
            Activity main = openMain(StandIns.EMAIL, StandIns.PASSWORD);
            awaitBanner(main, "hidden");
            pick(main, 1);
            assertEquals("Quasavo", title(main));
            // After switching to the second device the banner reports it as not connected, and
            // switching back to row 0 hides the banner again.
            awaitBanner(main, main.getString(R.string.connectivity_quasavo_not_connected_title));
            pick(main, 0);
            assertEquals("Living Room", title(main));
            awaitBanner(main, "hidden");
        } finally {
            // Runs even when an assert fails. This is the same reset that SettingTest uses to
            // unpair its device.
            RestApi.oobe().resetQuasavo(token, new OobeRequestKeyMap.OobeRequestKeyBuilder().setQuasavoId("QSV000002").build());
        }
    }

    /**
     * Opens the title dropdown, lets it lay out for 100 ms and clicks the given row. The count
     * check fails the test unless exactly two devices are listed.
     */
    private static void pick(Activity main, int row) throws Exception {
        main.findViewById(R.id.device_dropdown).performClick();
        StandIns.settle(100);
        ListView list = popup().getContentView().findViewById(R.id.devices_listview);
        assertEquals(2, list.getChildCount());
        list.getChildAt(row).performClick();
        StandIns.settle(100);
    }

    @Test
    public void armModeFromItsPopupIsConfirmedByTheDevice() throws Exception {
        Activity main = openMain(StandIns.EMAIL, StandIns.PASSWORD);
        ImageView icon = main.findViewById(R.id.mode_icon);
        // Waits until the mode icon's drawable was created from ic_act_home before the popup is
        // used.
        StandIns.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_act_home);
        icon.performClick();
        StandIns.settle(100);
        popup().getContentView().findViewById(R.id.arm_mode_away).performClick();
        StandIns.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_act_away);
        // Checks the device's own settings, not only the icon: away is stored as is_arm 1 and home
        // as 0.
        assertEquals(1, mDevice.getSettings().getInt("is_arm"));

        icon.performClick();
        StandIns.settle(100);
        popup().getContentView().findViewById(R.id.arm_mode_home).performClick();
        StandIns.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_act_home);
        assertEquals(0, mDevice.getSettings().getInt("is_arm"));
    }

    @Test
    public void monitorPageShowsTheDeviceReadings() throws Exception {
        Activity main = openMain(StandIns.EMAIL, StandIns.PASSWORD);
        TextView temp = main.findViewById(R.id.temperature);
        // Only the co2 text is awaited, and the humidity and temperature fields are then read at
        // once.
        StandIns.await(() -> "620".equals(((TextView) main.findViewById(R.id.co2)).getText().toString()));
        assertEquals("45", ((TextView) main.findViewById(R.id.humidity)).getText().toString());
        // 72 °F from the device, shown in the phone's unit
        assertEquals(QuasavoManager.getInstance(main).getTemperatureUnit() == 1 ? "72" : "22", temp.getText().toString());
        // The temperature must not be drawn in the disabled-text color.
        assertTrue(temp.getCurrentTextColor() != main.getColor(R.color.main_activity_disable_text_color));
    }
}
