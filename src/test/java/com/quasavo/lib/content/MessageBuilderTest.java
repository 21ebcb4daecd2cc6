package com.quasavo.lib.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {
    /** As the push notification does: the "alert" object becomes an EventInfo, then its title. */
    private static String pushTitle(String pushData) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject alert = new JSONObject(new JSONObject(pushData).optString("alert"));
        EventInfo info = new EventInfo.EventInfoBuilder().fromJSON(alert);
        return MessageBuilder.buildTitle(context, info.getMessageId(), info.getMessageValues());
    }

    @Test
    public void titlesAPushedEventFromItsJson() throws Exception {
        // the temperature spike is the special case: value in °F and the unit to show it in
        assertEquals("Temperature spike: 22\u2103",
                pushTitle("{alert={\"message_id\":232,\"message_value\":[\"72\",\"\u2103\"]}}"));
        // positional values fill in order; a missing one is marked
        assertEquals("Ann arrived home",
                pushTitle("{alert={\"message_id\":706,\"message_value\":[\"Ann\"]}}"));
        assertEquals("#missing# left home",
                pushTitle("{alert={\"message_id\":707}}"));
        // a type without text names its number
        assertEquals("Unknown event (999)", pushTitle("{alert={\"message_id\":999}}"));
    }

    @Test
    public void aMediaEntryWithoutATypeIsReadAsUnknown() throws Exception {
        EventInfo info = new EventInfo.EventInfoBuilder().fromJSON(
                new JSONObject("{\"message_id\":503,\"media\":[{\"bucket_path\":\"a.png\"}]}"));
        assertEquals(MediaType.UNKNOWN, info.getMediaValues().get(0).getType());
    }
}
