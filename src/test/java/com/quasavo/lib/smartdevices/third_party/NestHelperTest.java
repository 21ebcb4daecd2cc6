/*
 * Runs the Nest sign-in flow through Robolectric activities, then watches thermostats through
 * NestAPI against the Nest service that CloudServer provides. The intent that the launching
 * activity started is handed to AuthActivity, whose result intent carries the token; NestHelper
 * saves and reloads that token before NestAPI.authenticate uses it. Listener callbacks arrive on
 * the main looper, so each check follows an idle of that looper. At the end the mode is set back
 * and the listener removed, since the NestAPI instance comes from getInstance and outlives this
 * test.
 */
package com.quasavo.lib.smartdevices.third_party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nestapi.lib.API.AccessToken;
import com.nestapi.lib.API.Listener;
import com.nestapi.lib.API.NestAPI;
import com.nestapi.lib.API.Thermostat;
import com.nestapi.lib.AuthActivity;
import com.nestapi.lib.AuthManager;
import com.nestapi.lib.ClientMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NestHelperTest {
    /**
     * Set from the authentication callback; it is a field because an anonymous class cannot assign
     * a local variable.
     */
    private boolean mSignedIn;

    /** The Nest sign-in as NestLoginActivity runs it, then a mode change seen by NestHelper. */
    @Test
    public void storedTokenSignsInAndAModeChangeCountsAsChanged() throws Exception {
        standin.cloud.CloudServer.start();  // the Nest service that issues and checks tokens
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthManager.launchAuthFlow(activity, 101, new ClientMetadata.Builder()
                .setClientID(NestHelper.CLIENT_ID).setClientSecret(NestHelper.CLIENT_SECRET)
                .setRedirectURL(NestHelper.REDIRECT_URL).build());
        // Request code 101 only tags this launch; the intent it started is the one AuthActivity is
        // built with.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity signIn = shadowOf(Robolectric.buildActivity(AuthActivity.class,
                request.intent).setup().get());
        assertEquals(Activity.RESULT_OK, signIn.getResultCode());
        Intent data = signIn.getResultIntent();
        assertTrue(AuthManager.hasAccessToken(data));

        NestHelper.saveAuthToken(activity, AuthManager.getAccessToken(data));
        AccessToken stored = NestHelper.loadAuthToken(activity);
        assertNotNull(stored);
        NestAPI api = NestAPI.getInstance();
        api.authenticate(stored, new NestAPI.AuthenticationListener() {
            @Override
            public void onAuthenticationSuccess() {
                mSignedIn = true;
            }

            @Override
            public void onAuthenticationFailure(int errorCode) {
            }
        });
        // Keyed by device ID, so each update replaces the entry and a later get returns the newest
        // snapshot.
        final Map<String, Thermostat> seen = new HashMap<>();
        Listener listener = new Listener.Builder().setThermostatListener(
                new Listener.ThermostatListener() {
                    @Override
                    public void onThermostatUpdated(Thermostat thermostat) {
                        seen.put(thermostat.getDeviceID(), thermostat);
                    }
                }).build();
        api.addUpdateListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mSignedIn);
        assertEquals(2, seen.size());

        Thermostat living = seen.get("thermostat-living");
        api.setHVACMode(living.getDeviceID(), Thermostat.HVACMode.COOL, null);
        shadowOf(Looper.getMainLooper()).idle();
        Thermostat cooled = seen.get("thermostat-living");
        assertEquals(Thermostat.HVACMode.COOL, cooled.getHVACmode());
        // living is the snapshot from before the mode change and cooled the one after, so they
        // differ. Comparing cooled with the map's current entry, which is the same object, must
        // report no change.
        assertTrue(NestHelper.isThermoStateChanged(living, cooled));
        assertFalse(NestHelper.isThermoStateChanged(cooled, seen.get("thermostat-living")));

        // Restores the mode read before the change so that the thermostat's state does not carry
        // over.
        api.setHVACMode(living.getDeviceID(), living.getHVACmode(), null);
        api.removeUpdateListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
