/*
 * Tests the settings screen against device QSV000003, whose stored settings the tests read back.
 * Before each test, pairDen starts the servers and that device, then signs the guest in on the
 * device with its token. It then logs in through MainActivityTest.login, waits for the banner to
 * hide and opens settings from the main screen. After each test, unpairDen destroys both screens
 * and resets the device. Each test clicks preferences and dialog buttons, then polls with
 * StandIns.await until the device's stored value and the screen agree.
 */
package com.quasavo.sentriapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.lib.restapi.OobeRequestKeyMap;
import com.quasavo.lib.restapi.QuasavoSignUpLoginKeyMap;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONObject;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import standin.device.QuasavoDeviceStandIn;

/**
 * The account page and settings with the guest account paired with a Quasavo of its
 * own (the cloud's QSV000003 "Den", a second device stand-in), so the demo Quasavo keeps its state.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private static final String GUEST = "guest@quasavo.example";
    private static final String TOKEN = "qt-QSV000003-standin";
    /**
     * Static because StandIns.den() returns one device for the whole JVM. The den and awaitDen
     * helpers read it.
     */
    private static QuasavoDeviceStandIn sDen;
    private Activity mMain;
    private Activity mSettings;

    @Before
    public void pairDen() throws Exception {
        // Starts the cloud before the device login below calls it.
        StandIns.start();
        sDen = StandIns.den();
        // the hub signs the guest in on itself, which pairs them
        RestApi.oobe().login_quasavo(TOKEN, new QuasavoSignUpLoginKeyMap.QuasavoSignUpLoginKeyMapBuilder()
                .setEmail(GUEST).setPassword("guest1234").build());
        mMain = MainActivityTest.login(GUEST, "guest1234");
        MainActivityTest.awaitBanner(mMain, "hidden");
        mMain.findViewById(R.id.setting_icon).performClick();
        mSettings = StandIns.follow(mMain);
        // No test clicks into the preference list until the pref_quasavo_name row exists.
        StandIns.await(() -> mSettings.findViewById(R.id.pref_quasavo_name) != null);
    }

    @After
    public void unpairDen() {
        // Settings close before the main screen that opened them. close() skips any screen a test
        // already ended.
        MainActivityTest.close(mSettings);
        MainActivityTest.close(mMain);
        // Resets QSV000003 with its token, so that each pairDen pairs the guest again from the
        // same start.
        RestApi.oobe().resetQuasavo(TOKEN, new OobeRequestKeyMap.OobeRequestKeyBuilder().setQuasavoId("QSV000003").build());
    }

    private static Object den(String key) throws Exception {
        // Reads the device's stored value at call time, so each poll sees the latest change.
        return sDen.getSettings().get(key);
    }

    private static void awaitDen(String key, Object value, Callable<Boolean> shown) throws Exception {
        // Both must hold in the same poll: the device stored the value, and the screen shows it.
        StandIns.await(() -> value.equals(den(key)) && shown.call());
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is not showing. When there is no dialog at all, the call
        // throws instead.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Activity activity, int pref, int id) {
        // Looks the id up inside the given preference row, because android.R.id.summary occurs in
        // many rows.
        return ((TextView) activity.findViewById(pref).findViewById(id)).getText().toString();
    }

    private static int art(Activity activity, int id) {
        // The resource id that the ImageView's current drawable was created from, as Robolectric
        // records it. It tells on art from off art.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void signOutFromTheAccountPage() throws Exception {
        mSettings.findViewById(R.id.pref_account).performClick();
        StandIns.await(() -> mSettings.findViewById(R.id.pref_sign_out) != null);
        assertEquals(GUEST, text(mSettings, R.id.pref_email, android.R.id.summary));
        mSettings.findViewById(R.id.pref_sign_out).performClick();
        dialog().findViewById(com.quasavo.lib.R.id.btn_right).performClick();
        // Confirming with the right button finishes the settings screen and clears the stored user
        // at once.
        assertTrue(mSettings.isFinishing());
        assertNull(QuasavoUser.getCurrentUser(mMain));

        // the result reaches the main screen, as the system hands it back
        shadowOf(mMain).receiveResult(shadowOf(mMain).peekNextStartedActivityForResult().intent,
                shadowOf(mSettings).getResultCode(), shadowOf(mSettings).getResultIntent());
        // Once handed the result, the main screen finishes and starts LoginActivity.
        assertTrue(mMain.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordFromTheAccountPage() throws Exception {
        mSettings.findViewById(R.id.pref_account).performClick();
        StandIns.await(() -> mSettings.findViewById(R.id.pref_password) != null);
        mSettings.findViewById(R.id.pref_password).performClick();
        // The expected message is the format string filled in with the guest's email.
        String sent = mSettings.getString(R.string.setupwizard_login_forget_password_dialog_content, GUEST);
        StandIns.await(() -> {
            // An earlier dialog may have no message_text, so the poll waits for one whose message
            // matches.
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text);
            return message != null && sent.equals(message.getText().toString());
        });
    }

    /** The system ends the screen while the reset is on its way (the stand-in held): its answer shows nothing. */
    @Test
    public void resetPasswordAnsweredAfterTheScreenWentShowsNothing() throws Exception {
        mSettings.findViewById(R.id.pref_account).performClick();
        StandIns.await(() -> mSettings.findViewById(R.id.pref_password) != null);
        // Takes the monitor of the running CloudServer's mState, which is reached by reflection.
        // The click and the close both happen while it is held.
        Object cloud = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(CloudServer.class, "sRunning"), "mState");
        Dialog loading;
        synchronized (cloud) {
            mSettings.findViewById(R.id.pref_password).performClick();
            loading = ShadowDialog.getLatestDialog();
            // The settings screen is destroyed while the monitor is still held.
            MainActivityTest.close(mSettings);
        }
        // Passes once the loading dialog no longer shows.
        StandIns.await(() -> !loading.isShowing());
    }

    @Test
    public void renameTheQuasavo() throws Exception {
        mSettings.findViewById(R.id.pref_quasavo_name).performClick();
        Dialog dialog = dialog();
        // The edit field starts with the device's current name, Den.
        assertEquals("Den", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(" Study ");
        dialog.findViewById(com.quasavo.lib.R.id.btn_right).performClick();
        // The name is trimmed: " Study " is stored on the device as "Study", and the main screen's
        // title follows.
        awaitDen("quasavo_name", "Study", () -> "Study".equals(MainActivityTest.title(mMain)));
        assertEquals("Study", text(mSettings, R.id.pref_quasavo_name, android.R.id.summary));
    }

    @Test
    public void temperatureUnitGoesToTheDeviceAndTheMonitorPage() throws Exception {
        TextView temp = mMain.findViewById(R.id.temperature);
        // Taps °C first and runs 500 ms of callbacks before switching to °F.
        mSettings.findViewById(R.id.btn_tempc).performClick();
        StandIns.settle(500);
        mSettings.findViewById(R.id.btn_tempf).performClick();
        // temp_unit 1 pairs with the Monitor showing 72, and 0 pairs with 22.
        awaitDen("temp_unit", 1, () -> "72".equals(temp.getText().toString()));
        // After a °F tap, btn_tempf shows btn_taggleon_f, and after a °C tap btn_tempc shows
        // btn_taggleon_c.
        assertEquals(R.drawable.btn_taggleon_f, art(mSettings, R.id.btn_tempf));
        mSettings.findViewById(R.id.btn_tempc).performClick();
        awaitDen("temp_unit", 0, () -> "22".equals(temp.getText().toString()));
        assertEquals(R.drawable.btn_taggleon_c, art(mSettings, R.id.btn_tempc));
    }

    /** °F then °C at once: the Quasavo's answers send no unit back, so both sides stay on °C. */
    @Test
    public void quickTemperatureUnitTapsSettleOnTheLastOne() throws Exception {
        TextView temp = mMain.findViewById(R.id.temperature);
        mSettings.findViewById(R.id.btn_tempc).performClick();
        // °C must be in place on both the device and the screen before the quick taps.
        awaitDen("temp_unit", 0, () -> "22".equals(temp.getText().toString()));
        // No looper work runs between these two taps.
        mSettings.findViewById(R.id.btn_tempf).performClick();
        mSettings.findViewById(R.id.btn_tempc).performClick();
        // the answers come within about 1.5 s; after them nothing changes
        StandIns.settle(3000);
        // Thirty checks 50 ms apart, about 1.5 s more. Each requires the device to hold 0 and the
        // screen to show 22, so any later flip to °F fails the test.
        for (int i = 0; i < 30; i++) {
            StandIns.settle(50);
            assertEquals(0, den("temp_unit"));
            assertEquals("22", temp.getText().toString());
        }
    }

    @Test
    public void nightVisionModeIsSetOnTheDevice() throws Exception {
        mSettings.findViewById(R.id.btn_on).performClick();
        // night_vision_mode 1 goes with the on button's art, and 2 with the off button's art.
        awaitDen("night_vision_mode", 1, () -> art(mSettings, R.id.btn_on) == R.drawable.btn_taggleon_on);
        mSettings.findViewById(R.id.btn_off).performClick();
        awaitDen("night_vision_mode", 2, () -> art(mSettings, R.id.btn_off) == R.drawable.btn_taggleon_off);
    }

    @Test
    public void cleanSmartDevicesRebootAndVersion() throws Exception {
        // The version row's summary is expected to read 1.0.
        assertEquals("1.0", text(mSettings, R.id.pref_version, android.R.id.summary));
        mSettings.findViewById(R.id.pref_clean_smart_device).performClick();
        // These two dialogs confirm with the left button, whereas sign-out and rename use the
        // right button.
        dialog().findViewById(com.quasavo.lib.R.id.btn_left).performClick();
        // Integer.valueOf(0).equals stays false rather than throwing while the key is missing.
        StandIns.await(() -> Integer.valueOf(0).equals(den("smart_devices")));

        // The session count before the reboot. The wait below passes once the count has gone up.
        int sessions = (Integer) den("sessions");
        mSettings.findViewById(R.id.pref_reboot_quasavo).performClick();
        dialog().findViewById(com.quasavo.lib.R.id.btn_left).performClick();
        // the Quasavo drops its sessions; the phone connects again
        StandIns.await(() -> (Integer) den("sessions") > sessions);
        // The banner hides again once the app has connected again.
        MainActivityTest.awaitBanner(mMain, "hidden");
    }
}
