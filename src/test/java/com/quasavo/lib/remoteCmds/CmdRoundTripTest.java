/*
 * Checks that remote commands survive serialization: each builder gets the same Quasavo id and is
 * built, turned into JSON text, parsed back through CmdCreator.parseCmd and compared with the
 * original by class and by JSON. A second test covers the parser's fallbacks: a command made by
 * generateCmd keeps its numeric type after the round trip, and an unmapped data_type becomes
 * UnknownCmd.
 */
package com.quasavo.lib.remoteCmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.content.AuthState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdRoundTripTest {
    /**
     * Quasavo id put on every command before build; it is part of the JSON that must match after
     * parsing.
     */
    private static final String ID = "QSV-1";

    @Test
    public void everyCommandWithFieldsSurvivesToJsonAndParse() throws Exception {
        // One smart device as JSON, used both on its own and, wrapped in an array, as a device
        // list.
        JSONObject lamp = new JSONObject("{\"provider\":\"wemo\",\"type\":1,\"name\":\"Lamp\","
                + "\"device_id\":\"w1\",\"available\":true,\"identity\":1,\"authorized\":true,\"is_on\":true}");
        JSONArray lamps = new JSONArray().put(lamp);
        MobileUpdateSettingCmd.Builder settings = new MobileUpdateSettingCmd.Builder();
        settings.setArmMode(1);
        settings.setTempUnit(1);
        settings.setQuasavoName("Den");
        settings.setNightVisionMode(2);
        QuasavoResponseStartLiveRecordingCmd.Builder recStart = new QuasavoResponseStartLiveRecordingCmd.Builder();
        recStart.setStartResultState(true);
        QuasavoResponseStopLiveRecordingCmd.Builder recStop = new QuasavoResponseStopLiveRecordingCmd.Builder();
        recStop.setResultState(true);
        QuasavoStartLiveStreamingCmd.Builder stream = new QuasavoStartLiveStreamingCmd.Builder();
        stream.setCreateStreamState(true);

        // One builder per command class, each with its fields set, so a field that toJSON leaves
        // out or parseCmd does not read shows up as differing JSON.
        BaseCommand.BaseCommandBuilder<?>[] builders = {
                new MobileUpdateNestTokenCmd.Builder().setAuthToken("tok").setAuthExpiresIn(3600L),
                settings,
                new MobileUpdateSmartDeviceCmd.Builder().setSmartDevice(lamp),
                new QuasavoAskSetArmNowCmd.Builder().setUser("ann"),
                new QuasavoResponseArmModeCmd.Builder().setArmMode(1),
                new QuasavoResponseAuthSmartDeviceCmd.Builder().setProviderName("hue").setAuthState(AuthState.DONE),
                new QuasavoResponseNestTokenCmd.Builder().setAuthToken("tok").setAuthExpiresIn(60),
                new QuasavoResponseNightVisionCmd.Builder().setNightVisonMode(2),
                new QuasavoResponseQuasavoLogStatusCmd.Builder().setEnable(true).setHowLong(30)
                        .setOnlyQuasavo(false).setIsRunning(true).setQuasavoVersion("2.1").setProviderVersion("7"),
                new QuasavoResponseQuasavoNameCmd.Builder().setQuasavoName("Den"),
                new QuasavoResponseSensorStatusCmd.Builder().setTempF(71).setHumidity(40).setCo2(800),
                new QuasavoResponseSmartDeviceConserveCmd.Builder().setSmartDeviceList(lamps),
                new QuasavoResponseSmartDeviceNewCmd.Builder().setSmartDeviceList(lamps.toString()),
                recStart,
                recStop,
                new QuasavoResponseTempUnitCmd.Builder().setTempUnit(1),
                stream,
                new QuasavoUpdateSmartDeviceCmd.Builder().setSmartDevice(lamp),
        };
        for (BaseCommand.BaseCommandBuilder<?> builder : builders) {
            IRemoteCmd sent = builder.setQuasavoId(ID).build();
            // The copy is rebuilt from the JSON string alone, so only what toJSON wrote can reach
            // it.
            IRemoteCmd received = CmdCreator.parseCmd(sent.toJSON().toString());
            // Same class shows parseCmd chose the type from the JSON; identical JSON shows every
            // written field was read back and written out again.
            assertSame(sent.getClass(), received.getClass());
            assertEquals(sent.toJSON().toString(), received.toJSON().toString());
        }
    }

    @Test
    public void aTypeWithoutClassKeepsItsCodeAndAnUnknownCodeIsUnknownCmd() {
        IRemoteCmd live = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_LIVE_STREAMING, ID);
        // The parsed command keeps the numeric type 604 that the generated command's JSON carried.
        assertEquals(604, CmdCreator.parseCmd(live.toJSON().toString()).getType());
        // A data_type the parser does not map, here 4242, yields an UnknownCmd rather than an
        // exception.
        IRemoteCmd odd = CmdCreator.parseCmd("{\"data_type\":4242,\"quasavo_id\":\"QSV-1\"}");
        assertSame(UnknownCmd.class, odd.getClass());
    }
}
